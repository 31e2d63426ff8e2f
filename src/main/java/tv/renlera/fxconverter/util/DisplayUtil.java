/*
 * Caches display metrics in static fields and converts between dp, px and sp. init must run before
 * dpToPx or the screen fields are read.
 */
package tv.renlera.fxconverter.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {
    public static float density;
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Until this runs, density is 0, so dpToPx returns 0 for every input.
     */
    public static void init(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        density = displayMetrics.density;

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel: 16dp at density 2.75 gives 44.
        return Math.round(dp * density);
    }

    /**
     * Reads scaledDensity fresh on each call, so the user's current font scale is applied. At
     * scaledDensity 3.0, 48px gives 16sp.
     */
    public static float pxToSp(Context con, float px){
        float scaledDensity = con.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

}
