/*
 * Exercises the download flow end to end, with a TestServer standing in for the app-info and
 * school servers. A link opened in DownloadRequestActivity makes the app fetch a lecture list,
 * queue its lectures and download each into ContentsDatabase2 while MainActivity shows the queue.
 * Tests answer the confirmation dialogs and slow the server to catch a download part way through.
 * They then read the database, the files on disk, the server's request log, the notifications and
 * DownloadManager6's static active download. Each lecture body is a distinct byte fill, so a
 * stored file can be matched to its lecture.
 */
package kr.ac.obrovik.player.fragments;

import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.answer;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.dialogMessage;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.ac.obrovik.player.AppTestSupport;
import kr.ac.obrovik.player.DownloadRequestActivity;
import kr.ac.obrovik.player.MainActivity;
import kr.ac.obrovik.player.R;
import kr.ixtevio.lib.zoneplayer.TestServer;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

@RunWith(RobolectricTestRunner.class)
public class DownloadManager6Test {

    /**
     * 256 KiB, that is 262144 bytes, per lecture; the pause check expects the partial file to be
     * strictly shorter than this.
     */
    private static final int SIZE = 256 * 1024;
    private AppTestSupport system;
    private TestServer server;
    private ContentsDatabase2 db;
    private final byte[] lecture1 = new byte[SIZE];
    private final byte[] lecture2 = new byte[SIZE];

    @Before
    public void setUp() throws Exception {
        system = new AppTestSupport();
        db = ContentsDatabase2.getInstance(system.app);
        // All ones for L1 and all twos for L2, so comparing bytes tells which lecture a file
        // holds.
        Arrays.fill(lecture1, (byte) 1);
        Arrays.fill(lecture2, (byte) 2);
        serve(18080);
    }

    /**
     * The school's server on that port (18080 is the app-info server's): app info, the lecture
     * list of the link and the lectures.
     */
    private void serve(int port) throws Exception {
        server = new TestServer(port)
                .on("/appInfo/KHCU/appInfo.json", "{\"android\":{\"version\":\"1.1.2\",\"updateURL\":\"u\"}}")
                .on("/l1.mp4", lecture1).on("/l2.mp4", lecture2);
        // The list is registered in a second statement because content() builds each down-url from
        // server.url, which needs server already assigned.
        server.on("/list.json", "{\"site-id\":\"102\",\"user-id\":\"kim\",\"site-name\":\"school\",\"contents\":["
                        + content("L1", "l1.mp4") + "," + content("L2", "l2.mp4") + "]}");
    }

    @After
    public void tearDown() {
        system.close();
        server.close();
    }

    private String content(String lecture, String file) {
        // Builds one list entry. Every value is a string, including is-cert and cert-end-time, the
        // course name is sent percent-encoded, and down-url points at this server's copy of the
        // file.
        return "{\"file-name\":\"" + file + "\",\"is-cert\":\"1\",\"cert-end-time\":\"1900000000\",\"course-id\":\"C1\","
                + "\"course-name\":\"%ED%95%9C%EA%B5%AD%EC%82%AC\",\"teacher-name\":\"Lee\",\"lecture-id\":\"" + lecture + "\","
                + "\"lecture-name\":\"" + lecture + "\",\"down-url\":\"" + server.url("/" + file) + "\"}";
    }

    private MainActivity openLink() throws Exception {
        // The link carries the list URL, encoded, as its info-url together with data=token, which
        // the first test later finds forwarded in the list request.
        system.start(DownloadRequestActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("khcu-player://download?info-url="
                + URLEncoder.encode(server.url("/list.json"), "UTF-8") + "&data=token")));
        // The request screen passes on to MainActivity with the download-working link, and the
        // assertion checks that link before the cast.
        Activity main = system.startRequested();
        assertEquals("khcu-player://download-working", main.getIntent().getDataString());
        return (MainActivity) main;
    }

    private static ViewGroup row(MainActivity main, int index) {
        // Gives null when the queue has no row at that index, which the delete step waits for.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.layout_download)).getChildAt(index);
    }

    private List<String> downloadedLectures() {
        List<String> lectures = new ArrayList<>();
        // Lecture ids of the finished files of course C1 in site 102, in the order the database
        // returns them.
        db.getFileInfoByCourseID("102", "", "C1").forEach(file -> lectures.add(file.lectureID));
        return lectures;
    }

    @Test
    public void downloadLinkQueuesTheLecturesAndDownloadsEachIntoTheBox() throws Exception {
        MainActivity main = openLink();

        // The expected summary message is matched exactly as text.
        assertTrue(waitFor(() -> "2개 중 2개의 강의가 다운로드 목록에 추가되었습니다.".equals(dialogMessage())));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> downloadedLectures().size() == 2));

        // The list request carries the link's data and a device-info parameter.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/list.json?") && r.contains("data=token") && r.contains("device-info=")));
        // The second finished file row holds exactly lecture2's bytes.
        assertArrayEquals(lecture2, Files.readAllBytes(new File(db.getFileInfoByCourseID("102", "", "C1").get(1).filePath).toPath()));
        assertEquals("한국사", db.getCourseInfoDataBySiteID("102").get(0).courseName);
        // When everything is done, the queue table is empty and the download screen has no rows.
        assertTrue(waitFor(() -> db.getDownloadReqInfo().isEmpty() && ((ViewGroup) main.findViewById(R.id.layout_download)).getChildCount() == 0));
    }

    @Test
    public void lecturesAreQueuedAndDownloadedWhenTheAppInfoServerIsDown() throws Exception {
        // Closing the server on 18080 and serving again on port 0 moves the list and lectures to
        // the port server.url reports, while nothing answers app info on 18080; queueing is still
        // expected to go ahead.
        server.close();
        serve(0);
        openLink();

        assertTrue(waitFor(() -> "2개 중 2개의 강의가 다운로드 목록에 추가되었습니다.".equals(dialogMessage())));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> downloadedLectures().size() == 2));
    }

    @Test
    public void leavingWhileTheLinkIsReadStillDownloadsTheLectures() throws Exception {
        // Off: Robolectric builds a notification from the screen's null intent, which a device refuses.
        kr.ixtevio.lib.zoneplayer.util.ConfigurationManager.setUseDownloadNotification(system.app, false);
        // Each response is held back for a second, so the list is still being read when the box is
        // opened.
        server.slowMs = 1000;
        MainActivity main = openLink();
        main.switchFragment(MainActivity.ID_BOX_COURSE, null);
        // Once the list request has reached the server, responses go at full speed again.
        assertTrue(waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("/list.json"))));
        server.slowMs = 0;

        assertTrue(waitFor(() -> downloadedLectures().size() == 2));
    }

    @Test
    public void olderAppIsOfferedTheUpdateAndMayGoOn() throws Exception {
        server.on("/appInfo/KHCU/appInfo.json", "{\"android\":{\"version\":\"1.2.0\",\"updateURL\":\"u\"}}");
        openLink();

        assertTrue(waitFor(() -> system.app.getString(R.string.dialog_message_update).equals(dialogMessage())));
        answer(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(waitFor(() -> "2개 중 2개의 강의가 다운로드 목록에 추가되었습니다.".equals(dialogMessage())));
    }

    @Test
    public void lecturesAlreadyQueuedAreCountedAsDuplicates() throws Exception {
        // L1 of C1 is queued before the link is opened, so of the link's two lectures one is
        // expected to count as a duplicate.
        ZoneDownloadReqData queued = new ZoneDownloadReqData();
        queued.siteID = "102";
        queued.courseID = "C1";
        queued.lectureID = "L1";
        queued.downloadResult = 2;
        db.addDownloadReqInfo(queued, 1, 0, 1L);
        // Resets Robolectric's fake file-system sizes; after the duplicate dialog the test expects
        // the storage dialog.
        ShadowStatFs.reset();

        openLink();

        assertTrue(waitFor(() -> "2개 중 1개의 강의가 추가되었습니다. (중복 1개)".equals(dialogMessage())));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> system.app.getString(R.string.dialog_message_storage).equals(dialogMessage())));
        // The queue holds the earlier L1 entry plus the newly added L2, two rows.
        assertEquals(2, db.getDownloadReqInfoCount());
    }

    @Test
    public void rowsPauseResumeRefuseASecondDownloadAndDelete() throws Exception {
        // Each response is held back half a second, so the first lecture is still downloading when
        // the rows are clicked.
        server.slowMs = 500;
        MainActivity main = openLink();
        assertTrue(waitFor(() -> dialogMessage() != null));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Waits until some bytes of the first lecture have arrived; a running download shows one
        // notification.
        assertTrue(waitFor(() -> DownloadManager6.mActiveDownload != null && DownloadManager6.mActiveDownload.DOWNLOAD_REQ_DATA.downloadSize > 0));
        NotificationManager notifications = (NotificationManager) system.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        // Row 1 is the second lecture, still queued; asking to start it while row 0 runs brings
        // the running dialog.
        row(main, 1).findViewById(R.id.iv_pause_resume).performClick();
        assertTrue(waitFor(() -> system.app.getString(R.string.dialog_message_running).equals(dialogMessage())));
        answer(DialogInterface.BUTTON_POSITIVE);

        ZoneDownloadReqData first = DownloadManager6.mActiveDownload.DOWNLOAD_REQ_DATA;
        kr.ixtevio.lib.zoneplayer.PlayerTestSupport.idle(4_100);
        row(main, 0).findViewById(R.id.iv_pause_resume).performClick();
        // Pausing sets the first entry's downloadResult to 2, the same value the tests give queued
        // entries, and removes the notification while the partial file stays on disk.
        assertTrue(waitFor(() -> first.downloadResult == 2));
        assertTrue(waitFor(() -> shadowOf(notifications).size() == 0));
        long paused = new File(first.filePath).length();
        assertTrue(paused > 0 && paused < SIZE);

        // A long press on row 1 asks to delete it; after confirming, one queue row is left.
        row(main, 1).performLongClick();
        assertTrue(waitFor(() -> system.app.getString(R.string.dialog_message_delete_download).equals(dialogMessage())));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> db.getDownloadReqInfoCount() == 1 && row(main, 1) == null));

        server.slowMs = 0;
        kr.ixtevio.lib.zoneplayer.PlayerTestSupport.idle(4_100);
        row(main, 0).findViewById(R.id.iv_pause_resume).performClick();
        assertTrue(waitFor(() -> downloadedLectures().contains("L1")));
        // The resumed request asks for bytes from the paused length on, as "/l1.mp4 bytes=N-" for
        // N bytes already written, and the finished file still equals lecture1 exactly.
        assertTrue(server.requests.contains("/l1.mp4 bytes=" + paused + "-"));
        assertArrayEquals(lecture1, Files.readAllBytes(new File(first.filePath).toPath()));
        assertTrue(waitFor(() -> db.getDownloadReqInfoCount() == 0));
        // L2 was deleted before it downloaded, so L1 is the only finished lecture.
        assertEquals(List.of("L1"), downloadedLectures());
    }

    @Test
    public void leavingTheScreenKeepsTheQueueInScreenOrder() throws Exception {
        // Inserts entries 7, 3 and 5 in that order, with a second argument of 10 - id, that is 3,
        // 7 and 5.
        for (int id : new int[]{7, 3, 5}) {
            ZoneDownloadReqData item = new ZoneDownloadReqData();
            item.siteID = "102";
            item.lectureID = "L" + id;
            item.downloadResult = 2;
            db.addDownloadReqInfo(item, id, 10 - id, id);
        }
        // Opening the download-working link directly shows the stored queue without reading a
        // list.
        MainActivity main = system.start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("khcu-player://download-working?data=blank")));
        assertTrue(waitFor(() -> ((ViewGroup) main.findViewById(R.id.layout_download)).getChildCount() == 3));

        main.switchFragment(MainActivity.ID_BOX_COURSE, null);
        // The result of this wait is not asserted; the checks below read the database after
        // leaving.
        waitFor(() -> main.findViewById(R.id.layout_download) == null);

        List<Integer> ids = new ArrayList<>();
        db.getDownloadReqInfo().forEach(item -> ids.add(item.downloadID));
        // After leaving, the stored order is 7, 5, 3, which follows the second argument ascending
        // rather than the insertion order, and 7 is reported as the last index.
        assertEquals(List.of(7, 5, 3), ids);
        assertEquals(7, db.getLastIndexDownloadReq());
    }
}
