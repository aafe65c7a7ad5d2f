/*
 * Drives the app under Robolectric against a local HTTP server whose address comes from the system
 * property witze.server, checking the community joke details screen and the add-joke form. Helpers
 * first create users, jokes and comments straight through the server's scripts and store the login
 * in shared preferences. Each test then launches MainActivity, taps views and waits on adapter
 * counts, toasts or shown text, and often reads the server afterwards to compare. The nested
 * ContentProvider is registered under the MediaStore authority before each test, so gallery picks
 * and camera output land in files the test writes itself.
 */
package com.brarizo.deutschewitzexxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import air.com.nwg.deutscheWitze.R;

/** Community joke details (9552) and adding a joke (9551), against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityDetailsTest {

    /**
     * Counts calls to user() within this JVM, so two users made in the same nanosecond still get
     * different names.
     */
    private static int users;

    /**
     * Runs before every test: the server must be up before any api() call, and the provider must
     * be registered before the app or a test resolves a MediaStore Uri.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.start();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    // ---- the server's HTTP API, for the input the tests make ----

    private static JSONObject api(String script, String... kv) throws Exception {
        // Joins alternating name/value arguments into a form body, encoding only the values, e.g.
        // ("a","1","b","x y") gives a=1&b=x+y; an odd count of arguments throws at kv[i + 1].
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        // The base address is read on every call, so a test that points witze.server at a closed
        // port also cuts off these helpers until it restores the value.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("witze.server") + "/" + script).openConnection();
        // Turning on output and writing a body makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // Only the first line is parsed, so every script must answer with a one-line JSON object;
        // an error status makes getInputStream throw and fails the test.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            return new JSONObject(in.readLine());
        }
    }

    /** Registers a new user; returns {token, name}. */
    private static String[] user(String name) throws Exception {
        // The name is the prefix, the counter and the nanosecond clock modulo 100000, e.g. "bob",
        // 3 and 41234 give bob341234, so reruns against a server that keeps its data do not
        // collide; token and name are taken from the reply, not from what was sent.
        JSONObject r = api("login.php", "username", name + (++users) + System.nanoTime() % 100000, "password", "geheim");
        return new String[]{r.getString("community_token"), r.getString("community_username")};
    }

    /**
     * Posts a text joke as the given user and returns the server's id for it, which the tests pass
     * as the Community extra.
     */
    private static String joke(String[] u, String title, String text) throws Exception {
        return api("add_witz.php", "community_token", u[0], "community_username", u[1], "activeTab", "1",
                "witzTitle", title, "witzTxt", text, "user_lang", "de").getString("witz_id");
    }

    /**
     * parent is "-1" for a top-level comment or another comment's id for a reply; returns the new
     * comment's id.
     */
    private static String comment(String[] u, String witzId, String parent, String text) throws Exception {
        return api("add_comment.php", "community_token", u[0], "community_username", u[1], "witz_id", witzId,
                "parent_comment_id", parent, "comment", text).getString("comment_id");
    }

    /**
     * Reads page 0 of the joke's details; the tests treat entry 0 as the joke and the following
     * entries as its comments, in the order the app shows them.
     */
    private static JSONArray details(String[] u, String witzId) throws Exception {
        return api("get_community_witz_details.php", "community_token", u[0], "community_username", u[1],
                "witz_id", witzId, "page", "0").getJSONArray("bilder");
    }

    /** Logs the app in as the user (what CommunityLoginFragment stores). */
    private static void login(String[] u) {
        // commit() writes at once, so the activity launched next already reads the login.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("community_token", u[0]).putString("community_username", u[1]).commit();
    }

    // ---- the app's screens ----

    private static View find(MainActivity activity, int id) {
        // Looks the id up in the current fragment's view, which must already exist or this throws.
        return activity.currentFragment.getView().findViewById(id);
    }

    private static RecyclerView cards(MainActivity activity, int count) {
        RecyclerView list = (RecyclerView) find(activity, R.id.cardList);
        // Waits up to 5 seconds for at least count items and fails otherwise; the message shows
        // the count at the moment of the call.
        assertTrue("cards: " + list.getAdapter().getItemCount(), AppDriver.await(() -> list.getAdapter().getItemCount() >= count, 5000));
        return list;
    }

    /** The shown card at the position (scrolled into view). */
    private static View row(RecyclerView list, int position) {
        // The holder exists only once the row is laid out, so the scroll and short settle come
        // first; a position that is still not laid out makes the next line throw.
        list.scrollToPosition(position);
        AppDriver.settle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Scrolls through every row in order and returns the first position whose texts contain the
     * text, or -1 when none does.
     */
    private static int rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (AppDriver.texts(row(list, i)).contains(text)) return i;
        }
        return -1;
    }

    private static String shown(MainActivity activity) {
        // Joins every text in the window, dialogs and snackbars included, with "|" so a check can
        // look for a message anywhere on screen.
        return String.join("|", AppDriver.texts(activity.getWindow().getDecorView()));
    }

    /** Types into the latest comment dialog and sends it. */
    private static Dialog sendComment(String text) {
        // The comment dialog must be the newest dialog, so this is called right after the tap that
        // opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment_et)).setText(text);
        dialog.findViewById(R.id.add_comment_btn).performClick();
        return dialog;
    }

    private static void menu(int itemId) {
        // Calls the popup's listener directly with the menu item, just as a tap on that item
        // would.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private static int leftMargin(View card) {
        // The card's left margin is what marks a reply as indented under its parent comment.
        return ((ViewGroup.MarginLayoutParams) card.findViewById(R.id.card_view).getLayoutParams()).leftMargin;
    }

    /**
     * Sets up a joke with two comments, opens it from a launch intent, then checks order, comment
     * and reply posting, the like guard and posting after a failed first page.
     */
    @Test
    public void communityLinkOpensJokeWithCommentsAndTakesCommentAndReply() throws Exception {
        String[] bob = user("bob"), ann = user("ann");
        String witz = joke(bob, "Zwei Jäger", "Treffen sich zwei Jäger im Wald.");
        // A second joke by the same author ensures the screen loads the joke named by the intent
        // and not just the latest one.
        joke(bob, "Anderer Witz", "Nicht dieser.");
        String bobsComment = comment(bob, witz, "-1", "Kenn ich schon");
        comment(ann, witz, "-1", "Der ist gut");
        login(ann);

        MainActivity activity = AppDriver.launch(new Intent().putExtra("Community", witz));
        assertTrue(activity.currentFragment instanceof CommunityWitzDetailsFragment);
        // Three cards: the joke followed by its two comments.
        cards(activity, 3);
        // The screen's view made anew shows the same list, which takes the comments below.
        AppDriver.recreateView(activity);
        RecyclerView list = cards(activity, 3);
        List<String> joke = AppDriver.texts(row(list, 0));
        assertTrue(joke.toString(), joke.contains("Zwei Jäger") && joke.contains("Treffen sich zwei Jäger im Wald."));
        // The later comment is at row 1 and the earlier one at row 2, so comments are listed
        // newest first, just below the joke.
        assertEquals(2, rowWith(list, "Kenn ich schon"));
        assertTrue(AppDriver.texts(row(list, 2)).contains(bob[1]));

        // A comment: the empty one is refused in the dialog, the real one goes on top.
        find(activity, R.id.fabAddCommentBtn).performClick();
        // A text of only a space is refused inside the dialog with the error string, and nothing
        // is sent.
        Dialog dialog = sendComment(" ");
        assertEquals(activity.getString(R.string.community_comment_txt_5), ((EditText) dialog.findViewById(R.id.comment_et)).getError().toString());
        sendComment("Mein Senf dazu");
        // The new comment lands at row 1, at the top of the comments, which fits the newest-first
        // order.
        AppDriver.await(() -> list.getAdapter().getItemCount() == 4, 5000);
        assertTrue(AppDriver.texts(row(list, 1)).contains("Mein Senf dazu"));
        assertTrue(shown(activity), shown(activity).contains("Dein Kommentar wurde gespeichert."));

        // A reply to bob's comment: right under it, indented.
        int parent = rowWith(list, "Kenn ich schon");
        // The comment icon on a comment row opens the same dialog, this time as a reply to that
        // comment.
        row(list, parent).findViewById(R.id.commentCommentIv).performClick();
        sendComment("Ich auch");
        AppDriver.await(() -> list.getAdapter().getItemCount() == 5, 5000);
        // Replies are placed directly after their parent rather than at the top of the list.
        assertEquals(parent + 1, rowWith(list, "Ich auch"));
        assertTrue(leftMargin(row(list, parent + 1)) > leftMargin(row(list, parent)));

        // The server's page has the same order as the screen: new comment at 1, reply after its
        // parent with depth "1", and the parent still holding the earlier comment's id.
        JSONArray server = details(ann, witz);
        assertEquals("Mein Senf dazu", server.getJSONObject(1).getString("comment_txt"));
        JSONObject reply = server.getJSONObject(parent + 1);
        assertEquals("Ich auch", reply.getString("comment_txt"));
        assertEquals("1", reply.getString("comment_depth"));
        assertEquals(bobsComment, server.getJSONObject(parent).getString("comment_id"));

        // A second tap on like while the like is still being sent changes nothing, so card and server agree.
        View like = row(list, 0).findViewById(R.id.likeLL);
        // Two taps in a row; the second arrives while the first like request is still out.
        like.performClick();
        like.performClick();
        AppDriver.settle(50);
        // The count reads 1, not 2 or 0, so the second tap was ignored.
        assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.likesTxt)).getText().toString());
        // Polls the server until it also reports the joke as liked by this user.
        assertTrue(AppDriver.await(() -> likedOnServer(ann, witz), 5000));

        // With the first page failed (no connection), a comment sent afterwards shows as the only row.
        String running = System.getProperty("witze.server");
        // Port 0 binds a free port that is released when the try block closes, so the address then
        // refuses connections and the first page load fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("witze.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        MainActivity offline;
        try {
            offline = AppDriver.launch(new Intent().putExtra("Community", witz));
            // Reads the string through the first activity; both activities share the same
            // resources.
            assertTrue(AppDriver.await(() -> activity.getString(R.string.no_internet_conn).equals(ShadowToast.getTextOfLatestToast()), 5000));
        } finally {
            // Restored in finally so the comment below, and any later test, reach the real server
            // again.
            System.setProperty("witze.server", running);
        }
        find(offline, R.id.fabAddCommentBtn).performClick();
        sendComment("Wieder da");
        // The failed page leaves the list empty, so the posted comment is its single row.
        assertTrue(AppDriver.texts(row(cards(offline, 1), 0)).contains("Wieder da"));
    }

    /**
     * Checked exceptions from the request become an AssertionError, failing the test instead of
     * passing as a plain false.
     */
    private static boolean likedOnServer(String[] u, String witzId) {
        try {
            return details(u, witzId).getJSONObject(0).getInt("iLike") == 1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Binds one holder first to a card with no author and then to one with an author, to check
     * that a reused holder shows the author line again.
     */
    @Test
    public void recycledJokeCardShowsItsAuthor() {
        MainActivity activity = AppDriver.launch(null);
        CommunityItem without = new CommunityItem(), with = new CommunityItem();
        for (CommunityItem item : new CommunityItem[]{without, with}) {
            item.witzId = "1";
            // Every string field is empty on both items, so authorName is the only difference
            // between the two binds.
            item.imageUrl = item.title = item.text = item.authorName = "";
            item.type = "text";
            item.likes = item.commentCount = "0";
        }
        with.authorName = "von Uwe";
        WitzCardsAdapter adapter = new WitzCardsAdapter(List.of(without, with), activity, new View(activity), false);
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        // Creates a single holder so both binds below reuse the same views.
        WitzCardsAdapter.WitzViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.underContentText.getVisibility());
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.underContentText.getVisibility());
        assertEquals(View.VISIBLE, holder.bottomLine.getVisibility());
    }

    /**
     * Opens a joke with one comment by another user, reports the comment, opens its author's
     * profile, comes back and blocks that author.
     */
    @Test
    public void commentMenuReportsAndBlocksItsAuthorWhoseNameOpensTheProfile() throws Exception {
        String[] bob = user("bob"), ann = user("ann");
        String witz = joke(ann, "Mein Witz", "Ein Witz von ann.");
        comment(bob, witz, "-1", "Langweilig");
        login(ann);
        MainActivity activity = AppDriver.launch(new Intent().putExtra("Community", witz));
        RecyclerView list = cards(activity, 2);

        row(list, 1).findViewById(R.id.commentSettingsIv).performClick();
        // settings_action_2 opens the report dialog, and its third button sends the report.
        menu(R.id.settings_action_2);
        ShadowDialog.getLatestDialog().findViewById(R.id.reportCommentBtn3).performClick();
        assertTrue(AppDriver.await(() -> "Danke für deine Meldung! Wir sehen sie uns an.".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // A tap on the comment's user name switches to the author's profile screen.
        row(list, 1).findViewById(R.id.commentCardUsernameTxt).performClick();
        AppDriver.settle(100);
        assertTrue(activity.currentFragment instanceof CommunityProfileFragment);
        assertTrue(AppDriver.await(() -> shown(activity).contains(bob[1]), 5000));
        activity.onBackPressed();
        AppDriver.settle(100);
        assertTrue(activity.currentFragment instanceof CommunityWitzDetailsFragment);
        // After going back the details screen loads again, so the list is fetched anew.
        RecyclerView again = cards(activity, 2);

        row(again, 1).findViewById(R.id.commentSettingsIv).performClick();
        // settings_action_3 asks whether to block the author; yesBlockUserBtn confirms.
        menu(R.id.settings_action_3);
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBlockUserBtn).performClick();
        assertTrue(AppDriver.await(() -> (bob[1] + " ist jetzt blockiert.").equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Only the joke is left in the server's details for this user, so the blocked author's
        // comment is hidden from now on.
        assertEquals(1, details(ann, witz).length());
    }

    /**
     * Runs as a guest, since no login is stored, on a joke with twelve comments.
     */
    @Test
    public void guestPagesThroughCommentsButCannotCommentAndUnknownJokeIsReported() throws Exception {
        String[] bob = user("bob");
        String witz = joke(bob, "Viel Gerede", "Ein Witz mit vielen Kommentaren.");
        // Comments 1 to 12, each newer than the last.
        for (int i = 1; i <= 12; i++) comment(bob, witz, "-1", "Kommentar " + i);

        MainActivity activity = AppDriver.launch(new Intent().putExtra("Community", witz));
        // Eleven cards are there before any scrolling; the full thirteen (joke plus twelve
        // comments) come only after the next page is loaded.
        RecyclerView list = cards(activity, 11);
        // A scroll far past the end reaches the last row, which makes the list ask for the next
        // page.
        list.scrollBy(0, 10000);  // to the end: the next page follows
        cards(activity, 13);
        // Newest first: comment 12 is at row 1, comment 11 at row 2, and comment 1 at the last
        // row, 12.
        assertEquals(2, rowWith(list, "Kommentar 11"));
        assertEquals(12, rowWith(list, "Kommentar 1"));

        find(activity, R.id.fabAddCommentBtn).performClick();
        sendComment("Hallo");
        // Without a login the server's reply is shown as a message, and the list keeps its 13
        // items.
        assertTrue(AppDriver.await(() -> shown(activity).contains("Bitte melde dich zuerst in der Community an."), 5000));
        assertEquals(13, list.getAdapter().getItemCount());

        // An id with no joke on the server makes the screen report that the joke does not exist.
        AppDriver.launch(new Intent().putExtra("Community", "999999"));
        assertTrue(AppDriver.await(() -> "Diesen Witz gibt es nicht.".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    // ---- adding a joke ----

    /** From the start: drawer row 54 (queue), its explanation, its add button. */
    private static MainActivity openAddJoke(MainActivity activity) {
        // With null a new activity is launched; an existing one is reused, as the camera part of
        // the picture test needs.
        if (activity == null) activity = AppDriver.launch(null);
        ListView drawer = activity.navigationDrawer.drawerListView;
        // Clicks drawer position 54 with no view, passing the adapter's item id for that position.
        drawer.performItemClick(null, 54, drawer.getItemIdAtPosition(54));
        AppDriver.settle(100);
        Dialog explanation = ShadowDialog.getLatestDialog();
        // The explanation dialog is dismissed only when it is actually showing; otherwise the add
        // button is tapped right away.
        if (explanation != null && explanation.isShowing()) explanation.findViewById(R.id.dialog_add_joke_explanation_btn).performClick();
        find(activity, R.id.fabAddJokeBtn).performClick();
        AppDriver.settle(100);
        assertTrue(activity.currentFragment instanceof AddJokeFragment);
        return activity;
    }

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) find(activity, id)).setText(text);
    }

    private static CharSequence error(MainActivity activity, int id) {
        return ((TextView) find(activity, id)).getError();
    }

    /** Back on the list 53, which shows the new joke. */
    private static void assertListed(MainActivity activity, String title) {
        // The form returns to a CommunityJokesFragment tagged fragment_53 once the upload is done.
        assertTrue(AppDriver.await(() -> activity.currentFragment instanceof CommunityJokesFragment, 5000));
        assertEquals("fragment_53", activity.currentFragment.getTag());
        RecyclerView list = cards(activity, 1);
        // Waits until a row of that list contains the new title.
        assertTrue(AppDriver.await(() -> rowWith(list, title) >= 0, 5000));
    }

    @Test
    public void textJokeFromQueueIsUploadedAndListed() throws Exception {
        String[] ann = user("ann");
        login(ann);
        MainActivity activity = openAddJoke(null);

        // A two-letter title is refused with the txt_9 error on the title field.
        type(activity, R.id.add_joke_title_txt, "Ha");
        type(activity, R.id.add_joke_witz_txt, "Kommt ein Pferd in die Bar.");
        find(activity, R.id.community_add_joke_btn).performClick();
        assertEquals(activity.getString(R.string.community_add_joke_txt_9), error(activity, R.id.add_joke_title_txt).toString());

        // The clock suffix keeps the title unique across runs, so assertListed finds this joke and
        // not an older one.
        String title = "Bär " + System.nanoTime() % 10000;
        type(activity, R.id.add_joke_title_txt, title);
        find(activity, R.id.community_add_joke_btn).performClick();
        assertListed(activity, title);
    }

    /** A JPEG written to the file of the media store row, as a camera app writes it. */
    private static void writeJpeg(Uri row) throws Exception {
        // 60 by 40 pixels, filled blue; assertUploaded checks exactly this size after the server
        // has stored the picture.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The Uri must be a row made by Media.insert, since its file is looked up in Media.files.
        try (OutputStream out = new FileOutputStream(Media.files.get(row.toString()))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The user's picture joke with that title serves the 60x40 JPEG. */
    private static void assertUploaded(String[] u, String title) throws Exception {
        // Asks for the user's own profile ("me"), page 0, and scans it for the title; a match must
        // be a picture joke whose image decodes to 60 by 40, and no match fails the test.
        JSONArray jokes = api("get_community_profile.php", "community_token", u[0], "community_username", u[1], "user_id", "me", "page", "0").getJSONArray("bilder");
        for (int i = 0; i < jokes.length(); i++) {
            if (!jokes.getJSONObject(i).getString("title").equals(title)) continue;
            assertEquals("bild", jokes.getJSONObject(i).getString("share"));
            try (java.io.InputStream in = new URL(jokes.getJSONObject(i).getString("imgurl")).openStream()) {
                Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(in);
                assertEquals(60, bitmap.getWidth());
                assertEquals(40, bitmap.getHeight());
            }
            return;
        }
        throw new AssertionError(title + " not uploaded");
    }

    /** Taps the path field; the chooser offers gallery (0) and camera (1). */
    private static ShadowActivity.IntentForResult choosePicture(MainActivity activity, int which) {
        // A tap on the path field opens the chooser; the returned entry is the next activity
        // started for a result, or null if none was started.
        find(activity, R.id.add_joke_img_ip).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(which);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The gallery hands back the Uri of a JPEG, whose file path the form then shows. */
    private static void pickFromGallery(MainActivity activity) throws Exception {
        ShadowActivity.IntentForResult pick = choosePicture(activity, 0);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Insert creates the row and the file path; the JPEG is written before the result is
        // delivered, as a gallery would.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        writeJpeg(picked);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The form shows the file path the provider gives for the picked Uri in its DATA column.
        assertEquals(Media.files.get(picked.toString()).getPath(), ((EditText) find(activity, R.id.add_joke_img_ip)).getText().toString());
    }

    private static void submitPicture(MainActivity activity, String title) {
        type(activity, R.id.add_joke_img_title_txt, title);
        type(activity, R.id.add_joke_img_witz_txt, "Siehe Bild.");
        CheckBox terms = (CheckBox) find(activity, R.id.add_joke_tos_chb);
        // The first tap, with the terms box still unchecked, must set the txt_28 error on the box;
        // only the second tap, after checking it, sends.
        find(activity, R.id.community_add_joke_img_btn).performClick();
        assertEquals(activity.getString(R.string.community_add_joke_txt_28), terms.getError().toString());
        terms.setChecked(true);
        find(activity, R.id.community_add_joke_img_btn).performClick();
    }

    @Test
    public void pictureJokeFromGalleryAndFromCameraIsUploadedAndListed() throws Exception {
        String[] ann = user("ann");
        login(ann);
        MainActivity activity = openAddJoke(null);
        // Switches the form to the picture joke part.
        find(activity, R.id.add_img_joke_txt).performClick();

        // Without the media permission the tap asks for it.
        find(activity, R.id.add_joke_img_ip).performClick();
        // The first tap on the path field only asks for READ_MEDIA_IMAGES; once it is granted, the
        // next tap opens the chooser.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        pickFromGallery(activity);
        String title = "Grün " + System.nanoTime() % 10000;
        submitPicture(activity, title);
        assertListed(activity, title);
        assertUploaded(ann, title);

        // Camera: it writes to EXTRA_OUTPUT and answers RESULT_OK without data.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        openAddJoke(activity);
        find(activity, R.id.add_img_joke_txt).performClick();
        ShadowActivity.IntentForResult shot = choosePicture(activity, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The output Uri the app passes must be a row in Media, because writeJpeg looks it up in
        // Media.files.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(output);
        // The result carries no data, so the form must take the picture from the EXTRA_OUTPUT Uri
        // it passed itself.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(Media.files.get(output.toString()).getPath(), ((EditText) find(activity, R.id.add_joke_img_ip)).getText().toString());
        String cameraTitle = "Foto " + System.nanoTime() % 10000;
        submitPicture(activity, cameraTitle);
        // The list 53 is kept from before (refreshed by pulling), so the upload is checked on the server.
        AppDriver.await(() -> activity.currentFragment instanceof CommunityJokesFragment, 5000);
        assertUploaded(ann, cameraTitle);
    }

    @Test
    public void formRefusesBadLengthsAndShowsServerErrors() throws Exception {
        String[] ann = user("ann");
        login(ann);
        MainActivity activity = openAddJoke(null);
        find(activity, R.id.community_add_joke_btn).performClick();
        // An empty form is refused with txt_8 on the title field.
        assertEquals(activity.getString(R.string.community_add_joke_txt_8), error(activity, R.id.add_joke_title_txt).toString());
        type(activity, R.id.add_joke_title_txt, "Ein viel zu langer Witztitel");
        type(activity, R.id.add_joke_witz_txt, "x");
        find(activity, R.id.community_add_joke_btn).performClick();
        // A title of 28 characters is refused with txt_10.
        assertEquals(activity.getString(R.string.community_add_joke_txt_10), error(activity, R.id.add_joke_title_txt).toString());
        type(activity, R.id.add_joke_title_txt, "Passt");
        // A new char array is all '\0', so the replace gives 2001 'x' characters, refused with
        // txt_11 on the text field.
        type(activity, R.id.add_joke_witz_txt, new String(new char[2001]).replace('\0', 'x'));
        find(activity, R.id.community_add_joke_btn).performClick();
        assertEquals(activity.getString(R.string.community_add_joke_txt_11), error(activity, R.id.add_joke_witz_txt).toString());

        find(activity, R.id.add_img_joke_txt).performClick();
        type(activity, R.id.add_joke_img_title_txt, "Ohne Bild");
        type(activity, R.id.add_joke_img_witz_txt, "Nichts zu sehen.");
        find(activity, R.id.community_add_joke_img_btn).performClick();
        // A picture joke without a picture is refused with txt_28 on the path field.
        assertEquals(activity.getString(R.string.community_add_joke_txt_28), error(activity, R.id.add_joke_img_ip).toString());

        // The server refuses a stale login: its message shows and the form stays.
        login(new String[]{"abgelaufen", ann[1]});
        // Back on the text form, whose title from above is still filled in.
        find(activity, R.id.add_txt_joke_txt).performClick();
        type(activity, R.id.add_joke_witz_txt, "Kurz.");
        find(activity, R.id.community_add_joke_btn).performClick();
        assertTrue(AppDriver.await(() -> shown(activity).contains("Bitte melde dich zuerst in der Community an."), 5000));
        assertTrue(activity.currentFragment instanceof AddJokeFragment);
        // The text form's content stays visible after the refusal, so nothing the user typed is
        // lost.
        assertEquals(View.VISIBLE, find(activity, R.id.add_joke_content_ll).getVisibility());

        // Without a connection the picture form says so and stays.
        login(ann);
        find(activity, R.id.add_img_joke_txt).performClick();
        // Granted again because each test starts with a new application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        pickFromGallery(activity);
        ((CheckBox) find(activity, R.id.add_joke_tos_chb)).setChecked(true);
        String server = System.getProperty("witze.server");
        // Same closed-port trick as in the first test: the upload cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("witze.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            find(activity, R.id.community_add_joke_img_btn).performClick();
            assertTrue(AppDriver.await(() -> shown(activity).contains(activity.getString(R.string.no_internet_conn)), 5000));
        } finally {
            System.setProperty("witze.server", server);
        }
        assertTrue(activity.currentFragment instanceof AddJokeFragment);
        // The picture form's content also stays visible after the failed upload.
        assertEquals(View.VISIBLE, find(activity, R.id.add_joke_img_content_ll).getVisibility());
    }

    /** Stands in for the media store: each row is a file in the cache folder. */
    public static class Media extends ContentProvider {
        /**
         * Maps each row Uri, as a string, to its file; static, so insert, query and openFile see
         * the same rows whatever instance is asked.
         */
        static final Map<String, File> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Row ids follow the map's size: the first insert gives id 1, the second id 2.
            Uri row = ContentUris.withAppendedId(uri, files.size() + 1);
            // Only a name in the cache folder is chosen; the file itself appears once writeJpeg
            // writes it.
            files.put(row.toString(), new File(getContext().getCacheDir(), "bild" + System.nanoTime() + ".jpg"));
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Always one row: the DATA column holds the file path and any other requested column
            // holds "0"; projection must not be null.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? files.get(uri.toString()).getPath() : "0";
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the mapped file with the mode string converted to ParcelFileDescriptor flags;
            // an unknown Uri fails here.
            return ParcelFileDescriptor.open(files.get(uri.toString()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as a JPEG, matching what writeJpeg stores.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is removed; zero rows are reported.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Nothing is changed; zero rows are reported.
            return 0;
        }
    }
}
