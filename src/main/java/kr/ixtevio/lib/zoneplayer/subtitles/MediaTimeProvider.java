package kr.ixtevio.lib.zoneplayer.subtitles;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * The player's side of a subtitle track: it hands the track its files and shows the cues that the
 * track gives back.
 */
public interface MediaTimeProvider {

    void scheduleUpdate(OnMediaTimeListener listener, String time, String total, String sub);

    void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> list);

    void cancelNotifications(OnMediaTimeListener listener);

    long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException;

    void notifyAt(long timeUs, OnMediaTimeListener listener);

    /**
     * 0: the subtitles were read.
     */
    void onPrepared(int flag);

    void onPrepared(int flag, ArrayList<SubtitlesData> list);

    void onData(SmiData data);

    interface OnMediaTimeListener {
        /**
         * One cue as text: sub shown from time (ms), for total ms when total is given.
         */
        void initialize(String time, String total, String sub);

        void initialize(String time, String sub);

        void initialize(ArrayList<SubtitlesData> list);
    }
}
