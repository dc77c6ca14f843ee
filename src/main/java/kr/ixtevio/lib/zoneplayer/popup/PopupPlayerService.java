/*
 * Runs the popup player as a started service. startService stores the data in the static
 * pendingData and starts this class. onStartCommand then runs on the instance the system creates:
 * it closes any popup already shown, opens a new PopupPlayerView for the pending data, and clears
 * pendingData. Because of that, a later start with no data only closes the old window. onDestroy
 * closes the window when the service stops.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;

/**
 * Keeps the popup window player: the service shows a PopupPlayerView for the data handed to
 * startService, and closes it when it stops. startService and stopService may be called on a new
 * instance made only for the call.
 */
public class PopupPlayerService extends Service {

    private static final String CHANNEL_ID = "popup_player";
    /**
     * This is static so the data survives the hop from the instance that called startService to
     * the one the system runs. It holds a single request, so a second start before onStartCommand
     * replaces the first.
     */
    private static ZonePlayerData pendingData;

    private PopupPlayerView popupView;

    public void startService(Context context, ZonePlayerData data) {
        pendingData = data;
        Intent intent = new Intent(context, PopupPlayerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public void stopService(Context context) {
        context.stopService(new Intent(context, PopupPlayerService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.popup_player),
                    NotificationManager.IMPORTANCE_LOW));
            // After startForegroundService, the service must call startForeground soon, so this
            // step comes first on O and later.
            startForeground(2048, new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_play)
                    .setContentTitle(getString(R.string.popup_player))
                    .build());
        }
        if (popupView != null) {
            popupView.stopPopup();
            popupView = null;
        }
        if (pendingData != null) {
            popupView = new PopupPlayerView(this, pendingData);
            pendingData = null;
            popupView.startPopup();
        }
        // Not sticky: if the process is killed, the system doesn't restart the service without a
        // new start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (popupView != null) {
            popupView.stopPopup();
            popupView = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
