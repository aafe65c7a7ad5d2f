package com.brarizo.deutschewitzexxl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import air.com.nwg.deutscheWitze.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity as the launcher does, follows the restarts the app makes itself (language,
 * dark mode) and lets the main looper and the app's worker threads run.
 */
public class AppDriver {

    public static MainActivity launch(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extras != null) intent.putExtras(extras);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle(300);
        return follow(controller.get());
    }

    /** Builds the MainActivity that a finishing one started, as Android would. */
    public static MainActivity follow(MainActivity activity) {
        for (int i = 0; i < 3 && activity.isFinishing(); i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) break;
            activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            settle(300);
        }
        return activity;
    }

    /** Detaches the shown screen and attaches it again, as a return from the back stack does; returns its view. */
    public static View recreateView(MainActivity activity) {
        activity.getSupportFragmentManager().beginTransaction().detach(activity.currentFragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(activity.currentFragment).commitNow();
        settle(100);
        return activity.currentFragment.getView();
    }

    /** Runs the main looper for the given time, so posted results of worker threads arrive. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds or the time is up. */
    public static boolean await(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            settle(50);
        }
        return true;
    }

    /** The texts of the shown TextViews below root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Fills the community login screen's form and sends it; returns the message shown after the reply. */
    public static String login(MainActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.login_username_et)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password_et)).setText(password);
        View button = activity.findViewById(R.id.login_btn);
        TextView message = activity.findViewById(R.id.login_message_txt);
        button.performClick();
        settle(50);
        assertTrue(await(button::isEnabled, 8000));
        return message.getText().toString();
    }

    /** The shown story form of screen 50, or null. */
    public static Dialog storyForm() {
        Dialog form = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.geschichte_input_name_1) != null) form = dialog;
        }
        return form;
    }

    public static void sendStory(Dialog dialog, String name1, boolean terms) {
        ((EditText) dialog.findViewById(R.id.geschichte_input_name_1)).setText(name1);
        ((CheckBox) dialog.findViewById(R.id.geschichte_tos)).setChecked(terms);
        dialog.findViewById(R.id.geschichteBtn1).performClick();
    }

    /** Draws the activity's window into a PNG file (needs the native graphics mode). */
    public static void screenshot(Activity activity, File file) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
