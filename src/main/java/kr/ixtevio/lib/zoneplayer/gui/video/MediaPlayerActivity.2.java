package kr.ixtevio.lib.zoneplayer.gui.video;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IndexSelectListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
        IntentDataParserListener, BaseInterface,
        IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener  {

    private MediaPlayer player = null;

    private String mCurrentSourceURL;

    private int mCurrentPosition;

    private long mStudyTime = 0;
    /**
     * Static, so the data is shared by all instances and outlives the activity. It is what the
     * popup service receives.
     */
    private static ZonePlayerData data;

    // 위치 재생 좌우 슬라이드 관련
    private float mTouchX;
    // 밝기 & 볼륨 재생 상하 슬라이드 관련
    private float mTouchY;
    // 플레이어 상태 변수
    private boolean mLocked;
    private boolean mPaused;
    private boolean mPlaying;
    private boolean mShowing;
    private boolean mPlaySeek;
    private boolean mPrepared;
    private int mSkipTime;

    private boolean mUseMaxTime;
    private boolean mExistSubtitles;
    private boolean mDisplayRemainingTime;

    private AudioManager mAudioManager;
    private int mScreenWidth, mScreenHeight;
    private int mVideoWidth, mVideoHeight;

    private BookmarkSimpleList mBookmarkSimpleList;
    // 시크바 드래그 관련 변수
    private boolean mDragging;
    // 이동 가능한 최대 시간
    private long mMaxTime;
    float playerBrightness;
    int videoQualityIndex;

    TextView tvVideoQuality;
    TextView tvSubtitlesTitle;

    private Handler mAsyncTaskHandler = new Handler();
    private final Handler playerHandler = new MediaPlayerHandler(this);

    private boolean isMultiTouch;
    private boolean isViewScale;
    private int mCurrentSize = 0;
    private boolean mChangePosition;
    private boolean mChangeVolume;
    private boolean mChangeBrightness;
    private int mGestureDownVolume;
    private float mGestureDownBrightness;
    /**
     * Bounds for the pinch zoom factor.
     */
    final float SCALE_MIN = 0.5f;
    final float SCALE_MAX = 2.0f;

    private int mUiVisibility = -1;

    private ImageView mRatio;
    private ImageView mPlayPause;

    private TextView mTvRotation;

    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();

    private SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(this);

    /**
     * Every touch on the player view is consumed. While locked, only a release is acted on, and it
     * just toggles the overlay, so no seek, volume or brightness gesture can start.
     */
    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (view.getId() == R.id.layout_player) { // 플레이어 화면
                // 잠금상태일 경우 오버레이 표시/숨김만 처리함
                if (mLocked) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!mShowing) {
                            showOverlay(8000);
                        } else {
                            hideOverlay();
                        }
                    }
                    return true;
                }

                // Once two pointers are seen, the rest of the gesture is handled as zoom until
                // ACTION_UP clears the flag.
                if (event.getPointerCount() == 2)
                    isMultiTouch = true;
                float offsetX, offsetY;
                float eventX = event.getX();
                float eventY = event.getY();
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
                        // When the view is scaled, the down point is kept relative to the surface
                        // position, for the pan handling.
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
                                if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                                    // A swipe commits to one gesture only after moving more than
                                    // 80 px from the down point, and then stays with it until
                                    // release. A horizontal move of 80 px or more wins even if the
                                    // vertical move is also past 80.
                                    if (absX > 80 || absY > 80) {
                                        if (absX >= 80) {
                                            // The 40 px bands at the top and bottom are measured
                                            // at the down point (mTouchY), not the current point.
                                            // Swipes that start there never start a gesture.
                                            if (mTouchY > 40f && mTouchY < (mScreenHeight - 40)) // 좌우 슬라이드
                                                mChangePosition = true;
                                        } else {
                                            if (mTouchX < mScreenWidth * 0.5f) { // 상하 슬라이드 (좌측 화면 밝기)
                                                if (mTouchY > 40f && mTouchY < (mScreenHeight - 40)) {
                                                    mChangeBrightness = true;
                                                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                                                    // A negative window brightness means the window
                                                    // follows the system setting, so the start value is
                                                    // read from the system on its 0–255 scale. If the
                                                    // setting can't be read, mGestureDownBrightness
                                                    // keeps its value from the last gesture.
                                                    if (lp.screenBrightness < 0) {
                                                        try {
                                                            mGestureDownBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
                                                        } catch (Settings.SettingNotFoundException e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        // Window brightness runs from 0 to 1. It is scaled
                                                        // to 0–255 here so both sources share one scale.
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
                                    // Screen Y grows downward. Negating it makes an upward swipe
                                    // raise the volume.
                                    offsetY = -offsetY;
                                    final int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    // A swipe the full screen height changes the volume by 1.5
                                    // times the stream maximum. Example: max 15, height 1000,
                                    // swipe up 200 gives 15*200*1.5/1000 = 4.5, truncated to 4
                                    // steps.
                                    int volume = mGestureDownVolume + (int) (max * offsetY * 1.5 / mScreenHeight);
                                    if (volume > max) volume = max;
                                    else if (volume < 0) volume = 0;
                                    // The percent shown is worked out apart from the step volume.
                                    // Example: start 6 of 15 gives 6*100/15 = 40 in integer math,
                                    // and a 200 px swipe on 1000 adds 30, so 70 is shown. Both
                                    // results are clamped to their ranges.
                                    int volume_percent = (int) (mGestureDownVolume * 100 / max + offsetY * 1.5 * 100.0 / mScreenHeight);
                                    if (volume_percent > 100) volume_percent = 100;
                                    else if (volume_percent < 0) volume_percent = 0;
                                    showVolumeDialog(volume_percent, 100);
                                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                                } else if (mChangeBrightness) { // 밝기 변경의 슬라이드
                                    offsetY = -offsetY;
                                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                                    // The offset is truncated to a whole step on the 0–255 scale.
                                    // Example: 200 px up on a 1000 px screen gives 76.5, stored as
                                    // 76.
                                    float brightnessOffset = (int) (offsetY * 255 * 1.5 / mScreenHeight);
                                    if ((mGestureDownBrightness + brightnessOffset) / 255 >= 1) { // 255가 최대 값
                                        lp.screenBrightness = 1;
                                        playerBrightness = 1;
                                    } else if ((mGestureDownBrightness + brightnessOffset) / 255 <= 0) {
                                        // The low end is held at 0.01 rather than 0, and the high
                                        // end at 1.
                                        lp.screenBrightness = 0.01f;
                                        playerBrightness = 0.01f;
                                    } else {
                                        lp.screenBrightness = (mGestureDownBrightness + brightnessOffset) / 255;
                                        playerBrightness = lp.screenBrightness;
                                    }
                                    int brightnessPercentage = (int) (mGestureDownBrightness * 100 / 255f + offsetY * 1.5 * 100.0 / mScreenHeight);
                                    if (brightnessPercentage > 100) brightnessPercentage = 100;
                                    else if (brightnessPercentage < 0) brightnessPercentage = 0;
                                    showBrightnessDialog(brightnessPercentage, 100);
                                    // Changes to lp take effect only once they are written back to
                                    // the window.
                                    getWindow().setAttributes(lp);
                                }

                            }

                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        // Ending a multi-touch gesture only clears the flag. It does not toggle
                        // the overlay and does not seek.
                        if (isMultiTouch) {
                            isMultiTouch = false;
                        } else {
                            if (!mChangePosition && !mChangeVolume && !mChangeBrightness) { // 탭으로 화면 설정(타이틀 바, 컨트롤 바) 표시
                                if (!mShowing) {
                                    showOverlay(8000);
                                } else {
                                    hideOverlay();
                                }
                            }
                            // Only the release passes true to doSeekTouch. Move events pass false.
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
            ConfigurationManager.setDecoderMode(getApplicationContext(), selectedItem);
            Lib.toaster(getApplicationContext(), R.string.toast_decoder_change);
        }

    };
    private final SingleChoiceDialogListener videoQualityListener = new SingleChoiceDialogListener() {
        @Override
        public void onDialog(int which, int selectedItem) {
            videoQualityIndex = selectedItem;
            tvVideoQuality.setText(data.arrayListMrl.get(selectedItem).title);
            mPaused = true;
            // The position is saved in whole seconds before stop(), because after stop() the
            // player is no longer in a state that reports playback position.
            ConfigurationManager.setPauseProgress(
                    getApplicationContext(),
                    (int) (player.getCurrentPosition() / 1000)
            );
            player.stop();
            playerHandler.sendEmptyMessage(15);
        }
    };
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
            // Only whole numbers from 5 to 60 inclusive are stored. Non-numeric input shows a
            // toast and changes nothing.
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
            // The player is created once with all its listeners and reused. Each new surface only
            // needs the display rebound to its holder.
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
                    mVideoWidth = width;
                    mVideoHeight = height;
                    playerHandler.sendEmptyMessage(3);
                }
            };
    /*
     * 준비가 끝났을때 MediaPlayer가 호출하는 메소드(player.setOnPreparedListener(문장을 써주므로써 등록된다.) - play screen
     */
    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {

            mPrepared = true;
            // When a seek is pending the next step waits 1000 ms, otherwise 500 ms.
            if (mPlaySeek) {
                playerHandler.sendEmptyMessageDelayed(6, 1000);
            } else {
                playerHandler.sendEmptyMessageDelayed(5, 500);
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
                playerHandler.sendEmptyMessage(7);
            return true;
        }

    };
    /*
     * 탐색이 끝났을때 MediaPlayer가 호출하는 메소드(player.setOnSeekCompleteListener(문장을 써주므로써 등록된다.) - play screen
     */
    private final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            playerHandler.sendEmptyMessage(9);
        }
    };
    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The end alert is sent only when the setting is on and the duration is known and
            // positive.
            if (ConfigurationManager.getPlayEndAlert(getApplicationContext()) && mp.getDuration() > 0) {
                playerHandler.sendEmptyMessageDelayed(12, 1000);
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
            showOverlay(8000);
            hideInfo();

            // The range bar reports an Integer in milliseconds. With mUseMaxTime set, a drop past
            // mMaxTime seeks to mMaxTime instead and shows a toast.
            long time = (Integer) value;
            if (mUseMaxTime) {
                if (time > mMaxTime) {
                    seekTo((int) mMaxTime);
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
            playerHandler.sendEmptyMessage(8);


        }

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
            // An hour-long overlay timeout keeps the controls up while dragging. Releasing sets it
            // back to 8000 ms.
            mDragging = true;
            showOverlay(60 * 60 * 1000);
        }

    };
    /*
     * 시크바를 눌렀을 때 해당 시간으로 가기위함 - over lay touch bar
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;
            showOverlay(60 * 60 * 1000);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            showOverlay(8000);
            hideInfo();
            long time = seekBar.getProgress();
            if (mUseMaxTime) {
                if (time > mMaxTime) {
                    seekTo((int) mMaxTime);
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
            playerHandler.sendEmptyMessage(8);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags show the time preview. Progress set by code does not.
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
            showOverlay(3600000);
            toggleShowMoreMenu();
        }

    };
    private final View.OnClickListener mBookmarkAddListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showOverlay(8000);
            addBookmark(); // 북마크 추가
        }

    };
    private final View.OnClickListener mBookmarkListListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showOverlay(8000);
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
            showOverlay(8000);
            toggleQuizGyoanPopup();

        }
    };
    private final BookmarkSelectListener mBookMarkSelectListener = new BookmarkSelectListener() {

        @Override
        public void onSelectedBookmark(int position, BookmarkData item) {
            // startTime is in seconds and is turned into milliseconds. The entry is looked up in
            // mBookmarkSimpleList by position, not taken from item. If startTime isn't a number,
            // the position value itself is passed to seekTo.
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
            deleteBookmark(idx, item);
            // The bookmark popup closes when the last bookmark is deleted.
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
                // startTime in seconds becomes milliseconds. If parsing fails, the position value
                // is used as the seek time.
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
            // Playback is paused and timers are stopped before the previous item is requested.
            // Passing false selects previous, true selects next.
            pausePlay();
            mLastLMSSend = false;
            stopAllTimerScheduler("close");
            new RequestContentsAsyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    };
    private final View.OnClickListener mSkipNextListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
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
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();
                // The icon change is posted to mAsyncTaskHandler, and the state flag is set before
                // the player call.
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
            showOverlay(8000);
        }
    };
    private final View.OnClickListener mLockListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // mLocked is updated before the screen is locked or unlocked.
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
            data.subtitlesIndex = position;

            // The subtitle setting picks which track gets the new language index.
            if (ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
                mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
            } else {
                mSmiTrack.refreshSubtitles(data.subtitlesIndex);
            }

            // The title is set on the UI thread, since this listener may be called from elsewhere.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvSubtitlesTitle.setText(mSubtitlesAdapter.getItem(data.subtitlesIndex));
                }
            });
        }
    };

    private boolean isViewClosedCaption;
    /*
     * 자막 언어 리스트 Adapter
     */
    private SubtitlesLangAdapter mSubtitlesAdapter;
    /*
     * zoom reset button screen
     */
    private final View.OnClickListener mZoomResetListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Acts only while the view is scaled, and resets it to 100%.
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
            if (mPwMoreMenu != null && mPwMoreMenu.isShowing())
                mPwMoreMenu.dismiss(); // 더보기 윈도우가 열려있다면 닫음
            // needHoldProcess is set before finishActivity(). The current state is then copied
            // into data for the popup service: positions go from milliseconds to a seconds string,
            // for example mCurrentPosition 65400 becomes "65".
            needHoldProcess = true;
            finishActivity();
            if (data == null) {
                data = new ZonePlayerData();
            }
            // The entry at videoQualityIndex gets the URL now playing, so the popup resumes the
            // same quality.
            data.arrayListMrl.get(videoQualityIndex).url = mCurrentSourceURL;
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
            showOverlay(8000);
            initSurfaceScale();
            // Cycles through the seven size modes 0–6 and wraps back to 0. The zoom is reset first
            // so the mode applies to an unscaled surface.
            if (mCurrentSize < 6)
                mCurrentSize++;
            else
                mCurrentSize = 0;
            changeSurfaceSize();
            switch (mCurrentSize) {
                case 0: {
                    showInfo(R.string.surface_best_fit, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen);
                    break;
                }
                case 1: {
                    showInfo(R.string.surface_fit_horizontal, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_horizon);
                    break;
                }
                case 2: {
                    showInfo(R.string.surface_fit_vertical, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_vertical);
                    break;
                }
                case 3: {
                    showInfo(R.string.surface_fill, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_full);
                    break;
                }
                case 4: {
                    showInfo(R.string.surface_16_9, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_169);
                    break;
                }
                case 5: {
                    showInfo(R.string.surface_4_3, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_43);
                    break;
                }
                case 6: {
                    showInfo(R.string.surface_original, 1000);
                    mRatio.setImageResource(R.drawable.ic_player_screen_center);
                    break;
                }
            }
            showOverlay(8000);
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
            showOverlay(8000);
            setRepeatSection();
        }

    };
    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showOverlay(8000);
            // Flips between elapsed and remaining time in the time display.
            mDisplayRemainingTime = !mDisplayRemainingTime;
        }
    };
    private final View.OnClickListener mSubtitlesMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Does nothing when there are no subtitles or the popup isn't built. Opening from this
            // menu also hides the overlay.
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
    /*
     * 자막 뷰
     */
    private StrokeTextView mSubtitlesView;
    /*
     * if last lms send
     */
    private boolean mLastLMSSend;
    private boolean needHoldProcess;
    /* 시간 뷰 */
    private StrokeTextView mTime;
    /* more menu view */
    private View mMore;
    /* view skip time */
    private TextView mTvSkipTime;

    /*
     * 팝업창
     */
    private PopupWindow mPwMoreMenu;
    private PopupWindow mPwBookmark;
    private PopupWindow mPwSubtitles;
    private SurfaceView surfaceView;

}
