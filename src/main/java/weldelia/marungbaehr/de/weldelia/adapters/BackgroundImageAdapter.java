/*
 * Lists background image thumbnails and records the user's choice. The selected index is kept in
 * default shared preferences under "pref_background_image_index". Binding highlights the row whose
 * position equals that index. A tap stores the tapped position and finishes the hosting activity,
 * so the choice takes effect wherever the preference is read.
 */
package weldelia.marungbaehr.de.weldelia.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import weldelia.marungbaehr.de.weldelia.R;
import weldelia.marungbaehr.de.weldelia.models.BackgroundImage;

import java.util.ArrayList;

/**
 * The context must be an AppCompatActivity, because a tap casts it to finish the screen.
 */
public class BackgroundImageAdapter extends RecyclerView.Adapter<BackgroundImageAdapter.ViewHolder> {
    private ArrayList<BackgroundImage> images;
    private Context context;

    /**
     * The whole row layout is the tap target, not just the image.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        public ImageView imageView;

        public ViewHolder(View layout) {
            super(layout);
            this.layout = layout;
            imageView = layout.findViewById(R.id.backgroundImageView);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            layout.setOnClickListener(onClickListener);
        }
    }

    public BackgroundImageAdapter(ArrayList<BackgroundImage> images, Context context) {
        this.images = images;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_background_image, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        BackgroundImage backgroundImage = this.images.get(position);
        holder.imageView.setImageResource(backgroundImage.thumbnail);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // A missing preference defaults to 0, so the first image counts as selected. The else
        // branch clears the highlight, because a recycled holder may still carry it from another
        // row.
        if(position == sharedPref.getInt("pref_background_image_index", 0)) {
            holder.layout.setBackgroundResource(R.color.colorAccent);
        } else {
            holder.layout.setBackgroundResource(0);
        }

        holder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the tapped row is highlighted, and the others are not refreshed, because
                // the activity is closed right after.
                holder.layout.setBackgroundResource(R.color.colorAccent);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Stores the adapter position, not an image identifier, so the stored choice
                // depends on the order of the images list.
                editor.putInt("pref_background_image_index", position);
                editor.apply();
                ((AppCompatActivity) context).finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.images.size();
    }

}
