/*
 * Exercises the joke screens of MainActivity in German with a fixed screen size: category lists
 * checked against the bundled JSON, the joke dialog's share, read-aloud, author and close actions,
 * favourites, search and its scope dialog, own sayings, and making a picture from a joke with
 * effects, rotation, saving and sharing. Tests open screens by drawer row (open), read rows by
 * building them from the adapter (row) and tap them to get the latest dialog (tap). Gallery picks
 * are answered through the nested Gallery provider, whose static path decides whether a file comes
 * back. AppDriver.settle waits for worker results, and later moves the looper clock for
 * animations.
 */
package com.brarizo.deutschewitzexxl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import air.com.nwg.deutscheWitze.R;
import app.ui.CaptionTextView;

/** The asset's jokes by category, the joke dialog, favourites, search, own sayings, joke as picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the native BitmapFactory.decodeFile needs java.io opened to Robolectric
@Config(qualifiers = "de-w411dp-h820dp")
public class AssetJokesTest {

    @Test
    public void categoriesListTheirJokesInGermanAndEnglish() throws Exception {
        MainActivity activity = AppDriver.launch(null);
        // A view rebuilt by detach and attach must list as many jokes as the first one.
        ListView list = assertCategory(activity, 3, R.string.category_change_fragment_txt2);
        // a view made again while the screen stays shows the same jokes
        assertEquals(list.getCount(), ((ListView) AppDriver.recreateView(activity).findViewById(R.id.listSprueche)).getCount());
        // Row 48 shows that drawer ids from 24 up map to title resources two lower, not one.
        assertCategory(activity, 48, R.string.category_change_fragment_txt46);

        // The language is a preference; the new launch follows the app's own restart, and
        // "Wordplay" confirms that the English resources are in use.
        prefs().edit().putString("user_lang", "en").commit();
        activity = AppDriver.launch(null);
        assertCategory(activity, 25, R.string.category_change_fragment_txt23);
        assertEquals("Wordplay", activity.getString(R.string.category_change_fragment_txt23));
    }

    @Test
    public void jokeDialogSharesReadsAloudOpensAuthorAndCloses() throws Exception {
        MainActivity activity = AppDriver.launch(null);
        // The row's text is read before tapping so the dialog's actions can be compared with it.
        ListView list = open(activity, 2);
        String joke = text(row(list, 0), R.id.spruch);

        Dialog dialog = tap(list, 0);
        // The chooser wraps the real send intent in EXTRA_INTENT, whose EXTRA_TEXT must be the
        // joke itself.
        dialog.findViewById(R.id.shareText).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(joke, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Read-aloud goes through TextToSpeech; the last instance created must have spoken the
        // joke.
        dialog.findViewById(R.id.shareVorlesen).performClick();
        assertEquals(joke, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // Row 0 names "Volksmund" as author; clicking the row opens that author's page and closes
        // the dialog, while row 1 has no author row at all.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.getWikiAutor).getVisibility());
        assertEquals("Volksmund", text(dialog.findViewById(R.id.getWikiAutor), R.id.sharetxt10));
        dialog.findViewById(R.id.getWikiAutor).performClick();
        Intent author = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, author.getAction());
        assertEquals("https://example.com/witze/volksmund", author.getDataString());
        assertFalse(dialog.isShowing());

        dialog = tap(list, 1);
        assertEquals(View.GONE, dialog.findViewById(R.id.getWikiAutor).getVisibility());
        dialog.findViewById(R.id.dialogShareButtonOK).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void favouritesAreAddedListedAndRemoved() throws Exception {
        MainActivity activity = AppDriver.launch(null);
        ListView list = open(activity, 3);
        // Rows 0 and 2 are added, with 1 skipped, so the favourites list must hold exactly these
        // two in the order they were added.
        String first = text(row(list, 0), R.id.spruch);
        String second = text(row(list, 2), R.id.spruch);
        tap(list, 0).findViewById(R.id.shareFavoriten).performClick();
        assertEquals(activity.getString(R.string.toast_txt1), ShadowToast.getTextOfLatestToast());
        tap(list, 2).findViewById(R.id.shareFavoriten).performClick();

        list = open(activity, 58);
        assertEquals(2, list.getCount());
        assertEquals(List.of(first, second), List.of(text(row(list, 0), R.id.spruch), text(row(list, 1), R.id.spruch)));

        // In the favourites list the same button shows share_txt9 and removes the joke; opening
        // another screen and coming back must leave only the second one.
        Dialog dialog = tap(list, 0);
        assertEquals(activity.getString(R.string.share_txt9), text(dialog.findViewById(R.id.shareFavoriten), R.id.sharetxt8));
        dialog.findViewById(R.id.shareFavoriten).performClick();
        assertEquals(activity.getString(R.string.toast_txt2), ShadowToast.getTextOfLatestToast());

        open(activity, 3);
        list = open(activity, 58);
        assertEquals(1, list.getCount());
        assertEquals(second, text(row(list, 0), R.id.spruch));
    }

    @Test
    public void searchFiltersTheCategoryOrAllCategoriesByMostOfTheWords() throws Exception {
        MainActivity activity = AppDriver.launch(null);
        ListView list = open(activity, 3);
        SearchView search = searchView(activity);
        search.setIconified(false);
        // Submitting false filters as the user types; in category 3 "clown" matches nothing.
        search.setQuery("clown", false);
        assertEquals(0, list.getCount());

        Dialog settings = searchSettings(activity);
        // Choosing a scope closes the settings dialog; across all categories the count must equal
        // the JSON jokes whose lower-cased text contains "clown".
        settings.findViewById(R.id.radio_search_all).performClick();
        assertFalse(settings.isShowing());
        List<String> all = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) all.add(text(row(list, i), R.id.spruch));
        assertEquals(all.toString(), jokes(activity, "clown").size(), all.size());
        assertTrue(all.contains("Was macht ein Clown im Büro? Faxen."));
        // Both words together match a single joke in all categories.
        search.setQuery("volksmund wald", false);
        assertEquals(1, list.getCount());

        // Back in the category scope the same query finds nothing.
        searchSettings(activity).findViewById(R.id.radio_search_cat).performClick();
        assertEquals(0, list.getCount());
        // at least 70 % of the words must occur, in any case
        search.setQuery("MANN straße", false);
        assertEquals(1, list.getCount());
        // Here two of three words match, 2/3 ≈ 67 % < 70 %, so nothing is listed; with "seite"
        // added three of four match, 75 %, and the joke returns.
        search.setQuery("mann straße xyz", false);
        assertEquals(0, list.getCount());
        search.setQuery("mann straße seite xyz", false);
        assertEquals(1, list.getCount());
        // An empty query lists the category's 3 jokes again.
        search.setQuery("", false);
        assertEquals(3, list.getCount());
    }

    @Test
    public void ownSayingsAreAddedSharedReadSearchedAndDeleted() throws Exception {
        MainActivity activity = AppDriver.launch(null);
        // Opened directly rather than through open(), since this screen's list has another id.
        activity.navigationDrawer.drawerListView.performItemClick(null, 59, 59);
        AppDriver.settle(300);
        View root = current(activity).getView();
        ListView list = root.findViewById(R.id.listEigeneSprueche);
        EditText input = root.findViewById(R.id.input_eigener_spruch);
        // Saving empty input only shows eigene_sprueche_txt5; each non-empty save shows txt3 and
        // adds a row, and a rebuilt view still lists both.
        root.findViewById(R.id.save_eigenen_spruch).performClick();
        assertEquals(activity.getString(R.string.eigene_sprueche_txt5), ShadowToast.getTextOfLatestToast());
        input.setText("Mein erster Spruch");
        root.findViewById(R.id.save_eigenen_spruch).performClick();
        assertEquals(activity.getString(R.string.eigene_sprueche_txt3), ShadowToast.getTextOfLatestToast());
        input.setText("Noch ein Spruch");
        root.findViewById(R.id.save_eigenen_spruch).performClick();
        assertEquals(2, list.getCount());
        list = AppDriver.recreateView(activity).findViewById(R.id.listEigeneSprueche);
        assertEquals(2, list.getCount());

        // The second saying is at row 1, after the first; sharing and reading aloud give its text,
        // and own sayings have no author row.
        Dialog dialog = tap(list, 1);
        dialog.findViewById(R.id.shareText).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Noch ein Spruch", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        dialog.findViewById(R.id.shareVorlesen).performClick();
        assertEquals("Noch ein Spruch", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(View.GONE, dialog.findViewById(R.id.getWikiAutor).getVisibility());

        // The search field filters the own sayings list too, and an empty query brings both back.
        SearchView search = searchView(activity);
        search.setQuery("erster", false);
        assertEquals(1, list.getCount());
        search.setQuery("", false);
        assertEquals(2, list.getCount());

        // In own sayings this button deletes; the list shrinks only after 600 ms of looper time,
        // so later runs the delayed work first.
        tap(list, 0).findViewById(R.id.shareFavoriten).performClick();
        assertEquals(activity.getString(R.string.eigene_sprueche_txt4), ShadowToast.getTextOfLatestToast());
        later(600);
        assertEquals(1, list.getCount());
        assertEquals("Noch ein Spruch", text(row(list, 0), R.id.spruch));

        // share as picture: the permission answer opens the gallery; an image without a file path
        // gives a message and the screen stays; the photo opens 9550 with the saying
        tap(list, 0).findViewById(R.id.shareAsImg).performClick();
        grantRequested(activity);
        pickWithoutPath(activity);
        assertTrue(current(activity) instanceof OwnSayingsFragment);
        // The second try answers with a real photo, so the picture screen opens with the saying as
        // caption, and the stored set holds just the one saying still kept.
        tap(list, 0).findViewById(R.id.shareAsImg).performClick();
        assertEquals("Noch ein Spruch", caption(pick(activity)).getText().toString());
        assertEquals(Set.of("Noch ein Spruch"), prefs().getStringSet("saved_eigene_sprueche", null));
    }

    @Test
    public void jokeBecomesPictureWithEffectsRotationSaveAndShare() throws Exception {
        MainActivity activity = AppDriver.launch(null);
        ListView list = open(activity, 3);
        // The joke of row 1 is kept to check the picture's caption.
        String joke = text(row(list, 1), R.id.spruch);
        Dialog dialog = tap(list, 1);
        dialog.findViewById(R.id.shareAsImg).performClick();
        grantRequested(activity);
        // Without a file path the category screen stays and the dialog is still usable, so its
        // button is pressed again.
        pickWithoutPath(activity);
        assertTrue(current(activity) instanceof QuoteCategoryFragment);
        dialog.findViewById(R.id.shareAsImg).performClick();
        ShareImageFragment picture = pick(activity);
        View root = picture.getView();
        ImageView image = root.findViewById(R.id.img_view_share_img);
        // The photo is 64 px wide, yet the shown bitmap is 512 px; its single colour survives the
        // scaling.
        assertEquals(512, bitmap(image).getWidth());
        assertEquals(Color.rgb(200, 120, 40), bitmap(image).getPixel(100, 100));
        assertEquals(joke, caption(picture).getText().toString());

        // blur, then grayscale on top of the blurred picture
        effect(root, R.id.imgEffect7);
        // The effect's result becomes currentBitmap, so the next effect works on the blurred
        // picture.
        Bitmap blurred = bitmap(image);
        assertSame(blurred, picture.currentBitmap);
        int blurredPixel = blurred.getPixel(100, 100);
        effect(root, R.id.imgEffect1);
        // Grey is the weighted sum cut by the int cast: for 200/120/40 that is 59.8 + 70.44 + 4.56
        // = 134.8, giving 134.
        int grey = (int) (0.299 * Color.red(blurredPixel) + 0.587 * Color.green(blurredPixel) + 0.114 * Color.blue(blurredPixel));
        assertEquals(Color.argb(Color.alpha(blurredPixel), grey, grey, grey), bitmap(image).getPixel(100, 100));

        // The rotation is animated; 1000 ms of looper time lets it reach 90°.
        root.findViewById(R.id.rotate_img_btn).performClick();
        later(1000);
        assertEquals(90f, image.getRotation(), 0f);
        // Registers a mounted primary volume on the external storage directory; saving must then
        // put exactly one file in Download/WitzeXXL.
        File sdcard = Environment.getExternalStorageDirectory();
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", sdcard, "sdcard", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        root.findViewById(R.id.save_img_btn).performClick();
        assertEquals(activity.getString(R.string.save_success_txt), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(sdcard, "Download/WitzeXXL").list().length);

        root.findViewById(R.id.share_img_btn).performClick();
        // The chooser wraps a JPEG send whose EXTRA_STREAM is a content URI of the app's provider;
        // reading one byte shows it opens onto a non-empty file.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("air.com.nwg.deutscheWitze.provider", stream.getAuthority());
        assertTrue(activity.getContentResolver().openInputStream(stream).read() >= 0);

        // Reset turns the rotation back to 0°, brings back the original colour and makes
        // currentBitmap the shown bitmap again.
        root.findViewById(R.id.reset_img).performClick();
        later(1000);
        assertEquals(0f, image.getRotation(), 0f);
        assertEquals(Color.rgb(200, 120, 40), bitmap(image).getPixel(100, 100));
        assertSame(bitmap(image), picture.currentBitmap);
    }

    @Test
    public void effectsChangeEachPixelAsTheirNamesSay() {
        // A uniform 3×3 picture, so the centre pixel's neighbours all share its colour.
        Bitmap photo = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        assertEquals(Color.rgb(134, 134, 134), ShareImageFragment.grayscaleBitmap(photo).getPixel(1, 1));
        // Invert takes each channel from 255: 255 − 200 = 55, 255 − 120 = 135, 255 − 40 = 215;
        // tint multiplies each channel by its factor, so 1/0/0 keeps only red at 200.
        assertEquals(Color.rgb(55, 135, 215), ShareImageFragment.invertBitmap(photo).getPixel(1, 1));
        assertEquals(Color.rgb(200, 0, 0), ShareImageFragment.tintBitmap(photo, 1.0, 0.0, 0.0).getPixel(1, 1));
        assertEquals(Color.rgb(0, 120, 0), ShareImageFragment.tintBitmap(photo, 0.0, 1.0, 0.0).getPixel(1, 1));
        assertEquals(Color.rgb(0, 0, 40), ShareImageFragment.tintBitmap(photo, 0.0, 0.0, 1.0).getPixel(1, 1));
        // With 64, the channels 200, 120 and 40 become 191, 127 and 63, each a multiple of 64
        // minus 1.
        assertEquals(Color.rgb(191, 127, 63), ShareImageFragment.posterizeBitmap(photo, 64).getPixel(1, 1));
        // emboss: a flat area becomes the grey offset; the edge of a step gets light
        assertEquals(Color.rgb(95, 95, 95), ShareImageFragment.embossBitmap(photo).getPixel(1, 1));
        // A lighter centre pixel makes a step, after which red comes out at 195 and green and blue
        // at 255.
        photo.setPixel(1, 1, Color.rgb(250, 250, 250));
        assertEquals(Color.rgb(195, 255, 255), ShareImageFragment.embossBitmap(photo).getPixel(1, 1));
    }

    // --- helpers ---

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Lets the given time pass on the main looper (animations, delayed posts). */
    private static void later(long millis) {
        // Moves the paused main looper's clock forward and runs what falls due, with no real
        // waiting, unlike AppDriver.settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Fragment current(MainActivity activity) {
        // The screen shown is the fragment in R.id.container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the drawer row and waits for the screen's list. */
    private static ListView open(MainActivity activity, int id) {
        // The drawer's listener gets the id as both position and row id; the list is filled later,
        // so the helper waits up to 3 s for an adapter.
        activity.navigationDrawer.drawerListView.performItemClick(null, id, id);
        AppDriver.settle(100);
        ListView list = current(activity).getView().findViewById(R.id.listSprueche);
        AppDriver.await(() -> list.getAdapter() != null, 3000);
        return list;
    }

    private static ListView assertCategory(MainActivity activity, int id, int nameRes) throws Exception {
        ListView list = open(activity, id);
        String category = activity.getString(nameRes);
        // The expected title is looked up by reflection: ids below 24 use id − 1, others id − 2,
        // e.g. 3 gives main_app_bar_title_txt_2 and 48 gives _46.
        assertEquals(activity.getString(R.string.class.getField("main_app_bar_title_txt_" + (id < 24 ? id - 1 : id - 2)).getInt(null)),
                activity.getSupportActionBar().getTitle().toString());
        List<String> expected = new ArrayList<>();
        // Expected jokes are the data.sprueche entries whose kategorie equals the localized
        // category name, in JSON order; the non-empty check keeps an empty category from passing
        // with an empty list.
        JSONArray all = new JSONObject(activity.readSpruecheJson()).getJSONObject("data").getJSONArray("sprueche");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("kategorie").equals(category)) expected.add(all.getJSONObject(i).getString("spruch"));
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) shown.add(text(row(list, i), R.id.spruch));
        assertFalse(expected.isEmpty());
        assertEquals(expected, shown);
        return list;
    }

    /**
     * A plain lower-case substring match, used as the reference for a one-word search.
     */
    private static List<String> jokes(MainActivity activity, String word) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray all = new JSONObject(activity.readSpruecheJson()).getJSONObject("data").getJSONArray("sprueche");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("spruch").toLowerCase().contains(word)) out.add(all.getJSONObject(i).getString("spruch"));
        }
        return out;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter with no view to reuse, so rows outside the laid-out
        // area can be read without scrolling.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps a list row and returns the dialog it opens. */
    private static Dialog tap(ListView list, int position) {
        // The click carries the built row and the adapter's id; the dialog it opens is taken as
        // the latest one after 50 ms.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        AppDriver.settle(50);
        return ShadowDialog.getLatestDialog();
    }

    private static SearchView searchView(MainActivity activity) {
        AppDriver.settle(100);
        List<SearchView> found = new ArrayList<>();
        // Walks the whole window depth first and takes the last SearchView found.
        find(activity.getWindow().getDecorView(), SearchView.class, found);
        return found.get(found.size() - 1);
    }

    private static <T> void find(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    /** Presses the action bar's search settings item. */
    private static Dialog searchSettings(MainActivity activity) {
        AppDriver.settle(100);
        View item = activity.findViewById(R.id.action_search_category);
        // performClick returns true only when a click listener handled the click, so a missing
        // handler fails here.
        assertTrue(item.performClick());
        AppDriver.settle(50);
        return ShadowDialog.getLatestDialog();
    }

    /** Answers the app's last permission request with a grant, as the system dialog does. */
    private static void grantRequested(MainActivity activity) {
        // The request must start with READ_MEDIA_IMAGES; the grant is set on the application and
        // the activity is called with results all 0, which is PackageManager.PERMISSION_GRANTED.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AppDriver.settle(50);
    }

    /** Answers the gallery pick with an image whose provider has no file path: a message, no 9550. */
    private static void pickWithoutPath(MainActivity activity) {
        // With path null the provider gives no file path column, and the app must show
        // too_busy_problem.
        Gallery.path = null;
        answerPick(activity);
        assertEquals(activity.getString(R.string.too_busy_problem), ShadowToast.getTextOfLatestToast());
    }

    private static void answerPick(MainActivity activity) {
        Intent pickIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        // Registers Gallery under MediaStore's authority, so the media URI returned with RESULT_OK
        // resolves to it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        AppDriver.settle(300);
    }

    /** Answers the gallery pick with a photo (all 200/120/40) and returns screen 9550. */
    private static ShareImageFragment pick(MainActivity activity) throws Exception {
        // Writes a 64×48 PNG of one colour to the cache dir for the provider to return; the title
        // txt_59 confirms the picture screen opened.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        File file = new File(activity.getCacheDir(), "photo.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(file.toPath(), png.toByteArray());
        Gallery.path = file.getAbsolutePath();
        answerPick(activity);
        assertEquals(activity.getString(R.string.main_app_bar_title_txt_59), activity.getSupportActionBar().getTitle().toString());
        return (ShareImageFragment) current(activity);
    }

    private static CaptionTextView caption(ShareImageFragment picture) {
        List<CaptionTextView> found = new ArrayList<>();
        find(picture.getView(), CaptionTextView.class, found);
        // Exactly one caption view is expected on the picture screen.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static Bitmap bitmap(ImageView image) {
        // Expects a BitmapDrawable; any other drawable fails with a ClassCastException.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Opens the effects dialog, picks an effect and waits for the worker to show its result. */
    private static void effect(View root, int effectRow) {
        ImageView image = root.findViewById(R.id.img_view_share_img);
        // Waits up to 20 s until the shown bitmap is a new object and the effects dialog has
        // closed, since the effect is computed off the main thread.
        Bitmap before = bitmap(image);
        root.findViewById(R.id.effects_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(effectRow).performClick();
        assertTrue(AppDriver.await(() -> bitmap(image) != before && !ShadowDialog.getLatestDialog().isShowing(), 20000));
    }

    /** The gallery's MediaStore: every picked image has the test photo as its file, or no file path column when path is null. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so each test sets it before answering the pick and whichever provider instance
         * is set up reads it.
         */
        static String path;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // With a path the single column is DATA holding the file; without one the only column
            // is _ID.
            MatrixCursor cursor = new MatrixCursor(new String[]{path != null ? MediaStore.Images.Media.DATA : MediaStore.Images.Media._ID});
            cursor.addRow(new Object[]{path != null ? path : 7});
            return cursor;
        }

        /**
         * Reports PNG; insert, delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
