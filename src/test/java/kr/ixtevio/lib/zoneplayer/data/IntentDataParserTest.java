/*
 * Checks how IntentDataParser turns khcu-player links into play data, download queue items or
 * null, with a TestServer standing in for the info URL. Each failure is expected to reach the
 * listener as one code:message entry. The entries are collected in messages in the order of the
 * calls.
 */
package kr.ixtevio.lib.zoneplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.TestServer;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

@RunWith(RobolectricTestRunner.class)
public class IntentDataParserTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the listener given in parse. It starts empty in each test because JUnit makes a
     * new instance for each test method.
     */
    private final List<String> messages = new ArrayList<>();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Returns whatever parseIntentData gives, so each test casts the result to the type it expects
     * for that link's host.
     */
    private Object parse(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return new IntentDataParser(context, intent, (code, message) -> messages.add(code + ":" + message)).parseIntentData();
    }

    private String link(String host, String path) throws Exception {
        // The info URL is percent-encoded so its own characters stay inside the info-url
        // parameter. data carries an encoded space.
        return "khcu-player://" + host + "?info-url=" + URLEncoder.encode(server.url(path), "UTF-8") + "&data=token%201";
    }

    @Test
    public void playerLinkGivesPlayData() throws Exception {
        server.on("/play.json", "{\"site-id\":\"102\",\"user-id\":\"kim\",\"play-title\":\"1강\",\"default-mrl\":1,"
                + "\"mrls\":[{\"url\":\"http://h/low.mp4\",\"title\":\"저화질\"},{\"url\":\"http://h/high.mp4\",\"title\":\"고화질\"}],"
                + "\"subtitles-list\":[{\"subtitles-title\":\"한국어\",\"subtitles-url\":\"http://h/ko.smi\"}],"
                + "\"bookmark-list\":\"[{\\\"title\\\":\\\"a\\\",\\\"time\\\":\\\"30\\\"}]\",\"lms-url\":\"http://h/lms\",\"lms-time\":\"60\"}");

        ZonePlayerData data = (ZonePlayerData) parse(link("player", "/play.json"));

        assertEquals("102", data.siteID);
        assertEquals("1강", data.playTitle);
        assertEquals(1, data.default_mrl);
        assertEquals("http://h/high.mp4", data.arrayListMrl.get(1).url);
        assertEquals("http://h/ko.smi", data.arrayListSubtitles.get(0).subtitlesURL);
        assertEquals("30", data.arrayListBookmark.get(0).startTime);
        assertEquals("60", data.lmsTime);
        // The server logs the raw query, so the data value must be passed on still encoded, and a
        // device-info parameter must be added.
        String request = server.requests.get(0);
        assertTrue(request, request.startsWith("/play.json?") && request.contains("data=token%201") && request.contains("device-info="));
    }

    @Test
    public void downloadLinkGivesQueueItems() throws Exception {
        // course-name is sent URL-encoded and expected back decoded. lecture-name holds a bare
        // 50%, which must come through untouched.
        String content = "{\"file-name\":\"l1.mp4\",\"is-cert\":\"1\",\"cert-end-time\":\"1900000000\",\"course-id\":\"C1\","
                + "\"course-name\":\"" + URLEncoder.encode("한국사 개론", "UTF-8") + "\",\"lecture-id\":\"L1\",\"lecture-name\":\"1강 50% 요약\","
                + "\"down-url\":\"http://h/l1.mp4\"}";
        String lonePercent = "{\"file-name\":\"l3.mp4\",\"course-id\":\"C1\",\"lecture-id\":\"L3\",\"lecture-name\":\"100%\"}";
        // This item has no lecture-id, which is expected to produce the -1003 message. It and
        // lonePercent are both left out of the one-item result.
        String missingLecture = "{\"file-name\":\"l2.mp4\",\"is-cert\":\"0\",\"course-id\":\"C1\",\"course-name\":\"c\"}";
        server.on("/list.json", "{\"site-id\":\"102\",\"user-id\":\"kim\",\"site-name\":\"school\",\"contents\":[" + content + "," + missingLecture + "," + lonePercent + "]}");

        @SuppressWarnings("unchecked")
        ArrayList<ZoneDownloadReqData> items = (ArrayList<ZoneDownloadReqData>) parse(link("download", "/list.json"));

        assertEquals(1, items.size());
        ZoneDownloadReqData item = items.get(0);
        assertEquals("한국사 개론", item.courseName);
        assertEquals("1강 50% 요약", item.lectureName);
        assertEquals("school", item.siteName);
        // is-cert and cert-end-time arrive as strings and are expected back as an int and a long.
        assertEquals(1, item.isCert);
        assertEquals(1900000000L, item.certEndTime);
        assertEquals("http://h/l1.mp4", item.downURL);
        assertTrue(messages.toString(), messages.contains("-1003:no lecture id"));
    }

    @Test
    public void downloadPlayLinkGivesLocalPlayData() throws Exception {
        String json = "{\"site-id\":\"102\",\"user-id\":\"kim\",\"file-id\":\"7\",\"play-title\":\"1강\","
                + "\"mrls\":[{\"url\":\"file:///data/l1.mp4\",\"title\":\"일반\"}],\"play-cur-time\":\"40\"}";

        // For download-play the whole JSON is the query itself, and there is no info URL to fetch.
        ZonePlayerData data = (ZonePlayerData) parse("khcu-player://download-play?" + URLEncoder.encode(json, "UTF-8"));

        assertEquals("7", data.fileID);
        assertEquals("file:///data/l1.mp4", data.arrayListMrl.get(0).url);
        assertEquals("40", data.playCurTime);
        // Local play data must not reach the server at all.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void refusalsAndErrorsReachTheListener() throws Exception {
        server.on("/refused.json", "{\"code\":\"0\",\"message\":\"기간 만료\"}");
        server.on("/nomrl.json", "{\"site-id\":\"102\",\"user-id\":\"kim\",\"play-title\":\"t\"}");

        // Each call below matches one entry of the expected list. A refusal passes on the server's
        // code and message, and a body without mrls gives -1003. The 404 for an unset path gives
        // -1002, a player link without info-url gives another -1002, and an unknown host gives
        // -1001.
        assertNull(parse(link("player", "/refused.json")));
        assertNull(parse(link("player", "/nomrl.json")));
        assertNull(parse(link("player", "/missing.json")));
        assertNull(parse("khcu-player://player?data=x"));
        assertNull(parse("khcu-player://other?data=x"));

        assertEquals(List.of("0:기간 만료", "-1003:no mrl", "-1002:No info url response", "-1002:No info url",
                "-1001:no intent uri"), messages);
    }
}
