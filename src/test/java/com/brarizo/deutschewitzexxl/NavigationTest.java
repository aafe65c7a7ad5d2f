/*
 * Robolectric tests of MainActivity's navigation: drawer rows, launch extras, the Back history
 * kept in fragmentIds and fragmentTitles, language and dark-mode switches that restart the
 * activity, the options menu, and the link, support and settings screens. Helpers launch through
 * AppDriver and press drawer rows through the ListView's click path. They then run the main looper
 * with frames, so posted title and menu updates are applied before any assertion. A restart is
 * followed by taking the next started intent from the finishing activity and building a new
 * MainActivity from it in restarted. Expected titles are looked up by number among the
 * main_app_bar_title_txt_N strings.
 */
package com.brarizo.deutschewitzexxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Scanner;

import air.com.nwg.deutscheWitze.R;

/** Drawer, Back, language, dark mode, options menu, link, support and settings screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class NavigationTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private static String titleTxt(MainActivity activity, int n) {
        // The string is found by name at run time; if no string has that name, getIdentifier
        // returns 0 and getString throws Resources.NotFoundException.
        return activity.getString(activity.getResources().getIdentifier("main_app_bar_title_txt_" + n, "string", activity.getPackageName()));
    }

    /** Presses the drawer row, as a user does. */
    private static void click(MainActivity activity, int id) {
        ListView list = activity.navigationDrawer.drawerListView;
        list.performItemClick(null, id, list.getItemIdAtPosition(id));
        // idle runs only tasks that are already due, so callers needing delayed updates use open,
        // which adds frames.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void open(MainActivity activity, int id) {
        click(activity, id);
        frames();
    }

    /** Lets the main looper's clock run on, so the posted menu and title updates of a frame happen. */
    private static void frames() {
        AppDriver.settle(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static MainActivity launch(Intent extras) {
        MainActivity activity = AppDriver.launch(extras);
        frames();
        return activity;
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startDeepLinksOpenJokesOfTheDayAndCommunityJoke() {
        // The WitzDesTages extra opens the joke-of-the-day screen and checks drawer row 49.
        MainActivity activity = launch(new Intent().putExtra("WitzDesTages", "true"));
        assertEquals(titleTxt(activity, 47), title(activity));
        assertTrue(shown(activity) instanceof JokeOfTheDayFragment);
        assertEquals(49, activity.navigationDrawer.drawerListView.getCheckedItemPosition());

        // A Community extra carries a joke id, which reaches the details fragment as its param2
        // argument.
        activity = launch(new Intent().putExtra("Community", "4711"));
        assertEquals(titleTxt(activity, 61), title(activity));
        assertTrue(shown(activity) instanceof CommunityWitzDetailsFragment);
        assertEquals("4711", shown(activity).getArguments().getString("param2"));
        // A joke id that is no number still opens the details screen, with id -1.
        activity = launch(new Intent().putExtra("Community", "abc"));
        assertEquals("-1", shown(activity).getArguments().getString("param2"));
    }

    @Test
    public void drawerOpensEveryScreenWithItsTitle() {
        MainActivity activity = launch(null);
        for (int id = 0; id < activity.navigationDrawer.drawerListView.getCount(); id++) {
            // The size before the click lets the purchase row be checked for adding no screen.
            int before = activity.fragmentIds.size();
            String titleBefore = title(activity);
            click(activity, id);
            if (id == 57) {
                // Remove ads starts the purchase and keeps the screen.
                assertEquals(titleBefore, title(activity));
                assertEquals(before, activity.fragmentIds.size());
                continue;
            }
            // Maps a drawer id to its title number. Rows 3 to 23 shift by 1; rows 25 to 48, 49 and
            // 50 shift by 2. Rows 52 to 55 share title 49, and 58 and up shift by 4. The rest, 0,
            // 1, 2, 24, 51 and 56, use title 1. For example, id 10 gives 9 and id 60 gives 56.
            int n = id >= 3 && id <= 23 ? id - 1 : id >= 25 && id <= 48 ? id - 2 : id == 49 || id == 50 ? id - 2
                    : id >= 52 && id <= 55 ? 49 : id >= 58 ? id - 4 : 1;
            assertEquals("id " + id, titleTxt(activity, n), title(activity));
            // Each screen is added with the tag fragment_<id>, and it becomes both currentFragment
            // and the container's fragment.
            assertEquals("fragment_" + id, activity.currentFragment.getTag());
            assertSame(activity.currentFragment, shown(activity));
            assertEquals(titleTxt(activity, n), activity.fragmentTitles.get(activity.fragmentTitles.size() - 1));
            // The two Back lists grow together, one title for each id.
            assertEquals(activity.fragmentIds.size(), activity.fragmentTitles.size());
        }
    }

    @Test
    public void backWalksVisitedScreensThenAsksOnceBeforeLeaving() throws Exception {
        MainActivity activity = launch(null);
        open(activity, 60);
        open(activity, 61);
        open(activity, 2);
        open(activity, 61);
        // The history is the start screen, then 60, 61, 2 and 61 again. Back pops one entry at a
        // time: to 2, then 61, then 60, then the start screen, which leaves fragmentIds as [2].
        // The revisited 61 stays a separate entry.
        activity.onBackPressed();
        frames();
        assertEquals(titleTxt(activity, 1), title(activity));
        activity.onBackPressed();
        frames();
        assertEquals(titleTxt(activity, 57), title(activity));
        assertTrue(shown(activity) instanceof SupportFragment);
        activity.onBackPressed();
        frames();
        assertTrue(shown(activity) instanceof GallowsLinkFragment);
        activity.onBackPressed();
        frames();
        assertEquals(titleTxt(activity, 1), title(activity));
        assertEquals(Arrays.asList(2), activity.fragmentIds);
        assertEquals(Arrays.asList(titleTxt(activity, 1)), activity.fragmentTitles);
        assertEquals(2, activity.navigationDrawer.drawerListView.getCheckedItemPosition());

        // Last screen: the first press only asks; a press more than 5 s later asks again, one
        // within 5 s leaves.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.leave_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // lastBackPressTime is private, so reflection moves it 5100 ms into the past, just beyond
        // the 5 s window, without a real wait.
        Field lastPress = MainActivity.class.getDeclaredField("lastBackPressTime");
        lastPress.setAccessible(true);
        lastPress.setLong(activity, lastPress.getLong(activity) - 5100);
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.leave_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // This press comes right after the previous one, within the window, so the activity
        // finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languageRestartsOnceIntoItsResourcesAndAsset() throws Exception {
        // Starting in English lets the switch to German be checked by both the title and the asset
        // read.
        prefs().edit().putString("user_lang", "en").apply();
        MainActivity english = launch(null);
        assertLanguage(english, "en", "spruecheEN.json");
        String englishTitle = title(english);

        open(english, 62);
        // The German button saves the choice and finishes the activity, starting a replacement.
        english.findViewById(R.id.settings_lang_de).performClick();
        MainActivity german = restarted(english);
        assertEquals("de", prefs().getString("user_lang", ""));
        assertLanguage(german, "de", "sprueche.json");
        assertNotEquals(englishTitle, title(german));

        open(german, 62);
        german.findViewById(R.id.settings_lang_en).performClick();
        english = restarted(german);
        assertLanguage(english, "en", "spruecheEN.json");
        assertEquals(englishTitle, title(english));
    }

    private static void assertLanguage(MainActivity activity, String lang, String asset) throws Exception {
        // The expected title is resolved from a configuration copy set to the wanted locale,
        // independent of the activity's own resources.
        Configuration config = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        config.setLocale(new Locale(lang));
        Context resources = RuntimeEnvironment.getApplication().createConfigurationContext(config);
        assertEquals(resources.getString(R.string.main_app_bar_title_txt_1), title(activity));
        try (Scanner scanner = new Scanner(activity.getAssets().open(asset), "UTF-8")) {
            // The \A delimiter makes next return the whole asset at once, which must equal what
            // the activity read.
            assertEquals(scanner.useDelimiter("\\A").next(), activity.readSpruecheJson());
        }
    }

    /** The one MainActivity that a finishing one started; it must not restart again. */
    private static MainActivity restarted(MainActivity finishing) {
        assertTrue(finishing.isFinishing());
        Intent next = shadowOf(finishing).getNextStartedActivity();
        // A second poll returning null shows that exactly one activity was started.
        assertNull(shadowOf(finishing).getNextStartedActivity());
        // setup drives the new activity through create, start and resume, as the system would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        frames();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        return activity;
    }

    @Test
    public void darkModeRestartsIntoDarkThemeAndColours() {
        MainActivity activity = launch(null);
        open(activity, 62);
        // The switch saves darkmode_active and restarts the activity.
        activity.findViewById(R.id.settings_darkmode_switch).performClick();
        MainActivity dark = restarted(activity);
        assertTrue(prefs().getBoolean("darkmode_active", false));
        TypedValue background = new TypedValue();
        dark.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        // In the dark theme, windowBackground resolves to plain black, and the drawer list is
        // painted black as well.
        assertEquals(Color.BLACK, background.data);
        assertEquals(Color.BLACK, ((ColorDrawable) dark.navigationDrawer.drawerListView.getBackground()).getColor());

        open(dark, 61);
        // Screens opened in the dark activity show white text on a black background.
        assertEquals(Color.BLACK, ((ColorDrawable) dark.findViewById(R.id.mainLL).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) dark.findViewById(R.id.supportTxt2)).getCurrentTextColor());
        open(dark, 60);
        assertEquals(Color.WHITE, ((TextView) dark.findViewById(R.id.galgenLinkTxt1)).getCurrentTextColor());

        // Switched off again, the light theme comes back.
        open(dark, 62);
        dark.findViewById(R.id.settings_darkmode_switch).performClick();
        MainActivity light = restarted(dark);
        light.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertTrue(background.data != Color.BLACK);
    }

    @Test
    public void optionsMenuOpensItsScreensLinkPurchaseAndConsent() {
        MainActivity activity = launch(null);
        // The consent dialog shown at launch is accepted first so the toolbar menu can be used;
        // the dialog is kept for comparison with the one reopened at the end.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames();
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.action_search).isVisible());

        // Each row holds the menu item id, the drawer row it must check, and the title number it
        // must show; the search item must be hidden on each of these screens.
        int[][] screens = {{R.id.action_settings2, 61, 57}, {R.id.action_settings3, 60, 56}, {R.id.action_settings6, 62, 58}};
        for (int[] screen : screens) {
            menu.performIdentifierAction(screen[0], 0);
            frames();
            assertEquals(titleTxt(activity, screen[2]), title(activity));
            assertEquals(screen[1], activity.navigationDrawer.drawerListView.getCheckedItemPosition());
            assertFalse(menu.findItem(R.id.action_search).isVisible());
        }

        menu.performIdentifierAction(R.id.action_settings4, 0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // This menu item opens the app_link address in a view intent.
        assertEquals(activity.getString(R.string.app_link), store.getDataString());

        // The log is cleared so only this purchase attempt's messages are checked; the billing
        // flow fails, and remove_ads stays false.
        ShadowLog.clear();
        menu.performIdentifierAction(R.id.action_settings1, 0);
        frames();
        assertTrue(ShadowLog.getLogsForTag("BillingDataSource").toString().contains("Billing flow failed"));
        assertFalse(prefs().getBoolean("remove_ads", false));

        menu.performIdentifierAction(R.id.action_settings7, 0);
        frames();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // action_settings7 shows a new consent dialog, a different object from the one accepted at
        // launch.
        assertNotSame(consent, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void linkAndSupportOpenBrowserAndMailChooser() {
        MainActivity activity = launch(null);
        open(activity, 60);
        activity.findViewById(R.id.galgenLink).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The gallows link opens the mehr_von_nwg_txt11 address in a browser view intent.
        assertEquals(activity.getString(R.string.mehr_von_nwg_txt11), browser.getDataString());

        open(activity, 61);
        activity.findViewById(R.id.supportmailbtn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The chooser wraps a SENDTO intent whose mailto address is supportmail, followed by a
        // query part after the question mark.
        assertTrue(mail.getDataString().startsWith("mailto:" + activity.getString(R.string.supportmail) + "?"));
    }

    @Test
    public void settingsReminderSwitchSetsAndCancelsTheAlarm() {
        MainActivity activity = launch(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // A launch with default settings leaves exactly one alarm scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());
        open(activity, 62);
        TextView push = activity.findViewById(R.id.settings_push_switch);
        push.performClick();
        // Switching off saves false and cancels the alarm.
        assertFalse(prefs().getBoolean("push_active", true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        push.performClick();
        assertTrue(prefs().getBoolean("push_active", false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // Switching on again schedules a broadcast to NotificationPublisher 86,400,000 ms, one
        // day, after elapsedRealtime. The exact equality holds because Robolectric's clock does
        // not move between the click and the check.
        assertEquals(SystemClock.elapsedRealtime() + 24 * 60 * 60 * 1000, alarm.getTriggerAtMs());
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(NotificationPublisher.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
