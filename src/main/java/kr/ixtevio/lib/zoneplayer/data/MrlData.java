package kr.ixtevio.lib.zoneplayer.data;

/**
 * One media source (a video quality).
 */
public class MrlData {
    public String url;
    public String title;
}
