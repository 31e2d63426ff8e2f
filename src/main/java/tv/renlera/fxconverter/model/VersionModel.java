/*
 * Plain holder for version information: last supported and latest version strings, two release
 * note fields and two boolean flags.
 */
package tv.renlera.fxconverter.model;

public class VersionModel {
    public String lastSupportVersion;
    public String latestVersion;
    public String releaseNote;
    public String releaseNoteKr;
    public boolean wfmode;
    public boolean rwable;

    /**
     * The booleans are quoted like the strings, e.g. wfmode='true'.
     */
    @Override
    public String toString() {
        return "VersionModel{" +
                "lastSupportVersion='" + lastSupportVersion + '\'' +
                ", latestVersion='" + latestVersion + '\'' +
                ", releaseNote='" + releaseNote + '\'' +
                ", releaseNoteKr='" + releaseNoteKr + '\'' +
                ", wfmode='" + wfmode + '\'' +
                ", rwable='" + rwable + '\'' +
                '}';
    }
}
