package kr.ixtevio.lib.zoneplayer.subtitles;

/**
 * One SAMI cue: the text (HTML) shown from start (ms) until the next cue.
 */
public class SmiData {

    private final long start;
    private final String text;

    public SmiData(long start, String text) {
        this.start = start;
        this.text = text;
    }

    public long getStart() {
        return start;
    }

    public String getText() {
        return text;
    }
}
