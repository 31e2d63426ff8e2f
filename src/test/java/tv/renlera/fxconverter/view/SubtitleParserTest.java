/*
 * Writes subtitle text in one format per test to a temporary folder, parses it with SubtitleParser
 * and checks the cues, which are looked up by their start value. Each call to parse replaces the
 * shared parser field, so isFrameBased always asks about the file parsed last.
 */
package tv.renlera.fxconverter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.media.subtitle.SubtitleParser;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import tv.renlera.subtitles.subsparser.SubtitleCue;
import tv.renlera.subtitles.subsparser.SubtitleFile;

/** The subtitle formats that MediaExtensions offers, read by SubtitleParser. */
public class SubtitleParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private SubtitleParser parser;

    /**
     * The text is encoded in the given charset, so the SAMI test hands the parser EUC-KR bytes
     * rather than UTF-8.
     */
    private SubtitleFile parse(String name, String content, String charset) throws Exception {
        File file = new File(dir.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(Charset.forName(charset)));
        parser = new SubtitleParser(file.getPath());
        return parser.parse();
    }

    private static void assertCue(SubtitleFile file, long start, long end, String text) {
        // Cues are found by their start value: milliseconds for most formats, frame numbers for
        // the frame-based one.
        SubtitleCue cue = file.cues.get(start);
        assertEquals(text, cue.text);
        assertEquals(end, cue.getEnd());
    }

    @Test
    public void srtAndVttGiveTimeRanges() throws Exception {
        // Uses CRLF line ends, and the first cue's two text lines are expected joined by <br />
        // with the italic tag kept.
        SubtitleFile srt = parse("a.srt", "1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\n<i>there</i>\r\n\r\n"
                + "2\r\n01:00:03,000 --> 01:00:04,000\r\nBye\r\n", "UTF-8");
        assertEquals(2, srt.cues.size());
        assertCue(srt, 1000, 2500, "Hello<br /><i>there</i>");
        // 01:00:03,000 is 3600000 + 3000 = 3603000 ms.
        assertCue(srt, 3603000, 3604000, "Bye");
        assertFalse(parser.isFrameBased());

        // The NOTE block should give no cue, and the identifier line intro and the align:start
        // setting are skipped; 00:01.200, with no hours, is 1200 ms.
        SubtitleFile vtt = parse("a.vtt", "WEBVTT\n\nNOTE a remark\n\nintro\n00:01.200 --> 00:03.000 align:start\nHi\n", "UTF-8");
        assertEquals(1, vtt.cues.size());
        assertCue(vtt, 1200, 3000, "Hi");
    }

    @Test
    public void smiGivesStartsAndBlanksInItsCharset() throws Exception {
        // Both SYNC tags at 1000 should merge into one cue, keeping the inner <br> as written; the
        // &nbsp; SYNC at 3000 is an empty cue, and since SAMI gives only starts, each end is -1.
        SubtitleFile smi = parse("a.smi", "<SAMI><BODY>\n<SYNC Start=1000><P Class=KRCC>\n안녕<br>하세요\n"
                + "<SYNC Start=1000><P Class=ENCC>Hello\n<SYNC Start=3000><P Class=KRCC>&nbsp;\n</BODY></SAMI>", "EUC-KR");
        assertEquals(2, smi.cues.size());
        assertCue(smi, 1000, -1, "안녕<br>하세요<br />Hello");
        assertCue(smi, 3000, -1, "");
    }

    @Test
    public void assAndSsaFollowTheirFormatLine() throws Exception {
        // Text is the last Format field, so the comma in "Hi," stays in the text; brace tags are
        // dropped and \N becomes <br />; 0:00:01.50 counts hundredths, so it is 1500 ms.
        SubtitleFile ass = parse("a.ass", "[Script Info]\nTitle: x\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,{\\i1}Hi,{\\i0} you\\Nthere\n", "UTF-8");
        assertCue(ass, 1500, 3000, "Hi, you<br />there");

        // The Format line names Marked first, so Marked=0 fills that field; 0:01:00.00 is 60000
        // ms.
        SubtitleFile ssa = parse("a.ssa", "[Events]\nFormat: Marked, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: Marked=0,0:01:00.00,0:01:02.00,Default,NTP,0000,0000,0000,!Effect,Old\n", "UTF-8");
        assertCue(ssa, 60000, 62000, "Old");
    }

    @Test
    public void subIsFrameBased() throws Exception {
        // The numbers are frames: | splits lines, an empty {} end gives -1, and the {y:i} style
        // tag is dropped.
        SubtitleFile sub = parse("a.sub", "{25}{50}One|two\n{75}{}{y:i}Open\n", "UTF-8");
        assertTrue(parser.isFrameBased());
        assertCue(sub, 25, 50, "One<br />two");
        assertCue(sub, 75, -1, "Open");
    }
}
