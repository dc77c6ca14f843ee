/*
 * Runs a full-screen video player on android MediaPlayer and a SurfaceView, with a fading control
 * overlay, touch gestures for seeking, volume, brightness, pinch zoom and pan, bookmarks, a repeat
 * section, subtitles, and periodic progress reports to an LMS URL and checks against a DRM URL.
 * onResume calls loadInitializer, which starts InitializeAsyncTask to parse the intent into the
 * static data; setZonePlayerData picks a source, and preparePlayBack and setPlayReady call
 * prepareAsync, after which mPreparedListener posts PREPARED or PREPARED_SEEK to
 * MediaPlayerHandler, which starts playback and the timers. The timers run on java.util.Timer
 * threads and read the same flags (mPlaying, mPaused, mFinished) and the shared data.
 * stopAllTimerScheduler, called from onPause, the skip buttons and the end of playback, sends one
 * final report and stops them. The static data outlives any one instance, so setContentsData and
 * the popup player can hand state in and out.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Browser;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.MrlData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IndexSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerView;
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
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen video player screen. It also receives dialog, authorization, intent-parsing and
 * headset callbacks. The model sits in a static field, so it is shared by every instance of this
 * activity.
 *
 * Deprecation warnings are silenced for the media button receiver registration,
 * SCREEN_DIM_WAKE_LOCK, getDefaultDisplay and the system UI visibility calls used below.
 */
@SuppressWarnings("deprecation")
public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

	/** 1. 변수 **/
    private ZonePlayerData tempData;
    /**
     * Database helper used for the latest-position record, per-file study progress and, for
     * downloaded playback, bookmark rows.
     */
    private ContentsDatabase2 cb;
    /**
     * Most recent PlayerDialog shown by the dialog* methods; each new one overwrites it, and
     * onPause dismisses and clears whichever is current.
     */
    private PlayerDialog dialog;

	// 1-1. 기타
	private static final float UNIT_RATE_TIME = 0.4f;
	/**
	 * Distance in pixels a single finger must move from its down point before the gesture is
	 * classified as a seek, volume or brightness swipe; a shorter movement ends as a tap that
	 * toggles the overlay.
	 */
	private static final int THRESHOLD = 80;

    /**
     * Static, so it is shared by every instance and by setContentsData; the intent parser and
     * RequestContentsAsyncTask replace it, and the popup-player handoff fills it. Many methods
     * dereference it without a null check, so it must be set before playback starts.
     */
    private static ZonePlayerData data = null;
	/**
	 * Size last computed by changeSurfaceSize; changeSurfaceScale multiplies it by resizeScale,
	 * and initSurfaceScale zeroes it.
	 */
	private double resizeHeight = 0;

	private double resizeWidth = 0;
	private FrameLayout surfaceFrame;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;

	private View mOverlayController;
	private View mOverlayControllerLeft;
	private View mOverlayProgress;
	private View mBackgroundLayout;

	private View mMore;
	private ImageView mLock;
	private ImageView mZoomReset;
	private ImageView mRatio;
	private ImageView mRepeat;
	private ImageView mFinish;

	View layoutSubtitles;

	private ProgressBar mLoading;

	/**
	 * Holds times in milliseconds; its range is set to 0..duration on PREPARED, PREPARED_SEEK and
	 * INIT_LIST, and it also marks the repeat section through setRepeatRange.
	 */
	private RangeSeekBar<Integer> mSeekBar;
	private StrokeTextView mTitle;

	private StrokeTextView mZoomText;

	private StrokeTextView mTime;
	private StrokeTextView mDuration;

	private ImageView mPlayPause;

	private View mSkipPrev;
	private View mSkipNext;
	TextView tvVideoQuality;
	/**
	 * Index into data.arrayListMrl of the source being played; chosen from data.default_mrl in
	 * setZonePlayerData and changed by the quality dialog.
	 */
	int videoQualityIndex;
	private View mZoom;
    private View mFastRewind;
	private View mFastForward;
	private View mRotation;

	private StrokeTextView mSubtitlesView;
	TextView tvSubtitlesTitle;
	private View mBookmarkAdd;
	private View mBookmarkList;
	private View quizGyoanLayout;
	private View quizGyoanView;
	private TextView mInfo;
	private TextView mDecoder;

	/**
	 * True while the end-of-playback dialog is up, so END_REACHED does not stack a second one and
	 * DRMTimerTask and LMSTimerTask2 skip their work; onDialog type 3 clears it.
	 */
	private boolean mPlayCompleteDialog;

    /**
     * Set by finishActivity; the study, rate, DRM and LMS tasks check it so nothing more is
     * counted or sent after finishing.
     */
    private boolean mFinished = false;
	/**
	 * Whether the overlay controls are shown; showOverlay and hideOverlay only animate the panels
	 * when this changes.
	 */
	private boolean mShowing;
	/**
	 * True while the seek bar thumb is dragged; canShowProgress then stops the SHOW_PROGRESS loop
	 * so the bar is not moved under the finger.
	 */
	private boolean mDragging;
	/**
	 * Toggled by tapping either time label; setOverlayProgress then shows the duration label as
	 * time left instead of total length.
	 */
	private boolean mDisplayRemainingTime;
	/**
	 * While locked, touches only toggle the lock button, back is ignored and
	 * updateOverlayPausePlay skips the icon.
	 */
	private boolean mLocked;

    /** 1-3. Timer **/
	private Timer timerLMS;				// LMS 타이머
	private Timer timerDRM;				// DRM 타이머
	private Timer timerTimes;			// 학습시간 타이머
	/**
	 * Drives RateTimerTask every PERIOD_RATE_TIME ms; startRateTimer replaces it on each prepare.
	 */
	private Timer mTimerRateTime;
	private Timer timerDetectCapture;		// 화면 캡처 체크 Timer

	// 1-4. 팝업
	private PopupWindow mPwMoreMenu;
	private PopupWindow mPwBookmark;
	private PopupWindow mPwSubtitles;
	private PopupWindow pwQuizGyoan;

	boolean isViewDialog;
	/**
	 * Set from the moment a second pointer appears until the next ACTION_UP; while set,
	 * ACTION_MOVE drives pinch zoom and the release is not treated as a tap.
	 */
	private boolean isMultiTouch;
	/**
	 * True once the picture has been pinch-zoomed; single-finger drags then pan the surface
	 * instead of seeking, and initSurfaceScale (zoom reset, ratio change, rotation) clears it.
	 */
	private boolean isViewScale;
	private boolean isViewClosedCaption;
	/**
	 * These share playerHandler's message space with the codes below; each value must differ from
	 * every other code posted to it.
	 */
	private static final int END_REACHED = 12;
	private static final int SCHEDULE_SUBTITLE = 13;
	private static final int SCHEDULE_CHECK_PLAY_ALERT = 14;

    /**
     * Seconds of actual playback, one per TimesTimerTask tick while playing; seeded from
     * data.studyTime and compared against data.limitUseTime in minutes by isUseTimeLimit.
     */
    private long mStudyTime = 0;							// 학습시간
    private long previousStudyTime;					// 이전 학습시간

	/**
	 * Current aspect mode, one of SURFACE_BEST_FIT..SURFACE_ORIGINAL (0 to 6), read by
	 * changeSurfaceSize.
	 */
	private int mCurrentSize = 0;						// 화면 Size 저장
	/**
	 * Screen size in pixels, refreshed in onResume and onConfigurationChanged; the gesture code
	 * scales swipes by it.
	 */
	private int mScreenWidth;
	private int mScreenHeight;

	// 1-6. 애니메이션
	private Animation mLeftEnter;
    private Animation mFadeIn;
    private Animation mFadeOut;

	private AudioManager mAudioManager;

	/**
	 * Encoded URL of the source being played, used for replay, the continue choice, error messages
	 * and the popup handoff; InitializeAsyncTask clears it before initializing again.
	 */
	private String mCurrentSourceURL;

	private NetworkManager authMgr;

	/**
	 * Value of the "info-url" query parameter of the launching intent; RequestContentsAsyncTask
	 * passes it with data.nextData or data.prevData to fetch neighbouring items.
	 */
	private String infoURL;
	/**
	 * Registered for media-button events in onCreate and unregistered in completeDestroy with the
	 * same object.
	 */
	private ComponentName mMediaButtonReceiverComponent;
	/**
	 * Guards the one final LMS report per stop: startSingleLMSSend sets it and does nothing while
	 * it is true. Code that wants a fresh final report clears it first; code that finishes without
	 * one sets it.
	 */
	private boolean mLastLMSSend;
	/**
	 * Registered only when mobile data is not allowed and the item is not a downloaded file, so a
	 * switch away from Wi-Fi can pause playback.
	 */
	private NetworkStateReceiver netStateReceiver;

	protected ImageView mDialogVolumeImageView;
	protected ImageView mDialogIcon;
	protected TextView mDialogSeekTime;

	protected ProgressBar mDialogVolumeProgressBar;

	protected TextView mDialogCurrentTime;

	protected ProgressBar mDialogBrightnessProgressBar;

	/* Audio Focus */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

	private DisplayMetrics mScreen;

    /**
     * Last visibility seen by the pre-Jelly Bean listener in onCreate; the -1 start makes the
     * first callback always count as a change.
     */
    private int mUiVisibility = -1;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * here from timer and AsyncTask threads run where views may be changed.
     */
    private Handler mAsyncTaskHandler = new Handler();

    /**
     * Time providers bridging the two subtitle engines; ConfigurationManager.getSubtitlesTrack
     * decides which pair is used (mSmiTrack with mMediaTimeProvider, or mediaTimeTrack with
     * mediaTimeProvider2), and the same flag is read wherever a track is driven.
     */
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();

	protected Dialog mProgressDialog;

	/**
	 * Looked up in startMediaRouterCallback only when casting is not allowed; onPause removes
	 * mMediaRouterCallback and onResume adds it back.
	 */
	private MediaRouter mMediaRouter;
	private MediaRouter.SimpleCallback mMediaRouterCallback;
    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();

	/**
	 * Dim wake lock acquired in each onResume and released in each onPause, keeping the screen on
	 * while this activity is in front.
	 */
	PowerManager.WakeLock wakeLock;

    /**
     * Downloads subtitle files of streamed items into cache files; completeDestroy deletes the
     * cache unless the item was played from a download.
     */
    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

	/**
	 * Set when the activity is restored from the popup player; the first seekTo then skips its
	 * clamp to ten seconds before the end and clears the flag.
	 */
	private boolean mReturnToPopup;
	/**
	 * Repeat section bounds in milliseconds; set by setRepeatSection and -1 after the section is
	 * cleared.
	 */
	private long mRepeatStart;
	private long mRepeatEnd;
    private boolean mRepeatMode = false;

	/**
	 * True when the intent host matches host_download_play; selects local progress saves, local
	 * bookmark rows, subtitle paths instead of URLs and the "DRM" mode in makeDRMURL.
	 */
	private boolean mLocalPlay = false;

	/**
	 * Overlay auto-hide delay in milliseconds, eight seconds.
	 */
	private static final int OVERLAY_TIMEOUT = 8000;
	/**
	 * One hour in milliseconds, used as an effectively unlimited overlay timeout while the user
	 * drags the seek bar or a menu is open.
	 */
	private static final int OVERLAY_INFINITE = 3600000;

	/**
	 * Lists subtitle titles for the popup; its item at data.subtitlesIndex is also sent as
	 * "subtitles-title" in LMS reports.
	 */
	private SubtitlesLangAdapter mSubtitlesAdapter;
	/**
	 * Last toast; toast() cancels it so a new message replaces the old one instead of queueing
	 * behind it.
	 */
	private Toast mToast;

	private boolean needHoldProcess;
	/**
	 * Music-stream volume captured by getHardwareSettings on first load and put back by
	 * restoreHardwareSettings on destroy, undoing volume swipes when that preference is on.
	 */
	private int restoreVolume;
	protected Dialog mBrightnessDialog;
	protected TextView mDialogBrightnessTextView;
	protected ImageView mDialogBrightnessImageView;
	protected TextView mDialogVolumeTextView;
	protected Dialog mVolumeDialog;
	private boolean mChangePosition;					// 재생위치가 변경되었는지
	/**
	 * With mChangePosition these record which swipe the current gesture was classified as; at most
	 * one of the three is set per gesture, and ACTION_DOWN clears all three.
	 */
	private boolean mChangeBrightness;
	private boolean mChangeVolume;
	/**
	 * Brightness on the 0..255 scale and volume in stream steps, captured when a brightness or
	 * volume swipe is recognised; each move computes the new value from these plus the total drag,
	 * not from the previous move.
	 */
	private float mGestureDownBrightness;
	private int mGestureDownVolume;

	View viewSubtitlesAbove;

    // 파라미터
    private int mSkipTime;

    /**
     * More-menu label showing the skip interval; updated after a valid entry in the skip dialog.
     */
    private TextView mTvSkipTime;
    private TextView mTvRotation;

    /**
     * Position of ACTION_DOWN in view coordinates or, while zoomed, relative to the surface's
     * origin, which doPanTouch uses as the grab offset.
     */
    private float mTouchX;
    private float mTouchY;

    /**
     * Set once the capture dialog is shown; DetectCaptureTask then cancels its own timer on the
     * next tick and dialogCaptureDetect refuses to show again.
     */
    private boolean isViewCaptureAlert;
	/**
	 * Distance between two fingers on this and the previous move event; doResizeScale compares
	 * them to decide between zooming in and out, and 0 means there is no previous reading.
	 */
	private float newDist = 0f;

	/* =============================================================================================
	 * Gesture values
	 * ============================================================================================= */
	private float oldDist = 0f;
    /**
     * Zoom factor applied to resizeWidth and resizeHeight; 1 means unzoomed, and doResizeScale
     * only steps it while it is inside SCALE_MIN..SCALE_MAX.
     */
    private float resizeScale;
    /**
     * Set once the casting dialog is shown; PREPARED and PREPARED_SEEK then return without
     * starting playback.
     */
    private boolean isViewMiracastAlert;
    final float SCALE_MIN = 0.5f;
    final float SCALE_MAX = 2.0f;

	/**
	 * Furthest position in milliseconds the user may seek to while mUseMaxTime is on; set from
	 * data.progressTime and pushed forward by TimesTimerTask as playback passes it.
	 */
	private long mMaxTime;
	private int mVideoHeight;
	private int mVideoWidth;
	/**
	 * Window brightness from 0.01 to 1 chosen by swipes; saved in onPause and read back in
	 * onResume.
	 */
	float playerBrightness;

    /**
     * Created by loadInitializer or surfaceCreated, whichever runs first, and released in
     * completeDestroy or after a PREPARED_ERROR on the resume path.
     */
    private MediaPlayer player = null;

    /** 2. 상수 **/
    private static final int PREPARED 				= 5;
	/**
	 * Message codes for playerHandler, handled in MediaPlayerHandler.handleMessage.
	 */
	private static final int PREPARED_SEEK 			= 6;
	private static final int PREPARED_ERROR 		= 7;
	private static final int BUFFERING_START		= 8;
	private static final int BUFFERING_END			= 9;
	private static final int REPEAT_MODE 			= 10;
	private static final int INIT_LIST 				= 11;
	/**
	 * 40 stands apart from the run 1 through 15 used by the other codes in this class. A
	 * new code must not reuse any of these values, or the two could not be told apart.
	 */
	private static final int SYSTEM_UI 				= 40;
	private static final int CHANGE_VIDEO_QUALITY 	= 15;


	/**
	 * True when data.progressTime is set; every seek path then clamps forward jumps to mMaxTime.
	 */
	private boolean mUseMaxTime;
	/**
	 * FADE_OUT hides the overlay, SHOW_PROGRESS refreshes the seek bar and times, and
	 * FADE_OUT_INFO hides the info text together with the gesture dialogs.
	 */
	private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int FADE_OUT_INFO = 4;
    private ListView mListViewBookmark;
    /**
     * Bookmarks shown in the popup and capped at 20 by addBookmark; data.arrayListBookmark is kept
     * in step with it.
     */
    private BookmarkSimpleList mBookmarkSimpleList;

    private BookmarkAdapter mBookmarkAdapter;
    /**
     * Set true by the subtitle time providers once a track is ready and false by SubtitlesInitTask
     * when no file could be used; guards the subtitle menus, the overlay's subtitle layout changes
     * and the SCHEDULE_SUBTITLE loop.
     */
    private boolean mExistSubtitles;

    /**
     * Result of the network check in loadInitializer; reset to false right after use.
     */
    private boolean mNetworkAllowed;
    /**
     * True while the network-change dialog is up, so NetworkStateReceiver does not pause and alert
     * again; onDialog type 7 clears it.
     */
    private boolean mNetworkChangeAlert;

    /**
     * Whether playback runs as far as the timers are concerned; TimesTimerTask and RateTimerTask
     * only count while it is true.
     */
    private boolean mPlaying;
    /**
     * Marks the resume path: set by onPause and by the quality switch. loadInitializer then skips
     * the network check and receiver setup, InitializeAsyncTask prepares from the saved position
     * instead of parsing again, and showOverlay does nothing; startPlayBack clears it.
     */
    private boolean mPaused;
    /**
     * Set by onPrepared, cleared by RequestContentsAsyncTask before the player is reset.
     */
    private boolean mPrepared;
    /**
     * True from seekTo until onSeekComplete posts BUFFERING_END; setOverlayProgress returns 0
     * meanwhile so the bar does not jump back to the old position.
     */
    private boolean mBuffering;
    /**
     * Chosen by preparePlayBack: true when there is a positive start second, making onPrepared
     * post PREPARED_SEEK instead of PREPARED.
     */
    private boolean mPlaySeek;
    /**
     * Last position read by setOverlayProgress, in milliseconds; the popup handoff uses this value
     * rather than a fresh read from the player.
     */
    private int mCurrentPosition;

    /**
     * Registered only when casting is not allowed.
     */
    private HDMIPluggedReceiver hdmiReceiver;
    /**
     * Registered only when headset detection is enabled.
     */
    private HeadsetStateReceiver headsetReceiver;

    /** 화면 비율 **/
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    // Surface 사이즈 채움
    private static final int SURFACE_FILL = 3;
    // Surface 사이즈 값
    private static final int SURFACE_SIZE = 3;
    // Surface 사이즈 16:9
    private static final int SURFACE_16_9 = 4;
    // Surface 사이즈 4:3
    private static final int SURFACE_4_3 = 5;
    // Surface 사이즈 원본
    private static final int SURFACE_ORIGINAL = 6;
    /**
     * WeakHandler keeps only a weak reference to the activity, so pending delayed messages do not
     * hold it after it is gone; handleMessage returns when the owner is null.
     */
    private final Handler playerHandler = new MediaPlayerHandler(this);

    /**
     * Handles every gesture on the player layout. While locked, only a release toggles the
     * overlay. Otherwise ACTION_DOWN records the start point, the first ACTION_MOVE that passes
     * THRESHOLD decides between seek, brightness and volume, and later moves apply that choice;
     * two fingers switch to pinch zoom, and a zoomed picture is panned instead.
     */
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Touches on the other views this listener is attached to (header, progress area and
            // control panels) reach only the final return true, so they are consumed without
            // acting.
            if (view.getId() == R.id.layout_player) { // 플레이어 화면
                // 잠금상태일 경우 오버레이 표시/숨김만 처리함
                if (mLocked) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!mShowing) {
                            showOverlay(OVERLAY_TIMEOUT);
                        } else {
                            hideOverlay();
                        }
                    }
                    return true;
                }

                // The multi-touch flag is set on any event with two pointers and cleared only on
                // ACTION_UP, so a gesture that ever had two fingers stays a zoom gesture to its
                // end.
                if (event.getPointerCount() == 2)
                    isMultiTouch = true;
                float offsetX, offsetY;
                float eventX = event.getX();
                float eventY = event.getY();
                // Offsets are measured from the ACTION_DOWN point, so each move carries the whole
                // drag so far, not the step since the last event.
                offsetX = eventX - mTouchX;
                offsetY = eventY - mTouchY;
                float absX = Math.abs(offsetX);
                float absY = Math.abs(offsetY);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 조작중이 아닌 기능 표시 형태는 즉시 삭제
                        dismissBrightnessDialog();
                        dismissVolumeDialog();
                        dismissProgressDialog();
                        mTouchX = eventX;
                        mTouchY = eventY;
                        mChangePosition = mChangeVolume = mChangeBrightness = false;
                        // When zoomed, the stored point becomes the finger's offset from the
                        // surface's top-left corner; doPanTouch subtracts it from the raw position
                        // so the same spot of the picture stays under the finger.
                        if (isViewScale) {
                            mTouchX = mTouchX - surfaceView.getX();
                            mTouchY = mTouchY - surfaceView.getY();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        if (isMultiTouch) { // 멀티 터치일 경우에는
                            showZoomMode();
                            doResizeScale(event);
                        } else {
                            if (isViewScale) {
                                doPanTouch(event);
                            } else {
                                // The swipe type is picked once per gesture: once a flag is set
                                // this block is skipped until the next ACTION_DOWN.
                                if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                                    // Horizontal movement wins whenever it reaches THRESHOLD, even
                                    // if the vertical movement is larger. A touch that started
                                    // within 40 px of the top or bottom edge is never classified,
                                    // leaving those bands to the system bars.
                                    if (absX > THRESHOLD || absY > THRESHOLD) {
                                        if (absX >= THRESHOLD) {
                                            if (mTouchY > 40f && mTouchY < (mScreenHeight - 40)) // 좌우 슬라이드
                                                mChangePosition = true;
                                        } else {
                                            // Vertical swipes on the left half of the screen
                                            // change brightness, on the right half volume.
                                            if (mTouchX < mScreenWidth * 0.5f) { // 상하 슬라이드 (좌측 화면 밝기)
                                                if (mTouchY > 40f && mTouchY < (mScreenHeight - 40)) {
                                                    mChangeBrightness = true;
                                                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                                                    // A negative window brightness means the window
                                                    // follows the system setting, so the starting point
                                                    // is read from the system value on 0..255; otherwise
                                                    // the window's 0..1 value is scaled to the same
                                                    // range.
                                                    if (lp.screenBrightness < 0) {
                                                        try {
                                                            mGestureDownBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
                                                        } catch (Settings.SettingNotFoundException e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        mGestureDownBrightness = lp.screenBrightness * 255;
                                                    }
                                                }
                                            } else {// 상하 슬라이드 (우측 화면 볼륨)
                                                if (mTouchY > 40f && mTouchY < (mScreenHeight - 40)) {
                                                    mChangeVolume = true;
                                                    mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                                }
                                            }

                                        }
                                    }
                                }
                                if (mChangePosition) { // 위치 변경의 슬라이드 터치시
                                    doSeekTouch(offsetX, false);
                                } else if (mChangeVolume) { // 볼륨 변경의 슬라이드 터치시
                                    // Screen Y grows downward, so the sign is flipped to make an
                                    // upward drag raise the volume.
                                    offsetY = -offsetY;
                                    final int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    // One and a half screen heights of drag span the full range.
                                    // Example: max 15, screen 1000 px, start at 5, dragged up 200
                                    // px: 15 × 200 × 1.5 / 1000 = 4.5, truncated to 4, giving 9,
                                    // then clamped to 0..max.
                                    int volume = mGestureDownVolume + (int) (max * offsetY * 1.5 / mScreenHeight);
                                    if (volume > max) volume = max;
                                    else if (volume < 0) volume = 0;
                                    // The percentage shown is computed separately: 5 × 100 / 15 =
                                    // 33 in integer division, plus 200 × 1.5 × 100 / 1000 = 30,
                                    // gives 63%.
                                    int volume_percent = (int) (mGestureDownVolume * 100 / max + offsetY * 1.5 * 100.0 / mScreenHeight);
                                    if (volume_percent > 100) volume_percent = 100;
                                    else if (volume_percent < 0) volume_percent = 0;
                                    showVolumeDialog(volume_percent, 100);
                                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                                } else if (mChangeBrightness) { // 밝기 변경의 슬라이드
                                    offsetY = -offsetY;
                                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                                    // Same scale as volume on the 0..255 range: dragging up 200 px
                                    // on a 1000 px screen adds 200 × 255 × 1.5 / 1000 = 76.5,
                                    // truncated to 76.
                                    float brightnessOffset = (int) (offsetY * 255 * 1.5 / mScreenHeight);
                                    // The result is clamped to 0.01..1, so the window brightness
                                    // is never set to 0; playerBrightness keeps the value for
                                    // onPause.
                                    if ((mGestureDownBrightness + brightnessOffset) / 255 >= 1) { // 255가 최대 값
                                        lp.screenBrightness = 1;
                                        playerBrightness = 1;
                                    } else if ((mGestureDownBrightness + brightnessOffset) / 255 <= 0) {
                                        lp.screenBrightness = 0.01f;
                                        playerBrightness = 0.01f;
                                    } else {
                                        lp.screenBrightness = (mGestureDownBrightness + brightnessOffset) / 255;
                                        playerBrightness = lp.screenBrightness;
                                    }
                                    // Example: starting at 128 and dragging up 200 px on a 1000 px
                                    // screen shows 128 × 100 / 255 + 30 = 80.2, so 80%.
                                    int brightnessPercentage = (int) (mGestureDownBrightness * 100 / 255f + offsetY * 1.5 * 100.0 / mScreenHeight);
                                    if (brightnessPercentage > 100) brightnessPercentage = 100;
                                    else if (brightnessPercentage < 0) brightnessPercentage = 0;
                                    showBrightnessDialog(brightnessPercentage, 100);
                                    getWindow().setAttributes(lp);
                                }

                            }

                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        // Ending a two-finger gesture only clears the flag; no tap or seek is
                        // applied.
                        if (isMultiTouch) {
                            isMultiTouch = false;
                        } else {
                            if (!mChangePosition && !mChangeVolume && !mChangeBrightness) { // 탭으로 화면 설정(타이틀 바, 컨트롤 바) 표시
                                if (!mShowing) {
                                    showOverlay(OVERLAY_TIMEOUT);
                                } else {
                                    hideOverlay();
                                }
                            }
                            // The seek is committed only on release; during the moves doSeekTouch
                            // ran with seek false and only updated the preview dialog.
                            if (mChangePosition && !isViewScale) {
                                doSeekTouch(offsetX, true);
                            }
                        }
                        break;
                }
            }
            return true;
        }
    };
    /*
     * decoder setting dialog listener
     */
    private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener() {

        @Override
        public void onDialog(int which, int selectedItem) {
            // Only the stored mode changes; the running player is not rebuilt here.
            ConfigurationManager.setDecoderMode(getApplicationContext(), selectedItem);
            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }

    };
    /**
     * Switching quality saves the current position in seconds as pause progress, stops the player
     * and posts CHANGE_VIDEO_QUALITY, whose handler prepares the new source from that saved
     * position.
     */
    private final SingleChoiceDialogListener videoQualityListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int which, int selectedItem) {
            videoQualityIndex = selectedItem;
            tvVideoQuality.setText(data.arrayListMrl.get(selectedItem).title);
            // With mPaused true, the later PREPARED_SEEK case pauses again after its seek, so a
            // switch made at one second or later ends paused at the same place; from position 0
            // the PREPARED case plays instead.
            mPaused = true;
            ConfigurationManager.setPauseProgress(
                    getApplicationContext(),
                    player.getCurrentPosition() / 1000
            );
            player.stop();
            playerHandler.sendEmptyMessage(CHANGE_VIDEO_QUALITY);
        }
    };
    /**
     * Accepts whole seconds from 5 to 60 inclusive: "4" and "61" are rejected with a toast, "abc"
     * fails parsing, and "60" is stored and becomes the fast-seek step at once.
     */
    private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener() {

        @Override
        public void onDialog(int dialogId, String text) {
            int inputValue;
            try {
                inputValue = Integer.parseInt(text);
            } catch (NumberFormatException ne) {
                Lib.toaster(getApplicationContext(), R.string.value_actually);
                return;
            }
            if (inputValue < 5) {
                Lib.toaster(getApplicationContext(), R.string.value_5sec_over);
                return;
            }
            if (inputValue > 60) {
                Lib.toaster(getApplicationContext(), R.string.value_60sec_under);
                return;
            }
            ConfigurationManager.setFastSeekTime(getApplicationContext(), inputValue);
            mSkipTime = inputValue;
            if (mTvSkipTime != null)
                mTvSkipTime.setText(text + getResources().getString(R.string.seconds));
        }

    };
    /**
     * The chosen index both labels the row from rotation_option and is passed to setRotation, so
     * the array order must match setRotation's cases 0 to 2.
     */
    private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener() {

        @Override
        public void onDialog(int which, int selectedItem) {
            ConfigurationManager.setRotation(getApplicationContext(), selectedItem);
            mTvRotation.setText(getResources().getTextArray(R.array.rotation_option)[selectedItem]);
            setRotation(selectedItem);
        }
    };
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // This callback and loadInitializer both create the player with the same listeners
            // when none exists; whichever runs first builds it and the other reuses it. The
            // display is attached on every surface creation, since the surface is created again
            // when the view becomes visible after onPause hid it.
            if (player == null) {
                player = new MediaPlayer();
                player.setOnPreparedListener(mPreparedListener);
                player.setOnErrorListener(mErrorListener);
                player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
                player.setOnSeekCompleteListener(mSeekCompleteListener);
                player.setOnCompletionListener(mCompletionListener);
            }

            player.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };
    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener =
            new MediaPlayer.OnVideoSizeChangedListener() {

                @Override
                public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                    // Recorded for changeSurfaceSize, which divides by these values, and the
                    // resize is requested through playerHandler.
                    mVideoWidth = width;
                    mVideoHeight = height;
                    playerHandler.sendEmptyMessage(SURFACE_SIZE);
                }
            };
    /*
     * 준비가 끝났을때 MediaPlayer가 호출하는 메소드(player.setOnPreparedListener(문장을 써주므로써 등록된다.) - play screen
     */
    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {

            // Playback does not start here but from the posted message; a resume seek waits 1000
            // ms, a plain start 500 ms.
            mPrepared = true;
            if (mPlaySeek) {
                playerHandler.sendEmptyMessageDelayed(PREPARED_SEEK, 1000);
            } else {
                playerHandler.sendEmptyMessageDelayed(PREPARED, 500);
            }
        }
    };
    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

        @Override

        public boolean onError(MediaPlayer mp, int what, int extra) {
            /*
             * -38 오류는 무시한다
             */
            if (what != -38)
                playerHandler.sendEmptyMessage(PREPARED_ERROR);
            // Returning true reports the error as handled, so MediaPlayer does not go on to call
            // the completion listener for it.
            return true;
        }

    };
    /*
     * 탐색이 끝났을때 MediaPlayer가 호출하는 메소드(player.setOnSeekCompleteListener(문장을 써주므로써 등록된다.) - play screen
     */
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Ends the buffering state that seekTo set, letting setOverlayProgress read positions
            // again, and hides the spinner.
            playerHandler.sendEmptyMessage(BUFFERING_END);
        }
    };
    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // End-of-playback handling only runs when the end alert preference is on and the
            // source has a positive duration; otherwise completion leaves the screen as it is.
            if (ConfigurationManager.getPlayEndAlert(getApplicationContext()) && mp.getDuration() > 0) {
                playerHandler.sendEmptyMessageDelayed(END_REACHED, 1000);
            }
        }
    };
    /*
     * 시크바에서 RangeSekbar를 사용. 시크바를 눌렀을 때 해당 시간으로 가기위함 - over lay touch bar
     */
    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(RangeSeekBar bar, Object value) {
            mDragging = false;
            showOverlay(OVERLAY_TIMEOUT);
            hideInfo();

            // The value arrives in milliseconds. With max time on, a drop past mMaxTime snaps
            // back: mMaxTime 300000 and a drop at 400000 seeks to 300000 and toasts, leaving the
            // time label alone.
            long time = (Integer) value;
            if (mUseMaxTime) {
                if (time > mMaxTime) {
                    seekTo(mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(time);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(time));
                }
            } else {
                seekTo(time);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(time));
            }
            // Shows the spinner; onSeekComplete later posts BUFFERING_END to hide it.
            playerHandler.sendEmptyMessage(BUFFERING_START);


        }

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
            // OVERLAY_INFINITE keeps the controls up while dragging. Releasing sets it back to
            // OVERLAY_TIMEOUT.
            mDragging = true;
            showOverlay(OVERLAY_INFINITE);
        }

    };
    /*
     * 시크바를 눌렀을 때 해당 시간으로 가기위함 - over lay touch bar
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;
            showOverlay(OVERLAY_INFINITE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            showOverlay(OVERLAY_TIMEOUT);
            hideInfo();
            long time = seekBar.getProgress();
            if (mUseMaxTime) {
                if (time > mMaxTime) {
                    seekTo(mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(time);
                    setOverlayProgress();
                    mTime.setText(Lib.millisToString(time));
                }
            } else {
                seekTo(time);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(time));
            }
            playerHandler.sendEmptyMessage(BUFFERING_START);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                showInfo(Lib.millisToString(progress));
            }
        }

    };

    /*
     * set onclick listener more menu
     */
    private final View.OnClickListener mMoreMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // OVERLAY_INFINITE keeps the controls up while the menu is open; hideOverlay dismisses
            // the menu when the overlay finally hides.
            showOverlay(OVERLAY_INFINITE);
            toggleShowMoreMenu();
        }

    };
    private final View.OnClickListener mBookmarkAddListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);
            addBookmark(); // 북마크 추가
        }

    };
    private final View.OnClickListener mBookmarkListListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);
            /*
             * bookmark list was empty
             */
            if (mBookmarkSimpleList.size() == 0) {
                toast(getResources().getString(R.string.toast_message_no_bookmark));
                return;
            }

            toggleShowBookmarkPopup();
        }

    };
    private final View.OnClickListener quizGyoanListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);
            toggleQuizGyoanPopup();

        }
    };
    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {

        @Override
        public void onSelectedBookmark(int position, BookmarkData item) {
            // Bookmark start times are whole seconds, so "95" seeks to 95000 ms.
            int seekTime = position;
            try {
                seekTime = Integer.parseInt(mBookmarkSimpleList.get(position).startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            seekTo(seekTime);
        }
    };
    private final BookmarkDeleteListener mBookMarkDeleteListener = new BookmarkDeleteListener() {

        @Override
        public void onDeleteBookmark(int position, BookmarkData item, int idx) {
            // The popup closes once the last bookmark is removed, matching the list button's
            // refusal to open on an empty list.
            deleteBookmark(idx, item);
            if (mBookmarkSimpleList.size() < 1) {
                mPwBookmark.dismiss();
            }
            toast(getResources().getString(R.string.toast_message_delete_bookmark));
        }
    };
    private final IndexSelectListener mIndexSelectListener = new IndexSelectListener() {

        @Override
        public void onSelectIndex(int position, IndexData item) {
            int seekTime = position;
            try {
                seekTime = Integer.parseInt(item.startTime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            seekTo(seekTime);
        }
    };

    /*
     * set onclick listener skip previous button
     */
    private final View.OnClickListener mSkipPrevListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Pausing first and clearing mLastLMSSend lets stopAllTimerScheduler send a final
            // "close" report for the current item before the previous item is fetched; false asks
            // RequestContentsAsyncTask for data.prevData.
            pausePlay();
            mLastLMSSend = false;
            stopAllTimerScheduler("close");
            new RequestContentsAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    };
    private final View.OnClickListener mSkipNextListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same as the previous-item button, but true asks for data.nextData.
            pausePlay();
            mLastLMSSend = false;
            stopAllTimerScheduler("close");
            new RequestContentsAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    };
    private final View.OnClickListener mFastRewindListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            fastRewind();
        }

    };
    private final View.OnClickListener mFastForwardListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            fastForward();
        }

    };
    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Plays or pauses the player directly; only mPlaying changes, so the study and rate
            // counters stop and start with it while mPaused stays as it was. The icon change is
            // posted.
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();
                mAsyncTaskHandler.post(new Runnable() {

                    @Override

                    public void run() {
                        mPlayPause.setImageResource(R.drawable.ic_play);
                    }
                });
            } else {
                mPlaying = true;
                player.start();
                mAsyncTaskHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mPlayPause.setImageResource(R.drawable.ic_pause);
                    }
                });
            }
            showOverlay(OVERLAY_TIMEOUT);
        }
    };
    private final View.OnClickListener mLockListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The flag is set before lockScreen runs, so hideOverlay inside it sees the locked
            // state and leaves the header panels to lockScreen.
            if (mLocked) {
                mLocked = false;
                unlockScreen();
            } else {
                mLocked = true;
                lockScreen();
            }
        }

    };
    /*
     * 캡션과 오디오가 나오는 부분의 자막과 대사 부분을 숨김/보이게 하기위한 설정
     */
    private final View.OnClickListener mClosedCaptionListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mSubtitlesView != null) {
                isViewClosedCaption = !isViewClosedCaption;
                if (isViewClosedCaption) {
                    mSubtitlesView.setVisibility(View.VISIBLE);
                } else {
                    mSubtitlesView.setVisibility(View.GONE);
                }
            }
        }
    };
    private final SubtitlesLangSelectListener mLangSelectedListener = new SubtitlesLangSelectListener() {
        @Override
        public void onSelectSubtitlesLang(int position, String item) {
            // Each subtitle engine keeps its own selection, so the refresh goes to the engine the
            // subtitles-track setting picks, the same one SubtitlesInitTask started.
            data.subtitlesIndex = position;

            if (ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
                mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
            } else {
                mSmiTrack.refreshSubtitles(data.subtitlesIndex);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSubtitlesTitle.setText(mSubtitlesAdapter.getItem(data.subtitlesIndex));
                }
            });
        }
    };
    /*
     * zoom reset button screen
     */
    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Acts only while zoomed; initSurfaceScale returns to scale 1 and changeSurfaceSize
            // recomputes the fitted size.
            if (isViewScale) {
                initSurfaceScale();
                changeSurfaceSize();
                showInfo("100%", 1000);
            }
        }
    };
    private final View.OnClickListener mPopupPlayerStartListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Hands playback to the popup service: the activity finishes first, then the static
            // data is filled with the current source, position and study time, the max time in
            // seconds, the bookmarks and the video size so the popup can continue. Example:
            // mCurrentPosition 125400 becomes playCurTime "125".
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing())
                mPwMoreMenu.dismiss(); // 더보기 윈도우가 열려있다면 닫음
            needHoldProcess = true;
            finishActivity();
            if (data == null) {
                data = new ZonePlayerData();
            }
            data.arrayListMrl.get(videoQualityIndex).url = mCurrentSourceURL;
            data.mrl = mCurrentSourceURL;
            data.playCurTime = Integer.toString(mCurrentPosition / 1000);

            data.studyTime = Long.toString(mStudyTime);
            data.progressTime = Long.toString(mMaxTime / 1000);

            data.arrayListBookmark = mBookmarkSimpleList.getArrayList();

            if (player != null) {
                data.videoWidth = player.getVideoWidth();
                data.videoHeight = player.getVideoHeight();
            }

            new PopupPlayerService().startService(getApplicationContext(), data);
        }
    };
    private final View.OnClickListener mRatioListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            showOverlay(OVERLAY_TIMEOUT);
            initSurfaceScale();
            // Each tap advances the aspect mode by one, wrapping from SURFACE_ORIGINAL (6) back to
            // SURFACE_BEST_FIT (0); zoom is reset first so the new mode starts from scale 1.
            if (mCurrentSize < SURFACE_ORIGINAL)
                mCurrentSize++;
            else
                mCurrentSize = SURFACE_BEST_FIT;
            changeSurfaceSize();
            switch (mCurrentSize) {
                case SURFACE_BEST_FIT: {
                    showInfo(R.string.surface_best_fit, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen);
                    break;
                }
                case SURFACE_FIT_HORIZONTAL: {
                    showInfo(R.string.surface_fit_horizontal, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_horizon);
                    break;
                }
                case SURFACE_FIT_VERTICAL: {
                    showInfo(R.string.surface_fit_vertical, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_vertical);
                    break;
                }
                case SURFACE_FILL: {
                    showInfo(R.string.surface_fill, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_full);
                    break;
                }
                case SURFACE_16_9: {
                    showInfo(R.string.surface_16_9, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_169);
                    break;
                }
                case SURFACE_4_3: {
                    showInfo(R.string.surface_4_3, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_43);
                    break;
                }
                case SURFACE_ORIGINAL: {
                    showInfo(R.string.surface_original, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_center);
                    break;
                }
            }
            showOverlay(OVERLAY_TIMEOUT);
        }

    };
    private final View.OnClickListener mFinishListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dialogFinishDialog();
        }
    };
    private final View.OnClickListener mRepeatListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);
            setRepeatSection();
        }

    };
    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showOverlay(OVERLAY_TIMEOUT);
            // Takes effect on the next SHOW_PROGRESS tick, within a second.
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };
    private final View.OnClickListener mSubtitlesMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Opening the subtitle popup also hides the overlay, which dismisses the more menu it
            // was opened from.
            if (!mExistSubtitles)
                return;
            if (mPwSubtitles == null)
                return;
            if (mPwSubtitles.isShowing())
                mPwSubtitles.dismiss();
            else {
                mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
                hideOverlay();
            }
        }

    };
    private final View.OnClickListener mSubtitlesListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Attached to the popup's close button; it toggles the same popup.
            if (!mExistSubtitles)
                return;
            if (mPwSubtitles == null)
                return;
            if (mPwSubtitles.isShowing())
                mPwSubtitles.dismiss();
            else
                mPwSubtitles.showAtLocation(mMore, Gravity.CENTER, 0, 0);
        }
    };

    /**
     * Pauses and shows the casting dialog when an HDMI event reports state true; either of the two
     * registered actions is accepted.
     */
    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            String action = intent.getAction();
            if(StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                boolean isPlugged = intent.getBooleanExtra("state", false);
                if(isPlugged) {
                    if (player != null && player.isPlaying()) {
                        pausePlay();
                    }
                    dialogMiracastDetect();
                }
            }
        }
    }

	/**
	 * Pauses when audio is about to become noisy and starts again when a headset plug event
	 * reports a non-zero state. It drives the player directly, so mPlaying and the play/pause icon
	 * are left as they were.
	 */
	private class HeadsetStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null){
				return;
			}
			String action = intent.getAction();
			int state = intent.getIntExtra("state", 0);
			if(action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// Pause Player
				if(player != null) {
					if (player.isPlaying()) {
						player.pause();
					}
				}
			} else if(action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG) && state != 0) {
				// 헤드셋 연결 시 재생 재개
				if(player != null) {
					if(!player.isPlaying()) {
						player.start();
					}
				}
			}
		}
	}

    /**
     * With UNIT_RATE_TIME 0.4f, each 400 ms tick adds 0.4 to the counters, so they count seconds:
     * ten seconds of play is 25 ticks, 25 × 0.4 = 10.
     */
    private static final int PERIOD_RATE_TIME = 400;
	/**
	 * Millisecond target of the seek done by PREPARED_SEEK; preparePlayBack sets it from the start
	 * second.
	 */
	private long mPlaySeekPosition;

    /**
     * Lets other code place the data before this activity starts; the return-from-popup path in
     * InitializeAsyncTask works only when this field is already set.
     */
    public static void setContentsData(ZonePlayerData d) {
        data = d;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player_2);

        initView();
        initAnimation();

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mMediaButtonReceiverComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        // Paired with unregisterMediaButtonEventReceiver in completeDestroy using the same
        // component.
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        cb = ContentsDatabase2.getInstance(getApplicationContext());

        // From Jelly Bean on, whenever the fullscreen bit is clear (for example after the bars are
        // swiped back), the hide-navigation flags are applied again, with sticky immersive mode
        // from KitKat on. Older versions instead show the overlay when the system UI becomes
        // visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        int addUiFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

                        int newUiOptions;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            addUiFlag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        }

                        newUiOptions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? addUiFlag | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : addUiFlag;

                        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
                    }
                }
            });

        } else {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Repeated callbacks with the same visibility are ignored; the -1 start value
                    // lets the first one through.
                    if(visibility == mUiVisibility) return;

                    if(visibility == View.SYSTEM_UI_FLAG_VISIBLE && !mShowing && !isFinishing())
                        showOverlay(OVERLAY_TIMEOUT);

                    mUiVisibility = visibility;
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removing the route callback here and adding it back in onResume keeps casting changes
        // from arriving while the activity is in the background.
        if (mMediaRouter != null) mediaRouterAddCallback(false);

        // Must run while the player still holds the real position: it saves that position as pause
        // progress and sends the final report, and only afterwards does the player seek to 0. It
        // reads the player without a null check, so a player is expected to exist here.
        stopAllTimerScheduler("close");

        // mPaused makes the next onResume take the resume path, which prepares again from the
        // saved pause progress.
        mPaused = true;
        mPlaying = false;

        if (surfaceView != null) surfaceView.setVisibility(View.GONE);

        if (player != null) {
            player.pause();
            player.seekTo(0);
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Paired with the acquire in onResume.
        if (wakeLock != null) wakeLock.release();

        // Stores the swipe-chosen brightness so onResume can read it back.
        ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Builds the player if needed and starts the AsyncTask that prepares the source; the
        // window and screen setup below do not wait for it.
        loadInitializer();

        if (mMediaRouter != null) mediaRouterAddCallback(true);

        // Setting only the hide-navigation flag leaves the fullscreen bit clear, so on Jelly Bean
        // and later the listener from onCreate then applies its own full flag set.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mScreen);

        // Used to scale swipes; refreshed again on rotation.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (pm != null) {
            // A new dim wake lock is taken on each resume and released in onPause.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zone-player");
            wakeLock.acquire();
        }

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Reads the brightness chosen by swipes earlier, falling back to the window's current
        // value.
        layoutParams.screenBrightness = ConfigurationManager.getPlayerBrightness(getApplicationContext(), layoutParams.screenBrightness);
        playerBrightness = layoutParams.screenBrightness;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // completeDestroy releases receivers, audio focus, the subtitle cache and the player.
        completeDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while locked; otherwise the finish confirmation (type 2) is shown.
        if(!mLocked) {
            dialogFinishDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A rotation keeps an active zoom; otherwise the scale is reset before the posted
        // SURFACE_SIZE refits the picture to the new screen.
        if (!isViewScale) initSurfaceScale();

        playerHandler.sendEmptyMessage(SURFACE_SIZE);

        if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) mPwMoreMenu.dismiss();

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // SHOW CONTROLER:8000
        showOverlay(OVERLAY_TIMEOUT);
        return true;
    }

    /**
     * Receives the result of every PlayerDialog. Types match the dialog* methods: 1 network
     * warning, 2 finish confirmation, 3 end of playback, 4 error, 5 continue prompt, 7 network
     * change, 8 update, 9 media error, 12 casting, 21 DRM error, 26 capture, 43 use-time limit;
     * result identifies the choice made in that dialog.
     */
    @Override
    public void onDialog(int type, int which, int result) {
        isViewDialog = false;

        if(type == 1) {
            if(result != 1) {
                finishActivity();
            } else {
                // The network warning was accepted, so initialization goes ahead on the
                // AsyncTask's default serial executor.
                new InitializeAsyncTask().execute(null, null, null);
            }
        } else if (type == 2) {
            if(result == 1) finishActivity();
        } else if (type == 3) {
            // Clearing the flag lets a later end of playback show this dialog again.
            mPlayCompleteDialog = false;

            switch (result) {
                case -1:
                    startLoadingAnimation();

                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mSeekBar.setCurrentValue(0);
                        }
                    });

                    // Replay restarts from 0, then initVariables clears the repeat section, study
                    // time, max time and saved pause progress for the new run.
                    preparePlayBack(mCurrentSourceURL, "0");
                    initVariables();
                    break;

                case 0:
                    // Result 0 loads the next item, the choice enabled when dialogEndReached found
                    // data.nextData.
                    new RequestContentsAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;

                default :
                    finishActivity();
            }
        } else if (type == 5) {
            switch (result) {
                case -1:
                    // Start from the beginning; result 1 continues from data.playCurTime seconds,
                    // anything else leaves.
                    preparePlayBack(mCurrentSourceURL, "0");
                    break;

                case 1:
                    preparePlayBack(mCurrentSourceURL, data.playCurTime);
                    break;

                default :
                    // Setting mLastLMSSend before finishing makes the stopAllTimerScheduler call
                    // in onPause skip its final report.
                    mLastLMSSend = true;
                    finishActivity();
            }
        } else if (type == 7) {
            // Clearing the flag lets NetworkStateReceiver alert again on a later change.
            mNetworkChangeAlert = false;
            if(result == 1) resumePlay();
            else finishActivity();
        } else if (type == 8) {
            if(result != 1) {
                // Declining the update leaves without a final report, as in the continue prompt.
                mLastLMSSend = true;
                finishActivity();
            } else {
                // Opens the store listing and finishes.
                updateStore();
            }
        } else if (type == 9) {
            finishActivity();
        } else if (type == 10) {
            finishActivity();
        } else if (type == 11) {
            finishActivity();
        } else if (type == 12) {
            finishActivity();
        } else if (type == 26) {
            finishActivity();
        } else if (type == 21) {
            finishActivity();
        } else if (type == 43) {
            finishActivity();
        } else {
            // Any other type, including the error dialog, finishes only for result 1, again
            // without a final report.
            if(result == 1) {
                mLastLMSSend = true;
                finishActivity();
            }
        }
    }

    @Override
    public void onAuthorization(String msg) {
        // The authorization reply may be JSON or plain text: JSON goes to parseAuthResponse, text
        // that fails to parse to parseAuthPlainResponse. A blank reply is ignored.
        if(StringUtil.isNotBlank(msg)) {
            JSONObject json = null;

            try {
                json = new JSONObject(msg);
            } catch (JSONException e) {
                e.printStackTrace();
                parseAuthPlainResponse(msg);
            }

            if (json != null) {
                parseAuthResponse(json);
            }
        }
    }

    @Override
    public void onParseMessage(int type, String msg) {
        // Parser errors become the generic error dialog (type 4), whose result 1 finishes the
        // activity.
        dialogError(type, msg);
    }

    @Override
    public void onMediaButtonTabbed(String eventType, int eventData, int keyCode, int order) {
        if (player == null) return;
        if (eventType.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            if(player.isPlaying()) pausePlay();
        } else if (eventType.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
            // Only events with order 0 are handled; the previous and next keys jump by the skip
            // interval rather than changing items.
            if (order == 0) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        fastRewind();
                        break;

                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        fastForward();
                        break;

                    // The hook key and the play/pause key toggle playback based on the current
                    // state; the pause and play keys only pause or play.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (player.isPlaying()) pausePlay();
                        else resumePlay();
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (player.isPlaying()) pausePlay();
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (!player.isPlaying()) resumePlay();
                        break;
                }
            }
        }
    }

	@SuppressLint("ClickableViewAccessibility")
	private void initView() {
		surfaceFrame = findViewById(R.id.frame_player);
		surfaceView = findViewById(R.id.surface_player);
		// When capture is not allowed the surface is marked secure, which keeps its contents out
		// of screenshots and off non-secure displays.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if(!ConfigurationManager.getAllowCapture(getApplicationContext())) {
				surfaceView.setSecure(true);
			}
		}
		// 서피스뷰를 포함하고있는 부모 레이아웃 (배경)
		findViewById(R.id.layout_player).setOnTouchListener(mOnTouch);

		// 서피스뷰 내 뷰들을 컨트롤하기 위한 변수 초기화 및 리스너 설정
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(mSurfaceCallback);

		/* ============================================================
		 *  Loading, Info, BG, Overlay
		 * ============================================================ */
		mLoading = findViewById(R.id.player_loading);
		mInfo = findViewById(R.id.player_info);

		mBackgroundLayout = findViewById(R.id.player_background);
		mOverlayControllerLeft = findViewById(R.id.player_controller_left);
		mOverlayController = findViewById(R.id.player_controller);
		mOverlayProgress = findViewById(R.id.layout_seek_bar);

		mOverlayControllerLeft.setOnTouchListener(mOnTouch);
		mOverlayController.setOnTouchListener(mOnTouch);

		findViewById(R.id.player_header).setOnTouchListener(mOnTouch);
		findViewById(R.id.player_progress).setOnTouchListener(mOnTouch);

		/* ============================================================
		 *  UPPER BAR
		 * ============================================================ */
		mFinish = findViewById(R.id.player_finish);
		mFinish.setOnClickListener(mFinishListener);

		mTitle = findViewById(R.id.player_title);

		mLock = findViewById(R.id.player_lock);
		mLock.setOnClickListener(mLockListener);

		mRatio = findViewById(R.id.player_ratio);
		mRatio.setOnClickListener(mRatioListener);

		// MORE
		mMore = findViewById(R.id.player_more);

		// Decoder
		mDecoder = findViewById(R.id.decoder_tv);

		// The decoder mode is used as an index into decoder_option, so stored modes must stay
		// within that array.
		mDecoder.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getApplicationContext())]);

		mZoom = findViewById(R.id.player_zoom);
		mZoomReset = findViewById(R.id.player_zoom_reset);
		mZoomReset.setOnClickListener(mZoomResetListener);
		mZoomText = findViewById(R.id.player_zoom_text);

		/* ============================================================
		 *  MID-BAR
		 * ============================================================ */
		mBookmarkAdd = findViewById(R.id.player_bookmark);
		mBookmarkAdd.setOnClickListener(mBookmarkAddListener);

		mBookmarkList = findViewById(R.id.player_bookmark_list);
		mBookmarkList.setOnClickListener(mBookmarkListListener);

        quizGyoanView = findViewById(R.id.player_quiz_gyoan);
        quizGyoanView.setOnClickListener(quizGyoanListener);

		mSkipPrev = findViewById(R.id.player_skip_prev);
		mSkipNext = findViewById(R.id.player_skip_next);
		mSkipPrev.setOnClickListener(mSkipPrevListener);
		mSkipNext.setOnClickListener(mSkipNextListener);

		/* ============================================================
		 *  BOTTOM-BAR
		 * ============================================================ */
		mFastRewind = findViewById(R.id.player_fast_rewind);
		mFastRewind.setOnClickListener(mFastRewindListener);

		mPlayPause = findViewById(R.id.player_play);
		mPlayPause.setOnClickListener(mPlayPauseListener);

		mFastForward = findViewById(R.id.player_fast_forward);
		mFastForward.setOnClickListener(mFastForwardListener);

		mTime = findViewById(R.id.player_time);
		mTime.setOnClickListener(mRemainingTimeListener);

		mSeekBar = findViewById(R.id.player_seek_bar);
		mSeekBar.setOnRangeSeekBarListener(mSeekBarListener);

		mDuration = findViewById(R.id.player_length);
		mDuration.setOnClickListener(mRemainingTimeListener);

		mRotation = findViewById(R.id.player_rotation);

		mRepeat = findViewById(R.id.player_repeat);
		mRepeat.setOnClickListener(mRepeatListener);

		/* ============================================================
		 *  MORE MENU POPUP
		 * ============================================================ */
		mPwMoreMenu = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		// The more menu is inflated once here; its rows open the decoder, quality and skip
		// dialogs, start the popup player and open the subtitle popup.
		View viewMoreMenuLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);

		View viewLayoutDecoder = viewMoreMenuLayout.findViewById(R.id.layout_decoder);
		TextView tvDecoder = viewMoreMenuLayout.findViewById(R.id.tv_decoder_option);
		tvDecoder.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getApplicationContext())]);
		viewLayoutDecoder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogDecoderSetting();
				// Hiding the overlay also dismisses the more menu the row belongs to.
				hideOverlay();
			}
		});

		View viewLayoutVideoQuality = viewMoreMenuLayout.findViewById(R.id.layout_video_quality);
		tvVideoQuality = viewMoreMenuLayout.findViewById(R.id.tv_video_quality);
		viewLayoutVideoQuality.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogVideoQualitySetting();
				hideOverlay();
			}
		});

		View viewLayoutSkipSetting = viewMoreMenuLayout.findViewById(R.id.layout_skip_setting);
		mTvSkipTime = viewMoreMenuLayout.findViewById(R.id.tv_skip_setting);
		mTvSkipTime.setText(ConfigurationManager.getFastSeekTime(getApplicationContext()) + getResources().getString(R.string.seconds));
		viewLayoutSkipSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogSkipSetting();
				hideOverlay();
			}
		});

		View viewLayoutPopupPlayer = viewMoreMenuLayout.findViewById(R.id.layout_popup_player);
		viewLayoutPopupPlayer.setOnClickListener(mPopupPlayerStartListener);

        // SUBTITLES
        mSubtitlesView = findViewById(R.id.subtitles_view);
        viewSubtitlesAbove = viewMoreMenuLayout.findViewById(R.id.view_subtitles_above);
        layoutSubtitles = viewMoreMenuLayout.findViewById(R.id.layout_subtitles);
        layoutSubtitles.setOnClickListener(mSubtitlesMenuListener);
        tvSubtitlesTitle = viewMoreMenuLayout.findViewById(R.id.tv_subtitles_title);
        // The adapter starts empty; the subtitle time providers fill it with titles once a track
        // is ready.
        mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
        mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);

        /* ============================================================
         *  SUBTITLES LIST POPUP
         * ============================================================ */
		mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		View viewSubtitlesLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_subtitles, null);

		viewSubtitlesLayout.findViewById(R.id.iv_close).setOnClickListener(mSubtitlesListener);
		// The switch shows or hides the subtitle view at once and stores the choice, which
		// scheduleSubtitleListener reads when subtitles start.
		Switch swSubtitle = viewSubtitlesLayout.findViewById(R.id.sw_subtitles_on_off);
		swSubtitle.setChecked(ConfigurationManager.getUseSubtitles(getApplicationContext()));
		swSubtitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					mSubtitlesView.setVisibility(View.VISIBLE);
				} else {
					mSubtitlesView.setVisibility(View.GONE);
				}
				ConfigurationManager.setUseSubtitles(getApplicationContext(), isChecked);
			}
		});
		ListView subtitlesLangList = viewSubtitlesLayout.findViewById(R.id.list_subtitles_lang);
		subtitlesLangList.setAdapter(mSubtitlesAdapter);

        mPwSubtitles.setContentView(viewSubtitlesLayout);
        mPwMoreMenu.setContentView(viewMoreMenuLayout);
        mMore.setOnClickListener(mMoreMenuListener);

        /* ============================================================
         *  BOOKMARK POPUP
         * ============================================================ */
        mBookmarkSimpleList = new BookmarkSimpleList();

		// addBookmark and deleteBookmark call notifyDataSetChanged on this adapter after changing
		// mBookmarkSimpleList.
		mBookmarkAdapter = new BookmarkAdapter(this, mBookmarkSimpleList.getArrayList());
		mBookmarkAdapter.setOnBookmarkSelectListener(mBookMarkSelectListener);
		mBookmarkAdapter.setOnBookmarkDeleteListener(mBookMarkDeleteListener);
		mPwBookmark = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width),
				getResources().getDimensionPixelSize(R.dimen.popup_height));

		View viewBookmarkLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_bookmark, null);

		viewBookmarkLayout.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleShowBookmarkPopup();
			}
		});

		mListViewBookmark = viewBookmarkLayout.findViewById(R.id.list_bookmark);
		mListViewBookmark.setAdapter(mBookmarkAdapter);

        mPwBookmark.setContentView(viewBookmarkLayout);

        /* ============================================================
         *  QUIZ & GYOAN POPUP
         * ============================================================ */
        pwQuizGyoan = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width),
                getResources().getDimensionPixelSize(R.dimen.popup_height));
        quizGyoanLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_quiz_gyoan, null);

        quizGyoanLayout.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleQuizGyoanPopup();
            }
        });

        quizGyoanLayout.findViewById(R.id.tv_quiz).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// 네트워크 연결 상태 체크
				if (!Lib.isNetworkAvailable(getApplicationContext())) {
					Lib.toaster(getApplicationContext(), "네트워크 연결을 먼저 확인해 주세요.");
					return;
				}

                Uri.Builder uri = new Uri.Builder();
                uri.scheme("khcu-player").authority("web-url");
                uri.encodedQuery(data.quizUrl);

                Intent i = null;
                try {
                    i = Intent.parseUri(uri.build().toString(), Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                if (i != null) {
                    try {
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                        i.setPackage(getPackageName());
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Uri packageUri = Uri.parse(getResources().getString(R.string.url_play_store) + i.getPackage());
                        Intent packageIntent = new Intent(Intent.ACTION_VIEW, packageUri);
                        startActivity(packageIntent);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
						pwQuizGyoan.dismiss();
                    }
                });

            }
        });

        quizGyoanLayout.findViewById(R.id.tv_gyoan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// 네트워크 연결 상태 체크
				if (!Lib.isNetworkAvailable(getApplicationContext())) {
					Lib.toaster(getApplicationContext(), "네트워크 연결을 먼저 확인해 주세요.");
					return;
				}

                // The gyoan row builds the same intent from data.gyoanUrl.
                Uri.Builder uri = new Uri.Builder();
                uri.scheme("khcu-player").authority("web-url");
                uri.encodedQuery(data.gyoanUrl);

                Intent i = null;
                try {
                    i = Intent.parseUri(uri.build().toString(), Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                if (i != null) {
                    try {
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                        i.setPackage(getPackageName());
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Uri packageUri = Uri.parse(getResources().getString(R.string.url_play_store) + i.getPackage());
                        Intent packageIntent = new Intent(Intent.ACTION_VIEW, packageUri);
                        startActivity(packageIntent);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
						pwQuizGyoan.dismiss();
                    }
                });

            }
        });

		pwQuizGyoan.setContentView(quizGyoanLayout);

		// From Jelly Bean the title is laid out to the right of the finish button; older versions
		// use the window's fullscreen flag instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
			mTitle.setLayoutParams(layoutParams);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		mSkipTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
	}

	private void initAnimation() {
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
	}

	/**
	 * Restores the unzoomed, unpanned state and a zero base size; hideZoomMode runs before
	 * isViewScale is cleared because it only acts while that flag is still true.
	 */
	private void initSurfaceScale() {
		resizeScale = 1f;
		surfaceView.setTranslationX(0);
		surfaceView.setTranslationY(0);
		oldDist = 0f;
		newDist = 0f;
		resizeWidth = 0;
		resizeHeight = 0;
		hideZoomMode();
		isViewScale = false;
	}

	/**
	 * Resets per-item playback state; called when replaying, before loading another item and on
	 * destroy. Zeroing the saved pause progress means a later resume starts from the beginning
	 * unless a new position is saved first.
	 */
	private void initVariables() {
		mPlaying = false;
		mFinished = false;
		mPaused = false;
		mRepeatMode = false;
		mBuffering = false;
		mReturnToPopup = false;
		mUseMaxTime = false;

		mRepeatStart = 0L;
		mRepeatEnd = 0L;
		previousStudyTime = 0L;
		mStudyTime = 0L;
		mMaxTime = 0L;

		ConfigurationManager.setPauseProgress(getApplicationContext(), 0L);
	}

	private void finishActivity() {
		// mFinished stops the study, rate, DRM and LMS tasks from doing more work; the player is
		// stopped only if playing, and release waits for completeDestroy.
		mFinished = true;
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
		}
		finish();
	}

	/**
	 * Tears down in dependency order: receivers and callbacks first, then the volume restore while
	 * mAudioManager is still set, then audio focus and the media-button receiver, then pending
	 * subtitle messages, the subtitle cache (streamed items only) and finally the player.
	 */
	private void completeDestroy() {
		initVariables();

		stopNetworkStateReceiver();
        stopHDMIReceiver();
        stopHeadsetStateReceiver();
        stopMediaRouterCallback();

		restoreHardwareSettings();

		changeAudioFocus(false);
		mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
		MediaButtonIntentReceiver.setHeadsetEventListener(null);

		if (mAudioManager != null)
			mAudioManager = null;

		cancelScheduleSubtitle();
		cancelSchedulePlayAlert();

		/** Closed Caption 사용 유무에 따른 파일 과정 **/
		if (mSubtitlesFileMgr != null && mExistSubtitles) {
			if (!mLocalPlay)
				mSubtitlesFileMgr.deleteCacheFile();
		}

		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}

		needHoldProcess = false;
	}

	/**
	 * mainLoader
	 */
	private void loadInitializer() {
		// Called on every onResume. The surface is made visible again after onPause hid it, and
		// the player is built if needed. A first load checks the network rule and registers
		// receivers; the resume path keeps those and treats the network as allowed.
		surfaceView.setVisibility(View.VISIBLE);
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(mPreparedListener); // player.prepareAsync() 후 호출됨
			player.setOnErrorListener(mErrorListener); // error 발생시 호출됨
			player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
			player.setOnSeekCompleteListener(mSeekCompleteListener); // player.seekTo() 후 seek완료 되었때 호출됨
			player.setOnCompletionListener(mCompletionListener); // player.start() 후, 재생이 완료 되었을때 호출됨
		}
        if (!mPaused) {
            // Streaming is allowed on Wi-Fi, when mobile data is allowed in settings, or for a
            // downloaded file; otherwise the network warning dialog decides.
            if (Lib.isWifi(this) || ConfigurationManager.getAllowDataNetwork(getApplicationContext()) || isDownloadPlay()) {
                mNetworkAllowed = true;
            } else {
                mNetworkAllowed = false;
            }
            startNetworkStateReceiver();
            startHDMIReceiver();
            startHeadsetStateReceiver();
            startMediaRouterCallback();
            initSurfaceScale();
            getHardwareSettings();
        } else {
            mNetworkAllowed = true;
        }

        if (mNetworkAllowed) {
            new InitializeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            dialogNetworkWarning();
        }
        // Both flags are reset after use; mLastLMSSend false re-arms the single final report for
        // the next stop.
        mNetworkAllowed = false;
        mLastLMSSend = false;
	}

	private boolean isDownloadPlay() {
		// Downloaded-file playback is recognised by the intent's URI host alone.
		return (getIntent().getData() != null && StringUtil.equals(getIntent().getData().getHost(), getString(R.string.host_download_play)));
	}

	/**
	 * Intent 객체의 데이터(Uri)를 파싱하여, ZonePlayerData 객체의 Field에 재설정한다.
	 *
	 * @return ZonePlayerData 객체
	 */
	private ZonePlayerData initData() {
		Intent intent = getIntent();
		IntentDataParser parser = new IntentDataParser(getApplicationContext(), intent, this);
        // Kept for fetching neighbouring items in RequestContentsAsyncTask.
        if (intent.getData() != null) {
            infoURL = intent.getData().getQueryParameter("info-url");
        }
		return (ZonePlayerData) parser.parseIntentData();
	}

	/********** View Visibility Management **********/

	private void showOverlay() {
		if (mPaused) {
			return;
		}

		showOverlay(OVERLAY_TIMEOUT);
	}

	private void showOverlay(int time) {
		// Nothing is shown while paused. Otherwise SHOW_PROGRESS refreshes the times and starts
		// the per-second loop, the panels fade in if hidden, and FADE_OUT is rescheduled time ms
		// ahead; with time 0 any pending FADE_OUT stays as it was.
		if (mPaused) {
			return;
		}

		playerHandler.sendEmptyMessage(SHOW_PROGRESS); // 재생/일시정지 버튼 갱신
		if (!mShowing) {
			mShowing = true;
			if (!mLocked) {
				showHeaderWithoutLock(mFadeIn, View.VISIBLE);
				// With bookmarkOff "1" the left panel holding the bookmark buttons stays hidden.
				if (!StringUtil.equals(data.bookmarkOff, "1")) {
					mOverlayControllerLeft.startAnimation(mFadeIn);
					mOverlayControllerLeft.setVisibility(View.VISIBLE);
				}
				mOverlayController.startAnimation(mFadeIn);
				mOverlayController.setVisibility(View.VISIBLE);
				mOverlayProgress.startAnimation(mFadeIn);
				mOverlayProgress.setVisibility(View.VISIBLE);
				if (isViewScale) {
					mZoom.startAnimation(mFadeIn);
					mZoom.setVisibility(View.VISIBLE);
				}
				if (mExistSubtitles) {
					RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
					// A value of 0 removes the bottom-alignment rule so the subtitles leave the
					// bottom edge while the controls show; hideOverlay puts it back with -1, which
					// is RelativeLayout.TRUE.
					layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					mSubtitlesView.setLayoutParams(layoutParam);
				}
			}
			mBackgroundLayout.startAnimation(mFadeIn);
			mBackgroundLayout.setVisibility(View.VISIBLE);
			mLock.startAnimation(mFadeIn);
			mLock.setVisibility(View.VISIBLE);
		}
		Message msg = playerHandler.obtainMessage(FADE_OUT); // overlay 숨김
		if (time != 0) {
			// Removing the pending FADE_OUT first means the last call decides: showOverlay(8000)
			// two seconds after an earlier showOverlay(8000) hides the overlay eight seconds after
			// the second call.
			playerHandler.removeMessages(FADE_OUT);
			playerHandler.sendMessageDelayed(msg, time);
		}
		updateOverlayPausePlay();
	}

	private void hideOverlay() {
		if (mExistSubtitles) {
			RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			mSubtitlesView.setLayoutParams(layoutParam);
		}

		if (mShowing) {
			// Stopping SHOW_PROGRESS ends the per-second refresh while the controls are hidden.
			playerHandler.removeMessages(SHOW_PROGRESS);
			// When locked only the background and lock button were shown, so only they are hidden.
			if (!mLocked) {
				showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
				if (!StringUtil.equals(data.bookmarkOff, "1")) {
					mOverlayControllerLeft.startAnimation(mFadeOut);
					mOverlayControllerLeft.setVisibility(View.INVISIBLE);
				}
				mOverlayController.startAnimation(mFadeOut);
				mOverlayController.setVisibility(View.INVISIBLE);
				mOverlayProgress.startAnimation(mFadeOut);
				mOverlayProgress.setVisibility(View.INVISIBLE);
				if (isViewScale) {
					mZoom.startAnimation(mFadeOut);
					mZoom.setVisibility(View.INVISIBLE);
				}
			}
			mBackgroundLayout.startAnimation(mFadeOut);
			mBackgroundLayout.setVisibility(View.GONE);
			mLock.startAnimation(mFadeOut);
			mLock.setVisibility(View.INVISIBLE);
			mShowing = false;
			if(mPwMoreMenu != null && mPwMoreMenu.isShowing()){
				mPwMoreMenu.dismiss();
			}
		}
	}

	/**
	 * Fades the header row except the lock button, which callers handle separately because it
	 * stays usable while locked.
	 */
	private void showHeaderWithoutLock(Animation anim, int softKeyVisible) {
		mFinish.startAnimation(anim);
		mFinish.setVisibility(softKeyVisible);
		mTitle.startAnimation(anim);
		mTitle.setVisibility(softKeyVisible);
		mMore.startAnimation(anim);
		mMore.setVisibility(softKeyVisible);
		mRatio.startAnimation(anim);
		mRatio.setVisibility(softKeyVisible);
		mRotation.startAnimation(anim);
		mRotation.setVisibility(softKeyVisible);
		mRepeat.startAnimation(anim);
		mRepeat.setVisibility(softKeyVisible);
	}

	/**
	 * 시스템 UI(상태바, 네비게이션바)를 숨기거나 보여준다.
	 *
	 * @param b true일때 시스템 UI를 숨긴다
	 */
	private void dimStatusBarEx(boolean dim) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN || Lib.hasNavBar()) {
			if (dim) {
                hideSystemUI();
			} else
				showSystemUI();
		}
	}

    private void hideSystemUI() {
        int newUiOptions = 0;

        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Set the IMMERSIVE flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // Set the new desired UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }
    }

    private void showSystemUI() {
        // Shows the system bars by removing all the flags
        // except for the ones that make the content appear under the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

	private void updateOverlayPausePlay() {
		if (player == null) {
			return;
		}

		// While locked the play button is hidden, so its icon is not refreshed.
		if (mLocked)
			return;

		// This runs on the UI thread
		mAsyncTaskHandler.post(new Runnable() {
			public void run() {
				// The playing state is read when the runnable runs, not when it was posted.
				mPlayPause.setImageResource(player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
			}
		});
	}

	/********** Progress Bar related **********/

	/**
	 * 현재 재생 위치에 따라 ProgressBar를 설정 한다.
	 *
	 * @return Player의 현재 mCurrentPosition
	 */
	private int setOverlayProgress() {
		// Returns 0 while paused or buffering, leaving the bar and labels as they were.
		if (player == null || mPaused) {
			return 0;
		}

		if (mBuffering) {
			return 0;
		}

		mCurrentPosition = player.getCurrentPosition();
		int duration = player.getDuration();

	    mSeekBar.setCurrentValue(mCurrentPosition);

		// displayRemainingTime에 따른 듀레이션 텍스트뷰 처리
		if (mCurrentPosition >= 0) {
			mTime.setText(Lib.millisToString(mCurrentPosition));
		}
		if (duration >= 0) {
			// Example: duration 600000 and position 150000 with the remaining-time display show "-
			// " followed by 450000 ms formatted by Lib.millisToString.
			mDuration.setText(((mDisplayRemainingTime && duration > 0)) ? ("- " + Lib.millisToString(duration - mCurrentPosition))
					: Lib.millisToString(duration));
		}
		// SHOW_PROGRESS uses this value to land its next tick on a whole second.
		return mCurrentPosition;
	}

	private boolean canShowProgress() {
		// The SHOW_PROGRESS loop continues only while the overlay shows, playback runs and the bar
		// is not being dragged.
		return player != null && !mDragging && mShowing && player.isPlaying();
	}

	/********** Information Control **********/

	/**
	 * Overlay화면에 Info에 정보를 출력한다.
	 * 
	 * @param text 정보를 담고 있는 String 객체
	 * @param showInterval Information을 보여줄 시간
	 */
	private void showInfo(String text, int showInterval) {
		// Blank text is ignored. FADE_OUT_INFO is rescheduled, so the newest caller decides when
		// the text disappears.
		if (StringUtil.isBlank(text))
			return;

		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		playerHandler.removeMessages(FADE_OUT_INFO); // info 숨김
		playerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, showInterval);
	}

	private void showInfo(int text, int showInterval) {
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		playerHandler.removeMessages(FADE_OUT_INFO);
		playerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, showInterval);
	}

	/**
	 * Information을 숨김 예약 없이 보여준다.
	 * 
	 * @param text 정보를 담고 있는 String 객체
	 */
	private void showInfo(String text) {
		// No hide is scheduled, so the text stays until hideInfo or another FADE_OUT_INFO.
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		playerHandler.removeMessages(FADE_OUT_INFO);
	}

	private void hideInfo(int delay) {
		// The pending message is not removed first, so an earlier scheduled hide still fires.
		playerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, delay);
	}

	private void hideInfo() {
		hideInfo(0);
	}

	private void fadeOutInfo() {
		// FADE_OUT_INFO is shared: the info text and the brightness, volume and seek dialogs all
		// close together, whichever of them scheduled it.
		if (mInfo.getVisibility() == View.VISIBLE) {
			mInfo.startAnimation(mFadeOut);
			mInfo.setVisibility(View.INVISIBLE);
		}

		dismissBrightnessDialog();
		dismissVolumeDialog();
		dismissProgressDialog();
	}

	/********** Screen Lock & Unlock **********/

	private void lockScreen() {
		// The controls are faded here because hideOverlay, with mLocked already true, would hide
		// only the background and the lock button.
		showInfo(R.string.locked, 1000);
		mLock.setImageResource(R.drawable.vector_lock_close);
		if (mShowing) {
			showHeaderWithoutLock(mFadeOut, View.INVISIBLE);
			mLock.startAnimation(mFadeOut);
			mLock.setVisibility(View.INVISIBLE);
			if (!StringUtil.equals(data.bookmarkOff, "1")) {
				mOverlayControllerLeft.startAnimation(mFadeOut);
				mOverlayControllerLeft.setVisibility(View.INVISIBLE);
			}
			mOverlayController.startAnimation(mFadeOut);
			mOverlayController.setVisibility(View.INVISIBLE);
			mOverlayProgress.startAnimation(mFadeOut);
			mOverlayProgress.setVisibility(View.INVISIBLE);
		}
		hideOverlay();
	}

	private void unlockScreen() {
		showInfo(R.string.unlocked, 1000);
		mLock.setImageResource(R.drawable.vector_lock_open);
		// Clearing mShowing makes showOverlay treat the overlay as hidden and fade every panel in
		// again.
		mShowing = false;
		showOverlay();
	}

	private void lockScreenOrientation() {
		// Stop the screen orientation changes during an event
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			int currentOrientation = getResources().getConfiguration().orientation;
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		}
	}

	private void unlockScreenOrientation() {
		// Start the screen orientation changes.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	/********** Repeat Section **********/

	private void monitorRepeatEnd() {
		// Checked once a second by the REPEAT_MODE loop, so playback can run up to about a second
		// past the end before jumping back. Example: section 30000 to 45000 and position 45800
		// seek to 30000.
		playerHandler.removeMessages(REPEAT_MODE); // 구간 반복 종료 감시
		if (player != null && mRepeatMode && player.getCurrentPosition() > mRepeatEnd) {
			seekTo(mRepeatStart);
		}
	}

	private void setRepeatSection() {
		// The current position is both the proposed boundary and the value stored for it; the code
		// from setRepeatRange says which boundary it became.
		int currentTime = player.getCurrentPosition();
		if (mSeekBar == null) {
			return;
		}

		switch (mSeekBar.setRepeatRange(currentTime)) {
		case 1002: // 구간 시작 설정
			mRepeatStart = currentTime;
			mRepeat.setImageResource(R.drawable.ic_repeat_03);
			break;
		case -1: // 구간이 너무 짧음
			toast(getResources().getString(R.string.toast_too_short_repeat));
			break;
		case 1003: // 구간 설정 완료
			mRepeatMode = true;
			mRepeatEnd = currentTime;
			playerHandler.sendEmptyMessage(REPEAT_MODE);
			mRepeat.setImageResource(R.drawable.ic_repeat_02);
			break;
		case -2: // 잘못된 구간
			toast(getResources().getString(R.string.toast_invalid_repeat));
			break;
		case 1001: // 구간 반복 해제
			mRepeatMode = false;
			// Clearing sets both bounds to -1, and the REPEAT_MODE loop stops because it re-posts
			// only while mRepeatMode is true.
			mRepeatStart = mRepeatEnd = -1;
			mRepeat.setImageResource(R.drawable.ic_repeat_01);
			break;
		}

	}

	/********** Audio Manager **********/

	private void changeAudioFocus(boolean acquire) {
		// The listener is created once and reused, because abandonAudioFocus must be given the
		// same listener that requested focus. Focus changes themselves are ignored.
		if (mAudioFocusListener == null) {
			mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
				public void onAudioFocusChange(int focusChange) {
					// Do nothing
				}
			};
		}

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			if (acquire) {
				am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			} else {
				am.abandonAudioFocus(mAudioFocusListener);
			}
		}
	}

	/*********** Closed Caption 관련 *************/

	private void scheduleSubtitleListener() {
		// Applies the stored show/hide choice and starts the SCHEDULE_SUBTITLE loop, which feeds
		// the current position to the active track every 500 ms. Does nothing when no subtitles
		// exist.
		if (mExistSubtitles) {
			if (ConfigurationManager.getUseSubtitles(getApplicationContext())) {
				isViewClosedCaption = true;
				mAsyncTaskHandler.post(new Runnable() {
					public void run() {
						mSubtitlesView.setVisibility(View.VISIBLE);
					}
				});
			} else {
				isViewClosedCaption = false;
				mAsyncTaskHandler.post(new Runnable() {
					public void run() {
						mSubtitlesView.setVisibility(View.GONE);
					}
				});
			}
			playerHandler.removeMessages(SCHEDULE_SUBTITLE); // 자막 갱신
			// Removing before sending keeps a single loop running when this is called again.
			playerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
		}
	}

	private void cancelScheduleSubtitle() {
		if (mExistSubtitles) {
			playerHandler.removeMessages(SCHEDULE_SUBTITLE);
		}
	}

	/********** 최대 사용 시간 알림 관련 **********/

	private void cancelSchedulePlayAlert() {
		if (mUseMaxTime) {
			playerHandler.removeMessages(SCHEDULE_CHECK_PLAY_ALERT);
		}
	}

	/********** ZoomMode 관련 **********/

	private void showZoomMode() {
		// The enter animation plays only when the zoom label first appears.
		if (!isViewScale) {
			mZoom.startAnimation(mLeftEnter);
			mZoom.setVisibility(View.VISIBLE);
		}
	}

	private void hideZoomMode() {
		if (isViewScale) {
			mZoom.startAnimation(mFadeOut);
			mZoom.setVisibility(View.INVISIBLE);
		}
	}

	/********** Play Back **********/

	/**
	 * 재생 시작 위치를 설정하고 재생 준비를 한다.
	 * 
	 * newVideoPath String형태의 비디오 경로
	 * startSec String형태의 시작위치(초)
	 */
	private void preparePlayBack(String newVideoPath, String startSec) {
		// startSec is in seconds. "125" gives mPlaySeekPosition 125000 and a PREPARED_SEEK after
		// prepare; "0", a negative number, null or non-numeric text start from the beginning
		// through PREPARED.
		long playStartSec = 0l;
		try {
			playStartSec = Long.parseLong(startSec);
		} catch (NumberFormatException e) {
		}

		if (playStartSec > 0) {
			mPlaySeek = true;
			mPlaySeekPosition = playStartSec * 1000;
		} else {
			mPlaySeek = false;
			mPlaySeekPosition = 0;
		}

		setPlayReady(newVideoPath);
	}

	private void startPlayBack() {
		// Clearing mPaused ends the resume path, so showOverlay works again and the timers count.
		mPlaying = true;
		mPaused = false;
		if (player != null) {
			player.start();
		}
	}

	private void seekTo(long msec) {
		startLoadingAnimation();
		if (player != null) {
			// Forward seeks stop ten seconds before the end. Example: duration 600000 gives limit
			// 590000, so 595000 becomes 590000. For sources of ten seconds or less, or an unknown
			// duration, the limit is not positive and nothing is clamped. The first seek after
			// returning from the popup is exempt and ends that exemption.
			long limit = player.getDuration() - 1000 * 10;
			if (limit > 0 && msec > limit && !mReturnToPopup) {
				msec = limit;
			}
			// mBuffering holds setOverlayProgress off until onSeekComplete posts BUFFERING_END.
			mBuffering = true;
			mReturnToPopup = false;
			player.seekTo((int) msec);
		}
	}

    /**
     * Each move changes the scale by 0.08 / density. Example: density 2.0 gives 0.04 per event, so
     * spreading from 1.0 to 2.0 takes 25 events. The first event of a pinch only records the
     * distance, since oldDist is still 0.
     */
    private void doResizeScale(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);

            newDist = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            if (newDist > 0 && oldDist > 0) {
                if (newDist > oldDist && resizeScale < SCALE_MAX) {
                    resizeScale = Lib.formatFloat(resizeScale + 0.08f / mScreen.density);
                    // Once a step overshoots, the stored scale passes the bound but the surface is
                    // not resized and only the bound's label shows; further steps in that
                    // direction stop because the guard above fails. Example: 1.98 + 0.04 = 2.02
                    // shows "200%" while the surface stays at 1.98.
                    if (resizeScale > SCALE_MAX) {
                        showInfo("200%", 1000);
                        mZoomText.setText("200%");
                    } else {
                        changeSurfaceScale();
                        showInfo((int) (resizeScale * 100) + "%", 1000);
                        mZoomText.setText((int) (resizeScale * 100) + "%");
                    }
                    // Any step marks the picture as zoomed, switching single-finger drags to
                    // panning.
                    isViewScale = true;
                } else if (newDist <= oldDist && resizeScale > SCALE_MIN) {
                    resizeScale = Lib.formatFloat(resizeScale - 0.08f / mScreen.density);
                    if (resizeScale < SCALE_MIN) {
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
            oldDist = newDist;
        }
    }

    /**
     * A drag across the full screen width moves 80 seconds. Example: 270 px on a 1080 px screen is
     * 270 × 80000 / 1080 = 20000 ms. The target is clamped to 0..duration; with seek false only
     * the preview dialog updates.
     */
    private void doSeekTouch(float coef, boolean seek) {
        long length = player.getDuration();
        long time = player.getCurrentPosition();

        float val = coef * 80000f / mScreenWidth;

        long jumpTo = (long) (time + val);
        if (jumpTo > length) jumpTo = length;
        else if (jumpTo < 0) jumpTo = 0;

        if (seek && length > 0) {
            if (mUseMaxTime) {
                if (jumpTo > mMaxTime) {
                    seekTo(mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(jumpTo);
                }
            } else {
                seekTo(jumpTo);
            }
        }

        if (length > 0) {
            String timeToDisplay = Lib.millisToStringWithoutHour(jumpTo);
            long diff = jumpTo - time;
            // The preview shows the target and the signed difference, with "+" for forward drags;
            // sources without a positive duration show the unseekable message instead.
            showProgressDialog(coef, timeToDisplay, (diff >= 0 ? "+" : "") + Lib.millisToStringWithoutHour(diff), 100);
        } else {
            showInfo(R.string.un_seek_able_stream, 1000);
        }
    }

    /**
     * The surface's position becomes the raw finger position minus the grab offset stored on
     * ACTION_DOWN, so the picture follows the finger.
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
     * Fits the surface to the window according to mCurrentSize and stores the result as the base
     * for pinch zoom. The buffer stays at the video's pixel size while the view size changes, so
     * scaling happens when the frame is displayed.
     */
    private void changeSurfaceSize() {
        // get screen size
        double dw = getWindow().getDecorView().getWidth();
        double dh = getWindow().getDecorView().getHeight();
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The decor view can still report the previous orientation's size, so width and height are
        // swapped when they disagree with the configured orientation.
        if (dw > dh && isPortrait || dw < dh && !isPortrait) {
            double d = dw;
            dw = dh;
            dh = d;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            // Before the window is laid out or the video size is known one product is 0, and the
            // method returns without resizing; a later SURFACE_SIZE from the size-change listener
            // or a rotation tries again.
            Lib.log("Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar;
        // density here is the video's aspect ratio, width over height; dar is the window's.
        double density = (double) mVideoWidth / (double) mVideoHeight;
        double dar = dw / dh;

        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                // Best fit keeps the whole picture visible. Example: window 1920×1080 (1.78) and
                // video 1440×1080 (1.33): the window is wider, so width becomes 1080 × 1.33 = 1440
                // and height stays 1080. Horizontal and vertical fit fix one side only and may
                // overflow the other.
                if (dar < density) {
                    dh = dw / density;
                } else {
                    dw = dh * density;
                }
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = dw / density;
                break;
            case SURFACE_FIT_VERTICAL:
                dw = dh * density;
                break;
            case SURFACE_FILL:
                break;
            // The fixed ratios fit a 16:9 or 4:3 box inside the window whatever the video's own
            // shape, so the picture is stretched to that box.
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar) {
                    dh = dw / ar;
                } else {
                    dw = dh * ar;
                }
                break;
            case SURFACE_ORIGINAL:
                // Original uses the video's pixel size, which can be larger than the window.
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }
        // force surface buffer size
        SurfaceView sv = surfaceView;
        SurfaceHolder sh = surfaceHolder;
        FrameLayout video = surfaceFrame;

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
     * Scales the base size from changeSurfaceSize by resizeScale. Example: base 1440×1080 at 1.5
     * gives 2160×1620. The frame switches to match_parent here, while changeSurfaceSize sets it to
     * wrap_content.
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
     * Adds or removes the callback created by startMediaRouterCallback; below Jelly Bean MR1 the
     * router is not used.
     */
    private void mediaRouterAddCallback(boolean add) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        if (mMediaRouter != null) {
            if (add) {
                mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
            } else {
                mMediaRouter.removeCallback(mMediaRouterCallback);
            }
        }
    }

    /**
     * Each start method returns at once when its receiver already exists, so running
     * loadInitializer again does not register twice.
     */
    private void startNetworkStateReceiver() {
        if (netStateReceiver != null) {
            return;
        }

        // With mobile data allowed or a downloaded file there is nothing to guard against, so no
        // receiver is registered; stopNetworkStateReceiver checks the same two conditions.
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

    private void startHeadsetStateReceiver() {
        if (headsetReceiver != null) {
            return;
        }

        if (ConfigurationManager.getHeadsetDetect(getApplicationContext())) {
            IntentFilter filter = new IntentFilter();
            // Highest priority, so this receiver is among the first to get headset broadcasts.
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
        if (hdmiReceiver != null) {
            unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
    }

    private void startMediaRouterCallback() {
        // Checks once whether the selected live-video route already has a presentation display,
        // stopping playback and showing the casting dialog if so, then listens for later changes
        // with a callback that does the same.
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

        if (mMediaRouter == null || mMediaRouterCallback == null) {
            return;
        }

        mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    private void getHardwareSettings() {
        // Runs only on the first-load path of loadInitializer, so the value restored on destroy is
        // the volume from before any swipe.
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            restoreVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    private void restoreHardwareSettings() {
        if (ConfigurationManager.getRestoreHardwareSettings(getApplicationContext())) {
            if (mAudioManager != null) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
            }
        }
    }

    private void saveLatestInfo(long length, long time) {
        if (data == null) {
            return;
        }

        // Both times are stored in whole seconds: 125400 ms becomes "125".
        data.durationTime = Long.toString(length / 1000);
        data.playCurTime = Long.toString(time / 1000);

        // Called from stopAllTimerScheduler, so each stop records the last position of this item.
        cb.addLatestInfo(data);
    }

    /**
     * Joins the start seconds of bookmarks that have one, comma-separated, for example
     * "12,95,300"; an empty list gives an empty string.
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
     * The do/while(false) lets each missing field break out and return null. Parameters are
     * appended with & when drmURL already has a query and with ? otherwise; ext-info is
     * URL-encoded, falling back to the raw text. Mode is "DRM" for downloaded files and
     * "STREAMING" otherwise.
     */
    private String makeDRMURL(ZonePlayerData data) {
        String drmAuthUrl = null;

        do {
            if (data == null) break;
            if (!StringUtil.isNotBlank(data.userID)) break;
            if (!StringUtil.isNotBlank(data.drmURL)) break;

            String separator = data.drmURL.contains("?") ? "&" : "?";
            String extInfo = "";
            if (StringUtil.isNotBlank(data.extInfo)) {
                try {
                    extInfo = URLEncoder.encode(data.extInfo, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    extInfo = data.extInfo;
                }
            }

            drmAuthUrl = data.drmURL + separator +
                    "site-id" + "=" + data.siteID + "&" +
                    "user-id" + "=" + data.userID + "&" +
                    "ext-info" + "=" + extInfo + "&" +
                    "device-info" + "=" + Lib.getAndroidID(getApplicationContext()) + "&" +
                    "status" + "=1&" +
                    "mode" + "=" + (mLocalPlay ? "DRM" : "STREAMING");
        } while (false);
        return drmAuthUrl;
    }

    private void parseAuthPlainResponse(String result) {
        // Only a reply of exactly "0" after trimming means refusal; any other text is ignored.
        if (result != null && result.trim().equals("0")) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    toast(getResources().getString(R.string.toast_fail_auth_user));
                }
            });
            finishActivity();
        }
    }

	/**
	 * 학습 시간 타이머 태스크 (단위 1초)
	 */
	private class TimesTimerTask extends TimerTask {
		/**
		 * Runs every second on the timer thread. Study time grows only while playing and not
		 * paused or finished. With max time on, mMaxTime follows the furthest position reached: at
		 * mMaxTime 60000 and position 61000 it becomes 61000, so forward seeks can reach what has
		 * been watched.
		 */
		@Override
		public void run() {
			if (mPlaying && !mFinished && !mPaused) {
				mStudyTime++;
			}
			if (mUseMaxTime && !mFinished && !mPaused) {
				long currentTime = player.getCurrentPosition();
				if (currentTime > mMaxTime) {
					mMaxTime = currentTime;
				}
			}
		}
	}

	/**
	 * 응답 데이터 파싱
	 *
	 * @param response JSON
	 */
	private void parseAuthResponse(JSONObject response) {
		if (response != null) {
			try {
				// A reply without a code is treated as "1", which causes no action; only code "0"
				// toasts its message, or the default failure text, and finishes.
				String code = "1";

				if (response.has("code")) {
					code = response.getString("code");
				}
				final String message = response.has("message") ? response.getString("message")
						: getResources().getString(R.string.toast_fail_auth_user);

				if (StringUtil.equals(code, "0")) {
					mAsyncTaskHandler.post(new Runnable() {
						public void run() {
							toast(message);
						}
					});
					finishActivity();
				}
			} catch (JSONException e) {
				Lib.log("auth response json fail: " + response.toString());
			}
		}
	}

	/**
	 * 응답 데이터 파싱 (Plain...)
	 *
	 * @param response Plain String
	 */
	private void parseDRMPlainResponse(String response) {
		// Only the plain reply "0" shows the DRM error dialog.
		if (StringUtil.equals(response, "0")) {
			mAsyncTaskHandler.post(new Runnable() {
				public void run() {
					dialogDRMError(null);
				}
			});
		}
	}

	/**
	 * 응답 데이터 파싱 (DRM)
	 *
	 * @param response JSON
	 */
	private void parseDRMResponse(JSONObject response) {
		// Code "0" stops playback and shows the server's message; a JSON error shows the default
		// DRM message; other codes are ignored.
		if (response != null) {
			try {
				String code = null;
				String message = null;

				if (response.has("code")) {
					code = response.getString("code");
				}
				if (response.has("message")) {
					message = response.getString("message");
				}

				if (StringUtil.equals(code, "0")) {
					if (player != null) {
						if (player.isPlaying()) {
							player.stop();
						}
					}
					dialogDRMError(message);
				}
			} catch (JSONException e) {
				dialogDRMError(null);
			}
		}
	}

	private boolean parseLMSResponse(String response) {
		if (StringUtil.isNotBlank(response)) {
			try {
				JSONObject json = new JSONObject(response);
				String code = null;
				if (json.has("code")) {
					code = json.getString("code");
				}
				// Only code "1" counts as accepted; a missing or other code, a blank reply or
				// invalid JSON all give false.
				if (StringUtil.equals(code, "1")) {
					return true;
				} else {
					return false;
				}
			} catch (JSONException e) {
				return false;
			}
		}
		return false;
	}

	private void saveLMSInfoToLocalDB(long duration, long currentTime, long studyTime, long progress) {
		// Only downloaded files with a file ID are saved, and arguments are seconds. Example: 150
		// of 600 gives 25 percent. The progress value is stored only when max time is in use,
		// otherwise null. A duration of 0 makes the division non-finite, which Java casts to 0 for
		// NaN and to Integer.MAX_VALUE for infinity.
		if (mLocalPlay && StringUtil.isNotBlank(data.fileID)) {
			int percent = (int) (((float) currentTime / (float) duration) * 100);
			if (mUseMaxTime) {
				cb.saveStudyProgress(data.fileID, Long.toString(currentTime), Long.toString(studyTime), Long.toString(progress), percent);
			} else {
				cb.saveStudyProgress(data.fileID, Long.toString(currentTime), Long.toString(studyTime), null, percent);
			}
		}
	}

	/**
	 * 모든 타이머 종료
	 */
	private void stopAllTimerScheduler(final String mode) {
		// 현재 재생시간을 저장합니다.
		final long duration = player.getDuration();
		// The position is read before any timer stops and stored in seconds as pause progress; the
		// resume path and the quality switch prepare from it. mode is "close" for pauses and item
		// changes and "end" at the end of playback.
		final long currentTime = player.getCurrentPosition();

		ConfigurationManager.setPauseProgress(getApplicationContext(), currentTime / 1000);

		// 종료시 한번만 보냅니다.
		startSingleLMSSend(mode, duration, currentTime);
		// The final report is sent at most once per stop cycle; see mLastLMSSend.
		saveLatestInfo(duration, currentTime);

		// 타이머를 관리합니다.
		stopLMSSend();
		stopDRMSend();
		stopStudyTimer();

		// 재생 자막 타이머 종료
		cancelScheduleSubtitle();

		// 재생 알림음 종료
		cancelSchedulePlayAlert();

		// 캡쳐 검사 타이머
		stopDetectCaptureTimer();
	}

	/**
	 * 캡쳐 검사 타이머 시작
	 */
	private void startDetectCaptureTimer() {
		// Skipped when capture is allowed; otherwise one timer checks first after 3 s and then
		// every 3 s.
		if (ConfigurationManager.getAllowCapture(getApplicationContext())) {
			// 캡쳐 기기, 화면 미러링 허용이면 검사하지 않습니다.
			return;
		}
		if (timerDetectCapture == null) {
			timerDetectCapture = new Timer();
			timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
		}
	}

	private class DetectCaptureTask extends TimerTask {
		/**
		 * Package names checked on every tick; a running match pauses playback and shows the
		 * capture dialog.
		 */
		private final String[] detectProcess = {
				"com.rsupport",
				"com.ahranta.android.scrd.m",
				"com.samsung.smartviewad",
				"com.samsung.smartview",
		};

		@Override
		public void run() {
			// After the dialog has been shown once the timer cancels itself.
			if (isViewCaptureAlert) {
				stopDetectCaptureTimer();
				return;
			}

			for (String p : detectProcess) {
				if (Lib.isRunningProcess(getApplicationContext(), p)) {
					// Pause and dialog are posted to the main thread; if several names match in
					// one tick, dialogCaptureDetect's flag keeps it to one dialog.
					mAsyncTaskHandler.post(new Runnable() {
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
	 * 캡쳐 검사 타이머 종료
	 */
	private void stopDetectCaptureTimer() {
		if (timerDetectCapture != null) {
			timerDetectCapture.cancel();
			timerDetectCapture = null;
		}
	}

	/**
	 * 학습 통계 타이머 실행
	 */
	private void startStudyTimer() {
		// mPlaying is set so the first tick counts; a running timer is kept, so study time never
		// advances twice per second.
		mPlaying = true;
		if (timerTimes == null) {
			timerTimes = new Timer();
			timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
		}
	}

	/**
	 * 학습 통계 타이머 종료
	 */
	private void stopStudyTimer() {
		if (timerTimes != null) {
			timerTimes.cancel();
			timerTimes = null;
		}
	}

	/**
	 * LMS 정보 전송 타이머 실행
	 * 
	 * @param interval 전송 간격 (초)
	 */
	private void startLMSSend(long delay, long interval) {
		// Both values are seconds, and interval 0 means no periodic reports. An existing timer is
		// cancelled first so preparing again does not stack timers. Intervals under 10 become 10:
		// lmsTime "5" from PREPARED gives a first report at 5 s and then one every 10 s.
		if (interval == 0) {
			return;
		}

		if (timerLMS != null) {
			timerLMS.cancel();
			timerLMS = null;
		}
		if (timerLMS == null) {
			timerLMS = new Timer();

			// 간격 설정 단위를 초 -> 밀리초. 최소 10초
			interval = (interval < 10) ? 10 : interval;
			timerLMS.schedule(new LMSTimerTask2(), delay * 1000, interval * 1000);
		}
	}

	/**
	 * LMS 정보 전송 타이머 종료
	 */
	private void stopLMSSend() {
		if (timerLMS != null) {
			timerLMS.cancel();
			timerLMS = null;
		}
	}

	/**
	 * DRM 정보 전송 타이머 실행
	 *
	 * @param interval 전송 간격 (초)
	 */
	private void startDRMSend(long delay, long interval) {
		// Seconds again. Interval 0 makes a single check after the delay; otherwise checks repeat
		// at least every 10 s. Example: PREPARED passes delay 5 with drmTime "30", so checks run
		// at 5 s, 35 s, 65 s and on.
		timerDRM = new Timer();

		// 최소 10초 간격으로 지정
		if (interval == 0) {
			// 한번만
			timerDRM.schedule(new DRMTimerTask(), delay * 1000);
		} else {
			// 반복 전송
			interval = (interval < 10) ? 10 : interval;
			timerDRM.schedule(new DRMTimerTask(), delay * 1000, interval * 1000);
		}
	}

	/**
	 * DRM 정보 전송 타이머 종료
	 */
	private void stopDRMSend() {
		if (timerDRM != null) {
			timerDRM.cancel();
			timerDRM = null;
		}
	}

	/** 오프라인으로 LMS 데이터 저장 */
	private void saveLmsData(final long duration, final long currentTime, final String mode) {
		// Stores a report in the local LMS table on a background thread: lmsID -1, times in
		// seconds, progress from mMaxTime, the rate counters, bookmarks, quality and subtitle
		// titles, and a local time stamp. The rate counters are zeroed afterwards, as after a
		// network report, so each report carries only the time since the previous one.
		new Thread(new Runnable() {
			@Override
			public final void run() {
				LMSDTO dto = new LMSDTO();
				dto.setLmsID(-1);
				dto.setPlayMode(mode);
				dto.setSiteId(data.siteID);
				dto.setUserId(data.userID);
				dto.setCourseId(data.courseID);
				dto.setLectureId(data.lectureID);
				dto.setLmsUrl(data.lmsURL);
				dto.setLmsTime(data.lmsTime);
				dto.setExtInfo(data.extInfo);
				dto.setDurationTime((int)(duration / 1000));
				dto.setCurrentTime((int)(currentTime / 1000));
				dto.setProgressTime((int)(mMaxTime / 1000));
				dto.setNormalTime(getNormalTime());
				dto.setRateTime(getRateTime());
				dto.setBookmarkList(makeBookmarkList());
				dto.setRate(String.valueOf(1.0));
				dto.setVideoQuality(data.arrayListMrl.get(videoQualityIndex).title);
				dto.setSubtitlesTitle(mSubtitlesAdapter.getItem(data.subtitlesIndex));
				dto.setDeviceInfo(Lib.getDeviceUUID(getApplicationContext()));
				dto.setEndTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

				// LMS 전송 시 초기화
				if (data != null) {
					data.mNormalTime = 0;
					data.mRateTime = 0;
				}

				if (ConfigurationManager.getDebug(getApplicationContext())) {
					Lib.log(dto.toString());
				}

				// 저장
				final int ret = LMSDBHelper.with(getApplicationContext()).insert(dto);

				if (ConfigurationManager.getDebug(getApplicationContext())) {
					mAsyncTaskHandler.post(new Runnable() {
						@Override
						public void run() {
							Lib.toaster(getApplicationContext(), "LMSDBHelper.insert: " + ret);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 단일 LMS 정보를 전송합니다. (학습완료)
	 */
	private void startSingleLMSSend(final String mode, final long duration, final long currentTime) {
		// The flag is set before any work, so later stop paths in the same cycle send nothing.
		// Offline with a downloaded file, the report is only stored locally. Otherwise a
		// background thread saves local progress and then, if an LMS URL exists, sends the report.
		if (mLastLMSSend) {
			return;
		}
		if (data == null) {
			return;
		}

		mLastLMSSend = true;

		if (! Lib.isNetworkAvailable(getApplicationContext())) {
			if (isDownloadPlay()) {
				// 오프라인 재생 화면에서는 네트워크가 끊어졌을 때 동기화 없이 로컬 DB에 저장만 해둡니다.
				saveLmsData(duration, currentTime, mode);
				return;
			}
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// 로컬 DB에 저장
				saveLMSInfoToLocalDB(duration / 1000, currentTime / 1000, mStudyTime, mMaxTime / 1000);

				// 서버에 전송
				if (data == null || StringUtil.isBlank(data.lmsURL)) {
					return;
				}

				// The same parameter set LMSTimerTask2 builds, with the given mode; text values
				// are URL-encoded here before HttpUtility receives them.
				HashMap<String, String> paramMap = new HashMap<>();
				try {
					paramMap.put("mode", mode);
					paramMap.put("site-id", data.siteID);
					paramMap.put("user-id", data.userID);

					paramMap.put(
							"ext-info",
							URLEncoder.encode(
									(StringUtil.isNotBlank(data.extInfo)) ? data.extInfo : "",
									"UTF-8"));

					paramMap.put("time-stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					paramMap.put("duration-time", String.valueOf(duration / 1000));
					paramMap.put("play-cur-time", String.valueOf(currentTime / 1000));
					paramMap.put("normal-time", String.valueOf(getNormalTime()));
					paramMap.put("rate-time", String.valueOf(getRateTime()));
					paramMap.put("bookmark-list", URLEncoder.encode(makeBookmarkList(), "UTF-8"));
					paramMap.put("rate", URLEncoder.encode(String.valueOf(1.0), "UTF-8"));

					if (StringUtil.isNotBlank(data.arrayListMrl.get(videoQualityIndex).title)) {
						paramMap.put("video-quality",
								URLEncoder.encode(data.arrayListMrl.get(videoQualityIndex).title, "UTF-8"));
					} else {
						paramMap.put("video-quality", "");
					}
					if (StringUtil.isNotBlank(mSubtitlesAdapter.getItem(data.subtitlesIndex))) {
						paramMap.put("subtitles-title",
								URLEncoder.encode(mSubtitlesAdapter.getItem(data.subtitlesIndex), "UTF-8"));
					} else {
						paramMap.put("subtitles-title", "");
					}

					paramMap.put("device-info", Lib.getDeviceUUID(getApplicationContext()));
					paramMap.put("device-model", Lib.getModelName());
					paramMap.put("device-os", "Android");
					paramMap.put("os-version", Lib.getOsName());
					paramMap.put("app-version", Lib.getAppVersionName(getApplicationContext()));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// LMS 전송 시 초기화
				if (data != null) {
					data.mNormalTime = 0;
					data.mRateTime = 0;
				}

				// lmsTime also switches retries: above 30 seconds up to five attempts are made,
				// otherwise one attempt whose reply is not checked. Example "60": five tries
				// unless one returns code "1".
				int lmsTime = 0;
				try {
					lmsTime = Integer.parseInt(data.lmsTime);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				// LMS 전송 성공 여부
				boolean success = false;

				// 최대 5번 시도
				if (lmsTime > 30) {
					// 응답이 성공일 때까지 최대 5번 반복
					for (int i = 0; i < 5; i++) {
						OkHttpResponse res = HttpUtility.getInstance().get2(data.lmsURL, null, paramMap);
						if (res != null && res.getHttpResponseBody() != null) {
							String response = new String(res.getHttpResponseBody());

							if (ConfigurationManager.getDebug(getApplicationContext())) {
								mAsyncTaskHandler.post(new Runnable() {
									@Override
									public void run() {
										Lib.log(paramMap.toString() + "\nresponse: " + response);
										Lib.toaster(getApplicationContext(), paramMap.toString() + "\nresponse: " + response);
									}
								});
							}
							// 성공여부 확인
							success = parseLMSResponse(response);
							if (success) {
								return;
							} else {
								// 마지막 전송은 문제가 생길 경우 1초 후 재전송
								try {
									// The one-second pause follows only a reply that was not
									// accepted; an attempt without a reply body moves straight to
									// the next try.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} else {
					// LMS 시간이 30 이하일 때는 한번만 전송
					OkHttpResponse res = HttpUtility.getInstance().get2(data.lmsURL, null, paramMap);
					if (res != null && res.getHttpResponseBody() != null) {
						String response = new String(res.getHttpResponseBody());
						if (ConfigurationManager.getDebug(getApplicationContext())) {
							mAsyncTaskHandler.post(new Runnable() {
								@Override
								public void run() {
									Lib.log(paramMap.toString() + "\nresponse: " + response);
									Lib.toaster(getApplicationContext(), paramMap.toString() + "\nresponse: " + response);
								}
							});
						}
					}
				}
			}
		}).start();
	}

	/**
	 * 재생 완료 다이얼로그 출력
	 */
	private void dialogFinishDialog() {
		// Each dialog* method returns when the activity is finishing, so no dialog is started for
		// an activity that is going away, and stores the dialog in the dialog field for onPause to
		// dismiss.
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(2, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	/**
	 * 재생 이어보기 다이얼로그 출력
	 * 
	 * @param value 이어보기 시간
	 */
	private void dialogPlayContinue(String value) {
		if (isFinishing()) {
			return;
		}
		// value is the saved position already formatted as time text.
		isViewDialog = true;
		dialog = PlayerDialog.getInstance(5, 0, String.format(getResources().getString(R.string.dialog_message_continue_yes_no), value),
				this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	/**
	 * 재생 에러 다이얼로그 출력
	 */
	private void dialogError(int message) {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(4, message, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	/**
	 * 재생 에러 다이얼로그 출력
	 */
	private void dialogError(int type, String message) {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(4, type, message, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	/**
	 * 재생 에러 다이얼로그 출력 - 네트워크 오류 다이얼로그
	 */
	private void dialogNetworkWarning() {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(1, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	/**
	 * 네트워크 상태 변경 다이얼로그 출력
	 */
	private void dialogNetworkChangeAlert() {
		if (isFinishing()) {
			return;
		}
		
		// Only one network-change dialog at a time; onDialog type 7 clears the flag.
		if (!mNetworkChangeAlert) {
			dialog = PlayerDialog.getInstance(7, this);
			dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
			mNetworkChangeAlert = true;
		}
	}

	/**
	 * 미디어 로딩 에러 다이얼로그 출력
	 */
	private void dialogMediaError() {
		if (isFinishing()) {
			return;
		}
		dialog = PlayerDialog.getInstance(9, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	/**
	 * 미러캐스트 검출 다이얼로그 출력
	 */
	private void dialogMiracastDetect() {
		// The flag is set below and not cleared anywhere in this class, so the casting dialog
		// appears at most once per activity, and PREPARED handling stays blocked after it.
		if (isViewMiracastAlert) {
			return;
		}

		if (isFinishing()) {
			return;
		}

		pausePlay();
		dialog = PlayerDialog.getInstance(12, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		isViewMiracastAlert = true;
	}

	/**
	 * 캡쳐 검출 다이얼로그 출력
	 */
	private void dialogCaptureDetect() {
		// Likewise set once and not cleared in this class.
		if (isViewCaptureAlert) {
			return;
		}

		if (isFinishing()) {
			return;
		}

		pausePlay();
		dialog = PlayerDialog.getInstance(26, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		isViewCaptureAlert = true;
	}

	/**
	 * Adds 0.4 seconds to both counters every 400 ms of playback; the reports send them as whole
	 * seconds and then reset them.
	 */
	private class RateTimerTask extends TimerTask {
		@Override
		public void run() {
			if (mPlaying && !mFinished && !mPaused) {
				data.mNormalTime += UNIT_RATE_TIME;
				data.mRateTime += UNIT_RATE_TIME;
			}
		}
	}

	private void dialogDRMError(String msg) {
		if (isFinishing())
			return;

		// Pausing first and stopping the DRM timer after the dialog keeps further checks from
		// raising more dialogs.
		pausePlay();

		if (StringUtil.isNotBlank(msg)) {
			dialog = PlayerDialog.getInstance(21, 0, msg, this);
		} else {
			dialog = PlayerDialog.getInstance(21, 0, getResources().getString(R.string.dialog_message_drm_error), this);
		}
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

		stopDRMSend();
	}

	private void dialogEndReached() {
		// Clears mLastLMSSend so an "end" report is sent even after an earlier "close", and does
		// so before the finishing check. The dialog's second argument is 1 when a next item
		// exists, matching onDialog's result 0, which loads the next item.
		mLastLMSSend = false;
		stopAllTimerScheduler("end");

		if (isFinishing())
			return;

		if (!mPlayCompleteDialog) {
			if (StringUtil.isNotBlank(data.nextData)) {
				dialog = PlayerDialog.getInstance(3, 1, this);
			} else {
				dialog = PlayerDialog.getInstance(3, 0, this);
			}
			dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");

			mPlayCompleteDialog = true;
		}
	}

	private void dialogUpdateAlert() {
		if (isFinishing())
			return;

		dialog = PlayerDialog.getInstance(8, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogDecoderSetting() {
		if (isFinishing())
			return;

		SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener).show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}

	// 화질방향
	private void dialogVideoQualitySetting() {
		if (isFinishing())
			return;

		// The current quality index preselects the list entry.
		SingleChoiceDialog.getInstance(1, videoQualityIndex, data.arrayListMrl, videoQualityListener).show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}
	// 시간제한
	void dialogUseTimeLimit(String msg){
		if (isFinishing()){
			return;
		}
		pausePlay();
		if (StringUtil.isBlank(msg)){
			msg = getString(R.string.dialog_use_time_limit);
		}
		dialog = PlayerDialog.getInstance(43, -1, msg, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
	}

	private void dialogSkipSetting() {
		if (isFinishing())
			return;
		EditTextDialog.getInstance(2, mSkipSettingListener).show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
	}

	private void dialogRotationSetting() {
		if (isFinishing())
			return;

		SingleChoiceDialog.getInstance(2, ConfigurationManager.getRotation(getApplicationContext()), mRotationSettingListener).show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}

	/**
	 * 화면방향 설정
	 * @param which 설정값
	 */
	private void setRotation(int which) {
		// Values other than 0, 1 and 2 leave the orientation unchanged.
		switch (which) {
			// 자동보기
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
			// 가로보기
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			// 세로보기
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			default:
				break;
		}
	}

	private void initList(ArrayList<BookmarkData> bookmarkList, ArrayList<IndexData> indexList) {
		// Rebuilds the popup list from the given bookmarks; add may refuse an entry, as in
		// addBookmark.
		mBookmarkSimpleList.clear();

		if (bookmarkList.size() > 0) {
			for (BookmarkData b : bookmarkList) {
				try {
					mBookmarkSimpleList.add(b);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void addBookmark() {
		// At most 20 bookmarks. The time is truncated to whole seconds, so position 95400 becomes
		// "95". The bookmark goes to the popup list, the shared data and, for downloaded files,
		// the database row keyed by data.fileID.
		if (mBookmarkSimpleList.size() == 20) {
			toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
			return;
		}

		long curr = player.getCurrentPosition();

		BookmarkData bookmarkData = new BookmarkData();
		bookmarkData.title = getResources().getString(R.string.bookmark);
		bookmarkData.startTime = Long.toString(curr / 1000);
		bookmarkData.flag = "1";

		// add returns false when the bookmark is already present, and then nothing is saved to the
		// data or the database.
		if (mBookmarkSimpleList.add(bookmarkData)) {
			if (data != null) {
				data.arrayListBookmark.add(bookmarkData);
			}
			toast(getResources().getString(R.string.toast_message_add_bookmark));

			if (mLocalPlay) {
				try {
					cb.addBookmarkData(Integer.parseInt(data.fileID), bookmarkData);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			mBookmarkAdapter.notifyDataSetChanged();
		} else {
			toast(getResources().getString(R.string.toast_message_already_bookmark));
		}
	}

	private void deleteBookmark(int position, BookmarkData bitem) {
		// Removes the bookmark from the shared data, the popup list and, for downloaded files, the
		// database.
		if (data != null) {
			data.arrayListBookmark.remove(bitem);
		}
		mBookmarkSimpleList.remove(bitem);

		if (mLocalPlay) {
			try {
				cb.deleteBookmarkData(Integer.parseInt(data.fileID), bitem);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		mBookmarkAdapter.notifyDataSetChanged();

	}

	private void toggleShowMoreMenu() {
		if (mPwMoreMenu != null) {
			if (mPwMoreMenu.isShowing()) {
				mPwMoreMenu.dismiss();
			} else {
				mPwMoreMenu.showAsDropDown(mMore);
			}
		}
	}

	private void toggleShowBookmarkPopup() {
		if (mPwBookmark != null) {
			if (mPwBookmark.isShowing()) {
				mPwBookmark.dismiss();
			} else {
				mPwBookmark.showAtLocation(mBookmarkList, Gravity.CENTER, 0, 0);
			}
		}
	}

	private void toggleQuizGyoanPopup() {
		if (pwQuizGyoan != null) {
			if (pwQuizGyoan.isShowing()) {
				pwQuizGyoan.dismiss();
			} else {
				pwQuizGyoan.showAtLocation(quizGyoanView, Gravity.CENTER, 0, 0);
			}
		}
	}

	private void resumePlay() {
		// Does nothing when already playing; mPaused is left untouched.
		if ((player != null) && !player.isPlaying()) {
			mPlaying = true;

			player.start();

			mAsyncTaskHandler.post(new Runnable() {
				public void run() {
					stopLoadingAnimation();
					mPlayPause.setImageResource(R.drawable.ic_pause);
				}
			});
		}
	}

	private void pausePlay() {
		// Does nothing when not playing; mPaused is left untouched, so only the mPlaying-based
		// counters stop.
		if ((player != null) && player.isPlaying()) {
			mPlaying = false;

			player.pause();

			mAsyncTaskHandler.post(new Runnable() {
				public void run() {
					mPlayPause.setImageResource(R.drawable.ic_play);
				}
			});
		}
	}

	private void fastRewind() {
		// Example: a 10 s skip at position 5000 gives -5000, clamped to 0.
		long time = player.getCurrentPosition() - mSkipTime * 1000;
		time = (time < 0) ? 0 : time;
		seekTo(time);
		setOverlayProgress();
		mTime.setText(Lib.millisToString(time));
	}

	private void fastForward() {
		// Forward jumps obey max time; jumps past the end are clamped by seekTo to ten seconds
		// before it.
		long time = player.getCurrentPosition() + mSkipTime * 1000;

		if (mUseMaxTime && (time > mMaxTime)) {
			seekTo(mMaxTime);
			toast(getResources().getString(R.string.toast_cannot_over_max_time));
		} else {
			seekTo(time);
			setOverlayProgress();
			mTime.setText(Lib.millisToString(time));
		}
	}

	private void updateStore() {
		finishActivity();
		// url_play_store followed by this package name opens the app's own store listing.
		Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	private void setMaxTime(String maxTime) {
		mUseMaxTime = true;

		try {
			// progressTime is in seconds, so "300" gives 300000 ms. Non-numeric text gives 0,
			// which with mUseMaxTime on holds every forward seek at 0 until TimesTimerTask moves
			// the limit along with playback.
			mMaxTime = Long.parseLong(maxTime) * 1000;
		} catch (NumberFormatException e) {
			mMaxTime = 0;
		}
	}

	private void notUseMaxTime() {
		mUseMaxTime = false;
	}

	private void toast(String msg) {
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}

		mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	private void setPlayReady(String path) {
		// reset returns the player to its idle state so a new data source can be set; prepareAsync
		// returns at once and the prepared or error listener continues. Every request carries a
		// "player" header, and an IOException from setDataSource is reported as PREPARED_ERROR.
		Uri videoUri = Uri.parse(path);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("player", "zoneplayer");

		try {
			player.reset();
			player.setDataSource(getApplicationContext(), videoUri, headers);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			playerHandler.sendEmptyMessage(PREPARED_ERROR);
		}

		// Subtitles load even when setting the source failed; the error is shown by PREPARED_ERROR.
		setSubtitlesBundles2();
	}

	public String parseEncodedURL(String url) {
		// Percent-encodes the URL while leaving the listed characters untouched, including % and
		// the usual delimiters, so already-encoded parts and the URL's structure survive; a space
		// becomes %20.
		String escaped = "@#&=*+-_.,:!?()/~'%";
		return Uri.encode(url, escaped);
	}

	private int getNormalTime() {
		// Truncates the float counter to whole seconds: 10.8 becomes 10.
		return (int) data.mNormalTime;
	}

	private int getRateTime() {
		return (int) data.mRateTime;
	}

	private void startRateTimer() {
		// Stops any running timer first, so each prepare runs one fresh timer.
		stopRateTimer();

		if (mTimerRateTime == null) {
			mTimerRateTime = new Timer();
			mTimerRateTime.schedule(new RateTimerTask(), PERIOD_RATE_TIME, PERIOD_RATE_TIME);
		}
	}

	private void stopRateTimer() {
		if (mTimerRateTime != null) {
			mTimerRateTime.cancel();
			mTimerRateTime = null;
		}
	}

	/**
	 * 시간 제한 체크
	 * @return 시간 제한 체크 결과
	 */
	boolean isUseTimeLimit() {
		// limitUseTime is in minutes and mStudyTime in seconds. Example: limit 30 and 1860 seconds
		// is 31 minutes, so true; a limit of 0 or less disables the check.
		return (data.limitUseTime > 0) && (data.limitUseTime < (mStudyTime / 60f));
	}

	public void setSubtitlesBundles2() {
		// Subtitles are loaded on the pool executor, apart from the player's own prepare.
		new SubtitlesInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private String getMediaInfo() {
		return player.getVideoWidth() + " x " + player.getVideoHeight();
	}

	private String getPlayerInfo() {
		return Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ";
	}

	// 화질방향
	private void setContentsByVideoQuality(MrlData mrlData) {
		// The new source starts from the pause progress the quality listener saved, in seconds.
		mCurrentSourceURL = parseEncodedURL(mrlData.url);
		long pauseProgress = ConfigurationManager.getPauseProgress(getApplicationContext());
		preparePlayBack(mCurrentSourceURL, Long.toString(pauseProgress));
	}

	/**
	 * Applies the static data to the screen and starts preparing. It runs on AsyncTask threads, so
	 * view changes are posted. showDialog true asks whether to continue from data.playCurTime;
	 * false, used when returning from the popup, continues without asking.
	 */
	void setZonePlayerData(boolean showDialog) {
		// An out-of-range default_mrl falls back to the first source.
		if (data.default_mrl >= 0 && data.default_mrl < data.arrayListMrl.size()) {
			videoQualityIndex = data.default_mrl;
		} else {
			videoQualityIndex = 0;
		}

		mLocalPlay = isDownloadPlay();
		// rateOff is set to "1" for every item.
		data.rateOff = "1";
		if (StringUtil.isNotBlank(data.prevData)) {
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					mSkipPrev.setVisibility(View.VISIBLE);
				}
			});
		} else {
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					mSkipPrev.setVisibility(View.INVISIBLE);
				}
			});
		}
		if (StringUtil.isNotBlank(data.nextData)) {
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					mSkipNext.setVisibility(View.VISIBLE);
				}
			});
		} else {
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					mSkipNext.setVisibility(View.INVISIBLE);
				}
			});
		}

		mAsyncTaskHandler.post(new Runnable() {
			public void run() {
				if (StringUtil.isNotBlank(data.playTitle)) {
					mTitle.setText(data.playTitle);
				}
				if (StringUtil.equals(data.bookmarkOff, "1")) {
					mOverlayControllerLeft.setVisibility(View.INVISIBLE);
				}

				tvVideoQuality.setText(data.arrayListMrl.get(videoQualityIndex).title);
			}
		});

		mCurrentSourceURL = parseEncodedURL(data.arrayListMrl.get(videoQualityIndex).url);

		// 요구 버전보다 낮으면 업데이트 안내
		if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
			dialogUpdateAlert();
		} else {
			// Study time resumes from data.studyTime in seconds; blank or invalid text starts at
			// 0.
			if (StringUtil.isNotBlank(data.studyTime)) {
				try {
					mStudyTime = Long.parseLong(data.studyTime);
				} catch (NumberFormatException e) {
					mStudyTime = 0;
				}
			} else {
				mStudyTime = 0;
			}

			if (StringUtil.isNotBlank(data.progressTime)) {
				setMaxTime(data.progressTime);
			} else {
				notUseMaxTime();
			}

			// A saved position other than blank or "0" prompts to continue; otherwise playback
			// starts from the beginning.
			if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
				if (showDialog) {
					long startTime = 0;
					try {
						startTime = Long.parseLong(data.playCurTime);
					} catch (NumberFormatException ignore) {
					}
					dialogPlayContinue(Lib.millisToString(startTime * 1000));
				} else {
					preparePlayBack(mCurrentSourceURL, data.playCurTime);
				}
			} else {
				preparePlayBack(mCurrentSourceURL, data.playCurTime);
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The quiz/gyoan button shows when either link exists, and inside its popup
					// only rows with a link are visible.
					if (StringUtil.isNotBlank(data.quizUrl) || StringUtil.isNotBlank(data.gyoanUrl)) {
						quizGyoanView.setVisibility(View.VISIBLE);
						if (StringUtil.isNotBlank(data.quizUrl)) {
							quizGyoanLayout.findViewById(R.id.tv_quiz).setVisibility(View.VISIBLE);
						} else {
							quizGyoanLayout.findViewById(R.id.tv_quiz).setVisibility(View.GONE);
						}
						if (StringUtil.isNotBlank(data.gyoanUrl)) {
							quizGyoanLayout.findViewById(R.id.tv_gyoan).setVisibility(View.VISIBLE);
						} else {
							quizGyoanLayout.findViewById(R.id.tv_gyoan).setVisibility(View.GONE);
						}
					} else {
						quizGyoanView.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * 화면 밝기 창  보여줌
	 */
	private void showBrightnessDialog(int percent, int delay) {
		// Built once and reused. It closes through FADE_OUT_INFO after delay ms; the touch handler
		// passes 100, so it disappears shortly after the last move.
		if (mBrightnessDialog == null) {
			View verticalView = LayoutInflater.from(MediaPlayerActivity.this)
					.inflate(R.layout.dialog_brightness, null);

			mDialogBrightnessImageView = verticalView.findViewById(R.id.brightness_image_tip);
			mDialogBrightnessTextView = verticalView.findViewById(R.id.tv_brightness);
			mDialogBrightnessProgressBar = verticalView.findViewById(R.id.brightness_progressbar);

			mBrightnessDialog = createDialogWithView(verticalView);
		}

		if (!mBrightnessDialog.isShowing()) {
			mBrightnessDialog.show();
		}

		if (percent > 100) {
			percent = 100;
		} else if (percent < 0) {
			percent = 0;
		}
		mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);
		mDialogBrightnessTextView.setText(percent + "%");
		mDialogBrightnessProgressBar.setProgress(percent);

		// 일정 시간 후 밝기 창 닫기 메시지
		playerHandler.removeMessages(FADE_OUT_INFO);
		playerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, delay);
	}

    /**
     * Initializes on a pool thread after a one-second wait. For ACTION_VIEW it parses the intent
     * on a first load, or on the resume path prepares the current source from the saved pause
     * progress. For the return-from-popup action it reuses the static data without the continue
     * prompt and exempts the first seek from the end clamp. Other actions do nothing.
     */
    private class InitializeAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mPaused) {
                startLoadingAnimation();
            }
            // Cleared so nothing uses the previous source while initialization runs.
            mCurrentSourceURL = null;
        }

        @Override
        protected String doInBackground(String... url) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (getIntent().getAction() != null && getIntent().getAction().equals(android.content.Intent.ACTION_VIEW)) {
                if (!mPaused) {
                    // data is replaced only on a first load; a null result leaves the screen
                    // without a source.
                    data = initData();
                    if (data != null) {
                        setZonePlayerData(true);
                    }
                } else {
                    if (data != null) {
                        mCurrentSourceURL = parseEncodedURL(data.arrayListMrl.get(videoQualityIndex).url);
                        preparePlayBack(mCurrentSourceURL,
                                String.valueOf(ConfigurationManager.getPauseProgress(getApplicationContext())));
                    }
                }
            } else if (getIntent().getAction() != null && getIntent().getAction().equals(PopupPlayerView.ACTION_RETURN_FROM_POPUP)) {
                if (MediaPlayerActivity.data != null) {
                    //return from popup
                    mReturnToPopup = true;
                    setZonePlayerData(false);
                }
            }
            return null;
        }
    }

    /**
     * Loads the previous or next item. The UI-thread step resets state, stops and resets the
     * player and clears the seek bar selection; the background step asks the parser for the
     * neighbour through infoURL and the current data's nextData or prevData, then applies it like
     * a first load, including the continue prompt.
     */
    private class RequestContentsAsyncTask extends AsyncTask<Void, Void, Void> {
        private boolean isRequestNext;

        RequestContentsAsyncTask(boolean isRequestNext) {
            this.isRequestNext = isRequestNext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            initVariables();
            startLoadingAnimation();

            mPrepared = false;
            if (player != null) {
                player.stop();
                player.reset();
            }
            if (mSeekBar != null) {
                mSeekBar.resetSelectedValues();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The neighbour key is read from the old data before the field is overwritten; a null
            // result leaves data null.
            data = new IntentDataParser(getApplicationContext())
                    .parseRequestContents(infoURL, isRequestNext ? data.nextData : data.prevData);

            if (data != null) {
                if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
                    dialogUpdateAlert();
                    return null;
                }

                setZonePlayerData(true);
            }
            return null;
        }
    }

    /**
     * Builds the usable subtitle list on a pool thread. Downloaded files keep entries with a local
     * path; streamed items download each URL to a cache file and keep those whose download returns
     * 0. Kept entries are renumbered from 0, so with three URLs where the second fails the IDs
     * become 0 and 1. The data's list is then replaced in place.
     */
    private class SubtitlesInitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSubtitlesView != null)
                        mSubtitlesView.setText("");
                }
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            ArrayList<SubtitlesData> arrayListSubtitlesData = new ArrayList<>();
            int index = 0;

            if (mLocalPlay) {
                for (SubtitlesData data : MediaPlayerActivity.data.arrayListSubtitles) {
                    if (StringUtil.isNotBlank(data.subtitlesPath)) {
                        data.subtitlesID = index;
                        arrayListSubtitlesData.add(data);
                        index++;
                    }
                }
            } else {
                for (SubtitlesData data : MediaPlayerActivity.data.arrayListSubtitles) {
                    if (StringUtil.isNotBlank(data.subtitlesURL)) {
                        File file = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), data.subtitlesURL);
                        if ((mSubtitlesFileMgr.getSubtitlesFile(data.subtitlesURL, file)) == 0) {
                            data.subtitlesID = index;
                            data.subtitlesPath = file.getAbsolutePath();
                            arrayListSubtitlesData.add(data);
                            index++;
                        }
                    }
                }
            }

            MediaPlayerActivity.data.arrayListSubtitles.clear();
            MediaPlayerActivity.data.arrayListSubtitles.addAll(arrayListSubtitlesData);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A non-empty list starts the track chosen by the subtitles-track setting, whose
            // provider later sets mExistSubtitles; an empty list clears the flag and hides the
            // subtitle rows of the more menu.
            if (MediaPlayerActivity.data.arrayListSubtitles != null && MediaPlayerActivity.data.arrayListSubtitles.size() > 0) {
                if (ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
                    mediaTimeTrack.setTimeProvider(mediaTimeProvider2, MediaPlayerActivity.data.arrayListSubtitles);
                } else {
                    mSmiTrack.setTimeProvider(mMediaTimeProvider, MediaPlayerActivity.data.arrayListSubtitles);
                }

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tvSubtitlesTitle.setText(mSubtitlesAdapter.getItem(MediaPlayerActivity.data.subtitlesIndex));
                        viewSubtitlesAbove.setVisibility(View.VISIBLE);
                        layoutSubtitles.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                mExistSubtitles = false;
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        viewSubtitlesAbove.setVisibility(View.GONE);
                        layoutSubtitles.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private void showVolumeDialog(int newVolume, int dismissDelay) {
        // Built once and reused; the icon shows muted at 0 and below, and like the other gesture
        // dialogs it closes through FADE_OUT_INFO.
        if (mVolumeDialog == null) {
            @SuppressLint("InflateParams")
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_volume, null);
            mDialogVolumeImageView = view.findViewById(R.id.volume_image_tip);
            mDialogVolumeTextView = view.findViewById(R.id.tv_volume);
            mDialogVolumeProgressBar = view.findViewById(R.id.volume_progressbar);
            mVolumeDialog = createDialogWithView(view);
        }
        if (!mVolumeDialog.isShowing()) {
            mVolumeDialog.show();
        }
        if (newVolume <= 0) {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_off_white);
        } else {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_up_white);
        }

        if (newVolume > 100) {
            newVolume = 100;
        } else if (newVolume < 0) {
            newVolume = 0;
        }
        String textStr = newVolume + "%";

        mDialogVolumeTextView.setText(textStr);
        mDialogVolumeProgressBar.setProgress(newVolume);

        playerHandler.removeMessages(FADE_OUT_INFO);
        playerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, dismissDelay);
    }

    private void dismissVolumeDialog() {
        if (mVolumeDialog != null) {
            mVolumeDialog.dismiss();
        }
    }

    private void showProgressDialog(float dx, String currentTimeText, String seekTimeText, int dismissDelay) {
        // dx is the drag offset: positive shows the forward icon, zero or negative the rewind
        // icon.
        if (mProgressDialog == null) {
            @SuppressLint("InflateParams")
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
            mDialogCurrentTime = view.findViewById(R.id.tv_current);
            mDialogSeekTime = view.findViewById(R.id.tv_seek);
            mDialogIcon = view.findViewById(R.id.duration_image_tip);
            mProgressDialog = createDialogWithView(view);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        mDialogSeekTime.setText(seekTimeText);
        mDialogCurrentTime.setText(currentTimeText);
        if (dx > 0) {
            mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
        } else {
            mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
        }

        playerHandler.removeMessages(FADE_OUT_INFO);
        playerHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, dismissDelay);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void dismissBrightnessDialog() {
        if (mBrightnessDialog != null) {
            mBrightnessDialog.dismiss();
        }
    }

    /**
     * The flags make the dialog neither focusable nor touchable, so it never takes input and the
     * swipe that opened it keeps reaching the activity.
     */
    public Dialog createDialogWithView(View dialogView) {
        Dialog dialog = new Dialog(this, R.style.dialog_control);
        dialog.setContentView(dialogView);
        Window window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
        return dialog;
    }

    /**
     * Bridge for the first subtitle engine. getCurrentTimeUs returns 0 and notifyAt does nothing;
     * positions reach the track through onTimedEvent from SCHEDULE_SUBTITLE. When the engine
     * reports a count of 0, subtitles are marked present, the adapter gets the titles on the main
     * thread, a non-default selection is applied again, and the SCHEDULE_SUBTITLE loop starts.
     */
    private class PlayerMediaTimeProvider implements MediaTimeProvider {
        @Override
        public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, String time, String total, String sub) {
            if (StringUtil.isNotBlank(total)) {
                listener.initialize(time, total, sub);
            } else {
                listener.initialize(time, sub);
            }
        }

        @Override
        public void scheduleUpdate(MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> url) {
            if (listener != null) {
                listener.initialize(url);
            }
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }

        @Override
        public long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException {
            return 0;
        }

        @Override
        public void notifyAt(long timeUs, OnMediaTimeListener listener) {
        }

        @Override
        public void onPrepared(int arrayListSize) {
            if (arrayListSize == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int arrayListSize, final ArrayList<SubtitlesData> arrayListSubtitlesData) {
            if (arrayListSize == 0) {
                mExistSubtitles = true;

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> list = new ArrayList<>();
                        for (int index = 0; index < arrayListSubtitlesData.size(); index++) {
                            list.add(arrayListSubtitlesData.get(index).subtitlesTitle);
                        }
                        mSubtitlesAdapter.setSubtitlesList(list);
                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData data) {
            mSubtitlesView.setText(Html.fromHtml(data.getText()));
        }
    }

    /**
     * Bridge for the second engine: initialization receives the application context, cancellation
     * stops the listener, and on a count of 0 the adapter gets the language list and a non-default
     * selection is applied again with refreshSubtitlesReserved before the loop starts.
     */
    private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {
        @Override
        public void scheduleUpdate(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener, ArrayList<SubtitlesData> url) {
            if (listener != null) {
                listener.initialize(getApplicationContext(), url);
            }
        }

        @Override
        public void cancelNotifications(kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider.OnMediaTimeListener listener) {
            if (listener != null) {
                listener.onStop();
            }
        }

        @Override
        public void onPrepared(int arrayListSize, final ArrayList<String> langList) {
            if (arrayListSize == 0) {
                mExistSubtitles = true;

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> list = new ArrayList<>();
                        list.addAll(langList);
                        mSubtitlesAdapter.setSubtitlesList(list);
                        if (data.subtitlesIndex > 0) {
                            mediaTimeTrack.refreshSubtitlesReserved(data.subtitlesIndex);
                        }
                    }
                });

                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SubtitlesCue cue) {
            String text = cue.getText();
            mSubtitlesView.setText(Html.fromHtml(text));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void onRotate(View view) {
        int current = ConfigurationManager.getRotation(getApplicationContext());
        int orientation;

        if (current == Configuration.ORIENTATION_UNDEFINED || current == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }

        ConfigurationManager.setRotation(getApplicationContext(), orientation);
        setRotation(orientation);
    }

    /**
     * Runs each DRM check on the timer thread, skipping once the end dialog is up or the activity
     * is finishing. A non-JSON reply goes to parseDRMPlainResponse. An empty reply counts as
     * failure only when data.isDrmAuth is positive and playback without DRM auth is not allowed.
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
     * Periodic "play" report on the timer thread. Ticks are skipped while paused, finished or not
     * playing; offline with a downloaded file the report is only stored locally. Otherwise local
     * progress is saved, and reaching the use-time limit shows that dialog instead of reporting.
     */
    class LMSTimerTask2 extends TimerTask {

        @Override
        public void run() {
            if (data == null || StringUtil.isBlank(data.lmsURL)) {
                return;
            }
            if (player != null) {
                if (mPaused || mFinished) return;
                if (!player.isPlaying()) return;
                long duration = player.getDuration();
                long position = player.getCurrentPosition();
                if (!Lib.isNetworkAvailable(getApplicationContext()) && isDownloadPlay()) {
                    saveLmsData(duration, position, "play");
                    return;
                }
                if (data == null || mPlayCompleteDialog) return;

                saveLMSInfoToLocalDB(duration / 1000, position / 1000, mStudyTime, mMaxTime / 1000);
                if (isUseTimeLimit()) {
                    dialogUseTimeLimit(data.useLimitMessage);
                    return;
                }

                // Same keys as the final report in startSingleLMSSend, with mode "play".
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
                    params.put("rate", URLEncoder.encode(String.valueOf(1.0), "UTF-8"));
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
                // The counters are zeroed once per report, so each carries only the time since the
                // previous one.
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
                // Above 30 seconds: up to five tries, pausing one second after every unaccepted
                // try, including tries with no reply; otherwise one try whose reply is only logged
                // in debug mode.
                if (time > 30) {
                    int tryCount = 0;
                    while (tryCount < 5) {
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
                            // Only a response with code "1" counts as accepted and ends the retries.
                            if (parseLMSResponse(responseData)) {
                                return;
                            }
                        }
                        ++tryCount;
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
     * Dispatches every playerHandler message to the activity it weakly holds; messages arriving
     * after the activity is gone are dropped.
     */
    private static class MediaPlayerHandler extends WeakHandler<MediaPlayerActivity> {

        MediaPlayerHandler(MediaPlayerActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaPlayerActivity activity = getOwner();
            if (activity == null) return;
            switch (msg.what) {
                case FADE_OUT:
                    activity.hideOverlay();
                    break;
                case SHOW_PROGRESS:
                    // Example: position 12300 schedules the next tick 700 ms later, at 13000; the
                    // loop stops when canShowProgress fails.
                    int pos = activity.setOverlayProgress();
                    if (activity.canShowProgress()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                case SURFACE_SIZE:
                    activity.changeSurfaceSize();
                    break;
                case FADE_OUT_INFO:
                    activity.fadeOutInfo();
                    break;
                case PREPARED:
                    // After a casting alert nothing starts. Otherwise, in order: audio focus,
                    // playback, spinner off, overlay, headset listener, seek bar range, the
                    // bookmark list after 1 s, the study and rate timers, capture detection, then
                    // LMS reports and DRM checks with a first delay of 5 s.
                    if (activity.isViewMiracastAlert) return;
                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(OVERLAY_TIMEOUT);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);
                    if (data != null) {
                        if (activity.player != null) {
                            int maxValue = activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, maxValue);
                        }
                        if (data.arrayListBookmark != null) {
                            // PREPARED loads the bookmark list only when one exists. PREPARED_SEEK
                            // always schedules it.
                            activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(INIT_LIST), 1000);
                        }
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
                            // lmsTime is both the first delay and the interval: "60" gives the
                            // first report at 60 s and then one every 60 s.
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
                    break;
                case PREPARED_SEEK:
                    // mPaused is read before startPlayBack clears it, so a prepare started on a
                    // paused path, such as the quality switch, ends paused after the seek.
                    boolean paused = activity.mPaused;
                    if (activity.isViewMiracastAlert) return;
                    activity.changeAudioFocus(true);
                    activity.startPlayBack();
                    activity.stopLoadingAnimation();
                    activity.showOverlay(OVERLAY_TIMEOUT);
                    MediaButtonIntentReceiver.setHeadsetEventListener(activity);
                    if (data != null) {
                        if (activity.player != null) {
                            int maxValue = activity.player.getDuration();
                            activity.mSeekBar.setRangeValues(0, maxValue);
                        }
                        activity.playerHandler.sendMessageDelayed(activity.playerHandler.obtainMessage(INIT_LIST), 1000);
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
                    // Unlike PREPARED, this case resumes at the saved position instead of the start.
                    if (activity.player != null) {
                        activity.player.seekTo((int) activity.mPlaySeekPosition);
                    }
                    if (paused) activity.pausePlay();
                    break;
                case PREPARED_ERROR:
                    // Ignored once playback runs. On the resume path the player is released
                    // without a dialog, and the next loadInitializer or surfaceCreated builds a
                    // new one; otherwise the error dialog shows the source URL.
                    if (!activity.mPlaying) {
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
                case BUFFERING_START:
                    activity.startLoadingAnimation();
                    break;
                case BUFFERING_END:
                    activity.mBuffering = false;
                    activity.stopLoadingAnimation();
                    break;
                case REPEAT_MODE:
                    // Re-posts itself every second while repeat mode is on; clearing the mode ends
                    // the loop at the next message.
                    if (activity.mRepeatMode) {
                        activity.monitorRepeatEnd();
                        msg = obtainMessage(REPEAT_MODE);
                        sendMessageDelayed(msg, 1000);
                    }
                    break;
                case INIT_LIST:
                    if (activity.player != null) {
                        int maxValue = activity.player.getDuration();
                        activity.mSeekBar.setRangeValues(0, maxValue);
                    }
                    // The range is set again one second after prepare, then the popup list is
                    // rebuilt from the shared bookmarks.
                    activity.initList(data.arrayListBookmark, data.arrayListIndex);
                    break;
                case END_REACHED:
                    // Focus is released and the play icon reset before the end dialog, which also
                    // sends the "end" report.
                    activity.changeAudioFocus(false);
                    activity.mPlaying = false;
                    activity.mPlayPause.setImageResource(R.drawable.ic_play);
                    activity.dialogEndReached();
                    break;
                case SCHEDULE_SUBTITLE:
                    // Feeds the current position to the selected track and re-posts every 500 ms
                    // for as long as a player exists; cancelScheduleSubtitle stops it.
                    if (activity.player != null) {
                        if (ConfigurationManager.getSubtitlesTrack(activity)) {
                            activity.mediaTimeTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        } else {
                            activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
                        }
                        activity.playerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500);
                    }
                    break;
                case CHANGE_VIDEO_QUALITY:
                    // The old subtitle loop stops and the spinner shows before the new source is
                    // prepared; setPlayReady then rebuilds the subtitle set.
                    activity.cancelScheduleSubtitle();
                    activity.playerHandler.sendEmptyMessage(BUFFERING_START);
                    activity.setContentsByVideoQuality(data.arrayListMrl.get(activity.videoQualityIndex));
                    break;
            }
        }
    }

    /**
     * Reacts to connectivity changes only while not paused. When the active network is anything
     * other than Wi-Fi it pauses, saves the position in seconds, shows the spinner and raises the
     * network-change dialog, once until that dialog is answered; no active network is ignored.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || mPaused) return;
            String action = intent.getAction();
            if (action != null && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                ConnectivityManager cm = (ConnectivityManager) MediaPlayerActivity.this.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = null;
                if (cm != null) {
                    networkInfo = cm.getActiveNetworkInfo();
                }
                if (networkInfo == null) return;
                String typeName = networkInfo.getTypeName();
                if (typeName != null && !typeName.equals("WIFI")) {
                    if (mNetworkChangeAlert) return;
                    pausePlay();
                    ConfigurationManager.setPauseProgress(getApplicationContext(), player.getCurrentPosition() / 1000);
                    startLoadingAnimation();
                    dialogNetworkChangeAlert();
                }

            }
        }
    }
}
