package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.BookmarkSimpleList;
import kr.ixtevio.lib.zoneplayer.data.IndexData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.MrlData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.BookmarkAdapter;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

public class MediaPlayerActivity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener  {

	private MediaPlayer player;
	private PlayerDialog dialog;

	private ContentsDatabase2 cb;

	private String mCurrentSourceURL;

	private View mBookmarkList;

	private StrokeTextView mTitle;
	private ImageView mPlayPause;
	private View mSkipPerv;
	private View mSkipNext;
	private View mOverlayControllerLeft;
	private StrokeTextView mTime;

	private View quizGyoanView;
	private View quizGyoanLayout;

	private View mMore;
	private PopupWindow mPwMoreMenu;
	private PopupWindow mPwBookmark;

	private Toast mToast;

	private boolean mUseMaxTime;
	private long mMaxTime;

	private boolean mLocalPlay = false;

	protected Dialog mBrightnessDialog;
	protected TextView mDialogBrightnessTextView;
	protected ImageView mDialogBrightnessImageView;
	protected ProgressBar mDialogBrightnessProgressBar;

	private Handler mAsyncTaskHandler;
	private final Handler playerHandler;

	/** 고급설정 디코더 */
	private final SingleChoiceDialogListener mDecoderSettingListener = new SingleChoiceDialogListener(){
		@Override
		public void onItemClick(int selectedIndex) {
			try {
				ConfigurationManager.setDecoderMode(getApplicationContext(), selectedIndex);
				ConfigurationManager.setStartPlayer(getApplicationContext(), true);

			} catch (Exception e) { }

			// Playback restarts from the saved pause position even if saving the decoder settings
			// threw.
			preparePlayBack(mCurrentSourceURL, Long.toString(ConfigurationManager.getPauseProgress(getApplicationContext())));
		}
	};

	TextView tvVideoQuality;

	int videoQualityIndex;
	// 고급설정 화질
	private final SingleChoiceDialogListener videoQualityListener = new SingleChoiceDialogListener(){
		@Override
		public void onItemClick(int selectedIndex) {
			videoQualityIndex = selectedIndex;
			tvVideoQuality.setText(data.arrayListMrl.get(videoQualityIndex).title);
			// Switching quality restarts playback at the saved pause position.
			setContentsByVideoQuality(data.arrayListMrl.get(videoQualityIndex));
		}
	};

	/** 고급설정 건너뛰기 */
	private final EditTextDialogListener mSkipSettingListener = new EditTextDialogListener(){
		@Override
		public void onOKButtonClick(String text) {
			try {
				// Non-numeric input keeps the previous setting, and the field is then reread from
				// the configuration.
				ConfigurationManager.setSkipTime(getApplicationContext(), Integer.parseInt(text));
			} catch (NumberFormatException e) { }

			mSkipTime = ConfigurationManager.getSkipTime(getApplicationContext());
		}

		@Override
		public void onCancelButtonClick(String text) {
		}
	};

	/** 고급설정 화면전환 */
	private final SingleChoiceDialogListener mRotationSettingListener = new SingleChoiceDialogListener(){
		@Override
		public void onItemClick(int selectedIndex) {
			ConfigurationManager.setRotation(getBaseContext(), selectedIndex);
			setRotation(selectedIndex);
		}
	};

	private static ZonePlayerData data;
	private Timer mTimerRateTime;

	private long mStudyTime;
	private boolean mLastLMSSend;

	private boolean mPlaying;

	private boolean mPlayCompleteDialog;

	private int mSkipTime;
	private BookmarkAdapter mBookmarkAdapter;
	private BookmarkSimpleList mBookmarkSimpleList;
	private PopupWindow pwQuizGyoan;

	private class RateTimerTask extends TimerTask {
		@Override
		public void run() {
			// Each tick of the 400 ms timer adds 0.4 seconds, so 10 seconds of playback give 25
			// ticks, or 10.0. Ticks count only while playing and neither finished nor paused.
			if (mPlaying && !mFinished && !mPaused) {
				data.mNormalTime += 0.4f;
				data.mRateTime += 0.4f;
			}
		}
	}

	private void dialogDRMError(String msg) {
		if (isFinishing())
			return;

		// Playback pauses before the dialog, and DRM sending stops afterwards.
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
		mLastLMSSend = false;
		// Timers stop before the finishing check, so counting ends even while the activity closes.
		stopAllTimerScheduler("end");

		if (isFinishing())
			return;

		// The completion dialog is shown only once. Variant 1 is used when a next item exists.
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
			// Any other value leaves the current orientation as it is.
			default:
				break;
		}
	}

	private void initList(ArrayList<BookmarkData> bookmarkList, ArrayList<IndexData> indexList) {
		// The list is cleared first so repeated calls do not duplicate entries.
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
		// The list holds at most 20 bookmarks.
		if (mBookmarkSimpleList.size() == 20) {
			toast(String.format(getResources().getString(R.string.toast_message_over_bookmark_max), 20));
			return;
		}

		long curr = player.getCurrentPosition();

		BookmarkData bookmarkData = new BookmarkData();
		bookmarkData.title = getResources().getString(R.string.bookmark);
		// The position is stored in whole seconds, so 125800 ms becomes "125".
		bookmarkData.startTime = Long.toString(curr / 1000);
		bookmarkData.flag = "1";

		if (data != null) {
			data.arrayListBookmark.add(bookmarkData);
		}

		// add returns false when the bookmark is already present, and then nothing is saved to the
		// database.
		if (mBookmarkSimpleList.add(bookmarkData)) {
			toast(getResources().getString(R.string.toast_message_add_bookmark));

			if (mLocalPlay) {
				try {
					// Only downloaded content keeps bookmarks in the database. A non-numeric
					// fileID leaves the bookmark in memory only.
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
		if ((player != null) && !player.isPlaying()) {
			// mPlaying is set here because the rate timer counts only while it is true.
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
		// mSkipTime is in seconds. A result below zero is clamped, so a position of 3000 ms with a
		// skip of 10 seeks to 0.
		long time = player.getCurrentPosition() - mSkipTime * 1000;
		time = (time < 0) ? 0 : time;
		seekTo(time);
		setOverlayProgress();
		mTime.setText(Lib.millisToString(time));
	}

	private void fastForward() {
		long time = player.getCurrentPosition() + mSkipTime * 1000;

		// The cap applies only when a progress time was given. Past it, playback is held at
		// mMaxTime instead of the requested position.
		if (mUseMaxTime && (time > mMaxTime)) {
			seekTo((int) mMaxTime);
			toast(getResources().getString(R.string.toast_cannot_over_max_time));
		} else {
			seekTo(time);
			setOverlayProgress();
			mTime.setText(Lib.millisToString(time));
		}
	}

	private void updateStore() {
		finishActivity();
		// The package name is appended to the store URL after the activity is finished.
		Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	private void setMaxTime(String maxTime) {
		mUseMaxTime = true;

		try {
			// The value arrives in seconds and is kept in milliseconds, so "90" becomes 90000. An
			// unparsable value still turns the cap on, with a limit of 0.
			mMaxTime = Long.parseLong(maxTime) * 1000;
		} catch (NumberFormatException e) {
			mMaxTime = 0;
		}
	}

	private void notUseMaxTime() {
		mUseMaxTime = false;
	}

	private void toast(String msg) {
		// The previous toast is cancelled so quick messages replace each other instead of
		// queueing.
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}

		mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	private void setPlayReady(String path) {
		Uri videoUri = Uri.parse(path);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("player", "zoneplayer");

		try {
			// reset returns the player to its idle state, which setDataSource requires when a
			// source was loaded before. prepareAsync keeps preparation off the calling thread.
			player.reset();
			player.setDataSource(getApplicationContext(), videoUri, headers);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Subtitles load even when setting the source failed, because the IOException is only
		// logged.
		setSubtitlesBundles2();
	}

	public String parseEncodedURL(String url) {
		// Characters in this set stay unencoded, so the URL structure and existing percent escapes
		// survive. "a b/c?x=1" becomes "a%20b/c?x=1".
		String escaped = "@#&=*+-_.,:!?()/~'%";
		return Uri.encode(url, escaped);
	}

	private int getNormalTime() {
		return (int) data.mNormalTime;
	}

	private int getRateTime() {
		return (int) data.mRateTime;
	}

	private void startRateTimer() {
		// Any running timer is stopped first so that only one task ever adds to the counters; two
		// timers would count time twice.
		stopRateTimer();

		if (mTimerRateTime == null) {
			mTimerRateTime = new Timer();
			mTimerRateTime.schedule(new RateTimerTask(), 400, 400);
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
		// A limit of 0 or less turns the check off. mStudyTime is divided by 60 before the
		// comparison, so mStudyTime 3600 against a limit of 50 gives 60 > 50 and returns true.
		return (data.limitUseTime > 0) && (data.limitUseTime < (mStudyTime / 60f));
	}

	public void setSubtitlesBundles2() {
		new SubtitlesInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private String getMediaInfo() {
		// MediaPlayer reports 0 for a size it does not know yet, which gives "0 x 0".
		return String.valueOf(player.getVideoWidth() + " x " + player.getVideoHeight());
	}

	private String getPlayerInfo() {
		return Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ";
	}

	// 화질방향
	private void setContentsByVideoQuality(MrlData mrlData) {
		mCurrentSourceURL = mrlData.url;
		long pauseProgress = ConfigurationManager.getPauseProgress(getApplicationContext());
		preparePlayBack(mCurrentSourceURL, Long.toString(pauseProgress));
	}

	void setZonePlayerData(boolean showDialog) {
		if (data.default_mrl >= 0 && data.default_mrl < data.arrayListMrl.size()) {
			videoQualityIndex = data.default_mrl;
		} else {
			videoQualityIndex = 0;
		}

		mLocalPlay = isDownloadPlay();
		data.rateOff = "1";
		if (StringUtil.isNotBlank(data.prevData)) {
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					mSkipPerv.setVisibility(View.VISIBLE);
				}
			});
		} else {
			mAsyncTaskHandler.post(new Runnable() {
				@Override
				public void run() {
					mSkipPerv.setVisibility(View.INVISIBLE);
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

		// default_mrl outside the list falls back to entry 0, so arrayListMrl must hold at least
		// one entry.
		mCurrentSourceURL = parseEncodedURL(data.arrayListMrl.get(videoQualityIndex).url);

		// 요구 버전보다 낮으면 업데이트 안내
		if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
			dialogUpdateAlert();
		} else {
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

			// playCurTime is in seconds. A blank or "0" value starts at once without asking to
			// continue. An unparsable value shows the dialog with a time of 0.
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

			setSubtitlesBundles2();
		}
	}

	/**
	 * 화면 밝기 창  보여줌
	 */
	private void showBrightnessDialog(int percent, int delay) {
		// The dialog is built once and reused on later calls.
		if (mBrightnessDialog == null) {
			View verticalView = LayoutInflater.from(MediaPlayerActivity.this)
					.inflate(R.layout.dialog_brightness, null);

			mDialogBrightnessImageView = (ImageView) verticalView.findViewById(R.id.brightness_image_tip);
			mDialogBrightnessTextView = (TextView) verticalView.findViewById(R.id.tv_brightness);
			mDialogBrightnessProgressBar = (ProgressBar) verticalView.findViewById(R.id.brightness_progressbar);

			mBrightnessDialog = createDialogWithView(verticalView);
		}

		if (!mBrightnessDialog.isShowing()) {
			mBrightnessDialog.show();
		}

		// The percent is clamped to 0..100 before it is shown.
		if (percent > 100) {
			percent = 100;
		} else if (percent < 0) {
			percent = 0;
		}
		mDialogBrightnessImageView.setBackgroundResource(R.drawable.ic_wb_sunny_white);
		mDialogBrightnessTextView.setText(percent + "%");
		mDialogBrightnessProgressBar.setProgress(percent);

		// 일정 시간 후 밝기 창 닫기 메시지
		playerHandler.removeMessages(4);
		playerHandler.sendEmptyMessageDelayed(4, delay);
	}



}
