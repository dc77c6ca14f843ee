package kr.ixtevio.lib.zoneplayer.gui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.LMSProvider;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

@RunWith(RobolectricTestRunner.class)
public class ContentsDatabase2Test {

    private final Context context = RuntimeEnvironment.getApplication();
    private ContentsDatabase2 db;

    @org.junit.Before
    public void setUp() {
        kr.ixtevio.lib.zoneplayer.PlayerTestSupport.clearStatics(ContentsDatabase2.class);
        db = ContentsDatabase2.getInstance(context);
    }

    private static ZoneDownloadReqData lecture(String lectureID) {
        ZoneDownloadReqData data = new ZoneDownloadReqData();
        data.siteID = "102";
        data.courseID = "C1";
        data.lectureID = lectureID;
        data.lectureName = lectureID + "강";
        return data;
    }

    private List<LMSDTO> saved() {
        List<LMSDTO> result = new ArrayList<>();
        new LMSProvider(context).get(null, rows -> result.addAll(rows));
        return result;
    }

    @Test
    public void savedLmsRowsComeBackAndAreDeletedOneByOne() {
        for (String mode : new String[]{"play", "end"}) {
            LMSDTO dto = new LMSDTO();
            dto.setLmsUrl("http://h/lms");
            dto.setPlayMode(mode);
            dto.setSiteId("102");
            dto.setCurrentTime(42);
            LMSDBHelper.with(context).insert(dto);
        }

        List<LMSDTO> rows = saved();
        assertEquals(2, rows.size());
        assertEquals("play", rows.get(0).getPlayMode());
        assertEquals(42, rows.get(0).getCurrentTime());
        assertEquals("http://h/lms", rows.get(1).getLmsUrl());

        new LMSProvider(context).delete(rows.get(0));
        assertEquals("end", saved().get(0).getPlayMode());
        new LMSProvider(context).delete(rows.get(1));
        assertTrue(saved().isEmpty());
    }

    @Test
    public void queueKeepsOrderAndGivesNewIdsAboveTheHighest() {
        ZoneDownloadReqData first = lecture("L1");
        ZoneDownloadReqData second = lecture("L2");
        first.downloadSize = 1000;
        db.addDownloadReqInfo(first, 5, 1, 100L);
        db.addDownloadReqInfo(second, 3, 0, 200L);

        assertEquals(5, first.downloadID);
        assertEquals(5, db.getLastIndexDownloadReq());
        assertEquals(2, db.getDownloadReqInfoCount());
        ArrayList<ZoneDownloadReqData> queue = db.getDownloadReqInfo();
        assertEquals("L2", queue.get(0).lectureID);
        assertEquals(1000, queue.get(1).downloadSize);
        assertTrue(db.existDownloadReqInfo(lecture("L1")));
        assertFalse(db.existDownloadReqInfo(lecture("L9")));

        assertEquals(1, db.deleteDownloadReq(5));
        assertEquals(0, db.deleteDownloadReq(5));
        db.deleteAllDownloadReq();
        assertEquals(0, db.getLastIndexDownloadReq());
    }

    @Test
    public void fileRowsCarryBookmarksAndProgressUntilDeleted() {
        int fileID = db.addFileInfo(lecture("L1"));
        BookmarkData bookmark = new BookmarkData();
        bookmark.startTime = "30";
        bookmark.title = "북마크";
        db.addBookmarkData(fileID, bookmark);
        db.saveStudyProgress(String.valueOf(fileID), "40", "35", "50", 10);
        db.saveStudyProgress(String.valueOf(fileID), "45", "40", null, 12);

        ZoneDownloadData file = db.getFileInfoByCourseID("102", "", "C1").get(0);
        assertEquals(fileID, file.fileID);
        assertEquals("30", file.arrayListBookmark.get(0).startTime);
        assertEquals("45", file.playCurTime);
        assertEquals("50", file.progressTime);
        assertTrue(db.existFileByDownloadReq(lecture("L1")));
        assertTrue(db.getFileInfoByCourseID("102", "lee", "C1").isEmpty());

        db.deleteBookmarkData(fileID, bookmark);
        assertTrue(db.getFileInfoByCourseID("102", "", "C1").get(0).arrayListBookmark.isEmpty());
        db.deleteFileInfoDetail(file);
        assertTrue(db.getFileInfoByCourseID("102", "", "C1").isEmpty());
        assertFalse(db.existFileByDownloadReq(lecture("L1")));
    }
}
