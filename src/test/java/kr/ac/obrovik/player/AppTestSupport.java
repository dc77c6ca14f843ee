/*
 * Prepares the Android system for one Robolectric test of the app. The constructor runs in a fixed
 * order: it clears static state, puts the main screen's current id back to home, registers the
 * permission provider, gives the contents directory free space, sets up the device, and then
 * creates the download service and registers its binder for binds. start and startRequested set up
 * activities and keep their controllers, and close shuts those down and then destroys the service,
 * so a test calls close when it ends.
 */
package kr.ac.obrovik.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.ac.obrovik.player.fragments.CourseFragment;
import kr.ac.obrovik.player.fragments.DownloadManager6;
import kr.ac.obrovik.player.fragments.HomeFragment;
import kr.ac.obrovik.player.utils.PreferenceUtil;
import kr.ixtevio.lib.zoneplayer.PlayerTestSupport;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;

/**
 * The system's part for the app's tests: the permission provider, storage with room, Wi-Fi, the
 * download service bound in the app's process, and the activities it starts. Tests share one class
 * loader, so the app's static state (singletons, the download list) is cleared first.
 */
public class AppTestSupport {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity set up through start, in start order, so that close can take each one down.
     */
    public final List<ActivityController<?>> activities = new ArrayList<>();
    public ServiceController<DownloadService4> downloadService;

    public AppTestSupport() {
        // The app's singletons and static fields outlive one test in the shared class loader, so
        // they are cleared before anything reads them.
        PlayerTestSupport.clearStatics(DownloadManager6.class, CourseFragment.class, HomeFragment.class, MainActivity.class,
                PreferenceUtil.class);
        MainActivity.CURRENT_ID = MainActivity.ID_HOME;
        Robolectric.setupContentProvider(TedPermissionProvider.class, "kr.ac.obrovik.player.tedpermissionprovider");
        // The contents directory reports 1,000,000 blocks in total, with 500,000 free and 500,000
        // available.
        ShadowStatFs.registerStats(new File(app.getFilesDir(), "contents"), 1_000_000, 500_000, 500_000);
        PlayerTestSupport.device(120_000);
        // create() runs the service's onCreate once, and this one instance serves every bind for
        // the rest of the test.
        downloadService = Robolectric.buildService(DownloadService4.class).create();
        Intent bind = new Intent(app, DownloadService4.class);
        // A bindService from the app with a matching intent is answered with the binder this
        // instance's onBind returned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, DownloadService4.class),
                downloadService.get().onBind(bind));
    }

    public <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /**
     * Starts the activity that the app asked for last, the way Android would.
     */
    public android.app.Activity startRequested() throws ClassNotFoundException {
        // Waits for the app to queue an activity start. The intent is taken off the queue
        // afterwards, so two calls in a row return two successive starts.
        PlayerTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // An implicit intent has no component, so the package manager resolves it and the activity
        // class it names is the one that is built.
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : new ComponentName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return start(Class.forName(component.getClassName()).asSubclass(android.app.Activity.class), intent.setComponent(component));
    }

    public void close() {
        // Activities the app has already finished can throw here. Those are skipped so that the
        // remaining activities and the service still get shut down.
        for (ActivityController<?> controller : activities) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        downloadService.destroy();
    }
}
