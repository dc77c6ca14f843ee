package kr.ixtevio.lib.zoneplayer.subtitles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * SAMI (.smi) subtitles, one track for each language file. The player calls onTimedEvent with its
 * position, and the cue in force then goes to the provider's onData when it changes.
 */
public class MultiSmiTrack implements MediaTimeProvider.OnMediaTimeListener {

    private static final Pattern SYNC = Pattern.compile("<sync[^>]*start\\s*=\\s*\"?(\\d+)[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern P_CLASS = Pattern.compile("<p[^>]*class\\s*=\\s*\"?(\\w+)[^>]*>", Pattern.CASE_INSENSITIVE);

    private MediaTimeProvider provider;
    private final ArrayList<ArrayList<SmiData>> tracks = new ArrayList<>();
    private SmiData shown;

    public void setTimeProvider(MediaTimeProvider provider, ArrayList<SubtitlesData> list) {
        this.provider = provider;
        provider.scheduleUpdate(this, list);
    }

    @Override
    public void initialize(ArrayList<SubtitlesData> list) {
        tracks.clear();
        for (SubtitlesData subtitles : list) {
            tracks.add(parse(new File(subtitles.subtitlesPath), subtitles.subtitlesCharSet));
        }
        provider.onPrepared(0, list);
    }

    @Override
    public void initialize(String time, String total, String sub) {
        initialize(time, sub);
    }

    @Override
    public void initialize(String time, String sub) {
        ArrayList<SmiData> track = new ArrayList<>();
        track.add(new SmiData(Long.parseLong(time), sub));
        tracks.clear();
        tracks.add(track);
        provider.onPrepared(0);
    }

    /**
     * Shows the cue in force again, as after a change of language.
     */
    public void refreshSubtitles(int index) {
        shown = null;
    }

    public void onTimedEvent(int subtitlesIndex, int positionMs) {
        if (provider == null || subtitlesIndex < 0 || subtitlesIndex >= tracks.size()) {
            return;
        }
        SmiData cue = cueAt(tracks.get(subtitlesIndex), positionMs);
        if (cue != null && cue != shown) {
            shown = cue;
            provider.onData(cue);
        }
    }

    /**
     * The last cue that starts at or before the position; null before the first.
     */
    public static <T extends SmiData> T cueAt(ArrayList<T> track, long positionMs) {
        T found = null;
        for (T cue : track) {
            if (cue.getStart() > positionMs) {
                break;
            }
            found = cue;
        }
        return found;
    }

    /**
     * Reads a SAMI file in its charset (UTF-8, or MS949 where UTF-8 does not fit, when none is
     * given). In a file with several languages the first language's class is read. An unreadable
     * file gives an empty track.
     */
    public static ArrayList<SmiData> parse(File file, String charset) {
        ArrayList<SmiData> cues = new ArrayList<>();
        String text;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (StringUtil.isNotBlank(charset)) {
                text = new String(bytes, Charset.forName(charset));
            } else {
                text = new String(bytes, "UTF-8");
                if (text.indexOf('\uFFFD') >= 0) {
                    text = new String(bytes, "MS949");
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            return cues;
        }
        Matcher language = P_CLASS.matcher(text);
        String firstClass = language.find() ? language.group(1) : null;
        Matcher sync = SYNC.matcher(text);
        int bodyEnd = text.toLowerCase().lastIndexOf("</body>");
        if (!sync.find()) {
            return cues;
        }
        while (true) {
            long start = Long.parseLong(sync.group(1));
            int from = sync.end();
            boolean next = sync.find();
            int to = next ? sync.start() : (bodyEnd > from ? bodyEnd : text.length());
            String block = text.substring(from, to);
            Matcher p = P_CLASS.matcher(block);
            if (p.find()) {
                if (firstClass != null && !firstClass.equalsIgnoreCase(p.group(1))) {
                    if (!next) {
                        break;
                    }
                    continue;
                }
                block = block.substring(p.end());
                Matcher other = P_CLASS.matcher(block);
                if (other.find()) {
                    block = block.substring(0, other.start());
                }
            }
            block = block.replaceAll("(?i)</?p[^>]*>", "").trim();
            cues.add(new SmiData(start, block));
            if (!next) {
                break;
            }
        }
        return cues;
    }
}
