/*
 * Collects the enums and numeric bounds for playback and subtitle settings: choice lists for seek
 * interval, decoder, fit, direction, position, width and subtitle style, plus min, normal and max
 * limits for subtitle size and play speed.
 */
package tv.renlera.fxconverter.model;

import tv.renlera.fxconverter.util.DisplayUtil;

public class SettingConst {

    public enum ViewType {
        NORMAL, CHECK, SELECT, VERSION;
    }

    /**
     * Each constant carries the number in its name through toNumber, e.g. SEC90.toNumber() returns
     * 90.
     */
    public enum SeekInterval {
        SEC5(5), SEC10(10), SEC15(15), SEC20(20), SEC25(25), SEC30(30), SEC60(60), SEC90(90), SEC120(120);
        int number;
        SeekInterval(int number) {
            this.number = number;
        }

        public int toNumber() {
            return number;
        }
    }

    public enum DevDecoderType {
        DEVAUTO, DEVSW
    }

    public enum FitType {
        FULL, FORCE, FRAME, CROP
    }

    public enum Direction {
        AUTO, LAND, PORT
    }

    public enum Position {
        TOP, CENTER, BOTTOM
    }

    public enum Width {
        FRAME, SCREEN
    }

    public enum SubStyle {
        NORMAL, BOLD, ITALIC
    }

    public static final int SUBTITLE_LOCATION_MIN = 0;
    /**
     * Unlike the other bounds, this is computed once at class initialization from
     * DisplayUtil.dpToPx(80f) rather than written as a literal.
     */
    public static final int SUBTITLE_LOCATION_MAX = DisplayUtil.dpToPx(80f);

    public static final float SUBTITLE_TEXT_SIZE_MIN = 10;
    public static final float SUBTITLE_TEXT_SIZE_NORMAL = 20;
    public static final float SUBTITLE_TEXT_SIZE_MAX = 40;

    /**
     * Alignment codes: left is 0, center 1, right 2.
     */
    public static final int SUBTITLE_ALIGN_LEFT = 0;
    public static final int SUBTITLE_ALIGN_CENTER = 1;
    public static final int SUBTITLE_ALIGN_RIGHT = 2;

    public static final float PLAY_SPEED_MIN = 0.5f;
    public static final float PLAY_SPEED_NORMAL = 1f;
    public static final float PLAY_SPEED_MAX = 3f;
}
