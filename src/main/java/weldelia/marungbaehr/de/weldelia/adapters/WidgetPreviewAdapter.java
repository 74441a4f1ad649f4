/*
 * Shows widget previews in a RecyclerView, each drawn from one WidgetPreview's texts, colours and
 * background tint. onCreateViewHolder inflates the preview layout once per holder, and
 * onBindViewHolder copies one item's values into it and fixes its height. A tap opens the widget
 * configuration activity for that item's widget id. The list and context given to the constructor
 * are shared by binding and click handling.
 */
package weldelia.marungbaehr.de.weldelia.adapters;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import weldelia.marungbaehr.de.weldelia.R;
import weldelia.marungbaehr.de.weldelia.models.WidgetPreview;
import weldelia.marungbaehr.de.weldelia.widget.LosungenWidgetConfigureActivity;

import java.util.ArrayList;

public class WidgetPreviewAdapter extends RecyclerView.Adapter<WidgetPreviewAdapter.ViewHolder> {
    /**
     * Looks up the preview's child views once per holder so that binding does not repeat
     * findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public RelativeLayout layout;
        public TextView textClaim;
        public TextView textSource;
        public ImageView imageBackground;

        public ViewHolder(View view) {
            super(view);

            this.view = view;

            this.layout = view.findViewById(R.id.widgetPreviewLayout);
            this.textClaim = view.findViewById(R.id.widgetTextClaim);
            this.textSource = view.findViewById(R.id.widgetTextSource);
            this.imageBackground = view.findViewById(R.id.widgetPreviewImageView);
        }
    }

    private ArrayList<WidgetPreview> widgets;
    /**
     * Used both for the dp-to-pixel conversion and to start the configuration activity.
     */
    private Context mContext;

    public WidgetPreviewAdapter(ArrayList<WidgetPreview> widgets, Context context) {
        this.widgets = widgets;
        this.mContext = context;
    }

    @Override
    @NonNull
    public WidgetPreviewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false because RecyclerView adds the view to its parent itself.
        View view = inflater.inflate(R.layout.widget_preview, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WidgetPreviewAdapter.ViewHolder holder, int position) {
        WidgetPreview widget = this.widgets.get(position);

        // A null text leaves the view's current text and colour as they are, and a colour of zero
        // likewise leaves the current colour unchanged.
        if (widget.textClaim != null) {
            holder.textClaim.setText(widget.textClaim);

            if (widget.textColor != 0) {
                holder.textClaim.setTextColor(widget.textColor);
            }
        }

        if (widget.textSource != null) {
            holder.textSource.setText(widget.textSource);

            if (widget.linkColor != 0) {
                holder.textSource.setTextColor(widget.linkColor);
            }
        }

        // Zero means no background colour, which clears a tint left from another widget. Otherwise
        // the RGB part becomes a tint and the alpha byte becomes the image alpha; for example,
        // 0x80FF0000 gives red at alpha 128. A fully transparent black (0) cannot be told apart
        // from unset.
        if (widget.backgroundColor != 0) {
            holder.imageBackground.setColorFilter(Color.rgb(Color.red(widget.backgroundColor), Color.green(widget.backgroundColor), Color.blue(widget.backgroundColor)));
            holder.imageBackground.setImageAlpha(Color.alpha(widget.backgroundColor));
        } else {
            holder.imageBackground.clearColorFilter();
            holder.imageBackground.setImageAlpha(255);
        }

        // Converts 150 dp to pixels for the current screen density, for example 300 px at density
        // 2.0; the int cast drops any fraction.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 150, mContext.getResources().getDisplayMetrics()
        );

        ViewGroup.LayoutParams params = holder.layout.getLayoutParams();
        // The height is written into the layout's existing params object, so every preview gets
        // the same height.
        params.height = px;

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent choiceIntent = new Intent(mContext, LosungenWidgetConfigureActivity.class);

                // The position is captured when the item is bound, and the item is looked up in
                // the list again at click time.
                choiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgets.get(position).id);
                choiceIntent.putExtra("from_settings", true);

                mContext.startActivity(choiceIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.widgets.size();
    }
}
