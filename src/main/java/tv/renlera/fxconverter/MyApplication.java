/*
 * Sets up the app's services when the process starts, and offers helpers for toasts, store and
 * browser links, and restarting the process. onCreate publishes the instance in a static field
 * first, then starts crash reporting, the metadata database, display metrics, ads, the FFmpeg
 * native libraries and billing. Other code reaches these helpers through getInstance, which
 * returns null until onCreate has run. The two public static fields are mutable state shared
 * across the process, and nothing here locks them.
 */
package tv.renlera.fxconverter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.renlera.fxconverter.database.VideoMetadataStore;
import tv.renlera.fxconverter.log.CrashLog;
import tv.renlera.fxconverter.log.Logger;
import tv.renlera.fxconverter.manager.BillingManager;
import tv.renlera.fxconverter.manager.SettingsManager;
import tv.renlera.fxconverter.util.AdsInitializer;
import tv.renlera.fxconverter.util.DeviceInfo;
import tv.renlera.fxconverter.util.DisplayUtil;
import tv.renlera.medialibrary.FFMediaCodec;

public class MyApplication extends MultiDexApplication {
    private static MyApplication instance;


    public static HashMap<String, Long> outputDuration = new HashMap<>();
    public static Boolean outputListScrollToTop = false;

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Loads FFmpeg either from a .so file in the app's files directory or from the bundled
     * library, then the JNI bridge, then runs FFmpeg init. When the codec setting is on, candidate
     * files that exist and are non-empty are tried in order, and the first one that loads ends the
     * loop. If none exist, or none load, a toast is shown, the setting is turned off so later
     * starts go straight to the bundled library, and the bundled one is loaded.
     */
    private void loadNativeLibraries() {
        if (SettingsManager.getInstance().getBoolean(getString(R.string.setting_codec_select))) {
            //load external library
            List<File> libs = new ArrayList<>();
            File file = new File(getFilesDir().getAbsolutePath() + "/" + "libffmpeg-armebi-x64.so");
            if (file.exists() && file.length() > 0) {
                libs.add(file);
            }

            file = new File(getFilesDir().getAbsolutePath() + "/" + "libffmpeg-armebi-x86.so");
            if (file.exists() && file.length() > 0) {
                libs.add(file);
            }

            if (libs.size() > 0) {
                for (int i = 0; i < libs.size(); i++) {
                    try {
                        System.load(libs.get(i).getPath());
                        Logger.logDebugDefault("load external library");
                        break;
                    } catch (UnsatisfiedLinkError e) {
                        // Only the last candidate's failure triggers the fallback. With two
                        // candidates, a failure of the first just moves on to the second.
                        if (i == libs.size() - 1) {
                            Toast.makeText(this, R.string.codec_invalid_msg, Toast.LENGTH_LONG).show();
                            Logger.logDebugDefault("load internal library - 3");
                            SettingsManager.getInstance().set(getString(R.string.setting_codec_select), false);

                            //fallback to internal
                            System.loadLibrary("ffmpeg");
                        }
                    }
                }

            } else {
                //fallback to internal
                Toast.makeText(this, R.string.codec_invalid_msg, Toast.LENGTH_LONG).show();
                Logger.logDebugDefault("load internal library - 1");
                SettingsManager.getInstance().set(getString(R.string.setting_codec_select), false);
                System.loadLibrary("ffmpeg");
            }
        } else {
            //load internal library
            Logger.logDebugDefault("load internal library - 2");
            System.loadLibrary("ffmpeg");
        }
        // Runs on every path after one ffmpeg variant has loaded, so initFFmpeg is reached only
        // once both libraries are in place.
        System.loadLibrary("ffmpegjni");
        FFMediaCodec.initFFmpeg();
    }

    public void resetState() {
        BillingManager.INSTANCE.endConnection();
    }

    /**
     * On any failure it logs to Crashlytics and returns "1.0.0", so callers such as
     * Prefs.incrementVersionCount get that string instead of an exception.
     */
    public String getVersionName() {
        try {
            PackageInfo info = MyApplication.getInstance().getPackageManager().getPackageInfo(MyApplication.getInstance().getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/getVersion: fail");
            crashlytics.recordException(e);
            return "1.0.0";
        }
    }

    public void showToast(final String msg) {
        try {
            // Toasts are shown on the main thread; a call from any other thread is posted to a
            // handler on the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            } else {
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                });
            }
        } catch (Exception e) {

        }
    }

    public void openMarket() {
        try {
            Uri link = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, link);
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getInstance().startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.setEnabled(false);
        // Set before the later steps, which reach the app through getInstance, for example
        // BillingManager.connect below.
        instance = this;
        //Crashlytics
        FirebaseCrashlytics.getInstance().setUserId(DeviceInfo.getInstanceId());

        CrashLog.setAbiKey();

        VideoMetadataStore.initRealm(this);

        DisplayUtil.init(this);
        AdsInitializer.initialize(getApplicationContext());
        loadNativeLibraries();

        BillingManager.INSTANCE.connect(MyApplication.getInstance());
    }

    public void openBrowser(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking for a handler first avoids ActivityNotFoundException. When no handler exists, a
        // new instance of that exception is recorded to Crashlytics and the user sees a toast.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/openBrowser: fail");
            crashlytics.recordException(new ActivityNotFoundException());

            showToast(getString(R.string.external_browser_err_msg));

        }
    }

    public void restartApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        // FLAG_CANCEL_CURRENT replaces any pending intent made earlier with the same fixed request
        // code, so repeated calls schedule only one launch.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, "sunday363".hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The launch is set 100 ms ahead in wall-clock time and the process is killed right after,
        // so the alarm starts the app again in a new process.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

        Process.killProcess(Process.myPid());
    }

    public boolean isRtl() {
        return getResources().getBoolean(R.bool.is_rtl);
    }

    public void logEvent(String name) {
    }
}
