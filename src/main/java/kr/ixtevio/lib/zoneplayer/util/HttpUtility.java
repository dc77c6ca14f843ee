package kr.ixtevio.lib.zoneplayer.util;

/**
 * The player's name for HttpUtil.
 */
public class HttpUtility extends HttpUtil {

    private static final HttpUtility instance = new HttpUtility();

    public static HttpUtility getInstance() {
        return instance;
    }
}
