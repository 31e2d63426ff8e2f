/*
 * Wraps the app's default SharedPreferences in static helpers. The string fields are the key
 * names, each put method writes one value and commits it, and each get method reads a value with a
 * caller-supplied default. On top of these sit the sort order, stored as an enum name, a counter
 * tied to the app version, and clearAll, which wipes every key but restores the billing token and
 * expiry. Every call resolves the preferences through MyApplication.getInstance, so the
 * application must have been created first.
 */
package tv.renlera.fxconverter;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import tv.renlera.fxconverter.fragment.BaseFragment.SortOrder;
import tv.renlera.fxconverter.manager.BillingManager;

public class Prefs {

    /**
     * Each value is the key string under which a setting is stored when it is passed to the
     * helpers below.
     */
    public static String adInters = "fxc_ad_inters";
    public static String subtitleAlign = "fxc_subtitle_align";
    public static String subtitleBottomMargin = "fxc_subtitle_bottom_margin";
    public static String subtitleSize = "fxc_subtitle_size";//fxc_subtitle_size
    public static String subtitleColor = "fxc_subtitle_color";//fxc_subtitle_color

    public static String sortType = "fxc_sort_type";
    public static String reviewLike = "fxc_review_like";
    public static String reviewDislike = "fxc_review_dislike";
    public static String showReviewCount = "fxc_show_review_count";
    public static String showMovieCount = "fxc_show_movie_count";
    public static String inappAdfreePurchaseToken = "fxc_inapp_adfree_purchasetoken";
    public static String fxpRafTime = "fxc_fxp_raf_time";


    public static String convertOverwrite = "fxc_convert_overwrite";
    public static String enableOpenglRender = "fxc_enable_opengl_render";
    public static String decoderType = "fxc_decoder_type";
    public static String devAdOpt = "fxc_dev_ad_opt";
    public static String removableStorage = "fxc_removable_storage";
    public static String bright = "fxc_bright";
    public static String ignoreUpdate = "fxc_ignore_update";
    public static String showLocalThumb = "fxc_show_local_thumb";

    public static String ptrEnable = "fxc_ptr_enable";
    public static String localPreviewEnable = "fxc_local_preview_enable";

    public static String showNetworkThumb = "fxc_show_network_thumb";
    public static String lteEnable = "fxc_lte_enable";
    public static String networkPreviewEnable = "fxc_network_preview_enable";

    public static String scrDir = "fxc_scr_dir";
    public static String fitType = "fxc_fit_type";
    public static String autoNext = "fxc_auto_next";

    public static String continuePlayback = "fxc_continue";
    public static String seekInterval = "fxc_seek_interval";


    public static String popupPos = "fxc_popup_pos";
    public static String popupWidth = "fxc_popup_w";
    public static String showSub = "fxc_show_sub";
    public static String subStyle = "fxc_sub_style";
    public static String subOutline = "fxc_sub_outline";
    public static String codec = "fxc_codec";
    public static String version = "fxc_version";
    public static String suiFix = "fxc_sui_fix";
    public static String autoHideController = "fxc_auto_hide_controller";
    public static String showTouchPointer = "fxc_show_touch_pointer";
    public static String speed = "fxc_speed";

    public static String adset = "fxc_adset";

    public static void clearAll() {
        // The billing token and expiry are read before the wipe and written back after it, so
        // clearing settings keeps the purchase state held by BillingManager.
        String token = BillingManager.INSTANCE.getFreePurchaseToken();
        long expTime = BillingManager.INSTANCE.getExpireTime();

        // commit writes synchronously, so the clear is finished before the billing values are set
        // again.
        prefs().edit().clear().commit();

        BillingManager.INSTANCE.setFreePurchaseToken(token);
        BillingManager.INSTANCE.setExpireTime(expTime);
    }

    /**
     * Looked up on every call from the application instance, so these helpers need
     * MyApplication.onCreate to have set that instance.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
    }

    public static void putInt(String key, int value) {
        // Each put opens its own editor and commits synchronously, which blocks the calling thread
        // until the write finishes.
        prefs().edit().putInt(key, value).commit();
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    // Stored as "<versionName>/<count>"; the count restarts at 1 when the app version changes
    public static void incrementVersionCount(String key) {
        // Example: a stored "2.3.0/4" with current version "2.3.0" becomes "2.3.0/5"; with current
        // version "2.4.0" it becomes "2.4.0/1"; with no stored value it is written as "2.4.0/1".
        // The two versions are compared ignoring case.
        String value = getString(key, null);

        String currentVersion = MyApplication.getInstance().getVersionName();
        if (value == null) {
            value = currentVersion + "/" + "1";
            putString(key, value);
        } else {

            String[] values = value.split("/");
            String oldVersion = values[0];

            if (currentVersion.equalsIgnoreCase(oldVersion)) {
                value = currentVersion + "/" + (Integer.parseInt(values[1]) + 1);
            } else {
                value = currentVersion + "/" + "1";
            }
            putString(key, value);
        }

    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).commit();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static float getFloat(String key, float def) {
        return prefs().getFloat(key, def);
    }

    public static SortOrder getSortType() {
        // The value is the enum constant's name, with DATEDESC as the default. valueOf throws
        // IllegalArgumentException if the stored string names no SortOrder constant.
        String type = prefs().getString(sortType, SortOrder.DATEDESC.name());

        return SortOrder.valueOf(type);
    }

    public static void setSortType(SortOrder order) {
        SharedPreferences pref = prefs();
        pref.edit().putString(Prefs.sortType, order.name()).commit();
    }
}
