/*
 * Shows every background image the shared Manager offers as a three-column grid, with
 * BackgroundImageAdapter binding the list to the cells. The up arrow in the action bar closes the
 * screen.
 */
package weldelia.marungbaehr.de.weldelia.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import weldelia.marungbaehr.de.weldelia.R;
import weldelia.marungbaehr.de.weldelia.adapters.BackgroundImageAdapter;
import weldelia.marungbaehr.de.weldelia.models.BackgroundImage;
import weldelia.marungbaehr.de.weldelia.models.Manager;

import java.util.ArrayList;

public class BackgroundImageSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Hintergrundbild");
        setContentView(R.layout.activity_background_image_settings);

        ArrayList<BackgroundImage> backgroundImages = Manager.getInstance().getAllAvailableBackgroundImages();

        RecyclerView imageRecyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutMan = new GridLayoutManager(this, 3);
        imageRecyclerView.setLayoutManager(layoutMan);

        BackgroundImageAdapter adapter = new BackgroundImageAdapter(backgroundImages, this);
        imageRecyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // The up arrow enabled in onCreate arrives as android.R.id.home and finishes the activity,
        // and every item, that one included, still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }
}
