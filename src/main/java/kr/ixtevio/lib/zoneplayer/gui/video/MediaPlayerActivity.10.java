package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtility;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
    private final Handler playerHandler;
    private MediaPlayer player;
    private boolean mRepeatMode = false;
    private RangeSeekBar<Integer> mSeekBar;
    private boolean mPlaying;
    private boolean mBuffering;
    private boolean mUseMaxTime;
    private long mMaxTime;
    private long mStudyTime;
    private boolean mFinished;
    private boolean mNetworkChangeAlert;
    private boolean mPaused;
    private boolean mPlayCompleteDialog;
    private boolean isViewMiracastAlert;
    private boolean isViewCaptureAlert;
    private String mCurrentSourceURL;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private MultiSmiTrack mSmiTrack;
    private MediaTimeTrack mediaTimeTrack;

    private static ZonePlayerData data;
    private Handler mAsyncTaskHandler;

    int videoQualityIndex;


    private ImageView mPlayPause;
    private long mPlaySeekPosition;

    /**
     * Periodic DRM check. It does nothing once playback has finished or the completion dialog is
     * up.
     */
    private class DRMTimerTask extends TimerTask {

        @Override
        public void run() {
            if ((data != null) && !mPlayCompleteDialog && !mFinished) {
                String url = makeDRMURL(data);
                String result = new NetworkManager(getApplicationContext()).httpGet(url);
                if (StringUtil.isNotBlank(result)) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);
                    } catch (JSONException e) {
                        parseDRMPlainResponse(result);
                        return;
                    }
                    parseDRMResponse(jsonObject);
                } else {
                    // An empty DRM response is an error only when DRM auth is required and non-DRM
                    // auth is not allowed.
                    if (data.isDrmAuth > 0) {
                        if (!ConfigurationManager.getAllowNonDRMAuth(getApplicationContext())) {
                            dialogDRMError(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Periodic LMS progress report, sent from the timer thread with blocking retries.
     */
    class LMSTimerTask2 extends TimerTask {

        @Override
        public void run() {
            if (data == null || StringUtil.isBlank(data.lmsURL)) {
                return;
            }
            if (player != null) {
                // Only reports while the player is running, not paused and not finished.
                if (mPaused || mFinished) return;
                if (!player.isPlaying()) return;
                long duration = player.getDuration();
                long position = player.getCurrentPosition();
                // Offline download playback only stores progress locally as "play" and skips the
                // server report.
                if (!Lib.isNetworkAvailable(getApplicationContext()) && isDownloadPlay()) {
                    saveLmsData(duration, position, "play");
                    return;
                }
                if (data == null || mPlayCompleteDialog) return;

                // Duration, position and max time are milliseconds converted to seconds.
                // mStudyTime is already a tick count and is passed unchanged.
                saveLMSInfoToLocalDB(duration / 1000, position / 1000, mStudyTime, mMaxTime / 1000);
                // The local record is saved before the limit check, so it is written even when the
                // limit dialog stops the server report.
                if (isUseTimeLimit()) {
                    dialogUseTimeLimit(data.useLimitMessage);
                    return;
                }

                final HashMap<String, String> params = new HashMap<String, String>();
                try {
                    params.put("mode", "play");
                    params.put("site-id", data.siteID);
                    params.put("user-id", data.userID);
                    params.put("ext-info",
                            (URLEncoder.encode((StringUtil.isNotBlank(data.extInfo) ? data.extInfo : ""), "UTF-8")));
                    params.put("time-stamp",
                            (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                    params.put("duration-time", String.valueOf(duration / 1000));
                    params.put("play-cur-time", String.valueOf(position / 1000));
                    params.put("normal-time", String.valueOf(getNormalTime()));
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("bookmark-list", URLEncoder.encode(makeBookmarkList(), "UTF-8"));
                    // The rate is always reported as 1.0.
                    params.put("rate", URLEncoder.encode(String.valueOf(1.0), "UTF-8"));
                    // videoQualityIndex must be a valid index into arrayListMrl.
                    if (StringUtil.isNotBlank(data.arrayListMrl.get(videoQualityIndex).title)) {
                        params.put("video-quality", URLEncoder.encode(data.arrayListMrl.get(videoQualityIndex).title, "UTF-8"));
                    } else {
                        params.put("video-quality", "");
                    }
                    if (StringUtil.isNotBlank(mSubtitlesAdapter.getItem(data.subtitlesIndex))) {
                        params.put("subtitles-title",
                                URLEncoder.encode(mSubtitlesAdapter.getItem(data.subtitlesIndex), "UTF-8"));
                    } else {
                        params.put("subtitles-title", "");
                    }
                    params.put("device-info", Lib.getDeviceUUID(getApplicationContext()));
                    params.put("device-model", Lib.getModelName());
                    params.put("device-os", "Android");
                    params.put("os-version", Lib.getOsName());
                    params.put("app-version", Lib.getAppVersionName(getApplicationContext()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Both rate counters are cleared once the parameters are built, before any send,
                // whatever the send's outcome.
                if (data != null) {
                    data.mNormalTime = 0;
                    data.mRateTime = 0;
                }
                if (ConfigurationManager.getDebug(getApplicationContext())) {
                    Lib.log(params.toString());
                }

                int time = 0;
                try {
                    time = Integer.parseInt(data.lmsTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // An interval above 30 gets up to 5 attempts, 1 s apart, until accepted. Any other
                // value, including an unparsable one left at 0, gets exactly one attempt whose
                // result is not checked.
                if (time > 30) {
                    int _tryCount = 0;
                    while (_tryCount < 5) {
                        OkHttpResponse response = HttpUtility.getInstance().get2(data.lmsURL, null, params);
                        if (response != null && response.getHttpResponseBody() != null) {
                            final String responseData = new String(response.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getApplicationContext())) {
                                mAsyncTaskHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Lib.log(params.toString() + "\nresponse: " + responseData);
                                        Lib.toaster(getApplicationContext(), params.toString() + "\nresponse: " + responseData);
                                    }
                                });
                            }
                            // Any response body containing the character "1" counts as accepted
                            // and ends the retries.
                            if (StringUtil.contains(responseData, "1")) {
                                return;
                            }
                        }
                        ++_tryCount;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    OkHttpResponse response = HttpUtility.getInstance().get2(data.lmsURL, null, params);
                    if (response != null && response.getHttpResponseBody() != null) {
                        final String responseData = new String(response.getHttpResponseBody());
                        if (ConfigurationManager.getDebug(getApplicationContext())) {
                            mAsyncTaskHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    Lib.log(params.toString() + "\nresponse: " + responseData);
                                    Lib.toaster(getApplicationContext(), params.toString() + "\nresponse: " + responseData);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts study ticks and tracks the furthest position reached, for LMS reporting.
     */
    private class TimesTimerTask extends TimerTask {

        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) mStudyTime++;
            if (mUseMaxTime && !mFinished && !mPaused) {
                // mMaxTime keeps the furthest position reached, in milliseconds, so seeking back
                // never lowers it.
                long currentTime = player.getCurrentPosition();
                if (currentTime > mMaxTime) mMaxTime = currentTime;
            }
        }
    }

    /**
     * Pauses playback and warns when any listed screen-sharing or remote-control process is
     * running.
     */
    private class DetectCaptureTask extends TimerTask {
        private final String[] detectProcess = {"com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad",
                "com.samsung.smartview"};

        @Override
        public void run() {
            // Once the capture alert has been shown, the task stops its own timer.
            if (isViewCaptureAlert) {
                stopDetectCaptureTimer();
                return;
            }
            // The loop does not break, so each matching process posts its own pause-and-dialog
            // runnable.
            for (String detect : detectProcess) {
                if (Lib.isRunningProcess(getApplicationContext(), detect)) {
                    // Pausing and showing the dialog are posted to mAsyncTaskHandler rather than
                    // run on the timer thread.
                    mAsyncTaskHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            pausePlay();
                            dialogCaptureDetect();
                        }
                    });
                }
            }
        }
    }

    /**
     * Accumulates normal and rate time between LMS reports.
     */
    private class RateTimerTask extends TimerTask {

        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                // Normal and rate time always grow by the same step, and only while actually
                // playing. They are zeroed after each LMS report.
                data.mNormalTime += 0.4f;
                data.mRateTime += 0.4f;
            }
        }
    }

    /**
     * Dispatches player events by message number on the activity's handler.
     */
    private static class MediaPlayerHandler extends WeakHandler<MediaPlayerActivity> {

        MediaPlayerHandler(MediaPlayerActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaPlayerActivity activity = getOwner();
            // The handler holds the activity weakly, so messages arriving after it is gone are
            // dropped.
            if (activity == null) return;
            switch (msg.what) {
                case 1:
                    activity.hideOverlay();
                    break;
                case 2:
                    int pos = activity.setOverlayProgress();
                    if (activity.canShowProgress()) {
                        msg = obtainMessage(2);
                        // Schedules the next refresh on the next whole second of playback. For
                        // example, pos 2350 gives a delay of 650 ms, so the update lands at 3000.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                case 3:
                    activity.changeSurfaceSize();
                    break;
                case 4:
                    activity.fadeOutInfo();
                    break;
                case 5:
                    if (activity.isViewMiracastAlert) return;
                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);
                    if (data != null) {
                        if (activity.player != null) {
                            int maxValue = activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, maxValue);
                        }
                        if (data.arrayListBookmark != null) {
                            // Case 5 loads the bookmark list only when one exists. Case 6 always
                            // schedules it.
                            activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(11), 1000);
                        }
                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }
                    activity.startDetectCaptureTimer();
                    if (data != null) {
                        // A blank value or "0" means no LMS reporting is started.
                        if (StringUtil.isNotBlank(data.lmsTime)
                                && !StringUtil.equals(data.lmsTime, "0")) {
                            // An unparsable interval stays 0 and is still passed as both the delay
                            // and the period.
                            int lmsInterval = 0;
                            try {
                                lmsInterval = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException e) {

                            }
                            activity.startLMSSend(lmsInterval, lmsInterval);
                        }
                        if (StringUtil.isNotBlank(data.drmTime)) {
                            int drmInterval = 0;
                            try {
                                drmInterval = Integer.parseInt(data.drmTime.trim());
                            } catch (NumberFormatException e) {

                            }
                            // The first DRM check uses a fixed delay of 5. The period comes from
                            // drmTime and is 0 if it cannot be parsed.
                            activity.startDRMSend(5, drmInterval);
                        }
                    }
                    break;
                case 6:
                    // Captured before playback restarts, so a pause that was in effect before the
                    // reload is restored at the end of this case.
                    boolean paused = activity.mPaused;
                    if (activity.isViewMiracastAlert) return;
                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(8000);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);
                    if (data != null) {
                        if (activity.player != null) {
                            int maxValue = activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, maxValue);
                        }
                        activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(11), 1000);
                        activity.startStudyTimer();
                        activity.startRateTimer();
                    }
                    activity.startDetectCaptureTimer();
                    if (data != null) {
                        if (StringUtil.isNotBlank(data.lmsTime)
                                && !StringUtil.equals(data.lmsTime, "0")) {
                            int lmsInterval = 0;
                            try {
                                lmsInterval = Integer.parseInt(data.lmsTime.trim());
                            } catch (NumberFormatException e) {

                            }
                            activity.startLMSSend(lmsInterval, lmsInterval);
                        }
                        if (StringUtil.isNotBlank(data.drmTime)) {
                            int drmInterval = 0;
                            try {
                                drmInterval = Integer.parseInt(data.drmTime.trim());
                            } catch (NumberFormatException e) {

                            }
                            activity.startDRMSend(5, drmInterval);
                        }
                    }
                    // Unlike case 5, this case resumes at the saved position instead of the start.
                    if (activity.player != null) {
                        activity.player.seekTo((int) activity.mPlaySeekPosition);
                    }
                    if (paused) activity.pausePlay();
                    break;
                case 7:
                    if (!activity.mPlaying) {
                        // A load that never started is released quietly if the user had paused.
                        // Otherwise it is reported as a URL error.
                        if (activity.mPaused) {
                            if (activity.player != null) {
                                activity.player.release();
                                activity.player = null;
                            }
                        } else {
                            activity.dialogError(100, "콘텐츠 URL 오류 " + activity.mCurrentSourceURL);
                        }
                    }
                    break;
                case 8:
                    activity.startLoadingAnimation();
                    break;
                case 9:
                    activity.mBuffering = false;
                    activity.stopLoadingAnimation();
                    break;
                case 10:
                    // This reschedules itself every second only while repeat mode is on. Turning
                    // repeat off ends the loop.
                    if (activity.mRepeatMode) {
                        activity.monitorRepeatEnd();
                        msg = obtainMessage(10);
                        sendMessageDelayed(msg, 1000);
                    }
                    break;
                case 11:
                    if (activity.player != null) {
                        int maxValue = activity.player.getDuration();
                        activity.mSeekBar.setRangeValues(0, maxValue);
                    }
                    activity.initList(data.arrayListBookmark, data.arrayListIndex);
                    break;
                case 12:
                    activity.changeAudioFocus(false);
                    activity.mPlaying = false;
                    activity.mPlayPause.setImageResource(R.drawable.ic_play);
                    activity.dialogEndReached();
                    break;
                case 13:
                    if (activity.player != null) {
                        // The configuration chooses which subtitle engine receives the position.
                        // The poll repeats every 500 ms while a player exists.
                        if (ConfigurationManager.getSubtitlesTrack(activity)) {
                            activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        } else {
                            activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        }
                        activity.playerHandler.sendEmptyMessageDelayed(13, 500);
                    }
                    break;
                case 15:
                    // On a quality change, the subtitle schedule is cancelled and the loading
                    // indicator is shown before the new source loads.
                    activity.cancelScheduleSubtitle();
                    activity.playerHandler.sendEmptyMessage(8);
                    activity.setContentsByVideoQuality(data.arrayListMrl.get(activity.videoQualityIndex));
                    break;
            }
        }
    }

    /**
     * Pauses playback and asks the user before continuing when the connection moves off Wi-Fi.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Network changes are ignored while playback is paused.
            if (intent == null || mPaused) return;
            String action = intent.getAction();
            if (action != null && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                ConnectivityManager cm = (ConnectivityManager) MediaPlayerActivity.this.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = null;
                if (cm != null) {
                    networkInfo = cm.getActiveNetworkInfo();
                }
                // Losing all connectivity produces no active network info, so nothing is done
                // here.
                if (networkInfo == null) return;
                String typeName = networkInfo.getTypeName();
                // Any active network other than Wi-Fi pauses playback. mNetworkChangeAlert
                // prevents the alert from repeating.
                if (typeName != null && !typeName.equals("WIFI")) {
                    if (mNetworkChangeAlert) return;
                    pausePlay();
                    // The resume position is stored in whole seconds.
                    ConfigurationManager.setPauseProgress(getApplicationContext(), (int) (player.getCurrentPosition() / 1000));
                    startLoadingAnimation();
                    dialogNetworkChangeAlert();
                }

            }
        }
    }
}
