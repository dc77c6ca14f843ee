package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * The queue item that the download service works on, with the listener of its row.
 */
public class ActiveDownload {

    public final ZoneDownloadReqData DOWNLOAD_REQ_DATA;
    public final IDownloadItemListener DOWNLOAD_LISTENER;

    public ActiveDownload(ZoneDownloadReqData reqData, IDownloadItemListener listener) {
        DOWNLOAD_REQ_DATA = reqData;
        DOWNLOAD_LISTENER = listener;
    }
}
