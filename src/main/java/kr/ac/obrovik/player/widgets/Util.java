/*
 * Shows snackbars on a given view and keeps the latest one in a static field. isSnack and
 * dismissSnack ask about and close that one.
 */
package kr.ac.obrovik.player.widgets;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbars; the one on screen is kept so that it can be asked about and dismissed.
 */
public class Util {

    /**
     * Only the most recently shown snackbar; earlier ones are no longer referenced here.
     */
    private static Snackbar snackbar;

    public static void snack(View view, int message, int duration) {
        // A null view shows nothing and leaves the stored snackbar as it was.
        if (view != null) {
            snack(view, view.getContext().getString(message), duration);
        }
    }

    public static void snack(View view, String message, int duration) {
        if (view == null) {
            return;
        }
        snackbar = Snackbar.make(view, message, duration);
        snackbar.show();
    }

    public static void snack(View view, int message, int duration, int action, View.OnClickListener listener) {
        if (view == null) {
            return;
        }
        snackbar = Snackbar.make(view, message, duration).setAction(action, listener);
        snackbar.show();
    }

    public static boolean isSnack() {
        // isShownOrQueued stays true while the snackbar waits to be shown, not only while it is
        // visible.
        return snackbar != null && snackbar.isShownOrQueued();
    }

    public static void dismissSnack() {
        if (snackbar != null) {
            snackbar.dismiss();
            // Cleared so isSnack reports false until the next snack call.
            snackbar = null;
        }
    }
}
