package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Timer;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IndexSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

/**
 * The activity itself is the listener for dialog results, authorization, intent parsing and
 * headset button events. Callers register this instance rather than separate objects.
 */
public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

	/** 1. 변수 **/
    private ZonePlayerData tempData;
    private ContentsDatabase2 cb;
    private PlayerDialog dialog;

	// 1-1. 기타
	private static final float UNIT_RATE_TIME = 0.4f;
	private static final int THRESHOLD = 80;

	// 1-2. UI
	private static ZonePlayerData data;
    private double resizeHeight;
	private double resizeWidth;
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

	private RangeSeekBar<Integer> mSeekBar;
	private StrokeTextView mTitle;

	private StrokeTextView mZoomText;

	private StrokeTextView mTime;
	private StrokeTextView mDuration;

	private ImageView mPlayPause;

	private View mSkipPerv;
	private View mSkipNext;
	TextView tvVideoQuality;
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

	private boolean mPlayCompleteDialog;
	private boolean mFinished;
	private boolean mShowing;
	private boolean mDragging;
	private boolean mDisplayRemainingTime;
	private boolean mLocked;

    /** 1-3. Timer **/
	private Timer timerLMS;				// LMS 타이머
	private Timer timerDRM;				// DRM 타이머
	private Timer timerTimes;			// 학습시간 타이머
	private Timer mTimerRateTime;
	private Timer timerDetectCapture;		// 화면 캡처 체크 Timer

	// 1-4. 팝업
	private PopupWindow mPwMoreMenu;
	private PopupWindow mPwBookmark;
	private PopupWindow mPwSubtitles;
	private PopupWindow pwQuizGyoan;

	boolean isViewDialog;
	private boolean isMultiTouch;
	private boolean isViewScale;
	private boolean isViewClosedCaption;
	private static final int END_REACHED = 12;
	private static final int SCHEDULE_SUBTITLE = 13;
	private static final int SCHEDULE_CHECK_PLAY_ALERT = 14;

	// 1-6. 학습시간 관련
	private long mStudyTime;							// 학습시간
    private long previousStudyTime;					// 이전 학습시간

	private int mCurrentSize = 0;						// 화면 Size 저장
	private int mScreenWidth;
	private int mScreenHeight;

	// 1-6. 애니메이션
	private Animation mLeftEnter;
    private Animation mFadeIn;
    private Animation mFadeOut;

	private AudioManager mAudioManager;

	private String mCurrentSourceURL;

	private NetworkManager authMgr;

	private String infoURL;
	private ComponentName mMediaButtonReceiverComponent;
	private boolean mLastLMSSend;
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
	private int mUiVisibility;
	private Handler mAsyncTaskHandler;

	private PlayerMediaTimeProvider mMediaTimeProvider;
	private MultiSmiTrack mSmiTrack;

	protected Dialog mProgressDialog;

	private MediaRouter mMediaRouter;
	private MediaRouter.SimpleCallback mMediaRouterCallback;

	private PlayerMediaTimeProvider2 mediaTimeProvider2;
	private MediaTimeTrack mediaTimeTrack;

	PowerManager.WakeLock wakeLock;

	private SubtitlesFileManager mSubtitlesFileMgr;

	private boolean mReturnToPopup;
	private long mRepeatStart;
	private long mRepeatEnd;
	private boolean mRepeatMode;
	private boolean mLocalPlay;

	/**
	 * 8000 read as milliseconds is 8 seconds.
	 */
	private static final int OVERLAY_TIMEOUT = 8000;
	/**
	 * 3,600,000 is 60 × 60 × 1000, one hour in milliseconds. It is long enough to act as "no
	 * timeout".
	 */
	private static final int OVERLAY_INFINITE = 3600000;

	private SubtitlesLangAdapter mSubtitlesAdapter;
	private Toast mToast;

	private boolean needHoldProcess;
	private int restoreVolume;
	protected Dialog mBrightnessDialog;
	protected TextView mDialogBrightnessTextView;
	protected ImageView mDialogBrightnessImageView;
	protected TextView mDialogVolumeTextView;
	protected Dialog mVolumeDialog;
	private boolean mChangePosition;					// 재생위치가 변경되었는지
	private boolean mChangeBrightness;
	private boolean mChangeVolume;
	private float mGestureDownBrightness;
	private int mGestureDownVolume;

	View viewSubtitlesAbove;

    // 파라미터
    private int mSkipTime;

    private TextView mTvSkipTime;
    private TextView mTvRotation;

    private float mTouchX;
    private float mTouchY;

    private boolean isViewCaptureAlert;

    /** 확대/축소 **/
    private float newDist;
    private float oldDist;
    private float resizeScale;
    private boolean isViewMiracastAlert;
    /**
     * Being final with no initializer, the scale bounds must be assigned in every constructor.
     */
    final float SCALE_MIN;
    final float SCALE_MAX;

	private long mMaxTime;
	private int mVideoHeight;
	private int mVideoWidth;
	float playerBrightness;
	private MediaPlayer player;

    /** 2. 상수 **/
    private static final int PREPARED 				= 5;
	private static final int PREPARED_SEEK 			= 6;
	private static final int PREPARED_ERROR 		= 7;
	private static final int BUFFERING_START		= 8;
	private static final int BUFFERING_END			= 9;
	private static final int REPEAT_MODE 			= 10;
	private static final int INIT_LIST 				= 11;
	/**
	 * 40 stands apart from the run 1, 2 and 4 through 15 used by the other codes in this class. A
	 * new code must not reuse any of these values, or the two could not be told apart.
	 */
	private static final int SYSTEM_UI 				= 40;
	private static final int CHANGE_VIDEO_QUALITY 	= 15;


	private boolean mUseMaxTime;
	private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int FADE_OUT_INFO = 4;
    private ListView mListViewBookmark;
    private BookmarkSimpleList mBookmarkSimpleList;

    private BookmarkAdapter mBookmarkAdapter;
    private boolean mExistSubtitles;

    private boolean mNetworkAllowed;
    private boolean mNetworkChangeAlert;

    private boolean mPlaying;
    private boolean mPaused;
    private boolean mPrepared;
    private boolean mBuffering;
    private boolean mPlaySeek;
    private int mCurrentPosition;

    private HDMIPluggedReceiver hdmiReceiver;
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

    /** 핸들러 및 리스너 **/
    private final Handler playerHandler;
    private View.OnTouchListener mOnTouch;
    /**
     * These final fields have no initializer. Every constructor must assign each of them exactly
     * once, or the class will not compile.
     */
    private final SingleChoiceDialogListener mDecoderSettingListener;
    private final SingleChoiceDialogListener videoQualityListener;
    private final EditTextDialogListener mSkipSettingListener;
    private final SingleChoiceDialogListener mRotationSettingListener;
    private final SurfaceHolder.Callback mSurfaceCallback;
    private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener;
    private final MediaPlayer.OnPreparedListener mPreparedListener;
    private final MediaPlayer.OnErrorListener mErrorListener;
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
    private final MediaPlayer.OnCompletionListener mCompletionListener;
    private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener;
    private final SeekBar.OnSeekBarChangeListener mSeekListener;
    private final View.OnClickListener mMoreMenuListener;
    private final View.OnClickListener mBookmarkAddListener;
    private final View.OnClickListener mBookmarkListListener;
    private final View.OnClickListener quizGyoanListener;
    private final BookmarkSelectListener mBookMarkSelectListener;
    private final BookmarkDeleteListener mBookMarkDeleteListener;
    private final IndexSelectListener mIndexSelectListener;
    private final View.OnClickListener mSkipPrevListener;
    private final View.OnClickListener mSkipNextListener;
    private final View.OnClickListener mFastRewindListener;
    private final View.OnClickListener mFastForwardListener;
    private final View.OnClickListener mPlayPauseListener;
    private final View.OnClickListener mLockListener;
    private final View.OnClickListener mClosedCaptionListener;
    private final SubtitlesLangSelectListener mLangSelectedListener;
    private final View.OnClickListener mZoomResetListener;
    private final View.OnClickListener mPopupPlayerStartListener;
    private final View.OnClickListener mRatioListener;
    private final View.OnClickListener mFinishListener;
    private final View.OnClickListener mRepeatListener;
    private final View.OnClickListener mRemainingTimeListener;
    private final View.OnClickListener mSubtitlesMenuListener;
    private final View.OnClickListener mSubtitlesListener;

    /**
     * Acts only when an HDMI cable is plugged in. Unplugging does nothing, so playback is not
     * resumed and the dialog is not dismissed.
     */
    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            String action = intent.getAction();
            // Two broadcast actions are handled the same way. Both are read through the same
            // boolean "state" extra.
            if(StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                // The extra defaults to false, so an intent without it counts as unplugged and is
                // ignored.
                boolean isPlugged = intent.getBooleanExtra("state", false);
                if(isPlugged) {
                    // The player may be null, or it may already be paused. The Miracast dialog is
                    // shown in every plugged case, not only when playback was paused here.
                    if (player != null && player.isPlaying()) {
                        pausePlay();
                    }
                    dialogMiracastDetect();
                }
            }
        }
    }

	/**
	 * Pauses when audio is about to become noisy and resumes when a headset is connected. A null
	 * intent is ignored.
	 */
	private class HeadsetStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null){
				return;
			}
			String action = intent.getAction();
			// This is read for every action but used only for headset plug. A missing extra
			// defaults to 0, which is treated as disconnected.
			int state = intent.getIntExtra("state", 0);
			// This pauses through player.pause() directly, unlike the HDMI receiver, which goes
			// through pausePlay().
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
					// Resumes whenever the player is not playing, including after a pause the user
					// chose.
					if(!player.isPlaying()) {
						player.start();
					}
				}
			}
		}
	}

    /**
     * 400 read as milliseconds equals the 0.4 of UNIT_RATE_TIME in seconds. Change both together
     * so they stay in step.
     */
    private static final int PERIOD_RATE_TIME = 400;
	private long mPlaySeekPosition;

}
