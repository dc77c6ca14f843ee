package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deprecation warnings are silenced for the media button receiver registration,
 * SCREEN_DIM_WAKE_LOCK, getDefaultDisplay and the system UI visibility calls used below.
 */
@SuppressWarnings("deprecation")
public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Shared by every instance and set through setContentsData before launch; the type 5 resume
     * option reads data.playCurTime without a null check.
     */
    private static ZonePlayerData data = null;

    private Handler mAsyncTaskHandler;
    private final Handler playerHandler;

    private String mCurrentSourceURL;
    private boolean mNetworkChangeAlert;
    private boolean mLocked;
    private boolean isViewScale;

    private boolean mLastLMSSend;
    boolean isViewDialog;

    private boolean mPlayCompleteDialog;

    private DisplayMetrics mScreen;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mUiVisibility;

    private PopupWindow mPwMoreMenu;

    private ContentsDatabase2 cb;
    PowerManager.WakeLock wakeLock;

    float playerBrightness;

    /******** RESOURCE ********/
    private PlayerDialog dialog;

    /******** COMMON ********/
    private AudioManager mAudioManager;
    private ComponentName mMediaButtonReceiverComponent;
    private MediaRouter mMediaRouter;

    /******** PLAYER ********/
    private boolean mPaused;
    private boolean mShowing;
    private boolean mPlaying;

    /******** Video Player ********/
    private MediaPlayer player;
    private SurfaceView surfaceView;

    /******** SeekBar ********/
    private RangeSeekBar<Integer> mSeekBar;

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
        // Routes hardware media button events to MediaButtonIntentReceiver, which reports them
        // through onMediaButtonTabbed.
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

        // Volume keys adjust the music stream even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        cb = ContentsDatabase2.getInstance(getApplicationContext());

        if (Build.VERSION.SDK_INT >= 16) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Whenever the system bars come back, the navigation bar is hidden again.
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        int addUiFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

                        int newUiOptions;

                        // This check always passes inside the API 16 branch, so the layout flags
                        // are always added here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            addUiFlag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        }

                        // IMMERSIVE_STICKY exists only from KitKat, so older releases get the
                        // plain hide flags.
                        newUiOptions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? addUiFlag | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : addUiFlag;

                        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
                    }
                }
            });

        } else {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Repeated callbacks with an unchanged value are ignored; mUiVisibility holds
                    // the last value seen.
                    if(visibility == mUiVisibility) return;

                    // When the bars reappear and the controls are hidden, the overlay is shown for
                    // 8000 ms unless the activity is closing.
                    if(visibility == View.SYSTEM_UI_FLAG_VISIBLE && !mShowing && !isFinishing())
                        showOverlay(8000);

                    mUiVisibility = visibility;
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mMediaRouter != null) mediaRouterAddCallback(false);

        stopAllTimerScheduler("close");

        mPaused = true;
        mPlaying = false;

        if (surfaceView != null) surfaceView.setVisibility(View.GONE);

        if (player != null) {
            player.pause();
            // Pausing always rewinds the player to position 0.
            player.seekTo(0);
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // The wake lock is released here and a new one is acquired in every onResume, so each
        // acquire is paired with this release.
        if (wakeLock != null) wakeLock.release();

        // Saves the current brightness so onResume can restore it.
        ConfigurationManager.setPlayerBrightness(getApplicationContext(), playerBrightness);
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadInitializer();

        if (mMediaRouter != null) mediaRouterAddCallback(true);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        mScreen = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mScreen);

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (pm != null) {
            // Keeps the screen on, at least dimmed, while the player is in the foreground.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zone-player");
            wakeLock.acquire();
        }

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The stored brightness falls back to the window's current value when none has been saved.
        layoutParams.screenBrightness = ConfigurationManager.getPlayerBrightness(getApplicationContext(), layoutParams.screenBrightness);
        playerBrightness = layoutParams.screenBrightness;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        completeDestroy();
    }

    @Override
    public void onBackPressed() {
        // While the screen is locked, the back key does nothing.
        if(!mLocked) {
            dialogFinishDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The surface is fitted again after rotation unless the user has chosen a scale.
        if (!isViewScale) initSurfaceScale();

        playerHandler.sendEmptyMessage(3);

        // The more-menu popup is closed because its anchor moves on rotation.
        if (mPwMoreMenu != null && mPwMoreMenu.isShowing()) mPwMoreMenu.dismiss();

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // SHOW CONTROLER:8000
        showOverlay(8000);
        return true;
    }

    @Override
    public void onDialog(int type, int which, int result) {
        isViewDialog = false;

        // Result 1 retries initialization and any other result closes the player.
        if(type == 1) {
            if(result != 1) {
                finishActivity();
            } else {
                new InitializeAsyncTask().execute(null, null, null);
            }
        } else if (type == 2) {
            if(result == 1) finishActivity();
        } else if (type == 3) {
            mPlayCompleteDialog = false;

            // -1 restarts from 0, 0 requests the contents again, and any other result closes the
            // player.
            switch (result) {
                case -1:
                    startLoadingAnimation();

                    // The seek bar is reset on mAsyncTaskHandler's thread.
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mSeekBar.setCurrentValue(0);
                        }
                    });

                    preparePlayBack(mCurrentSourceURL, "0");
                    initVariables();
                    break;

                case 0:
                    // The thread pool lets this task run alongside other tasks instead of waiting
                    // on the serial executor.
                    new RequestContentsAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;

                default :
                    finishActivity();
            }
        } else if (type == 5) {
            switch (result) {
                // -1 plays from the start and 1 resumes at the saved position.
                case -1:
                    preparePlayBack(mCurrentSourceURL, "0");
                    break;

                case 1:
                    preparePlayBack(mCurrentSourceURL, data.playCurTime);
                    break;

                default :
                    // The flag is set before finishActivity so the closing path can read it.
                    mLastLMSSend = true;
                    finishActivity();
            }
        } else if (type == 7) {
            mNetworkChangeAlert = false;
            if(result == 1) resumePlay();
            else finishActivity();
        } else if (type == 8) {
            if(result != 1) {
                mLastLMSSend = true;
                finishActivity();
            } else {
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
            // For any other type, only result 1 closes the player; other results keep it open.
            if(result == 1) {
                mLastLMSSend = true;
                finishActivity();
            }
        }
    }

    @Override
    public void onAuthorization(String msg) {
        if(StringUtil.isNotBlank(msg)) {
            JSONObject json = null;

            // A response that is not JSON goes to the plain-text parser, and json stays null.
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
        dialogError(type, msg);
    }

    @Override
    public void onMediaButtonTabbed(String eventType, int eventData, int keyCode, int order) {
        // Media events that arrive before the player exists are dropped.
        if (player == null) return;
        if (eventType.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Unplugging headphones only pauses playback; nothing resumes it automatically.
            if(player.isPlaying()) pausePlay();
        } else if (eventType.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
            // Only events with order 0 are acted on.
            if (order == 0) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        fastRewind();
                        break;

                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        fastForward();
                        break;

                    // The hook key and all play/pause keys toggle playback based on the current
                    // state.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (player.isPlaying()) pausePlay();
                        else resumePlay();
                        break;
                }
            }
        }
    }
}
