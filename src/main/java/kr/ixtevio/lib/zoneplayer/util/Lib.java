/*
 * Static helpers that share no state apart from the log tag. Toasts are posted to the main looper,
 * so any thread can call them. The time formatters turn milliseconds into clock text, and the
 * network and device queries read system services and Build values. isLowerReqVersion reads the
 * installed versionName through getAppVersionName and relies on StringUtil's blank check, and
 * isRunningProcess uses StringUtil's null-safe prefix check.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Device, network, version and text helpers used across the player and the app.
 */
public class Lib {

    /**
     * Every line written by log carries this tag, so all of this code's output can be filtered as
     * one stream.
     */
    private static final String TAG = "zoneplayer";

    /**
     * Shows a toast from any thread: the toast is posted to the main thread.
     */
    public static void toaster(final Context context, final String message, final int duration) {
        // A null context is dropped silently instead of failing later inside the posted runnable.
        if (context == null) {
            return;
        }
        // Toast needs a thread with a looper; posting to the main looper lets worker threads call
        // this directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    public static void toaster(Context context, String message) {
        toaster(context, message, Toast.LENGTH_SHORT);
    }

    public static void toaster(Context context, int resId) {
        if (context != null) {
            // The resource is resolved on the calling thread, before the toast is posted.
            toaster(context, context.getString(resId), Toast.LENGTH_SHORT);
        }
    }

    public static void log(String message) {
        // String.valueOf keeps a null message from reaching Log.d; it is logged as the text null.
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * "h:mm:ss", or "mm:ss" under an hour; a negative time gets a leading "-".
     */
    public static String millisToString(long millis) {
        // The sign is handled apart from the digits, so the modulo steps below only see positive
        // numbers: -65000 gives "-01:05".
        boolean negative = millis < 0;
        // Integer division drops partial seconds, so 1999 ms shows as one second.
        long sec = Math.abs(millis) / 1000;
        long hours = sec / 3600;
        // Example: 3723500 ms is 3723 s and 1 hour, which gives "1:02:03"; 59000 ms has no hour
        // and gives "00:59".
        String text = hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, (sec / 60) % 60, sec % 60)
                : String.format(Locale.US, "%02d:%02d", (sec / 60) % 60, sec % 60);
        return negative ? "-" + text : text;
    }

    /**
     * Minutes and seconds only; the minutes take in the hours.
     */
    public static String millisToStringWithoutHour(long millis) {
        boolean negative = millis < 0;
        long sec = Math.abs(millis) / 1000;
        // Example: 3723000 ms is 3723 s, which gives "62:03", because the minutes are not wrapped
        // at 60.
        String text = String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
        return negative ? "-" + text : text;
    }

    public static float formatFloat(float value) {
        // Rounds to two decimals: 1.236f becomes 123.6, rounds to 124, and is returned as 1.24,
        // within float precision.
        return Math.round(value * 100f) / 100f;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is reported the same way as having no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Wi-Fi counts only while that network is also connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean hasNavBar() {
        // A device with no hardware back key is taken to have an on-screen navigation bar.
        return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A UUID that stays the same for this device and app: derived from the Android ID.
     */
    public static String getDeviceUUID(Context context) {
        String androidId = getAndroidID(context);
        // A name-based UUID always maps the same input to the same UUID, so the result stays fixed
        // while the Android ID does. A null ID is hashed as the text null.
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    public static String getOsName() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives a blank version, which isLowerReqVersion treats as "not
            // lower".
            return "";
        }
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * True when the installed app is older than the required version. The required version may
     * be dotted ("1.1.2", compared part by part) or have its dots dropped ("112", compared with
     * the installed version's digits).
     */
    public static boolean isLowerReqVersion(Context context, String reqVersion) {
        String current = getAppVersionName(context);
        // A blank version on either side never forces an update.
        if (StringUtil.isBlank(reqVersion) || StringUtil.isBlank(current)) {
            return false;
        }
        try {
            if (!reqVersion.contains(".")) {
                // Digit mode: the installed "1.1.2" becomes 112, so a required "113" returns true.
                // "1.10" becomes 110 in the same way.
                return Long.parseLong(current.replace(".", "")) < Long.parseLong(reqVersion.trim());
            }
            String[] cur = current.split("\\.");
            String[] req = reqVersion.trim().split("\\.");
            // Part mode compares numerically and counts a missing part as 0: "1.2" equals "1.2.0",
            // and installed "1.2.9" against required "1.10" returns true because 2 is less than
            // 10.
            for (int i = 0; i < Math.max(cur.length, req.length); i++) {
                long c = i < cur.length ? Long.parseLong(cur[i]) : 0;
                long r = i < req.length ? Long.parseLong(req[i]) : 0;
                if (c != r) {
                    return c < r;
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric part such as "2-beta" lands here. It is logged, and the method answers
            // false.
            log("version: " + reqVersion);
        }
        return false;
    }

    /**
     * False on an emulator or other virtual device, told by the build's values.
     */
    public static boolean checkVirtual() {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String hardware = String.valueOf(Build.HARDWARE);
        String product = String.valueOf(Build.PRODUCT);
        // A match on any single one of these build strings marks the device as virtual.
        boolean virtual = fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator") || model.contains("google_sdk")
                || model.contains("Emulator") || model.contains("Android SDK built for")
                || String.valueOf(Build.MANUFACTURER).contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox")
                || product.contains("sdk") || product.contains("emulator") || product.contains("simulator");
        // The answer is inverted: true means a real device.
        return !virtual;
    }

    public static boolean isRunningProcess(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager or process list gives false.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // This is a prefix match, so "pkg:remote" matches the name "pkg".
                if (StringUtil.startsWith(info.processName, processName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
