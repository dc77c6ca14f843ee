package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told when a download ends: status 2 paused, 3 completed, any other failed.
 */
public interface IDownloadServiceCallback extends IInterface {

    void valueChanged(int downloadID, int status) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadServiceCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
