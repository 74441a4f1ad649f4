/*
 * Shows the widget color settings from an XML preference screen backed by the default shared
 * preferences that the activity seeds. While resumed it listens for preference changes; a change
 * to a color preference is copied into the per-widget store under the same key, and any change
 * refreshes the activity's preview. Color preferences open their picker as a dialog under one
 * fixed tag, and a custom adapter removes the start padding from category headers and hides empty
 * icon frames.
 */
package weldelia.marungbaehr.de.weldelia.widget;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.android.colorpicker.ColorPreference;

import weldelia.marungbaehr.de.weldelia.R;

public class WidgetConfigureDesignFragment extends PreferenceFragmentCompat implements
    SharedPreferences.OnSharedPreferenceChangeListener {

    private final static String DIALOG_FRAGMENT_TAG = "color_picker";
    /**
     * Static and set by newInstance; the change listener saves and refreshes through whichever
     * activity was passed last.
     */
    private static LosungenWidgetConfigureActivity mActivity;

    public static WidgetConfigureDesignFragment newInstance(LosungenWidgetConfigureActivity activity) {
        mActivity = activity;
        WidgetConfigureDesignFragment fragment = new WidgetConfigureDesignFragment();

        return fragment;
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new PreferenceGroupAdapter(preferenceScreen) {
            @SuppressLint("RestrictedApi")
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Preference preference = getItem(position);
                // Category headers lose their start padding; other rows hide the icon frame when
                // the preference has no icon, so no blank space is left where an icon would go.
                if (preference instanceof PreferenceCategory) {
                    setZeroPaddingToLayoutChildren(holder.itemView);
                } else {
                    View icon = holder.itemView.findViewById(R.id.icon_frame);
                    if (icon != null) {
                        icon.setVisibility(preference.getIcon() == null ? View.GONE : View.VISIBLE);
                    }
                }
                holder.setDividerAllowedAbove(true);
                holder.setDividerAllowedBelow(true);
            }
        };
    }

    /**
     * Recurses into each child, then sets this group's start padding to 0 while keeping top, end
     * and bottom; plain views and groups without children keep their padding.
     */
    private void setZeroPaddingToLayoutChildren(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            setZeroPaddingToLayoutChildren(viewGroup.getChildAt(i));
            viewGroup.setPaddingRelative(0,
                    viewGroup.getPaddingTop(),
                    viewGroup.getPaddingEnd(),
                    viewGroup.getPaddingBottom());
        }
    }

    /**
     * Left empty because the preferences are added in onCreate with addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.widget_color_preferences);
    }

    @Override
    public void onResume() {
        // Listening only between onResume and onPause means changes count only while this screen
        // is in front.
        super.onResume();

        /** Get a reference to the SharedPreferences of the preference screen */
        PreferenceScreen prefScreen = getPreferenceScreen();
        /** and register this class (OnSharedPreferenceChangeListener interface) as a listener */
        prefScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceScreen prefScreen = getPreferenceScreen();
        /** onPause we can release the listener  */
        prefScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        FragmentManager manager = getFragmentManager();
        /** make sure that no more than one dialog is shown */
        if (manager.findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
            return;
        }
        // Color preferences build their own picker dialog; any other kind goes to the default
        // handling.
        if (preference instanceof ColorPreference) {
            ColorPreference colorPickerPref = (ColorPreference) preference;
            DialogFragment colorPicker = colorPickerPref.createDialog();
            // Targets this fragment so the picker's result is delivered back here.
            colorPicker.setTargetFragment(this, 0);
            colorPicker.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen, so changes to other app
        // settings skip saving but still refresh the preview.
        Preference preference = findPreference(key);

        if (preference instanceof ColorPreference) {
            // Copies the value to the per-widget key, e.g. key "font_color" for widget 7 becomes
            // "appwidget_font_color7"; black is used only if the key has no value.
            LosungenWidgetConfigureActivity.saveColorPref(mActivity, mActivity.mAppWidgetId, key, sharedPreferences.getInt(key, Color.BLACK));
        }

        mActivity.updatePreview();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
