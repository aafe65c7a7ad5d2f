package com.brarizo.deutschewitzexxl;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import air.com.nwg.deutscheWitze.R;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app the way its users do (see README): -Dscreen=<id> selects a drawer row,
 * -Dlang=de|en and -Ddark=true set the settings first, -Dextra=Key=Value adds a launch extra,
 * -Dlogin=<name> first logs in on the community login screen (name and password alike),
 * -Dstory=<name> sends the shown story form with that name.
 * Prints the texts on the screen and writes -Dshot (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de-w411dp-h820dp")
public class Launcher {

    @Test
    public void run() throws Exception {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        if (System.getProperty("lang") != null) prefs.edit().putString("user_lang", System.getProperty("lang")).apply();
        if (System.getProperty("dark") != null) prefs.edit().putBoolean("darkmode_active", Boolean.getBoolean("dark")).apply();
        Intent extras = null;
        String extra = System.getProperty("extra");
        if (extra != null && extra.contains("=")) {
            extras = new Intent().putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        MainActivity activity = AppDriver.launch(extras);
        String login = System.getProperty("login");
        if (login != null) {
            activity.navigationDrawer.selectItem(52);
            AppDriver.settle(300);
            AppDriver.login(activity, login, login);
        }
        String screen = System.getProperty("screen");
        if (screen != null) {
            activity.navigationDrawer.selectItem(Integer.parseInt(screen));
        }
        AppDriver.settle(Long.getLong("wait", 3000));
        String story = System.getProperty("story");
        if (story != null) {
            android.app.Dialog form = AppDriver.storyForm();
            AppDriver.sendStory(form, story, true);
            AppDriver.await(() -> !form.isShowing(), 8000);
            AppDriver.settle(500);
        }
        View content = activity.findViewById(R.id.container);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (String text : AppDriver.texts(content)) System.out.println("  " + text);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            for (String text : AppDriver.texts(dialog.getWindow().getDecorView())) System.out.println("  " + text);
        }
        File shot = new File(System.getProperty("shot", "target/screen.png"));
        AppDriver.screenshot(activity, shot);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}
