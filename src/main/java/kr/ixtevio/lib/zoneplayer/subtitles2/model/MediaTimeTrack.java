/*
 * setTimeProvider asks the provider to schedule initialize. initialize parses each file through
 * MultiSmiTrack.parse in list order, so track indices match the language titles sent to
 * onPrepared. The player then calls onTimedEvent with each position, and onStop empties the tracks
 * and forgets the shown cue.
 */
package kr.ixtevio.lib.zoneplayer.subtitles2.model;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;

/**
 * The second subtitle engine over the same SAMI files: cues of the chosen language go to the
 * provider as SubtitlesCue. A language chosen with refreshSubtitlesReserved takes effect once the
 * files are read.
 */
public class MediaTimeTrack implements MediaTimeProvider.OnMediaTimeListener {

    private MediaTimeProvider provider;
    private final ArrayList<ArrayList<SubtitlesCue>> tracks = new ArrayList<>();
    private SubtitlesCue shown;
    /**
     * -1 means no reserved choice. onTimedEvent uses a reserved index once and resets it.
     */
    private int reserved = -1;

    public void setTimeProvider(MediaTimeProvider provider, ArrayList<SubtitlesData> list) {
        this.provider = provider;
        provider.scheduleUpdate(this, list);
    }

    @Override
    public void initialize(Context context, ArrayList<SubtitlesData> list) {
        tracks.clear();
        ArrayList<String> languages = new ArrayList<>();
        for (SubtitlesData subtitles : list) {
            ArrayList<SubtitlesCue> track = new ArrayList<>();
            for (SmiData cue : MultiSmiTrack.parse(new File(subtitles.subtitlesPath), subtitles.subtitlesCharSet)) {
                track.add(new SubtitlesCue(cue.getStart(), cue.getText()));
            }
            tracks.add(track);
            languages.add(subtitles.subtitlesTitle);
        }
        provider.onPrepared(0, languages);
    }

    @Override
    public void onStop() {
        tracks.clear();
        shown = null;
    }

    public void refreshSubtitles(int index) {
        shown = null;
    }

    public void refreshSubtitlesReserved(int index) {
        reserved = index;
        shown = null;
    }

    public void onTimedEvent(int subtitlesIndex, int positionMs) {
        // The reserved index wins for this one event only. It is cleared even when it is out of
        // range and nothing is shown.
        int index = reserved >= 0 ? reserved : subtitlesIndex;
        reserved = -1;
        if (provider == null || index < 0 || index >= tracks.size()) {
            return;
        }
        SubtitlesCue cue = MultiSmiTrack.cueAt(tracks.get(index), positionMs);
        // This compares by identity, so the same cue object isn't sent twice. Clearing shown makes
        // the cue in force go out again on the next event.
        if (cue != null && cue != shown) {
            shown = cue;
            provider.onData(cue);
        }
    }
}
