/*
 * Locates app storage directories on external volumes, falling back to a shared "FxConverter"
 * folder when the app-specific directory is unavailable.
 */
package tv.renlera.fxconverter.util;

import android.os.Environment;

import java.io.File;

import tv.renlera.fxconverter.MyApplication;

public class StorageDirs {
    /**
     * Returns one entry per mounted volume, primary first, and an entry may be null.
     * detectRemovableStorage filters those out.
     */
    public static File[] getCacheDirs() {
        return MyApplication.getInstance().getExternalCacheDirs();
    }

    public static File getMediaDir(boolean image) {
        if (image)
            return getOrCreateDir(Environment.DIRECTORY_PICTURES);
        return getOrCreateDir(Environment.DIRECTORY_PODCASTS);
    }

    /**
     * Uses the app-specific external directory when it exists. Otherwise it creates
     * "FxConverter/<name>" under primary external storage and returns that File whether or not
     * creation succeeded.
     */
    public static File getOrCreateDir(String name) {
        File dir = MyApplication.getInstance().getExternalFilesDir(name);
        if (dir != null && dir.isDirectory() && dir.exists())
            return dir;

        File rootStorageDir = new File(Environment.getExternalStorageDirectory(), "FxConverter");
        if (!rootStorageDir.isDirectory() || !rootStorageDir.exists()) {
            rootStorageDir.mkdir();
        }

        dir = new File(rootStorageDir, name);
        if (!dir.isDirectory() || !dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }
}
