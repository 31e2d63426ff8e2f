/*
 * Starts the Audience Network ads SDK once per process and logs the SDK's initialization result
 * message under the "FBAudienceNetwork" tag.
 */
package tv.renlera.fxconverter.util;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.AudienceNetworkAds;

public class AdsInitializer implements AudienceNetworkAds.InitListener {

    public static void initialize(Context context) {
        // The isInitialized check makes repeated calls, for example one from every activity start,
        // do nothing after the first successful initialization.
        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds
                    .buildInitSettings(context)
                    .withInitListener(new AdsInitializer())
                    .initialize();
        }
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult initResult) {
        Log.d("FBAudienceNetwork", initResult.getMessage());
    }

}
