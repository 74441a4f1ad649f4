/*
 * Shows one intro page by inflating a single fixed layout; it holds no state or logic of its own.
 */
package weldelia.marungbaehr.de.weldelia.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import weldelia.marungbaehr.de.weldelia.R;

public class IntroPage6Fragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public IntroPage6Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro_page6, container, false);
        return rootView;
    }
}
