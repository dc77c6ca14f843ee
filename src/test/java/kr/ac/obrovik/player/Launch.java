/*
 * Runs the app in Robolectric, taking the place of Android's activity and service managers. launch
 * registers the app's services and the device state, starts the first intent, and then runs act,
 * settle and report for each step. settle loops over what the app has asked for: it builds each
 * started activity over a paused foreground, passes start and stop commands to the services,
 * destroys finishing activities and resumes the one below, and sends SurfaceView surface
 * callbacks. The fields it shares are the activity stack, the paused set, services keyed by class
 * name and the surfaces already created. The toast and broadcast counters let report print only
 * what is new since the last step.
 */
package kr.ac.obrovik.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app under Robolectric and plays the system's part: run by the README's start command,
 * not by the test suite.
 * -Dlaunch.uri=... opens the activity that the manifest resolves for that VIEW link (else the
 * launcher activity); -Dlaunch.clicks=a,b,... clicks views by resource id name, "long:name" long-
 * clicks one, "tap:name" touches one (down and up), any other word clicks the visible view with
 * that text (a dialog's button), "back" presses Back and "wait" waits a few seconds. After each
 * step it prints the screen and saves target/launch/step-N.png. Like a device, it creates the
 * surface of each SurfaceView once its window is attached and destroys it when the window goes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * Activities in the order they were started. Destroyed ones stay in the list, and foreground
     * takes the newest one that is neither finishing nor destroyed.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * One created service per class name, keyed by the manifest's class name. It answers both
     * binds and start commands, and it is replaced with a fresh instance when the app stops it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Activities paused because another activity started over them. settle resumes only these when
     * the activity above them finishes.
     */
    private final java.util.Set<Activity> paused = new java.util.HashSet<>();
    /**
     * SurfaceViews that have been sent surfaceCreated but not yet surfaceDestroyed.
     */
    private final java.util.Set<SurfaceView> surfaces = new java.util.HashSet<>();
    private Application app;
    /**
     * Counts reports, so the first report is step 1 and writes step-1.png.
     */
    private int step;
    /**
     * Number of shown toasts already printed; report prints the toasts after this index and then
     * moves it forward.
     */
    private int toasts;
    /**
     * Number of sent broadcasts already printed, used the same way as the toast count.
     */
    private int broadcasts;

    @Test
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TedPermissionProvider.class, "kr.ac.obrovik.player.tedpermissionprovider");
        // Every media source the player opens reports a duration of 120000 ms and no delay before
        // it is prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // Must run before the first activity starts, so that its bindService calls find a binder.
        bindableServices();
        // The device has 2 GB free and is on Wi-Fi.
        org.robolectric.shadows.ShadowStatFs.registerStats(new File(app.getFilesDir(), "contents"), 1_000_000, 500_000, 500_000);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));

        // If no launch.uri property is set, this is "", which selects the launcher intent below.
        String uri = System.getProperty("launch.uri", "");
        Intent intent;
        if (uri.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            // BROWSABLE is added so that only an activity whose filter declares the link as
            // browsable resolves it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        }
        start(intent);
        // Lets the first screen finish its startup work, including any activities it starts,
        // before the first report.
        settle();
        report("start " + (uri.isEmpty() ? "launcher" : uri));

        String clicks = System.getProperty("launch.clicks", "");
        // An unset property gives "", and "".split(",") gives one empty entry. Blank entries like
        // that, or one left by a trailing comma, are skipped.
        for (String click : clicks.split(",")) {
            if (!click.trim().isEmpty()) {
                act(click.trim());
                settle();
                report("click " + click.trim());
            }
        }
        // Shuts down every activity that is still alive, so that its onDestroy runs. The last
        // settle then handles any service stops or finishes that this causes.
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        settle();
    }

    /**
     * The app's services are created up front, so that bindService can be answered with their binder.
     */
    private void bindableServices() throws Exception {
        // Reads the services declared in the app's manifest and makes each one whose class is on
        // the classpath bindable.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_SERVICES).services) {
            try {
                bindable(Class.forName(info.name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                // not built
            }
        }
    }

    private void bindable(Class<? extends Service> type) {
        // create() runs onCreate once here. Later start commands reach this same instance.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        Intent bind = new Intent(app, type);
        // A bind whose intent matches this one is answered with the binder from this instance's
        // onBind, and the controller is kept for start and stop handling.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), controller.get().onBind(bind));
        services.put(type.getName(), controller);
    }

    /**
     * Handles one intent the way the activity manager would. A permission request is answered in
     * place. An implicit intent is resolved inside the app's package. Links that leave the app, or
     * that name a class not on the classpath, are only printed. Anything else builds a new
     * activity over the foreground, which is paused.
     */
    private void start(Intent intent) throws Exception {
        // A permission request arrives as a started intent with this action; it is answered
        // directly instead of being built as an activity.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            answerPermissions();
            return;
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            // Limiting resolution to the app's package means a link that the app itself does not
            // handle prints "no activity" instead of leaving the app.
            intent.setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("  (no activity for " + intent + ")");
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (!component.getPackageName().equals(app.getPackageName())) {
            System.out.println("  (outside the app: " + intent + ")");
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("  (not built yet: " + component.getClassName() + ")");
            return;
        }
        intent.setComponent(component);
        // With CLEAR_TASK, every running activity is finished here; settle destroys them in its
        // next pass.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> running : activities) {
                running.get().finish();
            }
        }
        // A running, unfinished MainActivity is reused when the intent lacks CLEAR_TOP: it
        // receives onNewIntent and no second instance is created. Any other activity class always
        // gets a new instance.
        for (ActivityController<? extends Activity> running : activities) {
            Activity activity = running.get();
            if (activity.getClass() == type && !activity.isFinishing() && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0
                    && activity.getClass().getSimpleName().equals("MainActivity")) {
                running.newIntent(intent);
                return;
            }
        }
        // The current foreground is paused but not stopped, and it is remembered so that settle
        // can resume it when the new activity finishes.
        Activity top = foreground();
        if (top != null) {
            activityController(top).pause();
            paused.add(top);
        }
        // setup() takes the new activity through create, start, resume and visible, so its views
        // exist before the next settle round.
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    /**
     * The user's answer to a permission request: -Dlaunch.permissions=grant grants, else denies.
     */
    private void answerPermissions() {
        // The answer goes to the foreground activity, which must be the one that made the request;
        // shadowOf fails if none is running.
        Activity activity = foreground();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        boolean grant = "grant".equals(System.getProperty("launch.permissions"));
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer. An unset launch.permissions
        // property counts as a denial.
        java.util.Arrays.fill(results, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (grant) {
            // When permissions are granted, the application's permission state is updated too, so
            // that later permission checks agree with the result just delivered.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        System.out.println("  permissions " + (grant ? "granted: " : "denied: ") + java.util.Arrays.toString(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Finds the controller that owns an activity; returns null for an activity that was not
     * started through start.
     */
    private ActivityController<? extends Activity> activityController(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    /**
     * Searches from the newest activity. Because finishing activities are skipped, the activity
     * below becomes the foreground as soon as finish() is called, before settle destroys the
     * finished one.
     */
    private Activity foreground() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Idles the main looper while background work runs; starts what the app asked for. It stops once
     * two seconds pass with nothing started or finished, so that a snackbar is still there to answer.
     */
    private void settle() throws Exception {
        // Runs at most 60 rounds. quiet counts rounds in a row in which nothing changed, and 20 of
        // them end the loop. Each quiet round moves time on by 100 ms, so 20 quiet rounds are the
        // two seconds; a screen that keeps changing stops after 60 rounds.
        for (int round = 0, quiet = 0; round < 60 && quiet < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = false;
            Intent next;
            // Handles every queued start, including starts made by activities that were created
            // during this same drain.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("  started activity: " + next + (next.getDataString() != null ? " " + next.getDataString() : ""));
                start(next);
                moved = true;
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("  started service: " + next);
                // The service is looked up by the component's class name. A started service that
                // was not created up front is printed but gets no start command.
                ServiceController<? extends Service> controller = services.get(next.getComponent().getClassName());
                if (controller != null) {
                    // Sends the start command with flags 0 and the round number as its start id.
                    controller.withIntent(next).startCommand(0, round);
                }
                moved = true;
            }
            while ((next = shadowOf(app).getNextStoppedService()) != null) {
                System.out.println("  stopped service: " + next);
                // A stopped service is destroyed and a fresh one is created and made bindable, so
                // later binds and starts reach a live instance.
                ServiceController<? extends Service> controller = services.remove(next.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                    bindable(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class));
                }
                moved = true;
            }
            // Runs over a copy of the list. Activities that finished since the last round are
            // taken down here, as Android does after finish(), and the activity that is now
            // foreground is resumed if start had paused it.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                Activity activity = controller.get();
                if (activity.isFinishing() && !activity.isDestroyed()) {
                    controller.pause().stop().destroy();
                    Activity top = foreground();
                    if (top != null && paused.remove(top)) {
                        activityController(top).resume();
                    }
                    moved = true;
                }
            }
            // A surface created or destroyed also counts as a change, so it resets the quiet
            // count.
            moved |= surfaces();
            quiet = moved ? 0 : quiet + 1;
            if (!moved) {
                // Background threads run in real time; the main looper's clock keeps pace.
                Thread.sleep(100);
                // Moves the main looper's clock forward by the same 100 ms, so that delayed posts
                // come due at about the time background threads would expect.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            }
        }
        // One more idle, so that work posted during the last round has run before the report.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the surface of each attached SurfaceView and destroys those whose window went; true
     * when one changed.
     */
    private boolean surfaces() throws Exception {
        // Collects the SurfaceViews attached now, across all windows, including dialogs.
        java.util.Set<SurfaceView> attached = new java.util.HashSet<>();
        for (View root : rootViews()) {
            findSurfaces(root, attached);
        }
        boolean changed = false;
        for (SurfaceView view : attached) {
            // add is true only the first time a view is seen, so each attachment gets
            // surfaceCreated once, followed by surfaceChanged with RGBA_8888 and the view's
            // current size.
            if (surfaces.add(view)) {
                // The callback list is copied, so a callback that adds or removes callbacks while
                // it runs does not break the loop.
                for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceCreated(view.getHolder());
                    callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
                changed = true;
            }
        }
        // A view that is no longer attached gets surfaceDestroyed and is forgotten, so attaching
        // it again later creates its surface again.
        for (SurfaceView view : new ArrayList<>(surfaces)) {
            if (!attached.contains(view)) {
                surfaces.remove(view);
                for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceDestroyed(view.getHolder());
                }
                changed = true;
            }
        }
        return changed;
    }

    private void findSurfaces(View view, java.util.Set<SurfaceView> found) {
        // A detached SurfaceView is left out, and because it is not a ViewGroup nothing below it
        // is searched.
        if (view instanceof SurfaceView && view.isAttachedToWindow()) {
            found.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findSurfaces(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * Performs one step. The words back, wait and tour are handled first; any other word is looked
     * up as an id name or as visible text.
     */
    private void act(String click) throws Exception {
        if (click.equals("back")) {
            foreground().onBackPressed();
            return;
        }
        if (click.equals("wait")) {
            settle();
            return;
        }
        // If no tour view is showing, tour falls through and is looked up like any other word.
        if (click.equals("tour")) {
            // The user taps the first-run tour's highlighted target.
            for (View root : rootViews()) {
                View target = findTour(root);
                if (target != null) {
                    // Reads the TapTargetView's private listener field by reflection and calls its
                    // onTargetClick directly, as a tap on the target would.
                    Field listener = target.getClass().getDeclaredField("listener");
                    listener.setAccessible(true);
                    ((com.getkeepsafe.taptargetview.TapTargetView.Listener) listener.get(target))
                            .onTargetClick((com.getkeepsafe.taptargetview.TapTargetView) target);
                    return;
                }
            }
        }
        boolean longClick = click.startsWith("long:");
        boolean tap = click.startsWith("tap:");
        // For example, long:row gives the name row, tap:play gives play, and any other word is
        // used whole.
        String name = longClick ? click.substring(5) : tap ? click.substring(4) : click;
        // 0 when the app has no id with this name. find then matches the text of TextViews instead
        // of ids.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        List<View> roots = rootViews();
        // Searches windows from the one added last, such as a dialog over its activity, back to
        // the first. The first window with a match wins.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), id, name);
            // A text is clicked (or long-pressed) through the row that holds it.
            while (view != null && id == 0 && !(longClick ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            if (view != null) {
                if (tap) {
                    // Sends a down and then an up at the view's centre, in the view's own
                    // coordinates and 50 ms apart, so that touch listeners see a tap and not a
                    // click call.
                    long now = android.os.SystemClock.uptimeMillis();
                    float x = view.getWidth() / 2f;
                    float y = view.getHeight() / 2f;
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                } else if (longClick) {
                    view.performLongClick();
                } else {
                    view.performClick();
                }
                return;
            }
        }
        // Reached only when no window holds a match; the step is skipped and the run goes on.
        System.out.println("  (nothing to click: " + click + ")");
    }

    /**
     * Depth-first search that returns the first TapTargetView found in the window.
     */
    private View findTour(View view) {
        if (view instanceof com.getkeepsafe.taptargetview.TapTargetView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTour(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Invisible and gone views are skipped along with their subtrees. When id is nonzero, the
     * view's id must match. When id is 0, a TextView matches only if its whole text equals the
     * word.
     */
    private View find(View view, int id, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((id != 0 && view.getId() == id)
                || (id == 0 && view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<View> rootViews() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(instance));
    }

    /**
     * Appends the non-empty text of each visible TextView in tree order, each one in brackets.
     */
    private void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Prints the step header, the foreground class and the visible texts of each window, then the
     * toasts and broadcasts that are new since the last report. It then draws the foreground's
     * decor view into target/launch/step-N.png.
     */
    private void report(String what) throws Exception {
        step++;
        Activity top = foreground();
        System.out.println("== step " + step + ": " + what);
        System.out.println("foreground: " + (top == null ? "(none)" : top.getClass().getName()));
        for (View root : rootViews()) {
            StringBuilder out = new StringBuilder();
            texts(root, out);
            System.out.println("window " + root.getClass().getSimpleName() + ":" + out);
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            Object shadow = org.robolectric.shadow.api.Shadow.extract(shown.get(toasts));
            // The toast's text is read from the private text field of its shadow.
            Field text = shadow.getClass().getDeclaredField("text");
            text.setAccessible(true);
            System.out.println("toast: " + text.get(shadow));
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            System.out.println("broadcast: " + sent.get(broadcasts) + " " + sent.get(broadcasts).getExtras());
        }
        if (top != null) {
            View decor = top.getWindow().getDecorView();
            // Skipped while the decor view has no size, because Bitmap.createBitmap rejects a
            // width or height of zero.
            if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                // The path is relative to the working directory the run starts in.
                File dir = new File("target/launch");
                dir.mkdirs();
                try (FileOutputStream out = new FileOutputStream(new File(dir, "step-" + step + ".png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
    }
}
