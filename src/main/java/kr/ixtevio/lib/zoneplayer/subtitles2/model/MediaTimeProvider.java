package kr.ixtevio.lib.zoneplayer.subtitles2.model;

import android.content.Context;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * The player's side of the second subtitle engine.
 */
public interface MediaTimeProvider {

    void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> list);

    void cancelNotifications(OnMediaTimeListener listener);

    /**
     * 0: the subtitles were read; langList holds their languages' titles.
     */
    void onPrepared(int flag, ArrayList<String> langList);

    void onData(SubtitlesCue cue);

    interface OnMediaTimeListener {
        void initialize(Context context, ArrayList<SubtitlesData> list);

        void onStop();
    }
}
