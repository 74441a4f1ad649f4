/*
 * Lists help entries by title and opens the chosen one. Each tap runs its action 100 ms later,
 * through postDelayed on the tapped view. An entry flagged startTour starts the tour through
 * MainActivity. Every other entry opens WebViewFragment with the entry's title, link and
 * from_downloaded flag, replacing the content in the content_frame. The MainActivity reference
 * comes only from setMainActivity, so that call must happen before a tour entry is tapped.
 */
package weldelia.marungbaehr.de.weldelia.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import weldelia.marungbaehr.de.weldelia.MainActivity;
import weldelia.marungbaehr.de.weldelia.R;
import weldelia.marungbaehr.de.weldelia.WebViewFragment;
import weldelia.marungbaehr.de.weldelia.models.HelpEntry;

import java.util.List;

public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.ViewHolder> {
    private Context context;
    /**
     * Set only through setMainActivity, and used only for tour entries.
     */
    private MainActivity mMainActivity;
    private List<HelpEntry> helpEntries;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        public TextView textHelp;

        public ViewHolder(View layout) {
            super(layout);
            this.layout = layout;
            this.textHelp = layout.findViewById(R.id.textHelpItem);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            layout.setOnClickListener(onClickListener);
        }
    }

    public HelpAdapter(List<HelpEntry> helpEntries, Context context) {
        this.helpEntries = helpEntries;
        this.context = context;
    }

    public void setMainActivity(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    @Override
    public HelpAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_layout_help, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final HelpEntry helpEntry = this.helpEntries.get(position);
        holder.textHelp.setText(helpEntry.title);

        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs 100 ms after the tap on the view's message queue, and it reads
                // helpEntry captured at bind time.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!helpEntry.startTour) {
                            Bundle bundle = new Bundle();
                            bundle.putString("title", helpEntry.title);
                            bundle.putString("uri", helpEntry.link);
                            // When true, WebViewFragment renders "uri" as HTML against the help
                            // assets instead of loading it as an address.
                            bundle.putBoolean("from_downloaded", helpEntry.isFromDownloaded());

                            Fragment fragment = new WebViewFragment();
                            fragment.setArguments(bundle);

                            FragmentManager fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
                            // replace removes the current content fragment, unlike the add used
                            // for claim links; the back stack entry brings the list back on Back.
                            fragmentManager.beginTransaction()
                                    .replace(R.id.content_frame, fragment, "detail")
                                    .addToBackStack(null)
                                    .commit();
                        } else {
                            mMainActivity.startTour(true);
                        }
                    }
                }, 100);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.helpEntries.size();
    }
}
