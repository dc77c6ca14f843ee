/*
 * Plain data holder for one LMS record, turned to and from JSON by Gson through its field
 * annotations. Each private field has a getter and setter with no checks, and toString prints all
 * 26 fields for logging. Most fields carry a @SerializedName with the hyphenated JSON key. lmsUrl,
 * lmsTime and rate have none, so Gson uses the Java field names as their keys. With the implicit
 * no-arg constructor, int fields stay 0 and String fields stay null when their key is absent from
 * the JSON.
 */
package kr.ixtevio.lib.zoneplayer.data;

import com.google.gson.annotations.SerializedName;

public class LMSDTO {
	
	/**
	 * The JSON key is "lms-id" whatever the Java name is, so renaming the field keeps the JSON
	 * format, but editing the annotation changes it.
	 */
	@SerializedName("lms-id")
	private int lmsID;
	
	@SerializedName("site-id")
	private String siteId;

	@SerializedName("user-id")
	private String userId;

	@SerializedName("course-id")
	private String courseId;

	@SerializedName("lecture-id")
	private String lectureId;
	
	/**
	 * No annotation, so Gson reads and writes these under "lmsUrl" and "lmsTime", unlike the
	 * hyphenated keys elsewhere in this class.
	 */
	private String lmsUrl;
	private String lmsTime;
	
	@SerializedName("ext-info")
	private String extInfo;
	
	@SerializedName("network")
	private String network;
	
	@SerializedName("play-status")
	private String playStatus;

	@SerializedName("play-mode")
	private String playMode;

	@SerializedName("start-time-stamp")
	private String startTimeStamp;

	@SerializedName("end-time-stamp")
	private String endTimeStamp;

	/**
	 * The int fields need a JSON number; Gson also accepts a numeric string such as "120", but a
	 * non-numeric value fails the whole parse.
	 */
	@SerializedName("duration-time")
	private int durationTime;

	/**
	 * Maps the "play-cur-time" key, not a key named after currentTime.
	 */
	@SerializedName("play-cur-time")
	private int currentTime;

	@SerializedName("progress-time")
	private int progressTime;

	@SerializedName("normal-time")
	private int normalTime;

	@SerializedName("rate-time")
	private int rateTime;

	/**
	 * Held as a String, so the bookmark-list value must arrive as text; a JSON array under this
	 * key would not bind to it by default.
	 */
	@SerializedName("bookmark-list")
	private String bookmarkList;

	@SerializedName("device-info")
	private String deviceInfo;

	@SerializedName("device-os")
	private String deviceOs;

	@SerializedName("device-os-version")
	private String deviceOsVersion;

	@SerializedName("app-version")
	private String appVersion;

	private String rate;

	@SerializedName("video-quality")
	private String videoQuality;

	@SerializedName("subtitles-title")
	private String subtitlesTitle;

	public int getLmsID() {
		return lmsID;
	}

	public void setLmsID(int lmsID) {
		this.lmsID = lmsID;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getLectureId() {
		return lectureId;
	}

	public void setLectureId(String lectureId) {
		this.lectureId = lectureId;
	}

	public String getLmsUrl() {
		return lmsUrl;
	}

	public void setLmsUrl(String lmsUrl) {
		this.lmsUrl = lmsUrl;
	}

	public String getLmsTime() {
		return lmsTime;
	}

	public void setLmsTime(String lmsTime) {
		this.lmsTime = lmsTime;
	}

	public String getExtInfo() {
		return extInfo;
	}

	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public String getPlayStatus() {
		return playStatus;
	}

	public void setPlayStatus(String playStatus) {
		this.playStatus = playStatus;
	}

	public String getPlayMode() {
		return playMode;
	}

	public void setPlayMode(String playMode) {
		this.playMode = playMode;
	}

	public String getStartTimeStamp() {
		return startTimeStamp;
	}

	public void setStartTimeStamp(String startTimeStamp) {
		this.startTimeStamp = startTimeStamp;
	}

	public String getEndTimeStamp() {
		return endTimeStamp;
	}

	public void setEndTimeStamp(String endTimeStamp) {
		this.endTimeStamp = endTimeStamp;
	}

	public int getDurationTime() {
		return durationTime;
	}

	public void setDurationTime(int durationTime) {
		this.durationTime = durationTime;
	}

	public int getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(int currentTime) {
		this.currentTime = currentTime;
	}

	public int getProgressTime() {
		return progressTime;
	}

	public void setProgressTime(int progressTime) {
		this.progressTime = progressTime;
	}

	public int getNormalTime() {
		return normalTime;
	}

	public void setNormalTime(int normalTime) {
		this.normalTime = normalTime;
	}

	public int getRateTime() {
		return rateTime;
	}

	public void setRateTime(int rateTime) {
		this.rateTime = rateTime;
	}

	public String getBookmarkList() {
		return bookmarkList;
	}

	public void setBookmarkList(String bookmarkList) {
		this.bookmarkList = bookmarkList;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public String getDeviceOs() {
		return deviceOs;
	}

	public void setDeviceOs(String deviceOs) {
		this.deviceOs = deviceOs;
	}

	public String getDeviceOsVersion() {
		return deviceOsVersion;
	}

	public void setDeviceOsVersion(String deviceOsVersion) {
		this.deviceOsVersion = deviceOsVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getVideoQuality() {
		return videoQuality;
	}

	public void setVideoQuality(String videoQuality) {
		this.videoQuality = videoQuality;
	}

	public String getSubtitlesTitle() {
		return subtitlesTitle;
	}

	public void setSubtitlesTitle(String subtitlesTitle) {
		this.subtitlesTitle = subtitlesTitle;
	}

	/**
	 * Strings are printed inside quotes, so a null siteId prints as siteId='null'.
	 */
	@Override
	public String toString() {
		return "LMSDTO{" +
				"lmsID=" + lmsID +
				", siteId='" + siteId + '\'' +
				", userId='" + userId + '\'' +
				", courseId='" + courseId + '\'' +
				", lectureId='" + lectureId + '\'' +
				", lmsUrl='" + lmsUrl + '\'' +
				", lmsTime='" + lmsTime + '\'' +
				", extInfo='" + extInfo + '\'' +
				", network='" + network + '\'' +
				", playStatus='" + playStatus + '\'' +
				", playMode='" + playMode + '\'' +
				", startTimeStamp='" + startTimeStamp + '\'' +
				", endTimeStamp='" + endTimeStamp + '\'' +
				", durationTime=" + durationTime +
				", currentTime=" + currentTime +
				", progressTime=" + progressTime +
				", normalTime=" + normalTime +
				", rateTime=" + rateTime +
				", bookmarkList='" + bookmarkList + '\'' +
				", deviceInfo='" + deviceInfo + '\'' +
				", deviceOs='" + deviceOs + '\'' +
				", deviceOsVersion='" + deviceOsVersion + '\'' +
				", appVersion='" + appVersion + '\'' +
				", rate='" + rate + '\'' +
				", videoQuality='" + videoQuality + '\'' +
				", subtitlesTitle='" + subtitlesTitle + '\'' +
				'}';
	}
}
