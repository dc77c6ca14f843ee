package kr.ixtevio.lib.zoneplayer.data;

/**
 * Receives IntentDataParser's errors: -1001 intent, -1002 request, -1003 data, 0 refused by the
 * server.
 */
public interface IntentDataParserListener {
    void onParseMessage(int code, String message);
}
