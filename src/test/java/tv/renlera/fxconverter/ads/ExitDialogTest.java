/*
 * Shows ExitDialog on a plain FragmentActivity twice: Cancel must leave the activity running, and
 * Exit must finish it. show idles the main looper after showing, so the fragment's view exists
 * before requireView reads its buttons.
 */
package tv.renlera.fxconverter.ads;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.fragment.dialog.ExitDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {
    @Test
    public void cancelStaysAndExitLeavesTheApp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        show(activity).requireView().findViewById(R.id.btnCancel).performClick();
        assertFalse(activity.isFinishing());

        show(activity).requireView().findViewById(R.id.btnExit).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Each call makes a new dialog, so the Exit check does not depend on what Cancel did to the
     * first one.
     */
    private static ExitDialog show(FragmentActivity activity) {
        ExitDialog dialog = new ExitDialog();
        // HomeActivity's Back passes its exit ad, which the blocked ad slots leave null.
        dialog.show(activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
