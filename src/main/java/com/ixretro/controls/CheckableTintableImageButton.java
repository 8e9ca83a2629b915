package com.ixretro.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An ImageButton that keeps a checked state. A tap toggles it before the click listener runs, the
 * change listener hears every actual change (taps and setChecked alike), and the icon is tinted
 * from a colour list that follows the checked and enabled states (android:tint, or a default).
 */
public class CheckableTintableImageButton extends ImageButton implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableTintableImageButton button, boolean isChecked);
    }

    private boolean mChecked;
    private ColorStateList mTint;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public CheckableTintableImageButton(Context context) {
        this(context, null);
    }

    public CheckableTintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.tint});
        mTint = a.getColorStateList(0);
        a.recycle();
        if (mTint == null) {
            // Disabled: faint grey; checked: green; unchecked: grey.
            mTint = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    },
                    new int[]{0x669E9E9E, 0xFF2EB82E, 0xFF9E9E9E});
        }
        applyTint();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked == checked) {
            return;
        }
        mChecked = checked;
        refreshDrawableState();
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public boolean performClick() {
        // Toggle first so a click listener can override the new state (e.g. force it off).
        toggle();
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyTint();
    }

    private void applyTint() {
        // Called from the super constructor's state setup before mTint is assigned.
        if (mTint != null) {
            setColorFilter(mTint.getColorForState(getDrawableState(), mTint.getDefaultColor()), PorterDuff.Mode.SRC_IN);
        }
    }
}
