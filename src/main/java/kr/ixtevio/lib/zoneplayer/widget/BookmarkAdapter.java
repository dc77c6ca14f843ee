/*
 * Backs a list of bookmarks. getView builds each row in code from the caller's list and reports
 * taps through two optional listeners. A tap on the row goes to the select listener, and a tap on
 * the X goes to the delete listener.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkDeleteListener;
import kr.ixtevio.lib.zoneplayer.interfaces.BookmarkSelectListener;
import kr.ixtevio.lib.zoneplayer.util.Lib;

/**
 * The bookmark popup's rows: title and time; a tap selects, the X deletes.
 */
public class BookmarkAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The caller's list itself is kept, not copied, so changes to it appear after the adapter is
     * notified.
     */
    private final ArrayList<BookmarkData> list;
    private BookmarkSelectListener selectListener;
    private BookmarkDeleteListener deleteListener;

    public BookmarkAdapter(Context context, ArrayList<BookmarkData> list) {
        this.context = context;
        this.list = list;
    }

    public void setOnBookmarkSelectListener(BookmarkSelectListener listener) {
        selectListener = listener;
    }

    public void setOnBookmarkDeleteListener(BookmarkDeleteListener listener) {
        deleteListener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public BookmarkData getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across removals.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final BookmarkData item = list.get(position);
        LinearLayout row = new LinearLayout(context);
        // Padding and the X column's width are raw pixel values.
        row.setPadding(24, 16, 24, 16);
        TextView title = new TextView(context);
        long seconds = 0;
        try {
            // startTime holds whole seconds as text; unparseable text falls back to 0 and shows
            // "00:00".
            seconds = Long.parseLong(item.startTime);
        } catch (NumberFormatException ignored) {
        }
        // Example: a startTime of "90" becomes 90000 ms and shows as "01:30".
        title.setText(item.title + "  " + Lib.millisToString(seconds * 1000));
        // Zero width with weight 1 lets the title take all the space the fixed 64 px X column
        // leaves.
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView delete = new TextView(context);
        delete.setText("X");
        delete.setGravity(Gravity.CENTER);
        row.addView(delete, new LinearLayout.LayoutParams(64, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectListener != null) {
                    // Position and item are captured when the row is built, so the callback gets
                    // the values from that moment.
                    selectListener.onSelectedBookmark(position, item);
                }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deleteListener != null) {
                    // The adapter removes nothing itself; any removal and refresh must happen in
                    // the listener.
                    deleteListener.onDeleteBookmark(position, item, position);
                }
            }
        });
        return row;
    }
}
