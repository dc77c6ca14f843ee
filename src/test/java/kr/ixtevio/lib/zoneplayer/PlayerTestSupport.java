/*
 * Shared helpers for Robolectric tests of the player and the app. They reset static singletons
 * between tests, fake Wi-Fi and media durations, step the main looper while background threads
 * run, and read dialogs and private fields by reflection. waitFor is the base: idle steps through
 * it, and tests poll a dialog's message with it before answer clicks a button.
 */
package kr.ixtevio.lib.zoneplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests of the player and the app share: the device's part (Wi-Fi, a decoder that knows
 * every source), waiting for background work, and reading dialogs and private state.
 */
public class PlayerTestSupport {

    /**
     * Tests share one class loader: the singletons made for an earlier test's application are
     * dropped, the way a new process would start without them.
     */
    public static void clearStatics(Class<?>... types) {
        for (Class<?> type : types) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static, non-final, object-typed fields are reset; primitives keep their
                // values, and any field named mCallback is left alone.
                if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)
                        && !field.getType().isPrimitive() && !field.getName().equals("mCallback")) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(null);
                        // Collections are emptied in place rather than set to null, so the field
                        // keeps holding the same instance; every other reset field becomes null.
                        if (value instanceof java.util.Collection) {
                            ((java.util.Collection<?>) value).clear();
                        } else {
                            field.set(null, null);
                        }
                    } catch (IllegalAccessException e) {
                        // An access failure after setAccessible is turned into a test failure.
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    public static void device(int mediaDurationMs) {
        // Drops the database and file-manager statics so they are not carried over from an earlier
        // test's application.
        clearStatics(kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2.class,
                kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager.class);
        // Every source reports the given duration in milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaDurationMs, 0));
        network(ConnectivityManager.TYPE_WIFI);
    }

    public static void network(int type) {
        Context app = RuntimeEnvironment.getApplication();
        // A connected network of the given type becomes the active one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs the main looper (its clock with it) until the condition holds; false after 15 s.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        // Each of the 300 rounds advances the main looper's clock by 50 ms and runs what is due,
        // then sleeps 50 ms of real time so background threads can progress; 300 × 50 ms gives the
        // 15 s limit.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as failed.
                return false;
            }
        }
        return false;
    }

    /**
     * Waits on the wall clock, not the looper clock, while the looper still advances 50 ms per
     * round. Because waitFor gives up after 300 rounds, a wait longer than about 15 s returns
     * early.
     */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing androidx AlertDialog counts; a dismissed dialog or any other kind gives
        // null.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    public static String dialogMessage() {
        AlertDialog dialog = dialog();
        // Returns null when no such dialog is showing, which lets callers poll for a given
        // message.
        return dialog == null ? null : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    public static void answer(int button) {
        // Needs a showing AlertDialog, since otherwise dialog() is null and this throws. After the
        // click, the main looper runs what the click posted.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether the system's media router still holds the callback.
     */
    public static boolean routerHolds(Object callback) throws Exception {
        // Reads MediaRouter's hidden static state and its callback list, and matches entries by
        // the identity of their cb field.
        Field statics = android.media.MediaRouter.class.getDeclaredField("sStatic");
        statics.setAccessible(true);
        java.util.List<?> callbacks = field(statics.get(null), "mCallbacks");
        return callbacks.stream().anyMatch(info -> field(info, "cb") == callback);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        // Searches from the runtime class up through its superclasses, so the nearest declaration
        // of the name wins; if no class declares it, the test fails.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
