/*
 * Maps Toggle.Visibility ordinals to case numbers AUTO 1, VISIBLE 2 and GONE 3, in a table with
 * one slot per value; unlisted values read 0.
 */
package tv.renlera.fxconverter.view.component;

import tv.renlera.fxconverter.view.Toggle;

public final class VisibilityModeSwitchMap
{
    public static final int[] $SwitchMap$tv$fipe$fxconverter$view$VisibilitySetting$VisibilityMode = new int[Toggle.Visibility.values().length];

    static
    {
        $SwitchMap$tv$fipe$fxconverter$view$VisibilitySetting$VisibilityMode[Toggle.Visibility.AUTO.ordinal()] = 1;
        $SwitchMap$tv$fipe$fxconverter$view$VisibilitySetting$VisibilityMode[Toggle.Visibility.VISIBLE.ordinal()] = 2;
        $SwitchMap$tv$fipe$fxconverter$view$VisibilitySetting$VisibilityMode[Toggle.Visibility.GONE.ordinal()] = 3;
    }
}
