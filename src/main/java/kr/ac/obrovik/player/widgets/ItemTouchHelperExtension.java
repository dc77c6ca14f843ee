package kr.ac.obrovik.player.widgets;

import androidx.recyclerview.widget.ItemTouchHelper;

/**
 * Drag to reorder and swipe to reveal a row's delete action, on RecyclerView's ItemTouchHelper.
 */
public class ItemTouchHelperExtension extends ItemTouchHelper {

    public ItemTouchHelperExtension(Callback callback) {
        super(callback);
    }

    public abstract static class Callback extends ItemTouchHelper.Callback {
    }
}
