/*
 * Lists comments with their dates and lets the user jump to the calendar entry each comment
 * belongs to. Every row shows the comment's date as weekday name plus day.month.year, and its
 * text. A tap asks MainActivity to show the calendar entry for that comment's date.
 */
package weldelia.marungbaehr.de.weldelia.adapters;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import weldelia.marungbaehr.de.weldelia.MainActivity;
import weldelia.marungbaehr.de.weldelia.R;
import weldelia.marungbaehr.de.weldelia.models.Comment;

import java.util.ArrayList;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {
    /**
     * Kept for navigation on row taps, not for inflating views.
     */
    private MainActivity activity;
    private ArrayList<Comment> comments;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView textDate;
        public TextView textComment;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.textDate = itemView.findViewById(R.id.textDate);
            this.textComment = itemView.findViewById(R.id.textComment);
        }
    }

    public CommentAdapter(MainActivity activity, ArrayList<Comment> comments) {
        this.activity = activity;
        this.comments = comments;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_comment, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Comment comment = this.comments.get(position);

        // "EEEE, d.M.yyyy" gives the full weekday name and then day and month without zero
        // padding; day 5 of month 3 starts with "5.3.", followed by the four-digit year.
        holder.textDate.setText(DateFormat.format("EEEE, d.M.yyyy", comment.getDate()));
        holder.textComment.setText(comment.getText());

        // Rebuilt on each bind so a recycled row navigates to its current comment's date.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showCalenderEntryForDate(comment.getDate());
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.comments.size();
    }
}
