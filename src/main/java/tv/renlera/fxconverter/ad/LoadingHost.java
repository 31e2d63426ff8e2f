package tv.renlera.fxconverter.ad;

import android.app.ProgressDialog;

/**
 * A screen that shows and hides progress through a ProgressDialog.
 */
public interface LoadingHost {
    void showProgress();
    void hideProgress();

    ProgressDialog getProgressDialog();
}
