/*
 * Exercises the app's community screens in Robolectric against a local test server. Each test
 * first creates users and jokes through the server's HTTP scripts with post and addPicture. It
 * then launches MainActivity, opens a drawer entry by its position, and checks the fragment, the
 * action-bar title, the card list and sometimes the server's own view of a joke. The login reaches
 * the app through the default SharedPreferences keys community_token and community_username, so
 * loggedIn has to run before AppDriver.launch for the app to start logged in. Helpers read the
 * adapter's CommunityWitz list, find a card by its title, click its popup menu items and pull out
 * the text handed to the share chooser.
 */
package com.brarizo.deutschewitzexxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import air.com.nwg.deutscheWitze.R;

/** Community login, the lists 52-54 with their cards and the profiles 55 / 9553. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-w411dp-h820dp")
public class CommunityListTest {
    /**
     * Static counter shared by every test in the class and incremented only in unique; it is never
     * reset, so each call gets a larger value than the one before.
     */
    private static int users;
    /**
     * Base URL of the test server, put in front of each script name;
     * failedLoadsShowTheServerMessageOrNoConnection sets the witze.server property back to this
     * value.
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test works with the URL returned by its own start call.
        server = TestServer.start();
    }

    // ---- the server's HTTP API, for the input the tests start from ----

    private JSONObject post(String script, String... kv) throws Exception {
        // The body alternates key and value, and only the values are URL-encoded, so ("a", "x y",
        // "b", "1") gives "a=x+y&b=1". An odd number of arguments throws
        // ArrayIndexOutOfBoundsException when it reads the value after the last key.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        // setDoOutput makes the connection send the body as a POST; no Content-Type is set here,
        // so the connection's default applies.
        HttpURLConnection c = (HttpURLConnection) new URL(server + "/" + script).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an HTTP error status, which fails the test; a reply
        // that is not a JSON object makes the JSONObject constructor throw.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String unique(String name) {
        // Joins the name, the counter and the nanosecond clock modulo one million with no
        // separator, so the third call at a clock ending in 1234567 gives "bob3" followed by
        // "234567", which is "bob3234567".
        return name + (++users) + System.nanoTime() % 1000000;
    }

    /** Registers name (password "pw") and returns its token. */
    private String register(String name) throws Exception {
        // getString throws JSONException when the reply has no community_token, so a refused
        // registration fails the test at this point.
        return post("login.php", "username", name, "password", "pw").getString("community_token");
    }

    /**
     * Sends activeTab "1" with a title and text; the reply is not checked here, unlike in
     * addPicture.
     */
    private void addJoke(String token, String name, String title, String text) throws Exception {
        post("add_witz.php", "community_token", token, "community_username", name, "activeTab", "1",
                "witzTitle", title, "witzTxt", text, "user_lang", "de");
    }

    /** A picture joke (multipart, as AddJokeFragment sends it); the bytes need not be a real JPEG. */
    private void addPicture(String token, String name, String title) throws Exception {
        // Builds the multipart body by hand with the fixed boundary "******": each field becomes a
        // part of "--******", a Content-Disposition line, a blank line and the value, then CRLF.
        HttpURLConnection c = (HttpURLConnection) new URL(server + "/add_witz.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data;boundary=******");
        StringBuilder body = new StringBuilder();
        String[] kv = {"community_token", token, "community_username", name, "activeTab", "2", "witzTitle", title, "witzTxt", ""};
        for (int i = 0; i < kv.length; i += 2)
            body.append("--******\r\nContent-Disposition: form-data; name=\"").append(kv[i]).append("\"\r\n\r\n").append(kv[i + 1]).append("\r\n");
        // The file part is named image_file[] and carries the four ASCII bytes JPEG as its
        // content.
        body.append("--******\r\nContent-Disposition: form-data; name=\"image_file[]\"; filename=\"a.jpg\"\r\n\r\nJPEG");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Requires success to be 1, so a rejected upload fails here and not later as a missing
        // card.
        assertEquals(1, new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("success"));
    }

    /** The joke as the server tells the caller about it (details page 0, element 0). */
    private JSONObject onServer(String token, String name, String witzId) throws Exception {
        // Reads page 0 of the joke's details as the given user and returns the first entry of its
        // bilder array; the like checks read iLike and likesCount from it.
        return post("get_community_witz_details.php", "witz_id", witzId, "community_token", token,
                "community_username", name, "page", "0").getJSONArray("bilder").getJSONObject(0);
    }

    // ---- the app ----

    private static SharedPreferences prefs() {
        // This is the same default preference file that the app reads inside Robolectric's
        // application.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Registers name through the server and stores its login as CommunityLoginFragment does. */
    private String loggedIn(String name) throws Exception {
        String token = register(name);
        // commit writes synchronously, so both keys are stored before the activity is launched.
        prefs().edit().putString("community_token", token).putString("community_username", name).commit();
        return token;
    }

    private static void open(MainActivity activity, int id) {
        // Clicks the drawer row at position id with a null view and the adapter's row id. For
        // example, 52 opens the list that the tests expect under main_app_bar_title_txt_50.
        ListView list = activity.navigationDrawer.drawerListView;
        list.performItemClick(null, id, list.getItemIdAtPosition(id));
        AppDriver.settle(50);
    }

    private static String title(MainActivity activity, int n) {
        // Resolves the string named main_app_bar_title_txt_ plus n at run time; an unknown name
        // gives id 0, and getString then throws Resources.NotFoundException.
        return activity.getString(activity.getResources().getIdentifier("main_app_bar_title_txt_" + n, "string", activity.getPackageName()));
    }

    private static String shownTitle(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** The cards of the shown screen, once its first page has arrived. */
    private static RecyclerView cards(MainActivity activity) {
        // Fails the test unless the adapter holds at least one item within 8000 ms, so calling
        // this on a screen that stays empty always fails.
        RecyclerView list = activity.currentFragment.getView().findViewById(R.id.cardList);
        assertTrue(AppDriver.await(() -> list.getAdapter().getItemCount() > 0, 8000));
        AppDriver.settle(50);
        return list;
    }

    private static List<CommunityWitz> witze(RecyclerView list) {
        List<CommunityWitz> out = new ArrayList<>();
        // Casts each element of the adapter's witze field, so this does not depend on that field's
        // declared element type.
        for (Object witz : ((CommunityWitzeAdapter) list.getAdapter()).witze) out.add((CommunityWitz) witz);
        return out;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (CommunityWitz witz : witze(list)) out.add(witz.title);
        return out;
    }

    private static View card(RecyclerView list, String title) {
        // Uses the first card with that title and scrolls to it before asking for its view,
        // because findViewByPosition only returns views for positions that are laid out.
        int position = titles(list).indexOf(title);
        assertTrue(title + " not in " + titles(list), position >= 0);
        list.scrollToPosition(position);
        AppDriver.settle(50);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static void menu(View card, int item) {
        card.findViewById(R.id.btnCardSetting).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly with the item of the given id, as a tap on that
        // item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppDriver.settle(50);
    }

    private static String sharedText(MainActivity activity) {
        // The next started activity must be the chooser; the shared text is read from the intent
        // it wraps in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Pulls the list down with the finger until the SwipeRefreshLayout refreshes, then waits for the reload. */
    private static void pullToRefresh(MainActivity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.currentFragment.getView().findViewById(R.id.swipeContainer);
        RecyclerView list = activity.currentFragment.getView().findViewById(R.id.cardList);
        // Scrolls to the top first because SwipeRefreshLayout only takes over the drag when its
        // list cannot scroll up any further.
        list.scrollToPosition(0);
        AppDriver.settle(50);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Moves the finger from y 50 to y 860 in 40 px steps (60, 100, …, 860), well past the
        // refresh distance, and each event time grows with y.
        for (int y = 60; y < 900; y += 40) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        // The release alone must already switch the layout into refreshing, before any reload has
        // happened.
        assertTrue(swipe.isRefreshing());
        // The spinner reports the refresh from View.onAnimationEnd, which Robolectric's view
        // animations never call: call it as the framework does when the spinner has moved.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Calls onAnimationEnd only on ImageView children, which is where the spinner sits, so the
        // RecyclerView child is left alone.
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (swipe.getChildAt(i) instanceof ImageView) animationEnd.invoke(swipe.getChildAt(i));
        // Waits up to 8000 ms for refreshing to end, which marks that the reload has finished.
        assertTrue(AppDriver.await(() -> !swipe.isRefreshing(), 8000));
    }

    @Test
    public void loginFromOwnProfileRowStoresTheLoginAndOpensTheProfile() throws Exception {
        // The joke is posted before launch and without any stored login, so the profile already
        // has it when it first loads after login.
        String name = unique("bob");
        addJoke(register(name), name, "Bobs Witz", "Kurz und gut");
        MainActivity activity = AppDriver.launch(null);
        // With no stored login, entry 55 opens the login screen, and title 49 is shown.
        open(activity, 55);
        assertTrue(activity.currentFragment instanceof CommunityLoginFragment);
        assertEquals(title(activity, 49), shownTitle(activity));

        // AppDriver.login returns the message the screen shows; an empty password and a wrong one
        // must both leave the preferences empty and keep the login screen.
        assertEquals("Bitte gib Benutzername und Passwort ein.", AppDriver.login(activity, name, ""));
        assertEquals("Falsches Passwort.", AppDriver.login(activity, name, "falsch"));
        assertFalse(prefs().contains("community_token"));
        assertTrue(activity.currentFragment instanceof CommunityLoginFragment);

        // A correct login stores both keys and swaps in the user's own profile under title 53.
        AppDriver.login(activity, name, "pw");
        assertEquals(name, prefs().getString("community_username", ""));
        assertFalse(prefs().getString("community_token", "").isEmpty());
        assertTrue(activity.currentFragment instanceof CommunityProfileFragment);
        assertEquals(title(activity, 53), shownTitle(activity));
        RecyclerView list = cards(activity);
        assertEquals(name, text(activity.currentFragment.getView(), R.id.profile_username_txt));
        assertEquals(List.of("Bobs Witz"), titles(list));
        assertEquals("Kurz und gut", text(card(list, "Bobs Witz"), R.id.witzTxt));
    }

    /** Scrolls to the end of the list until the card with this title has been loaded. */
    private static boolean scrollUntil(RecyclerView list, String title) {
        return AppDriver.await(() -> {
            // Each round scrolls far past the end so the list asks for its next page, then checks
            // the titles again; the rounds stop after 8000 ms.
            list.scrollBy(0, 100000);
            return titles(list).contains(title);
        }, 8000);
    }

    @Test
    public void newestListPagesAsTheUserScrollsAndRefreshesWithoutDoubling() throws Exception {
        String name = unique("anna");
        String token = loggedIn(name);
        List<String> all = new ArrayList<>();
        // Posts 21 jokes, oldest first, so the newest list begins with number 21 and its first
        // page does not yet reach number 1.
        for (int i = 1; i <= 21; i++) {
            addJoke(token, name, "Annas Witz " + i, "Text " + i);
            all.add("Annas Witz " + i);
        }
        MainActivity activity = AppDriver.launch(null);
        open(activity, 52);
        assertEquals(title(activity, 50), shownTitle(activity));
        RecyclerView list = cards(activity);
        assertEquals("Annas Witz 21", titles(list).get(0));
        assertEquals("Text 21", text(list.getLayoutManager().findViewByPosition(0), R.id.witzTxt));
        assertFalse(titles(list).contains("Annas Witz 1"));

        pullToRefresh(activity);
        assertEquals("Annas Witz 21", titles(list).get(0));
        assertTrue(scrollUntil(list, "Annas Witz 1"));
        assertTrue(titles(list).toString(), titles(list).containsAll(all));
        // Compares the number of ids with the size of a set of the same ids; equal sizes mean
        // neither the refresh nor the paging added a card twice.
        List<String> ids = new ArrayList<>();
        for (CommunityWitz witz : witze(list)) ids.add(witz.id);
        assertEquals(ids.toString(), new HashSet<>(ids).size(), ids.size());

        // The screen's view made anew shows the same cards and still refreshes.
        AppDriver.recreateView(activity);
        // list still points to the old RecyclerView, so its titles must equal, in the same order,
        // those of the list in the rebuilt view.
        assertEquals(titles(list), titles(cards(activity)));
        pullToRefresh(activity);
        assertEquals("Annas Witz 21", titles(cards(activity)).get(0));
    }

    @Test
    public void cardLikesSharesReadsAloudAndOpensCommentsAndAuthorProfile() throws Exception {
        String other = unique("dora");
        String otherToken = register(other);
        addJoke(otherToken, other, "Doras Witz", "Hi hi");
        String name = unique("carl");
        String token = loggedIn(name);
        addPicture(token, name, "Carls Bild");
        // German is marked as available before launch; the last TextToSpeech instance's init
        // listener is then called by hand with SUCCESS so that reading aloud can work.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        MainActivity activity = AppDriver.launch(null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        open(activity, 52);
        RecyclerView list = cards(activity);
        View card = card(list, "Doras Witz");
        // The card's txtID text is the joke id; it is used for the server checks and compared
        // later with activity.communityId.
        String witzId = text(card, R.id.txtID);

        card.findViewById(R.id.likeLL).performClick();
        AppDriver.settle(50);
        // Looks the card up again after each click instead of reusing the old view reference.
        card = card(list, "Doras Witz");
        assertEquals("1", text(card, R.id.likesTxt));
        int green = ContextCompat.getColor(activity, R.color.md_green_500);
        assertEquals(green, card.findViewById(R.id.likeUpBtn).getBackgroundTintList().getDefaultColor());
        // Also polls the server as the logged-in user for up to 8000 ms until iLike is 1; call
        // turns the checked exceptions of post into AssertionError.
        assertTrue(AppDriver.await(() -> call(() -> onServer(token, name, witzId).getInt("iLike") == 1), 8000));
        // A second click takes the like back: the count returns to "0", the tint is no longer
        // green, and the server's likesCount follows.
        card.findViewById(R.id.likeLL).performClick();
        AppDriver.settle(50);
        card = card(list, "Doras Witz");
        assertEquals("0", text(card, R.id.likesTxt));
        assertNotEquals(green, card.findViewById(R.id.likeUpBtn).getBackgroundTintList().getDefaultColor());
        assertTrue(AppDriver.await(() -> call(() -> onServer(token, name, witzId).getString("likesCount").equals("0")), 8000));

        card.findViewById(R.id.btnCardShare).performClick();
        assertEquals("Hi hi", sharedText(activity));
        card.findViewById(R.id.btnCardTts).performClick();
        assertEquals("Hi hi", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // The picture card asks for the media permission before it saves or shares the picture.
        View picture = card(list, "Carls Bild");
        // A picture card hides its text view.
        assertEquals(View.GONE, picture.findViewById(R.id.witzTxt).getVisibility());
        picture.findViewById(R.id.btnCardSave).performClick();
        // With no permission granted, both save and share must request exactly READ_MEDIA_IMAGES
        // and nothing else.
        assertEquals(List.of(Manifest.permission.READ_MEDIA_IMAGES), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        picture.findViewById(R.id.btnCardShare).performClick();
        assertEquals(List.of(Manifest.permission.READ_MEDIA_IMAGES), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        card(list, "Doras Witz").findViewById(R.id.commentLL).performClick();
        AppDriver.settle(50);
        assertTrue(activity.currentFragment instanceof CommunityWitzDetailsFragment);
        // Tapping the comment row opens the details under title 61 and stores the joke's id on the
        // activity; back returns to the list under title 50.
        assertEquals(witzId, activity.communityId);
        assertEquals(title(activity, 61), shownTitle(activity));
        activity.onBackPressed();
        AppDriver.settle(50);
        assertEquals(title(activity, 50), shownTitle(activity));

        // Tapping the author line opens that author's profile under title 62, which lists only the
        // other user's joke.
        card(cards(activity), "Doras Witz").findViewById(R.id.txtUnderContent).performClick();
        AppDriver.settle(50);
        assertTrue(activity.currentFragment instanceof CommunityProfileFragment);
        assertEquals(title(activity, 62), shownTitle(activity));
        assertEquals(List.of("Doras Witz"), titles(cards(activity)));
        assertEquals(other, text(activity.currentFragment.getView(), R.id.profile_username_txt));
    }

    @Test
    public void recycledCardShowsTheAuthorOfItsJoke() throws Exception {
        MainActivity activity = AppDriver.launch(null);
        // Keys without quotes and single-quoted strings are accepted by org.json's lenient parser;
        // the second joke differs from the first only in txtUnderContent.
        String json = "{id:'1',imgurl:'',title:'T',witz:'W',share:'text',showTxt:1,txtUnderContent:'',"
                + "user_created_id:'u',likesCount:'0',iLike:0,totalCommentsCount:'0'}";
        List<CommunityWitz> jokes = List.of(CommunityWitz.fromJson(new JSONObject(json)),
                CommunityWitz.fromJson(new JSONObject(json.replace("txtUnderContent:''", "txtUnderContent:'von Uwe'"))));
        CommunityWitzeAdapter adapter = new CommunityWitzeAdapter(jokes, activity, false);
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        // Binds one holder first to position 0 and then to position 1, as a reused card is: the
        // empty author line has to be hidden, and the filled one shown again along with its bottom
        // line.
        CommunityWitzeAdapter.WitzCardHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.underContentView.getVisibility());
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.underContentView.getVisibility());
        assertEquals(View.VISIBLE, holder.bottomLine.getVisibility());
    }

    @Test
    public void savedPictureIsConfirmedOnlyWhenItsFileIsWritten() throws Exception {
        String name = unique("hanna");
        addPicture(loggedIn(name), name, "Hannas Bild");
        // The primary storage volume a device has and the host lacks; from API 33 the list saves to its Download/WitzeXXL.
        File volume = new File(RuntimeEnvironment.getApplication().getCacheDir(), "volume");
        // Adds a mounted primary volume rooted in the cache folder "volume", and grants the media
        // and storage permissions up front so that saving goes ahead without a request.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", volume, "Intern", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = AppDriver.launch(null);
        open(activity, 52);
        RecyclerView list = cards(activity);
        // Saves from the list card into the volume's Download/WitzeXXL folder.
        assertSavedOnlyIfWritten(card(list, "Hannas Bild").findViewById(R.id.btnCardSave), new File(volume, "Download/WitzeXXL"));

        // The joke's details save to Pictures/WitzeXXL.
        card(list, "Hannas Bild").findViewById(R.id.commentLL).performClick();
        AppDriver.settle(50);
        // The details screen shows the joke itself as the card at adapter position 0.
        View joke = cards(activity).findViewHolderForAdapterPosition(0).itemView;
        assertSavedOnlyIfWritten(joke.findViewById(R.id.btnCardSave),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WitzeXXL"));
    }

    /** Saves once into the folder, then once with a file in the folder's place, which must not be confirmed. */
    private static void assertSavedOnlyIfWritten(View save, File folder) throws Exception {
        // The first save must show save_success_txt within 8000 ms and leave exactly one file in
        // the folder.
        String saved = save.getContext().getString(R.string.save_success_txt);
        save.performClick();
        assertTrue(AppDriver.await(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertEquals(1, folder.listFiles().length);
        // Replaces the folder with an empty file of the same name, so the next save cannot write
        // into it; each of the three steps must succeed.
        assertTrue(folder.listFiles()[0].delete() && folder.delete() && folder.createNewFile());
        // Clears the recorded toasts so the earlier success toast cannot satisfy the next wait.
        ShadowToast.reset();
        save.performClick();
        // No success toast may appear within 3000 ms of the second save.
        assertFalse(AppDriver.await(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    @Test
    public void cardMenuHidesSharesReportsAndBlocksTheAuthor() throws Exception {
        String other = unique("fritz");
        addJoke(register(other), other, "Fritz Witz", "Ein Witz von Fritz");
        String name = unique("erik");
        addJoke(loggedIn(name), name, "Eriks Witz", "Ein Witz von Erik");
        MainActivity activity = AppDriver.launch(null);
        open(activity, 54);
        RecyclerView list = cards(activity);
        // The second user's joke was posted later, so list 54 shows it ahead of the first user's
        // joke.
        assertEquals(List.of("Eriks Witz", "Fritz Witz"), titles(list).subList(0, 2));

        // Menu item action_2 shares the joke text through the chooser.
        menu(card(list, "Fritz Witz"), R.id.action_2);
        assertEquals("Ein Witz von Fritz", sharedText(activity));

        // Menu item action_4 opens the report dialog; reportBtn2 closes it, and a thank-you toast
        // must follow within 8000 ms.
        menu(card(list, "Fritz Witz"), R.id.action_4);
        Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.reportBtn2).performClick();
        assertFalse(report.isShowing());
        assertTrue(AppDriver.await(() -> "Danke für deine Meldung! Wir sehen sie uns an.".equals(ShadowToast.getTextOfLatestToast()), 8000));

        // Menu item action_1 removes the card from the shown list at once, without a reload.
        menu(card(list, "Eriks Witz"), R.id.action_1);
        assertEquals("Fritz Witz", titles(list).get(0));
        assertFalse(titles(list).contains("Eriks Witz"));

        // Menu item action_3 asks for confirmation before blocking; afterwards the toast names the
        // blocked user, title 52 is shown, and after a refresh the hidden joke is back on top
        // while the blocked author's joke is gone.
        menu(card(list, "Fritz Witz"), R.id.action_3);
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBlockUserBtn).performClick();
        assertTrue(AppDriver.await(() -> (other + " ist jetzt blockiert.").equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertEquals(title(activity, 52), shownTitle(activity));
        pullToRefresh(activity);
        list = cards(activity);
        assertEquals("Eriks Witz", titles(list).get(0));
        assertFalse(titles(list).contains("Fritz Witz"));
    }

    @Test
    public void queueExplainsItsAddButtonOnceAndTheButtonOpensAddJoke() throws Exception {
        loggedIn(unique("gina"));
        MainActivity activity = AppDriver.launch(null);
        open(activity, 52);
        AppDriver.settle(300);
        // On entry 52 the add button must not be visible even after 300 ms.
        assertNotEquals(View.VISIBLE, activity.currentFragment.getView().findViewById(R.id.fabAddJokeBtn).getVisibility());

        open(activity, 54);
        // The first visit to entry 54 shows the explanation dialog; its button closes it and makes
        // the add button visible, and that button opens AddJokeFragment under title 60.
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        explanation.findViewById(R.id.dialog_add_joke_explanation_btn).performClick();
        assertFalse(explanation.isShowing());
        View add = activity.currentFragment.getView().findViewById(R.id.fabAddJokeBtn);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        AppDriver.settle(50);
        assertTrue(activity.currentFragment instanceof AddJokeFragment);
        assertEquals(title(activity, 60), shownTitle(activity));

        // After a second launch, every dialog ever shown must be either the first explanation or a
        // dialog without the explanation button, so the explanation appears only once.
        activity = AppDriver.launch(null);
        open(activity, 54);
        AppDriver.settle(300);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertTrue(dialog == explanation || dialog.findViewById(R.id.dialog_add_joke_explanation_btn) == null);
    }

    @Test
    public void failedLoadsShowTheServerMessageOrNoConnection() throws Exception {
        // Stores a token and name the server never issued; opening the profile must then show the
        // server's login message as a toast.
        prefs().edit().putString("community_token", "abgelaufen").putString("community_username", "niemand").commit();
        MainActivity activity = AppDriver.launch(null);
        open(activity, 55);
        assertTrue(AppDriver.await(() -> "Bitte melde dich zuerst in der Community an.".equals(ShadowToast.getTextOfLatestToast()), 8000));

        int port;
        // Port 0 lets the system choose a free port; once the socket is closed nothing listens
        // there, so connections to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Points the witze.server property at that port so that loading entry 52 shows
        // no_internet_conn; the finally block restores the test server's URL even when the wait
        // fails.
        System.setProperty("witze.server", "http://127.0.0.1:" + port);
        try {
            open(activity, 52);
            String noConnection = activity.getString(R.string.no_internet_conn);
            assertTrue(AppDriver.await(() -> noConnection.equals(ShadowToast.getTextOfLatestToast()), 8000));
        } finally {
            System.setProperty("witze.server", server);
        }
    }

    private static boolean call(Callable<Boolean> check) {
        try {
            // Wraps any exception from the check in AssertionError, so it can be used inside
            // AppDriver.await conditions that cannot throw checked exceptions.
            return check.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
