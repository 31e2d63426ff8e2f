/*
 * Maps FxPlayer.ScaleMode ordinals to case numbers FULL 1, CROP 2, FORCE 3 and NORMAL 4. The array
 * has one slot per mode, and any mode not listed reads 0.
 */
package tv.renlera.fxconverter.view.component;

import tv.renlera.fxconverter.player.FxPlayer;

public final class ScaleModeSwitchMap
{
    public static final int[] $SwitchMap$tv$fipe$fxconverter$video$VideoScaler$ScaleMode = new int[FxPlayer.ScaleMode.values().length];

    static
    {
        $SwitchMap$tv$fipe$fxconverter$video$VideoScaler$ScaleMode[FxPlayer.ScaleMode.FULL.ordinal()] = 1;
        $SwitchMap$tv$fipe$fxconverter$video$VideoScaler$ScaleMode[FxPlayer.ScaleMode.CROP.ordinal()] = 2;
        $SwitchMap$tv$fipe$fxconverter$video$VideoScaler$ScaleMode[FxPlayer.ScaleMode.FORCE.ordinal()] = 3;
        $SwitchMap$tv$fipe$fxconverter$video$VideoScaler$ScaleMode[FxPlayer.ScaleMode.NORMAL.ordinal()] = 4;
    }
}
