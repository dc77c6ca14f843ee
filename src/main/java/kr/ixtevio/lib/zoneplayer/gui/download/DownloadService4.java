/*
 * Runs each download on a worker thread that resumeDownload starts for the item last given to
 * setActiveDownload; while that worker lives, another resume does nothing. stopDownload, a
 * cancelDownload for the running id, and onDestroy only raise a flag that the copy loop checks
 * after each chunk. The partial file stays on disk, and the next run continues it with a Range
 * request. Every run ends by filling the request's status fields, telling the row's listener,
 * clearing the static running item and posting valueChanged to a snapshot of the callbacks.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.network.CustomHTTPClient;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one queued lecture at a time into ContentFileManager's folder, resuming from the
 * bytes already there. Its row hears of the file, the progress and the result; a finished lecture
 * is written to ContentsDatabase2 with its course, and the registered callbacks are told on the
 * main thread (3 completed, 2 stopped, 1 failed).
 */
public class DownloadService4 extends Service {

    /**
     * The same numbers as IDownloadItemListener's results. RESULT_DOWNLOADING goes only to the
     * listener while bytes arrive; the callbacks only ever get 1, 2 or 3.
     */
    private static final int RESULT_FAILED = 1;
    private static final int RESULT_PAUSED = 2;
    private static final int RESULT_COMPLETED = 3;
    private static final int RESULT_DOWNLOADING = 4;

    /**
     * Static and volatile so getActiveDownload sees it from any thread. It is set before the
     * worker starts and cleared once the listener has been told.
     */
    private static volatile ActiveDownload running;

    private final ArrayList<IDownloadServiceCallback> callbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by binder calls and read only by resumeDownload, so setting it while a download runs
     * affects only the next resume.
     */
    private ActiveDownload pending;
    /**
     * Volatile because binder threads write it and the worker thread reads it.
     */
    private volatile boolean stopRequested;
    private Thread worker;

    /**
     * The download in progress, or null.
     */
    public static ActiveDownload getActiveDownload() {
        return running;
    }

    private final IDownloadService.Stub binder = new IDownloadService.Stub() {
        @Override
        public void setActiveDownload(ActiveDownload activeDownload) {
            pending = activeDownload;
        }

        @Override
        public void resumeDownload() {
            if (pending == null || (worker != null && worker.isAlive())) {
                return;
            }
            final ActiveDownload download = pending;
            // Cleared before the new thread starts, so a stop raised for an earlier run does not
            // pause this one at its first chunk.
            stopRequested = false;
            running = download;
            worker = new Thread(() -> download(download));
            worker.start();
        }

        @Override
        public void stopDownload() {
            stopRequested = true;
        }

        @Override
        public void cancelDownload(int downloadID) {
            ActiveDownload download = running;
            // Only the running item is stopped; any other id leaves the flag untouched.
            if (download != null && download.DOWNLOAD_REQ_DATA.downloadID == downloadID) {
                stopRequested = true;
            }
        }

        @Override
        public boolean registerCallback(IDownloadServiceCallback callback) {
            synchronized (callbacks) {
                // The contains check keeps a callback from being registered twice; a duplicate
                // returns false.
                return !callbacks.contains(callback) && callbacks.add(callback);
            }
        }

        @Override
        public boolean unregisterCallback(IDownloadServiceCallback callback) {
            synchronized (callbacks) {
                return callbacks.remove(callback);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // NOT_STICKY: the system does not restart the service after killing it, since work only
        // starts through the binder.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopRequested = true;
        super.onDestroy();
    }

    private void download(ActiveDownload download) {
        ZoneDownloadReqData req = download.DOWNLOAD_REQ_DATA;
        IDownloadItemListener listener = download.DOWNLOAD_LISTENER;
        int result;
        String message = null;
        try {
            if (StringUtil.isBlank(req.filePath)) {
                // Example: site "s1", course "c2", lecture "7" and fileName "a/b/v.mp4" give
                // "s1_c2_7_v.mp4" in the storage folder. A null fileName becomes "null" through
                // String.valueOf.
                req.filePath = new File(ContentFileManager.getInstance(this).getStorageDir(),
                        req.siteID + "_" + req.courseID + "_" + req.lectureID + "_" + new File(String.valueOf(req.fileName)).getName()).getPath();
            }
            File file = new File(req.filePath);
            result = fetch(req, listener, file);
            if (result == RESULT_COMPLETED) {
                saveCompleted(req, file.getParentFile());
            }
        } catch (IOException | RuntimeException | RemoteException e) {
            Lib.log("download: " + e);
            // Any I/O, runtime or remote error, whether in the fetch or in saving, ends the run as
            // failed with the exception's message.
            result = RESULT_FAILED;
            message = String.valueOf(e.getMessage());
        }
        req.downloadResult = result;
        req.downloadStatus = result;
        req.downloadMsg = message;
        try {
            // The same code is passed as both status and result, with cert code 0 and no cert
            // message.
            listener.onNotifyStatus(req.downloadID, result, result, message, 0, null);
        } catch (RemoteException e) {
            Lib.log("download listener: " + e);
        }
        // Cleared before the callbacks are posted, so they find no active download.
        running = null;
        final int downloadID = req.downloadID;
        final int status = result;
        mainHandler.post(() -> {
            ArrayList<IDownloadServiceCallback> targets;
            synchronized (callbacks) {
                // Copied under the lock so that register and unregister calls during delivery
                // cannot change the list being looped over.
                targets = new ArrayList<>(callbacks);
            }
            for (IDownloadServiceCallback callback : targets) {
                try {
                    callback.valueChanged(downloadID, status);
                } catch (RemoteException e) {
                    Lib.log("download callback: " + e);
                }
            }
        });
    }

    /**
     * Downloads req.downURL into file, asking for the bytes after those already there.
     */
    private int fetch(ZoneDownloadReqData req, IDownloadItemListener listener, File file) throws IOException, RemoteException {
        // Bytes already on disk decide where the request resumes; a missing file starts at 0.
        long offset = file.exists() ? file.length() : 0;
        HashMap<String, String> headers = new HashMap<>();
        if (offset > 0) {
            headers.put("Range", "bytes=" + offset + "-");
        }
        try (Response response = new CustomHTTPClient().get(req.downURL, headers, null)) {
            if (response == null) {
                throw new IOException("no response: " + req.downURL);
            }
            // 416 (range not satisfiable) on a resume is taken to mean the file is already whole,
            // so its size becomes the bytes on disk.
            if (response.code() == 416 && offset > 0) {
                req.fileSize = req.downloadSize = offset;
                return RESULT_COMPLETED;
            }
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            // 206 means the server honoured the range, so bytes are appended. A 200 resends the
            // whole file, so writing restarts from 0 and the partial file is overwritten.
            boolean append = response.code() == 206;
            long done = append ? offset : 0;
            // Example: 1000 bytes on disk and a 206 body of 500 give fileSize 1500. An unknown
            // length (-1) gives -1.
            req.fileSize = body.contentLength() < 0 ? -1 : done + body.contentLength();
            req.downloadSize = done;
            req.createTime = System.currentTimeMillis();
            listener.onGetFileInformation(req.downloadID, RESULT_DOWNLOADING, RESULT_DOWNLOADING, req.fileSize, req.createTime, 0, 0);
            listener.onNotifyStatus(req.downloadID, RESULT_DOWNLOADING, RESULT_DOWNLOADING, null, 0, null);
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                int n;
                // read returns -1 at end of stream; the > 0 test also ends the loop on 0.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    req.downloadSize = done;
                    listener.onUpdateProgress(req.downloadID, req.fileSize, done);
                    // Checked after the chunk is written, so every byte read is kept; returning
                    // closes the streams and the response.
                    if (stopRequested) {
                        return RESULT_PAUSED;
                    }
                }
            }
            // Replaced by the bytes actually received, which also settles an unknown (-1) length.
            req.fileSize = done;
            return RESULT_COMPLETED;
        }
    }

    /**
     * Writes the lecture's file row, and its course row with the course image saved beside the
     * files.
     */
    private void saveCompleted(ZoneDownloadReqData req, File dir) {
        ContentsDatabase2 db = ContentsDatabase2.getInstance(this);
        CourseInfoData course = new CourseInfoData();
        course.siteID = req.siteID;
        course.courseID = req.courseID;
        course.courseName = req.courseName;
        course.teacherName = req.teacherName;
        // The current number of the site's courses, so a new course goes to the end of the list;
        // addCourseInfo ignores it for a course already saved.
        course.courseSeq = db.getCourseInfoDataBySiteID(req.siteID).size();
        if (StringUtil.isNotBlank(req.courseImageURL)) {
            File image = new File(dir, req.siteID + "_" + req.courseID + ".img");
            try (Response response = new CustomHTTPClient().get(req.courseImageURL, null, null)) {
                if (response != null && response.isSuccessful() && response.body() != null) {
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(image)) {
                        byte[] buffer = new byte[16 * 1024];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                    course.courseImagePath = image.getPath();
                }
            } catch (IOException e) {
                Lib.log("course image: " + e);
            }
        }
        // Set before addFileInfo so the stored JSON records the lecture as completed.
        req.downloadResult = RESULT_COMPLETED;
        db.addFileInfo(req);
        db.addCourseInfo(course);
    }
}
