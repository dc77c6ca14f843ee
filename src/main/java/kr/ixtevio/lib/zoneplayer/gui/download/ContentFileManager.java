package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * Where downloaded lectures are kept: the device's storage, or the external SD card when it is
 * chosen and present.
 */
public class ContentFileManager {

    private static ContentFileManager instance;
    private final Context context;
    private boolean useExtSDCard;

    public static synchronized ContentFileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContentFileManager(context.getApplicationContext());
        }
        return instance;
    }

    private ContentFileManager(Context context) {
        this.context = context;
        useExtSDCard = ConfigurationManager.getUseExtSDCard(context);
    }

    private File sdCardDir() {
        File[] dirs = context.getExternalFilesDirs(null);
        return dirs != null && dirs.length > 1 ? dirs[1] : null;
    }

    public boolean availExtSDCard() {
        File dir = sdCardDir();
        return dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir));
    }

    public void setUseExtSDCard(boolean use) {
        useExtSDCard = use;
    }

    /**
     * The folder that new downloads go to; made when missing.
     */
    public File getStorageDir() {
        File root = useExtSDCard && availExtSDCard() ? sdCardDir() : context.getFilesDir();
        File dir = new File(root, "contents");
        dir.mkdirs();
        return dir;
    }

    public long getCurrentUsableSpace() {
        return new StatFs(getStorageDir().getPath()).getAvailableBytes();
    }

    /**
     * Deletes the file at path; a null or blank path does nothing.
     */
    public void deleteFile(String path) {
        if (StringUtil.isNotBlank(path)) {
            new File(path).delete();
        }
    }
}
