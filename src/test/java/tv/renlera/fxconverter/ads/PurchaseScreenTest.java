/*
 * Drives the remove-ads screen through the billing client's test hooks. The offered product and
 * owned purchases are set before a screen is opened, then the tests read the shown texts, button
 * states and the BillingManager singleton. open starts IapAdActivity as a home screen would and
 * lets the main looper settle. current, view and text read from whichever fragment fills the frame
 * at that moment, so they follow a switch to the retry fragment. controller holds the latest
 * screen, which close destroys after each test.
 */
package tv.renlera.fxconverter.ads;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.activity.IapAdActivity;
import tv.renlera.fxconverter.fragment.iap.IapRetryFragment;
import tv.renlera.fxconverter.manager.BillingManager;
import tv.renlera.fxconverter.manager.NativeAdManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renlera.fxconverter.TestSupport.idle;

/** The remove-ads screen against the billing and ad stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest {
    /**
     * Price 1.99 against an original 2.99 (1990000 and 2990000 micros); the discount check expects
     * (2.99 − 1.99) / 2.99 ≈ 0.334, shown as 33%.
     */
    private static final String SKU = "{'productId':'fxc_adfree_item','price':'$1.99','price_amount_micros':1990000,"
            + "'original_price':'$2.99','original_price_micros':2990000}";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<IapAdActivity> controller;

    @Before
    public void storeAsItComes() {
        // Each test starts with no product offered and nothing owned; tests that need an offer set
        // it before open.
        BillingClient.setSkuDetailsForTest(Collections.emptyList());
        BillingClient.setPurchasesForTest(Collections.emptyList());
    }

    @After
    public void close() {
        // Only the last opened screen is destroyed here, so a test that opens twice destroys the
        // first one itself.
        if (controller != null) controller.destroy();
    }

    @Test
    public void withoutOfferEndsInRetryAndRetryAsksAgain() throws Exception {
        Fragment retry = open();
        // With no product, the screen ends on the retry fragment with the failure title.
        assertTrue(retry instanceof IapRetryFragment);
        assertEquals(app.getString(R.string.iap_adfree_main_failed), text(R.id.iap_retry_main_title));

        // The offer is set only now, so the retry press is what loads it and fills in the price.
        BillingClient.setSkuDetailsForTest(Collections.singletonList(new SkuDetails(SKU)));
        retry.requireView().findViewById(R.id.iap_retry_button).performClick();
        idle();
        assertEquals(app.getString(R.string.iap_adfree_main_price) + " $1.99", text(R.id.iap_adfree_price_textview));
    }

    @Test
    public void showsThePriceAndBuyingIsNotPaid() throws Exception {
        BillingClient.setSkuDetailsForTest(Collections.singletonList(new SkuDetails(SKU)));
        open();
        assertEquals(app.getString(R.string.iap_adfree_main_price) + " $1.99", text(R.id.iap_adfree_price_textview));
        assertEquals("$2.99", text(R.id.discount_textview_left));
        assertEquals("(33% OFF)", text(R.id.discount_textview_right));

        // After pressing buy and idling, the price stays, the buy button stays visible, the
        // purchase token stays empty and the app is not premium: nothing is paid here.
        view(R.id.iap_adfree_button).performClick();
        idle();
        assertEquals(app.getString(R.string.iap_adfree_main_price) + " $1.99", text(R.id.iap_adfree_price_textview));
        assertEquals(View.VISIBLE, view(R.id.iap_adfree_button).getVisibility());
        assertEquals("", BillingManager.INSTANCE.getFreePurchaseToken());
        assertFalse(NativeAdManager.isPremium());
    }

    @Test
    public void restoreShowsAnOwnedPurchase() throws Exception {
        BillingClient.setSkuDetailsForTest(Collections.singletonList(new SkuDetails(SKU)));
        // An owned purchase of the same product with token token-1; restore must find it and store
        // that token.
        BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase(
                "{'productId':'fxc_adfree_item','purchaseToken':'token-1','purchaseState':0,'acknowledged':true}", "")));
        open();

        view(R.id.restore_adfree_button).performClick();
        idle();
        // After restore the screen shows the thanks text, hides both buttons, confirms with an
        // alert and keeps the token.
        assertEquals(app.getString(R.string.cast_purchase_thanks_msg), text(R.id.iap_adfree_price_textview));
        assertEquals(View.GONE, view(R.id.iap_adfree_button).getVisibility());
        assertEquals(View.GONE, view(R.id.restore_adfree_button).getVisibility());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.iap_restore_success), shadowOf(alert).getMessage().toString());
        assertEquals("token-1", BillingManager.INSTANCE.getFreePurchaseToken());
    }

    @Test
    public void dayPassReportsNoAdOrTheRunningPass() throws Exception {
        BillingClient.setSkuDetailsForTest(Collections.singletonList(new SkuDetails(SKU)));
        open();
        // No ad loads in the test, so the day-pass button shows the load-failure text and is
        // disabled.
        assertEquals(app.getString(R.string.ad_load_fail_msg), text(R.id.btnOndayPass));
        assertFalse(view(R.id.btnOndayPass).isEnabled());
        // Destroyed before reopening, because open overwrites controller and close would destroy
        // only the second screen.
        controller.destroy();

        // An expiry one hour ahead makes a running pass. The button then shows the day pass with
        // its end date, and the price area shows the thanks text.
        BillingManager.INSTANCE.setExpireTime(System.currentTimeMillis() + 3600_000);
        open();
        assertEquals(app.getString(R.string.ad_removal_on_day_pass) + "\nUntil " + BillingManager.INSTANCE.getExpireDateText(),
                text(R.id.btnOndayPass));
        assertEquals(app.getString(R.string.cast_purchase_thanks_msg), text(R.id.iap_adfree_price_textview));
    }

    /** Opens the screen as the settings do from the home screen, and returns the fragment it ends with. */
    private Fragment open() {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        IapAdActivity.start(home);
        // The activity is built from the intent that start recorded on the home activity, so it
        // gets the same extras as a real launch.
        controller = Robolectric.buildActivity(IapAdActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        idle();
        return current();
    }

    private Fragment current() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.iap_ad_frame_layout);
    }

    private View view(int id) {
        return current().requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
