package com.ixretro.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretro.ui.Dialogs;
import com.ixretro.v2.R;

/**
 * Static UI helpers: dialog factories (each returns a dialog that is not shown yet), the bezel and
 * toast pop-ups, soft keyboard, screen size and dp/px conversions.
 */
public final class SYUIUtils {

    private static final String YES = "Yes";
    private static final String NO = "No";

    /** How long the bezel fades in, stays and fades out, in ms. */
    private static final long BEZEL_FADE_MS = 250;
    private static final long BEZEL_HOLD_MS = 1200;

    private SYUIUtils() {
    }

    /**
     * Touch feedback only: the image is dimmed while pressed. Returns false so the view's click
     * listener still gets the tap.
     */
    public static class ImageTouchListener implements View.OnTouchListener {

        public ImageTouchListener() {
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (view instanceof ImageView) {
                ImageView image = (ImageView) view;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        image.setColorFilter(0x66000000);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        image.clearColorFilter();
                        break;
                }
            }
            return false;
        }
    }

    public static int dipToPx(Context context, int dp) {
        return SYUtils.Dp2Px(context, dp);
    }

    public static int pxToDp(int px, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(px / density);
    }

    public static int getScreenWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return getDisplayMetrics(activity).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Colours the range [start, end) and returns the same builder. */
    public static SpannableStringBuilder setColor(SpannableStringBuilder text, int start, int end, int color) {
        text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    public static ProgressDialog newLoadingDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }

    public static AlertDialog newMessageDialog(Context c, String title, String message, String buttonText, int gravity) {
        return newMessageDialog(c, title, message, buttonText, gravity, null);
    }

    /** One button labelled buttonText; a gravity of 0 keeps the message's default alignment. */
    public static AlertDialog newMessageDialog(Context c, String title, String message, String buttonText, int gravity,
                                               DialogInterface.OnClickListener onButton) {
        AlertDialog dialog = Dialogs.confirmationDialog(c, title, message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, onButton);
        setMessageGravity(dialog, gravity);
        return dialog;
    }

    public static AlertDialog newYesNoDialog(Context c, String title, String message, int gravity,
                                             DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
        return newCustomYesNoDialog(c, title, message, gravity, YES, NO,
                onYes, onNo);
    }

    public static AlertDialog newOkCancelDialog(Context c, String title, String message, int gravity,
                                                DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        return newCustomYesNoDialog(c, title, message, gravity, c.getString(android.R.string.ok),
                c.getString(android.R.string.cancel), onOk, onCancel);
    }

    public static AlertDialog newCustomYesNoDialog(Context c, String title, String message, int gravity, String yesText,
                                                   DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
        return newCustomYesNoDialog(c, title, message, gravity, yesText, c.getString(android.R.string.cancel),
                onYes, onNo);
    }

    public static AlertDialog newCustomYesNoDialog(Context c, String title, String message, int gravity, String yesText,
                                                   String noText, DialogInterface.OnClickListener onYes,
                                                   DialogInterface.OnClickListener onNo) {
        AlertDialog dialog = new AlertDialog.Builder(c)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesText, onYes)
                .setNegativeButton(noText, onNo)
                .create();
        setMessageGravity(dialog, gravity);
        return dialog;
    }

    /** A list dialog; the listener's which is the index of the picked item. */
    public static AlertDialog newChooserDialog(Context c, String title, String[] items, DialogInterface.OnClickListener onPick) {
        return new AlertDialog.Builder(c)
                .setTitle(title)
                .setItems(items, onPick)
                .create();
    }

    /** The message view exists only once the dialog is shown, so the gravity is applied then. */
    private static void setMessageGravity(final AlertDialog dialog, final int gravity) {
        if (gravity == Gravity.NO_GRAVITY) {
            return;
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setGravity(gravity);
                }
            }
        });
    }

    public static void popImprovingHangouts(Activity a, LayoutInflater inflater, int iconRes, String message, int color) {
        popImprovingHangouts(a, inflater, iconRes, message, color, false);
    }

    /**
     * Fades a bezel (icon and caption) in over the middle of the activity, then out again. The
     * caption colour may be given as a colour resource id or as a resolved colour. With
     * finishActivityAfter the activity is finished once the bezel has faded out.
     */
    public static void popImprovingHangouts(final Activity a, LayoutInflater inflater, int iconRes, String message,
                                            int color, final boolean finishActivityAfter) {
        final ViewGroup root = (ViewGroup) a.findViewById(android.R.id.content);
        final View bezel = inflater.inflate(R.layout.bezel_improving_hangouts, root, false);
        ((ImageView) bezel.findViewById(R.id.bezel_icon)).setImageResource(iconRes);
        TextView caption = (TextView) bezel.findViewById(R.id.bezel_text);
        caption.setText(message);
        caption.setTextColor(resolveColor(a, color));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(bezel, params);

        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(BEZEL_FADE_MS);
        bezel.startAnimation(fadeIn);

        // The steps are timed on the main thread rather than hung on the animations' ends, so the
        // bezel goes away and the activity finishes even when the window is never drawn.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
                fadeOut.setDuration(BEZEL_FADE_MS);
                fadeOut.setFillAfter(true);
                bezel.startAnimation(fadeOut);
            }
        }, BEZEL_FADE_MS + BEZEL_HOLD_MS);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bezel.clearAnimation();
                root.removeView(bezel);
                if (finishActivityAfter) {
                    a.finish();
                }
            }
        }, BEZEL_FADE_MS + BEZEL_HOLD_MS + BEZEL_FADE_MS);
    }

    /**
     * Resource ids carry the package in the top byte (0x7f for the app, 0x01 for android), which
     * an opaque resolved colour (0xff...) never has.
     */
    private static int resolveColor(Context context, int colorOrResId) {
        int packageByte = colorOrResId >>> 24;
        if (packageByte == 0x7f || packageByte == 0x01) {
            return ContextCompat.getColor(context, colorOrResId);
        }
        return colorOrResId;
    }

    /** A text-only toast, used for errors and short notices. */
    public static void popCinnamonToastCrunch(Activity a, LayoutInflater inflater, String message) {
        View layout = inflater.inflate(R.layout.toast_cinnamon, null);
        ((TextView) layout.findViewById(R.id.toast_text)).setText(message);

        Toast toast = new Toast(a.getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /** A toast with an icon above the text. */
    public static void popFrenchToast(Activity a, LayoutInflater inflater, int iconRes, String message, int toastDuration) {
        View layout = inflater.inflate(R.layout.toast_french, null);
        ((ImageView) layout.findViewById(R.id.toast_icon)).setImageResource(iconRes);
        ((TextView) layout.findViewById(R.id.toast_text)).setText(message);

        Toast toast = new Toast(a.getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(toastDuration);
        toast.setView(layout);
        toast.show();
    }
}
