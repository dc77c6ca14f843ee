/*
 * Subtitle files go in a subtitles folder under the cache directory, named from the URL's hash, so
 * the same URL always maps to the same file. getSubtitlesFile fills such a file with a blocking
 * GET, and deleteCacheFile empties the folder.
 */
package kr.ixtevio.lib.zoneplayer.subtitles;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kr.ixtevio.lib.zoneplayer.network.CustomHTTPClient;
import okhttp3.Response;

/**
 * Downloads subtitle files into the app's cache.
 */
public class SubtitlesFileManager {

    private final Context context;

    public SubtitlesFileManager(Context context) {
        this.context = context;
    }

    private static File cacheDir(Context context) {
        return new File(context.getCacheDir(), "subtitles");
    }

    public File createCacheFile(Context context, String url) {
        File dir = cacheDir(context);
        // The result is ignored: mkdirs returns false when the folder already exists.
        dir.mkdirs();
        return new File(dir, Integer.toHexString(url.hashCode()) + ".smi");
    }

    /**
     * Downloads url into dest; 0 on success, -1 on failure.
     */
    public int getSubtitlesFile(String url, File dest) {
        // A blocking network call, so callers must be off the main thread.
        try (Response response = new CustomHTTPClient().get(url, null, null)) {
            if (response == null || !response.isSuccessful() || response.body() == null) {
                return -1;
            }
            try (InputStream in = response.body().byteStream()) {
                // REPLACE_EXISTING lets a fresh download overwrite a cached file of the same name.
                Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public void deleteCacheFile() {
        // listFiles gives null when the folder doesn't exist, as before any download.
        File[] files = cacheDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
