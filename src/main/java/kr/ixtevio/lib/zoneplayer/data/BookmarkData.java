package kr.ixtevio.lib.zoneplayer.data;

public class BookmarkData {
    public int index;
    public String title;
    /**
     * Seconds from the start, as text.
     */
    public String startTime;
    public String flag;
}
