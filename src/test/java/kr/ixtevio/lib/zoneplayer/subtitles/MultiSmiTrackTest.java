package kr.ixtevio.lib.zoneplayer.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

public class MultiSmiTrackTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SubtitlesData file(String name, String text, String charset) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
        SubtitlesData data = new SubtitlesData();
        data.subtitlesPath = file.getPath();
        data.subtitlesTitle = name;
        return data;
    }

    @Test
    public void firstLanguageOfAFileIsReadInItsCharset() throws Exception {
        String sami = "<SAMI><BODY>\n<SYNC Start=1000><P Class=KRCC>안녕<br>하세요<P Class=ENCC>Hello\n"
                + "<SYNC Start=1000><P Class=ENCC>Hello again\n<SYNC Start=5000><P Class=KRCC>&nbsp;\n</BODY></SAMI>";

        ArrayList<SmiData> cues = MultiSmiTrack.parse(new File(file("ko.smi", sami, "MS949").subtitlesPath), null);

        assertEquals(2, cues.size());
        assertEquals(1000, cues.get(0).getStart());
        assertEquals("안녕<br>하세요", cues.get(0).getText());
        assertEquals("&nbsp;", cues.get(1).getText());
        assertTrue(MultiSmiTrack.parse(new File(folder.getRoot(), "missing.smi"), null).isEmpty());
    }

    @Test
    public void cueInForceIsSentOnceAndAgainAfterARefresh() throws Exception {
        List<String> shown = new ArrayList<>();
        int[] prepared = {-1};
        MediaTimeProvider provider = new MediaTimeProvider() {
            public void scheduleUpdate(OnMediaTimeListener l, String time, String total, String sub) { }
            public void scheduleUpdate(OnMediaTimeListener l, ArrayList<SubtitlesData> list) { l.initialize(list); }
            public void cancelNotifications(OnMediaTimeListener l) { }
            public long getCurrentTimeUs(boolean precise, boolean monotonic) { return 0; }
            public void notifyAt(long timeUs, OnMediaTimeListener l) { }
            public void onPrepared(int flag) { }
            public void onPrepared(int flag, ArrayList<SubtitlesData> list) { prepared[0] = flag; }
            public void onData(SmiData data) { shown.add(data.getText()); }
        };
        ArrayList<SubtitlesData> files = new ArrayList<>();
        files.add(file("ko.smi", "<SYNC Start=0><P Class=KRCC>가<SYNC Start=2000><P Class=KRCC>나", "UTF-8"));
        files.add(file("en.smi", "<SYNC Start=500><P Class=ENCC>a", "UTF-8"));
        MultiSmiTrack track = new MultiSmiTrack();
        track.setTimeProvider(provider, files);
        assertEquals(0, prepared[0]);

        track.onTimedEvent(0, 100);
        track.onTimedEvent(0, 1900);
        track.onTimedEvent(0, 2000);
        track.onTimedEvent(1, 100);
        track.onTimedEvent(1, 600);
        track.refreshSubtitles(1);
        track.onTimedEvent(1, 700);
        track.onTimedEvent(5, 700);

        assertEquals(List.of("가", "나", "a", "a"), shown);
        assertNull(MultiSmiTrack.cueAt(MultiSmiTrack.parse(new File(files.get(1).subtitlesPath), null), 499));
    }
}
