/*
 * Receives the clicked view, an action string that FileAdapter passes as null, and the item.
 */
package tv.renlera.fxconverter.ad;

import android.view.View;

public interface ItemClickListener<T> {
    void onItemClick(View v, String action, T item);
}
