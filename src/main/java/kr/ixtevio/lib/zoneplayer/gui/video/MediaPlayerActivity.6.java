package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Static, so the value is shared by all instances of this activity and outlives any one of
     * them.
     */
    private static ZonePlayerData data;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private FrameLayout surfaceFrame;
    private ProgressBar mLoading;

    private int mVideoHeight;
    private int mVideoWidth;
    private int mCurrentSize = 0;

    private MediaPlayer player;

    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;

    private ContentsDatabase2 cb;

    private HeadsetStateReceiver headsetReceiver;
    private HDMIPluggedReceiver hdmiReceiver;
    private NetworkStateReceiver netStateReceiver;
    private AudioManager mAudioManager;
    private Handler mAsyncTaskHandler;
    private DisplayMetrics mScreen;

    private boolean mUseMaxTime;
    private long mMaxTime;
    private boolean mLocalPlay;

    private float mTouchX;
    private float mTouchY;
    private float oldDist;
    private float newDist;
    private float resizeScale;
    private boolean isViewScale;
    private int mScreenWidth;
    private int restoreVolume;
    private double resizeWidth;
    private double resizeHeight;

    private StrokeTextView mZoomText;

    /**
     * Only a plug event with state true matters. Playback is paused and the Miracast dialog is
     * shown, and unplugging does nothing.
     */
    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
                        || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    boolean isPlugged = intent.getBooleanExtra("state", false);
                    if (isPlugged) {
                        if (player != null && player.isPlaying()) {
                            pausePlay();
                        }
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

    /**
     * Becoming noisy pauses playback. A plug with a nonzero state resumes it if it is not already
     * playing.
     */
    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                int state = intent.getIntExtra("state", 0);
                if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
                    if (player != null && player.isPlaying())
                        player.pause();
                } else if (action.equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
                    if (state != 0) {
                        if (player != null && !player.isPlaying())
                            player.start();
                    }
                }
            }
        }
    }

    /**
     * Pinch zoom only acts on two-pointer events. Each move event changes the scale by 0.08 /
     * density, so at density 2.0 one step is 0.04 (4%). The scale is kept between 0.5 and 2.0. A
     * step that crosses a bound only shows the bound text and does not resize the surface.
     */
    private void doResizeScale(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);

            newDist = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            // A zero distance on either side gives no direction, so the scale stays as it is.
            if (newDist > 0 && oldDist > 0) {
                if (newDist > oldDist && resizeScale < 2.0f) {
                    resizeScale = Lib.formatFloat(resizeScale + 0.08f / mScreen.density);
                    if (resizeScale > 2.0f) {
                        showInfo("200%", 1000);
                        mZoomText.setText("200%");
                    } else {
                        changeSurfaceScale();
                        showInfo((int) (resizeScale * 100) + "%", 1000);
                        mZoomText.setText((int) (resizeScale * 100) + "%");
                    }
                    isViewScale = true;
                } else if (newDist <= oldDist && resizeScale > 0.5f) {
                    resizeScale = Lib.formatFloat(resizeScale - 0.08f / mScreen.density);
                    if (resizeScale < 0.5f) {
                        showInfo("50%", 1000);
                        mZoomText.setText("50%");
                    } else {
                        changeSurfaceScale();
                        showInfo((int) (resizeScale * 100) + "%", 1000);
                        mZoomText.setText((int) (resizeScale * 100) + "%");
                    }
                    isViewScale = true;
                }
            }
            // Each comparison is against the distance from the previous two-pointer event.
            oldDist = newDist;
        }
    }

    /**
     * Converts a horizontal drag into a seek offset: a drag across the full screen width moves 80
     * seconds. With a 1080 px wide screen, coef 540 gives 540 * 80000 / 1080 = 40000 ms. When seek
     * is false, only the preview text is shown.
     */
    private void doSeekTouch(float coef, boolean seek) {
        long length = player.getDuration();
        long time = player.getCurrentPosition();

        float val = coef * 80000f / (float) mScreenWidth;

        long jumpTo = (long) (time + val);
        if (jumpTo > length) jumpTo = length;
        else if (jumpTo < 0) jumpTo = 0;

        // A duration of 0 or less counts as an unseekable stream, so nothing is sought. With
        // mUseMaxTime set, a target past mMaxTime is pinned to mMaxTime and a toast is shown.
        if (seek && length > 0) {
            if (mUseMaxTime) {
                if (jumpTo > mMaxTime) {
                    seekTo((int) (mMaxTime));
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo((int) jumpTo);
                }
            } else {
                seekTo((int) jumpTo);
            }
        }

        if (length > 0) {
            String timeToDisplay = Lib.millisToStringWithoutHour(jumpTo);
            long diff = jumpTo - time;
            showProgressDialog(coef, timeToDisplay, (diff >= 0 ? "+" : "") + Lib.millisToStringWithoutHour(diff), 100);
        } else {
            showInfo(R.string.un_seek_able_stream, 1000);
        }
    }

    /**
     * Pan offsets are measured from the raw touch-down point, so the view position always equals
     * the total drag, not the change since the last event.
     */
    private void doPanTouch(MotionEvent event) {
        float dx = event.getRawX() - mTouchX;
        float dy = event.getRawY() - mTouchY;

        SurfaceView sv = surfaceView;
        SurfaceHolder sh = sv.getHolder();
        sh.setFixedSize(mVideoWidth, mVideoHeight);
        sv.setX(dx);
        sv.setY(dy);
        sv.invalidate();
    }

    /**
     * Sizes the surface view for the display mode in mCurrentSize (0 to 6). Any other value leaves
     * the full screen size, the same as fill. The buffer stays at the video size, so only the view
     * layout scales the picture.
     */
    private void changeSurfaceSize() {
        // get screen size
        double dw = getWindow().getDecorView().getWidth();
        double dh = getWindow().getDecorView().getHeight();
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Swaps width and height when the decor size disagrees with the reported orientation, so
        // that dw is the long side in landscape.
        if (dw > dh && isPortrait || dw < dh && !isPortrait) {
            double d = dw;
            dw = dh;
            dh = d;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            Lib.log("Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar;
        // This holds the video aspect ratio, not a screen density.
        double density = (double) mVideoWidth / (double) mVideoHeight;
        double dar = dw / dh;

        switch (mCurrentSize) {
            case 0: // best fit
                // Best fit example: on a 1920x1080 screen (1.78) with a 1440x1080 video (1.33),
                // dar is larger, so dw becomes 1080 * 1.333 = 1440.
                if (dar < density) {
                    dh = dw / density;
                } else {
                    dw = dh * density;
                }
                break;
            case 1: // fit horizontal
                dh = dw / density;
                break;
            case 2: // fit vertical
                dw = dh * density;
                break;
            case 3: // fill
                break;
            case 4: // 16:9
                ar = 16.0 / 9.0;
                if (dar < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }
                break;
            case 5: // 4:3
                ar = 4.0 / 3.0;
                if (dar < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }
                break;
            case 6: // original
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }
        // force surface buffer size
        SurfaceView sv = surfaceView;
        SurfaceHolder sh = surfaceHolder;
        FrameLayout video = surfaceFrame;

        // These are the base sizes that pinch zoom multiplies in changeSurfaceScale.
        resizeWidth = dw;
        resizeHeight = dh;

        sh.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        ViewGroup.LayoutParams lp = sv.getLayoutParams();
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        sv.setLayoutParams(lp);

        lp = video.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        video.setLayoutParams(lp);

        sv.invalidate();
        video.invalidate();
    }

    /**
     * Applies resizeScale to the base size from the last changeSurfaceSize. If that method has not
     * run yet, the base is 0 and so is the view. The frame is set to fill its parent here, while
     * changeSurfaceSize sets it to wrap content.
     */
    private void changeSurfaceScale() {
        double dw = resizeWidth * resizeScale;
        double dh = resizeHeight * resizeScale;
        SurfaceView sv = surfaceView;
        SurfaceHolder sh = sv.getHolder();
        FrameLayout video = surfaceFrame;

        sh.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        ViewGroup.LayoutParams lp = sv.getLayoutParams();
        lp.width = (int) Math.ceil(dw);
        lp.height = (int) Math.ceil(dh);
        sv.setLayoutParams(lp);

        lp = video.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        video.setLayoutParams(lp);

        sv.invalidate();
        video.invalidate();
    }

    private void startLoadingAnimation() {
        if (mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
        }
    }

    private void stopLoadingAnimation() {
        if (mLoading != null) {
            mLoading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing below API 17 or before the router has been obtained.
     */
    private void mediaRouterAddCallback(boolean is) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        if (mMediaRouter != null) {
            if (is) {
                mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
            } else {
                mMediaRouter.removeCallback(mMediaRouterCallback);
            }
        }
    }

    /**
     * Registered only once, and only when mobile data playback is not allowed and the content is
     * not a download. The stop method checks the same conditions.
     */
    private void startNetworkStateReceiver() {
        if (netStateReceiver != null) {
            return;
        }

        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context)) {
            return;
        }

        if (isDownloadPlay()) {
            return;
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        netStateReceiver = new NetworkStateReceiver();
        registerReceiver(netStateReceiver, filter);
    }

    private void stopNetworkStateReceiver() {
        if (ConfigurationManager.getAllowDataNetwork(IMGApplication.context)) {
            return;
        }

        if (isDownloadPlay()) {
            return;
        }

        if (netStateReceiver != null) {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
    }

    /**
     * Registered only when headset detection is enabled in the configuration.
     */
    private void startHeadsetStateReceiver() {
        if (headsetReceiver != null) {
            return;
        }

        if (ConfigurationManager.getHeadsetDetect(getApplicationContext())) {
            IntentFilter filter = new IntentFilter();
            // The priority only affects ordering for ordered broadcasts.
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            headsetReceiver = new HeadsetStateReceiver();
            registerReceiver(headsetReceiver, filter);
        }
    }

    private void stopHeadsetStateReceiver() {
        if (ConfigurationManager.getHeadsetDetect(getApplicationContext())) {
            if (headsetReceiver != null) {
                unregisterReceiver(headsetReceiver);
                headsetReceiver = null;
            }
        }
    }

    /**
     * HDMI is watched only when Miracast is not allowed.
     */
    private void startHDMIReceiver() {
        if (hdmiReceiver != null) {
            return;
        }

        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HDMI_PLUGGED");
            filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");

            hdmiReceiver = new HDMIPluggedReceiver();
            registerReceiver(hdmiReceiver, filter);
        }
    }

    private void stopHDMIReceiver() {
        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            if (hdmiReceiver != null) {
                unregisterReceiver(hdmiReceiver);
                hdmiReceiver = null;
            }
        }
    }

    /**
     * Below API 17 there is no MediaRouter presentation display to check. If the selected live
     * video route already has one, playback is stopped before the dialog is shown. Unlike the HDMI
     * path, this stops rather than pauses.
     */
    private void startMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        if (mMediaRouter != null && mMediaRouterCallback != null) {
            return;
        }

        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            mMediaRouter = (MediaRouter) getSystemService(MEDIA_ROUTER_SERVICE);
            if (mMediaRouter != null && mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO).getPresentationDisplay() != null) {
                if (player != null && player.isPlaying()) {
                    player.stop();
                }
                dialogMiracastDetect();
            }
            mMediaRouterCallback = new MediaRouter.SimpleCallback() {
                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                    if (info.getPresentationDisplay() != null) {
                        if (player != null && player.isPlaying()) {
                            player.stop();
                        }
                        dialogMiracastDetect();
                    }
                }
            };
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        }
    }

    private void stopMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        if (mMediaRouter != null && mMediaRouterCallback != null) {
            return;
        }

        if (!ConfigurationManager.getAllowMiracast(getApplicationContext())) {
            if (mMediaRouter != null) {
                mMediaRouter.removeCallback(mMediaRouterCallback);
            }
        }
    }

    /**
     * Saves the music stream volume so restoreHardwareSettings can write it back. This only
     * happens when that setting is on.
     */
    private void getHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    private void restoreHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            if (mAudioManager != null) {
                // Flag 0 sets the volume without showing the system volume UI.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
            }
        }
    }

    /**
     * Stores times as whole seconds, truncated: 125999 ms becomes "125".
     */
    private void saveLatestInfo(long length, long time) {
        if (data == null) {
            return;
        }

        data.durationTime = Long.toString(length / 1000);
        data.playCurTime = Long.toString(time / 1000);

        cb.addLatestInfo(data);
    }

    /**
     * Joins the bookmark start times with commas, for example "10,20". Null entries and blank
     * times are skipped. data must not be null.
     */
    private String makeBookmarkList() {
        StringBuilder sb = new StringBuilder();
        for (BookmarkData bd : data.arrayListBookmark) {
            if (bd == null || !StringUtil.isNotBlank(bd.startTime)) {
                continue;
            }

            if (sb.length() > 0) {
                sb.append(",");
            }

            try {
                sb.append(bd.startTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }


    /**
     * Returns null when data, userID or drmURL is missing. The do-while(false) lets each check
     * break straight to the return.
     */
    private String makeDRMURL(ZonePlayerData data) {
        String drmAuthUrl = null;

        do {
            if (data == null) break;
            if (!StringUtil.isNotBlank(data.userID)) break;
            if (!StringUtil.isNotBlank(data.drmURL)) break;

            // Uses '&' when drmURL already has a query string, and '?' otherwise.
            String mod = data.drmURL.contains("?") ? "&" : "?";
            String extInfo = "";
            // Only extInfo is URL-encoded. siteID, userID and the device ID are appended as they
            // are. If UTF-8 is unavailable, the raw extInfo is used.
            if (StringUtil.isNotBlank(data.extInfo)) {
                try {
                    extInfo = URLEncoder.encode(data.extInfo, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    extInfo = data.extInfo;
                }
            }

            drmAuthUrl = data.drmURL + mod +
                    "site-id" + "=" + data.siteID + "&" +
                    "user-id" + "=" + data.userID + "&" +
                    "ext-info" + "=" + extInfo + "&" +
                    "device-info" + "=" + Lib.getAndroidID(getApplicationContext()) + "&" +
                    "status" + "=1&" +
                    "mode" + "=" + (mLocalPlay ? "DRM" : "STREAMING");
        } while (false);
        return drmAuthUrl;
    }

    /**
     * Only a response of exactly "0", ignoring surrounding whitespace, counts as a failed
     * authorization. Any other value, including null, lets playback continue.
     */
    private void parseAuthPlainResponse(String result) {
        if (result != null && result.trim().equals("0")) {
            // The toast is posted through the handler, and the activity finish is requested right
            // after it.
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    toast(getResources().getString(R.string.toast_fail_auth_user));
                }
            });
            finishActivity();
        }
    }

}
