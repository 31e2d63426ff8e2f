/*
 * Holds two lookup tables that turn an enum constant's ordinal into a small case number: one for
 * PlaybackController.PlayerState and one for FxPlayer.ScaleMode. Both are filled once in the
 * static initializer. A switch can index a table with value.ordinal() and branch on 1 to 4, so the
 * case numbers stay fixed even if the enum constants are reordered.
 */
package tv.renlera.fxconverter.view;

import tv.renlera.fxconverter.player.FxPlayer;

public final class EnumSwitchMaps {

    /**
     * Sized from values().length so every ordinal is a valid index; constants not assigned below
     * keep 0, which matches no case.
     */
    public static final int[] $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$State =
        new int[tv.renlera.fxconverter.manager.PlaybackController.PlayerState.values().length];
    public static final int[] $SwitchMap$tv$fipe$fxconverter$player$SurfaceScaler$ScaleMode;

    static {
        // For example, the slot at PAUSE.ordinal() holds 1 and the one at COMPLETE.ordinal() holds
        // 4.
        $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$State[tv.renlera.fxconverter.manager.PlaybackController.PlayerState.PAUSE.ordinal()] = 1;
        $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$State[tv.renlera.fxconverter.manager.PlaybackController.PlayerState.SEEKING_PAUSE.ordinal()] = 2;
        $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$State[tv.renlera.fxconverter.manager.PlaybackController.PlayerState.PLAY.ordinal()] = 3;
        $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$State[tv.renlera.fxconverter.manager.PlaybackController.PlayerState.COMPLETE.ordinal()] = 4;
        $SwitchMap$tv$fipe$fxconverter$player$SurfaceScaler$ScaleMode = new int[FxPlayer.ScaleMode.values().length];
        $SwitchMap$tv$fipe$fxconverter$player$SurfaceScaler$ScaleMode[FxPlayer.ScaleMode.FULL.ordinal()] = 1;
        $SwitchMap$tv$fipe$fxconverter$player$SurfaceScaler$ScaleMode[FxPlayer.ScaleMode.CROP.ordinal()] = 2;
        $SwitchMap$tv$fipe$fxconverter$player$SurfaceScaler$ScaleMode[FxPlayer.ScaleMode.FORCE.ordinal()] = 3;
        $SwitchMap$tv$fipe$fxconverter$player$SurfaceScaler$ScaleMode[FxPlayer.ScaleMode.NORMAL.ordinal()] = 4;
    }
}
