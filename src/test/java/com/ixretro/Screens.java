package com.ixretro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixretro.server.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test side of the host: runs the main looper and opens the screens the app starts. */
public final class Screens {

    private Screens() {
    }

    /** Runs the main looper (and real background threads) until the app starts another screen. */
    public static Intent nextStarted(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            sleep(10);
        }
        throw new AssertionError("no screen was started within " + timeoutMillis + " ms");
    }

    /** Runs the main looper (and real background threads) until the condition holds. */
    public static void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    /**
     * Call after each test: lets the app's requests of this test come back and run here, so that
     * none of their callbacks reaches the next test (the server has been quiet for a while, and no
     * Retrofit thread is still sending a call or reading its answer).
     */
    public static void settle() {
        try {
            ReplacementServer server = ReplacementServer.forApp();
            waitUntil("the app's requests to end", 20000, () -> (server == null || server.idleFor(300)) && !retrofitBusy());
            sleep(50); // a call that just ended hands its callback to the main looper
            shadowOf(Looper.getMainLooper()).idle();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a Retrofit thread is running a call: it is named Retrofit-Idle again once the call ends. */
    private static boolean retrofitBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Retrofit-") && !thread.getName().equals("Retrofit-Idle")) {
                return true;
            }
        }
        return false;
    }

    /** The visible texts of the dialog shown last, or "" when none is showing. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            visibleTexts(dialog.getWindow().getDecorView(), texts);
        }
        return String.join(" | ", texts);
    }

    /** The first visible view under root whose text is the given one, ignoring case. */
    public static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) root).getText()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of a list on the screen that shows the text, once it is there. */
    public static View row(Activity activity, String text) {
        waitUntil("a row " + text, 10000, () -> viewWithText(activity.getWindow().getDecorView(), text) != null);
        View view = viewWithText(activity.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof android.widget.ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the list row that shows the text, once it is there. */
    public static void tapRow(Activity activity, String text) {
        tapRow(row(activity, text));
    }

    /** Taps a row of a list, as a finger would. */
    public static void tapRow(View row) {
        android.widget.ListView list = (android.widget.ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Clicks the view with that text on the activity's screen. */
    public static void click(Activity activity, String text) {
        View view = viewWithText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view says " + text);
        }
        view.performClick();
    }

    /** A view of the dialog showing last, or null. */
    public static View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
    }

    /** Clicks the button with that text in the dialog shown last. */
    public static void clickInDialog(String text) {
        View view = viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("the dialog has no " + text + ": " + dialogText());
        }
        view.performClick();
    }

    /** Clicks the item with that text in the list of the dialog shown last (an AlertDialog's items). */
    public static void clickItemInDialog(String text) {
        List<View> lists = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class, lists);
        for (View view : lists) {
            android.widget.ListView list = (android.widget.ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(null, i, list.getItemIdAtPosition(i));
                    return;
                }
            }
        }
        throw new AssertionError("the dialog lists no " + text);
    }

    /** The views of a type under root, depth first. */
    public static void collect(View root, Class<?> type, List<View> out) {
        if (type.isInstance(root)) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    /** The user leaves the screen and comes back to it. */
    public static void leaveAndReturn(Activity activity) {
        CONTROLLERS.get(activity).pause().stop().restart().start().resume();
    }

    /** The user closes the screen, and the system destroys it. */
    public static void close(Activity activity) {
        CONTROLLERS.remove(activity).pause().stop().destroy();
    }

    /** The device turns: the system rebuilds the screen from its saved state. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T rotate(T activity) {
        android.os.Bundle state = new android.os.Bundle();
        CONTROLLERS.remove(activity).pause().saveInstanceState(state).stop().destroy();
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state);
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible TextViews (buttons included) under a view. */
    public static void visibleTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), out);
            }
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
