/*
 * Receives a link intent, saves its data string in the default shared preferences, then reopens
 * the app through a browsable intent built from the scheme and download-working host resources.
 * onCreate calls finish at once and hands the saving to a background task. When that task
 * completes, onPostExecute runs on the main thread and launches the follow-up intent, limited to
 * this package. setDownloadReq and getDownloadReq are the static pair that write and read the same
 * stored URL.
 */
package kr.ac.obrovik.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URISyntaxException;

public class DownloadRequestActivity extends AppCompatActivity {

    private static final String URL_DOWNLOAD_REQ = "url_download_req";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish only schedules the close, so the activity and its intent are still usable by the
        // task started below.
        finish();

        new DownloadRequestAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public static void setDownloadReq(Context context, String url){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(URL_DOWNLOAD_REQ, url);

        // apply writes to disk asynchronously, but getDownloadReq sees the new value in memory
        // right away.
        editor.apply();
    }

    public static String getDownloadReq(Context context){
        // When nothing has been stored, the result is an empty string, not null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(URL_DOWNLOAD_REQ, "");
    }

    private void startMainActivity() {
        String scheme = getString(R.string.scheme_khcu) + "://" + getString(R.string.host_download_working);
        try {
            Intent activityIntent;
            activityIntent = Intent.parseUri(scheme, Intent.URI_INTENT_SCHEME);
            activityIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // setPackage keeps the intent inside this app, so only its own activities can handle
            // the scheme.
            activityIntent.setPackage(getPackageName());
            startActivity(activityIntent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private class DownloadRequestAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Intent intent = getIntent();
            // If the launching intent has no data, getDataString returns null, and putString with
            // null removes the key, so getDownloadReq then yields the empty string.
            setDownloadReq(getApplicationContext(), intent.getDataString());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            startMainActivity();
        }
    }
}
