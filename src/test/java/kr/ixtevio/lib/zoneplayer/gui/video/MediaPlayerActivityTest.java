/*
 * Drives MediaPlayerActivity end to end under Robolectric, with its play data, subtitle,
 * study-progress and DRM endpoints served by a TestServer. Each test builds a player link or a
 * download-play link and starts the activity through start. start waits until the activity is
 * playing, finishing or showing a dialog. The test then works the on-screen controls, private
 * fields reached through PlayerTestSupport.field, or inner timer tasks run by hand. Each
 * controller made by start is kept in started so tearDown can take it down before the server
 * closes.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.answer;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.dialog;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.dialogMessage;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.field;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.idle;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.CustomPlayer;
import kr.ixtevio.lib.zoneplayer.PlayerTestSupport;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.TestServer;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.LMSProvider;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private final List<org.robolectric.android.controller.ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // 120_000 fits the duration-time=120 that the progress report test expects.
        PlayerTestSupport.device(120_000);
    }

    @After
    public void tearDown() {
        for (org.robolectric.android.controller.ActivityController<?> controller : started) {
            try {
                // Taking each activity through pause, stop and destroy runs its closing steps
                // while the server is still up.
                controller.pause().stop().destroy();
            } catch (NullPointerException e) {
                // the shadow MediaPlayer has no duration for a player that never got a source
            }
        }
        server.close();
    }

    /**
     * extra is pasted inside the object, so it must start with a comma. With no default-mrl, the
     * first source, low.mp4, is the one expected to play.
     */
    private String play(String extra) {
        return "{\"site-id\":\"102\",\"user-id\":\"kim\",\"play-title\":\"1강 한국사\",\"lms-url\":\"" + server.url("/lms") + "\","
                + "\"mrls\":[{\"url\":\"http://h/low.mp4\",\"title\":\"저화질\"},{\"url\":\"http://h/high.mp4\",\"title\":\"고화질\"}]"
                + extra + "}";
    }

    private Intent link(String json) throws Exception {
        // Each call replaces the body at /play.json, so the latest link decides what a later fetch
        // of that path returns.
        server.on("/play.json", json);
        return new Intent(Intent.ACTION_VIEW, Uri.parse("khcu-player://player?info-url="
                + URLEncoder.encode(server.url("/play.json"), "UTF-8") + "&data=1")).setPackage(app.getPackageName());
    }

    private MediaPlayerActivity start(Intent intent) {
        // setClass sends the intent straight to MediaPlayerActivity, and setup takes the activity
        // through create, start and resume.
        org.robolectric.android.controller.ActivityController<MediaPlayerActivity> controller =
                Robolectric.buildActivity(MediaPlayerActivity.class, intent.setClass(app, MediaPlayerActivity.class)).setup();
        started.add(controller);
        MediaPlayerActivity activity = controller.get();
        // player may still be null when polling starts, so it is checked before isPlaying.
        assertTrue(waitFor(() -> activity.isFinishing() || dialog() != null || (player(activity) != null && player(activity).isPlaying())));
        return activity;
    }

    private static MediaPlayer player(MediaPlayerActivity activity) {
        return field(activity, "player");
    }

    /**
     * Opens the more menu and picks one of its rows; waits for the dialog that the row opens.
     */
    private static void more(MediaPlayerActivity activity, int row) {
        activity.findViewById(R.id.player_more).performClick();
        // The more menu is a PopupWindow held in mPwMoreMenu, and its rows are found in its
        // content view.
        PopupWindow menu = field(activity, "mPwMoreMenu");
        menu.getContentView().findViewById(row).performClick();
        assertTrue(waitFor(() -> dialog() != null));
    }

    private static void pick(int position) {
        shadowOf(dialog().getListView()).performItemClick(position);
        // Idling the main looper lets the item click's handling run before the caller checks the
        // result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void skipTime(MediaPlayerActivity activity, String seconds) {
        // The seconds are typed into the dialog's platform android.R.id.edit field and confirmed
        // with its positive button.
        more(activity, R.id.layout_skip_setting);
        ((TextView) dialog().findViewById(android.R.id.edit)).setText(seconds);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static String text(MediaPlayerActivity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    @Test
    public void lectureFromAPlayerLinkPlaysThroughTheEntryActivity() throws Exception {
        Intent link = link(play(""));
        // The entry activity is expected to start MediaPlayerActivity rather than play itself.
        // Robolectric only records that start, so the recorded intent is launched by hand below.
        Robolectric.buildActivity(CustomPlayer.class, link).setup();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());

        MediaPlayerActivity activity = start(started);

        assertEquals(DataSource.toDataSource("http://h/low.mp4"), shadowOf(player(activity)).getDataSource());
        assertTrue(waitFor(() -> text(activity, R.id.player_title).equals("1강 한국사")));
    }

    @Test
    public void resumePromptContinuesAtTheSavedPosition() throws Exception {
        // A play-cur-time of 40 seconds shows up in the resume prompt as 00:40, and agreeing seeks
        // to at least 40000 ms.
        MediaPlayerActivity activity = start(link(play(",\"play-cur-time\":\"40\"")));

        assertTrue(dialogMessage(), dialogMessage().contains("00:40"));
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(waitFor(() -> player(activity).isPlaying() && player(activity).getCurrentPosition() >= 40_000));
    }

    @Test
    public void playPauseAndSkipsByTheSkipTime() throws Exception {
        MediaPlayerActivity activity = start(link(play("")));
        MediaPlayer player = player(activity);

        activity.findViewById(R.id.player_play).performClick();
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.player_play).performClick();
        assertTrue(player.isPlaying());

        int before = player.getCurrentPosition();
        // With no skip time set, one fast-forward moves at least 10 seconds. Rewind then brings
        // the position back below that mark.
        activity.findViewById(R.id.player_fast_forward).performClick();
        assertTrue(waitFor(() -> player.getCurrentPosition() >= before + 10_000));
        activity.findViewById(R.id.player_fast_rewind).performClick();
        assertTrue(waitFor(() -> player.getCurrentPosition() < before + 10_000));
    }

    @Test
    public void forwardSeeksStopAtTheFurthestWatchedPointAndNearTheEnd() throws Exception {
        // progress-time 5 marks five seconds as the furthest watched point. A 10-second forward
        // jump is expected to stop between 5000 and 6000 ms and show a toast.
        MediaPlayerActivity activity = start(link(play(",\"progress-time\":\"5\"")));

        activity.findViewById(R.id.player_fast_forward).performClick();
        assertTrue(waitFor(() -> player(activity).getCurrentPosition() >= 5_000));
        assertTrue(player(activity).getCurrentPosition() < 6_000);
        assertEquals(app.getString(R.string.toast_cannot_over_max_time), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatSectionLoopsBackToItsStart() throws Exception {
        MediaPlayerActivity activity = start(link(play("")));
        MediaPlayer player = player(activity);

        // The first press stores the current position in mRepeatStart. A press one second later is
        // refused as too short, and a press five seconds later closes the section and sets
        // mRepeatMode.
        activity.findViewById(R.id.player_repeat).performClick();
        long start = field(activity, "mRepeatStart");
        player.seekTo((int) start + 1_000);
        assertTrue(waitFor(() -> player.getCurrentPosition() >= start + 1_000));
        activity.findViewById(R.id.player_repeat).performClick();
        assertEquals(app.getString(R.string.toast_too_short_repeat), ShadowToast.getTextOfLatestToast());
        player.seekTo((int) start + 5_000);
        assertTrue(waitFor(() -> player.getCurrentPosition() >= start + 5_000));
        activity.findViewById(R.id.player_repeat).performClick();
        assertTrue(field(activity, "mRepeatMode"));

        // Seeking half a second past the section's end is expected to send playback back below
        // start + 5000.
        player.seekTo((int) start + 5_500);
        assertTrue(waitFor(() -> player.getCurrentPosition() >= start + 5_500));
        assertTrue(waitFor(() -> player.getCurrentPosition() < start + 5_000));
    }

    @Test
    public void subtitlesFollowThePlaybackTimeAndCanBeSwitchedOff() throws Exception {
        // Two SAMI cues, at 0 and 3000 ms, so a seek to 4000 ms should show the second one.
        server.on("/ko.smi", "<SAMI><BODY><SYNC Start=0><P Class=KRCC>첫 줄<SYNC Start=3000><P Class=KRCC>둘째 줄</BODY></SAMI>");
        MediaPlayerActivity activity = start(link(play(",\"subtitles-list\":[{\"subtitles-title\":\"한국어\",\"subtitles-url\":\""
                + server.url("/ko.smi") + "\"}]")));

        assertTrue(waitFor(() -> text(activity, R.id.subtitles_view).equals("첫 줄")));
        player(activity).seekTo(4_000);
        assertTrue(waitFor(() -> text(activity, R.id.subtitles_view).equals("둘째 줄")));

        // Unchecking the switch in the mPwSubtitles popup hides the subtitle view.
        PopupWindow subtitles = field(activity, "mPwSubtitles");
        ((android.widget.Switch) subtitles.getContentView().findViewById(R.id.sw_subtitles_on_off)).setChecked(false);
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.subtitles_view).getVisibility());
    }

    @Test
    public void bookmarksOfADownloadedLectureAreKeptInTheDatabase() throws Exception {
        // file-id 7 ties this play to database row 7, and a file URL replaces the first source.
        String json = play(",\"file-id\":\"7\"").replace("http://h/low.mp4", "file:///data/l1.mp4");
        MediaPlayerActivity activity = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("khcu-player://download-play?" + URLEncoder.encode(json, "UTF-8"))));
        ContentsDatabase2 db = ContentsDatabase2.getInstance(app);
        kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData file = new kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData();
        file.siteID = "102";
        file.courseID = "C1";
        // Rows are added until the returned id reaches 7, which relies on ids counting up from 1.
        // This gives the bookmarks a row to be stored against.
        while (db.addFileInfo(file) < 7) {
            // file rows 1 to 7
        }

        player(activity).seekTo(12_000);
        assertTrue(waitFor(() -> player(activity).getCurrentPosition() >= 12_000));
        // A bookmark at 12 s is stored as the whole seconds "12". A second press at the same place
        // is refused with the already-bookmarked toast.
        activity.findViewById(R.id.player_bookmark).performClick();
        assertEquals(app.getString(R.string.toast_message_add_bookmark), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.player_bookmark).performClick();
        assertEquals(app.getString(R.string.toast_message_already_bookmark), ShadowToast.getTextOfLatestToast());
        assertEquals("12", bookmarksOfFile(db, 7).get(0));

        activity.findViewById(R.id.player_bookmark_list).performClick();
        PopupWindow list = field(activity, "mPwBookmark");
        android.widget.ListView rows = list.getContentView().findViewById(R.id.list_bookmark);
        // The row is built straight from the list adapter. Clicking its second child is expected
        // to leave the file with no bookmarks.
        android.view.ViewGroup row = (android.view.ViewGroup) rows.getAdapter().getView(0, null, rows);
        row.getChildAt(1).performClick();
        assertTrue(bookmarksOfFile(db, 7).isEmpty());
    }

    /**
     * Reads every file of site 102 and course C1, passing an empty middle argument, and collects
     * the bookmark start times of the file with the given id.
     */
    private static List<String> bookmarksOfFile(ContentsDatabase2 db, int fileID) {
        List<String> times = new ArrayList<>();
        for (kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData file : db.getFileInfoByCourseID("102", "", "C1")) {
            if (file.fileID == fileID) {
                file.arrayListBookmark.forEach(b -> times.add(b.startTime));
            }
        }
        return times;
    }

    @Test
    public void studyProgressIsReportedAndKeptWhileOffline() throws Exception {
        MediaPlayerActivity activity = start(link(play(",\"lms-time\":\"10\",\"ext-info\":\"k=1\"")));
        // The /lms answer can be set after start because the report task is only run by hand
        // below.
        server.on("/lms", "1");

        // Running the inner task directly sends one report now instead of waiting for the timer.
        activity.new LMSTimerTask2().run();
        String report = server.requests.stream().filter(r -> r.startsWith("/lms?")).findFirst().orElse("");
        // The quality title is percent-encoded in the logged query, so it is decoded before the
        // check.
        assertTrue(report, report.contains("mode=play") && report.contains("site-id=102") && report.contains("user-id=kim")
                && report.contains("duration-time=120") && URLDecoder.decode(report, "UTF-8").contains("video-quality=저화질"));

        String json = play("").replace("http://h/low.mp4", "file:///data/l1.mp4");
        MediaPlayerActivity offline = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("khcu-player://download-play?" + URLEncoder.encode(json, "UTF-8"))));
        // With no active network, the report is expected to be saved through LMSProvider with its
        // URL instead of being sent. The count of one shows that the earlier online report was not
        // saved.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        offline.new LMSTimerTask2().run();
        List<LMSDTO> saved = new ArrayList<>();
        new LMSProvider(app).get(null, saved::addAll);
        assertEquals(1, saved.size());
        assertEquals(server.url("/lms"), saved.get(0).getLmsUrl());
    }

    @Test
    public void drmRefusalAndCaptureProgramsStopPlay() throws Exception {
        // A 500 answer whose page is just 0 must not count as a DRM refusal.
        server.fail("/drm", 500, "0");
        MediaPlayerActivity activity = start(link(play(",\"drm-url\":\"" + server.url("/drm") + "\",\"drm-time\":\"10\"")));

        // DRMTimerTask is a private inner class. Its first declared constructor takes the
        // enclosing activity, which newInstance passes in.
        java.lang.reflect.Constructor<?> drm = Class.forName(MediaPlayerActivity.class.getName() + "$DRMTimerTask").getDeclaredConstructors()[0];
        drm.setAccessible(true);
        ((Runnable) drm.newInstance(activity)).run();
        idle(500);
        assertNull("an error page is no refusal", dialog());
        assertTrue(player(activity).isPlaying());

        // on clears the 500, so this JSON refusal arrives with status 200. Its message is expected
        // in a dialog, and playback stops.
        server.on("/drm", "{\"code\":\"0\",\"message\":\"다른 기기에서 재생 중입니다.\"}");
        ((Runnable) drm.newInstance(activity)).run();
        assertTrue(waitFor(() -> "다른 기기에서 재생 중입니다.".equals(dialogMessage())));
        assertFalse(player(activity).isPlaying());

        MediaPlayerActivity second = start(link(play("")));
        // A running process with this name stands for a screen-capture program. DetectCaptureTask,
        // run by hand, should raise the capture dialog, and confirming that dialog finishes the
        // activity.
        ActivityManager.RunningAppProcessInfo capture = new ActivityManager.RunningAppProcessInfo();
        capture.processName = "com.rsupport.mobizen";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(capture));
        java.lang.reflect.Constructor<?> detect = Class.forName(MediaPlayerActivity.class.getName() + "$DetectCaptureTask").getDeclaredConstructors()[0];
        detect.setAccessible(true);
        ((Runnable) detect.newInstance(second)).run();
        assertTrue(waitFor(() -> app.getString(R.string.dialog_message_detect_capture).equals(dialogMessage())));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(second.isFinishing());
    }

    @Test
    public void mobileDataAsksFirst() throws Exception {
        // On a mobile connection the activity asks before playing, so start returns on the dialog.
        // Declining finishes the activity.
        PlayerTestSupport.network(ConnectivityManager.TYPE_MOBILE);
        MediaPlayerActivity activity = start(link(play("")));

        assertEquals(app.getString(R.string.dialog_message_network), dialogMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void endOfPlayOffersTheNextLectureOnlyWhenThereIsOne() throws Exception {
        MediaPlayerActivity last = start(link(play("")));
        // Firing the completion listener stands in for reaching the end of the media.
        shadowOf(player(last)).invokeCompletionListener();
        assertTrue(waitFor(() -> app.getString(R.string.dialog_message_end_reached).equals(dialogMessage())));
        // Without next-data, the end dialog hides its positive button.
        assertEquals(android.view.View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        answer(DialogInterface.BUTTON_NEGATIVE);

        MediaPlayerActivity activity = start(link(play(",\"next-data\":\"2\"")));
        shadowOf(player(activity)).invokeCompletionListener();
        assertTrue(waitFor(() -> app.getString(R.string.dialog_message_end_reached).equals(dialogMessage())));
        assertEquals(app.getString(R.string.next), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);

        // next-data 2 becomes the data parameter of a new /play.json fetch, logged first in the
        // query.
        assertTrue(waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("/play.json?data=2&"))));
    }

    @Test
    public void videoQualityChangeKeepsThePosition() throws Exception {
        // The high-quality URL gets a space, which must reach the player encoded as %20 after row
        // 1 of the quality list is picked.
        MediaPlayerActivity activity = start(link(play("").replace("high.mp4", "high q.mp4")));
        player(activity).seekTo(30_000);
        assertTrue(waitFor(() -> player(activity).getCurrentPosition() >= 30_000));

        more(activity, R.id.layout_video_quality);
        pick(1);

        assertTrue(waitFor(() -> DataSource.toDataSource("http://h/high%20q.mp4").equals(shadowOf(player(activity)).getDataSource())));
        // The new source resumes at the 30 s reached before the switch.
        assertTrue(waitFor(() -> player(activity).getCurrentPosition() >= 30_000));
    }

    @Test
    public void quizLinkOpensInTheAppsWebScreen() throws Exception {
        // quiz-url is already encoded in the JSON. It is expected to be passed on as is after
        // web-url?, in an intent limited to this app's package.
        MediaPlayerActivity activity = start(link(play(",\"quiz-url\":\"http%3A%2F%2Fh%2Fquiz\"")));

        PopupWindow quiz = field(activity, "pwQuizGyoan");
        quiz.getContentView().findViewById(R.id.tv_quiz).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("khcu-player://web-url?http%3A%2F%2Fh%2Fquiz", started.getDataString());
        assertEquals(app.getPackageName(), started.getPackage());
    }

    @Test
    public void lockKeepsTheControlsAwayAndRatioCyclesTheSizes() throws Exception {
        MediaPlayerActivity activity = start(link(play("")));

        // While locked, the info line reads locked and the back press does not finish the
        // activity.
        activity.findViewById(R.id.player_lock).performClick();
        assertTrue(field(activity, "mLocked"));
        assertEquals(app.getString(R.string.locked), text(activity, R.id.player_info));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.player_lock).performClick();
        assertFalse(field(activity, "mLocked"));

        // One press of the ratio button moves mCurrentSize to 1 and names the fit-horizontal size.
        activity.findViewById(R.id.player_ratio).performClick();
        assertEquals(1, (int) field(activity, "mCurrentSize"));
        assertEquals(app.getString(R.string.surface_fit_horizontal), text(activity, R.id.player_info));
    }

    @Test
    public void skipTimeAndDecoderSettingsAreChecked() throws Exception {
        MediaPlayerActivity activity = start(link(play("")));

        // 3 and 61 fall outside the 5 to 60 second range and only draw a toast. 20 is stored, and
        // a forward jump then moves at least 20 seconds.
        skipTime(activity, "3");
        assertTrue(waitFor(() -> app.getString(R.string.value_5sec_over).equals(ShadowToast.getTextOfLatestToast())));
        skipTime(activity, "61");
        assertTrue(waitFor(() -> app.getString(R.string.value_60sec_under).equals(ShadowToast.getTextOfLatestToast())));
        skipTime(activity, "20");
        assertEquals(20, kr.ixtevio.lib.zoneplayer.util.ConfigurationManager.getFastSeekTime(app));
        int before = player(activity).getCurrentPosition();
        activity.findViewById(R.id.player_fast_forward).performClick();
        assertTrue(waitFor(() -> player(activity).getCurrentPosition() >= before + 20_000));

        more(activity, R.id.layout_decoder);
        // Picking row 1 of the decoder list stores decoder mode 1.
        pick(1);
        assertEquals(1, kr.ixtevio.lib.zoneplayer.util.ConfigurationManager.getDecoderMode(app));
    }

    @Test
    public void externalDisplayStopsPlay() throws Exception {
        MediaPlayerActivity activity = start(link(play("")));

        // An HDMI plug broadcast with state true should pause play and show the external display
        // dialog.
        app.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));

        assertTrue(waitFor(() -> app.getString(R.string.dialog_message_miracast_detect).equals(dialogMessage())));
        assertFalse(player(activity).isPlaying());
    }

    @Test
    public void closingSendsTheFinalReportAndKeepsTheDownloadedLecturesPlace() throws Exception {
        ContentsDatabase2 db = ContentsDatabase2.getInstance(app);
        kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData row = new kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData();
        row.siteID = "102";
        row.courseID = "C1";
        // addFileInfo returns the id of the new row, and the play data then names that id as its
        // file-id.
        int fileID = db.addFileInfo(row);
        // Each close report is answered with this refusal.
        server.on("/lms", "{\"code\":\"0\",\"message\":\"error 1001\"}");
        String json = play(",\"file-id\":\"" + fileID + "\",\"lms-time\":\"60\"").replace("http://h/low.mp4", "file:///data/l1.mp4");
        MediaPlayerActivity activity = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("khcu-player://download-play?" + URLEncoder.encode(json, "UTF-8"))));
        player(activity).seekTo(30_000);
        assertTrue(waitFor(() -> player(activity).getCurrentPosition() >= 30_000));

        activity.findViewById(R.id.player_finish).performClick();
        assertTrue(waitFor(() -> app.getString(R.string.dialog_message_finish).equals(dialogMessage())));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The controller is removed from started so tearDown does not destroy it twice. Destroying
        // it here runs the closing report path.
        started.remove(started.size() - 1).pause().stop().destroy();

        // a refusal, though its message holds a 1, is sent again
        assertTrue(waitFor(() -> server.requests.stream().filter(r -> r.startsWith("/lms?") && r.contains("mode=close")
                && r.contains("play-cur-time=30")).count() == 2));
        // The row added at the start should keep 30 as the place to resume from.
        assertTrue(waitFor(() -> "30".equals(db.getFileInfoByCourseID("102", "", "C1").get(0).playCurTime)));
    }
}
