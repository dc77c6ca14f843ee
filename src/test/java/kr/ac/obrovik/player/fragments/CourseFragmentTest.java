/*
 * Drives the course box screen of MainActivity under Robolectric against a real ContentsDatabase2.
 * setUp stores an expired course with one lecture and a current course with two, each lecture
 * backed by a small file on disk, then opens the box and waits for both rows. Tests call the
 * fragment's touch-helper callback directly to drag or swipe rows and answer dialogs through
 * PlayerTestSupport. They then check the stored course order, the lecture files on disk and the
 * intent that starts the player. Leaving for settings and coming back is how the tests check what
 * survives leaving the screen.
 */
package kr.ac.obrovik.player.fragments;

import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.answer;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.dialogMessage;
import static kr.ixtevio.lib.zoneplayer.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.ac.obrovik.player.AppTestSupport;
import kr.ac.obrovik.player.MainActivity;
import kr.ac.obrovik.player.R;
import kr.ac.obrovik.player.widgets.ItemTouchHelperExtension;
import kr.ixtevio.lib.zoneplayer.CustomPlayer;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

@RunWith(RobolectricTestRunner.class)
public class CourseFragmentTest {

    /**
     * Seconds in a day; course end times are epoch seconds, not milliseconds.
     */
    private static final long DAY = 86_400;
    private AppTestSupport system;
    private ContentsDatabase2 db;
    private MainActivity main;
    private final List<File> files = new ArrayList<>();
    /**
     * Ten days plus one hour ahead of now, in epoch seconds, for the current course; its period
     * row is expected to read D-10.
     */
    private final long endTime = System.currentTimeMillis() / 1000 + 10 * DAY + 3600;

    @Before
    public void setUp() throws Exception {
        system = new AppTestSupport();
        db = ContentsDatabase2.getInstance(system.app);
        // Ends three days before now, so this course counts as expired when its row is clicked.
        course("OLD", "지난 과목", System.currentTimeMillis() / 1000 - 3 * DAY, "L0");
        course("NEW", "한국사", endTime, "L1", "L2");
        kr.ac.obrovik.player.utils.PreferenceUtil.getInstance(system.app).putBoolean("use-tap-target", true);
        main = system.start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.iv_box).performClick();
        // setUp returns only once the list shows both stored courses, so every test starts with
        // row 0 as the expired course and row 1 as the current one.
        assertTrue(waitFor(() -> recycler() != null && recycler().getChildCount() == 2));
    }

    @After
    public void tearDown() {
        system.close();
    }

    /**
     * Stores one course of site 102 and, for each lecture id, a certified file row with the given
     * end time and a 3-byte file named after the lecture. courseSeq is the number of courses
     * already stored for the site, so the courses get 0, 1 and 2 in call order: OLD, NEW, then
     * EMPTY. Files are appended to the files list in the same order, so index 0 is L0 of OLD and
     * index 1 is L1 of NEW.
     */
    private void course(String id, String name, long certEnd, String... lectures) throws Exception {
        CourseInfoData course = new CourseInfoData();
        course.siteID = "102";
        course.courseID = id;
        course.courseName = name;
        course.teacherName = "Lee";
        course.courseSeq = db.getCourseInfoDataBySiteID("102").size();
        db.addCourseInfo(course);
        for (String lecture : lectures) {
            ZoneDownloadReqData file = new ZoneDownloadReqData();
            file.siteID = "102";
            file.userID = "kim";
            file.courseID = id;
            file.lectureID = lecture;
            file.lectureName = lecture + "강";
            file.isCert = 1;
            file.certEndTime = certEnd;
            File media = new File(system.app.getFilesDir(), lecture + ".mp4");
            Files.write(media.toPath(), new byte[]{1, 2, 3});
            files.add(media);
            file.filePath = media.getPath();
            db.addFileInfo(file);
        }
    }

    private RecyclerView recycler() {
        return main.findViewById(R.id.rv_course);
    }

    private String rowText(int position, int id) {
        return String.valueOf(((TextView) recycler().getChildAt(position).findViewById(id)).getText());
    }

    /**
     * The gestures of the touch helper that CourseFragment attaches to its list.
     */
    private ItemTouchHelperExtension.Callback gestures() {
        // Reaches into the fragment hosted in R.id.content, so it works only while the course box
        // is the fragment shown there; any other fragment makes the cast fail.
        return ((CourseFragment) main.getSupportFragmentManager().findFragmentById(R.id.content)).mHelperCallback;
    }

    private void swipeAndDelete(int position) {
        // Hands the swipe result straight to the callback instead of simulating a touch drag. The
        // row is then expected to reveal its delete button, which is clicked.
        gestures().onSwiped(recycler().findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        assertTrue(waitFor(() -> recycler().getChildAt(position).findViewById(R.id.tv_delete).getVisibility() == View.VISIBLE));
        recycler().getChildAt(position).findViewById(R.id.tv_delete).performClick();
    }

    private List<String> storedOrder() {
        List<String> order = new ArrayList<>();
        // Reads the courses in the order getCourseInfoDataBySiteID returns them, which the tests
        // treat as the saved display order.
        db.getCourseInfoDataBySiteID("102").forEach(course -> order.add(course.courseID));
        return order;
    }

    @Test
    public void boxListsTheCoursesWithEndDateAndDaysLeft() {
        assertEquals("지난 과목", rowText(0, R.id.tv_course_name));
        assertEquals("한국사", rowText(1, R.id.tv_course_name));
        // Formats the expected date from endTime converted to milliseconds, with the pattern the
        // screen is expected to use.
        String end = new SimpleDateFormat("yyyy.MM.dd").format(new Date(endTime * 1000));
        assertEquals("이수기간 " + end + "까지 (D-10)", rowText(1, R.id.tv_period));
    }

    @Test
    public void dragReordersAndTheOrderIsKeptAfterLeaving() {
        // Moves row 0 onto row 1, so NEW comes first on screen.
        gestures().onMove(recycler(), recycler().findViewHolderForAdapterPosition(0), recycler().findViewHolderForAdapterPosition(1));

        // The test expects the new order to be saved when the screen is left; the wait allows for
        // the save finishing after the click.
        main.findViewById(R.id.iv_settings).performClick();
        assertTrue(waitFor(() -> storedOrder().equals(List.of("NEW", "OLD"))));
        main.findViewById(R.id.iv_box).performClick();
        // Coming back rebuilds the list from the database, so NEW on top shows that the saved
        // order was read back.
        assertTrue(waitFor(() -> recycler() != null && recycler().getChildCount() == 2 && rowText(0, R.id.tv_course_name).equals("한국사")));
    }

    @Test
    public void swipeShowsDeleteWhichAsksThenRemovesTheCourseAndItsFiles() {
        swipeAndDelete(1);
        assertTrue(waitFor(() -> system.app.getString(R.string.dialog_message_delete_course).equals(dialogMessage())));
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(waitFor(() -> storedOrder().equals(List.of("OLD")) && recycler().getChildCount() == 1));
        // No file rows remain for NEW, and on disk L1's file is gone while L0 of the other course
        // stays.
        assertTrue(db.getFileInfoByCourseID("102", "", "NEW").isEmpty());
        assertFalse(files.get(1).exists());
        assertTrue(files.get(0).exists());
    }

    @Test
    public void leavingWhileACourseIsDeletedStillDeletesIt() {
        swipeAndDelete(1);
        assertTrue(waitFor(() -> dialogMessage() != null));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Leaves right after confirming, while the removal may still be running in the background.
        main.findViewById(R.id.iv_settings).performClick();

        assertTrue(waitFor(() -> storedOrder().equals(List.of("OLD"))));
        // Half a second of wall-clock time, so that file removal started before leaving can
        // finish.
        kr.ixtevio.lib.zoneplayer.PlayerTestSupport.idle(500);
        assertFalse(files.get(1).exists());
    }

    @Test
    public void expiredCourseIsRefusedAndTheOtherOpensItsLecturesToPlayOffline() throws Exception {
        // OLD's end time has passed, so the click only shows the expired toast and the list stays.
        recycler().getChildAt(0).performClick();
        assertTrue(waitFor(() -> system.app.getString(R.string.message_cannot_expired).equals(ShadowToast.getTextOfLatestToast())));

        recycler().getChildAt(1).performClick();
        // NEW opens its lecture screen with one child view per stored lecture, two here.
        assertTrue(waitFor(() -> main.findViewById(R.id.layout_lecture) != null));
        ViewGroup lectures = main.findViewById(R.id.layout_lecture);
        assertEquals(2, lectures.getChildCount());
        assertEquals("한국사", ((TextView) main.findViewById(R.id.tv_course_name)).getText().toString());

        lectures.getChildAt(0).performClick();
        // Clicking the first lecture starts CustomPlayer with a download-play link whose query is
        // URL-encoded JSON. Its first mrls url is the file URI of L1 (files index 1), its
        // play-title is the lecture name and its file-id is the stored row's id.
        Intent play = shadowOf(system.app).getNextStartedActivity();
        assertEquals(CustomPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("download-play", play.getData().getHost());
        JSONObject json = new JSONObject(URLDecoder.decode(play.getData().getEncodedQuery(), "UTF-8"));
        assertEquals(Uri.fromFile(files.get(1)).toString(), json.getJSONArray("mrls").getJSONObject(0).getString("url"));
        assertEquals("L1강", json.getString("play-title"));
        assertEquals(String.valueOf(db.getFileInfoByCourseID("102", "", "NEW").get(0).fileID), json.getString("file-id"));

        main.onBackPressed();
        assertTrue(waitFor(() -> recycler() != null && recycler().getChildCount() == 2));
    }

    @Test
    public void courseWithoutLecturesIsListedAndDeleted() throws Exception {
        // The course has no lectures, so the loop adds no files and the end time of 0 is never
        // stored; its courseSeq of 2 lists it third.
        course("EMPTY", "빈 과목", 0);
        // The box was built before this course was stored, so the test leaves and returns to
        // reload the list.
        main.findViewById(R.id.iv_settings).performClick();
        assertTrue(waitFor(() -> recycler() == null));
        main.findViewById(R.id.iv_box).performClick();
        assertTrue(waitFor(() -> recycler() != null && recycler().getChildCount() == 3));
        // With no lecture file there is no end time to show, so the period line carries the
        // no-lecture message instead.
        assertEquals(system.app.getString(R.string.message_no_lecture), rowText(2, R.id.tv_period));

        swipeAndDelete(2);
        assertTrue(waitFor(() -> dialogMessage() != null));
        answer(DialogInterface.BUTTON_POSITIVE);

        // Only EMPTY is removed; the other two keep their order OLD, NEW.
        assertTrue(waitFor(() -> storedOrder().equals(List.of("OLD", "NEW")) && recycler().getChildCount() == 2));
    }
}
