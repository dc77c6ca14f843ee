/*
 * Launch activity that fetches the app-info JSON on a background thread, then either offers an
 * update or hands the launching intent's URI to playback. InitTask runs versionCheck off the main
 * thread. A true result means the update dialog (type 8) is up, and init waits for onDialog;
 * otherwise init runs at once. init sends URIs with the base player scheme straight to
 * MediaPlayerActivity. Otherwise, with the window-player setting on, it starts the popup service
 * through WindowPlayerTask, and with it off it opens MediaPlayerActivity with the same URI.
 */
package kr.ixtevio.lib.zoneplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.CustomHTTPClient;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomPlayer extends FragmentActivity implements BaseInterface, IntentDataParserListener,BaseDialogListener {

    /**
     * Runs versionCheck on the thread pool and calls init on the main thread when it returns
     * false, which covers no update needed, missing fields, and any network or parse failure.
     */
    private class InitTask extends AsyncTask<Void,Void,Boolean>{
        @Override
        protected Boolean doInBackground(Void... voids) {
            return versionCheck();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if(!aBoolean)init();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // check version

        new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onParseMessage(final int code,String message) {
        // Callback for IntentDataParser, reached through initData; code 5 with message "bad" would
        // show the long toast "error: 5 / message: bad".
        Lib.toaster(getApplicationContext(),"error: "+code+" / message: "+message,Toast.LENGTH_LONG);
    }

    @Override
    public void onDialog(int type,int value,int result) {
        // 42: overlay permission dialog, 8: update dialog, 1: confirmed
        if(type == 42) {
            // On confirm, the overlay settings screen opens and this activity finishes; any other
            // result for type 42 leaves the activity as it is.
            if(result == 1) {
                showOverlayPermissionWindow();
                finish();
            }

        }else if(type == 8) {
            // Confirm sends the user to the store and finishes; declining skips the update and
            // continues into the init flow that InitTask held back.
            if(result == 1) {
                updateStore();
                finish();
            } else {
                init();
            }
        }
    }

    /**
     * 업데이트
     */
    private void updateStore() {
        // The store link is the url_play_store string with this package name appended; the
        // updateURL read by versionCheck is not used here.
        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store)+getPackageName());
        startActivity(new Intent(Intent.ACTION_VIEW,uri));
    }

    private void dialogUpdate(String msg) {
        // Passes this activity as the listener, so the user's choice comes back through onDialog
        // with type 8; versionCheck passes a null message.
        PlayerDialog.getInstance(8,-1,msg,this).show(getSupportFragmentManager(),"ZONEPLAYER_DIALOG");
    }

    /**
     * Runs on the InitTask worker thread, so all UI work goes through runOnUiThread. Returns true
     * only when Lib.isLowerReqVersion reports the fetched version and the update dialog has been
     * posted. A null or unsuccessful response, an empty body, an IOException or JSONException, or
     * a blank field all return false, so init still runs.
     */
    private boolean versionCheck()  {
        CustomHTTPClient httpClient = new CustomHTTPClient();
        // The body is expected to look like {"android":{"version":"...","updateURL":"..."}}; other
        // top-level keys are ignored.
        String url = getString(R.string.url_api)+"/appInfo/KHCU/appInfo.json";
        Response response = httpClient.get(url,null,null);

        if(response!=null && response.isSuccessful()){
            ResponseBody responseBody = response.body();
            if(responseBody!=null){
                try {
                    // string() reads the whole body at once; a body that is not a JSON object
                    // throws JSONException here and ends in the false return.
                    String resp = responseBody.string();
                    JSONObject jsonObject = new JSONObject(resp);
                    Lib.log(jsonObject.toString());
                    Lib.log(resp);

                    String version = null;
                    String updateUrl = null;
                    if(jsonObject.has("android")) {
                        JSONObject android = jsonObject.getJSONObject("android");
                        if(android.has("version"))version = android.getString("version");
                        if(android.has("updateURL"))updateUrl = android.getString("updateURL");
                    }

                    // Both values must be non-blank; if either is absent, no comparison is made
                    // and a toast appears only when the debug setting is on.
                    if(!StringUtil.isNotBlank(version) || !StringUtil.isNotBlank(updateUrl)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(ConfigurationManager.getDebug(getApplicationContext())) {
                                    Lib.toaster(getApplicationContext(),"버전 정보 또는 업데이트 리소스가 없습니다.",Toast.LENGTH_LONG);
                                }
                            }
                        });
                    } else {
                        // The dotted version is compared part by part, so "1.2.10" is newer
                        // than "1.2.9". The dialog is shown on the UI thread.
                        if(Lib.isLowerReqVersion(getApplicationContext(),version)) {
                            runOnUiThread(() -> dialogUpdate(null));
                            return true;
                        } else {
                            // Copied into a final local because version is assigned more than once
                            // above, so the anonymous Runnable cannot capture it directly.
                            final String ver = version;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if(ConfigurationManager.getDebug(getApplicationContext())) {
                                        Lib.toaster(getApplicationContext(),"버전: "+ver+"으로 동일합니다.",Toast.LENGTH_LONG);
                                    }

                                }
                            });
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else if(response!=null) {
            // The unsuccessful response is closed here; on success the body is consumed through
            // string() above.
            response.close();
        }
        return false;
    }

    /**
     * Runs on the main thread, from InitTask.onPostExecute or from onDialog after an update is
     * declined; with no intent or no data URI it only finishes.
     */
    private void init() {
        // When Lib.checkVirtual() returns false, the activity finishes and shows the
        // toast_detect_virtual message instead of playing anything.
        if(!Lib.checkVirtual()){
            finish();
            Lib.toaster(getApplicationContext(),R.string.toast_detect_virtual);
            return;
        }

        ConfigurationManager.setRestoreHardwareSettings(getApplicationContext(),false);
        Intent i = getIntent();



        if(i!=null && i.getData()!=null){
            int type = ConfigurationManager.getDecoderMode(this);

            // A URI whose scheme equals scheme_player_base goes straight to MediaPlayerActivity,
            // so the window-player setting is never checked for it.
            if(StringUtil.equals(i.getData().getScheme(),getString(R.string.scheme_player_base))){

                Intent baseIntent = new Intent(this,MediaPlayerActivity.class);
                baseIntent.setAction(Intent.ACTION_VIEW);
                // setPackage keeps the ACTION_VIEW intent inside this app instead of letting other
                // apps resolve it.
                baseIntent.setPackage(getPackageName());
                baseIntent.setData(i.getData());
                startActivity(baseIntent);
                finish();
                return;
            } else {
                // This branch returns without calling finish: WindowPlayerTask finishes once the
                // popup starts, and the permission dialog finishes from onDialog on confirm.
                if(ConfigurationManager.getWindowPlayer(getApplicationContext())) {
                    // Settings.canDrawOverlays exists from API 23 (M); below that the overlay
                    // permission is granted at install, so the popup task starts without asking.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if(Settings.canDrawOverlays(getApplicationContext())) {
                            new WindowPlayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            dialogOverlayPermission();
                        }
                    } else {
                        new WindowPlayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    return;
                }

                Intent playerIntent;

                // decoder mode 0: Android default player
                if(type==0){
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        playerIntent = new Intent(this, MediaPlayerActivity.class);
                    }else{
                        playerIntent = new Intent(this, MediaPlayerActivity.class);
                    }
                }else{
                    playerIntent = new Intent(this, MediaPlayerActivity.class);
                }

                playerIntent.setAction(Intent.ACTION_VIEW);
                playerIntent.setPackage(getPackageName());
                playerIntent.setData(i.getData());

                startActivity(playerIntent);
            }
        }
        finish();
    }

    /**
     * Parses the launching intent into ZonePlayerData. It runs on WindowPlayerTask's worker
     * thread, and parse errors reach onParseMessage because this activity is the listener.
     */
    private ZonePlayerData initData(){
        Intent i =getIntent();
        return (ZonePlayerData)new IntentDataParser(getApplicationContext(),i,this).parseIntentData();
    }

    /**
     * 오버레이 퍼미션 대화상자 띄움
     */
    private void dialogOverlayPermission() {
        if (isFinishing()) return;
        PlayerDialog.getInstance(42,this).show(getSupportFragmentManager(),"ZONEPLAYER_DIALOG");
    }

    public void showOverlayPermissionWindow() {
        // The package: URI opens the overlay permission screen for this app alone; 9999 is the
        // request code passed with it.
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 9999);
    }

    /**
     * Parses the intent data off the main thread, then on the main thread starts
     * PopupPlayerService and finishes; a null parse result only finishes.
     */
    private class WindowPlayerTask extends AsyncTask<Void, Void, ZonePlayerData> {
        @Override
        protected ZonePlayerData doInBackground(Void... voids) {
            return initData();
        }

        @Override
        protected void onPostExecute(ZonePlayerData zonePlayerData) {
            super.onPostExecute(zonePlayerData);
            if(zonePlayerData!=null){
                // The popup plays data.mrl: the parsed default source, or the first.
                int index = zonePlayerData.default_mrl >= 0 && zonePlayerData.default_mrl < zonePlayerData.arrayListMrl.size() ? zonePlayerData.default_mrl : 0;
                zonePlayerData.mrl = zonePlayerData.arrayListMrl.get(index).url;
                new PopupPlayerService().startService(getApplicationContext(),zonePlayerData);
            }
            finish();
        }
    }



}
