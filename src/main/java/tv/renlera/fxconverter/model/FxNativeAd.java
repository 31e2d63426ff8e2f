/*
 * Wraps one native ad from either the Facebook or the AdMob SDK; the constructor used fixes
 * getAdType and which getter returns non-null. destroyAd releases the held ad and nulls its
 * reference, and isValidAdmob reports whether an AdMob ad is still under thirty minutes old.
 */
package tv.renlera.fxconverter.model;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import tv.renlera.fxconverter.log.Logger;

public class FxNativeAd {

    public enum AdType {
        FACEBOOK, ADMOB
    }

    private AdType networkType;
    private NativeAd fbNativeAd = null;
    private UnifiedNativeAd admobNativeAd = null;
    /**
     * Creation time in milliseconds, set only by the AdMob constructor; it stays -1 for Facebook
     * ads, so isValidAdmob returns false for them.
     */
    private long admobTimastamp = -1;

    public FxNativeAd(NativeAd ad) {
        fbNativeAd = ad;
        networkType = AdType.FACEBOOK;
    }

    public FxNativeAd(UnifiedNativeAd ad) {
        admobNativeAd = ad;
        networkType = AdType.ADMOB;

        admobTimastamp = System.currentTimeMillis();
    }

    public void destroyAd() {
        if (fbNativeAd != null) {
            // Errors here are logged, not thrown; when one occurs, fbNativeAd keeps its reference.
            try {
                fbNativeAd.unregisterView();
                fbNativeAd.destroy();
                fbNativeAd = null;
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
            admobNativeAd = null;
        }
    }

    public AdType getAdType() {
        return networkType;
    }

    public UnifiedNativeAd getAdmobNativeAd() {
        return admobNativeAd;
    }

    public NativeAd getFbNativeAd() {
        return fbNativeAd;
    }

    /**
     * Limit is 30 * 60 * 1000 = 1,800,000 ms: an ad made 29 minutes ago is valid, one made 31
     * minutes ago is not.
     */
    public boolean isValidAdmob() {
        return (System.currentTimeMillis() - admobTimastamp) < 30 * 60 * 1000;
    }
}
