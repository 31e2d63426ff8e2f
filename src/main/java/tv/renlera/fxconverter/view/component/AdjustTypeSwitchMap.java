/*
 * Builds a fixed lookup table from GestureController.GestureMode ordinals to case numbers, BRIGHT
 * 1, VOLUME 2, SPEED 3 and ZOOM 4, so code can switch on these small integers.
 */
package tv.renlera.fxconverter.view.component;

import tv.renlera.fxconverter.view.GestureController;

public final class AdjustTypeSwitchMap
{
    /**
     * Sized by values().length so every ordinal is a valid index; any mode not set below reads 0.
     */
    public static final int[] $SwitchMap$tv$fipe$fxconverter$view$AdjustController$AdjustType = new int[GestureController.GestureMode.values().length];

    static
    {
        $SwitchMap$tv$fipe$fxconverter$view$AdjustController$AdjustType[GestureController.GestureMode.BRIGHT.ordinal()] = 1;
        $SwitchMap$tv$fipe$fxconverter$view$AdjustController$AdjustType[GestureController.GestureMode.VOLUME.ordinal()] = 2;
        $SwitchMap$tv$fipe$fxconverter$view$AdjustController$AdjustType[GestureController.GestureMode.SPEED.ordinal()] = 3;
        $SwitchMap$tv$fipe$fxconverter$view$AdjustController$AdjustType[GestureController.GestureMode.ZOOM.ordinal()] = 4;
    }
}
