package kr.ixtevio.lib.zoneplayer.gui.video;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.net.URISyntaxException;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

/**
 * Full-screen video player screen. It also receives dialog, authorization, intent-parsing and
 * headset callbacks. The model sits in a static field, so it is shared by every instance of this
 * activity.
 */
public class MediaPlayerActivity extends AppCompatActivity implements
		BaseDialogListener, AuthorizationListener, IntentDataParserListener,
		BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

	/* =============================================================================================
	 * Model Class
	 * ============================================================================================= */
	private static ZonePlayerData data;

	/* =============================================================================================
	 * SurfaceView variables
	 * ============================================================================================= */
	private FrameLayout surfaceFrame;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;

	/* =============================================================================================
	 * Skip variables
	 * ============================================================================================= */
	private int mSkipTime;

	/* =============================================================================================
	 * View variables
	 * ============================================================================================= */
	private ProgressBar mLoading;
	private TextView mInfo;

	private View mBackgroundLayout;
	private View mOverlayController;
	private View mOverlayControllerLeft;
	private View mOverlayProgress;

	private ImageView mFinish;
	private StrokeTextView mTitle;
	private ImageView mLock;
	private ImageView mRatio;
	// MORE
	private TextView mDecoder;
	private TextView mTvSkipTime;
	private View mMore;
	// ZOOM
	private View mZoom;
	private ImageView mZoomReset;
	private StrokeTextView mZoomText;

	private View mBookmarkAdd;
	private View mBookmarkList;
    private View quizGyoanView;
	private View mSkipPerv;
	private View mSkipNext;
	private View mFastRewind;
	private ImageView mPlayPause;
	private View mFastForward;
	private StrokeTextView mTime;
	private RangeSeekBar<Integer> mSeekBar;
	private StrokeTextView mDuration;
	private View mRotation;
	private ImageView mRepeat;

	private StrokeTextView mSubtitlesView;

	/* =============================================================================================
	 * MORE MENU POPUP View variables
	 * ============================================================================================= */
	private PopupWindow mPwMoreMenu;
	TextView tvSubtitlesTitle;
	View layoutSubtitles;
	View viewSubtitlesAbove;
	TextView tvVideoQuality;

	/* =============================================================================================
	 * SUBTITLES LIST POPUP View variables
	 * ============================================================================================= */
	private SubtitlesLangAdapter mSubtitlesAdapter;
	private PopupWindow mPwSubtitles;

	/* =============================================================================================
	 * Bookmark variables
	 * ============================================================================================= */
	private BookmarkSimpleList mBookmarkSimpleList;
	private BookmarkAdapter mBookmarkAdapter;
	private ListView mListViewBookmark;

	/* =============================================================================================
	 * BOOKMARK POPUP View variables
	 * ============================================================================================= */
	private PopupWindow mPwBookmark;

	/* =============================================================================================
	 * QUIZ & GYOAN POP UP View
	 * ============================================================================================= */
	private View quizGyoanLayout;
    private PopupWindow pwQuizGyoan;

	/* =============================================================================================
	 * Finish variable
	 * ============================================================================================= */
	private boolean mFinished;

	/* =============================================================================================
	 * Boolean variables
	 * ============================================================================================= */
	private boolean mUseMaxTime;
	/**
	 * All of these flags are set back to false by initVariables.
	 */
	private boolean mPaused;
	private boolean mPlaying;
	private boolean mRepeatMode;
	private boolean mBuffering;
	private boolean mReturnToPopup;
	private boolean isViewScale;

	/* =============================================================================================
	 * Animation variables
	 * ============================================================================================= */
	private Animation mFadeOut;
	private Animation mFadeIn;
	private Animation mLeftEnter;

	/* =============================================================================================
	 * Long type Time variables
	 * ============================================================================================= */
	private long previousStudyTime;
	/**
	 * All of these times are set back to 0 by initVariables.
	 */
	private long mStudyTime;
	private long mMaxTime;
	private long mRepeatStart;
	private long mRepeatEnd;

	/* =============================================================================================
	 * Gesture values
	 * ============================================================================================= */
	private float oldDist = 0f;
	/**
	 * Pinch state, set back to 0 by initSurfaceScale together with the resize sizes and the scale.
	 */
	private float newDist = 0f;

	private double resizeWidth = 0;
	private double resizeHeight = 0;
	private float resizeScale;

	/* =============================================================================================
	 * Common Event Listener
	 * ============================================================================================= */
	// 배경, 프로그레스 화면, 컨트롤러 화면 컨트롤을 위한 터치 이벤트 리스너
	private View.OnTouchListener mOnTouch;

	/**
	 * These listeners are final and are handed to views in initView, so each must be assigned
	 * before initView runs. Any listener still null at that point leaves its view without a
	 * handler. The same holds for mOnTouch, which is not final.
	 */
	private final SurfaceHolder.Callback mSurfaceCallback;
	private final RangeSeekBar.OnRangeSeekBarChangeListener mSeekBarListener;
	private final View.OnClickListener mMoreMenuListener;
	private final View.OnClickListener mBookmarkAddListener;
	private final View.OnClickListener mBookmarkListListener;
	private final View.OnClickListener quizGyoanListener;
	private final BookmarkSelectListener mBookMarkSelectListener;
	private final BookmarkDeleteListener mBookMarkDeleteListener;
	private final View.OnClickListener mSkipPrevListener;
	private final View.OnClickListener mSkipNextListener;
	private final View.OnClickListener mFastRewindListener;
	private final View.OnClickListener mFastForwardListener;
	private final View.OnClickListener mPlayPauseListener;
	private final View.OnClickListener mLockListener;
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
	 * Finds and wires every view and builds the more-menu, subtitle, bookmark and quiz/gyoan
	 * popups. It must run after the content view is set, because every lookup goes through
	 * findViewById, and after the listener fields above are assigned.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initView() {
		surfaceFrame = findViewById(R.id.frame_player);
		surfaceView = findViewById(R.id.surface_player);
		// setSecure exists from API 17 on. It keeps the surface content out of screenshots and
		// non-secure displays when capture is not allowed. Android honours it only if it is set
		// before the window is attached, so this has to run before then.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if(!ConfigurationManager.getAllowCapture(getApplicationContext())) {
				surfaceView.setSecure(true);
			}
		}
		// 서피스뷰를 포함하고있는 부모 레이아웃 (배경)
		findViewById(R.id.layout_player).setOnTouchListener(mOnTouch);

		// 서피스뷰 내 뷰들을 컨트롤하기 위한 변수 초기화 및 리스너 설정
		surfaceHolder = surfaceView.getHolder();
		// Registering before the surface exists lets mSurfaceCallback see the first creation as
		// well as every later change and destroy.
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
		// The background, both controller layers, the header and the progress area share one touch
		// listener, so a touch on any of them goes through the same code.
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

		// The stored decoder mode is used directly as an index into decoder_option. A value
		// outside that array's range throws ArrayIndexOutOfBoundsException here. The same label is
		// set again in the more menu below, so both texts have to change together when the mode
		// changes.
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

		mSkipPerv = findViewById(R.id.player_skip_prev);
		mSkipNext = findViewById(R.id.player_skip_next);
		mSkipPerv.setOnClickListener(mSkipPrevListener);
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
		// Inflated without a parent, so the root's own layout size is ignored. The popup's
		// popup_width and wrap-content height decide its size.
		View viewMoreMenuLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_more_menu, null);

		View viewLayoutDecoder = viewMoreMenuLayout.findViewById(R.id.layout_decoder);
		TextView tvDecoder = viewMoreMenuLayout.findViewById(R.id.tv_decoder_option);
		tvDecoder.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getApplicationContext())]);
		viewLayoutDecoder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogDecoderSetting();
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
		// Shown as the number followed by the localized seconds word, e.g. a stored 10 is shown as
		// "10" plus R.string.seconds.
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
        mSubtitlesAdapter = new SubtitlesLangAdapter(getApplicationContext());
        mSubtitlesAdapter.setOnSubtitlesLangSelectListener(mLangSelectedListener);

        /* ============================================================
         *  SUBTITLES LIST POPUP
         * ============================================================ */
		mPwSubtitles = new PopupWindow(getResources().getDimensionPixelSize(R.dimen.popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		View viewSubtitlesLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_subtitles, null);

		viewSubtitlesLayout.findViewById(R.id.iv_close).setOnClickListener(mSubtitlesListener);
		Switch swSubtitle = viewSubtitlesLayout.findViewById(R.id.sw_subtitles_on_off);
		swSubtitle.setChecked(ConfigurationManager.getUseSubtitles(getApplicationContext()));
		// Toggling shows or hides the subtitle view at once and saves the choice. The switch
		// starts from that saved value, so the next session opens in the same state.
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

		// Built after mBookmarkSimpleList because the adapter takes that object's list.
		mBookmarkAdapter = new BookmarkAdapter(this, mBookmarkSimpleList.getArrayList());
		mBookmarkAdapter.setOnBookmarkSelectListener(mBookMarkSelectListener);
		mBookmarkAdapter.setOnBookmarkDeleteListener(mBookMarkDeleteListener);
		// Unlike the more-menu and subtitle popups, the bookmark and quiz/gyoan popups have a
		// fixed height (popup_height).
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
                    // If parsing fails, i stays null and nothing is launched, but the popup is
                    // still dismissed below.
                    i = Intent.parseUri(uri.build().toString(), Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                if (i != null) {
                    try {
                        // setPackage limits resolution to this app's own activities. BROWSABLE
                        // matches only activities that declare that category. The extra tags the
                        // request with this app's package.
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                        i.setPackage(getPackageName());
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // Reached when no activity in this app handles the URI. The package was
                        // set just above, so i.getPackage() is this app's own name, and this opens
                        // its store page (url_play_store followed by the package).
                        Uri packageUri = Uri.parse(getResources().getString(R.string.url_play_store) + i.getPackage());
                        Intent packageIntent = new Intent(Intent.ACTION_VIEW, packageUri);
                        startActivity(packageIntent);
                    }
                }

                // Runs after every outcome of the launch: success, parse failure or store
                // fallback. It waits 300 ms and then closes the quiz/gyoan popup. onClick already
                // runs on the UI thread, so this Runnable runs immediately and the wait happens on
                // that thread.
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

        // Same flow as the quiz item, with gyoanUrl as the query.
        quizGyoanLayout.findViewById(R.id.tv_gyoan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// 네트워크 연결 상태 체크
				if (!Lib.isNetworkAvailable(getApplicationContext())) {
					Lib.toaster(getApplicationContext(), "네트워크 연결을 먼저 확인해 주세요.");
					return;
				}

                Uri.Builder uri = new Uri.Builder();
                uri.scheme("khcu-player").authority("web-url");
                // gyoanUrl is also inserted unencoded, so it must already be percent-encoded.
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

		// From API 16 on, the title is placed to the right of the finish button. Older versions
		// get the fullscreen window flag instead, and their title keeps its inflated layout rules.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.player_finish);
			mTitle.setLayoutParams(layoutParams);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Read once here. A later change to the stored skip time reaches mSkipTime only if this
		// field is assigned again.
		mSkipTime = ConfigurationManager.getFastSeekTime(getApplicationContext());
	}

	private void initAnimation() {
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
	}

	/**
	 * Returns zoom and pan to the neutral state: scale 1, no translation, no pinch distance or
	 * resize size recorded, and the zoom UI hidden.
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
	 * Returns every playback flag and time to its starting value. It also clears the saved pause
	 * position to 0, so a position from an earlier clip is not kept.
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
}
