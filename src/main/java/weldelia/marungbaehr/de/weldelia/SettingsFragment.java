/*
 * Shows the preferences from res/xml/settings.xml with the title "Einstellungen". A tap is matched
 * on the preference's key: three keys call MainActivity's update check, purchase restore and
 * product update, and report the click as handled. Any other key goes to the base class, which
 * handles entries that carry an intent.
 */
package weldelia.marungbaehr.de.weldelia;

import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The settings screen: its first entries open the settings activities through their intents
 * (res/xml/settings.xml), the others start MainActivity's update, restore and reload.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((MainActivity) getActivity()).showContentFrame();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey is passed on so a nested preference screen can be shown.
        setPreferencesFromResource(R.xml.settings, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Einstellungen");
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        MainActivity activity = (MainActivity) getActivity();
        String key = preference.getKey();
        // These keys must match the ones in settings.xml, or the taps fall through to the base
        // class.
        if ("check_for_updates".equals(key)) {
            activity.checkForUpdates(false);
        } else if ("restore_purchases".equals(key)) {
            activity.startRestoringProducts();
        } else if ("update_products".equals(key)) {
            activity.startUpdatingProducts();
        } else {
            return super.onPreferenceTreeClick(preference);
        }
        // true tells the base class the click was handled here.
        return true;
    }
}
