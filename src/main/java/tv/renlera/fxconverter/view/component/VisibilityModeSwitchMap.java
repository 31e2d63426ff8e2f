package tv.renlera.fxconverter.view.component;

import tv.renlera.fxconverter.view.VisibilitySetting;

public final class VisibilityModeSwitchMap
{
    /**
     * Indexed by VisibilityMode ordinal. AUTO, VISIBLE and GONE map to case labels 1 to 3, and any
     * other constant stays 0.
     */
    public static final int[] $SwitchMap$tv$fipe$fxconverter$view$VisibilitySetting$VisibilityMode = new int[VisibilitySetting.VisibilityMode.values().length];

    static
    {
        $SwitchMap$tv$fipe$fxconverter$view$VisibilitySetting$VisibilityMode[VisibilitySetting.VisibilityMode.AUTO.ordinal()] = 1;
        $SwitchMap$tv$fipe$fxconverter$view$VisibilitySetting$VisibilityMode[VisibilitySetting.VisibilityMode.VISIBLE.ordinal()] = 2;
        $SwitchMap$tv$fipe$fxconverter$view$VisibilitySetting$VisibilityMode[VisibilitySetting.VisibilityMode.GONE.ordinal()] = 3;
    }
}
