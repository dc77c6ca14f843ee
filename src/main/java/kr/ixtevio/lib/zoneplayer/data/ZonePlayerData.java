/*
 * Mutable holder for all data one playback needs: the source list and the chosen mrl, subtitles,
 * DRM, bookmarks, index entries, and LMS and course fields. All fields are public and have no
 * accessors, so callers read and assign them directly. The lists start empty, and default_mrl
 * starts at -1, which CustomPlayer's popup path treats as out of range and replaces with index 0.
 */
package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;

/**
 * VODA플레이어 재생데이터
 */

public class ZonePlayerData {

	public String mrl;
	/**
	 * Source list; mrl holds the single URL actually played, which the popup path copies from one
	 * entry of this list.
	 */
	public ArrayList<MrlData> arrayListMrl = new ArrayList<>();
	public int default_mrl = -1;
	public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<>();

	public int isDrmAuth;
	public String authURL;

	public int videoWidth;
	public int videoHeight;

	public String prevData;
    public String nextData;

	public ArrayList<BookmarkData> arrayListBookmark = new ArrayList<>();
	public ArrayList<IndexData> arrayListIndex = new ArrayList<>();


	public String lmsURL;
	public String lmsTime;

    // for smi
	public int subtitlesIndex;
    // for lms
	public String lmsID;
    public String durationTime; //재생 시간
    public String studyTime; // 실제 학습 시간

    public String extInfo;
    // for lms
    public String playTitle; //재생 제목

	public float mNormalTime;
	public float mRateTime;

	public ArrayList<Float> mRateUseList = new ArrayList<>();
	public ArrayList<Float> mTimeUseList = new ArrayList<>();

	public String courseName;
	public String courseID;
	public String lectureName;
	public String lectureID;
	public String fileID;
	public String userID;

	public String reqVersion;
	public String playCurTime;
	public String progressTime;
	public String bookmarkOff;
	public String rateOff;
	public String siteID;

	public String drmTime;

	public String authTime;
	public String imageURL;

	public String quizUrl;
	public String gyoanUrl;

	public String drmURL;
	public int limitUseTime;
	public String useLimitMessage;

	public String drmID;
	public String pID;
	public String isLocalPlay;
}
