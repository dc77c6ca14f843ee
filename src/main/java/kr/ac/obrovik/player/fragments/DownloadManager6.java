/*
 * Lists queued downloads, turns an incoming intent into new download requests and drives one
 * active download at a time through a bound download service. Requests live in two parallel static
 * lists, request data and row listener. An entry's index is also its row's child index and is
 * mirrored in a database. Row clicks, dialog answers and service callbacks all post to one static
 * handler, which starts, stops or advances the active download and redraws rows. When the service
 * reports a state change, the callback either stops or picks the next unfinished request, so
 * downloads run as a chain until none is left.
 */
package kr.ac.obrovik.player.fragments;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import kr.ac.obrovik.player.MainActivity;
import kr.ac.obrovik.player.R;
import kr.ac.obrovik.player.interfaces.IBackPressedListener;
import kr.ac.obrovik.player.widgets.CustomDialog;
import kr.ac.obrovik.player.widgets.Util;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadInterface;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.network.CustomHTTPClient;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager6 extends Fragment
		implements IBackPressedListener, BaseInterface, BaseDialogListener, IntentDataParserListener, IntentDataDefine, DownloadInterface {

	/**
	 * Bundle keys for the extras attached to MSG_NOTIFY_STATUS messages; the handler reads back
	 * only the two cert keys.
	 */
	private static final String KEY_MSG_STATUS			= "status";
	private static final String KEY_MSG_MESSAGE			= "message";
	private static final String KEY_CERT_CODE			= "cert-code";
	private static final String KEY_CERT_MESSAGE		= "cert-message";
	/**
	 * Message codes for DownloadProgressHandler; progress, status and file-information messages
	 * carry the list index in arg1 and the row view in obj.
	 */
	private static final int MSG_UPDATE_PROGRESS 		= 1;
	private static final int MSG_NOTIFY_STATUS 			= 2;
	private static final int MSG_FILE_INFORMATION 		= 3;
	private static final int MSG_START_DOWNLOAD_PROGRESS= 4;
	private static final int MSG_END_NOTIFICATION 		= 5;
	private static final int MSG_RESUME_DOWNLOAD 		= 6;
	private static final int MSG_STOP_DOWNLOAD			= 7;
	private static final int MSG_NEXT_DOWNLOAD 			= 8;
	private static final int MSG_ADD_ROW_VIEW			= 9;
	private static final int MSG_RELEASE_SERVICE_GUARD	= 10;
	/**
	 * Delay in milliseconds before a queued progress redraw runs; together with mUpdateProgress it
	 * limits row redraws to about one per 500 ms.
	 */
	private static final int TIME_UPDATE_PROGRESS		= 500;
	/**
	 * Milliseconds the stop/resume buttons stay locked after a click; also reused as the snackbar
	 * duration for certificate messages.
	 */
	private static final int TIME_SERVICE_GUARD			= 4000;
	/**
	 * Minimum free space needed to resume or advance a download: 524288000 = 500 × 1024 × 1024,
	 * compared in isUsableSpace.
	 */
	private static final long AVAIL_USABLE_SPACE 		= 524288000;

	/**
	 * Request and listener pair currently handed to the service, or null when nothing is active;
	 * rows compare its download ID to choose the pause or download icon.
	 */
	public static ActiveDownload mActiveDownload;

	/**
	 * Creates the shared fragment on first use and clears any pending intent on every call, so a
	 * caller with an intent must set it afterwards, as the Bundle overload does. The handler is
	 * built only once and is tied to this first instance.
	 */
	public static DownloadManager6 getInstance() {

		if(instance == null){
			instance = new DownloadManager6();
		}

		instance.mIntent = null;

		if(handler == null) {
			handler = new DownloadProgressHandler(instance);
		}

		return instance;
	}

	/**
	 * Restores the intent saved under KEY_INTENT so pending requests are processed again after
	 * recreation.
	 */
	public static DownloadManager6 getInstance(Bundle savedInstanceState){

		// The no-argument overload runs first because it nulls mIntent; the saved intent is
		// restored after it so the next startDownloadProgress still sees it.
		instance = getInstance();

		if(savedInstanceState != null){
			instance.mIntent = savedInstanceState.getParcelable(MainActivity.KEY_INTENT);
		}

		return instance;
	}

	private static DownloadManager6 instance;
	private static Handler handler;

	/**
	 * Row container shared by all handler messages; rows are appended and removed by index, so its
	 * child order must follow mListDownloadReq.
	 */
	private static LinearLayout mLayoutProgress;

	/**
	 * Parallel lists: mListListener entry i belongs to mListDownloadReq entry i, so both must be
	 * added and removed together to keep indices aligned for messages and rows.
	 */
	private static ArrayList<ZoneDownloadReqData> mListDownloadReq = new ArrayList<ZoneDownloadReqData>();
	private static ArrayList<DownloadItemListener> mListListener = new ArrayList<DownloadItemListener>();

	/**
	 * True once the service accepted the callback; together with mService it decides whether
	 * startServiceBind and unbindService act.
	 */
	private static boolean mRegistered;
	private static IDownloadService mService;
	/**
	 * Set when external media is ejected, unmounted or removed; while set, service callbacks stop
	 * instead of advancing and statusItemView keeps each item's stored location.
	 */
	private static boolean mMediaMountError;
	private static NotificationManager mNotificationManager;


	/**
	 * Runs every row update and service-control step in message order; getOwner returns the
	 * fragment the handler was built with.
	 */
	private static class DownloadProgressHandler extends WeakHandler<DownloadManager6> {

		DownloadProgressHandler(DownloadManager6 reference) {
			super(reference);
		}

		@Override
		public void handleMessage(Message msg) {

			DownloadManager6 manager = getOwner();

			switch (msg.what) {

				case MSG_UPDATE_PROGRESS:
					manager.progressItemView((View) msg.obj, msg.arg1);
					// Clearing the flag after drawing lets the next onUpdateProgress queue a new
					// redraw; sizes stored in between are picked up because the row reads the list
					// entry at handling time.
					mUpdateProgress = false;
					break;

				case MSG_NOTIFY_STATUS:

					manager.statusItemView((View) msg.obj, msg.arg1);
					Bundle bundle = msg.getData();
					int certCode = bundle.getInt(KEY_CERT_CODE);
					String certMessage = bundle.getString(KEY_CERT_MESSAGE);
					// Only cert code 3070 with a non-blank message shows a snackbar; any other
					// code just redraws the row.
					if(certCode == 3070 && StringUtil.isNotBlank(certMessage)){
						if(IMGApplication.context != null) {
							Util.snack(manager.getView(), certMessage, TIME_SERVICE_GUARD);
						}
					}

					break;

				case MSG_FILE_INFORMATION:
					manager.infoItemView((View) msg.obj, msg.arg1);
					break;

				case MSG_START_DOWNLOAD_PROGRESS:
					manager.startDownloadProgress();
					break;

				case MSG_END_NOTIFICATION:
					// The only case that checks for a missing owner; every other case calls the
					// fragment directly.
					if(manager != null) {
						manager.releaseNotification();
					}
					break;

				case MSG_RESUME_DOWNLOAD:

					// Resuming is refused below the free-space threshold; the dialog also
					// schedules removal of the notification.
					if(!manager.isUsableSpace()){
						manager.dialogUnusableSpace();
						return;
					}

					// arg1 is a list index, so the request and listener at that position become
					// the active download; onServiceConnected hands it to the service once binding
					// completes.
					int index = msg.arg1;
					mActiveDownload = new ActiveDownload(mListDownloadReq.get(index), mListListener.get(index));
					manager.startServiceBind();
					break;

				case MSG_STOP_DOWNLOAD:

					// Nothing is bound, so there is nothing to stop.
					if(mService == null){
						return;
					}

					try {
						mService.stopDownload();
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					// The notification is cancelled one second later, after unbindService has also
					// stopped the service.
					handler.sendEmptyMessageDelayed(MSG_END_NOTIFICATION, 1000);
					manager.unbindService();
					// Cleared so releaseNotification is not skipped when the delayed message
					// arrives.
					manager.mBlockNotification = false;

					break;

				case MSG_NEXT_DOWNLOAD:

					if(!manager.isUsableSpace()){
						manager.dialogUnusableSpace();
						return;
					}

					// Unlike MSG_RESUME_DOWNLOAD, a connected service is reused: the new active
					// download is pushed and resumed directly, and binding happens only when no
					// service is connected.
					int nextIndex = msg.arg1;
					mActiveDownload = new ActiveDownload(mListDownloadReq.get(nextIndex), mListListener.get(nextIndex));
					// Resets the throttle so the first progress report of the new item is drawn.
					mUpdateProgress = false;

					if(mService != null) {

						try {
							mService.setActiveDownload(mActiveDownload);
							mService.resumeDownload();
						} catch (RemoteException e) {
							e.printStackTrace();
						}

						manager.startNotification();

					}else{
						manager.startServiceBind();
					}

					break;

				case MSG_ADD_ROW_VIEW:
					// Rows are appended here in message order, so a row's child index matches its
					// list index as long as rows are queued in the order the list grows.
					if(mLayoutProgress != null) {
						mLayoutProgress.addView((View) msg.obj);
					}
					break;

				case MSG_RELEASE_SERVICE_GUARD:
					// Ends the click lock set by DownloadStopResumeListener.
					manager.mServiceGuard = false;
					break;
			}
		}
	}

	/**
	 * When true, releaseNotification leaves the notification in place; startNotification and
	 * MSG_STOP_DOWNLOAD reset it.
	 */
	private boolean mBlockNotification;
	/**
	 * Notification preference read in startNotification; releaseNotification does nothing while it
	 * is false.
	 */
	private boolean mUseDownloadNotification;
	/**
	 * While true, stop clicks on the active row and remove-all requests are ignored; resetData
	 * clears it.
	 */
	private boolean mDownloadServiceRequest;
	private ContentsDatabase2 mDB;
	private LayoutInflater mInflater;
	private MediaMountReceiver mMediaMountReceiver;
	private NetworkStateReceiver mNetworkStateReceiver;

	/**
	 * Intent carrying new download requests; set by getInstance(Bundle), parsed by the processing
	 * tasks and nulled when they finish normally.
	 */
	private Intent mIntent;
	/**
	 * Click lock for the stop/resume buttons, released by MSG_RELEASE_SERVICE_GUARD.
	 */
	private boolean mServiceGuard = false;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// Database and inflater are set here because restoreList and addDownloadItem, run from
		// onViewCreated, need both.
		mDB = ContentsDatabase2.getInstance(IMGApplication.context);
		mInflater = inflater;

		return inflater.inflate(R.layout.fragment_download, null);
	}


	/**
	 * Empty-list label, shown whenever no rows remain.
	 */
	View tvNoContents;

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Binds the row container and rebuilds rows, then registers the media and connectivity
		// receivers that onDestroyView unregisters.
		initList(view);

		startMediaMountReceiver();
		mNetworkStateReceiver = new NetworkStateReceiver();
		// Registered on the application context and unregistered in onDestroyView, so these two
		// calls must stay paired.
		IMGApplication.context.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Saving runs before the flags are reset: completed rows are dropped and the remaining
		// order is written to the database.
		saveLastDownloadReqStatus();
		resetData();

		stopMediaMountReceiver();
		if(mNetworkStateReceiver != null){
			IMGApplication.context.unregisterReceiver(mNetworkStateReceiver);
			mNetworkStateReceiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// When the external card is unavailable, the preference and the file manager are both
		// switched off so they stay in step.
		if(!ContentFileManager.getInstance(IMGApplication.context).availExtSDCard()){
			ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
			ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
		}

		// Processes any intent set through getInstance(Bundle) each time the fragment resumes.
		startDownloadProgress();

	}

	@Override
	public void onPause() {
		super.onPause();

		if(!ContentFileManager.getInstance(IMGApplication.context).availExtSDCard()){
			ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
			ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
		}
	}

	@Override
	public void onBackPressed() {
		// Back press is handed to the activity's home navigation instead of popping this fragment.
		final MainActivity activity = (MainActivity) getActivity();
		if(activity != null){
			activity.goHomeProcess();
		}
	}

	/**
	 * Receives button results from the CustomDialog instances below; requestType is the type given
	 * to CustomDialog.getInstance, and every case that checks the button treats 1 as confirmation.
	 * value is a list index for 27 and 33 and a download ID for 29.
	 */
	@Override
	public void onDialog(int requestType, int value, int button) {

		switch(requestType){

			case 27:	// confirm delete of the active download

				if(button != 1){
					return;
				}

				// handleMessage is called directly so the service is stopped and unbound before
				// the file is deleted and the row removed.
				handler.handleMessage(handler.obtainMessage(MSG_STOP_DOWNLOAD));

				// Files of completed items (result 3) are kept; only a partial file is deleted.
				if(mListDownloadReq.get(value).downloadResult != 3) {
					ContentFileManager.getInstance(IMGApplication.context).deleteFile(mActiveDownload.DOWNLOAD_REQ_DATA.filePath);
				}

				removeDownloadItem(value);

				mActiveDownload = null;

				break;

			case 13:

				if(button == 1){
					// Type 13 clears everything directly; type 28 below first queues a stop of the
					// active download.
					setRemoveAllDownload();
				}

				break;

			case 14:

				if(button != 1){
					return;
				}

				try {
					// value is passed unchanged to the service's cancelDownload.
					mService.cancelDownload(value);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				break;

			case 28:	// confirm delete of all downloads

				if(button != 1){
					return;
				}
				// The stop is only queued, so it runs after the lists and database have already
				// been cleared.
				handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
				setRemoveAllDownload();
				mActiveDownload = null;

				break;

			case 29:	// confirm delete of one download

				if (button != 1) {
					return;
				}

				// value is a download ID here and is turned into the current list index.
				int index = getIndexByDownloadID(value);
				final ZoneDownloadReqData item = mListDownloadReq.get(index);
				if (mActiveDownload != null) {
					// Deleting the item that is downloading needs a second confirmation (type 27),
					// whose handler stops the service before removing it.
					if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == value) {
						dialogConfirmDeleteDownload(index);
					} else {

						// Blank paths are skipped and completed files are kept.
						if (StringUtil.isNotBlank(item.filePath) && item.downloadResult != 3) {
							ContentFileManager.getInstance(IMGApplication.context).deleteFile(item.filePath);
						}

						removeDownloadItem(index);
					}
				} else {
					if (StringUtil.isNotBlank(item.filePath) && item.downloadResult != 3) {
						ContentFileManager.getInstance(IMGApplication.context).deleteFile(item.filePath);
					}

					removeDownloadItem(index);

				}
				break;
			case 33:	// no network, retry
				if(button != 1){
					return;
				}
				// A resume is scheduled only when the network is back; otherwise the same dialog
				// returns with the same index.
				if(Lib.isNetworkAvailable(IMGApplication.context)){
					Message message = handler.obtainMessage(MSG_RESUME_DOWNLOAD, value, -1);
					handler.sendMessageDelayed(message, 1000);
				}else {
					dialogNoNetwork(value);
				}
				break;

			case 1001:	// update
				if (button == 1) {
					updateStore();
				} else {
					// Declining the update still processes the pending intent, through the task
					// variant that skips the version check.
					if (mIntent != null) {
						new DataProcessing2Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}

				break;
			case 1:		// network alert
				if (button == 1) {
					// Binding lets onServiceConnected resume mActiveDownload if one is set.
					startServiceBind();
				}
				break;
		}
	}

	@Override
	public void onParseMessage(final int status, String message) {

		// Posted to the handler because parsing runs inside a processing task's doInBackground.
		handler.post(new Runnable() {
			@Override
			public void run() {

				Lib.toaster(IMGApplication.context, "parsing error " + status + " / " + message, Toast.LENGTH_LONG);
			}
		});
	}

	private void startServiceBind(){

		// Binds at most once: a connected service or a registered callback makes this a no-op.
		if(mService != null || mRegistered){
			return;
		}

		// The service is started as well as bound, so unbindService also stops it.
		IMGApplication.context.startService(new Intent(IMGApplication.context, DownloadService4.class));
		IMGApplication.context.bindService(new Intent(IMGApplication.context, DownloadService4.class), mConnection, Context.BIND_AUTO_CREATE);

	}

	private void unbindService(){

		// Acts only when both a service and a registered callback exist.
		if(mService != null && mRegistered){

			IMGApplication.context.unbindService(mConnection);
			IMGApplication.context.stopService(new Intent(IMGApplication.context, DownloadService4.class));

			mService = null;
			mRegistered = false;
		}
	}

	/**
	 * Sets up the database, inflater and media receiver without going through onCreateView, then
	 * rebuilds rows and processes any pending intent.
	 */
	public void startDownloadManager(){

		mDB = ContentsDatabase2.getInstance(IMGApplication.context);

		// Uses the application context's inflater because no view-lifecycle inflater exists on
		// this path.
		mInflater = (LayoutInflater) IMGApplication.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		startMediaMountReceiver();

		restoreList();

		startDownloadProgress();

	}

	private void startMediaMountReceiver(){
		if(IMGApplication.context == null){
			return;
		}

		// The receiver is needed only when external storage is in use, and is registered at most
		// once.
		if(!ConfigurationManager.getUseExtSDCard(IMGApplication.context)){
			return;
		}

		if(mMediaMountReceiver != null){
			return;
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry file URIs, so the filter needs this scheme to match them.
		intentFilter.addDataScheme("file");
		mMediaMountReceiver = new MediaMountReceiver();
		IMGApplication.context.registerReceiver(mMediaMountReceiver, intentFilter);
	}

	private void stopMediaMountReceiver(){
		if(IMGApplication.context == null){
			return;
		}

		if(mMediaMountReceiver != null){
			IMGApplication.context.unregisterReceiver(mMediaMountReceiver);
			mMediaMountReceiver = null;
		}
	}

	private class MediaMountReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if(IMGApplication.context == null) return;

			if(action.compareTo(Intent.ACTION_MEDIA_SCANNER_FINISHED) == 0){
				Lib.toaster(IMGApplication.context, "media-scan finished");

			}else if(action.compareTo(Intent.ACTION_MEDIA_EJECT) == 0){
				// Ejecting shows an error dialog, turns external storage off and stops the active
				// download; the flag makes later service callbacks stop instead of advancing.
				mMediaMountError = true;
				dialogMediaMountError();
				ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
				ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
				handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);

			}else if(action.compareTo(Intent.ACTION_MEDIA_MOUNTED) == 0){
				Lib.toaster(IMGApplication.context, "media mounted");
				mMediaMountError = false;

			}else if(action.compareTo(Intent.ACTION_MEDIA_UNMOUNTED) == 0){
				// Unmounting and removal do the same as eject, but show a toast instead of a
				// dialog.
				mMediaMountError = true;
				ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
				ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
				Lib.toaster(IMGApplication.context, "media unmounted");
				handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);

			}else if(action.compareTo(Intent.ACTION_MEDIA_REMOVED) == 0){
				mMediaMountError = true;
				ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
				ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
				Lib.toaster(IMGApplication.context, "media removed");
				handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);

			}
		}
	}

	private class NetworkStateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent == null || IMGApplication.context == null) {
				return;
			}

			String action = intent.getAction();

			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager cm = (ConnectivityManager) IMGApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = null;
				if (cm != null) {
					activeNetwork = cm.getActiveNetworkInfo();
				}

				// No active network is reported the same way as an unavailable one; downloads are
				// not stopped here.
				if(activeNetwork == null) {
					Util.snack(getView(), R.string.network_error, 2000);
					return;
				}

				boolean isConnected = activeNetwork.isAvailable();

				if (!isConnected) {
					Util.snack(getView(), R.string.network_error, 2000);
				}
			}
		}
	}

	private void startDownloadProgress(){

		// Runs only when an intent is pending; the task clears mIntent when it finishes normally.
		if(mIntent == null){
			return;
		}

		new DataProcessingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Returns null when no intent is pending, otherwise the requests parsed from it; parse errors
	 * come back through onParseMessage.
	 */
	private ArrayList<ZoneDownloadReqData> initData(){

		ArrayList<ZoneDownloadReqData> list;

		if(mIntent == null){
			list = null;

		}else{
			list = (ArrayList<ZoneDownloadReqData>) new IntentDataParser(IMGApplication.context, mIntent, this).parseIntentData();
		}

		return list;

	}

	private void initList(View view){

		mLayoutProgress = view.findViewById(R.id.layout_download);
		tvNoContents = view.findViewById(R.id.tv_no_contents);
		// The label is hidden first; restoreList shows it again only when there is nothing to
		// list.
		tvNoContents.setVisibility(View.GONE);

		restoreList();
	}

	/**
	 * Rebuilds rows from one source, in this order: the static in-memory list (rows recreated,
	 * listeners reused), else the database (entries also added to the lists), else, with no
	 * pending intent, the empty label.
	 */
	private void restoreList(){

		ArrayList<ZoneDownloadReqData> listData = mDB.getDownloadReqInfo();

		// Old rows are cleared so child indices restart at zero and match list indices.
		if(mLayoutProgress != null) mLayoutProgress.removeAllViews();

		if(mListDownloadReq.size() > 0){

			for(int i = 0; i< mListDownloadReq.size(); i++){
				ZoneDownloadReqData data = mListDownloadReq.get(i);
				DownloadItemListener listener;
				// Reuses the listener at the same index; a new one is created only when the
				// listener list is shorter.
				if(mListListener.size() > i){
					listener = mListListener.get(i);
				}else{
					listener = new DownloadItemListener();
				}
				// false because the entry is already in the lists and must not be added twice.
				addDownloadItem(data, listener, false);

			}

		}else if(listData.size() > 0){

			for(ZoneDownloadReqData data : listData){

				DownloadItemListener listener = new DownloadItemListener();
				addDownloadItem(data, listener, true);
			}
		}else if(mIntent == null){
			tvNoContents.setVisibility(View.VISIBLE);
		}
	}

	private void resetData(){

		mDownloadServiceRequest = false;
		mMediaMountError = false;
	}

	/**
	 * One decimal place with Locale.US, so the separator is a point: 5.04 becomes "5.0".
	 */
	private String getFormatRateDouble(double value){
		return String.format(Locale.US, "%.1f", value);
	}

	/**
	 * Input is Unix seconds, so it is multiplied by 1000; Calendar months start at 0, hence month
	 * + 1, and the local time zone applies.
	 */
	private String getFormatDate(long seconds){

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(seconds * 1000L);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int date = cal.get(Calendar.DATE);

		return String.format("%04d.%02d.%02d", year, month + 1, date);
	}

	private boolean existDownloadReq(){

		ArrayList<ZoneDownloadReqData> listData = mDB.getDownloadReqInfo();
		return listData != null && listData.size() > 0;
	}

	/**
	 * Drops completed items (result 3) from the lists, rows and database, then rewrites the
	 * database so each remaining request is stored at its current list position.
	 */
	private void saveLastDownloadReqStatus(){

		for(int i = 0; i< mListDownloadReq.size(); i++){
			ZoneDownloadReqData item = mListDownloadReq.get(i);
			if(item.downloadResult == 3){
				// i-- revisits the entry that shifted into slot i; with results [3, 3, 2] both
				// leading items are removed and one entry remains.
				removeDownloadItem(i);
				i--;
			}
		}

		// Everything is deleted and reinserted so the stored order matches the list after
		// removals.
		mDB.deleteAllDownloadReq();

		for(int i = 0; i< mListDownloadReq.size(); i++){

			ZoneDownloadReqData data = mListDownloadReq.get(i);
			mDB.addDownloadReqInfo(data, data.downloadID, i, data.downloadTime);

		}

	}

	/**
	 * Linear search by ID; returns -1 when the ID is not listed, which the listener callbacks
	 * check before indexing.
	 */
	private int getIndexByDownloadID(int downloadID){

		for(int item=0; item< mListDownloadReq.size(); item++){
			if(downloadID == mListDownloadReq.get(item).downloadID){
				return item;
			}
		}

		return -1;
	}

	/**
	 * True while a progress redraw is queued, so at most one MSG_UPDATE_PROGRESS waits at a time.
	 */
	private static boolean mUpdateProgress;

	/**
	 * Builds one row from the request, sets size, percent and icon by downloadResult, optionally
	 * appends the request and listener to the lists, and queues the row for MSG_ADD_ROW_VIEW.
	 * Callers adding new items pass true so the lists and rows keep the same length.
	 */
	private void addDownloadItem(ZoneDownloadReqData reqData, DownloadItemListener listener, boolean addToList){

		synchronized(this) {

			View view = mInflater.inflate(R.layout.row_download6, null);

			TextView tvCourseName = view.findViewById(R.id.tv_course_name);
			TextView tvLectureName = view.findViewById(R.id.tv_lecture_seq_name);
			ImageView ivPlayStop = view.findViewById(R.id.iv_pause_resume);
			TextView tvProgress = view.findViewById(R.id.tv_progress);
			TextView tvRate = view.findViewById(R.id.tv_rate);
			ProgressBar pbProgress = view.findViewById(R.id.pb_progress);
			pbProgress.setMax(100);

			tvCourseName.setText(reqData.courseName);
			tvLectureName.setText(reqData.lectureName);
			// Listeners keep the download ID, not the index, because indices shift when items are
			// removed.
			ivPlayStop.setOnClickListener(new DownloadStopResumeListener(reqData.downloadID, ivPlayStop));
			view.setOnLongClickListener(new RemoveItemListener(reqData.downloadID));

			switch (reqData.downloadResult) {

				case 1:
				case 2:

					double dVal1 = reqData.downloadSize;
					double dVal2 = reqData.fileSize;

					// Example: 2,560,000 of 10,240,000 bytes gives 25; with both sizes 0 the
					// division is NaN and the cast gives 0.
					int percentage = (int) ((dVal1 / dVal2) * 100);

					if (reqData.fileSize > 0) {
						// Sizes are shown in units of 1024 × 1000 bytes, so 10,240,000 bytes reads
						// "10.0 MB"; the text stays unset until a file size is known.
						tvProgress.setText(getFormatRateDouble((reqData.downloadSize) / (1024.0 * 1000)) + " MB / " + getFormatRateDouble(reqData.fileSize / (1024.0 * 1000)) + " MB");
					}

					// Result 1 shows the service message in place of the percentage.
					if (reqData.downloadResult == 1) {
						tvRate.setText(reqData.downloadMsg);
					} else {
						tvRate.setText(percentage + " %");
					}

					pbProgress.setProgress(percentage);

					break;

				case 3:	// completed

					tvProgress.setText(String.format("%s MB", getFormatRateDouble(reqData.fileSize / (1024.0 * 1000))));
					tvRate.setVisibility(View.GONE);
					pbProgress.setVisibility(View.GONE);
					ivPlayStop.setVisibility(View.GONE);

					break;

				case 4:

					double dVal3 = reqData.downloadSize;
					double dVal4 = reqData.fileSize;

					int percentage2 = (int) ((dVal3 / dVal4) * 100);
					if (reqData.fileSize > 0) {
						tvProgress.setText(getFormatRateDouble((reqData.downloadSize) / (1024.0 * 1000)) + " MB / " + getFormatRateDouble(reqData.fileSize / (1024.0 * 1000)) + " MB");
					}

					tvRate.setText(percentage2 + " %");

					pbProgress.setProgress(percentage2);

					break;

			}

			// Only the active item gets the pause icon; every other row shows the download icon.
			if (mActiveDownload != null) {
				if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == reqData.downloadID) {
					ivPlayStop.setImageResource(R.drawable.ic_pause_circle_outline);
				} else {
					ivPlayStop.setImageResource(R.drawable.ic_file_download_black);
				}
			} else {

				ivPlayStop.setImageResource(R.drawable.ic_file_download_black);
			}

			if (addToList) {
				mListDownloadReq.add(reqData);
				mListListener.add(listener);
			}

			// The listener keeps the row so service callbacks can post updates against it.
			listener.setView(view);

			// Appending is posted rather than done here so it runs in order with the other handler
			// messages.
			Message msg = handler.obtainMessage(MSG_ADD_ROW_VIEW, 0, 0, view);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Removes entry pos from both lists, the row at the same child index and the database record;
	 * pos must be a valid list index.
	 */
	private synchronized void removeDownloadItem(int pos){

		int downloadID = mListDownloadReq.get(pos).downloadID;

		mListDownloadReq.remove(pos);
		mListListener.remove(pos);

		if(mLayoutProgress != null) {
			mLayoutProgress.removeViewAt(pos);
			if (mLayoutProgress.getChildCount() < 1) {
				tvNoContents.setVisibility(View.VISIBLE);
			}
		}

		mDB.deleteDownloadReq(downloadID);
	}

	/**
	 * Long press opens the delete confirmation (type 29) with this row's download ID.
	 */
	private class RemoveItemListener implements View.OnLongClickListener{

		private int downloadID;

		RemoveItemListener(int downloadID){
			this.downloadID = downloadID;
		}

		@Override
		public boolean onLongClick(View view) {

			dialogConfirmDelete(downloadID);

			return true;
		}
	}

	/**
	 * Handles the row's pause/download button: pause the active item, show a dialog when another
	 * item is active, or schedule a resume after checking network and storage location.
	 */
	private class DownloadStopResumeListener implements View.OnClickListener{

		private int downloadID;
		private ImageView viewStopResume;

		DownloadStopResumeListener(int downloadID, ImageView view){
			this.downloadID = downloadID;
			this.viewStopResume = view;
		}

		@Override
		public void onClick(View view) {

			// During the lock, each extra click pushes the release back another 4000 ms and shows
			// a waiting message.
			if(mServiceGuard){
				handler.removeMessages(MSG_RELEASE_SERVICE_GUARD);
				handler.sendEmptyMessageDelayed(MSG_RELEASE_SERVICE_GUARD, TIME_SERVICE_GUARD);
				Lib.toaster(IMGApplication.context, R.string.dialog_message_waiting);
				return;
			}

			// The lock is set before the checks below, so even a click that returns early keeps
			// the buttons locked for 4000 ms.
			handler.sendEmptyMessageDelayed(MSG_RELEASE_SERVICE_GUARD, TIME_SERVICE_GUARD);
			mServiceGuard = true;

			int index = getIndexByDownloadID(downloadID);

			if(mActiveDownload != null){

				if(mService == null){
					return;
				}

				// Clicking the active row stops it; clicking another row while one is active only
				// shows a dialog.
				if(mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == downloadID){

					if(mDownloadServiceRequest){
						Lib.log("download-service request status");
						return;
					}

					handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
					viewStopResume.setImageResource(R.drawable.ic_file_download_black);
				}else{

					dialogExistActiveDownload();
				}

			}else{

				if(!Lib.isNetworkAvailable(IMGApplication.context)){
					dialogNoNetwork(index);
					return;
				}

				// matching to download location
				if(ConfigurationManager.getUseExtSDCard(IMGApplication.context)){

					// Location 1 is internal storage (see statusItemView); such an item is not
					// resumed while external storage is selected, and location 2 is not resumed
					// while it is off.
					if(mListDownloadReq.get(index).downloadLocation == 1){
						dialogNotMatchingLocation(getString(R.string.internal));
						return;
					}

				}else{

					if(mListDownloadReq.get(index).downloadLocation == 2){
						dialogNotMatchingLocation(getString(R.string.external));
						return;
					}
				}

				// Resumed one second later through MSG_RESUME_DOWNLOAD, which checks free space
				// again before binding.
				Message message = handler.obtainMessage(MSG_RESUME_DOWNLOAD, index, -1);
				handler.sendMessageDelayed(message, 1000);
			}

		}
	}

	/**
	 * Redraws size, percent and bar from the list entry at handling time; items with result 3 or 1
	 * are left unchanged and an index past the list end is ignored.
	 */
	private void progressItemView(View view, int index){

		if(mListDownloadReq.size() > index) {

			ZoneDownloadReqData data = mListDownloadReq.get(index);

			if(data.downloadResult == 3 || data.downloadResult == 1){
				return;
			}

			TextView tvProgress = view.findViewById(R.id.tv_progress);
			TextView tvRate = view.findViewById(R.id.tv_rate);
			ProgressBar pbProgress = view.findViewById(R.id.pb_progress);

			double dVal1 = data.downloadSize;
			double dVal2 = data.fileSize;

			int percentage = (int) ((dVal1 / dVal2) * 100);

			tvProgress.setText(getFormatRateDouble((data.downloadSize) / (1024.0 * 1000)) + " MB / " + getFormatRateDouble((data.fileSize) / (1024.0 * 1000)) + " MB");
			tvRate.setText(percentage + " %");
			pbProgress.setProgress(percentage);

		}
	}

	/**
	 * Records where the item is stored unless media has failed, then redraws the row for its new
	 * downloadResult.
	 */
	private void statusItemView(View view, int index){

		if(mListDownloadReq.size() > index) {

			ZoneDownloadReqData data = mListDownloadReq.get(index);

			// While media is in error the previous location is kept, since the external setting
			// has just been forced off.
			if(!mMediaMountError){

				// 2: external storage, 1: internal storage
				if(ConfigurationManager.getUseExtSDCard(IMGApplication.context)){
					data.downloadLocation = 2;
				}else{
					data.downloadLocation = 1;
				}
			}

			TextView tvProgress = view.findViewById(R.id.tv_progress);
			TextView tvRate = view.findViewById(R.id.tv_rate);
			ProgressBar pbProgress = view.findViewById(R.id.pb_progress);
			ImageView ivPlay = view.findViewById(R.id.iv_pause_resume);

			switch (data.downloadResult) {

				case 1:

					double dVal1 = data.downloadSize;
					double dVal2 = data.fileSize;

					int percentage = (int) ((dVal1 / dVal2) * 100);

					tvProgress.setText(getFormatRateDouble((data.downloadSize) / (1024.0 * 1000)) + " MB / " + getFormatRateDouble((data.fileSize) / (1024.0 * 1000)) + " MB");
					pbProgress.setProgress(percentage);

					ivPlay.setImageResource(R.drawable.ic_file_download_black);
					tvRate.setText(data.downloadMsg);

					break;

				case 2:

					double val1 = data.downloadSize;
					double val2 = data.fileSize;

					int percent = (int) ((val1 / val2) * 100);

					tvProgress.setText(getFormatRateDouble((data.downloadSize) / (1024.0 * 1000)) + " MB / " + getFormatRateDouble((data.fileSize) / (1024.0 * 1000)) + " MB");
					tvRate.setText(percent + " %");
					pbProgress.setProgress(percent);

					ivPlay.setImageResource(R.drawable.ic_file_download_black);

					break;

				case 3:

					tvProgress.setText(String.format("%s MB", getFormatRateDouble(data.fileSize / (1024.0 * 1000))));
					tvRate.setVisibility(View.GONE);
					pbProgress.setVisibility(View.GONE);
					ivPlay.setVisibility(View.GONE);

					break;

				case 4:

					ivPlay.setImageResource(R.drawable.ic_pause_circle_outline);
					break;

			}
		}
	}

	/**
	 * Updates only the icon, or the final size for completed items, when file information arrives.
	 */
	private void infoItemView(View view, int index){

		if(mListDownloadReq.size() > index) {

			ZoneDownloadReqData data = mListDownloadReq.get(index);

			ImageView ivPlay = view.findViewById(R.id.iv_pause_resume);
			TextView tvProgress = view.findViewById(R.id.tv_progress);
			switch (data.downloadResult) {

				case 1:
				case 2:

					ivPlay.setImageResource(R.drawable.ic_file_download_black);
					break;

				case 3:

					tvProgress.setText(String.format("%s MB", getFormatRateDouble(data.fileSize / (1024.0 * 1000))));
					break;

				case 4:

					ivPlay.setImageResource(R.drawable.ic_pause_circle_outline);
					break;

			}
		}
	}

	/**
	 * Posts the ongoing-download notification if the preference allows it; releaseNotification
	 * cancels the same ID 1024.
	 */
	private void startNotification(){

		mUseDownloadNotification = ConfigurationManager.getUseDownloadNotification(IMGApplication.context);

		if(!mUseDownloadNotification){
			return;
		}

		mBlockNotification = false;

		mNotificationManager = (NotificationManager)IMGApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = makeDownloadProgressIntent();
		PendingIntent resultPendingIntent;

		try {
			// Any exception while creating the PendingIntent ends the method without posting a
			// notification.
			resultPendingIntent = PendingIntent.getActivity(IMGApplication.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Channels exist only from API 26; the channel ID must match the one given to the builder
		// below.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.notification_channel_id), getString(R.string.app_name), importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(notificationChannel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(IMGApplication.context, getString(R.string.notification_channel_id));

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle(getString(R.string.notification_content_title));
		bigTextStyle.bigText(getString(R.string.notification_content_text));

		builder.setStyle(bigTextStyle);

		builder.setSmallIcon(R.drawable.ic_notification_download)
				.setContentTitle(getString(R.string.notification_content_title))
				.setContentText(getString(R.string.notification_content_text))
				.setContentIntent(resultPendingIntent)
				.setPriority(NotificationCompat.PRIORITY_HIGH);

		Notification notification = builder.build();

		mNotificationManager.notify(1024, notification);

	}

	/**
	 * Cancels the notification unless notifications are off or blocked, then resets the progress
	 * throttle.
	 */
	private void releaseNotification(){

		if(!mUseDownloadNotification){
			return;
		}

		if(mBlockNotification){
			return;
		}

		if(mNotificationManager != null){
			mNotificationManager.cancel(1024);
		}

		mUpdateProgress = false;
	}

	private Intent makeDownloadProgressIntent(){
		FragmentActivity activity = getActivity();
		if(activity == null){
			return null;
		}

		Intent returnIntent = null;

		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getString(R.string.scheme_khcu))
				.authority(getString(R.string.host_download_working))
				.query("data=blank");

		try {
			// The built URI is URL-decoded before it is parsed as an intent.
			returnIntent = Intent.parseUri(URLDecoder.decode(builder.build().toString(), "UTF-8"), Intent.URI_INTENT_SCHEME);
			returnIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			returnIntent.putExtra(Browser.EXTRA_APPLICATION_ID, IMGApplication.context.getPackageName());
			// setPackage limits resolution to this app's own components.
			returnIntent.setPackage(IMGApplication.context.getPackageName());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return returnIntent;
	}


	private boolean isUsableSpace(){
		return ContentFileManager.getInstance(IMGApplication.context).getCurrentUsableSpace() >= AVAIL_USABLE_SPACE;
	}


	/**
	 * Deletes the partial files of every unfinished item, then clears the database, both lists and
	 * all rows; ignored while mDownloadServiceRequest is set.
	 */
	private void setRemoveAllDownload(){

		if(mDownloadServiceRequest){
			Lib.log("download-service request status");
			return;
		}

		for(ZoneDownloadReqData reqData : mListDownloadReq){

			if(reqData.downloadResult != 3) {
				ContentFileManager.getInstance(IMGApplication.context).deleteFile(reqData.filePath);
			}
		}

		mDB.deleteAllDownloadReq();

		mListDownloadReq.clear();
		mListListener.clear();

		if(mLayoutProgress != null) mLayoutProgress.removeAllViews();
	}


	/**
	 * Called by the service when the active download changes state. It clears mActiveDownload,
	 * returns on pause (2), stops on a media error, removes a finished (3) item, and otherwise
	 * schedules the next unfinished request.
	 */
	private static IDownloadServiceCallback mCallback = new IDownloadServiceCallback.Stub() {

		@Override
		public void valueChanged(int downloadID, int status) throws RemoteException {

			mActiveDownload = null;

			if(!ContentFileManager.getInstance(IMGApplication.context).availExtSDCard()){
				ConfigurationManager.setUseExtSDCard(IMGApplication.context, false);
				ContentFileManager.getInstance(IMGApplication.context).setUseExtSDCard(false);
			}

			// Status 2 only logs; the next item is not started.
			if(status == 2){
				Lib.log("paused download");
				return;
			}

			if(mMediaMountError){
				handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
				return;
			}

			int index = instance.getIndexByDownloadID(downloadID);

			// A finished item leaves the screen only if the database delete reports a row; removal
			// shifts the next item into the same index, so no increment is needed. Example: three
			// items, active at 0, finished: index stays 0 and two remain.
			if(status == 3){
				int result = instance.mDB.deleteDownloadReq(downloadID);
				if(result > 0){
					instance.removeDownloadItem(index);
				}
			}else{
				// For any other status the current item stays, so the search starts one past it.
				index++;
			}

			// Example: three items, active at 2, status 1: index becomes 3, past the last index 2,
			// so the service is stopped.
			if(index > mListDownloadReq.size() -1){

				handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);

				if(mListDownloadReq.size() == 0){
					instance.tvNoContents.setVisibility(View.VISIBLE);
				}

				return;
			}

			// -1 means no unfinished item follows; the forward scan does not revisit items before
			// index, so results [3, 1, 2] from index 0 pick 1.
			int nextIndex = -1;

			// next item that has not completed yet
			for(int i=index; i< mListDownloadReq.size(); i++){

				ZoneDownloadReqData reqData = mListDownloadReq.get(i);
				if(reqData.downloadResult < 3){
					nextIndex = i;
					break;
				}

			}

			if(nextIndex > -1 ){

				Lib.log("next download index: " + nextIndex);

				// Pending resumes are dropped so only this advance runs, one second later.
				handler.removeMessages(MSG_RESUME_DOWNLOAD);
				Message message = handler.obtainMessage(MSG_NEXT_DOWNLOAD, nextIndex, -1);
				handler.sendMessageDelayed(message, 1000);

			}else{
				handler.sendEmptyMessage(MSG_STOP_DOWNLOAD);
			}

		}

	};

	private void dialogRemoveAllDownload() {

		Lib.toaster(IMGApplication.context, "remove all download");
	}

	private void dialogNoDownload() {

		if (getActivity() != null) {
			CustomDialog dialog = CustomDialog.getInstance(23, this);
			dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
		}
	}

	private void dialogNoExtSDCard() {

		if (getActivity() != null) {
			CustomDialog dialog = CustomDialog.getInstance(25, this);
			dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
		}
	}

	private void dialogExistActiveDownload() {

		if (getActivity() != null) {
			CustomDialog dialog = CustomDialog.getInstance(32, this);
			dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
		}
	}

	/**
	 * Passes the index so a retry (type 33) resumes the same item.
	 */
	private void dialogNoNetwork(int index) {

		if (getActivity() != null) {
			CustomDialog dialog = CustomDialog.getInstance(33, index, this);
			dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
		}
	}

	private void dialogMediaMountError(){

		if (getActivity() != null) {
			CustomDialog dialog = CustomDialog.getInstance(34, this);
			dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
		}

	}

	private void dialogNotMatchingLocation(String stored){

		if (getActivity() != null) {

			CustomDialog dialog = CustomDialog.getInstance(35, 0, getString(R.string.message_check_storage, stored), this);
			dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
		}
	}

	/**
	 * Passes a list index, not an ID, to the type 27 handler.
	 */
	private void dialogConfirmDeleteDownload(int index){

		if(getActivity() != null){

			CustomDialog dialog = CustomDialog.getInstance(27, index, this);
			dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
		}
	}

	private void dialogConfirmDeleteAllDownload(){

		if(getActivity() != null){

			CustomDialog dialog = CustomDialog.getInstance(28, this);
			dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
		}
	}

	/**
	 * Passes the download ID to the type 29 handler, which looks up the index.
	 */
	private void dialogConfirmDelete(int download_id){

		if(getActivity() == null) return;

		CustomDialog dialog = CustomDialog.getInstance(29, download_id, this);
		dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");

	}

	private void dialogUnusableSpace(){

		// Notification removal is scheduled first, so it happens even when no dialog is shown or
		// media is in error.
		handler.sendEmptyMessageDelayed(MSG_END_NOTIFICATION, 1000);

		if(getActivity() != null){

			if(mMediaMountError){
				return;
			}

			CustomDialog dialog = CustomDialog.getInstance(31, this);
			dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
		}

	}

	private void dialogNetworkAlert() {

		if (getActivity() != null) {
			CustomDialog dialog = CustomDialog.getInstance(1, this);
			dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
		}
	}

	/**
	 * Picks the summary text: no duplicates gives (total, total), all duplicates the
	 * already-exists text, otherwise (added, total, duplicated); total 5 with 2 duplicates gives
	 * 3, 5, 2.
	 */
	private void dialogDownloadCount(int total, int duplicated) {

		if (getActivity() != null) {

			String message;

			if(duplicated == 0){
				message = getString(R.string.message_add_download_0, Integer.toString(total), Integer.toString(total));
			} else if (total == duplicated) {
				message = IMGApplication.context.getString(R.string.dialog_already_exist);
			} else {
				message = getString(R.string.message_add_download_1, Integer.toString(total-duplicated), Integer.toString(total), Integer.toString(duplicated));
			}

			CustomDialog dialog = CustomDialog.getInstance(30, -1, message, this);

			dialog.show(getActivity().getSupportFragmentManager(), "download-dialog");
		}
	}

	/**
	 * Opens the store page built from the configured URL prefix plus this package name.
	 */
	private void updateStore() {
		Activity activity = getActivity();
		if (activity != null) {
			Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + activity.getPackageName());
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	private void dialogUpdate(String message) {

		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			CustomDialog dialog = CustomDialog.getInstance(1001, -1, message, this);
			dialog.show(fragmentManager, "download-dialog");
		}
	}

	/**
	 * Checks whether an app update is required, then stores each non-duplicate request from
	 * mIntent in the database on a worker thread. onPostExecute adds their rows and either
	 * reattaches a running download or starts the first new one.
	 */
	private class DataProcessingTask extends AsyncTask<Void, Void, ArrayList<ZoneDownloadReqData>>{

		/**
		 * Stays -1 when every parsed item is a duplicate, so no resume is scheduled.
		 */
		private int startIndex = -1;

		@Override
		protected ArrayList<ZoneDownloadReqData> doInBackground(Void... voids) {

			// When an update is required, null is returned before parsing so mIntent survives;
			// declining the update then processes it with DataProcessing2Task.
			if (versionCheck()) {
				return null;
			}

			ArrayList<ZoneDownloadReqData> newList = initData();

			if(newList != null){

				total_count = newList.size();

				for(ZoneDownloadReqData newReqData : newList){

					// An item counts as a duplicate when its request or its file already exists.
					if(!mDB.existDownloadReqInfo(newReqData) && !mDB.existFileByDownloadReq(newReqData)){

						int index = mDB.getLastIndexDownloadReq();

						if(startIndex < 0){
							// Row count before the first insert; it becomes the list index of the
							// first new item once its row is appended after the existing ones.
							startIndex = mDB.getDownloadReqInfoCount();
						}

						// ++index runs before the next argument is read, so ID and order are both
						// last + 1; last 7 stores ID 8 at order 8.
						mDB.addDownloadReqInfo(newReqData, ++index, index, System.currentTimeMillis());

						listNewItem.add(newReqData);

					}else{
						duplicated_count++;
					}

				}

			}

			return mDB.getDownloadReqInfo();
		}

		private ArrayList<ZoneDownloadReqData> listNewItem = new ArrayList<ZoneDownloadReqData>();
		/**
		 * total_count is the parsed size and duplicated_count the skipped items; both feed
		 * dialogDownloadCount.
		 */
		int duplicated_count = 0, total_count = 0;

		@Override
		protected void onPostExecute(ArrayList<ZoneDownloadReqData> reqData) {
			super.onPostExecute(reqData);

			// Null means the update check stopped processing; the label only reflects whether rows
			// already exist.
			if(reqData == null){

				if(mLayoutProgress.getChildCount() > 0){
					tvNoContents.setVisibility(View.GONE);
				}else {
					tvNoContents.setVisibility(View.VISIBLE);
				}

				return;
			}

			tvNoContents.setVisibility(View.GONE);

			for(ZoneDownloadReqData newReqData : listNewItem){

				DownloadItemListener listener = new DownloadItemListener();
				addDownloadItem(newReqData, listener, true);

			}

			// Only a non-empty parse shows the summary and starts work.
			if(total_count > 0){
				dialogDownloadCount(total_count, duplicated_count);
				// If the service already has a running download, its listener is pointed at the
				// matching row so progress reaches the visible view.
				mActiveDownload = DownloadService4.getActiveDownload();

				if(mActiveDownload != null) {

					for (int i = 0; i < mListDownloadReq.size(); i++) {

						int downloadID = mListDownloadReq.get(i).downloadID;
						if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == downloadID) {

							DownloadItemListener listenerView = (DownloadItemListener) mActiveDownload.DOWNLOAD_LISTENER;
							listenerView.setView(mListListener.get(i).view);
							mUpdateProgress = false;
							break;
						}
					}
				}else{
					// Otherwise the first new item is resumed after 300 ms, replacing any queued
					// resume.
					if(startIndex > -1) {
						handler.removeMessages(MSG_RESUME_DOWNLOAD);
						Message message = handler.obtainMessage(MSG_RESUME_DOWNLOAD, startIndex, -1);
						handler.sendMessageDelayed(message, 300);
					}
				}
			}

			// Clearing the intent keeps the same requests from being processed again on the next
			// resume.
			mIntent = null;

			if(getActivity() != null) {
				((MainActivity)getActivity()).downloadBottomFragment.setBottomMenu(MainActivity.ID_DOWNLOAD);
			}

		}
	}

	/**
	 * Same processing as DataProcessingTask without the version check; run after the update is
	 * declined.
	 */
	private class DataProcessing2Task extends AsyncTask<Void, Void, ArrayList<ZoneDownloadReqData>>{

		private int startIndex = -1;

		@Override
		protected ArrayList<ZoneDownloadReqData> doInBackground(Void... voids) {

			ArrayList<ZoneDownloadReqData> newList = initData();

			if(newList != null){

				total_count = newList.size();

				for(ZoneDownloadReqData newReqData : newList){

					if(!mDB.existDownloadReqInfo(newReqData) && !mDB.existFileByDownloadReq(newReqData)){

						int index = mDB.getLastIndexDownloadReq();

						if(startIndex < 0){
							startIndex = mDB.getDownloadReqInfoCount();
						}

						mDB.addDownloadReqInfo(newReqData, ++index, index, System.currentTimeMillis());

						listNewItem.add(newReqData);

					}else{
						duplicated_count++;
					}

				}

			}

			return mDB.getDownloadReqInfo();
		}

		private ArrayList<ZoneDownloadReqData> listNewItem = new ArrayList<ZoneDownloadReqData>();
		int duplicated_count = 0, total_count = 0;

		@Override
		protected void onPostExecute(ArrayList<ZoneDownloadReqData> reqData) {
			super.onPostExecute(reqData);

			if(reqData == null){

				if(mLayoutProgress.getChildCount() > 0){
					tvNoContents.setVisibility(View.GONE);
				}else {
					tvNoContents.setVisibility(View.VISIBLE);
				}

				return;
			}

			tvNoContents.setVisibility(View.GONE);

			for(ZoneDownloadReqData newReqData : listNewItem){

				DownloadItemListener listener = new DownloadItemListener();
				addDownloadItem(newReqData, listener, true);

			}

			if(total_count > 0){
				dialogDownloadCount(total_count, duplicated_count);
				mActiveDownload = DownloadService4.getActiveDownload();

				if(mActiveDownload != null) {

					for (int i = 0; i < mListDownloadReq.size(); i++) {

						int downloadID = mListDownloadReq.get(i).downloadID;
						if (mActiveDownload.DOWNLOAD_REQ_DATA.downloadID == downloadID) {

							DownloadItemListener listenerView = (DownloadItemListener) mActiveDownload.DOWNLOAD_LISTENER;
							listenerView.setView(mListListener.get(i).view);
							mUpdateProgress = false;
							break;
						}
					}
				}else{
					if(startIndex > -1) {
						handler.removeMessages(MSG_RESUME_DOWNLOAD);
						Message message = handler.obtainMessage(MSG_RESUME_DOWNLOAD, startIndex, -1);
						handler.sendMessageDelayed(message, 300);
					}
				}
			}

			mIntent = null;

			if(getActivity() != null) {
				((MainActivity)getActivity()).downloadBottomFragment.setBottomMenu(MainActivity.ID_DOWNLOAD);
			}

		}
	}

	/**
	 * Sets the static service reference; mRegistered follows registerCallback's result, which
	 * unbindService requires.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			if(binder != null){
				mService = IDownloadService.Stub.asInterface(binder);
				if(mService != null){
					try {
						mRegistered = mService.registerCallback(mCallback);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					// A download chosen before binding finished is handed over and resumed here,
					// and the notification is posted.
					if(mActiveDownload != null) {
						mUpdateProgress = false;
						try {
							mService.setActiveDownload(mActiveDownload);
							mService.resumeDownload();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						startNotification();
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {

			// Losing the connection clears the service and the registration so the next
			// startServiceBind binds again.
			if(mService != null){
				try {
					mService.unregisterCallback(mCallback);
					mService = null;
					mRegistered = false;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * Receives progress, status and file information for one request, updates the request's fields
	 * and posts row updates to the handler. Callbacks are ignored until a row view is attached, or
	 * when the ID is no longer listed.
	 */
	private class DownloadItemListener implements IDownloadItemListener {

		private int position;
		private View view;

		public void setView(int position, View view){
			this.position = position;
			this.view = view;
		}

		public void setView(View view){
			this.view = view;
		}

		@Override
		public void onUpdateProgress(int downloadID, long fileSize, long downloadSize) throws RemoteException {

			if(view == null){
				return;
			}

			// The index is looked up by ID on each call because removals shift positions.
			int index = getIndexByDownloadID(downloadID);

			if(index <= -1){
				return;
			}

			ZoneDownloadReqData data = mListDownloadReq.get(index);
			data.fileSize = fileSize;
			data.downloadSize = downloadSize;

			// Sizes are stored on every call, but a redraw is queued only if none is pending; it
			// runs 500 ms later with the newest values.
			if(!mUpdateProgress){

				mUpdateProgress = true;
				Message msg = handler.obtainMessage(MSG_UPDATE_PROGRESS, index, -1, view);
				handler.sendMessageDelayed(msg, TIME_UPDATE_PROGRESS);

			}
		}

		@Override
		public void onNotifyStatus(int downloadID, int downloadStatus, int downloadResult, String downloadMsg, int certCode, String certMessage) throws RemoteException {

			if(view == null){
				return;
			}

			int index = getIndexByDownloadID(downloadID);

			if(index <= -1){
				return;
			}

			ZoneDownloadReqData data = mListDownloadReq.get(index);
			data.downloadStatus = downloadStatus;
			data.downloadResult = downloadResult;
			data.downloadMsg = downloadMsg;

			// Status messages are never throttled; arg2 carries downloadStatus.
			Message msg = handler.obtainMessage(MSG_NOTIFY_STATUS, index, downloadStatus, view);
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_MSG_STATUS, downloadStatus);
			bundle.putString(KEY_MSG_MESSAGE, downloadMsg);
			bundle.putInt(KEY_CERT_CODE, certCode);
			bundle.putString(KEY_CERT_MESSAGE, certMessage);
			msg.setData(bundle);
			handler.sendMessage(msg);

		}

		@Override
		public void onGetFileInformation(int downloadID, int downloadStatus, int downloadResult, long fileSize, long createTime, long reserved1, long reserved2) throws RemoteException {

			if(view == null){
				return;
			}

			int index = getIndexByDownloadID(downloadID);

			if(index <= -1){
				return;
			}

			ZoneDownloadReqData data = mListDownloadReq.get(index);
			data.downloadStatus = downloadStatus;
			data.downloadResult = downloadResult;

			// Zero or negative values keep the previous createTime and fileSize.
			if(createTime > 0)	data.createTime = createTime;
			if(fileSize > 0) 	data.fileSize = fileSize;

			Message msg = handler.obtainMessage(MSG_FILE_INFORMATION, index, downloadStatus, view);
			handler.sendMessage(msg);

		}

		@Override
		public IBinder asBinder() {
			return null;
		}

	}

	/**
	 * Runs on the task's worker thread: fetches the app info JSON, reads android.version and
	 * android.updateURL, and returns true only when both are present and Lib.isLowerReqVersion
	 * requires an update, posting the update dialog. Returns false with no context, on a failed
	 * request, on missing fields or on IO or JSON errors.
	 */
	private boolean versionCheck() {

		if (getContext() == null) return false;

		String version = null;
		String updateUrl = null;
		boolean returnValue = false;

		String requestUrl = getString(R.string.url_api) + "/appInfo/KHCU/appInfo.json";
		CustomHTTPClient httpClient = new CustomHTTPClient();
		Response httpResponse = httpClient.get(requestUrl, null, null);
		if(httpResponse != null && httpResponse.isSuccessful()) {

			ResponseBody body = httpResponse.body();

			if (body != null) {
				try {
					// string() reads the whole body and closes it, so only the unsuccessful branch
					// below closes the response itself.
					String responseString = body.string();
					JSONObject root = new JSONObject(responseString);
					Lib.log(root.toString());
					Lib.log(responseString);

					if(root.has("android")){

						JSONObject resourceInfo = root.getJSONObject("android");

						if(resourceInfo.has("version")){
							version = resourceInfo.getString("version");
						}

						if(resourceInfo.has("updateURL")) {
							updateUrl = resourceInfo.getString("updateURL");
						}

					}

					if(StringUtil.isNotBlank(version) && StringUtil.isNotBlank(updateUrl)) {

						final String ver = version;

						// The dotted version is compared part by part, so "1.2.10" is newer than "1.2.9".
						if (Lib.isLowerReqVersion(getContext(), version)) {    // 업데이트 필요

							// The update dialog is posted to the handler instead of being shown
							// from this worker thread.
							returnValue = true;
							handler.post(() -> dialogUpdate(null));

						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The matching-version notice appears only in debug mode.
									if (ConfigurationManager.getDebug(getContext())) {
										Lib.toaster(getContext(), "버전: " + ver + "으로 동일합니다.", Toast.LENGTH_LONG);
									}
								}
							});
						}

					}else{
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(ConfigurationManager.getDebug(getContext())) {
									Lib.toaster(getContext(), "버전 정보 또는 업데이트 리소스가 없습니다.", Toast.LENGTH_LONG);
								}
							}
						});
					}

				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (httpResponse != null) {
			httpResponse.close();
		}

		return returnValue;
	}

}
