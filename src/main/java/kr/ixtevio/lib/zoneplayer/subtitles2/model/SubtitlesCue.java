package kr.ixtevio.lib.zoneplayer.subtitles2.model;

import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;

/**
 * A cue of the second subtitle engine.
 */
public class SubtitlesCue extends SmiData {

    public SubtitlesCue(long start, String text) {
        super(start, text);
    }
}
