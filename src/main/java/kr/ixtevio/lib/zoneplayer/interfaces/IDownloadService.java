/*
 * A Binder interface for driving downloads and registering end-of-download callbacks. Stub
 * registers itself under a descriptor made from the interface's class name, so that asInterface
 * can hand back the same local object.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The download service's binder, used within the app's process.
 */
public interface IDownloadService extends IInterface {

    void setActiveDownload(ActiveDownload activeDownload) throws RemoteException;

    void resumeDownload() throws RemoteException;

    void stopDownload() throws RemoteException;

    void cancelDownload(int downloadID) throws RemoteException;

    boolean registerCallback(IDownloadServiceCallback callback) throws RemoteException;

    boolean unregisterCallback(IDownloadServiceCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadService {

        private static final String DESCRIPTOR = IDownloadService.class.getName();

        public Stub() {
            // Attaching under DESCRIPTOR is what lets asInterface find this object again from its
            // IBinder.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadService asInterface(IBinder binder) {
            // A null binder gives null. Otherwise the cast works only on what queryLocalInterface
            // returns, and that is null for a binder with nothing attached under DESCRIPTOR.
            return binder == null ? null : (IDownloadService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
