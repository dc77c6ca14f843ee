/*
 * A plain mutable record with public fields and no behaviour. The two lists start empty rather
 * than null, so code can add to them without a check. Every other reference field starts null, and
 * every number starts at zero.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * A lecture in the download queue: what the lecture list gave for it, and its download's state.
 */
public class ZoneDownloadReqData {
    public String siteID;
    public String userID;
    public String siteName;
    public String fileName;
    public String videoQuality;
    public String videoQualityName;
    public byte isCert;
    public long certStartTime;
    public long certEndTime;
    public String durationTime;
    public String userKey;
    public String etcInfo;
    public String extInfo;
    public String courseID;
    public String courseName;
    public String courseImageURL;
    public String teacherName;
    public String lectureID;
    public String lectureName;
    public String jsonStringSubtitles;
    /**
     * jsonStringSubtitles is a separate text field, and nothing here keeps it and this list in
     * step.
     */
    public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<>();
    public String drmURL;
    public String drmTime;
    public String lmsURL;
    public String lmsTime;
    public String playCurTime;
    public String progressTime;
    public ArrayList<BookmarkData> arrayListBookmark = new ArrayList<>();
    public String downURL;
    public String quizUrl;
    public String gyoanUrl;

    public int downloadID;
    public long downloadTime;
    /**
     * 1 stopped or failed, 2 paused, 3 completed, 4 downloading.
     */
    public int downloadResult;
    /**
     * Kept apart from downloadResult, and nothing in this class maps one onto the other.
     */
    public int downloadStatus;
    public String downloadMsg;
    public String filePath;
    public long downloadSize;
    public long fileSize;
    public long createTime;
    /**
     * 1 internal storage, 2 external SD card.
     */
    public int downloadLocation;
}
