/*
 * Lets the user set, per widget, the text, link and background colors and which kinds of content
 * appear, and stores each setting in one private preferences file under a key made of a prefix,
 * the setting name and the widget id. onCreate reads the widget id from the launching intent,
 * copies that widget's stored colors (or defaults) into the default shared preferences, builds a
 * two-tab pager with the design and content fragments, and fills a preview with today's entry. The
 * fragments write through the static save helpers and call updatePreview. Up, back, pause and
 * destroy each push an update broadcast to every widget of this provider, and the add button
 * confirms placement with RESULT_OK.
 */
package weldelia.marungbaehr.de.weldelia.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import weldelia.marungbaehr.de.weldelia.R;
import weldelia.marungbaehr.de.weldelia.models.CalendarEntry;
import weldelia.marungbaehr.de.weldelia.models.Manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The configuration screen for the {@link LosungenWidget LosungenWidget} AppWidget.
 */
public class LosungenWidgetConfigureActivity extends AppCompatActivity {

    /**
     * One file holds the settings of every widget instance; the widget id at the end of each key
     * keeps instances apart.
     */
    private static final String PREFS_NAME = "weldelia.marungbaehr.de.weldelia.LosungenWidget";
    private static final String PREF_PREFIX_KEY = "appwidget_";

    /**
     * Setting names that are joined with the prefix and widget id to form the stored key, e.g. the
     * text color of widget 7 is stored under "appwidget_font_color7".
     */
    public static final String PREF_KEY_TEXT_COLOR = "font_color";
    public static final String PREF_KEY_LINK_COLOR = "link_color";
    public static final String PREF_KEY_BACKGROUND_COLOR = "background_color";
    public static final String PREF_KEY_TEXTS = "texts";

    private TextView mWidgetPreviewClaim;
    private TextView mWidgetPreviewReference;
    private ImageView mWidgetPreviewBackground;

    /**
     * Stays INVALID when the launching intent carries no id, which makes onCreate finish at once.
     */
    public int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * True when opened for an existing widget rather than during placement; then no cancel result
     * is set, the add button is hidden and a different title is shown.
     */
    public boolean fromSettings = false;

    /**
     * commit writes synchronously, so a load that follows in the same process already sees the new
     * color.
     */
    public static void saveColorPref(Context context, int appWidgetId, String pref, int color) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putInt(PREF_PREFIX_KEY + pref + appWidgetId, color);
        prefs.commit();
    }

    /**
     * Stored as a set, so order is lost and duplicate labels collapse; loadTextsPref returns them
     * in the set's iteration order.
     */
    public static void saveTextsPref(Context context, int appWidgetId, ArrayList<String> texts) {
        Set<String> set = new HashSet<>(texts);
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putStringSet(PREF_PREFIX_KEY + "texts" + appWidgetId, set);
        prefs.commit();
    }

    /**
     * Returns 0 when nothing is stored, and every caller treats 0 as unset, so a stored fully
     * transparent black (0x00000000) behaves exactly like no setting.
     */
    public static int loadColorPref(Context context, int appWidgetId, String pref) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        int colorValue = prefs.getInt(PREF_PREFIX_KEY + pref + appWidgetId, 0);

        return colorValue;
    }

    /**
     * Returns null when no selection was ever saved; the content fragment reads null as every item
     * selected.
     */
    public static ArrayList<String> loadTextsPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        Set<String> set = prefs.getStringSet(PREF_PREFIX_KEY + "texts" + appWidgetId, null);
        if (set != null) {
            return new ArrayList<>(set);
        } else {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing id falls back to INVALID_APPWIDGET_ID, which triggers the early finish
            // below.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            fromSettings = extras.getBoolean("from_settings", false);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Seeds the default shared preferences, which the design fragment's preference screen
        // reads, with this widget's colors; an unset color becomes black text, the accent color
        // for links and a white background.
        SharedPreferences widgetPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor defaultPrefsEditor = widgetPrefs.edit();

        int widgetPref = loadColorPref(this, mAppWidgetId, PREF_KEY_TEXT_COLOR);
        if (widgetPref != 0) {
            defaultPrefsEditor.putInt(PREF_KEY_TEXT_COLOR, widgetPref);
        } else {
            defaultPrefsEditor.putInt(PREF_KEY_TEXT_COLOR, Color.BLACK);
        }

        widgetPref = loadColorPref(this, mAppWidgetId, PREF_KEY_LINK_COLOR);

        if (widgetPref != 0) {
            defaultPrefsEditor.putInt(PREF_KEY_LINK_COLOR, widgetPref);
        } else {
            defaultPrefsEditor.putInt(PREF_KEY_LINK_COLOR, getResources().getColor(R.color.colorAccent));
        }
        widgetPref = loadColorPref(this, mAppWidgetId, PREF_KEY_BACKGROUND_COLOR);

        if (widgetPref != 0) {
            defaultPrefsEditor.putInt(PREF_KEY_BACKGROUND_COLOR, widgetPref);
        } else {
            defaultPrefsEditor.putInt(PREF_KEY_BACKGROUND_COLOR, Color.WHITE);
        }
        // Committed before the pager and its fragments are created, so the design screen shows the
        // seeded values.
        defaultPrefsEditor.commit();

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        if (!fromSettings) {
            setResult(RESULT_CANCELED);
        }

        setContentView(R.layout.losungen_widget_configure);

        ActionBar supportActionBar = getSupportActionBar();
        if (!fromSettings) {
            supportActionBar.setTitle(R.string.TITLE_ADD_WIDGET);
        } else {
            supportActionBar.setTitle("Widget bearbeiten");

        }
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        Button addButton = findViewById(R.id.add_button);
        // Only during placement does the button confirm the widget; when editing from settings it
        // is hidden and leaving the screen is enough to push changes.
        if (!fromSettings) {
            addButton.setOnClickListener(mOnClickListener);
        } else {
            addButton.setVisibility(View.GONE);
        }
        // find the widget preview views and set the text.
        Manager manager = Manager.getInstance();
        // Falls back to constructing a Manager with this context when getInstance returns null.
        if (manager == null) {
            manager = new Manager(this);
        }
        // Today's entry is looked up by its absolute index; preview texts are set only when both
        // the entry and its watchword exist, otherwise the layout's own texts remain.
        long todayRelativeToFirstot = manager.readAbsoluteIndexPositionOfCalendarEntryDate(new Date());
        CalendarEntry entry = manager.loadCalendarEntryAtAbsoluteIndexPosition(todayRelativeToFirstot);

        mWidgetPreviewClaim = findViewById(R.id.widgetTextClaim);
        mWidgetPreviewReference = findViewById(R.id.widgetTextSource);
        mWidgetPreviewBackground = findViewById(R.id.widgetPreviewImageView);


        if (entry != null && entry.watchword != null) {
            if (mWidgetPreviewClaim != null)
                mWidgetPreviewClaim.setText(entry.watchword.claim.text);
            if (mWidgetPreviewReference != null)
                mWidgetPreviewReference.setText(entry.watchword.claim.reference.text);
        }

        final ViewPager viewPager = findViewById(R.id.widgetConfigureViewPager);
        TabLayout tabLayout = findViewById(R.id.widgetConfigureTabLayout);

        // Tab labels come from the adapter's getPageTitle below.
        tabLayout.setupWithViewPager(viewPager);
        // Handed to the fragments, which keep it in a static field to save settings and refresh
        // the preview.
        final LosungenWidgetConfigureActivity activity = this;
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int i) {
                // Position 0 is the design tab and position 1 the content tab; getPageTitle uses
                // the same mapping.
                if (i == 1) {
                    return WidgetConfigureContentFragment.newInstance(activity);
                } else {
                    return WidgetConfigureDesignFragment.newInstance(activity);
                }
            }

            @Override
            public int getCount() {
                return 2;
            }

            public CharSequence getPageTitle(int position) {
                if (position==1) {
                    return "Inhalt";
                } else {
                    return "Design";
                }
            }
        });

        // When editing, the stored colors are applied to the preview at once; during placement the
        // preview keeps the layout colors until the design fragment reports a change.
        if (fromSettings) {
            updatePreview();
        }
    }

    /**
     * Reads each color from the per-widget store and applies it only when nonzero, so an unset
     * color leaves the preview as it was.
     */
    public void updatePreview() {
        int widgetPref;
        widgetPref = loadColorPref(this, mAppWidgetId, PREF_KEY_TEXT_COLOR);

        if (widgetPref != 0) {
            mWidgetPreviewClaim.setTextColor(widgetPref);
        }
        widgetPref = loadColorPref(this, mAppWidgetId, PREF_KEY_LINK_COLOR);

        if (widgetPref != 0) {
            mWidgetPreviewReference.setTextColor(widgetPref);
        }
        widgetPref = loadColorPref(this, mAppWidgetId, PREF_KEY_BACKGROUND_COLOR);

        if (widgetPref != 0) {
            // The background color is split: its RGB tints the image and its alpha becomes the
            // image alpha, e.g. 0x80FF0000 gives a red tint at alpha 128.
            mWidgetPreviewBackground.setColorFilter(Color.rgb(Color.red(widgetPref), Color.green(widgetPref), Color.blue(widgetPref)));
            mWidgetPreviewBackground.setImageAlpha(Color.alpha(widgetPref));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        updateWidgets();
        finish();
        return true;
    }

    /**
     * Broadcasts APPWIDGET_UPDATE with the ids of all widgets of this provider, not just the one
     * being edited, then marks their list data changed so each list factory reloads content and
     * colors.
     */
    private void updateWidgets() {
        Intent service = new Intent(getApplication(), LosungenWidget.class);
        service.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this.getApplication(), LosungenWidget.class));
        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        sendBroadcast(service);

        widgetManager.notifyAppWidgetViewDataChanged(ids, R.id.widgetListView);
    }

    @Override
    public void onBackPressed() {
        // Back, pause and destroy all call updateWidgets, so the update may be sent several times
        // on one exit; any way of leaving pushes the latest settings.
        updateWidgets();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        updateWidgets();
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        updateWidgets();
        super.onDestroy();
    }

    /**
     * Renders the widget once, then returns RESULT_OK with the widget id, which tells the host to
     * keep the widget instead of cancelling placement.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = LosungenWidgetConfigureActivity.this;

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            LosungenWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

}
