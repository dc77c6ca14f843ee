/*
 * Shared constants for the intent-parsing code: hyphenated string keys for payload fields, the "1"
 * and "0" response code values, the DRM and STREAMING mode values, negative int error codes and
 * one charset name. Interface fields are implicitly public static final, so classes can implement
 * the interface or use the names directly. Several keys match the SerializedName values in LMSDTO,
 * such as "site-id" and "duration-time", so keep both in step when renaming.
 */
package kr.ixtevio.lib.zoneplayer.data;

public interface IntentDataDefine {
    /**
     * 응답코드
     */
    String CODE = "code";
    /**
     * code True
     */
    String CODE_TRUE ="1";
    /**
     * code False
     */
    String CODE_FALSE ="0";
    /**
     * 메세지
     */
    String MESSAGE = "message";
    /**
     * 컨텐츠
     */
    String CONTENTS = "contents";
    /**
     * 데이터
     */
    String DATA = "data";
    /**
     * 데이터 enc time
     */
    String TIME = "time";

    /**
     * data mode
     */
    String MODE = "mode";

    String EXT_INFO = "ext-info";

    /**
     * RATE and RATE_TIME are separate keys; LMSDTO's rate field has no annotation, so Gson's key
     * for it is its field name, which equals RATE, while rateTime maps to "rate-time".
     */
    String RATE = "rate";
    String RATE_TIME = "rate-time";

    /**
     * 시작 시간
     */
    String START_TIME = "start-time";

    /**
     * 종료 시간
     */
    String END_TIME = "end-time";

    /**
     * lms 프로토콜
     */
    String LMS_URL = "lms-url";
    /**
     * lms 보내는 시간
     */
    String LMS_TIME = "lms-time";

    /**
     * DRM 보내는 시간
     */
    String DRM_TIME = "drm-time";

    /**
     * 플레이 종료 후 넘어가는 data
     */
    String NEXT_DATA = "next-data";

    /**
     * smi 자막 주소
     */
    String SUBTITLES_URL = "subtitles-url";

    /**
     * 미디어 위치
     */
    String MRL = "mrl";

    /**
     * files
     */
    String MRLS = "mrls";

    /**
     * 비디오 화질
     */
    String VIDEO_QUALITY = "video-quality";
    /**
     * 비디오 화질 네임
     */
    String VIDEO_QUALITY_NAME = "video-quality-name";


    /**
     * TAG
     */
    String PLAY = "play";
    String END = "end";
    String SUBTITLES_CHARSET ="subtitles-charset";

    /**
     * error code
     */
    int ERROR_INTENT = -1001;
    /**
     * The error codes run -1003 to -1001 with ERROR_INTENT first; a new code needs a value not
     * already used here.
     */
    int ERROR_INFO_URL = -1002;
    int ERROR_DATA = -1003;

    String STATUS = "status";
    String URL = "url";

    /**
     * course-id and lecture-id also appear as SerializedName values in LMSDTO.
     */
    String COURSE_NAME = "course-name";
    String COURSE_ID = "course-id";
    String COURSE_IMAGE = "course-image";
    String LECTURE_NAME = "lecture-name";
    String LECTURE_ID = "lecture-id";
    String TEACHER_NAME = "teacher-name";
    String TIME_STAMP = "time-stamp";

    String NORMAL_TIME = "normal-time";
    String PROGRESS_TIME = "progress-time";
    String DEVICE_INFO = "device-info";
    String DEVICE_OS = "device-os";
    String OS_VERSION = "os-version";
    String REQ_VERSION = "req-version";
    String APP_VERSION = "app-version";

    String GYOAN_URL ="gyoan-url";
    String QUIZ_URL ="quiz-url";

    String FILE_NAME = "file-name";
    String FILE_ID = "file-id";

    String USER_ID = "user-id";
    String USER_KEY = "user-key";
    String DOWN_URL = "down-url";

    String PLAY_TITLE ="play-title";
    String INFO_URL = "info-url";
    String TITLE ="title";

    String PLAY_CUR_TIME = "play-cur-time";
    String ETC_INFO = "etc-info";

    String DURATION_TIME = "duration-time";

    String SITE_NAME = "site-name";
    String SITE_ID = "site-id";

    String DEVICE_MODEL = "device-model";

     /**
      * Unlike the hyphenated keys, this holds a charset name usable wherever Java takes one by
      * name, for example String.getBytes("UTF-8").
      */
     String INTERFACE_CHARSET = "UTF-8";  // VODA Interface charset

    String COURSE_SEQ = "course-seq";
    String LECTURE_SEQ = "lecture-seq";

    String DRM_URL ="drm-url";


    String CERT_START_TIME="cert-start-time";
    String CERT_END_TIME="cert-end-time";
    String IS_CERT="is-cert";

    /**
     * These are values rather than key names, written in uppercase unlike the hyphenated keys
     * above.
     */
    String MODE_DRM="DRM";
    String MODE_STREAMING="STREAMING";

    String BOOKMARK_LIST="bookmark-list";

    String   SUBTITLES_PATH = "subtitles-path"; // 자막 패스
    String   SUBTITLES_TITLE = "subtitles-title"; // 자막 제목


    String   SUBTITLES_LIST = "subtitles-list"; //  자막 목록 JSONARRAY
    String  INDEX_LIST ="index-list"; // 장면별 목록


    String   DEFAULT_MRL = "default-mrl"; // 비디오 리스트 중 기본 패스

    String CLOSE = "close";

    String PREV_DATA = "prev-data";


}
