/*
 * Backs a list view of subtitle language names. setSubtitlesList replaces the held entries and
 * tells the list to redraw, getView builds one padded TextView per row, and a click on a row sends
 * its position and language to the listener set last.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;

/**
 * The subtitle languages; a tap chooses one.
 */
public class SubtitlesLangAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<String> list = new ArrayList<>();
    private SubtitlesLangSelectListener listener;

    public SubtitlesLangAdapter(Context context) {
        this.context = context;
    }

    public void setOnSubtitlesLangSelectListener(SubtitlesLangSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given entries into the adapter's own list, so changes to the caller's list show
     * only after another call; notifyDataSetChanged makes the list view ask for rows again.
     */
    public void setSubtitlesList(ArrayList<String> languages) {
        list.clear();
        list.addAll(languages);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * The language at the position; "" when there is none there.
     */
    @Override
    public String getItem(int position) {
        // An out-of-range position gives "" rather than throwing, so a click on a row left over
        // from a longer list reports an empty language.
        return position >= 0 && position < list.size() ? list.get(position) : "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Builds a fresh view on every call; convertView is never reused.
        TextView view = new TextView(context);
        view.setPadding(24, 16, 24, 16);
        view.setText(getItem(position));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps do nothing.
                if (listener != null) {
                    listener.onSelectSubtitlesLang(position, getItem(position));
                }
            }
        });
        return view;
    }
}
