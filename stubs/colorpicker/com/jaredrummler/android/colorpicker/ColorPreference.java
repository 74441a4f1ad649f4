package com.jaredrummler.android.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Stand-in for the colour picker preference that the widget's Design tab calls (stubs/, named in
 * the README): the served com.jaredrummler:colorpicker has no androidx preference with
 * createDialog(). An androidx dialog preference, so that a tap reaches the fragment's
 * onDisplayPreferenceDialog; its dialog offers a set of colours, and the one picked is kept as an
 * int under the preference's key, in the preferences of its screen.
 */
public class ColorPreference extends DialogPreference {
    private static final String[] COLOR_NAMES = {
            "Schwarz", "Weiß", "Grau", "Rot", "Orange", "Gelb", "Grün", "Türkis", "Blau", "Violett"};
    private static final int[] COLORS = {
            Color.BLACK, Color.WHITE, 0xFF9E9E9E, 0xFFD32F2F, 0xFFFF8F00, 0xFFFBC02D,
            0xFF388E3C, 0xFF00897B, 0xFF1976D2, 0xFF7B1FA2};

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The dialog finds this preference again through its target fragment, which the caller sets.
     */
    public DialogFragment createDialog() {
        ColorDialog dialog = new ColorDialog();
        Bundle arguments = new Bundle();
        arguments.putString("key", getKey());
        dialog.setArguments(arguments);
        return dialog;
    }

    public static class ColorDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle("Farbe wählen")
                    .setItems(COLOR_NAMES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceFragmentCompat target = (PreferenceFragmentCompat) getTargetFragment();
                            ColorPreference preference = target.findPreference(requireArguments().getString("key"));
                            if (preference.callChangeListener(COLORS[which])) {
                                preference.persistInt(COLORS[which]);
                            }
                        }
                    })
                    .create();
        }
    }
}
