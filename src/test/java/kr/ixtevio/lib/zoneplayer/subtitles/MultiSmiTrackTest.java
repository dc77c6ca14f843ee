/*
 * Tests MultiSmiTrack.parse on a SAMI file that the helper writes in the MS949 charset. No charset
 * argument is passed. The helper turns the written file into a SubtitlesData, and the test hands
 * its path back to parse as a File. The assertions then fix which cues come out, and that a file
 * which does not exist yields an empty list.
 */
package kr.ixtevio.lib.zoneplayer.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

public class MultiSmiTrackTest {

    /**
     * A fresh folder for each test, removed after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text encoded in the named charset, so the bytes on disk are MS949 rather than
     * UTF-8 here; the file name doubles as the title.
     */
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
        // Both KRCC and ENCC paragraphs sit under one SYNC, a second SYNC at the same 1000 holds
        // only ENCC, and the KRCC &nbsp; at 5000 clears the Korean line.
        String sami = "<SAMI><BODY>\n<SYNC Start=1000><P Class=KRCC>안녕<br>하세요<P Class=ENCC>Hello\n"
                + "<SYNC Start=1000><P Class=ENCC>Hello again\n<SYNC Start=5000><P Class=KRCC>&nbsp;\n</BODY></SAMI>";

        // Null second argument: the Korean text only matches below if the MS949 bytes are decoded
        // correctly without being told the charset.
        ArrayList<SmiData> cues = MultiSmiTrack.parse(new File(file("ko.smi", sami, "MS949").subtitlesPath), null);

        // Only KRCC paragraphs become cues, one at 1000 and one at 5000; the ENCC lines, including
        // the whole second SYNC, give none.
        assertEquals(2, cues.size());
        assertEquals(1000, cues.get(0).getStart());
        assertEquals("안녕<br>하세요", cues.get(0).getText());
        // The entity is kept as literal text, neither decoded nor dropped.
        assertEquals("&nbsp;", cues.get(1).getText());
        // A missing file yields an empty list rather than an exception.
        assertTrue(MultiSmiTrack.parse(new File(folder.getRoot(), "missing.smi"), null).isEmpty());
    }
}
