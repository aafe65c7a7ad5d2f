/*
 * Robolectric tests that drive MainActivity through its drawer to the joke-of-the-day screen and
 * the story screen, with a local test server started before each test. Each test launches through
 * AppDriver and presses drawer rows with open. It then polls with AppDriver.await until the card
 * list's adapter reaches an expected count, and only then reads the bound texts with titles. The
 * story tests also open the app's Room database through stored, so the count on disk can be
 * checked against what the list shows. Preferences are shared with the app through the default
 * SharedPreferences, so a test sets them before launching.
 */
package com.brarizo.deutschewitzexxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import air.com.nwg.deutscheWitze.R;

/** Jokes of the day (49), the daily reminder and the stories (50), with the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class DailyAndStoriesTest {

    @Before
    public void server() throws Exception {
        // Runs before every test, so each launch finds the server running; the no-connection test
        // points witze.server elsewhere only for its own duration.
        TestServer.start();
    }

    private static SharedPreferences prefs() {
        // The same default preferences the app reads, so a key written here takes effect only for
        // activities launched afterwards.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Presses the drawer row, as a user does. */
    private static void open(MainActivity activity, int id) {
        ListView list = activity.navigationDrawer.drawerListView;
        // Passing a null view and the row's own item id makes the ListView call its item click
        // listener for that position, the same path a tap takes, rather than calling into the
        // drawer directly.
        list.performItemClick(null, id, list.getItemIdAtPosition(id));
        AppDriver.settle(50);
    }

    private static RecyclerView cards(MainActivity activity) {
        return activity.findViewById(R.id.cardList);
    }

    /** The texts of each bound card, top to bottom. */
    private static List<String> titles(RecyclerView list, int viewId) {
        List<String> out = new ArrayList<>();
        // A RecyclerView only binds holders for rows in view, so each position is scrolled to and
        // settled first; otherwise findViewHolderForAdapterPosition would return null for rows off
        // screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppDriver.settle(0);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            out.add(((TextView) holder.itemView.findViewById(viewId)).getText().toString());
        }
        // Scrolling back to the top leaves position 0 bound, which later clicks on the first card
        // rely on.
        list.scrollToPosition(0);
        return out;
    }

    private static void scrollDown(RecyclerView list) {
        // Scrolling far past the end reaches the last row; the tests expect this to make the list
        // fetch its next page.
        list.scrollBy(0, 100000);
        AppDriver.settle(50);
    }

    /** Waits the given time without running the main looper, so only worker threads go on. */
    private static void workersOnly(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    @Test
    public void jokesOfTheDayPageInTheUsersLanguage() {
        // English is set before launch so the first card is checked against an English joke title.
        prefs().edit().putString("user_lang", "en").apply();
        MainActivity activity = AppDriver.launch(null);
        open(activity, 49);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof JokeOfTheDayFragment);
        RecyclerView list = cards(activity);
        // Pages arrive in tens: 10 after opening, 20 after the first scroll to the end, and 25
        // after the second, so the last page holds 5.
        assertTrue(AppDriver.await(() -> list.getAdapter().getItemCount() == 10, 5000));
        scrollDown(list);
        assertTrue(AppDriver.await(() -> list.getAdapter().getItemCount() == 20, 5000));
        scrollDown(list);
        assertTrue(AppDriver.await(() -> list.getAdapter().getItemCount() == 25, 5000));
        List<String> shown = titles(list, R.id.txtTitle);
        assertEquals("The Alarm Clock", shown.get(0));
        // Counting distinct titles shows that no page was appended twice.
        assertEquals(25, shown.stream().distinct().count());

        AppDriver.settle(0);
        // Position 0 is bound here because titles scrolled back to the top before returning.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnCardShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share chooser wraps a send intent whose text is the joke body, not its title.
        assertEquals("My alarm clock and I have a deal: it rings, and I pretend I didn't hear it.",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        RecyclerView rebuilt = AppDriver.recreateView(activity).findViewById(R.id.cardList);
        // The rebuilt view must show the same 25 titles in the same order.
        assertEquals(shown, titles(rebuilt, R.id.txtTitle));
    }

    @Test
    public void reminderIsScheduledOnResumeAndItsNotificationOpensJokesOfTheDay() throws Exception {
        // With push_active false, launching schedules no alarm; removing the key then lets the app
        // use its default, which the test expects to schedule one.
        prefs().edit().putBoolean("push_active", false).apply();
        MainActivity activity = AppDriver.launch(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        prefs().edit().remove("push_active").apply();
        activity = AppDriver.launch(null);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // Sending the scheduled PendingIntent runs what the alarm would run when it fires.
        alarm.operation.send();
        AppDriver.settle(50);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("dwitze_kanal_1", notification.getChannelId());
        // The notification must name the dwitze_kanal_1 channel, and that channel must be
        // registered, because Android 8 and later do not show notifications on unregistered
        // channels.
        assertNotNull(manager.getNotificationChannel("dwitze_kanal_1"));
        assertEquals(activity.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent is launched as a new activity, as a tap on the notification would,
        // and must land on the joke-of-the-day screen with its first page of 10.
        MainActivity opened = AppDriver.launch(tap);
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.container) instanceof JokeOfTheDayFragment);
        RecyclerView list = cards(opened);
        assertTrue(AppDriver.await(() -> list.getAdapter().getItemCount() == 10, 5000));
    }

    /** Runs work on the app's story database off the main thread, as Room wants; returns the stored count. */
    private static int stored(Consumer<menuGeschichte.StoryDao> work) {
        // Opens a second Room handle on the same named database file the app uses, so rows written
        // by either side are seen by the other.
        menuGeschichte.GeschichteDatabase database = Room.databaseBuilder(RuntimeEnvironment.getApplication(),
                menuGeschichte.GeschichteDatabase.class, "geschichte-database").build();
        try {
            // supplyAsync runs the work on the common pool while join waits, because Room rejects
            // queries on the main thread by default; a failure inside work comes back from join
            // wrapped in a CompletionException.
            return CompletableFuture.supplyAsync(() -> {
                work.accept(database.storyDao());
                return database.storyDao().getCount();
            }).join();
        } finally {
            // Closing in finally leaves no open handle behind, even when work throws.
            database.close();
        }
    }

    @Test
    public void storiesAreRequestedStoredListedNewestFirstAndDeleted() throws Exception {
        MainActivity activity = AppDriver.launch(null);
        open(activity, 50);
        // With no stories stored, the story screen shows the request form; it may appear after a
        // delay, so it is polled for.
        assertTrue(AppDriver.await(() -> AppDriver.storyForm() != null, 3000));
        Dialog dialog = AppDriver.storyForm();
        ((EditText) dialog.findViewById(R.id.geschichte_input_location)).setText("Bremen");
        // The true argument ticks the terms box; a successful send adds one card and closes the
        // form.
        AppDriver.sendStory(dialog, "Anna", true);
        RecyclerView list = cards(activity);
        assertTrue(AppDriver.await(() -> list.getAdapter().getItemCount() == 1, 5000));
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.fabGetGeschichteBtn).performClick();
        AppDriver.sendStory(AppDriver.storyForm(), "Bruno", true);
        assertTrue(AppDriver.await(() -> list.getAdapter().getItemCount() == 2, 5000));
        // Newest first: Bruno, sent second, is on top, and Anna's text contains the location typed
        // into her form.
        assertEquals(List.of("Die Geschichte von Bruno", "Die Geschichte von Anna"), titles(list, R.id.story_title));
        assertTrue(titles(list, R.id.story_text).get(1).contains("Bremen"));
        // An empty consumer only reads the count, showing that both stories are on disk.
        assertEquals(2, stored(dao -> { }));

        open(activity, 2);
        // Leaving for drawer row 2 and coming back reloads the list from the database; because
        // stories exist, no form may open.
        open(activity, 50);
        RecyclerView reopened = cards(activity);
        assertTrue(AppDriver.await(() -> reopened.getAdapter().getItemCount() == 2, 5000));
        AppDriver.settle(200);
        assertNull(AppDriver.storyForm());
        assertEquals(List.of("Die Geschichte von Bruno", "Die Geschichte von Anna"), titles(reopened, R.id.story_title));

        // Deleting removes the card from the list at once, while the stored count is polled
        // because the delete finishes off the main thread.
        reopened.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.story_delete).performClick();
        assertEquals(List.of("Die Geschichte von Anna"), titles(reopened, R.id.story_title));
        assertTrue(AppDriver.await(() -> stored(dao -> { }) == 1, 3000));
        open(activity, 2);
        open(activity, 50);
        RecyclerView afterDelete = cards(activity);
        assertTrue(AppDriver.await(() -> afterDelete.getAdapter().getItemCount() == 1, 5000));
        AppDriver.settle(200);
        assertEquals(List.of("Die Geschichte von Anna"), titles(afterDelete, R.id.story_title));

        // After a reply the view is made again: it keeps the stored stories and takes new ones.
        activity.findViewById(R.id.fabGetGeschichteBtn).performClick();
        AppDriver.sendStory(AppDriver.storyForm(), "Carla", true);
        assertTrue(AppDriver.await(() -> afterDelete.getAdapter().getItemCount() == 2, 5000));
        // The rebuilt view still has Anna and Carla, and the next send adds Dora on top of it, not
        // on the discarded view.
        RecyclerView rebuilt = AppDriver.recreateView(activity).findViewById(R.id.cardList);
        assertEquals(2, rebuilt.getAdapter().getItemCount());
        activity.findViewById(R.id.fabGetGeschichteBtn).performClick();
        AppDriver.sendStory(AppDriver.storyForm(), "Dora", true);
        assertTrue(AppDriver.await(() -> rebuilt.getAdapter().getItemCount() == 3, 5000));
        assertEquals(List.of("Die Geschichte von Dora", "Die Geschichte von Carla", "Die Geschichte von Anna"), titles(rebuilt, R.id.story_title));

        // A reply with several stories: they are stored on worker threads, but the shown list
        // changes only on the main thread.
        menuGeschichte shown = (menuGeschichte) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // handleResponse is fed a three-story reply directly, without a request; after a second of
        // worker time alone the adapter must still hold 3.
        shown.new StoryLoadTask().handleResponse(new JSONObject("{\"success\":1,\"message\":\"\",\"stories\":["
                + "{\"title\":\"Eins\",\"story_txt\":\"1\"},{\"title\":\"Zwei\",\"story_txt\":\"2\"},"
                + "{\"title\":\"Drei\",\"story_txt\":\"3\"}]}"));
        workersOnly(1000);
        assertEquals(3, rebuilt.getAdapter().getItemCount());
        // Once the main looper runs, the three new stories join the three already shown.
        assertTrue(AppDriver.await(() -> rebuilt.getAdapter().getItemCount() == 6, 5000));
        assertTrue(titles(rebuilt, R.id.story_title).containsAll(List.of("Eins", "Zwei", "Drei")));
        // Six rows on disk: Anna, Carla and Dora, plus Eins, Zwei and Drei.
        assertEquals(6, stored(dao -> { }));
    }

    @Test
    public void storyFormRequiresFirstNameAndTerms() {
        MainActivity activity = AppDriver.launch(null);
        open(activity, 50);
        assertTrue(AppDriver.await(() -> AppDriver.storyForm() != null, 3000));
        Dialog dialog = AppDriver.storyForm();
        // A name of a single space must count as missing, so the form trims the name before
        // checking it; the error text is geschichte_dialog_txt8.
        AppDriver.sendStory(dialog, " ", true);
        assertEquals(activity.getString(R.string.geschichte_dialog_txt8), ((EditText) dialog.findViewById(R.id.geschichte_input_name_1)).getError().toString());
        // With a name but the terms unticked, the name error is cleared and the checkbox gets the
        // same error text instead.
        AppDriver.sendStory(dialog, "Anna", false);
        assertNull(((EditText) dialog.findViewById(R.id.geschichte_input_name_1)).getError());
        assertEquals(activity.getString(R.string.geschichte_dialog_txt8), ((CheckBox) dialog.findViewById(R.id.geschichte_tos)).getError().toString());
        // Half a second later the form is still open and no card exists, so nothing was sent.
        AppDriver.settle(500);
        assertTrue(dialog.isShowing());
        assertEquals(0, cards(activity).getAdapter().getItemCount());
    }

    @Test
    public void storedStoriesPageByTenNewestFirst() throws Exception {
        // Twelve stories are written straight to the database before launch, Story 1 first, so the
        // app should list them from Story 12 down.
        stored(dao -> {
            for (int i = 1; i <= 12; i++) {
                menuGeschichte.Story story = new menuGeschichte.Story();
                story.title = "Story " + i;
                story.story = "Text " + i;
                dao.insertStory(story);
            }
        });

        MainActivity activity = AppDriver.launch(null);
        open(activity, 50);
        RecyclerView list = cards(activity);
        // The first page holds 10; because stories exist, no form opens.
        assertTrue(AppDriver.await(() -> list.getAdapter().getItemCount() == 10, 5000));
        assertNull(AppDriver.storyForm());
        // The next page is read on a worker thread; the shown list changes only on the main thread.
        list.scrollBy(0, 100000);
        workersOnly(1000);
        // After a second of worker time alone, the next page has not reached the adapter.
        assertEquals(10, list.getAdapter().getItemCount());
        AppDriver.settle(50);
        // The remaining 2 arrive once the main looper runs, giving 12.
        assertTrue(AppDriver.await(() -> list.getAdapter().getItemCount() == 12, 5000));
        List<String> expected = new ArrayList<>();
        for (int i = 12; i >= 1; i--) expected.add("Story " + i);
        assertEquals(expected, titles(list, R.id.story_title));
    }

    @Test
    public void withoutServerBothScreensSayNoConnection() throws Exception {
        // witze.server is read as text ending in a colon and port; only the part after the last
        // colon is replaced.
        String running = System.getProperty("witze.server");
        int port;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the app's requests fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("witze.server", running.substring(0, running.lastIndexOf(':') + 1) + port);
        try {
            MainActivity activity = AppDriver.launch(null);
            String noConnection = activity.getString(R.string.no_internet_conn);
            open(activity, 49);
            assertTrue(AppDriver.await(() -> noConnection.equals(ShadowToast.getTextOfLatestToast()), 5000));
            // The failed page load leaves the joke list empty.
            assertEquals(0, cards(activity).getAdapter().getItemCount());

            ShadowToast.reset();
            open(activity, 50);
            assertTrue(AppDriver.await(() -> AppDriver.storyForm() != null, 3000));
            Dialog dialog = AppDriver.storyForm();
            AppDriver.sendStory(dialog, "Anna", true);
            assertTrue(AppDriver.await(() -> noConnection.equals(ShadowToast.getTextOfLatestToast()), 5000));
            // The form closes even when sending fails, and no card is added.
            assertFalse(dialog.isShowing());
            assertEquals(0, cards(activity).getAdapter().getItemCount());
        } finally {
            // Restored in finally, so later tests in the same run reach the running server again.
            System.setProperty("witze.server", running);
        }
    }
}
