/*
 * A small stand-in for the segmented button library (com.addisonelliott.segmentedbutton), written
 * from the app's calls: one segment of a SegmentedButtonGroup. It is a plain Button; the app only
 * calls setText on it. When selected it shows a plain colorLink background with white text, and
 * otherwise its normal look.
 */
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.cydavex.argusmobile.R;

public class SegmentedButton extends Button {

    // The look from the layout, restored when the segment is no longer selected.
    private Drawable plainBackground;
    private ColorStateList plainTextColors;

    public SegmentedButton(Context context) {
        this(context, null);
    }

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        plainBackground = getBackground();
        plainTextColors = getTextColors();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (plainTextColors == null) {
            return; // called from the super constructor, before the plain look is saved
        }
        if (selected) {
            setBackgroundColor(getResources().getColor(R.color.colorLink));
            setTextColor(Color.WHITE);
        } else {
            setBackground(plainBackground);
            setTextColor(plainTextColors);
        }
    }
}
