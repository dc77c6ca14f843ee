package kr.ixtevio.lib.zoneplayer.gui.video;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

public class MediaPlayerActivity extends AppCompatActivity
        implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine,
        MediaButtonIntentReceiver.HeadsetEventListener {

    /**
     * Static, so the parsed contents outlive this activity instance; the
     * "action_return_from_popup" path relies on it still holding the data from the earlier
     * session.
     */
    private static ZonePlayerData data;

    private StrokeTextView mSubtitlesView;
    private SubtitlesLangAdapter mSubtitlesAdapter;
    private String mCurrentSourceURL;
    private RangeSeekBar<Integer> mSeekBar;

    private String infoURL;
    private final Handler playerHandler;
    private boolean mLocalPlay;
    private boolean mPaused;
    private boolean mPrepared;
    private boolean mExistSubtitles;
    private boolean mReturnToPopup;

    /**
     * player
     */
    private MediaPlayer player;

    View viewSubtitlesAbove;
    View layoutSubtitles;
    private SubtitlesFileManager mSubtitlesFileMgr;
    TextView tvSubtitlesTitle;
    int videoQualityIndex;
    private Handler mAsyncTaskHandler;
    private PlayerMediaTimeProvider mMediaTimeProvider;
    private MultiSmiTrack mSmiTrack;

    private PlayerMediaTimeProvider2 mediaTimeProvider2;
    private MediaTimeTrack mediaTimeTrack;

    protected ImageView mDialogIcon;
    protected TextView mDialogCurrentTime;
    protected TextView mDialogSeekTime;
    protected ImageView mDialogVolumeImageView;
    protected TextView mDialogVolumeTextView;
    protected ProgressBar mDialogVolumeProgressBar;
    protected Dialog mVolumeDialog;
    protected Dialog mProgressDialog;
    protected Dialog mBrightnessDialog;

    private class InitializeAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mPaused) {
                startLoadingAnimation();
            }
            // Cleared before the background work so a stale URL is never seen while the new one is
            // being set.
            mCurrentSourceURL = null;
        }

        @Override
        protected String doInBackground(String... url) {
            try {
                // The one-second delay runs off the main thread. An interrupt is only logged and
                // the work still proceeds.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // ACTION_VIEW has two paths. A fresh start parses the intent. After a pause, the
            // current data is reused and playback resumes from the saved pause progress.
            if (getIntent().getAction() != null && getIntent().getAction().equals(android.content.Intent.ACTION_VIEW)) {
                if (!mPaused) {
                    data = initData();
                    if (data != null) {
                        setZonePlayerData(true);
                    }
                } else {
                    if (data != null) {
                        // videoQualityIndex must be a valid index into arrayListMrl, or get
                        // throws.
                        mCurrentSourceURL = data.arrayListMrl.get(videoQualityIndex).url;
                        preparePlayBack(mCurrentSourceURL,
                                String.valueOf(ConfigurationManager.getPauseProgress(getApplicationContext())));
                    }
                }
            } else if (getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup")) {
                if (MediaPlayerActivity.data != null) {
                    //return from popup
                    mReturnToPopup = true;
                    setZonePlayerData(false);
                }
            }
            return null;
        }
    }

    private class RequestContentsAsyncTask extends AsyncTask<Void, Void, Void> {
        private boolean isRequestNext;

        RequestContentsAsyncTask(boolean isRequestNext) {
            this.isRequestNext = isRequestNext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Player state is torn down before the new contents load: mPrepared is cleared and the
            // player stopped and reset, so nothing from the old source keeps playing.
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

            // The ternary reads data.nextData or data.prevData before data is reassigned, so data
            // must be non-null when this task runs; the result replaces it and may be null.
            data = new IntentDataParser(getApplicationContext())
                    .parseRequestContents(infoURL, isRequestNext ? data.nextData : data.prevData);

            if (data != null) {
                // Stops here when the contents require a newer version, so setZonePlayerData is
                // never reached for them.
                if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
                    dialogUpdateAlert();
                    return null;
                }

                setZonePlayerData(true);
            }
            return null;
        }
    }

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

            // Kept entries get subtitlesID renumbered from 0 with no gaps. Entries with a blank
            // path or URL are dropped, as are downloads whose result is not 0. For example, three
            // entries with the middle URL blank give IDs 0 and 1.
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

            // The same list object is refilled rather than replaced, so any holder of
            // data.arrayListSubtitles sees the filtered list.
            MediaPlayerActivity.data.arrayListSubtitles.clear();
            MediaPlayerActivity.data.arrayListSubtitles.addAll(arrayListSubtitlesData);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (MediaPlayerActivity.data.arrayListSubtitles != null && MediaPlayerActivity.data.arrayListSubtitles.size() > 0) {
                // The configuration flag picks which subtitle engine gets the list; only one of
                // the two tracks is fed.
                if (ConfigurationManager.getSubtitlesTrack(getApplicationContext())) {
                    mediaTimeTrack.setTimeProvider(mediaTimeProvider2, MediaPlayerActivity.data.arrayListSubtitles);
                } else {
                    mSmiTrack.setTimeProvider(mMediaTimeProvider, MediaPlayerActivity.data.arrayListSubtitles);
                }

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // data.subtitlesIndex must be a valid position in the adapter.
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
        // The icon is picked from the unclamped value, so any value of 0 or less shows the muted
        // icon.
        if (newVolume <= 0) {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_off_white);
        } else {
            mDialogVolumeImageView.setBackgroundResource(R.drawable.ic_volume_up_white);
        }

        // The displayed value is clamped to 0..100, so 130 shows as "100%" and -5 as "0%".
        if (newVolume > 100) {
            newVolume = 100;
        } else if (newVolume < 0) {
            newVolume = 0;
        }
        String textStr = newVolume + "%";

        mDialogVolumeTextView.setText(textStr);
        mDialogVolumeProgressBar.setProgress(newVolume);

        // Removing pending message 4 first means only the latest call's delay counts, so repeated
        // calls keep pushing it back.
        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, dismissDelay);
    }

    private void dismissVolumeDialog() {
        if (mVolumeDialog != null) {
            mVolumeDialog.dismiss();
        }
    }

    private void showProgressDialog(float dx, String currentTimeText, String seekTimeText, int dismissDelay) {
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
        // Only a positive dx shows fast-forward; zero shows rewind.
        if (dx > 0) {
            mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
        } else {
            mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
        }

        playerHandler.removeMessages(4);
        playerHandler.sendEmptyMessageDelayed(4, dismissDelay);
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
     * The window is non-focusable, non-touchable and non-touch-modal, so touches and keys go to
     * the activity underneath and gestures continue while the overlay is visible.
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
     * Time queries return 0 and notifyAt does nothing here; timing is left to the track itself.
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
                        // Index 0 never triggers a refresh; only a positive index is reapplied.
                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });
                // Listener scheduling happens only on the arrayListSize == 0 path.
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData data) {
            // Subtitle text is rendered as HTML, so markup in the cue is interpreted rather than
            // shown literally.
            mSubtitlesView.setText(Html.fromHtml(data.getText()));
        }
    }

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
                        // As with the first engine, only a positive subtitlesIndex is reapplied.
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

    private class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // A missing "state" extra reads as 0, which never restarts playback.
                int state = intent.getIntExtra("state", 0);

                // Becoming noisy pauses only while playing. A plug event with a nonzero state
                // resumes only while stopped.
                if (action.equalsIgnoreCase(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                    if (state != 0) {
                        if (player != null && !player.isPlaying()) {
                            player.start();
                        }
                    }
                }
            }
        }
    }

    private class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") ||
                        StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    // Pausing happens only if playing, but the dialog is shown on every connect
                    // event.
                    boolean busHdmiConnected = intent.getBooleanExtra("state", false);
                    if (busHdmiConnected) {
                        if (player != null && player.isPlaying()) {
                            pausePlay();
                        }
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void onRotate(View view) {
        int current = ConfigurationManager.getRotation(getApplicationContext());
        int orientation;

        // An undefined saved rotation is treated like landscape, so the first toggle goes to
        // portrait.
        if (current == Configuration.ORIENTATION_UNDEFINED || current == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }

        // The choice is saved before it is applied, so the next call toggles from the new value.
        ConfigurationManager.setRotation(getApplicationContext(), orientation);
        setRotation(orientation);
    }

}
