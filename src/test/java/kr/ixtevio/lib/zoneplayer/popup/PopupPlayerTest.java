/*
 * Tests the floating window player. With the window-player setting on, a link opened through
 * CustomPlayer is expected to start PopupPlayerService instead of a full-screen activity.
 * startedPopup does the system's part: it builds the service, fires the surface callbacks and
 * waits for play. Tests then check the chosen source and subtitles, the overlay permission path,
 * hand-over from the full-screen player, the controls, touch gestures, and the progress and DRM
 * tasks. The controller kept in service is destroyed in tearDown unless a test has already done so
 * and set it to null.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.answer;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.dialogMessage;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.field;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.URLEncoder;

import kr.ixtevio.lib.zoneplayer.CustomPlayer;
import kr.ixtevio.lib.zoneplayer.PlayerTestSupport;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.TestServer;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

@RunWith(RobolectricTestRunner.class)
public class PopupPlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private ServiceController<PopupPlayerService> service;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        PlayerTestSupport.device(120_000);
        // Turns the window player on for every test. The hand-over test turns it off again so it
        // can start full screen.
        ConfigurationManager.setWindowPlayer(app, true);
        // default-mrl 1 picks the second source, high.mp4.
        server.on("/play.json", "{\"site-id\":\"102\",\"user-id\":\"kim\",\"play-title\":\"1강\",\"default-mrl\":1,"
                + "\"mrls\":[{\"url\":\"http://h/low.mp4\",\"title\":\"저화질\"},{\"url\":\"http://h/high.mp4\",\"title\":\"고화질\"}]}");
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        server.close();
    }

    private void openFromLink() throws Exception {
        Robolectric.buildActivity(CustomPlayer.class, new Intent(Intent.ACTION_VIEW, Uri.parse("khcu-player://player?info-url="
                + URLEncoder.encode(server.url("/play.json"), "UTF-8") + "&data=1"))).setup();
    }

    /**
     * Plays the system's part: the service that the app asked for is started.
     */
    private PopupPlayerView startedPopup() {
        // Robolectric only records the start request, so the test checks its component and then
        // builds the service itself. startCommand(0, 1) passes no flags and start id 1.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedService() != null));
        assertEquals(PopupPlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service = Robolectric.buildService(PopupPlayerService.class).create().startCommand(0, 1);
        PopupPlayerView view = field(service.get(), "popupView");
        // the window's surface appears
        android.view.SurfaceView surface = view.findViewById(R.id.surface_player);
        // Robolectric draws no real surface, so each registered callback is told that the surface
        // was created, which lets the view attach its player.
        for (android.view.SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertTrue(waitFor(() -> player(view) != null && player(view).isPlaying()));
        return view;
    }

    private static MediaPlayer player(PopupPlayerView view) {
        return field(view, "player");
    }

    @Test
    public void playerLinkOpensThePopupOnTheDefaultSource() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        openFromLink();

        PopupPlayerView view = startedPopup();

        // A parent means the view was added to a window.
        assertNotNull(view.getParent());
        assertEquals(DataSource.toDataSource("http://h/high.mp4"), shadowOf(player(view)).getDataSource());
    }

    @Test
    public void downloadedLectureShowsItsSavedSubtitlesInThePopup() throws Exception {
        // The subtitles of a downloaded lecture come from a local file named by subtitles-path
        // rather than from a URL.
        java.io.File smi = new java.io.File(app.getFilesDir(), "l1.smi");
        java.nio.file.Files.write(smi.toPath(), "<SAMI><BODY><SYNC Start=0><P Class=KRCC>안녕하세요</BODY></SAMI>".getBytes("UTF-8"));
        String json = "{\"site-id\":\"102\",\"user-id\":\"kim\",\"play-title\":\"1강\",\"mrls\":[{\"url\":\"file:///data/l1.mp4\"}],"
                + "\"subtitles-list\":[{\"subtitles-title\":\"한국어\",\"subtitles-path\":\"" + smi.getPath() + "\"}]}";
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(CustomPlayer.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("khcu-player://download-play?" + URLEncoder.encode(json, "UTF-8")))).setup();

        PopupPlayerView view = startedPopup();
        assertTrue(waitFor(() -> "안녕하세요".equals(String.valueOf(((android.widget.TextView) view.findViewById(R.id.subtitles_view)).getText()))));
    }

    @Test
    public void withoutTheOverlayPermissionTheDialogLeadsToTheSetting() throws Exception {
        // Without the overlay permission, a dialog leads to the permission setting and no service
        // is started.
        ShadowSettings.setCanDrawOverlays(false);
        openFromLink();

        assertTrue(waitFor(() -> app.getString(R.string.dialog_message_overlay).equals(dialogMessage())));
        answer(DialogInterface.BUTTON_POSITIVE);

        Intent setting = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, setting.getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void fullScreenPlayerHandsTheSameLectureAndPlaceToThePopup() throws Exception {
        // Turned off here so the link plays full screen in the activity first.
        ConfigurationManager.setWindowPlayer(app, false);
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("khcu-player://player?info-url=" + URLEncoder.encode(server.url("/play.json"), "UTF-8") + "&data=1"))).setup().get();
        assertTrue(waitFor(() -> field(activity, "player") != null && ((MediaPlayer) field(activity, "player")).isPlaying()));
        MediaPlayer full = field(activity, "player");
        full.seekTo(30_000);
        // Waits for the activity's own mCurrentPosition, as well as the player, to reach 30 s
        // before handing over.
        assertTrue(waitFor(() -> full.getCurrentPosition() >= 30_000 && (int) field(activity, "mCurrentPosition") >= 30_000));

        activity.findViewById(R.id.player_more).performClick();
        android.widget.PopupWindow more = field(activity, "mPwMoreMenu");
        more.getContentView().findViewById(R.id.layout_popup_player).performClick();

        PopupPlayerView view = startedPopup();
        // The popup keeps the same default source and carries on from at least 30 s.
        assertEquals(DataSource.toDataSource("http://h/high.mp4"), shadowOf(player(view)).getDataSource());
        assertTrue(waitFor(() -> player(view).getCurrentPosition() >= 30_000));
    }

    @Test
    public void playPauseAndBackReturnToFullScreen() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        openFromLink();
        PopupPlayerView view = startedPopup();
        // The media router callback is expected to be registered while the popup is open and gone
        // once the service is destroyed.
        Object routeCallback = field(view, "mMediaRouterCallback");
        assertTrue(PlayerTestSupport.routerHolds(routeCallback));

        view.findViewById(R.id.player_play).performClick();
        assertFalse(player(view).isPlaying());
        view.findViewById(R.id.player_play).performClick();
        assertTrue(player(view).isPlaying());

        // Back asks MediaPlayerActivity to take over with ACTION_RETURN_FROM_POPUP and stops the
        // service. Destroying the service then removes the view from its window.
        view.findViewById(R.id.player_back).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupPlayerView.ACTION_RETURN_FROM_POPUP, back.getAction());
        assertEquals(MediaPlayerActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(PopupPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(view.getParent());
        // Cleared so tearDown does not destroy the service a second time.
        service = null;
        assertFalse(PlayerTestSupport.routerHolds(routeCallback));

        // a capture program started after the close is no longer watched for
        android.app.ActivityManager.RunningAppProcessInfo capture = new android.app.ActivityManager.RunningAppProcessInfo();
        capture.processName = "com.rsupport.mobizen";
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setProcesses(java.util.List.of(capture));
        // After 3.5 s of idle time with such a process listed, no capture toast may appear.
        PlayerTestSupport.idle(3_500);
        assertFalse(app.getString(R.string.dialog_message_detect_capture).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void endOfMediaShowsItsMessageAndCloses() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        openFromLink();
        PopupPlayerView view = startedPopup();

        // A completed play is expected to show its message as a toast and stop the service.
        shadowOf(player(view)).invokeCompletionListener();

        assertTrue(waitFor(() -> app.getString(R.string.dialog_message_end_reached).equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    /**
     * Builds a MotionEvent from x, y pairs, giving the pointers ids 0, 1 and so on. For example,
     * touch(ACTION_MOVE, 10, 100, 2000, 100) makes two pointers, at (10, 100) and (2000, 100).
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The arguments after the coordinates set no meta or button state, a precision of 1 on
        // both axes, device 0, no edge flags, source 0 and no flags.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void windowIsDraggedAndResizedWithinTheScreenAndATapTogglesTheControls() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        openFromLink();
        PopupPlayerView view = startedPopup();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        Point screen = new Point();
        ((WindowManager) app.getSystemService(WindowManager.class)).getDefaultDisplay().getSize(screen);
        View header = view.findViewById(R.id.player_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        // The window starts with a 16:9 shape, its height taken from its width.
        assertEquals(Math.round(params.width * 9f / 16f), params.height);

        // below the header and the play button
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // Dragging 5000 px up and left would move the window off screen, so it is expected to stop
        // at 0, 0.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 - 5000, 100 - 5000));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100 - 5000, 100 - 5000));
        assertEquals(0, params.x);
        assertEquals(0, params.y);

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 100));
        // Index 1 is shifted into the action so that the down event belongs to the second pointer.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 20, 100));
        // Spreading the pointers 1990 px apart grows the width only up to the screen width.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 100, 2000, 100));
        assertEquals(screen.x, params.width);
        // A gap of half a pixel shrinks the window to its floor, a third of the shorter screen
        // side. On a 480 by 800 screen that would be 160.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 100, 10.5f, 100));
        assertEquals(Math.min(screen.x, screen.y) / 3, params.width);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 10.5f, 100));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 100));
        // The pinch is not taken as a tap, so the controls stay shown.
        assertEquals(View.VISIBLE, header.getVisibility());

        // the first tap shows the controls (already on screen), the second hides them
        for (int tap = 0; tap < 2; tap++) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 100));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 100));
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, header.getVisibility());

        // the decoder reports the video's size
        MediaPlayer.OnVideoSizeChangedListener size = field(player(view), "mOnVideoSizeChangedListener");
        // The listener is read from MediaPlayer's own private field and called directly. 400 by
        // 300 is 4:3, so the height should become three quarters of the width, for example 480 for
        // a width of 640.
        size.onVideoSizeChanged(player(view), 400, 300);
        assertTrue(waitFor(() -> params.height == Math.round(params.width * 3f / 4f)));
    }

    /**
     * Runs a private inner Runnable of the view by name. The Runnable is built through its first
     * declared constructor, with the view as its enclosing instance.
     */
    private static void runTask(PopupPlayerView view, String name) throws Exception {
        java.lang.reflect.Constructor<?> task = Class.forName(PopupPlayerView.class.getName() + "$" + name).getDeclaredConstructors()[0];
        task.setAccessible(true);
        ((Runnable) task.newInstance(view)).run();
    }

    @Test
    public void popupReportsStudyProgressAndStopsWhenDrmRefuses() throws Exception {
        // on returns the server, so both paths can be set in one chain. Here /drm answers 0 with
        // status 200, which counts as a refusal.
        server.on("/lms", "1").on("/drm", "0");
        server.on("/play.json", "{\"site-id\":\"102\",\"user-id\":\"kim\",\"play-title\":\"1강\",\"mrls\":[{\"url\":\"http://h/a.mp4\"}],"
                + "\"lms-url\":\"" + server.url("/lms") + "\",\"lms-time\":\"30\",\"drm-url\":\"" + server.url("/drm") + "\",\"drm-time\":\"30\"}");
        ShadowSettings.setCanDrawOverlays(true);
        openFromLink();
        PopupPlayerView view = startedPopup();

        // Runs the task directly instead of waiting 30 s for its timer.
        runTask(view, "LMSTimerTask2");
        assertTrue(waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("/lms?") && r.contains("site-id=102") && r.contains("user-id=kim"))));

        runTask(view, "DRMTimerTask");
        // A DRM refusal is expected to show as a toast, pause play and stop the service.
        assertTrue(waitFor(() -> app.getString(R.string.dialog_message_drm_error).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(player(view).isPlaying());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}
