package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;

/**
 * Bookmarks ordered by time, at most one a second.
 */
public class BookmarkSimpleList {

    private final ArrayList<BookmarkData> list = new ArrayList<>();

    public ArrayList<BookmarkData> getArrayList() {
        return list;
    }

    public int size() {
        return list.size();
    }

    public BookmarkData get(int index) {
        return list.get(index);
    }

    public void clear() {
        list.clear();
    }

    /**
     * Adds the bookmark at its place in time; false when one stands at that second already.
     *
     * @throws NumberFormatException when startTime is not a whole number of seconds
     */
    public boolean add(BookmarkData bookmark) {
        int time = Integer.parseInt(bookmark.startTime);
        int index = 0;
        for (; index < list.size(); index++) {
            int other = Integer.parseInt(list.get(index).startTime);
            if (other == time) {
                return false;
            }
            if (other > time) {
                break;
            }
        }
        list.add(index, bookmark);
        return true;
    }

    public boolean remove(BookmarkData bookmark) {
        return list.remove(bookmark);
    }
}
