/*
 * Lets the user choose the text size and font for the watchword claim, and shows the result at
 * once on a preview of today's claim drawn over the saved background image. Both choices live in
 * the default shared preferences. "pref_font_size_scale_factor" holds a percent of the claim text
 * size and is written when a drag on the seek bar ends. "pref_type_face_path" holds a font file
 * name under the assets folder "customfonts" and is set or removed when a radio button is clicked.
 * The radio group gets a "Standard" button first and then one button per font asset, and the
 * stored name decides which button starts checked.
 */
package weldelia.marungbaehr.de.weldelia.settings;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import weldelia.marungbaehr.de.weldelia.R;
import weldelia.marungbaehr.de.weldelia.models.CalendarEntry;
import weldelia.marungbaehr.de.weldelia.models.Manager;

import java.io.IOException;
import java.util.Date;

public class FontSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Schrift");
        setContentView(R.layout.activity_font_settings);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // backgroundImage
        int backgroundImageIndex = sharedPref.getInt("pref_background_image_index", 0);
        ImageView backgroundImageView = findViewById(R.id.backgroundImage);
        // The saved index defaults to 0 and is passed to the Manager as is, and the image shown is
        // the resource held in the returned object's img field.
        backgroundImageView.setImageResource(Manager.getInstance().getBackgroundImageByIndex(backgroundImageIndex).img);

        // textPreview und -Eigenschaften
        final TextView textPreview = findViewById(R.id.textPreview);
        Manager losungenManager = Manager.getInstance();
        // Today's date is turned into a position, and the entry at that position is loaded. The
        // preview keeps the layout's own text when there is no entry or it has no watchword.
        long absoluteIndexPosition = losungenManager.readAbsoluteIndexPositionOfCalendarEntryDate(new Date());
        CalendarEntry entry = losungenManager.loadCalendarEntryAtAbsoluteIndexPosition(absoluteIndexPosition);
        if(entry != null && entry.watchword != null){
            textPreview.setText(entry.watchword.claim.text);
        }

        // Seekbar
        final AppCompatSeekBar textSizeSeekBar = findViewById(R.id.seekBarTextSize);
        // A percent where 100 leaves the dimension unchanged. A value written by
        // onStopTrackingTouch is never below 30.
        final int progress = sharedPref.getInt("pref_font_size_scale_factor", 100);
        textSizeSeekBar.setProgress(progress);

        int defaultSpSize = getResources().getDimensionPixelSize(R.dimen.text_size_claim_content);
        // Integer math truncates. For example, a 48 px dimension at 150 gives 72 px, and at 33 it
        // gives 1584/100 = 15 px. This startup sizing has no lower bound, so a stored 30 is
        // applied here.
        int targetSizePixel = defaultSpSize * textSizeSeekBar.getProgress() / 100;
        textPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSizePixel);

        textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // zu kleine Texte unterbinden
                if (progress > 30){
                    // Progress of 30 or less leaves the preview at the last size applied, so the
                    // preview never shrinks below 31 percent while dragging.
                    int defaultSpSize = getResources().getDimensionPixelSize(R.dimen.text_size_claim_content);
                    int targetSizePixel = defaultSpSize * progress / 100;
                    textPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSizePixel);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { // Wert speichern!
                SharedPreferences.Editor editor = sharedPref.edit();
                // Clamps the stored value to at least 30. For example, a drag released at 12 saves
                // 30.
                int toWrite = seekBar.getProgress() > 30 ? seekBar.getProgress() : 30;
                editor.putInt("pref_font_size_scale_factor", toWrite);
                editor.apply();
            }
        });

        // Schriftarten und Buttons zur Auswahl
        String[] fontPaths = null;
        // If listing the assets fails, fontPaths stays null and the group gets only the "Standard"
        // button.
        try { fontPaths = getAssets().list("customfonts"); } catch (IOException e) { e.printStackTrace(); }
        String currentPref = sharedPref.getString("pref_type_face_path", null);

        if(currentPref != null) {
            try{
                // The stored value is a bare file name, so the folder prefix is added here, as the
                // font buttons do. If the file cannot be loaded, the preview keeps its default
                // typeface.
                Typeface currentTf = Typeface.createFromAsset(getAssets(), "customfonts/" + currentPref);
                textPreview.setTypeface(currentTf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        // Added to the group before any font button, this button is always child 0.
        RadioButton btn = new RadioButton(this);

        // Layout für die Radiobuttons (Margin oben und unten)
        LinearLayout.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 8 dp to pixels for the top and bottom margins. The same params object is given
        // to every button in the group.
        final int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        params.setMargins(0, marginBottom, 0, marginBottom);

        // Standard Button hinzufügen
        btn.setText("Standard");
        btn.setLayoutParams(params);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textPreview.setTypeface(null); // null für standard typeface
                SharedPreferences.Editor editor = sharedPref.edit();
                // Removing the key, rather than storing a value, is how "Standard" is saved, so
                // currentPref reads null on the next start.
                editor.remove("pref_type_face_path");
                editor.apply();
            }
        });
        radioGroup.addView(btn);

        // Buttons für die einzelnen Schriftarten
        int checkedIndex = -1;
        if(fontPaths != null){
            for(int i=0; i<fontPaths.length; i++){
                String path = fontPaths[i];
                final int pos = i;

                // create RadioButton
                RadioButton fontButton = new RadioButton(this);
                fontButton.setText(path.replace(".ttf",""));
                fontButton.setLayoutParams(params);

                // Each font is loaded once here. The click listener reuses it for the preview, so
                // clicks do not reload the asset.
                final Typeface typeface = Typeface.createFromAsset(getAssets(), "customfonts/" + path);
                fontButton.setTypeface(typeface);

                // ist die pref eine auswahl von den Schriftarten?
                if(currentPref != null && currentPref.equals(path))
                    checkedIndex = pos;

                // Saves the name exactly as the asset list returned it, extension included, so the
                // equality check above matches it on the next start.
                fontButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        textPreview.setTypeface(typeface);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("pref_type_face_path", path);
                        editor.apply();
                    }
                });
                radioGroup.addView(fontButton);
            }
        }

        // ausgewählte Schriftart markieren (Index 0 ist der Standard Button)
        RadioButton rb = (RadioButton) radioGroup.getChildAt(checkedIndex+1);
        // Font i sits at child i+1. For example, a stored name equal to the third asset (i = 2)
        // checks child 3, while checkedIndex -1 (no stored name, or a name no longer among the
        // assets) checks the "Standard" button.
        rb.setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
