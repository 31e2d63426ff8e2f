package tv.renlera.fxconverter.ad;

import android.app.ProgressDialog;

/**
 * A host that shows the title of the screen on view, and hides progress through a ProgressDialog.
 */
public interface LoadingHost {
    void showTitle();
    void hideProgress();

    ProgressDialog getProgressDialog();
}
