package kr.ixtevio.lib.zoneplayer.data;

public class IndexData {
    /**
     * Seconds from the start, as text.
     */
    public String startTime;
}
