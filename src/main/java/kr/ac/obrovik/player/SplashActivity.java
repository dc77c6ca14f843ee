/*
 * Entry screen built on MaterialIntroActivity that launches IntroActivity through a
 * TaskStackBuilder every time it starts. The single intent is started with flags that clear the
 * existing task, so IntroActivity becomes the root of a fresh task. Two helper methods report
 * whether the app may draw overlays and whether any storage or media read permission is granted.
 * Below API 23, both helpers return true.
 */
package kr.ac.obrovik.player;

import agency.tango.materialintroscreen.MaterialIntroActivity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

public class SplashActivity extends MaterialIntroActivity {

    @Override
    protected void onStart() {
        super.onStart();

        // Placing this in onStart rather than onCreate means the redirect repeats whenever this
        // activity becomes visible again.
        TaskStackBuilder.create(this)
                .addNextIntent(new Intent(this, IntroActivity.class))
                .startActivities();
    }


    public boolean checkOverlayPermission() {
        boolean customOverlayPermission = true;
        // Drawing overlays needs a setting granted by the user only from API 23 on, so earlier
        // versions keep the default of true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            customOverlayPermission = Settings.canDrawOverlays(getApplicationContext());
        }
        return customOverlayPermission;
    }

    public boolean checkPermission() {
        // Below API 23 storage needs no runtime grant, so the method returns true. From API 23 on,
        // any one granted storage or media read permission is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            // Permissions the running OS does not define report as not granted, so on each version
            // only the permissions it knows can make this true.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }

        // Reached only on API 23 or later, when none of the four permissions is granted.
        return false;
    }
}
