/*
 * Robolectric tests of the app's main flow against a local test server on port 18080. They cover
 * the splash and intro screens through the version check, the store prompt, resending saved study
 * reports and denied permissions, the bottom bar and first-run tour, the home web view and its
 * links, push registration, course links, the settings switches, and Back on the course list. Each
 * test gets a fresh AppTestSupport and server in setUp and closes both in tearDown.
 */
package kr.ac.obrovik.player;

import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.answer;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.dialogMessage;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import kr.ac.obrovik.player.utils.PreferenceUtil;
import kr.ac.obrovik.player.widgets.Util;
import kr.ixtevio.lib.zoneplayer.PlayerTestSupport;
import kr.ixtevio.lib.zoneplayer.TestServer;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.LMSProvider;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppTestSupport system;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // A new AppTestSupport clears the app's static state, so one test does not see another's
        // state.
        system = new AppTestSupport();
        // By default the version check replies with version 1.1.2; olderAppIsSentToTheStore
        // registers 1.2.0 for the same path instead.
        server = new TestServer(18080).on("/api/coden/updatecheck.asp", "{\"last-version\":\"1.1.2\",\"update-message\":\"새 기능\"}");
    }

    @After
    public void tearDown() {
        // The support is closed before the server, so activities and the download service stop
        // while the server can still answer.
        system.close();
        server.close();
    }

    private MainActivity main(String link) {
        // Sets the use-tap-target preference before starting.
        // bottomBarsSwitchScreensAndTheTourRunsOnce starts MainActivity without it and expects the
        // tour to appear.
        PreferenceUtil.getInstance(system.app).putBoolean("use-tap-target", true);
        return system.start(MainActivity.class, link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static WebView webView(MainActivity main) {
        return main.findViewById(R.id.web_view);
    }

    private int background(MainActivity main, int id) {
        // Expects the view's background to be a plain ColorDrawable.
        return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void iconStartGoesFromSplashThroughTheVersionCheckToTheHomePage() throws Exception {
        system.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // Splash asks for Intro, and Intro then asks for Main. Each startRequested waits for the
        // next request and builds that activity.
        assertEquals(IntroActivity.class, system.startRequested().getClass());
        MainActivity main = (MainActivity) system.startRequested();

        // The version check is a GET with device=android.
        assertTrue(server.requests.stream().anyMatch(r -> r.equals("/api/coden/updatecheck.asp?device=android")));
        assertTrue(waitFor(() -> webView(main) != null));
        assertEquals(system.app.getString(R.string.url_home), shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void olderAppIsSentToTheStore() throws Exception {
        // With 1.2.0 reported, Intro shows the update message in a dialog.
        server.on("/api/coden/updatecheck.asp", "{\"last-version\":\"1.2.0\",\"update-message\":\"새 기능\"}");
        system.start(IntroActivity.class, new Intent());

        assertTrue(waitFor(() -> "새 기능".equals(dialogMessage())));
        answer(DialogInterface.BUTTON_POSITIVE);

        // The positive button opens the store URL followed by the package name.
        Intent store = shadowOf(system.app).getNextStartedActivity();
        assertEquals(system.app.getString(R.string.url_play_store) + system.app.getPackageName(), store.getDataString());
    }

    @Test
    public void deniedPermissionsAreToldAndSavedStudyReportsAreResent() throws Exception {
        // /lms answers OK and /busy answers error.
        server.on("/lms", "OK").on("/busy", "error");
        // Saves three study reports with empty, /busy and /lms URLs, each with play mode end and
        // site 102.
        for (String url : new String[]{"", server.url("/busy"), server.url("/lms")}) {
            LMSDTO dto = new LMSDTO();
            dto.setLmsUrl(url);
            dto.setPlayMode("end");
            dto.setSiteId("102");
            LMSDBHelper.with(system.app).insert(dto);
        }
        MainActivity main = main(null);

        assertTrue(waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("/lms?") && r.contains("mode=end"))));
        List<LMSDTO> left = new ArrayList<>();
        // Polls the provider until two reports remain; the one sent to /lms is gone, and the
        // second one left is /busy.
        assertTrue(waitFor(() -> {
            left.clear();
            new LMSProvider(system.app).get(null, left::addAll);
            return left.size() == 2;
        }));
        assertEquals(server.url("/busy"), left.get(1).getLmsUrl());

        // MainActivity asks for a permission screen, which is built here.
        android.app.Activity permissions = system.startRequested();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        // Denies every requested permission.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // A denial shows the permission alert. Its negative button leads to a toast starting with
        // the need message, and the main screen stays open.
        assertTrue(waitFor(() -> system.app.getString(R.string.message_permission_alert).equals(dialogMessage())));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(system.app.getString(R.string.message_permission_need))));
        assertFalse(main.isFinishing());
    }

    /**
     * The user taps the first-run tour's highlighted target.
     */
    private static void tapTour(MainActivity main) {
        // The tour is the last child added to the decor view.
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        TapTargetView tour = (TapTargetView) decor.getChildAt(decor.getChildCount() - 1);
        PlayerTestSupport.<TapTargetView.Listener>field(tour, "listener").onTargetClick(tour);
    }

    @Test
    public void bottomBarsSwitchScreensAndTheTourRunsOnce() {
        MainActivity main = system.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The tour sequence is created after the screen starts, so the test waits for it.
        assertTrue(waitFor(() -> main.tapTargetSequence != null));
        // Back while the tour is showing does not close the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        tapTour(main);
        tapTour(main);
        // Two taps end the sequence, after which tapTargetSequence is null.
        assertNull(main.tapTargetSequence);

        main.findViewById(R.id.iv_box).performClick();
        // The box screen shows the download button and hides refresh, which only the home screen
        // has.
        assertTrue(waitFor(() -> main.findViewById(R.id.iv_download) != null && main.findViewById(R.id.iv_refresh) == null));
        // The selected tab's background is gray_900.
        assertEquals(ContextCompat.getColor(main, R.color.gray_900), background(main, R.id.iv_box));
        main.findViewById(R.id.iv_settings).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.sw_data_network) != null));
        assertEquals(ContextCompat.getColor(main, R.color.gray_900), background(main, R.id.iv_settings));
        main.findViewById(R.id.iv_download).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.layout_download) != null));
        main.findViewById(R.id.iv_box).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.rv_course) != null));
        main.findViewById(R.id.iv_home).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.iv_refresh) != null && webView(main) != null));
        assertEquals(system.app.getString(R.string.url_home), shadowOf(webView(main)).getLastLoadedUrl());
        // Returning home does not start the tour again.
        assertNull(main.tapTargetSequence);
    }

    @Test
    public void homePageBackRefreshAndLinksHandedToAndroid() {
        // The web-url link loads the address that follows "?".
        MainActivity main = main("khcu-player://web-url?http://127.0.0.1:18080/notice.html");
        assertTrue(waitFor(() -> webView(main) != null));
        assertEquals("http://127.0.0.1:18080/notice.html", shadowOf(webView(main)).getLastLoadedUrl());

        main.findViewById(R.id.iv_refresh).performClick();
        // Refresh reloads the page once. Back calls goBack once after the web view reports that it
        // can go back.
        assertEquals(1, shadowOf(webView(main)).getReloadInvocations());
        shadowOf(webView(main)).setCanGoBack(true);
        main.findViewById(R.id.iv_back).performClick();
        assertEquals(1, shadowOf(webView(main)).getGoBackInvocations());
        main.findViewById(R.id.iv_home).performClick();
        assertTrue(waitFor(() -> system.app.getString(R.string.url_home).equals(shadowOf(webView(main)).getLastLoadedUrl())));

        WebView web = webView(main);
        // http links stay in the web view (false). khcu-player links are taken over (true) and
        // sent on as a started activity intent.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/a.html"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "khcu-player://badge-count?count=3"));
        Intent badge = shadowOf(system.app).getNextStartedActivity();
        assertEquals("khcu-player://badge-count?count=3", badge.getDataString());

        // Handing the badge link back to MainActivity sends a badge broadcast with count 3 and
        // SplashActivity's class name.
        main.onNewIntent(badge);
        Intent broadcast = shadowOf(system.app).getBroadcastIntents().get(shadowOf(system.app).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", broadcast.getAction());
        assertEquals(3, broadcast.getIntExtra("badge_count", 0));
        assertEquals(system.app.getPackageName() + ".SplashActivity", broadcast.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void pushRegistrationStoresTheUserAndSendsTheKey() {
        MainActivity main = main("khcu-player://push-registration?userid=kim");

        // The user id is stored before the start returns; the welcome toast and the registration
        // request come later.
        assertEquals("kim", PreferenceUtil.getInstance(system.app).getString("user-id", null));
        assertTrue(waitFor(() -> "kim님 환영합니다.".equals(ShadowToast.getTextOfLatestToast())));
        // The registration request carries the user id, the OS and use=0.
        assertTrue(waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("/api/push/registration?") && r.contains("userId=kim")
                && r.contains("deviceOs=android") && r.contains("use=0"))));
        assertNotNull(webView(main));
    }

    @Test
    public void courseLinkOpensTheBoxOrToastsForAMissingCourse() {
        // Only course C1 of site 102 is stored, so C9 has no course data.
        CourseInfoData course = new CourseInfoData();
        course.siteID = "102";
        course.courseID = "C1";
        ContentsDatabase2.getInstance(system.app).addCourseInfo(course);

        MainActivity missing = main("khcu-player://courselist?site-id=102&course-id=C9");
        assertTrue(waitFor(() -> system.app.getString(R.string.message_no_course_data).equals(ShadowToast.getTextOfLatestToast())));
        // A missing course shows a toast and the screen stays on the home web view.
        assertNotNull(webView(missing));

        MainActivity found = main("khcu-player://courselist?site-id=102&course-id=C1");
        // A stored course opens the course list in the box.
        assertTrue(waitFor(() -> found.findViewById(R.id.rv_course) != null));
    }

    @Test
    public void settingsChangeWhatDownloadsAndThePlayerRead() {
        MainActivity main = main(null);
        // Switches to settings directly, without the bottom bar.
        main.switchFragment(MainActivity.ID_SETTINGS, null);
        assertTrue(waitFor(() -> main.findViewById(R.id.sw_data_network) != null));

        ((CompoundButton) main.findViewById(R.id.sw_data_network)).setChecked(true);
        ((CompoundButton) main.findViewById(R.id.sw_download_notification)).setChecked(false);
        ((CompoundButton) main.findViewById(R.id.sw_play_end_alert)).setChecked(false);
        ((CompoundButton) main.findViewById(R.id.sw_window_player)).setChecked(true);

        // Each switch writes its value through to ConfigurationManager at once.
        assertTrue(ConfigurationManager.getAllowDataNetwork(system.app));
        assertFalse(ConfigurationManager.getUseDownloadNotification(system.app));
        assertFalse(ConfigurationManager.getPlayEndAlert(system.app));
        assertTrue(ConfigurationManager.getWindowPlayer(system.app));
        // Turning on the window player asks for the overlay permission with
        // startActivityForResult.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // The external SD card switch stays hidden.
        assertEquals(android.view.View.GONE, main.findViewById(R.id.sw_ext_sdcard).getVisibility());

        // Back from settings goes to the course list.
        main.onBackPressed();
        assertTrue(waitFor(() -> main.findViewById(R.id.rv_course) != null));
    }

    @Test
    public void backOnTheCourseListAsksBeforeClosing() {
        MainActivity main = main(null);
        main.switchFragment(MainActivity.ID_BOX_COURSE, null);
        assertTrue(waitFor(() -> main.findViewById(R.id.rv_course) != null));

        // The first Back on the course list shows a snackbar and does not close the activity.
        main.onBackPressed();
        assertTrue(waitFor(Util::isSnack));
        assertFalse(main.isFinishing());
        // A second Back while the snackbar is showing hides it.
        main.onBackPressed();
        assertFalse(Util.isSnack());
        main.onBackPressed();
        assertTrue(waitFor(Util::isSnack));
        assertTrue(waitFor(() -> main.findViewById(com.google.android.material.R.id.snackbar_action) != null));
        // Only the snackbar's action button closes the activity.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(main.isFinishing());
    }
}
