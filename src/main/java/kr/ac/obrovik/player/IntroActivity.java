/*
 * Intro screen that asks the server for the latest app version before opening MainActivity.
 * onCreate shows the layout, hides the system bars and starts a task whose onPreExecute makes the
 * version request. That request runs asynchronously through Retrofit's enqueue, and its callbacks
 * choose the next screen. If a newer required version exists, an update dialog with request code
 * 1001 appears, and its answer comes back through onDialog, which either opens the store listing
 * or closes the app. Otherwise MainActivity opens: after a one-second delay on a successful
 * response, and at once on an error response or failure.
 */
package kr.ac.obrovik.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Locale;

import kr.ac.obrovik.player.data.APIInterface;
import kr.ac.obrovik.player.data.dto.AppVersion;
import kr.ac.obrovik.player.widgets.CustomDialog;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.CustomHTTPClient;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IntroActivity extends AppCompatActivity implements AppInterface, BaseDialogListener {

    public static boolean INTRO = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        removeControlBar();

        new IntroAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void removeControlBar() {
        // Starts at zero so older API levels set no flags; each version check below only adds
        // flags.
        int UI_OPTIONS = 0;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            UI_OPTIONS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // In sticky immersive mode, a swipe shows the bars briefly, and they then hide again
            // without these flags being cleared.
            UI_OPTIONS = UI_OPTIONS | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(UI_OPTIONS);
    }

    private class IntroAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // versionCheck runs here on the main thread and only enqueues the request, so the
            // background step has nothing left to do.
            versionCheck();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }

    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // The fade animations replace the default transition, and finish removes the intro from
        // the back stack so Back does not return to it.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    //앱 버전 체크
    private void versionCheck() {
        HashMap<String, String> params = new HashMap<>();
        // The server is told only the platform; Lib.isLowerReqVersion compares the reply's
        // lastVersion against the installed app.
        params.put(KEY_DEVICE, "android");

        // A new Retrofit service is built on each check, using the base URL from resources.
        APIInterface apiService = CustomHTTPClient.getRetrofit(getString(R.string.url_api)).create(APIInterface.class);
        Call<AppVersion> call = apiService.getAppVersion(params);
        call.enqueue(new Callback<AppVersion>() {

            @Override
            public void onResponse(Call<AppVersion> call, Response<AppVersion> response) {
                if (response.isSuccessful()) {
                    AppVersion appVersion = response.body();
                    // A missing body or a blank lastVersion skips the comparison and falls through
                    // to the delayed start of the main screen.
                    if (appVersion != null && StringUtil.isNotBlank(appVersion.lastVersion)) {
                        if (Lib.isLowerReqVersion(getApplicationContext(), appVersion.lastVersion)) {
                            // Returning here means the delayed start is never posted, so the
                            // dialog's answer alone decides what happens next.
                            dialogUpdate(appVersion.updateMessage);
                            return;
                        }
                    }


                    // Keeps the intro screen up for about one second before the main screen opens,
                    // without holding up the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(IntroActivity.this::startMainActivity, 1000);
                } else {
                    // A non-2xx HTTP response does not block the user; the main screen opens
                    // immediately, with no delay.
                    startMainActivity();
                }
            }

            @Override
            public void onFailure(Call<AppVersion> call, Throwable t) {
                // Network errors and conversion failures also let the user in without any version
                // check.
                startMainActivity();
            }
        });


    }

    /**
     * Builds a new Configuration that carries only the given locale and applies it to this
     * activity's resources.
     */
    public void setLocaleConfiguration(String lang) {
        Locale lc = new Locale(lang);
        Configuration config = new Configuration();
        config.locale = lc;
        getResources().updateConfiguration(config, null);
    }

    //스토어로 이동
    private void updateStore() {
        // finish runs first, so the intro is already closing when the store opens.
        finish();
        String packageName = getPackageName();
        if (packageName == null)
            return;
        // The package name is appended directly to the resource URL, so that string must end where
        // the store expects the package id.
        String link = getResources().getString(R.string.url_play_store) + packageName;
        Uri uri = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onDialog(int requestCode, int message, int result) {
        switch (requestCode) {
            // 1001 matches the code passed in dialogUpdate; a result of 1 opens the store, and any
            // other value closes the intro without opening MainActivity.
            case 1001:
                if (result == 1) {
                    updateStore();
                } else {
                    finish();
                }
                break;
        }
    }

    // 업데이트 창
    private void dialogUpdate(String message) {
        // Request code 1001 links the dialog's answer back to onDialog, and the server's
        // updateMessage is the text shown.
        CustomDialog.getInstance(1001,
                -1,
                message,
                this)
                .show(getSupportFragmentManager(), "download-dialog");
    }
}
