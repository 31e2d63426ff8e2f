/*
 * Reads device facts from the application singleton: screen size, Firebase instance id, whether
 * the primary language is Korean, and orientation. Every method is static and reads live state on
 * each call, so results follow configuration changes. No state is kept between calls.
 */
package tv.renlera.fxconverter.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

import tv.renlera.fxconverter.MyApplication;

public class DeviceInfo {

    static {
        new ArrayList<>();
    }


    public static Point getScreenSize()
    {
        WindowManager wm = (WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }


    public static String getInstanceId() {
        // Starts as the literal text "null", so callers get that string rather than a null
        // reference when Firebase throws.
        String instanceId = "null";
        try {
            instanceId = FirebaseInstanceId.getInstance().getId();
        } catch (Exception e) {

        }
        return instanceId;
    }

    public static boolean isKoreanLocale() {
        String currentLocale = "";

        try {
            Resources resources = MyApplication.getInstance().getResources();
            Configuration config = new Configuration(resources.getConfiguration());

            // From API 24 on, the first entry of the locale list is the user's top preference;
            // older releases only expose the single config.locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList llist = config.getLocales();
                currentLocale = llist.get(0).getLanguage();
            } else {
                currentLocale = config.locale.getLanguage();
            }
        } catch (Exception e) {
        }

        // Any failure above leaves the string empty, so the check falls back to English and
        // reports not Korean.
        if (TextUtils.isEmpty(currentLocale)) {
            currentLocale = "en";
        }

        // Only the language code is compared, so "ko-KR" and "ko" both count as Korean.
        return TextUtils.equals(currentLocale.toLowerCase(), "ko");
    }

    public static boolean isPortrait() {
        int uiMode = MyApplication.getInstance().getResources().getConfiguration().orientation;

        return uiMode == Configuration.ORIENTATION_PORTRAIT
            || uiMode == 7;
    }
}
