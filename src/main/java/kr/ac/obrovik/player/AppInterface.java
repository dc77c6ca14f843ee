/*
 * Constants shared by the app's classes: request parameter keys, JSON response keys, preference
 * key names and integer result codes. Classes that implement this interface, such as
 * IntroActivity, use them unqualified; IntroActivity sends KEY_DEVICE as the only parameter of its
 * version check.
 */
package kr.ac.obrovik.player;

public interface AppInterface {
    String KEY_USE = "use";
    String KEY_PUSH_ID = "pushId";
    String KEY_LINK_URL = "linkUrl";
    String KEY_DEVICE = "device";
    String KEY_DEVICE_ID = "deviceId";
    String KEY_DEVICE_OS = "deviceOs";
    String KEY_USER_ID = "userId";
    String KEY_DEVICE_MODEL = "deviceModel";
    String KEY_DEVICE_APP_VER = "deviceAppver";

    String JSON_KEY_META = "meta";
    String JSON_KEY_CODE = "code";
    String JSON_KEY_ERROR = "error";
    String JSON_KEY_CONTENTS = "contents";
    String JSON_KEY_APPVER = "appVer";
    String JSON_KEY_BADGE_COUNT = "badgeCount";

    /** Application 에서 동작하는 상수값들 */
    interface PreferenceKey {

        /** 인증 ID */
        String USER_ID = "user-id";
        /** 타겟 사용 여부 */
        String USE_TAP_TARGET = "use-tap-target";
        /** 푸시 사용 여부 */
        String USE_PUSH = "use-push";
        /** 푸시 키 */
        String PUSH_KEY = "push-key";

    }

    /**
     * The success code is zero and both error codes are negative, so an error code can never equal
     * RESPONSE_OK.
     */
    int RESPONSE_OK = 0;
    int RESULT_ERROR = -1;
    int RESULT_AUTH_ERROR = -2;
}
