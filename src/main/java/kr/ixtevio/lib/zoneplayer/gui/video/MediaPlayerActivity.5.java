package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

/**
 * playerHandler message codes used here: 1 hides the overlay, 2 refreshes the play/pause button, 4
 * hides the info text, 10 watches the repeat end, 13 refreshes subtitles, 14 is the play-time
 * alert.
 */
public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    private boolean mFinished = false;

	private boolean mLocalPlay = false;
	private boolean mExistSubtitles;

    /**
     * Static, so it is shared by all instances and outlives a single activity.
     */
    private static ZonePlayerData data;

	private String infoURL;

	/********** 재생 및 다운로드 관련 **********/
	private SurfaceView surfaceView;
	private MediaPlayer player;

    private boolean needHoldProcess;

	/********** Overlay Layout 관련 **********/
	private View mBackgroundLayout;
	private View mOverlayController;
	private View mOverlayControllerLeft; // 북마크 컨트롤러
	private View mOverlayProgress;
	private View mZoom;
	private View mRotation;
	private View mMore;
	private StrokeTextView mTitle;
	private StrokeTextView mDuration;
	private StrokeTextView mTime;
	private StrokeTextView mSubtitlesView;
	private TextView mInfo; // Text 형태의 정보를 출력하기 위한 View
	private RangeSeekBar<Integer> mSeekBar;

	private PopupWindow mPwMoreMenu;

	private ImageView mPlayPause;
	private ImageView mRepeat;
	private ImageView mRatio;
	private ImageView mFinish;
	private ImageView mLock;

	/********** Animation 관련 **********/
	private Animation mFadeIn;
	private Animation mFadeOut;
	private Animation mLeftEnter;

	/********** flag **********/
	private boolean mShowing; // 화면에 바의 상태에 관한 boolean 변수
	private boolean mBuffering;
	private boolean mDragging;
	private boolean mLocked;
	private boolean mDisplayRemainingTime; // 화면에 남은 시간을 표시할 것인지에 대한 boolean 변수
	private boolean mNetworkAllowed;
	private boolean mUseMaxTime;
	private boolean mLastLMSSend;
	private boolean isViewScale;
	private boolean isViewClosedCaption; // 자막 Show, Hide 정보를 담은 변수

	/**
	 * Playback position in milliseconds, as last read by setOverlayProgress.
	 */
	private int mCurrentPosition;

	private boolean mPaused;
	private boolean mPlaying;

	private boolean mReturnToPopup;
	private boolean mPlaySeek;
	/**
	 * In milliseconds, derived from the start position given in seconds.
	 */
	private long mPlaySeekPosition;

	// Repeat Section
	private boolean mRepeatMode;
	private long mRepeatStart;
	private long mRepeatEnd;

	/********** Handler Instantiate **********/
	private final Handler playerHandler;
	private Handler mAsyncTaskHandler;

	/********** MediaPlayer Listener **********/
	private final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener;
	private final MediaPlayer.OnPreparedListener mPreparedListener;
	private final MediaPlayer.OnErrorListener mErrorListener;
	private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
	private final MediaPlayer.OnCompletionListener mCompletionListener;

	/********** AudioManager **********/
	private AudioManager mAudioManager;

	/********** UI 설정과 관련 변수 **********/
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
	private ComponentName mMediaButtonReceiverComponent;

	private SubtitlesFileManager mSubtitlesFileMgr;

	/**
	 * mFinished is set before finishing. stop is called only if the player is playing.
	 */
	private void finishActivity() {
		mFinished = true;
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
		}
		finish();
	}

	/**
	 * initVariables runs first. The receivers, audio focus and scheduled messages are torn down
	 * before the player is stopped and released.
	 */
	private void completeDestroy() {
		initVariables();

		stopNetworkStateReceiver();
        stopHDMIReceiver();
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

		if (!needHoldProcess || !isDownloadPlay()) {
			if (!isDownloadPlay()) {

			}
		}
		needHoldProcess = false;
	}

	/**
	 * mainLoader
	 */
	private void loadInitializer() {
		surfaceView.setVisibility(View.VISIBLE);
		if (player == null) {
			// Listeners are attached only when the player is first created. A reused player keeps
			// its existing listeners.
			player = new MediaPlayer();
			player.setOnPreparedListener(mPreparedListener); // player.prepareAsync() 후 호출됨
			player.setOnErrorListener(mErrorListener); // error 발생시 호출됨
			player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
			player.setOnSeekCompleteListener(mSeekCompleteListener); // player.seekTo() 후 seek완료 되었때 호출됨
			player.setOnCompletionListener(mCompletionListener); // player.start() 후, 재생이 완료 되었을때 호출됨
		}
        // The network check and the receivers only run when not paused. Resuming from a pause
        // treats the network as allowed and registers nothing again.
        if (!mPaused) {
            if (Lib.isWifi(this) || ConfigurationManager.getAllowDataNetwork(getApplicationContext()) || isDownloadPlay()) {
                mNetworkAllowed = true;
            } else {
                mNetworkAllowed = false;
            }
            startNetworkStateReceiver();
            startHDMIReceiver();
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
        // Reset after each use, so every call decides afresh whether the network is allowed.
        mNetworkAllowed = false;
        mLastLMSSend = false;
	}

	private boolean isDownloadPlay() {
		// False when the intent has no data. Otherwise true only when the host equals the
		// download-play host string.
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
        if (intent.getData() != null) {
            // infoURL is left unchanged when the intent has no data.
            infoURL = intent.getData().getQueryParameter("info-url");
        }
		return (ZonePlayerData) parser.parseIntentData();
	}

	/********** View Visibility Management **********/

	private void showOverlay() {
		// The overlay never appears while paused, and no auto-hide is scheduled.
		if (mPaused) {
			return;
		}

		// Defaults to hiding the overlay after 8000 ms.
		showOverlay(8000);
	}

	private void showOverlay(int time) {
		if (mPaused) {
			return;
		}

		playerHandler.sendEmptyMessage(2); // 재생/일시정지 버튼 갱신
		if (!mShowing) {
			mShowing = true;
			// While locked, only the background and the lock button fade in.
			if (!mLocked) {
				showHeaderWithoutLock(mFadeIn, View.VISIBLE);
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
					// A value of 0 removes the bottom-alignment rule, so the subtitles are not
					// pinned under the visible controls. hideOverlay restores the rule with -1.
					layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					mSubtitlesView.setLayoutParams(layoutParam);
				}
			}
			mBackgroundLayout.startAnimation(mFadeIn);
			mBackgroundLayout.setVisibility(View.VISIBLE);
			mLock.startAnimation(mFadeIn);
			mLock.setVisibility(View.VISIBLE);
		}
		Message msg = playerHandler.obtainMessage(1); // overlay 숨김
		// A time of 0 schedules no auto-hide and also keeps any hide that is already pending.
		if (time != 0) {
			playerHandler.removeMessages(1);
			playerHandler.sendMessageDelayed(msg, time);
		}
		updateOverlayPausePlay();
	}

	private void hideOverlay() {
		// Runs even when the overlay is already hidden, so the subtitles are always pinned back to
		// the bottom.
		if (mExistSubtitles) {
			RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) mSubtitlesView.getLayoutParams();
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			mSubtitlesView.setLayoutParams(layoutParam);
		}

		if (mShowing) {
			playerHandler.removeMessages(2);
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
	 * softKeyVisible is the View visibility value applied to every header view.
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
	private void dimStatusBarEx(boolean b) {
		// Below JELLY_BEAN, hideSystemUI and showSystemUI change nothing, because both check the
		// version again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN || Lib.hasNavBar()) {
			if (b) {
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

		// While locked, the play/pause icon is not refreshed.
		if (mLocked)
			return;

		// This runs on the UI thread
		mAsyncTaskHandler.post(new Runnable() {
			public void run() {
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
		// Returns 0 without touching mCurrentPosition, so the field keeps the last position read.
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
			// Remaining time is shown only when the duration is positive. With duration 60000 and
			// position 15000, the label is "- " plus the text for 45000. Otherwise it shows the
			// total.
			mDuration.setText(((mDisplayRemainingTime && duration > 0)) ? ("- " + Lib.millisToString(duration - mCurrentPosition))
					: Lib.millisToString(duration));
		}
		return mCurrentPosition;
	}

	private boolean canShowProgress() {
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
		// Blank text is ignored, and any pending hide stays scheduled.
		if (StringUtil.isBlank(text))
			return;

		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		// The pending hide is replaced, so the most recent call's interval wins.
		playerHandler.removeMessages(4); // info 숨김
		playerHandler.sendEmptyMessageDelayed(4, showInterval);
	}

	private void showInfo(int text, int showInterval) {
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		playerHandler.removeMessages(4);
		playerHandler.sendEmptyMessageDelayed(4, showInterval);
	}

	/**
	 * Information을 숨김 예약 없이 보여준다.
	 * 
	 * @param text 정보를 담고 있는 String 객체
	 */
	private void showInfo(String text) {
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		// Cancels the pending hide, so the text stays until hideInfo is called.
		playerHandler.removeMessages(4);
	}

	private void hideInfo(int delay) {
		// Earlier pending hides are not cancelled, so the shortest delay takes effect first.
		playerHandler.sendEmptyMessageDelayed(4, delay);
	}

	private void hideInfo() {
		hideInfo(0);
	}

	private void fadeOutInfo() {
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
		showInfo(R.string.locked, 1000);
		mLock.setImageResource(R.drawable.vector_lock_close);
		// Fades the header and controls here, and hideOverlay then fades the background and the
		// lock button.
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
		// Clearing mShowing forces showOverlay into its fade-in branch, whatever state it was in
		// before.
		mShowing = false;
		showOverlay();
	}

	private void lockScreenOrientation() {
		// Stop the screen orientation changes during an event
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// From API 18, the current orientation is locked directly. Earlier versions map the
			// current configuration to the matching sensor orientation. An undefined orientation
			// leaves the request unchanged.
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
		playerHandler.removeMessages(10); // 구간 반복 종료 감시
		// Removes the pending check and does not reschedule it. A jump back happens only once the
		// position passes mRepeatEnd.
		if (player != null && mRepeatMode && player.getCurrentPosition() > mRepeatEnd) {
			seekTo((int) mRepeatStart);
		}
	}

	private void setRepeatSection() {
		// Reads the player before the seek-bar check, so the player must not be null here.
		int currentTime = player.getCurrentPosition();
		if (mSeekBar == null) {
			return;
		}

		// setRepeatRange codes: 1002 marks the start, 1003 the end, and 1001 clears the range. -1
		// means the range is too short and -2 that it is invalid. Any other value does nothing.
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
			playerHandler.sendEmptyMessage(10);
			mRepeat.setImageResource(R.drawable.ic_repeat_02);
			break;
		case -2: // 잘못된 구간
			toast(getResources().getString(R.string.toast_invalid_repeat));
			break;
		case 1001: // 구간 반복 해제
			mRepeatMode = false;
			// -1 in both bounds means no repeat section.
			mRepeatStart = mRepeatEnd = -1;
			mRepeat.setImageResource(R.drawable.ic_repeat_01);
			break;
		}

	}

	/********** Audio Manager **********/

	private void changeAudioFocus(boolean acquire) {
		// One listener instance is created and kept, so the abandon call passes the same listener
		// that the request registered. Focus changes are ignored, so losing focus does not pause
		// playback.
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
			// The pending refresh is removed first, so repeated calls leave only one subtitle
			// refresh queued.
			playerHandler.removeMessages(13); // 자막 갱신
			playerHandler.sendEmptyMessageDelayed(13, 0);
		}
	}

	private void cancelScheduleSubtitle() {
		// Message 13 is removed only while mExistSubtitles is true. If the flag is cleared after
		// scheduling, the queued refresh stays.
		if (mExistSubtitles) {
			playerHandler.removeMessages(13);
		}
	}

	/********** 최대 사용 시간 알림 관련 **********/

	private void cancelSchedulePlayAlert() {
		// Message 14 is removed only while mUseMaxTime is true.
		if (mUseMaxTime) {
			playerHandler.removeMessages(14);
		}
	}

	/********** ZoomMode 관련 **********/

	private void showZoomMode() {
		// Animates in only while isViewScale is false. hideZoomMode acts only while it is true.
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
		// startSec is in seconds. A null or unparseable value falls back to 0, which means no
		// initial seek. For example, "90" becomes an mPlaySeekPosition of 90000 ms.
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
		// The flags are updated even when there is no player.
		mPlaying = true;
		mPaused = false;
		if (player != null) {
			player.start();
		}
	}

	/**
	 * Clamps the target to 10 s before the end unless mReturnToPopup is set. With a 120000 ms
	 * duration, a seek to 118000 goes to 110000. mReturnToPopup is cleared on every seek, so it
	 * waives the clamp only once.
	 */
	private void seekTo(long msec) {
		startLoadingAnimation();
		if (player != null) {
			long limit = player.getDuration() - 1000 * 10;
			if (msec > limit && !mReturnToPopup) {
				msec = limit;
			}
			// Stays true until cleared elsewhere. While it is true, setOverlayProgress returns 0
			// and leaves the seek bar and time labels unchanged.
			mBuffering = true;
			mReturnToPopup = false;
			player.seekTo((int) msec);
		}
	}

}
