package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * A queue row's view of its download. Results: 1 stopped or failed (with a message), 2 paused,
 * 3 completed, 4 downloading.
 */
public interface IDownloadItemListener extends IInterface {

    void onUpdateProgress(int downloadID, long fileSize, long downloadSize) throws RemoteException;

    void onNotifyStatus(int downloadID, int downloadStatus, int downloadResult, String downloadMsg, int certCode, String certMessage) throws RemoteException;

    void onGetFileInformation(int downloadID, int downloadStatus, int downloadResult, long fileSize, long createTime, long reserved1, long reserved2) throws RemoteException;
}
