/*
 * Keeps all seven tables in one SQLite file behind a single helper built from the application
 * context, so every caller shares one connection. A finished download adds a course row and a file
 * row, queued lectures live in download_req, and bookmarks and study progress are stored against a
 * file id. getFileInfoByCourseID decodes each file's JSON and then joins its bookmark and
 * study_progress rows onto it. The lms table is created here but filled and read through
 * LMSDBHelper. Deleting a file removes its bookmark and study_progress rows with it.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

/**
 * The downloads' database: courses, downloaded files with their bookmarks and study progress,
 * the download queue, the latest plays and the unsent study-progress reports. A file or queue
 * row keeps the whole lecture as JSON beside the columns it is looked up by. Lists are never null.
 */
public class ContentsDatabase2 extends SQLiteOpenHelper {

    private static final String DB_NAME = "contents2.db";
    private static final int DB_VERSION = 1;

    /**
     * Shared by every caller; getInstance builds it from the application context, so no activity
     * is held by the singleton.
     */
    private static ContentsDatabase2 instance;
    /**
     * Turns lectures to and from the json columns. File rows are written from ZoneDownloadReqData
     * but read back as ZoneDownloadData, so only fields whose names match in both types carry
     * over.
     */
    private final Gson gson = new Gson();

    public static synchronized ContentsDatabase2 getInstance(Context context) {
        if (instance == null) {
            instance = new ContentsDatabase2(context.getApplicationContext());
        }
        return instance;
    }

    private ContentsDatabase2(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A course is unique per site and course id; course_seq gives its place in the course
        // list.
        db.execSQL("CREATE TABLE course (site_id TEXT, course_id TEXT, course_name TEXT, teacher_name TEXT,"
                + " course_image_path TEXT, course_seq INTEGER DEFAULT 0, PRIMARY KEY (site_id, course_id))");
        // AUTOINCREMENT keeps a deleted file_id from being handed out again, so bookmark or
        // study_progress rows keyed by an old id cannot attach to a new file.
        db.execSQL("CREATE TABLE file (file_id INTEGER PRIMARY KEY AUTOINCREMENT, site_id TEXT, user_id TEXT,"
                + " course_id TEXT, lecture_id TEXT, json TEXT)");
        // download_id is supplied by the caller rather than generated, and req_index alone decides
        // the queue order.
        db.execSQL("CREATE TABLE download_req (download_id INTEGER PRIMARY KEY, req_index INTEGER, download_time INTEGER,"
                + " site_id TEXT, course_id TEXT, lecture_id TEXT, json TEXT)");
        // There is no key, so the same start time can be stored twice; deleteBookmarkData then
        // removes all such rows together.
        db.execSQL("CREATE TABLE bookmark (file_id INTEGER, start_time TEXT, title TEXT, flag TEXT)");
        // file_id is the key, so a file has at most one progress row; saveStudyProgress and
        // getFileInfoByCourseID both depend on that.
        db.execSQL("CREATE TABLE study_progress (file_id INTEGER PRIMARY KEY, cur_sec TEXT, study_sec TEXT,"
                + " progress_sec TEXT, percent INTEGER)");
        // Each play adds a new row; play_time holds the wall-clock milliseconds at which it was
        // saved.
        db.execSQL("CREATE TABLE latest (site_id TEXT, user_id TEXT, play_title TEXT, file_id TEXT, play_cur_time TEXT,"
                + " study_time TEXT, play_time INTEGER)");
        // LMSDBHelper reads and writes this table through this helper, so it has to be created
        // with the others.
        db.execSQL("CREATE TABLE " + LMSDBHelper.TABLE + " (" + LMSDBHelper.KEY + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " site_id TEXT, user_id TEXT, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // course

    /**
     * Adds the course, or updates its names and image while keeping its place in the list.
     */
    public void addCourseInfo(CourseInfoData course) {
        ContentValues values = new ContentValues();
        values.put("course_name", course.courseName);
        values.put("teacher_name", course.teacherName);
        values.put("course_image_path", course.courseImagePath);
        String[] key = {course.siteID, course.courseID};
        SQLiteDatabase db = getWritableDatabase();
        // Try the update first. Zero rows changed means the course is new, so the keys and
        // course_seq are added and the row is inserted. An existing course keeps its old
        // course_seq.
        if (db.update("course", values, "site_id=? AND course_id=?", key) == 0) {
            values.put("site_id", course.siteID);
            values.put("course_id", course.courseID);
            values.put("course_seq", course.courseSeq);
            db.insert("course", null, values);
        }
    }

    public ArrayList<CourseInfoData> getCourseInfoDataBySiteID(String siteID) {
        ArrayList<CourseInfoData> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT site_id, course_id, course_name, teacher_name,"
                + " course_image_path, course_seq FROM course WHERE site_id=? ORDER BY course_seq, rowid", new String[]{siteID})) {
            while (c.moveToNext()) {
                CourseInfoData course = new CourseInfoData();
                course.siteID = c.getString(0);
                course.courseID = c.getString(1);
                course.courseName = c.getString(2);
                course.teacherName = c.getString(3);
                course.courseImagePath = c.getString(4);
                course.courseSeq = c.getInt(5);
                list.add(course);
            }
        }
        return list;
    }

    public void updateCourseInfo(CourseInfoData course) {
        ContentValues values = new ContentValues();
        values.put("course_seq", course.courseSeq);
        getWritableDatabase().update("course", values, "site_id=? AND course_id=?", new String[]{course.siteID, course.courseID});
    }

    public void deleteCourseInfo(String siteID, String courseID) {
        getWritableDatabase().delete("course", "site_id=? AND course_id=?", new String[]{siteID, courseID});
    }

    // file

    /**
     * Saves a finished download; returns its file id.
     */
    public int addFileInfo(ZoneDownloadReqData data) {
        ContentValues values = new ContentValues();
        values.put("site_id", data.siteID);
        values.put("user_id", data.userID);
        values.put("course_id", data.courseID);
        values.put("lecture_id", data.lectureID);
        values.put("json", gson.toJson(data));
        return (int) getWritableDatabase().insert("file", null, values);
    }

    /**
     * The course's files in download order, each with its saved bookmarks and study progress. A
     * blank userID matches every user.
     */
    public ArrayList<ZoneDownloadData> getFileInfoByCourseID(String siteID, String userID, String courseID) {
        ArrayList<ZoneDownloadData> list = new ArrayList<>();
        // Only null or the empty string counts as any user; a userID made of spaces is matched
        // literally.
        boolean anyUser = userID == null || userID.isEmpty();
        // The user_id clause and its third argument are added together so the placeholders and
        // args stay the same length.
        String sql = "SELECT file_id, json FROM file WHERE site_id=? AND course_id=?" + (anyUser ? "" : " AND user_id=?")
                + " ORDER BY file_id";
        String[] args = anyUser ? new String[]{siteID, courseID} : new String[]{siteID, courseID, userID};
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ZoneDownloadData file = gson.fromJson(c.getString(1), ZoneDownloadData.class);
                // The id comes from the column, not from the JSON, because the JSON was written
                // before the row had an id.
                file.fileID = c.getInt(0);
                String[] id = {String.valueOf(file.fileID)};
                try (Cursor b = db.rawQuery("SELECT start_time, title, flag FROM bookmark WHERE file_id=?", id)) {
                    file.arrayListBookmark = new ArrayList<>();
                    while (b.moveToNext()) {
                        BookmarkData bookmark = new BookmarkData();
                        bookmark.startTime = b.getString(0);
                        bookmark.title = b.getString(1);
                        bookmark.flag = b.getString(2);
                        // Each bookmark's index is its position in the rows as SQLite returns them
                        // (0, 1, 2, …); the query has no ORDER BY.
                        bookmark.index = file.arrayListBookmark.size();
                        file.arrayListBookmark.add(bookmark);
                    }
                }
                try (Cursor p = db.rawQuery("SELECT cur_sec, progress_sec FROM study_progress WHERE file_id=?", id)) {
                    // At most one row can match, because file_id is study_progress's key.
                    if (p.moveToFirst()) {
                        file.playCurTime = p.getString(0);
                        // A NULL progress_sec leaves the progressTime decoded from the JSON in
                        // place.
                        if (p.getString(1) != null) {
                            file.progressTime = p.getString(1);
                        }
                    }
                }
                list.add(file);
            }
        }
        return list;
    }

    /**
     * Deletes the file row with its bookmarks and study progress.
     */
    public void deleteFileInfoDetail(ZoneDownloadData data) {
        String[] id = {String.valueOf(data.fileID)};
        SQLiteDatabase db = getWritableDatabase();
        // The file, bookmark and progress rows are removed by three separate statements sharing
        // the same id.
        db.delete("file", "file_id=?", id);
        db.delete("bookmark", "file_id=?", id);
        db.delete("study_progress", "file_id=?", id);
    }

    public boolean existFileByDownloadReq(ZoneDownloadReqData data) {
        // user_id is not checked, so a file downloaded by any user on the site counts.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "file", "site_id=? AND course_id=? AND lecture_id=?",
                new String[]{data.siteID, data.courseID, data.lectureID}) > 0;
    }

    // download queue

    /**
     * Queues the lecture; its downloadID and downloadTime are set to the given ones.
     */
    public void addDownloadReqInfo(ZoneDownloadReqData data, int downloadID, int index, long time) {
        // Setting these before toJson means both the stored JSON and the caller's object carry the
        // id and time; getDownloadReqInfo reads them back only from the JSON.
        data.downloadID = downloadID;
        data.downloadTime = time;
        ContentValues values = new ContentValues();
        values.put("download_id", downloadID);
        values.put("req_index", index);
        values.put("download_time", time);
        values.put("site_id", data.siteID);
        values.put("course_id", data.courseID);
        values.put("lecture_id", data.lectureID);
        values.put("json", gson.toJson(data));
        getWritableDatabase().insert("download_req", null, values);
    }

    public ArrayList<ZoneDownloadReqData> getDownloadReqInfo() {
        ArrayList<ZoneDownloadReqData> list = new ArrayList<>();
        // Only the JSON is read; the download_id and download_time columns are not used here.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT json FROM download_req ORDER BY req_index", null)) {
            while (c.moveToNext()) {
                list.add(gson.fromJson(c.getString(0), ZoneDownloadReqData.class));
            }
        }
        return list;
    }

    public int deleteDownloadReq(int downloadID) {
        // Returns the number of rows deleted, so 0 means no queued item had that id.
        return getWritableDatabase().delete("download_req", "download_id=?", new String[]{String.valueOf(downloadID)});
    }

    public void deleteAllDownloadReq() {
        getWritableDatabase().delete("download_req", null, null);
    }

    public boolean existDownloadReqInfo(ZoneDownloadReqData data) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "download_req", "site_id=? AND course_id=? AND lecture_id=?",
                new String[]{data.siteID, data.courseID, data.lectureID}) > 0;
    }

    /**
     * The highest download id in the queue, 0 when it is empty.
     */
    public int getLastIndexDownloadReq() {
        // MAX of an empty table is NULL, and IFNULL turns it into 0.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(MAX(download_id), 0) FROM download_req", null);
    }

    public int getDownloadReqInfoCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "download_req");
    }

    // bookmarks, study progress, latest play

    public void addBookmarkData(int fileID, BookmarkData bookmark) {
        ContentValues values = new ContentValues();
        values.put("file_id", fileID);
        values.put("start_time", bookmark.startTime);
        values.put("title", bookmark.title);
        values.put("flag", bookmark.flag);
        getWritableDatabase().insert("bookmark", null, values);
    }

    public void deleteBookmarkData(int fileID, BookmarkData bookmark) {
        // Removes every bookmark of the file with this start time, not just one.
        getWritableDatabase().delete("bookmark", "file_id=? AND start_time=?", new String[]{String.valueOf(fileID), bookmark.startTime});
    }

    /**
     * Keeps a downloaded file's position, study time, furthest point (when given) and percent.
     */
    public void saveStudyProgress(String fileID, String curSec, String studySec, String progressSec, int percent) {
        ContentValues values = new ContentValues();
        values.put("file_id", fileID);
        values.put("cur_sec", curSec);
        values.put("study_sec", studySec);
        // Leaving progress_sec out of the values means an update keeps the furthest point saved
        // earlier. A new row gets NULL, which getFileInfoByCourseID skips.
        if (progressSec != null) {
            values.put("progress_sec", progressSec);
        }
        values.put("percent", percent);
        SQLiteDatabase db = getWritableDatabase();
        // Update-then-insert gives exactly one row per file.
        if (db.update("study_progress", values, "file_id=?", new String[]{fileID}) == 0) {
            db.insert("study_progress", null, values);
        }
    }

    public void addLatestInfo(ZonePlayerData data) {
        ContentValues values = new ContentValues();
        values.put("site_id", data.siteID);
        values.put("user_id", data.userID);
        values.put("play_title", data.playTitle);
        values.put("file_id", data.fileID);
        values.put("play_cur_time", data.playCurTime);
        values.put("study_time", data.studyTime);
        // The time is stamped here and not taken from data.
        values.put("play_time", System.currentTimeMillis());
        getWritableDatabase().insert("latest", null, values);
    }
}
