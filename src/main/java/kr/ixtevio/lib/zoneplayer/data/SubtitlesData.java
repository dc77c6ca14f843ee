package kr.ixtevio.lib.zoneplayer.data;

/**
 * One subtitle file: its URL on the server and, once there, its local path.
 */
public class SubtitlesData {
    public int subtitlesID;
    public String subtitlesTitle;
    public String subtitlesURL;
    public String subtitlesPath;
    public String subtitlesCharSet;
}
