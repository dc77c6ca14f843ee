package kr.ixtevio.lib.zoneplayer.gui.video;
import android.media.MediaPlayer;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtility;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerActivity extends AppCompatActivity
		implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {
	/** 플레이어 컨트롤러 */
	private MediaPlayer player;
	/**
	 * Static, so one value is shared by every instance of this activity and outlives any single
	 * one.
	 */
	private static ZonePlayerData data;

	/** 핸들러 */
	private Handler mAsyncTaskHandler;

	/** 다이얼로그 */
	private PlayerDialog dialog;
	boolean isViewDialog;

	/** 자막 어댑터 */
	private SubtitlesLangAdapter mSubtitlesAdapter;

	/** 통계 타이머 */
	private Timer timerTimes;
	/** LMS 관련 타이머 */
	private Timer timerLMS;
	/** DRM 타이머 */
	private Timer timerDRM;
	/** 캡쳐 검사 타이머 */
	private Timer timerDetectCapture;

	/** 동영상 해상도 */
	int videoQualityIndex;
	/** 최대 학습 진도 */
	private long mMaxTime;
	/** 최대 학습 시간 사용 여부 */
	private boolean mUseMaxTime;
	/** 전체 학습 시간 */
	private long mStudyTime;
	/** 마지막 LMS Send 여부 플래그 */
	private boolean mLastLMSSend;
	/** 로컬 재생 여부 */
	private boolean mLocalPlay;
	/** 네트워크 변경 다이얼로그 */
	private boolean mNetworkChangeAlert;
	/** 미러캐스트 다이얼로그 멀티 노출 방지 */
	private boolean isViewMiracastAlert;
	/** 캡쳐 다이얼로그 멀티 노출 방지 */
	private boolean isViewCaptureAlert;
	private boolean mPlaying;

	private ContentsDatabase2 cb;

	/**
	 * 학습 시간 타이머 태스크 (단위 1초)
	 */
	private class TimesTimerTask extends TimerTask {
		/**
		 * Runs on the Timer thread once a second. Study time counts seconds only while playing and
		 * neither finished nor paused. Maximum progress is in milliseconds from getCurrentPosition
		 * and only ever grows.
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
				// Defaults to "1" so a response without a code never ends the activity. Only an
				// explicit "0" shows the message and finishes.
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

				// A missing code stays null and is ignored. Only "0" stops playback, and only if
				// the player is playing.
				if (StringUtil.equals(code, "0")) {
					if (player != null) {
						if (player.isPlaying()) {
							player.stop();
						}
					}
					dialogDRMError(message);
				}
			} catch (JSONException e) {
				// Malformed JSON shows the DRM error with no server message.
				dialogDRMError(null);
			}
		}
	}

	/**
	 * True only when the body parses as JSON with code "1". A blank body, bad JSON or a missing
	 * code all give false.
	 */
	private boolean parseLMSResponse(String response) {
		if (StringUtil.isNotBlank(response)) {
			try {
				JSONObject json = new JSONObject(response);
				String code = null;
				if (json.has("code")) {
					code = json.getString("code");
				}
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

	/**
	 * Takes seconds, not milliseconds. For example, duration 600 and current 150 give 25 percent.
	 * Progress is stored only when maximum-time tracking is on. A zero duration makes the float
	 * division non-finite; 0/0 casts to 0.
	 */
	private void saveLMSInfoToLocalDB(long duration, long currentTime, long studyTime, long progress) {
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
		// The position is read before any timer is stopped, so the saved pause point and the final
		// report match.
		final long currentTime = player.getCurrentPosition();

		// Pause progress is stored in seconds.
		ConfigurationManager.setPauseProgress(getApplicationContext(), currentTime / 1000);

		// 종료시 한번만 보냅니다.
		startSingleLMSSend(mode, duration, currentTime);
		// The end report is guarded by mLastLMSSend, so repeated shutdowns send it at most once.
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
		if (ConfigurationManager.getAllowCapture(getApplicationContext())) {
			// 캡쳐 기기, 화면 미러링 허용이면 검사하지 않습니다.
			return;
		}
		if (timerDetectCapture == null) {
			timerDetectCapture = new Timer();
			// First check after 3 s, then every 3 s. Only one detection timer exists at a time.
			timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
		}
	}

	private class DetectCaptureTask extends TimerTask {
		private final String[] detectProcess = {
				"com.rsupport",
				"com.ahranta.android.scrd.m",
				"com.samsung.smartviewad",
				"com.samsung.smartview",
		};

		@Override
		public void run() {
			// Once the capture dialog has been shown, the task cancels its own timer.
			if (isViewCaptureAlert) {
				stopDetectCaptureTimer();
				return;
			}

			for (String p : detectProcess) {
				// Several matching packages can each post a pause, but dialogCaptureDetect shows
				// its dialog only once.
				if (Lib.isRunningProcess(getApplicationContext(), p)) {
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
		// Set even when the timer already exists, so resuming only needs this call.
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
		// An interval of 0 disables periodic sending and leaves any existing LMS timer untouched.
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
		new Thread(new Runnable() {
			@Override
			public final void run() {
				// Built on a background thread because the insert writes to the local DB.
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
					// Cleared only after getNormalTime and getRateTime have been copied into the
					// record, so the next report counts from zero.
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
		if (mLastLMSSend) {
			return;
		}
		if (data == null) {
			return;
		}

		// Set before the network check, so an offline save also counts as the final send.
		mLastLMSSend = true;

		if (! Lib.isNetworkAvailable(getApplicationContext())) {
			// With no network, only download playback takes the local-save path. Other playback
			// still goes on to attempt the server request.
			if (isDownloadPlay()) {
				// 오프라인 재생 화면에서는 네트워크가 끊어졌을 때 동기화 없이 로컬 DB에 저장만 해둡니다.
				saveLmsData(duration, currentTime, "end");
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

				HashMap<String, String> paramMap = new HashMap<>();
				try {
					paramMap.put("mode", "end");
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

				// A missing or non-numeric lmsTime leaves 0, which means a single attempt.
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
								final String finalResponse = response;
								mAsyncTaskHandler.post(new Runnable() {
									@Override
									public void run() {
										Lib.log(paramMap.toString() + "\nresponse: " + finalResponse);
										Lib.toaster(getApplicationContext(), paramMap.toString() + "\nresponse: " + finalResponse);
									}
								});
							}
							// 성공여부 확인
							success = StringUtil.contains(response, "1");
							if (success) {
								return;
							} else {
								// 마지막 전송은 문제가 생길 경우 1초 후 재전송
								try {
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
							final String finalResponse = response;
							mAsyncTaskHandler.post(new Runnable() {
								@Override
								public void run() {
									Lib.log(paramMap.toString() + "\nresponse: " + finalResponse);
									Lib.toaster(getApplicationContext(), paramMap.toString() + "\nresponse: " + finalResponse);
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
		if (isFinishing()) {
			return;
		}
		// Every dialog uses the same fragment tag and replaces the dialog field, so only the most
		// recent one is referenced.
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
		// Marks that a dialog is on screen while the user chooses whether to continue.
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
		
		if (!mNetworkChangeAlert) {
			dialog = PlayerDialog.getInstance(7, this);
			dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
			// Set after the first display, so later calls do nothing while the flag stays true.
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
		if (isViewMiracastAlert) {
			return;
		}

		if (isFinishing()) {
			return;
		}

		// Playback is paused before the dialog so nothing plays behind it.
		pausePlay();
		dialog = PlayerDialog.getInstance(12, this);
		dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
		// Checked first in this method to stop repeated detections from stacking dialogs.
		isViewMiracastAlert = true;
	}

	/**
	 * 캡쳐 검출 다이얼로그 출력
	 */
	private void dialogCaptureDetect() {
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

} // end of activity
