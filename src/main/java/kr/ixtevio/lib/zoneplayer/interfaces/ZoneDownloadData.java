package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * A downloaded lecture file; fileID is its row in the database.
 */
public class ZoneDownloadData extends ZoneDownloadReqData {
    public int fileID;
}
