/*
 * Lets a list adapter read, set and observe selection mode, and report selected counts back to its
 * screen.
 */
package tv.renlera.fxconverter.ad;

import rx.Subscription;
import rx.functions.Action1;

public interface SelectionHost {
    boolean isSelectionMode();
    void setSelectionMode(boolean selectionMode);
    void onSelectionCountChanged(int selectionCount, int totalCount);
    Subscription observeSelectionMode(Action1<Boolean> action);
}
