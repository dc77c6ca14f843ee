/*
 * Shows a floating video window, added straight to the WindowManager, that plays one
 * ZonePlayerData item with MediaPlayer. While it plays, it counts study time, the furthest
 * position reached and rate time, reports them to a learning-history URL, checks DRM
 * authorisation, and stops on an external display or a listed capture process. startPopup adds the
 * view and loads content through SetContentsTask, which arranges subtitles and calls
 * preparePlayBack. MediaPlayer callbacks post codes to MediaPlayerHandler, which starts playback
 * and the timers. The timers run on their own threads and share the mPlaying, mPaused and
 * mFinished flags and the counters kept in data, and stopPopup tears it all down.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtility;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupPlayerView extends RelativeLayout implements BaseInterface, IntentDataDefine, PopupWindowResizeMoveMgr.ResizeMoveMgrListener {

    /**
     * Set as the action of the intent that reopens MediaPlayerActivity when the user leaves the
     * popup with the back button.
     */
    public static final String ACTION_RETURN_FROM_POPUP = "action_return_from_popup";

    /**
     * Rate ticks run every 400 ms, so UNIT_RATE_TIME is 400 * 0.001 = 0.4 seconds, the amount each
     * tick adds to both rate counters in data.
     */
    static final int PERIOD_RATE_TIME = 400;    // 배속 체크 간격
    static final float UNIT_RATE_TIME = PERIOD_RATE_TIME * 0.001f;

    Context mContext;
    /**
     * Both handlers bind to the looper of the thread that builds the view. Timer and background
     * threads use them to post toasts, icon changes and visibility changes back to that thread.
     */
    Handler mAsyncTaskHandler = new Handler();  // UI 스레드에서 실행하기 위한 핸들러
    Handler handler = new Handler();
    /**
     * Every MediaPlayer callback and overlay request is funnelled through this handler as a
     * message code, so the state changes happen in one place and in arrival order.
     */
    final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

    PopupWindowResizeMoveMgr mResizeMoveMgr;

    ZonePlayerData data;

    View mHeader;
    ImageView mBack, mFinish;
    View mLoading;
    ImageView mPlayPause;
    StrokeTextView mSubtitlesView;

    MediaPlayer player;
    SurfaceView mSurfaceView;
    SurfaceHolder mSurfaceHolder;
    boolean mUseMaxTime;        // 최대 시청 시간 체크 여부
    /**
     * In seconds as parsed from progressTime, and in milliseconds once setMaxTime has run;
     * TimesTimerTask raises it to the furthest playback position reached.
     */
    long mMaxTime;              // 최대 시청 시간
    /**
     * Counted in whole seconds: TimesTimerTask adds one per second while playing, not finished and
     * not paused.
     */
    long mStudyTime;            // 순수 학습 시간 체크
    long previousStudyTime;
    boolean mPlaySeek;          // 시작 시 재생위치 이동 시작 여부
    long mPlaySeekPosition;
    /**
     * Set in SetContentsTask from the mrl prefix. It decides where subtitles come from, whether
     * progress is written to the local database, and the DRM mode parameter.
     */
    boolean mLocalPlay;
    /**
     * mBuffering is true from seekTo until BUFFERING_END arrives, and seekTo ignores further
     * requests meanwhile; mShowing tracks whether the header and play button are visible.
     */
    boolean mShowing, mBuffering;
    boolean mPlaying, mFinished;
    boolean mPaused;            // 대기 여부
    /**
     * Becomes true only when a subtitle time provider reports flag 0 in onPrepared;
     * scheduleSubtitleListener and cancelScheduleSubtitle do nothing while it is false.
     */
    boolean mExistSubtitles;
    /**
     * Seconds jumped by the fast rewind and fast forward listeners, read once from the
     * configuration in init.
     */
    int mSkipTime;

    MediaRouter mMediaRouter;
    MediaRouter.SimpleCallback mMediaRouterCallback;

    // 스레드를 대신할 타이머 변수
    Timer timerTimes;           // 최대 시청 시간 및 순수 학습 시간 체크
    Timer mTimerRateTime;       // 배속만큼 실제 구간 시간 체크
    Timer timerLMS;             // 학습 이력 전송
    Timer timerDRM;             // DRM 체크
    Timer timerDetectCapture;   // 캡처 감지 여부

    /**
     * Two subtitle engines are kept side by side; the getSubtitlesTrack setting picks the
     * MediaTimeTrack pair or the MultiSmiTrack pair, both when loading and when polling.
     */
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();

    HDMIPluggedReceiver hdmiReceiver;
    Toast mToast;
    ContentsDatabase2 cb;               // DB 접근용
    /**
     * getContext() already works in a field initializer because super(context) has run before any
     * field initializer.
     */
    SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(getContext());

    /**
     * This constructor leaves mContext and data unset before init runs.
     */
    public PopupPlayerView(Context context) {
        super(context);
        init();
    }

    /**
     * data must be stored before init, because init reads the video width and height from it to
     * build the resize and move manager.
     */
    public PopupPlayerView(Context context, ZonePlayerData data) {
        super(context);

        mContext = context;
        this.data = data;

        init();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        mResizeMoveMgr.checkMovingRange();
        mResizeMoveMgr.resizePopupPlayView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mResizeMoveMgr.touchDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mResizeMoveMgr.touchPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mResizeMoveMgr.touchPointerUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                mResizeMoveMgr.touchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                mResizeMoveMgr.touchUp(event);
                break;
        }

        return true;
    }

    @Override
    public void onEvent(MotionEvent event, int moveStep, int mode, int zoom) {
        if (!mShowing) {    // first touch is show
            showOverlay();
        } else {
            hideOverlay();
        }
    }

    /**
     * Inflates the layout, finds the controls and wires their listeners, creates the player if
     * none exists and registers the surface callback. The player's display and listeners are
     * attached only once the surface exists, in mSurfaceCallback.
     */
    void init() {
        inflate(getContext(), R.layout.popup_player, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(true);

        // The manager receives this view as its target and as its listener, together with the
        // source video size.
        mResizeMoveMgr = new PopupWindowResizeMoveMgr(this, data.videoWidth, data.videoHeight, this);

        mHeader = findViewById(R.id.player_header);
        mBack = findViewById(R.id.player_back);
        mFinish = findViewById(R.id.player_finish);
        mLoading = findViewById(R.id.player_loading);
        mPlayPause = findViewById(R.id.player_play);
        mSubtitlesView = findViewById(R.id.subtitles_view);

        mBack.setOnClickListener(mBackListener);
        mFinish.setOnClickListener(mFinishListener);
        mPlayPause.setOnClickListener(mPlayPauseListener);

        if (player == null) {
            player = new MediaPlayer();
        }

        mSurfaceView = findViewById(R.id.surface_player);
        // setSecure exists from API 17. When capture is not allowed, the surface is marked secure
        // so its content is kept out of screenshots and non-secure displays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!ConfigurationManager.getAllowCapture(getContext())) {
                mSurfaceView.setSecure(true);
            }
        }

        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(mSurfaceCallback);

        cb = ContentsDatabase2.getInstance(getContext());
        mSkipTime = ConfigurationManager.getFastSeekTime(getContext());
    }

    /**
     * Adds the view with the manager's layout parameters, keeps the screen on, starts the HDMI and
     * media route watchers, then loads the content off the calling thread. Nothing happens if the
     * WindowManager service is unavailable.
     */
    public void startPopup() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {

            Point p = new Point();
            wm.getDefaultDisplay().getSize(p);

            wm.addView(PopupPlayerView.this, mResizeMoveMgr.getLayoutParam());

            setKeepScreenOn(true);

            startHDMIReceiver();
            startMediaRouterCallback();

            // mPaused is cleared by startPlayBack and by initVariables; if it is still set here,
            // the loading indicator is shown until playback starts.
            if (mPaused) {
                startLoadingAnimation();
            }

            // setContents runs from a new thread, and SetContentsTask then does its own work on
            // the AsyncTask thread pool.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (data != null) {
                        setContents(data);
                    }
                }
            });
            thread.start();
        }
    }

    public void stopPopup() {
        // Removes the view, releases the screen lock and the HDMI and media route watchers, then
        // cancels the work tied to playback.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.removeView(PopupPlayerView.this);
        }

        setKeepScreenOn(false);
        stopHDMIReceiver();
        stopMediaRouterCallback();
        // stopAllTimerScheduler reads the player's duration and position for the "close" report,
        // so it must run before the player is released below.
        stopAllTimerScheduler();
        initVariables();

        if (player != null) {
            player.release();
            player = null;
        }
    }

    final View.OnClickListener mBackListener = new View.OnClickListener() {
        // Writes the resume state into data so the full-screen player can continue: position
        // 125400 ms becomes playCurTime "125", and progressTime holds the furthest point in
        // seconds or "" when no maximum is tracked.
        @Override
        public void onClick(View view) {
            // 현재 재생 정보 저장
            data.playCurTime = Long.toString(player.getCurrentPosition() / 1000);
            data.studyTime = Long.toString(mStudyTime);
            if (mUseMaxTime) {
                data.progressTime = Long.toString(mMaxTime / 1000);
            } else {
                data.progressTime = "";
            }

            // The popup service is stopped before the full-screen activity is launched.
            new PopupPlayerService().stopService(getContext());

            Intent intent;
            // Every path returns to MediaPlayerActivity, the full-screen player.
            if (StringUtil.equals(data.rateOff, "1")) {     // 배속 미사용 시 미디어플레이어 사용
                MediaPlayerActivity.setContentsData(data);
                intent = new Intent(mContext, MediaPlayerActivity.class);
            }
            else {
                if (ConfigurationManager.getDecoderMode(mContext) == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        MediaPlayerActivity.setContentsData(data);
                        intent = new Intent(mContext, MediaPlayerActivity.class);
                    } else {
                        MediaPlayerActivity.setContentsData(data);
                        intent = new Intent(mContext, MediaPlayerActivity.class);
                    }
                } else {
                    MediaPlayerActivity.setContentsData(data);
                    intent = new Intent(mContext, MediaPlayerActivity.class);
                }
            }

            intent.setAction(ACTION_RETURN_FROM_POPUP);
            // Starting an activity from a context that is not an Activity, such as a service,
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    };

    /**
     * Closes the popup by stopping its service; unlike the back button, it writes no resume state
     * into data.
     */
    final View.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new PopupPlayerService().stopService(getContext());
        }
    };

    /**
     * Recreates the player if stopPopup released it, binds it to the new surface, and registers
     * the prepared, error, size, completion and seek-complete listeners that drive
     * MediaPlayerHandler.
     */
    final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (player == null) {
                player = new MediaPlayer();
            }

            player.setDisplay(holder);
            player.setOnPreparedListener(mPreparedListener);
            player.setOnErrorListener(mErrorListener);
            player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
            player.setOnCompletionListener(mCompletionListener);
            player.setOnSeekCompleteListener(mSeekCompleteListener);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    /**
     * Jumps back mSkipTime seconds and clamps at zero: at 7000 ms with a skip of 10, the target is
     * -3000 and becomes 0.
     */
    final View.OnClickListener mFastRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long seekTime = player.getCurrentPosition() - (mSkipTime * 1000);
            if (seekTime < 0) {
                seekTime = 0;
            }

            seekTo(seekTime);
        }
    };

    /**
     * Jumps forward mSkipTime seconds. When a maximum is tracked, the target is capped at it with
     * a toast: at 50000 ms with a skip of 10 the target is 60000, and with mMaxTime 55000 the seek
     * goes to 55000.
     */
    final View.OnClickListener mFastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long seekTime = player.getCurrentPosition() + (mSkipTime * 1000);

            if (mUseMaxTime) {
                if (seekTime > mMaxTime) {
                    seekTo(mMaxTime);     // 최대 시간으로 고정
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(seekTime);
                }
            } else {
                seekTo(seekTime);
            }
        }
    };

    /**
     * Toggles the actual player state, then posts the icon change. API 23 and later play an
     * animated morph between the icons, older versions set a static icon, and the overlay is then
     * shown again.
     */
    final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (player.isPlaying()) {
                player.pause();

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                            Animatable vectorAnimation = (Animatable) mPlayPause.getDrawable();
                            vectorAnimation.start();
                        } else {
                            mPlayPause.setImageResource(R.drawable.ic_play);
                        }
                    }
                });
            } else {
                player.start();

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                            Animatable vectorAnimation = (Animatable) mPlayPause.getDrawable();
                            vectorAnimation.start();
                        } else {
                            mPlayPause.setImageResource(R.drawable.ic_pause);
                        }
                    }
                });
            }

            showOverlay();
        }
    };

    /**
     * Playback does not start here. The handler starts it after a delay, 1000 ms when a resume
     * seek is pending and 500 ms otherwise.
     */
    final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {  // 미디어 준비 완료

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mPlayPause.setImageResource(R.drawable.ic_pause);

            if (mPlaySeek) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(PREPARED_SEEK, 1000);
            } else {
                mMediaPlayerHandler.sendEmptyMessageDelayed(PREPARED, 500);
            }
        }
    };

    /**
     * Every completed seek ends the buffering state that seekTo began and hides the loading
     * indicator, including the resume seek issued by PREPARED_SEEK.
     */
    final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
        }
    };

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call the
     * completion listener.
     */
    final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // An error with what equal to -38 is dropped. Any other error becomes PREPARED_ERROR,
            // which shows a message only if playback has not yet started.
            if (what == -38) {  // just nothing

            } else {
                mMediaPlayerHandler.sendEmptyMessage(PREPARED_ERROR);
            }

            return true;
        }
    };

    final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // The new width and height travel as arg1 and arg2 so the resize manager is updated on
            // the handler's thread.
            mMediaPlayerHandler.obtainMessage(SURFACE_SIZE, width, height).sendToTarget();
        }
    };

    final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        // Always posts the end toast and the "end" report. A duration below 1, such as -1 when
        // none is known, leaves the service running; otherwise the popup is closed.
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            dialogEndReached();

            if (mediaPlayer.getDuration() < 1) {
                return;
            }

            new PopupPlayerService().stopService(getContext());
        }
    };

    /**
     * playCurTime is in seconds. "90" sets a resume seek to 90000 ms, while "0", an empty string
     * or non-numeric text leaves lastPlayTime at 0 and plays from the start.
     */
    void preparePlayBack(String url, String playCurTime) {
        long lastPlayTime = 0;
        try {
            lastPlayTime = Long.parseLong(playCurTime);
        } catch (NumberFormatException e) {

        }

        if (lastPlayTime > 0) {
            mPlaySeek = true;
            mPlaySeekPosition = lastPlayTime * 1000;
        } else {
            mPlaySeek = false;
        }

        setPlayReady(url);
    }

    /**
     * Converts seconds to milliseconds, since playback positions are compared in milliseconds: 300
     * becomes 300000.
     */
    void setMaxTime(long maxTime) {
        mUseMaxTime = true;
        mMaxTime = maxTime * 1000;
    }

    void notUseMaxTime() {
        mUseMaxTime = false;
    }

    /**
     * Sets the source with an extra "player" request header and prepares asynchronously.
     * mPreparedListener continues once preparation completes. An IOException goes to
     * PREPARED_ERROR, as a player error does.
     */
    void setPlayReady(String mrl) {
        Uri uri = Uri.parse(mrl);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("player", "zoneplayer");
        try {
            player.setDataSource(getContext(), uri, headers);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            mMediaPlayerHandler.sendEmptyMessage(PREPARED_ERROR);
        }
    }

    void startLoadingAnimation() {
        if (mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
        }
    }

    void stopLoadingAnimation() {
        if (mLoading != null) {
            mLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing mPaused and setting mPlaying lets the study and rate timers start counting.
     */
    void startPlayBack() {
        mPlaying = true;
        mPaused = false;

        if (player != null) {
            player.start();
        }
    }

    /**
     * Ignored while a previous seek is still pending. A target in the last 10 seconds is pulled
     * back 10 s: with duration 600000, 595000 becomes 585000, while 589000 is kept.
     */
    void seekTo(long millis) {
        if (mBuffering) return;

        startLoadingAnimation();

        if (player != null) {
            if (millis > (player.getDuration() - 10000)) {
                millis = millis - 10000;
            }

            // Set before the seek so a second request arriving before onSeekComplete is dropped.
            mBuffering = true;
            player.seekTo((int) millis);
        }
    }

    /**
     * Acts only when the player exists and is not playing, and keeps mPlaying in step, since the
     * timers read that flag.
     */
    void resumePlay() {
        if (player != null && !player.isPlaying()) {
            mPlaying = true;
            player.start();

            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                        Animatable vectorAnimation = (Animatable) mPlayPause.getDrawable();
                        vectorAnimation.start();
                    } else {
                        mPlayPause.setImageResource(R.drawable.ic_pause);
                    }
                }
            });
        }
    }

    /**
     * Acts only when the player is actually playing; clearing mPlaying stops the study and rate
     * counters.
     */
    void pausePlay() {
        if (player != null && player.isPlaying()) {
            mPlaying = false;
            player.pause();

            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        Animatable vectorAnimation = (Animatable) mPlayPause.getDrawable();
                        vectorAnimation.start();
                    } else {
                        mPlayPause.setImageResource(R.drawable.ic_play);
                    }
                }
            });
        }
    }

    void showOverlay() {
        // Removing any queued message of the same kind first means quick repeated calls produce a
        // single visibility change.
        mMediaPlayerHandler.removeMessages(SHOW_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(SHOW_OVERLAY);
    }

    void hideOverlay() {
        mMediaPlayerHandler.removeMessages(HIDE_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(HIDE_OVERLAY);
    }

    /**
     * Sends the "close" report while the player still exists, then cancels every schedule: LMS,
     * DRM, study, rate, capture detection and subtitle polling.
     */
    void stopAllTimerScheduler() {
        if (player != null) {
            startSingleLMSSend("close", player.getDuration(), player.getCurrentPosition());
        }

        stopLMSSend();                      // 학습 이력 전송 종료
        stopDRMSend();                      // DRM 체크 종료
        stopStudyTimer();                   // 타임 체크 종료
        stopRateTimer();                    // 배속 재생 체크 종료
        stopDetectCaptureTimer();           // 캡처 감지 종료
        cancelScheduleSubtitle();           // 자막 체크 종료
    }

    /**
     * Resets the play-state flags and the stored pause progress; mStudyTime and mMaxTime keep
     * their values.
     */
    void initVariables() {
        mPlaying = false;
        mFinished = false;
        mPaused = false;
        previousStudyTime = 0;

        ConfigurationManager.setPauseProgress(getContext(), 0);
    }

    void setContents(ZonePlayerData playerData) {
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        new SetContentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playerData);
    }

    /**
     * Loads content in two stages: the background stage decides local play and fetches subtitles,
     * and the post-execute stage reads the saved times and starts preparing the player.
     */
    private class SetContentsTask extends AsyncTask<ZonePlayerData, Void, Void> {

        ZonePlayerData playerData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ZonePlayerData... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            playerData = params[0];
            // Set before the subtitles are arranged, which keep local paths only for local play.
            mLocalPlay = isLocalData(playerData.mrl);

            if (ConfigurationManager.getUseSubtitles(getContext())) {
                setSubtitlesBundles2();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A parse failure keeps the previous value: a blank or non-numeric studyTime leaves
            // mStudyTime as it was.
            try {
                mStudyTime = Long.parseLong(playerData.studyTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            try {
                mMaxTime = Long.parseLong(playerData.progressTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // progressTime is in seconds. "120" gives mMaxTime 120, which setMaxTime turns into
            // 120000 ms with the limit on; zero or less turns the limit off.
            if (mMaxTime > 0) {
                setMaxTime(mMaxTime);
            } else {
                notUseMaxTime();
            }

            preparePlayBack(playerData.mrl, playerData.playCurTime);
        }
    }

    /**
     * For local play it keeps entries that already have a path. For streaming it downloads each
     * URL into a cache file and keeps an entry only when getSubtitlesFile returns 0. Kept entries
     * are renumbered from 0 in order, so with three remote entries where the second fails, the
     * others get IDs 0 and 1.
     */
    public void setSubtitlesBundles2() {
        ArrayList<SubtitlesData> arrangedSubtitlesList = new ArrayList<SubtitlesData>();

        int index = 0;
        if (mLocalPlay) {
            for (SubtitlesData subtitles : data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(subtitles.subtitlesPath)) {
                    subtitles.subtitlesID = index;
                    arrangedSubtitlesList.add(subtitles);
                    index++;
                }
            }
        } else {
            for (SubtitlesData subtitles : data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(subtitles.subtitlesURL)) {
                    File tempFile = mSubtitlesFileMgr.createCacheFile(getContext(), subtitles.subtitlesURL);
                    int result = mSubtitlesFileMgr.getSubtitlesFile(subtitles.subtitlesURL, tempFile);
                    if (result == 0) {
                        subtitles.subtitlesID = index;
                        subtitles.subtitlesPath = tempFile.getAbsolutePath();
                        arrangedSubtitlesList.add(subtitles);
                        index++;
                    }
                }
            }
        }
        // The list held by data is cleared and refilled in place, so the track and any later
        // reader see only the arranged entries.
        data.arrayListSubtitles.clear();
        data.arrayListSubtitles.addAll(arrangedSubtitlesList);

        // With no kept entries, mExistSubtitles is set false and subtitle polling never starts.
        // Otherwise the track named by the setting gets the list and later reports back through
        // the provider's onPrepared.
        if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
            if (ConfigurationManager.getSubtitlesTrack(getContext())) {
                mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
            } else {
                mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
            }
        } else {
            mExistSubtitles = false;
        }
    }

    boolean isLocalData(String mrl) {
        return StringUtil.isNotBlank(mrl) && (StringUtil.startsWith(mrl, "content") || StringUtil.startsWith(mrl, "http://localhost") || StringUtil.startsWith(mrl, "file://"));
    }

    /**
     * Only one study timer ever exists; it first runs after 1 second and then every second.
     */
    void startStudyTimer() {
        mPlaying = true;
        if (timerTimes == null) {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    /**
     * lmsTime is in seconds: a period of 0 turns reporting off, anything below 10 becomes 10, and
     * both values are converted to milliseconds. Any running LMS timer is cancelled first, so 5
     * becomes one report every 10000 ms.
     */
    void startLMSSend(long delay, long period) {
        if (period == 0) {
            return;
        }

        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }

        timerLMS = new Timer();
        if (period < 10) {  // 최소 10초로 처리
            period = 10;
        }
        timerLMS.schedule(new LMSTimerTask2(), delay * 1000, period * 1000);
    }

    void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    /**
     * Runs only when capture is not allowed, and at most one detection timer exists; it checks
     * every 3 seconds, starting 3 seconds in.
     */
    void startDetectCaptureTimer() {
        if (ConfigurationManager.getAllowCapture(getContext())) {
            return;
        }

        if (timerDetectCapture == null) {
            timerDetectCapture = new Timer();
            timerDetectCapture.schedule(new DetectCaptureTask(), 1000 * 3, 1000 * 3);
        }
    }

    void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    /**
     * Same clamping as the LMS timer. The handler passes drmTime as both delay and period, so "30"
     * means a first check at 30 s and then one every 30 s; a parse failure gives 0 and no timer.
     */
    void startDRMSend(long delay, long period) {
        if (period == 0) {
            return;
        }

        timerDRM = new Timer();
        if (period < 10) {  // 최소 10초로 처리
            period = 10;
        }
        timerDRM.schedule(new DRMTimerTask(), delay * 1000, period * 1000);
    }

    void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    /**
     * Sets subtitle visibility from the current setting on the UI handler. It then replaces any
     * pending poll with one sent at once, so only one 500 ms polling chain runs.
     */
    void scheduleSubtitleListener() {
        if (mExistSubtitles) {
            if (ConfigurationManager.getUseSubtitles(getContext())) {
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSubtitlesView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSubtitlesView.setVisibility(View.GONE);
                    }
                });
            }

            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);

            mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
        }
    }

    /**
     * Removes the pending poll, which ends the self-rescheduling chain in SCHEDULE_SUBTITLE.
     */
    void cancelScheduleSubtitle() {
        if (mExistSubtitles) {
            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
        }
    }

    /**
     * Offline record: stores a report row in the local LMS database on a new thread, with times
     * converted to whole seconds and lmsID -1. The rate counters in data are reset afterwards, so
     * the next report starts from zero.
     */
    private void saveLmsData(final long duration, final long current) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                LMSDTO lmsDTO = new LMSDTO();
                lmsDTO.setLmsID(-1);
                lmsDTO.setSiteId(data.siteID);
                lmsDTO.setUserId(data.userID);
                lmsDTO.setCourseId(data.courseID);
                lmsDTO.setLectureId(data.lectureID);
                lmsDTO.setLmsUrl(data.lmsURL);
                lmsDTO.setLmsTime(data.lmsTime);
                lmsDTO.setExtInfo(data.extInfo);
                lmsDTO.setDurationTime((int) (duration / 1000));
                lmsDTO.setCurrentTime((int) (current / 1000));
                lmsDTO.setProgressTime((int) (mMaxTime / 1000));
                lmsDTO.setNormalTime(getNormalTime());
                lmsDTO.setRateTime(getRateTime());
                lmsDTO.setBookmarkList(makeBookmarkList());
                lmsDTO.setDeviceInfo(Lib.getDeviceUUID(getContext()));
                // Local device time, formatted the same way as the time-stamp parameter of online
                // reports.
                lmsDTO.setEndTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                final int ret = LMSDBHelper.with(getContext()).insert(lmsDTO);

                if (ConfigurationManager.getDebug(getContext())) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Lib.toaster(getContext(), "LMSDBHelper.insert: " + ret);
                        }
                    });
                }

                if (data != null) {
                    data.mNormalTime = 0;
                    data.mRateTime = 0;
                }
            }
        });

        thread.start();
    }

    /**
     * One-off report, sent with the given mode ("end" or "close"). Offline local playback is
     * stored in the database instead of sent. Otherwise the local progress is saved, and then the
     * report goes to lmsURL on a background thread.
     */
    void startSingleLMSSend(final String mode, final long duration, final long current) {
        // With no network and local content, the report is stored in the database and nothing is
        // sent.
        if (data == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        if (!Lib.isNetworkAvailable(getContext())) {
            if (isLocalData(data.mrl)) {
                saveLmsData(duration, current);
                return;
            }
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Progress is written locally first (saveLMSInfoToLocalDB keeps only local play),
                // so it is saved even when no report URL is set.
                saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

                if (data == null || StringUtil.isBlank(data.lmsURL)) {
                    return;
                }

                HashMap<String, String> params = new HashMap<String, String>();
                try {
                    params.put("mode", mode);
                    params.put("site-id", data.siteID);
                    params.put("user-id", data.userID);
                    // Only ext-info is URL-encoded here; the other values go to get2 as they are.
                    params.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
                    params.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    params.put("duration-time", String.valueOf(duration / 1000));
                    params.put("play-cur-time", String.valueOf(current / 1000));
                    params.put("normal-time", String.valueOf(getNormalTime()));
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("bookmark-list", makeBookmarkList());
                    params.put("device-info", Lib.getDeviceUUID(getContext()));
                    params.put("device-model", Lib.getModelName());
                    params.put("device-os", "android");
                    params.put("os-version", Lib.getOsName());
                    params.put("app-version", Lib.getAppVersionName(getContext()));
                } catch (UnsupportedEncodingException exception) {
                    exception.printStackTrace();
                }

                // lmsTime above 30 s allows up to five sends. A body whose code is not "1" waits 1
                // s before the next send, while a missing response or body retries at once.
                // lmsTime "60" with {"code":"0"} sends five times with pauses.
                int interval = 0;
                try {
                    interval = Integer.parseInt(data.lmsTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // 재생이력 수집 주기가 30초 초과인 경우 응답 정상이 올때까지 전송
                if (interval > 30) {
                    for (int i=0; i<5; i++) {   // 최대 5번만 보내고 응답 값이 없으면 끝
                        OkHttpResponse response = HttpUtility.getInstance().get2(data.lmsURL, null, params);
                        if (response != null) {
                            if (response.getHttpResponseBody() != null) {
                                final String lmsResponse = new String(response.getHttpResponseBody());

                                if (ConfigurationManager.getDebug(getContext())) {
                                    mAsyncTaskHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Lib.toaster(getContext(), "SingleLMSSend: response: " + lmsResponse);
                                        }
                                    });
                                }

                                if (parseLMSResponse(lmsResponse)) { // 응답 code가 "1"이면 성공으로 처리
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } else {    // 그 외엔 한 번만 전송 후 종료
                    OkHttpResponse response = HttpUtility.getInstance().get2(data.lmsURL, null, params);
                    if (response != null) {
                        if (response.getHttpResponseBody() != null) {
                            final String lmsResponse = new String(response.getHttpResponseBody());

                            if (ConfigurationManager.getDebug(getContext())) {
                                mAsyncTaskHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Lib.toaster(getContext(), "SingleLMSSend: response: " + lmsResponse);
                                    }
                                });
                            }
                        }
                    }
                }

                // The rate counters are cleared after sending, whether or not the server accepted
                // the report.
                if (data != null) {
                    data.mNormalTime = 0;
                    data.mRateTime = 0;
                }
            }
        });

        thread.start();
    }

    /**
     * Joins the non-blank startTime of each non-null bookmark with commas: start times "10", ""
     * and "35" give "10,35", and an empty list gives "".
     */
    String makeBookmarkList() {
        StringBuilder bookmarkList = new StringBuilder();

        for (BookmarkData bookmark : data.arrayListBookmark) {
            if (bookmark == null) {
                continue;
            }

            if (StringUtil.isNotBlank(bookmark.startTime)) {
                if (bookmarkList.length() > 0) {
                    bookmarkList.append(",");
                }

                try {
                    bookmarkList.append(bookmark.startTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        return bookmarkList.toString();
    }

    /**
     * Writes only for local play and only when fileID is set. The percentage truncates, so 150 of
     * 600 gives 25. With duration 0 the float division yields Infinity, or NaN when current is
     * also 0, which casts to Integer.MAX_VALUE or to 0.
     */
    void saveLMSInfoToLocalDB(long duration, long current, long studyTime, long progressTime) {
        if (mLocalPlay) {   // DB에는 로컬에서 재생한 데이터만 기록한다.
            int playPercent = (int) ((current / (float) duration) * 100);

            if (StringUtil.isNotBlank(data.fileID)) {
                // The furthest-position value is stored only while a maximum is tracked; otherwise
                // null is passed for it.
                if (mUseMaxTime) {
                    cb.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), Long.toString(progressTime), playPercent);
                } else {
                    cb.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), null, playPercent);
                }
            }
        }
    }

    /**
     * True only for a JSON body whose "code" reads as "1". Android's getString coerces, so
     * {"code":1} also counts; plain text, invalid JSON or a missing code give false.
     */
    boolean parseLMSResponse(String responseBody) {
        if (StringUtil.isNotBlank(responseBody)) {
            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                String resultCode = null;
                if (jsonObject.has("code")) {
                    resultCode = jsonObject.getString("code");
                }

                return StringUtil.equals(resultCode, "1");
            } catch (JSONException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Provider for the MultiSmiTrack engine. It reports time 0 and schedules nothing itself,
     * because positions reach the track through onTimedEvent in the SCHEDULE_SUBTITLE message.
     */
    class PlayerMediaTimeProvider implements MediaTimeProvider {

        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic)
                throws IllegalStateException {
            return 0;
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, String time, String total, String sub) {
            // A blank total selects the two-argument initialize.
            if (StringUtil.isNotBlank(total)) {
                listener.initialize(time, total, sub);
            } else {
                listener.initialize(time, sub);
            }
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> arrayListSubtitles) {
            if (listener != null) {
                listener.initialize(arrayListSubtitles);
            }
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {

        }

        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener listener) {

        }

        @Override
        public void onPrepared(int smiFlag) {
            if (smiFlag == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int smiFlag , final ArrayList<SubtitlesData> parsedData) {
            if (smiFlag == 0) {
                mExistSubtitles = true;

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> arrayListLabelList = new ArrayList<String>();

                        for (int i = 0; i < parsedData.size(); i++) {
                            arrayListLabelList.add(parsedData.get(i).subtitlesTitle);
                        }

                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });

                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData smiData) {
            final String text = smiData.getText();

            mSubtitlesView.setText(Html.fromHtml(text));
        }
    }

    /**
     * Same bridge for the subtitles2 engine, which receives a Context when it initialises and
     * reports a list of language names when prepared.
     */
    private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {
        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> arrayListSubtitles) {
            if (listener != null) {
                listener.initialize(getContext(), arrayListSubtitles);
            }
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {

        }

        @Override
        public void onPrepared(int smiFlag , final ArrayList<String> langList) {
            if (smiFlag == 0) {
                mExistSubtitles = true;

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> arrayListLabelList = new ArrayList<String>();

                        arrayListLabelList.addAll(langList);

                        if (data.subtitlesIndex > 0) {
                            mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });

                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SubtitlesCue subtitlesCue) {
            final String text = subtitlesCue.getText();

            mSubtitlesView.setText(Html.fromHtml(text));
        }
    }

    /**
     * Message codes handled by MediaPlayerHandler; FADE_OUT simply forwards to hideOverlay.
     */
    private static final int FADE_OUT = 1;      // 화면 점점하게 사라짐
    private static final int SHOW_OVERLAY = 2;  // 화면 나타남
    private static final int HIDE_OVERLAY = 3;  // 화면 사라짐
    private static final int SURFACE_SIZE = 4;  // 영상 크기 변경됨
    private static final int PREPARED = 5;      // 준비 완료
    private static final int PREPARED_SEEK = 6; // 준비 완료(마지막 본 위치부터)
    private static final int PREPARED_ERROR = 7; // 에러 발생
    private static final int BUFFERING_END = 9; // 버퍼 종료
    private static final int END_REACHED = 12;  // 종료 도달
    private static final int SCHEDULE_SUBTITLE = 13; // 자막 업데이트 체크

    /**
     * Holds the view through WeakHandler and reaches it with getOwner(), so the view's fields are
     * touched only on the handler's thread.
     */
    static class MediaPlayerHandler extends WeakHandler<PopupPlayerView> {
        MediaPlayerHandler(PopupPlayerView owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            PopupPlayerView player = getOwner();

            switch (msg.what) {
                // Showing and hiding are guarded by mShowing, so a repeated message does nothing.
                // Showing picks the icon from the player's real state.
                case HIDE_OVERLAY:
                    if (player.mShowing) {
                        player.mHeader.setVisibility(View.GONE);
                        player.mPlayPause.setVisibility(View.GONE);
                        player.mShowing = false;
                    }
                    break;
                case SHOW_OVERLAY:
                    if (!player.mShowing) {
                        player.mShowing = true;
                        if (player.player != null && player.player.isPlaying()) {
                            player.mPlayPause.setImageResource(R.drawable.ic_pause);
                        } else {
                            player.mPlayPause.setImageResource(R.drawable.ic_play);
                        }

                        player.mHeader.setVisibility(View.VISIBLE);
                        player.mPlayPause.setVisibility(View.VISIBLE);
                    }
                    break;
                case SURFACE_SIZE:
                    player.mResizeMoveMgr.setVideoSize(msg.arg1, msg.arg2);
                    break;
                case FADE_OUT:
                    player.hideOverlay();
                    break;
                // Starts playback, then the study and rate timers and capture detection. LMS
                // reporting starts only with a non-blank lmsURL and an lmsTime other than blank or
                // "0": " 30 " is trimmed to 30, so the first report is immediate and the rest
                // follow every 30 s.
                case PREPARED:
                    player.startPlayBack();
                    player.stopLoadingAnimation();

                    if (player.data != null) {
                        player.startStudyTimer();
                        player.startRateTimer();
                    }

                    player.startDetectCaptureTimer();

                    if (StringUtil.isBlank(player.data.lmsURL)
                            || StringUtil.isBlank(player.data.lmsTime)
                            || StringUtil.equals(player.data.lmsTime, "0")) {
                        // pass. 학습 이력 전송은 스킵.
                    } else {
                        // 학습 이력 전송
                        int period = 0;
                        try {
                            period = Integer.parseInt(player.data.lmsTime.trim());
                        } catch (NumberFormatException e) {
                        }
                        player.startLMSSend(0, period);
                    }

                    // DRM checks need both a drmURL and a drmTime other than "0"; a non-numeric
                    // time gives period 0, which startDRMSend ignores.
                    if (StringUtil.isBlank(player.data.drmURL)
                            || StringUtil.isBlank(player.data.drmTime)
                            || StringUtil.equals(player.data.drmTime, "0")) {
                        // pass. DRM 체크 스킵.
                    } else {
                        // 재생권한 체크
                        int period = 0;
                        try {
                            period = Integer.parseInt(player.data.drmTime.trim());
                        } catch (NumberFormatException e) {
                        }
                        player.startDRMSend(period, period);
                    }
                    break;
                // Same start-up as PREPARED, except that LMS needs only a usable lmsTime and DRM
                // only a non-blank drmTime. It ends by seeking straight to the saved position,
                // without seekTo's end-of-clip adjustment.
                case PREPARED_SEEK:
                    player.startPlayBack();
                    player.stopLoadingAnimation();

                    if (player.data != null) {
                        player.startStudyTimer();
                        player.startRateTimer();
                    }

                    player.startDetectCaptureTimer();

                    if (StringUtil.isBlank(player.data.lmsTime)
                            || StringUtil.equals(player.data.lmsTime, "0")) {
                        // pass. 학습 이력 전송은 스킵.
                    } else {
                        // 학습 이력 전송
                        int period = 0;
                        try {
                            period = Integer.parseInt(player.data.lmsTime.trim());
                        } catch (NumberFormatException e) {
                        }
                        player.startLMSSend(0, period);
                    }

                    if (StringUtil.isNotBlank(player.data.drmTime)) {
                        // 재생권한 체크
                        int period = 0;
                        try {
                            period = Integer.parseInt(player.data.drmTime.trim());
                        } catch (NumberFormatException e) {
                        }
                        player.startDRMSend(period, period);
                    }

                    if (player.player != null) {
                        player.player.seekTo((int) player.mPlaySeekPosition);
                    }
                    break;
                case PREPARED_ERROR:
                    // A failure is shown only before playback has begun; an error after mPlaying
                    // is set produces no message here.
                    if (!player.mPlaying) {
                        player.dialogError(100);
                    }
                    break;
                case BUFFERING_END:
                    // Clears the flag that made seekTo ignore requests and hides the loading
                    // indicator.
                    player.mBuffering = false;
                    player.stopLoadingAnimation();
                    break;
                case END_REACHED:
                    // Marks playback stopped, switches the icon to play, posts the end report and
                    // closes the popup service.
                    player.mPlaying = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        player.mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        Animatable vectorAnimation = (Animatable) player.mPlayPause.getDrawable();
                        vectorAnimation.start();
                    } else {
                        player.mPlayPause.setImageResource(R.drawable.ic_play);
                    }

                    player.dialogEndReached();
                    new PopupPlayerService().stopService(player.getContext());
                    break;
                case SCHEDULE_SUBTITLE:
                    // Passes the current position in milliseconds to whichever engine the setting
                    // names, then re-posts itself every 500 ms. The chain ends once the player is
                    // released or the message is removed.
                    if (player.player != null) {
                        if (ConfigurationManager.getSubtitlesTrack(player.getContext())) {
                            player.mediaTimeTrack.onTimedEvent(player.data.subtitlesIndex, player.player.getCurrentPosition());
                        } else {
                            player.mSmiTrack.onTimedEvent(player.data.subtitlesIndex, player.player.getCurrentPosition());
                        }

                        player.mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500);
                    }
                    break;
            }
        }
    }

    /**
     * Runs once a second on the timer thread. Study time grows only while playing, not finished
     * and not paused. With the limit on, mMaxTime follows the furthest position: at 60000 with the
     * position at 61000, it becomes 61000.
     */
    class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                mStudyTime += 1;
            }

            if (mUseMaxTime) {
                if (!mFinished && !mPaused) {
                    long currentMaxTime = player.getCurrentPosition();
                    if (currentMaxTime > mMaxTime) {
                        mMaxTime = currentMaxTime;
                    }
                }
            }
        }
    }

    /**
     * Periodic "play" report. The constructor reads the player once when the task is created, and
     * each run reads fresh values only while the player is actually playing.
     */
    class LMSTimerTask2 extends TimerTask {

        long duration;
        long current;

        LMSTimerTask2() {
            duration = player.getDuration();
            current = player.getCurrentPosition();
        }

        @Override
        public void run() {
            if (data == null || StringUtil.isBlank(data.lmsURL)) {
                return;
            }

            // Nothing is sent while paused, finished or not playing, so a stopped player produces
            // no periodic reports.
            if (player != null && !mPaused && !mFinished) {
                if (player.isPlaying()) {
                    duration = player.getDuration();
                    current = player.getCurrentPosition();

                    // 네트워크가 없고 로컬 재생이면 DB에 저장
                    if (!Lib.isNetworkAvailable(getContext())) {
                        if (isLocalData(data.mrl)) {
                            saveLmsData(duration, current);
                            return;
                        }
                    }
                } else {
                    return;
                }
            } else {

                return;
            }

            // Local progress is saved before the limit check, so the last position is kept even
            // when the time limit ends playback.
            if (data != null) {
                saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);
            } else {

                return;
            }

            // Once the study-time limit is passed, the report is skipped and the limit dialog
            // pauses playback and closes the popup.
            if (isUseTimeLimit()) {
                dialogUseTimeLimit(data.useLimitMessage);

                return;
            }

            HashMap<String, String> params = new HashMap<String, String>();
            try {
                params.put("mode", "play");
                params.put("site-id", data.siteID);
                params.put("user-id", data.userID);
                params.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "UTF-8"));
                params.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                params.put("duration-time", String.valueOf(duration / 1000));
                params.put("play-cur-time", String.valueOf(current / 1000));
                params.put("normal-time", String.valueOf(getNormalTime()));
                params.put("rate-time", String.valueOf(getRateTime()));
                params.put("bookmark-list", makeBookmarkList());
                params.put("device-info", Lib.getDeviceUUID(getContext()));
                params.put("device-model", Lib.getModelName());
                params.put("device-os", "android");
                params.put("os-version", Lib.getOsName());
                params.put("app-version", Lib.getAppVersionName(getContext()));
            } catch (UnsupportedEncodingException exception) {
                exception.printStackTrace();
            }

            // Same send rules as the one-off report: up to five tries when lmsTime is above 30,
            // otherwise a single send.
            int interval = 0;
            try {
                interval = Integer.parseInt(data.lmsTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // 재생이력 수집 주기가 30초 초과인 경우 응답 정상이 올때까지 전송
            if (interval > 30) {
                for (int i=0; i<5; i++) {   // 최대 5번만 보내고 응답 값이 없으면 끝
                    OkHttpResponse response = HttpUtility.getInstance().get2(data.lmsURL, null, params);
                    if (response != null) {
                        if (response.getHttpResponseBody() != null) {
                            final String lmsResponse = new String(response.getHttpResponseBody());

                            if (ConfigurationManager.getDebug(getContext())) {
                                mAsyncTaskHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Lib.toaster(getContext(), "LMSTimerTask2: response: " + lmsResponse);
                                    }
                                });
                            }

                            if (parseLMSResponse(lmsResponse)) { // 응답 code가 "1"이면 성공으로 처리
                                break;
                            } else {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } else {    // 그 외엔 한 번만 전송 후 종료
                OkHttpResponse response = HttpUtility.getInstance().get2(data.lmsURL, null, params);
                if (response != null) {
                    if (response.getHttpResponseBody() != null) {
                        final String lmsResponse = new String(response.getHttpResponseBody());

                        if (ConfigurationManager.getDebug(getContext())) {
                            mAsyncTaskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.toaster(getContext(), "LMSTimerTask2: response: " + lmsResponse);
                                }
                            });
                        }
                    }
                }
            }

            if (data != null) {
                data.mNormalTime = 0;
                data.mRateTime = 0;
            }
        }
    }

    /**
     * limitUseTime is in minutes and mStudyTime in seconds. A limit of 30 with 1830 s of study
     * gives 30.5 > 30, so the limit is reached; 0 or less turns the check off.
     */
    boolean isUseTimeLimit() {
        return data.limitUseTime > 0 && data.limitUseTime < (mStudyTime / 60.0f);
    }

    /**
     * Requests the DRM URL. A body that is not JSON goes to the plain-text check, and a JSON body
     * to parseDRMResponse. An empty body is an error only when isDrmAuth is above 0 and non-DRM
     * playback is not allowed.
     */
    class DRMTimerTask extends TimerTask {
        @Override
        public void run() {
            if (data != null) {
                String responseBody = new NetworkManager(getContext()).httpGet(makeDRMURL(data));

                if (StringUtil.isNotBlank(responseBody)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(responseBody);
                    } catch (JSONException e) {
                        parseDRMPlainResponse(responseBody);
                        return;
                    }

                    parseDRMResponse(jsonObject);   // json
                } else {
                    if (data.isDrmAuth > 0) {
                        if (!ConfigurationManager.getAllowNonDRMAuth(getContext())) {
                            dialogDRMError(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no context or data, or when userID or drmURL is blank. The
     * parameters start with '&' when drmURL already contains '?', and with '?' otherwise. ext-info
     * is URL-encoded, and mode is "DRM" for local play and "STREAMING" otherwise.
     */
    String makeDRMURL(ZonePlayerData playerData) {
        if (getContext() == null) {
            return null;
        }

        String url = null;

        if (playerData == null) {

            return url;
        }

        if (StringUtil.isNotBlank(playerData.userID) && StringUtil.isNotBlank(playerData.drmURL)) {
            String separator = playerData.drmURL.contains("?") ? "&" : "?";

            String siteID = StringUtil.isNotBlank(playerData.drmID) ? playerData.drmID : "";
            try {
                siteID = URLEncoder.encode(siteID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                siteID = playerData.drmID;
            }

            String extInfo = "";
            if (StringUtil.isNotBlank(playerData.extInfo)) {
                try {
                    extInfo = URLEncoder.encode(playerData.extInfo, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    extInfo = playerData.extInfo;
                }
            }

            url = playerData.drmURL + separator;
            url += "site-id" + "=" + playerData.siteID;
            url += "&" + "user-id" + "=" + playerData.userID;
            url += "&" + "ext-info" + "=" + extInfo;
            url += "&" + "device-info" + "=" + Lib.getAndroidID(getContext());
            url += "&" + "status" + "=" + "1";
            url += "&" + "mode" + "=" + (mLocalPlay ? "DRM" : "STREAMING");
        }

        return url;
    }

    private void parseDRMPlainResponse(String response) {
        // Only a body of exactly "0" counts as a denial; any other text leaves playback running.
        if (StringUtil.equals(response, "0")) { // 0
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    /**
     * A code of "0" pauses playback and shows the server's message, or the default DRM message if
     * none is given; other codes are accepted, and a JSON read failure is only logged.
     */
    void parseDRMResponse(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                String resultCode = null;
                if (jsonObject.has("code")) {
                    resultCode = jsonObject.getString("code");
                }

                String resultMessage = null;
                if (jsonObject.has("message")) {
                    resultMessage = jsonObject.getString("message");
                }

                if (StringUtil.equals(resultCode, "0")) {
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                    dialogDRMError(resultMessage);
                }
            } catch (JSONException e) {
                Lib.log("drm auth response json fail: " + jsonObject.toString());
            }
        }
    }

    /**
     * Cancels the previous toast first, so a rapid run of messages shows only the latest.
     */
    void toast(String message) {
        if (getContext() == null) {
            return;
        }

        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        mToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * The counter is cast to int, so any fractional seconds are dropped before reporting.
     */
    int getNormalTime() {
        return (int) data.mNormalTime;
    }

    int getRateTime() {
        return (int) data.mRateTime;
    }

    /**
     * Stops any running rate timer first so only one exists; the new one ticks at once and then
     * every 400 ms.
     */
    void startRateTimer() {
        stopRateTimer();

        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, PERIOD_RATE_TIME);
        }
    }

    void stopRateTimer() {
        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    /**
     * Each tick adds 0.4 s to both counters while playing, so 10 s of playback gives 25 ticks, or
     * 10.0 s in each counter.
     */
    class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                data.mNormalTime += UNIT_RATE_TIME;
                data.mRateTime += UNIT_RATE_TIME;
            }
        }
    }

    /**
     * All the stop dialogs post to the UI handler from any thread, show a toast, pause, and then
     * close the popup service.
     */
    void dialogDRMError(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (StringUtil.isNotBlank(message)) {
                    toast(message);
                } else {
                    toast(getResources().getString(R.string.dialog_message_drm_error));
                }

                pausePlay();
                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    void dialogMiracastDetect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_miracast_detect));

                pausePlay();
                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    /**
     * The detection timer is stopped first so the next tick does not report the capture again.
     */
    void dialogCaptureDetect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_detect_capture));

                stopDetectCaptureTimer();
                pausePlay();
                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    /**
     * Shows the end message and sends the "end" report with the player's final duration and
     * position.
     */
    void dialogEndReached() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_end_reached));

                if (player != null) {
                    long duration = player.getDuration();
                    long current = player.getCurrentPosition();
                    startSingleLMSSend("end", duration, current);
                }
            }
        });
    }

    /**
     * The code is put before the message text, so 100 gives "100 " followed by the error text.
     */
    void dialogError(final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(code + " " + getResources().getString(R.string.dialog_message_error_finish));
            }
        });
    }

    /**
     * Returns early without a context, since the message text and service stop both need one.
     */
    void dialogUseTimeLimit(final String message) {
        if (getContext() == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (StringUtil.isNotBlank(message)) {
                    toast(message);
                } else {
                    toast(getContext().getString(R.string.dialog_use_time_limit));
                }

                pausePlay();
                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    /**
     * Registers at most one receiver, and only when Miracast is not allowed, for the two HDMI
     * broadcast actions.
     */
    void startHDMIReceiver() {
        if (hdmiReceiver != null) {
            return;
        }

        if (!ConfigurationManager.getAllowMiracast(getContext())) {
            IntentFilter hdmiFilter = new IntentFilter();
            hdmiFilter.addAction("android.intent.action.HDMI_PLUGGED");
            hdmiFilter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
            hdmiReceiver = new HDMIPluggedReceiver();
            getContext().registerReceiver(hdmiReceiver, hdmiFilter);
        }
    }

    void stopHDMIReceiver() {
        // A registered receiver is released even if the setting was changed since.
        if (hdmiReceiver != null) {
            getContext().unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
    }

    /**
     * Needs API 17. It first checks the selected live video route, pausing and closing at once if
     * it already has a presentation display, then listens for later display changes on that route
     * type.
     */
    void startMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        // Returns early when a router and callback are already set, so the callback is never added
        // twice.
        if (mMediaRouter != null && mMediaRouterCallback != null) {
            return;
        }

        if (!ConfigurationManager.getAllowMiracast(getContext())) {
            mMediaRouter = (MediaRouter) getContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);

            if (mMediaRouter != null) {
                MediaRouter.RouteInfo selectedRouteInfo = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
                if (selectedRouteInfo.getPresentationDisplay() != null) {
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                    dialogMiracastDetect();
                }
            }

            mMediaRouterCallback = new MediaRouter.SimpleCallback() {
                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                    if (info.getPresentationDisplay() != null) {
                        if (player != null && player.isPlaying()) {
                            player.pause();
                        }
                        dialogMiracastDetect();
                    }
                }
            };
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        }
    }

    /**
     * Removes the route callback only when one was added; the router and callback fields are left
     * set.
     */
    void stopMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        if (mMediaRouter == null || mMediaRouterCallback == null) {
            return;
        }

        mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();

            if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                // A true "state" extra means a display was connected; a disconnect or a missing
                // extra is ignored.
                boolean isEnabled = intent.getBooleanExtra("state", false);

                if (isEnabled) {
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                    dialogMiracastDetect();
                }
            }
        }
    }

    /**
     * Every 3 seconds it checks whether any listed process is running. Each match posts a pause
     * and the capture dialog, so two matches in one pass post two of each.
     */
    class DetectCaptureTask extends TimerTask {

        final String[] detectProcess = {
                "com.rsupport",
                "com.ahranta.android.scrd.m",
                "com.samsung.smartviewad",
                "com.samsung.smartview",
        };

        @Override
        public void run() {
            for (String process : detectProcess) {
                if (Lib.isRunningProcess(getContext(), process)) {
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
}
