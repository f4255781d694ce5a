/*
 * A small stand-in for the segmented button library (com.addisonelliott.segmentedbutton), written
 * from the app's calls: a horizontal row of SegmentedButton children, one of them selected.
 * Only what the app uses is here: getPosition, setPosition, setOnPositionChangedListener and
 * setEnabled.
 */
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {

    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private int position = 0;
    private OnPositionChangedListener onPositionChangedListener;

    public SegmentedButtonGroup(Context context) {
        this(context, null);
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Every addView call ends here, also the ones made while inflating the children from XML.
     * Segments without a weight share the row equally, and a tap selects the tapped segment.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof SegmentedButton && params instanceof LinearLayout.LayoutParams
                && ((LinearLayout.LayoutParams) params).weight == 0) {
            params.width = 0;
            ((LinearLayout.LayoutParams) params).weight = 1;
        }
        super.addView(child, index, params);
        if (child instanceof SegmentedButton) {
            child.setOnClickListener(v -> setPosition(indexOfButton(v), true));
        }
        updateButtons();
    }

    /** Index of the selected segment, counting only SegmentedButton children. */
    public int getPosition() {
        return position;
    }

    /**
     * Selects the segment at position. If that changes the position, the listener is told, as in
     * the library. A position out of range is ignored. There is no animation, so animate is unused.
     */
    public void setPosition(int position, boolean animate) {
        if (position < 0 || position >= buttonCount() || position == this.position) {
            return;
        }
        this.position = position;
        updateButtons();
        if (onPositionChangedListener != null) {
            onPositionChangedListener.onPositionChanged(position);
        }
    }

    public void setOnPositionChangedListener(OnPositionChangedListener onPositionChangedListener) {
        this.onPositionChangedListener = onPositionChangedListener;
    }

    /** Enables or disables the group together with its segments. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    private int buttonCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SegmentedButton) {
                count++;
            }
        }
        return count;
    }

    private int indexOfButton(View button) {
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == button) {
                return index;
            }
            if (child instanceof SegmentedButton) {
                index++;
            }
        }
        return -1;
    }

    private void updateButtons() {
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SegmentedButton) {
                child.setSelected(index == position);
                index++;
            }
        }
    }
}
