/*
 * Shows a list of courses as rows. Each row has the course name, the teacher, an image from a file
 * path, and a period line that depends on the course's flags. The list can be replaced, shrunk,
 * reordered, or marked so that one row shows a delete action. The marked course is remembered by
 * identity in deleteShown, and every bind checks it. Taps and delete taps are passed to the
 * listener with the row's current position.
 */
package kr.ac.obrovik.player.components;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import kr.ac.obrovik.player.R;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;

/**
 * The course box's rows: name, teacher, image, certification end date and days left, or the
 * no-lecture mark. A row's tap and its delete action go to the CourseAdapterListener.
 */
public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.ViewHolder> {

    private final Context context;
    /**
     * Holds the caller's list object itself, not a copy, so removeItem and moveItem change the
     * caller's list as well.
     */
    private ArrayList<CourseInfoData> courseList = new ArrayList<>();
    private CourseAdapterListener listener;
    /**
     * The one course whose row shows the delete action, matched by reference in onBindViewHolder;
     * null hides it on every row.
     */
    private CourseInfoData deleteShown;

    public CourseAdapter(Context context) {
        this.context = context;
    }

    public void setOnSelectedListener(CourseAdapterListener listener) {
        this.listener = listener;
    }

    public void setCourseList(ArrayList<CourseInfoData> list) {
        // Keeps the given list object; a null list would make getItemCount throw.
        courseList = list;
        notifyDataSetChanged();
    }

    public void updateList(ArrayList<CourseInfoData> list) {
        setCourseList(list);
    }

    public ArrayList<CourseInfoData> getCourseList() {
        return courseList;
    }

    /**
     * The course at the position; null outside the list.
     */
    public CourseInfoData getItem(int position) {
        // Guards moveItem and showDelete against positions such as RecyclerView.NO_POSITION (-1)
        // or a stale index.
        return position >= 0 && position < courseList.size() ? courseList.get(position) : null;
    }

    public void removeItem(CourseInfoData course) {
        // indexOf uses the course's equals; only the first match is removed and animated.
        int position = courseList.indexOf(course);
        if (position >= 0) {
            courseList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Moves a course from one place in the list to another.
     */
    public boolean moveItem(int from, int to) {
        // Both ends must be inside the list, or nothing moves and the drag is refused.
        if (getItem(from) == null || getItem(to) == null) {
            return false;
        }
        // Moves by adjacent swaps, so the rows in between shift by one. For example, from 1 to 3
        // swaps (1,2) then (2,3): the item at 1 lands at 3, and the old 2 and 3 move to 1 and 2.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(courseList, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(courseList, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
        return true;
    }

    /**
     * Shows the delete action on that row only.
     */
    public void showDelete(int position) {
        // An out-of-range position stores null, which clears the delete action everywhere.
        deleteShown = getItem(position);
        // Rebinds every row, so a row that showed the action before loses it.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return courseList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_course, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final CourseInfoData course = courseList.get(position);
        holder.tvCourseName.setText(course.courseName);
        holder.tvTeacherName.setText(course.teacherName);
        if (course.noLecture) {
            holder.tvPeriod.setText(R.string.message_no_lecture);
        } else if (course.isCert) {
            holder.tvPeriod.setText(context.getString(R.string.course_period, course.endTime, course.remainTime));
        } else {
            // Holders are reused, so a course with neither flag must clear text left by an earlier
            // row.
            holder.tvPeriod.setText("");
        }
        // Setting null clears an old image; decodeFile also returns null when the file cannot be
        // decoded.
        holder.ivImage.setImageBitmap(course.courseImagePath == null ? null : BitmapFactory.decodeFile(course.courseImagePath));
        // Read once at bind time; the click listener reports this value, not the state at tap
        // time.
        final boolean hasDeleteIcon = course == deleteShown;
        holder.tvDelete.setVisibility(hasDeleteIcon ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at tap time and can be -1 if the row is leaving the
                    // list.
                    listener.onItemSelectedListener(holder.getAdapterPosition(), hasDeleteIcon, course.intRemainTime);
                }
            }
        });
        holder.tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the field is cleared, without a rebind; the row keeps showing the action
                // until the listener removes the item or rebinds.
                deleteShown = null;
                if (listener != null) {
                    listener.onDeleteSelectedListener(holder.getAdapterPosition());
                }
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvCourseName;
        final TextView tvTeacherName;
        final TextView tvPeriod;
        final ImageView ivImage;
        final TextView tvDelete;

        ViewHolder(View view) {
            super(view);
            tvCourseName = view.findViewById(R.id.tv_course_name);
            tvTeacherName = view.findViewById(R.id.tv_teacher_name);
            tvPeriod = view.findViewById(R.id.tv_period);
            ivImage = view.findViewById(R.id.iv_course_image);
            tvDelete = view.findViewById(R.id.tv_delete);
        }
    }

    public interface CourseAdapterListener {
        void onItemSelectedListener(int position, boolean hasDeleteIcon, int remainTime);

        void onDeleteSelectedListener(int position);
    }
}
