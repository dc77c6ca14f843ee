/*
 * Receives a deleted bookmark with its list position and idx.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;

public interface BookmarkDeleteListener {
    void onDeleteBookmark(int position, BookmarkData item, int idx);
}
