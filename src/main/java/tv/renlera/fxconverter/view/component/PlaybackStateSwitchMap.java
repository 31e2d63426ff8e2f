/*
 * Builds three lookup tables indexed by PlaybackController.PlayerState ordinal, each numbering a
 * different set of states. A state not assigned in a table reads 0 there, so 0 means no matching
 * case.
 */
package tv.renlera.fxconverter.view.component;

import tv.renlera.fxconverter.manager.PlaybackController;

public final class PlaybackStateSwitchMap
{
    /**
     * First numbering: PLAY 1, PAUSE 2, COMPLETE 3.
     */
    public static final int[] $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$PlaybackState = new int[PlaybackController.PlayerState.values().length];
    /**
     * This field has no initializer, so the static block must assign it exactly once before it is
     * read. That assignment happens after the first table is filled.
     */
    public static final int[] $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$PlaybackState$;
    public static final int[] $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$PlaybackState$$;

    static
    {
        $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$PlaybackState[PlaybackController.PlayerState.PLAY.ordinal()] = 1;
        $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$PlaybackState[PlaybackController.PlayerState.PAUSE.ordinal()] = 2;
        $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$PlaybackState[PlaybackController.PlayerState.COMPLETE.ordinal()] = 3;
        // The second numbering keeps only PLAY 1 and COMPLETE 2, so PAUSE reads 0 here.
        $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$PlaybackState$ = new int[PlaybackController.PlayerState.values().length];
        $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$PlaybackState$[PlaybackController.PlayerState.PLAY.ordinal()] = 1;
        $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$PlaybackState$[PlaybackController.PlayerState.COMPLETE.ordinal()] = 2;
        // The third table marks PLAY alone as 1, and every other state reads 0.
        $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$PlaybackState$$ = new int[PlaybackController.PlayerState.values().length];
        $SwitchMap$tv$fipe$fxconverter$manager$PlaybackManager$PlaybackState$$[PlaybackController.PlayerState.PLAY.ordinal()] = 1;
    }
}
