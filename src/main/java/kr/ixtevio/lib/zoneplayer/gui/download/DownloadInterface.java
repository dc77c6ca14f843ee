package kr.ixtevio.lib.zoneplayer.gui.download;

/**
 * Marks the download components.
 */
public interface DownloadInterface {
}
