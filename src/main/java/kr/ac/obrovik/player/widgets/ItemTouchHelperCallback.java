package kr.ac.obrovik.player.widgets;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import kr.ac.obrovik.player.components.CourseAdapter;

/**
 * The course box's gestures: a long press and drag moves a course in the list; a swipe to the
 * left brings out its delete action and puts the row back.
 */
public class ItemTouchHelperCallback extends ItemTouchHelperExtension.Callback {

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        CourseAdapter adapter = (CourseAdapter) recyclerView.getAdapter();
        return adapter != null && adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        RecyclerView recyclerView = (RecyclerView) viewHolder.itemView.getParent();
        if (recyclerView != null && recyclerView.getAdapter() instanceof CourseAdapter) {
            ((CourseAdapter) recyclerView.getAdapter()).showDelete(viewHolder.getAdapterPosition());
        }
    }
}
