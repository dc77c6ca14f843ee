/*
 * Each getter reads one key from the private prefs file with its own default, and each setter
 * writes it with apply. apply updates the in-memory copy at once, so a read right after a set sees
 * the new value. The guard getters have no setters here, so only code that writes the same file
 * outside this class changes them. Every method is static and takes a Context to open the prefs.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's and the downloads' settings, kept in SharedPreferences. The guards (debug,
 * capture, mirroring, non-DRM auth) default to the safe side.
 */
public class ConfigurationManager {

    private static final String PREFS = "zoneplayer.settings";

    /**
     * getSharedPreferences returns the same cached object for the same name, so opening it on
     * every access is cheap after the first load.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * If a value of another type is stored under the key, getBoolean throws ClassCastException.
     */
    private static boolean get(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    private static void set(Context context, String key, boolean value) {
        // apply writes to disk in the background and gives no sign if the write fails.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getDebug(Context context) {
        return get(context, "debug", false);
    }

    public static boolean getAllowCapture(Context context) {
        return get(context, "allow-capture", false);
    }

    public static boolean getAllowMiracast(Context context) {
        return get(context, "allow-miracast", false);
    }

    public static boolean getAllowNonDRMAuth(Context context) {
        return get(context, "allow-non-drm-auth", false);
    }

    public static boolean getAllowDataNetwork(Context context) {
        return get(context, "allow-data-network", false);
    }

    public static void setAllowDataNetwork(Context context, boolean value) {
        set(context, "allow-data-network", value);
    }

    public static boolean getUseExtSDCard(Context context) {
        return get(context, "use-ext-sdcard", false);
    }

    public static void setUseExtSDCard(Context context, boolean value) {
        set(context, "use-ext-sdcard", value);
    }

    public static boolean getUseDownloadNotification(Context context) {
        // Unlike the guards and most storage switches, this one defaults to on, as do headset
        // detection, the play-end alert and subtitles.
        return get(context, "use-download-notification", true);
    }

    public static void setUseDownloadNotification(Context context, boolean value) {
        set(context, "use-download-notification", value);
    }

    public static boolean getWindowPlayer(Context context) {
        return get(context, "window-player", false);
    }

    public static void setWindowPlayer(Context context, boolean value) {
        set(context, "window-player", value);
    }

    public static boolean getHeadsetDetect(Context context) {
        return get(context, "headset-detect", true);
    }

    public static void setHeadsetDetect(Context context, boolean value) {
        set(context, "headset-detect", value);
    }

    public static boolean getPlayEndAlert(Context context) {
        return get(context, "play-end-alert", true);
    }

    public static void setPlayEndAlert(Context context, boolean value) {
        set(context, "play-end-alert", value);
    }

    public static boolean getUseSubtitles(Context context) {
        return get(context, "use-subtitles", true);
    }

    public static void setUseSubtitles(Context context, boolean value) {
        set(context, "use-subtitles", value);
    }

    /**
     * True: the subtitles2 engine (MediaTimeTrack); false: MultiSmiTrack.
     */
    public static boolean getSubtitlesTrack(Context context) {
        return get(context, "subtitles-track", false);
    }

    public static boolean getRestoreHardwareSettings(Context context) {
        return get(context, "restore-hardware-settings", false);
    }

    public static void setRestoreHardwareSettings(Context context, boolean value) {
        set(context, "restore-hardware-settings", value);
    }

    /**
     * 0: the Android MediaPlayer; an index into the decoder_option array.
     */
    public static int getDecoderMode(Context context) {
        // setDecoderMode stores any int as given, so a reader indexing decoder_option can get a
        // value outside its range.
        return prefs(context).getInt("decoder-mode", 0);
    }

    public static void setDecoderMode(Context context, int mode) {
        prefs(context).edit().putInt("decoder-mode", mode).apply();
    }

    /**
     * Seconds that the skip buttons move.
     */
    public static int getFastSeekTime(Context context) {
        // With nothing stored, each skip moves 10 seconds.
        return prefs(context).getInt("fast-seek-time", 10);
    }

    public static void setFastSeekTime(Context context, int seconds) {
        // Any int is stored, zero or negative included.
        prefs(context).edit().putInt("fast-seek-time", seconds).apply();
    }

    /**
     * 0 auto, 1 landscape, 2 portrait.
     */
    public static int getRotation(Context context) {
        // With nothing stored, rotation stays automatic.
        return prefs(context).getInt("rotation", 0);
    }

    public static void setRotation(Context context, int rotation) {
        // Nothing keeps the stored value within 0 to 2.
        prefs(context).edit().putInt("rotation", rotation).apply();
    }

    /**
     * The position, in seconds, at which playback was paused.
     */
    public static long getPauseProgress(Context context) {
        // 0 when nothing was saved, the same value as a pause at the very start.
        return prefs(context).getLong("pause-progress", 0L);
    }

    public static void setPauseProgress(Context context, long seconds) {
        prefs(context).edit().putLong("pause-progress", seconds).apply();
    }

    public static float getPlayerBrightness(Context context, float def) {
        // The caller supplies the default, so an unset brightness comes back as whatever the
        // caller passed.
        return prefs(context).getFloat("player-brightness", def);
    }

    public static void setPlayerBrightness(Context context, float brightness) {
        prefs(context).edit().putFloat("player-brightness", brightness).apply();
    }
}
