/*
 * Builds a dialog around a color picker with a saturation/value bar and an opacity bar, starting
 * from the int color the caller put in the arguments under DEFAULT_COLOR. Instances must come from
 * newInstance, which sets the preference and listener fields and adds the preference key to the
 * caller's bundle. Ok writes the picked color into the shared preferences file under that key and
 * makes it the old center color, so the dismiss that follows reports the saved color. Cancel, back
 * or an outside touch leave the old center color unchanged, so the preview is put back to the
 * starting color.
 */
package com.lansavio.home.taskarou.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.lansavio.home.taskarou.plus.Common;
import com.lansavio.home.taskarou.plus.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

/**
 * Dialog that edits a color preference live. Every picker change goes to the listener, and closing
 * the dialog reports the old center color again. The preference and listener are kept in fields,
 * which a recreated dialog lacks; the preference's key also goes in the arguments, so Ok still
 * stores the color after the dialog is recreated.
 */
public class ColorPickerPreference extends DialogFragment {
    private static final String POSITIVE_BUTTON_LABEL = "Ok";
    private static final String NEGATIVE_BUTTON_LABEL = "Cancel";
    private static final String DIALOG_TITLE = "Pick a color";
    /**
     * Argument key under which the caller stores the starting color as an int.
     */
    public static final String DEFAULT_COLOR = "default_color";
    private static final String PREFERENCE_KEY = "preference_key";

    /**
     * Receives every live color change and each restore on close; null in a dialog the system
     * recreated.
     */
    private Preference.OnPreferenceChangeListener mPrefChangeListener;
    protected ColorPicker mColorPicker;
    private Preference mPreference;

    /**
     * Changes the caller's args bundle in place by adding the preference key before attaching it
     * as the fragment arguments.
     */
    public static ColorPickerPreference newInstance(Preference pref, Bundle args, Preference.OnPreferenceChangeListener changeListener) {
        ColorPickerPreference cpp = new ColorPickerPreference();
        cpp.mPreference = pref;
        cpp.mPrefChangeListener = changeListener;
        args.putString(PREFERENCE_KEY, pref.getKey());
        cpp.setArguments(args);

        return cpp;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Bundle.getInt returns 0 when the key is absent, so a caller without DEFAULT_COLOR starts
        // at color 0.
        int defaultColor = getArguments().getInt(DEFAULT_COLOR);
        final Activity activity = getActivity();

        // Custom layout
        final View colorPickerView = activity.getLayoutInflater().inflate(R.layout.color_picker_preference, null);
        mColorPicker = colorPickerView.findViewById(R.id.picker);
        SVBar sv = colorPickerView.findViewById(R.id.svbar);
        OpacityBar op = colorPickerView.findViewById(R.id.opacitybar);
        // Setting both the current and the old center color to the start value lets a later cancel
        // or dismiss report exactly this color.
        mColorPicker.setColor(defaultColor);
        mColorPicker.setOldCenterColor(defaultColor);
        mColorPicker.addSVBar(sv);
        mColorPicker.addOpacityBar(op);

        // Fires on each drag of the wheel or bars, so the preference previews the color before it
        // is saved.
        mColorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                updatePreferenceColor(color);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(DIALOG_TITLE)
                .setView(colorPickerView)
                .setIcon(R.drawable.ic_action_brush)
                .setNegativeButton(NEGATIVE_BUTTON_LABEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(POSITIVE_BUTTON_LABEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int newColor = mColorPicker.getColor();

                        // Save the new value
                        mColorPicker.setOldCenterColor(newColor);

                        SharedPreferences prefs = activity.getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefedit = prefs.edit();
                        // The key is read from the arguments, not from mPreference, because the
                        // arguments survive recreation; commit writes synchronously.
                        prefedit.putInt(getArguments().getString(PREFERENCE_KEY), newColor).commit();

                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * A cancel also dismisses the dialog, so the listener is told the old color here and again in
     * onDismiss.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Restore the old color
        updatePreferenceColor(mColorPicker.getOldCenterColor());
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Restore the old color
        updatePreferenceColor(mColorPicker.getOldCenterColor());
        super.onDismiss(dialog);
    }

    /**
     * With a null listener, as after recreation, live previews and restores are dropped silently,
     * while Ok still saves.
     */
    private void updatePreferenceColor(int color) {
        if (mPrefChangeListener != null) {
            mPrefChangeListener.onPreferenceChange(mPreference, color);
        }
    }
}
