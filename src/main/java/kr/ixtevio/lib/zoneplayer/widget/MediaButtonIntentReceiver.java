/*
 * Turns media-button and "becoming noisy" broadcasts into calls on one static listener. The player
 * must register itself with setHeadsetEventListener before the broadcasts matter; without a
 * listener, every broadcast is ignored.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Hands media-button presses and "audio becoming noisy" to the player that listens.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    /**
     * Static, so a receiver instance created for any broadcast reaches the same listener; a new
     * set replaces the old one.
     */
    private static HeadsetEventListener listener;

    public static void setHeadsetEventListener(HeadsetEventListener l) {
        listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Copied to a local so that clearing the listener on another thread cannot null it between
        // the check and the call.
        HeadsetEventListener l = listener;
        if (l == null || intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the key-down event is passed on, so one press gives one callback instead of a
            // down and an up. Holding the key repeats it with a rising repeat count.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                l.onMediaButtonTabbed(action, event.getAction(), event.getKeyCode(), event.getRepeatCount());
            }
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // "Becoming noisy" has no key, so the three numbers are sent as zeros.
            l.onMediaButtonTabbed(action, 0, 0, 0);
        }
    }

    public interface HeadsetEventListener {
        /**
         * order is the key's repeat count: 0 for the press itself.
         */
        void onMediaButtonTabbed(String eventType, int eventData, int keyCode, int order);
    }
}
