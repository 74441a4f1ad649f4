/*
 * Binds claim view models to card rows and wires their links. Each holder applies the user's font
 * preferences once, when it is created: a percentage size scale and an optional asset typeface.
 * onBindViewHolder sets the visibility and text of every field for the row, styles special claims
 * as raised cards, and makes the source line open either an in-app WebViewFragment or a dialog.
 * The specification text is parsed as HTML, and its links are rewritten to open in WebViewFragment
 * as well. The context must be an AppCompatActivity, since link taps use its support fragment
 * manager.
 */
package weldelia.marungbaehr.de.weldelia.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import weldelia.marungbaehr.de.weldelia.R;
import weldelia.marungbaehr.de.weldelia.WebViewFragment;
import weldelia.marungbaehr.de.weldelia.models.CalendarEntryViewModel;

import java.util.List;

public class ClaimAdapter extends RecyclerView.Adapter<ClaimAdapter.ViewHolder> {
    private List<CalendarEntryViewModel> claims;
    private Context context;

    /**
     * Font settings are read only here, so a preference change affects only holders created
     * afterwards.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        public TextView textHeadline;
        public TextView textPre;
        public TextView textClaim;
        public TextView textSource;
        public TextView textSpecification;
        public CardView cardView;

        public ViewHolder(View layout) {
            super(layout);
            this.layout = layout;
            this.textHeadline = layout.findViewById(R.id.textHeadline);
            this.textPre = layout.findViewById(R.id.textPre);
            this.textClaim = layout.findViewById(R.id.textClaim);
            this.textSource = layout.findViewById(R.id.textSource);
            this.textSpecification = layout.findViewById(R.id.textSpecification);
            this.cardView = layout.findViewById(R.id.cardView);

            Resources resources = layout.getContext().getResources();

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(layout.getContext().getApplicationContext());

            // Scale in percent, 100 by default. With a 48 px dimension and factor 125, the size is
            // 48 * 125 / 100 = 60 px; integer division drops any fraction.
            int fontSizeScaleFactor = sharedPref.getInt("pref_font_size_scale_factor", 100);
            String typeFacePath = sharedPref.getString("pref_type_face_path", null);

            // The stored value is a file name under the assets folder customfonts/.
            if (typeFacePath != null) {
                // Any failure to load the font is logged, and the views keep their default
                // typeface.
                try {
                    Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "customfonts/" + typeFacePath);
                    if (typeFace != null) {
                        this.textHeadline.setTypeface(typeFace);
                        this.textPre.setTypeface(typeFace);
                        this.textClaim.setTypeface(typeFace);
                        this.textSource.setTypeface(typeFace);
                        this.textSpecification.setTypeface(typeFace);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The unit is pixels, because getDimensionPixelSize has already converted the
            // dimension for the screen density.
            this.textHeadline.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_size_claim_headline) * fontSizeScaleFactor / 100);
            this.textPre.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_size_claim_pre) * fontSizeScaleFactor / 100);
            this.textClaim.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_size_claim_content) * fontSizeScaleFactor / 100);
            this.textSource.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_size_claim_source) * fontSizeScaleFactor / 100);
            this.textSpecification.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_size_claim_specification) * fontSizeScaleFactor / 100);
        }
    }

    public ClaimAdapter(List<CalendarEntryViewModel> claims, Context context) {
        this.claims = claims;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_layout_claim, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final CalendarEntryViewModel calendarEntryViewModel = this.claims.get(position);

        // A specification-only row hides headline, pre text, claim and source, leaving only the
        // specification below.
        if (!calendarEntryViewModel.isSpecificationOnly) {
            // A holder may come back from another row, so every view is set for this row.
            if(calendarEntryViewModel.textPre != null) {
                holder.textPre.setVisibility(View.VISIBLE);
                holder.textPre.setText(calendarEntryViewModel.textPre);
            } else {
                holder.textPre.setVisibility(View.GONE);
            }

            if(calendarEntryViewModel.textClaim != null) {
                holder.textClaim.setVisibility(View.VISIBLE);
                holder.textClaim.setText(calendarEntryViewModel.textClaim);
            } else {
                holder.textClaim.setVisibility(View.GONE);
            }

            if(calendarEntryViewModel.textReference != null) {
                holder.textSource.setVisibility(View.VISIBLE);
                holder.textSource.setText(calendarEntryViewModel.textReference);
            } else {
                holder.textSource.setVisibility(View.GONE);
            }

            // Special claims keep the card's elevation and padding and get a light background. All
            // other rows are flat, with 8 dp padding on the sides.
            if(calendarEntryViewModel.isSpecialClaim) {
                holder.cardView.setCardBackgroundColor(Color.parseColor("#FAFAFA"));
                holder.cardView.setCardElevation(context.getResources().getDimension(R.dimen.cardview_default_elevation));
                // For example, on a 480 dpi screen 12 dp becomes 36 px.
                int padding = convertDpToPixel(12);
                holder.cardView.setContentPadding(padding, padding, padding, padding);
            } else {
                holder.cardView.setCardElevation(0);
                holder.cardView.setContentPadding(convertDpToPixel(8), 0, convertDpToPixel(8), 0);
            }

            if(calendarEntryViewModel.textHeadline != null) {
                holder.textHeadline.setVisibility(View.VISIBLE);
                holder.textHeadline.setText(calendarEntryViewModel.textHeadline);
            } else {
                holder.textHeadline.setVisibility(View.GONE);
            }

            if(calendarEntryViewModel.referenceLink != null) {
                // A reference link that does not start with "http" is treated as inline HTML text
                // shown in a dialog, not as an address.
                final boolean finalIsThirdText = !calendarEntryViewModel.referenceLink.startsWith("http");
                if (!finalIsThirdText && !calendarEntryViewModel.isComment) {
                    // Web-linked claims are bold unless they are comments. The NORMAL branches
                    // reset boldness that a recycled holder may carry from another row.
                    holder.textClaim.setTypeface(holder.textClaim.getTypeface(), Typeface.BOLD);
                } else {
                    holder.textClaim.setTypeface(Typeface.create(holder.textClaim.getTypeface(), Typeface.NORMAL));
                }

                // The listener captures this bind's view model; each bind replaces the previous
                // listener.
                holder.textSource.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!finalIsThirdText) {
                            Bundle bundle = new Bundle();
                            bundle.putString("title", calendarEntryViewModel.textReference);
                            bundle.putString("uri", calendarEntryViewModel.referenceLink);

                            Fragment fragment = new WebViewFragment();
                            fragment.setArguments(bundle);

                            FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                            // add keeps the list underneath, and the back stack entry lets Back
                            // remove the page. No "from_downloaded" is set, so WebViewFragment
                            // loads "uri" as an address.
                            fragmentManager.beginTransaction().add(R.id.content_frame, fragment, "detail").addToBackStack(null).commit();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            //set title for alert dialog
                            builder.setTitle("Dritter Text");
                            //set message for alert dialog
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                builder.setMessage(Html.fromHtml(calendarEntryViewModel.referenceLink, Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                builder.setMessage(Html.fromHtml(calendarEntryViewModel.referenceLink));
                            }

                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                });
            } else {
                holder.textClaim.setTypeface(Typeface.create(holder.textClaim.getTypeface(), Typeface.NORMAL));
                // Cleared so a recycled holder does not keep the previous row's link.
                holder.textSource.setOnClickListener(null);
            }
        } else {
            // Specification-only rows get the same flat card and side padding as ordinary claims.
            holder.textHeadline.setVisibility(View.GONE);
            holder.textPre.setVisibility(View.GONE);
            holder.textClaim.setVisibility(View.GONE);
            holder.textSource.setVisibility(View.GONE);
            holder.cardView.setCardElevation(0);
            holder.cardView.setContentPadding(convertDpToPixel(8), 0, convertDpToPixel(8), 0);
        }

        if(calendarEntryViewModel.textSpecification != null) {
            holder.textSpecification.setVisibility(View.VISIBLE);
            // The parsed result is cast to Spannable so its link spans can be replaced in place.
            Spannable textSpecificationSpannable =(Spannable)Html.fromHtml(calendarEntryViewModel.textSpecification);
            // Each link keeps its text range. For a link written as text "Psalm" with target "x",
            // the tap opens WebViewFragment with title "Psalm" and uri "x".
            for(final URLSpan urlSpan : textSpecificationSpannable.getSpans(0, textSpecificationSpannable.length(), URLSpan.class)) {
                int spanStart = textSpecificationSpannable.getSpanStart(urlSpan);
                int spanEnd = textSpecificationSpannable.getSpanEnd(urlSpan);
                final String url = urlSpan.getURL();
                final String title = textSpecificationSpannable.subSequence(spanStart, spanEnd).toString();

                // Removing the URLSpan first stops its own click handling from also opening the
                // link.
                textSpecificationSpannable.removeSpan(urlSpan);
                textSpecificationSpannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("title", title);
                        bundle.putString("uri", url);

                        Fragment fragment = new WebViewFragment();
                        fragment.setArguments(bundle);

                        FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                        fragmentManager.beginTransaction().add(R.id.content_frame, fragment, "detail").addToBackStack(null).commit();
                    }
                }, spanStart, spanEnd, 0);

                // Placed on the same range to switch off the underline that link styling draws, so
                // the link looks like plain text.
                textSpecificationSpannable.setSpan(new UnderlineSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                }, spanStart, spanEnd, 0);
            }

            holder.textSpecification.setText(textSpecificationSpannable);
            // ClickableSpan taps only fire when the TextView has a link movement method.
            holder.textSpecification.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            holder.textSpecification.setVisibility(View.GONE);
        }
    }

    /**
     * Converts using the system display density relative to DENSITY_DEFAULT (160 dpi). For
     * example, 8 dp at 420 dpi is 8 * 2.625 = 21 px after rounding.
     */
    private static int convertDpToPixel(float dp) {
        Resources resources = Resources.getSystem();
        float px = dp * ((float)resources.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    @Override
    public int getItemCount() {
        return this.claims.size();
    }

}
