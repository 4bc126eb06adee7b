/*
 * Picks an int between the minValue and maxValue attributes (defaults 0 and 100) with a SeekBar in
 * a dialog. The bar runs from 0 to max minus min, and the stored value is progress plus min. With
 * min 5 and max 60, progress 0 to 55 maps to 5 to 60. A value is stored only when the dialog
 * closes with OK and the change listener accepts it.
 */
package com.lansavio.home.taskarou.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.lansavio.home.taskarou.plus.R;

/**
 * Dialog preference that picks an int between the minValue and maxValue attributes with a SeekBar.
 */
public class SeekBarPreference extends DialogPreference {
    private final int mMinValue;
    private final int mMaxValue;
    private int mDefaultValue;
    private SeekBar mSeekBar;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.quickdroid);
        mMinValue = a.getInt(R.styleable.quickdroid_minValue, 0);
        mMaxValue = a.getInt(R.styleable.quickdroid_maxValue, 100);
        a.recycle();
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        // Assumes the declared default is an Integer. It is the fallback when nothing has been
        // persisted yet.
        mDefaultValue = (Integer) defaultValue;
    }

    @Override
    protected View onCreateDialogView() {
        // A new bar is made each time the dialog opens, and onDialogClosed reads the most recent
        // one.
        mSeekBar = new SeekBar(getContext());
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setProgress(getPersistedInt(mDefaultValue) - mMinValue);
        return mSeekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            Integer value = mSeekBar.getProgress() + mMinValue;
            // Cancel, or a listener that returns false, leaves the stored value as it was.
            if (callChangeListener(value)) {
                persistInt(value);
            }
        }
    }
}
