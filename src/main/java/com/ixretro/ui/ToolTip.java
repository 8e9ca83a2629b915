/*
 * Shows a text tooltip in a PopupWindow next to an anchor view, with an arrow pointing at the
 * anchor's centre. It goes above the anchor when the anchor sits in the lower half of the visible
 * frame and below it otherwise. show() also registers a global-layout listener on the anchor, so
 * it re-runs on each layout pass. That displays the tooltip once the anchor is laid out and then
 * keeps it positioned. A timer closes it after the duration; tapping the text also closes it, and
 * dismiss() removes both the listener and the timer.
 */
package com.ixretro.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.v2.R;

public class ToolTip extends PopupWindow {

    private static final String TAG = ToolTip.class.getSimpleName();
    /**
     * Auto-dismiss delay in milliseconds.
     */
    private static final long DEFAULT_DURATION = 5000L;

    private TextView mHelpTextView;
    private ImageView mUpImageView;
    private ImageView mDownImageView;
    /**
     * Anchor whose tree holds mOnGlobalLayoutListener. It is kept so dismiss() can remove the
     * listener from the same observer.
     */
    private View mAnchorView;
    /**
     * Zero or less turns off the timer. See setDuration.
     */
    private long mDuration;
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    private Handler mHandler;
    private Runnable mDismissRunnable;

    public ToolTip(Context context, @StringRes int stringResId) {
        this(context, context.getString(stringResId));
    }

    /**
     * Not focusable, so the window underneath keeps focus and key input while the tooltip is up.
     */
    public ToolTip(Context context, String text) {
        super(context);
        setContentView(LayoutInflater.from(context).inflate(R.layout.tooltip, null));

        mHelpTextView = (TextView) getContentView().findViewById(R.id.text);
        mUpImageView = (ImageView) getContentView().findViewById(R.id.arrow_up);
        mDownImageView = (ImageView) getContentView().findViewById(R.id.arrow_down);

        mHelpTextView.setText(text);
        // A scrolling movement method lets long text scroll inside the height cap set in show().
        mHelpTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        mHelpTextView.setSelected(true);

        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(false);
        setTouchable(true);
        setDuration(DEFAULT_DURATION);

        mHelpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * A positive duration closes the tooltip automatically after that many milliseconds. Zero or
     * less schedules no timer and makes the popup outside-touchable with a transparent background
     * instead. Returns this for chaining.
     */
    public ToolTip setDuration(long duration) {
        mDuration = duration;
        if (mDuration <= 0) {
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        else {
            setOutsideTouchable(false);
            setBackgroundDrawable(null);
        }

        return this;
    }

    public ToolTip setBackgroundColorResource(@ColorRes int resId) {
        return setBackgroundColor(getContentView().getResources().getColor(resId));
    }

    /**
     * Tints the text bubble's background and both arrows, so the whole tooltip takes one colour.
     */
    public ToolTip setBackgroundColor(@ColorInt int color) {
        mHelpTextView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        mUpImageView.setColorFilter(color);
        mDownImageView.setColorFilter(color);

        return this;
    }

    public ToolTip show(final View anchor) {
        return show(anchor, false);
    }

    public ToolTip show(final View anchor, final boolean centerVertically) {
        return show(anchor, centerVertically, 0, 0);
    }

    /**
     * Offsets are given in dp and converted to pixels. If the anchor is not ready yet, nothing is
     * placed, but the layout listener is still registered, so the tooltip appears on the first
     * layout pass where the anchor is attached and sized.
     */
    public ToolTip show(final View anchor, final boolean centerVertically, final int xOffsetDp, final int yOffsetDp) {
        if (isAnchorViewReady(anchor)) {
            Activity context = (Activity) getContentView().getContext();
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            final Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                    location[1] + anchor.getHeight());

            LogUtils.i(TAG, "Anchor rect: " + anchorRect.toShortString());

            // The popup is measured first, because its measured size drives every placement choice
            // below.
            getContentView().measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            final int rootHeight = getContentView().getMeasuredHeight();
            final int rootWidth = getContentView().getMeasuredWidth();

            final Rect screenRect = new Rect();
            anchor.getWindowVisibleDisplayFrame(screenRect);

            final int screenWidth = screenRect.width();
            final int screenHeight = screenRect.height();

            LogUtils.i(TAG, String.format("Root: %dx%d; Screen: %dx%d", rootWidth, rootHeight, screenWidth, screenHeight));

            int yPos = anchorRect.top - rootHeight;
            boolean onTop = true;
            // Example: with a visible height of 1800 and an anchor top of 400 (less than 900), the
            // tooltip goes below at anchor.bottom with the up arrow. With a top of 1200 it goes
            // above at 1200 minus its height.
            if (anchorRect.top < screenHeight / 2) {
                yPos = anchorRect.bottom;
                onTop = false;
            }

            final int whichArrow = (onTop ? R.id.arrow_down : R.id.arrow_up);
            final int requestedX = anchorRect.centerX();

            final View arrow = (whichArrow == R.id.arrow_up) ? mUpImageView : mDownImageView;
            final View hideArrow = (whichArrow == R.id.arrow_up) ? mDownImageView : mUpImageView;

            int arrowWidth = arrow.getMeasuredWidth();

            arrow.setVisibility(View.VISIBLE);

            final ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();

            hideArrow.setVisibility(View.GONE);
            int xPos;

            // Example: screen 1080 wide, popup 600, anchor left 700 and width 100. Since 1300 >
            // 1080, xPos is 480; the anchor centre is 750, so a 40px arrow gets leftMargin 750 -
            // 480 - 20 = 250, which puts it under the anchor centre.
            if (anchorRect.left+rootWidth > screenWidth) {
                // too far to the right
                xPos = (screenWidth - rootWidth);
                // Each branch sets the margin to the anchor's centre relative to the popup's left
                // edge, minus half the arrow width, so the arrow always points at the anchor.
                param.leftMargin = (requestedX - xPos) - arrowWidth / 2;
            } else if (anchorRect.left - (rootWidth / 2) < 0) {
                // too far to the left
                xPos = anchorRect.left;
                param.leftMargin = (requestedX - xPos) - arrowWidth / 2;
            } else {
                // centered
                xPos = anchorRect.centerX() - (rootWidth / 2);
                param.leftMargin = (requestedX - xPos) - arrowWidth / 2;
            }

            // The text height is capped to the room on the chosen side, so the tooltip does not
            // run off the screen. Longer text scrolls.
            if (onTop) {
                mHelpTextView.setMaxHeight(anchorRect.top);
            }
            else {
                mHelpTextView.setMaxHeight(screenHeight - yPos);
            }

            // Shifts the tooltip by half the anchor's height toward the anchor's middle: down when
            // it sits above, up when it sits below.
            if (centerVertically) {
                int offset = anchor.getHeight() / 2;
                if (!onTop) {
                    offset *= -1;
                }
                yPos += offset;
            }

            xPos += SYUIUtils.dipToPx(context, xOffsetDp);
            yPos += SYUIUtils.dipToPx(context, yOffsetDp);

            setAnimationStyle(R.style.Animation_AppCompat_Dialog);

            // The first call shows the popup and starts the timer. Later calls, such as those from
            // the layout listener, only move it, so the timer is not restarted.
            if (!isShowing()) {
                showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

                if (mDuration > 0) {
                    // The handler runs on the main looper because the popup may only be dismissed
                    // on the UI thread.
                    mHandler = new Handler(context.getMainLooper());
                    mDismissRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (isShowing()) {
                                dismiss();
                            }
                        }
                    };
                    mHandler.postDelayed(mDismissRunnable, mDuration);
                }
            } else {
                // Passing -1 for width and height keeps the current size and changes only the
                // position.
                update(xPos, yPos, -1, -1);
            }
        }

        // Registered only once per showing. dismiss() clears this field, so a later show()
        // registers a fresh listener.
        if (mOnGlobalLayoutListener == null) {
            mAnchorView = anchor;
            mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Re-checks readiness because layout passes can run while the anchor is
                    // detached or sized to zero.
                    if (isAnchorViewReady(anchor)) {
                        show(anchor, centerVertically, xOffsetDp, yOffsetDp);
                    }
                }
            };

            anchor.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }

        return this;
    }

    /**
     * Clears the listener and pending timer before closing. Without this, a later layout pass
     * would call show() again and reopen a dismissed tooltip.
     */
    @Override
    public void dismiss() {
        // Clean up observer
        if (mAnchorView != null) {
            mAnchorView.getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        }
        mAnchorView = null;
        mOnGlobalLayoutListener = null;
        if (mHandler != null) {
            mHandler.removeCallbacks(mDismissRunnable);
        }
        mHandler = null;
        mDismissRunnable = null;

        super.dismiss();
    }

    /**
     * An anchor is ready once it is attached to a window and has a positive width or height.
     * Before that, its screen position cannot be used.
     */
    private boolean isAnchorViewReady(final View anchorView) {
        return anchorView.getWindowToken() != null && (anchorView.getWidth() > 0 || anchorView.getHeight() > 0);
    }

}
