package tv.renlera.fxconverter.view.component;

import tv.renlera.fxconverter.video.VideoScaler;

public final class ScaleModeSwitchMap
{
    /**
     * Indexed by ScaleMode ordinal. FULL, CROP, FORCE and NORMAL map to labels 1 to 4, and other
     * constants stay 0.
     */
    public static final int[] $SwitchMap$tv$fipe$fxconverter$video$VideoScaler$ScaleMode = new int[VideoScaler.ScaleMode.values().length];

    static
    {
        $SwitchMap$tv$fipe$fxconverter$video$VideoScaler$ScaleMode[VideoScaler.ScaleMode.FULL.ordinal()] = 1;
        $SwitchMap$tv$fipe$fxconverter$video$VideoScaler$ScaleMode[VideoScaler.ScaleMode.CROP.ordinal()] = 2;
        $SwitchMap$tv$fipe$fxconverter$video$VideoScaler$ScaleMode[VideoScaler.ScaleMode.FORCE.ordinal()] = 3;
        $SwitchMap$tv$fipe$fxconverter$video$VideoScaler$ScaleMode[VideoScaler.ScaleMode.NORMAL.ordinal()] = 4;
    }
}
