/*
 * Shows stories from a local Room table in a grid and lets the user request a new story from a
 * server through an input dialog. The send button starts a StoryLoadTask; its reply is handled by
 * handleResponse, which inserts each story on a worker thread through saveStory and then adds it
 * to the top of the shared stories list on the UI thread. Scrolling to the end loads further pages
 * of 10 rows through appendStories, and an orientation change empties the list and reloads the
 * first page. When ads are shown, a LayoutRetryRunnable lifts the button and the list above the
 * ad. It records its observer in layoutListener and layoutObserver, which onDetach uses to
 * unregister it. The database must be built in onViewCreated before any of the load paths run, and
 * onDestroy closes it.
 */
package com.brarizo.deutschewitzexxl;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import air.com.nwg.deutscheWitze.R;
import app.ui.EndlessScrollListener;
import app.ui.JsonParser;
import ui.AsyncWorker;
import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Entity;
import androidx.room.Insert;
import androidx.room.PrimaryKey;
import androidx.room.Query;
import androidx.room.Room;

/**
 * Story Fragment.
 */
public class menuGeschichte extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String param1;
    /**
     * This is filled from ARG_PARAM2 in onCreate and sent as the category of each request. It stays null
     * when no arguments were set.
     */
    private String category;
    /**
     * Package-private so GlobalLayoutWaiter can give it a bottom margin equal to the ad height.
     */
    RecyclerView recyclerView;
    /**
     * Built once in onViewCreated and closed in onDestroy; its queries run on worker threads
     * started by this fragment.
     */
    private GeschichteDatabase database;
    /**
     * Set to true at the end of each handled reply; while true, onViewCreated does not rebuild the
     * layout manager, adapter and list.
     */
    private boolean storiesLoaded;
    /**
     * Holds CardItem elements. appendStories and saveStory change it on the UI thread, after their
     * database work, and it is emptied on orientation change.
     */
    private List<CardItem> stories;
    /**
     * Non-null while a request runs; the send button returns early in that case, so at most one
     * request runs at a time; handleResponse resets it to null.
     */
    private StoryLoadTask loadTask = null;
    /**
     * The most recent dialog built by showInputDialog; each button press replaces it, and
     * onPreExecute and handleResponse act on whichever one is stored here.
     */
    private Dialog dialog;
    private ProgressBar dialogProgressBar;
    private TextView dialogLoadingText;
    /**
     * Read from preferences in onCreate; it sets the dialog colors and is passed to the adapter.
     */
    private boolean darkMode = false;
    /**
     * Replaced on each orientation change after the old one is removed, so only one listener
     * counts pages at a time.
     */
    private EndlessScrollListener scrollListener;
    /**
     * Inflated once and kept, so the same views return when the view is recreated.
     */
    private View rootView;
    /**
     * Set by the cast in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Set once GlobalLayoutWaiter has moved the button, so that adjustment runs at most once per
     * view.
     */
    public boolean layoutAdjusted = false;
    /**
     * Both are filled by LayoutRetryRunnable so onDetach can unregister the ad-height listener.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * GlobalLayoutWaiter acts only while this is non-null, and it replaces the value with the
     * container's current observer before removing itself.
     */
    ViewTreeObserver layoutObserver;

    // Requests a story from the server in the background
    class StoryLoadTask extends AsyncWorker {
        /**
         * Each task gets its own client, and a task is created per send.
         */
        JsonParser httpClient = new JsonParser();
        /**
         * Kept from onPreExecute so handleResponse can hide the same bar.
         */
        private ProgressBar progressBar;

        @Override
        protected Object doInBackground(Object[] params) {
            // The array is the five trimmed dialog strings, in the order name 1, name 2, name 3,
            // location, item, which postStories reads by index.
            return postStories((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is what postStories returned, which can be null; handleResponse treats
            // null as a failed request.
            handleResponse((JSONObject) result);
        }

        @Override
        protected void onPreExecute() {
            // A missing view only prints a stack trace, and the request still goes ahead.
            try {
                // Always show RecyclerView progress bar
                progressBar = rootView.findViewById(R.id.progressbarRV);
                progressBar.setVisibility(ProgressBar.VISIBLE);

                // Only show dialog progress bar if dialog exists
                if (dialog != null) {
                    // Stored in fields so handleResponse can hide them when the reply arrives.
                    dialogProgressBar = dialog.findViewById(R.id.geschichteDialogProgressBar);
                    dialogProgressBar.setVisibility(ProgressBar.VISIBLE);
                    dialogLoadingText = dialog.findViewById(R.id.geschichteDialogTxtLoading);
                    dialogLoadingText.setVisibility(TextView.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends eight form fields by POST and returns the parsed reply, or null if anything throws
         * along the way.
         */
        protected JSONObject postStories(String... args) {
            JSONObject json = null;
            try {
                String pk, categoryTxt, lang, name1, name2, name3, locationTxt, itemTxt;
                HashMap<String, String> params = new HashMap<>();
                pk = "YOUR_PRIVATE_KEY";
                categoryTxt = category;
                // The language comes from the default preferences, and "novalue" is sent when none
                // is stored.
                lang = PreferenceManager.getDefaultSharedPreferences(menuGeschichte.this.getContext()).getString("user_lang", "novalue");
                name1 = args[0];
                name2 = args[1];
                name3 = args[2];
                locationTxt = args[3];
                itemTxt = args[4];

                params.put("pk", pk);
                params.put("category", categoryTxt);
                params.put("user_lang", lang);
                params.put("name1Txt", name1);
                params.put("name2Txt", name2);
                params.put("name3Txt", name3);
                params.put("locationTxt", locationTxt);
                params.put("itemTxt", itemTxt);

                String domain = "https://stories.example/";
                String api = "DeutscheWitze/php/mobile/getGeschichte.php";

                // Building Parameters
                json = httpClient.request(domain + api, "POST", params);
                // check log cat for response

                if (json != null)
                    Log.d("JSON result", json.toString());

            } catch (Exception e) {
                // Any failure leaves json null, and the caller then shows the error toast.
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Runs on its own worker thread, one for each story in the reply, so the insert stays off
         * the UI thread.
         */
        private void saveStory(Story story, CardItem item) {
            // The id returned by the insert becomes the card id, so a card already listed with
            // that id is not added again. The list is checked and changed on the UI thread.
            long id = database.storyDao().insertStory(story);
            // The duplicate check and the list change are posted to the UI thread, where the
            // adapter also reads the list.
            recyclerView.post(() -> {
                boolean existsAlready = false;
                for (CardItem storyItem : stories) {
                    // Compares the new database id with the ids of the listed cards; a card
                    // without an id never counts as a match.
                    if (storyItem.id != null && storyItem.id.equals(String.valueOf(id))) {
                        existsAlready = true;
                        break;
                    }
                }

                if (!existsAlready) {
                    item.id = String.valueOf(id);
                    // Index 0 puts the newest story first, which matches the id DESC order used
                    // when pages are loaded.
                    stories.add(0, item);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }

        /**
         * Progress indicators are hidden first, on every path. loadTask is cleared before the getActivity()
         * check, so a new request can start even when this reply is dropped.
         */
        protected void handleResponse(JSONObject json) {
            // Stays 0 unless the reply has an integer "success", so a null or malformed reply goes
            // to the toast branch.
            int success = 0;
            // If it stays empty, the toast falls back to the no-connection string.
            String errorMsg = "";
            if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
            if (dialogProgressBar != null) dialogProgressBar.setVisibility(View.INVISIBLE);
            if (dialogLoadingText != null) dialogLoadingText.setVisibility(View.INVISIBLE);
            if (json != null) {
                try {
                    // If "success" is missing, the exception skips the message lookup as well, and
                    // both values keep their defaults.
                    success = json.getInt("success");
                    errorMsg = json.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reset before the activity check, so a reply that arrives after detach still lets a
            // later request start.
            loadTask = null;

            // A detached fragment stops here, and neither dialog.dismiss nor storiesLoaded is
            // reached.
            if (menuGeschichte.this.getActivity() == null) return;
            if (success == 1) {
                try {
                    // get stories
                    JSONArray jsonStories = json.getJSONArray("stories");
                    // Each element needs "title" and "story_txt"; a missing key throws and ends
                    // the loop, but the inserts already started keep running.
                    for (int i = 0; i < jsonStories.length(); i++) {
                        JSONObject storyJson = jsonStories.getJSONObject(i);
                        CardItem item = new CardItem();
                        item.title = storyJson.getString("title");
                        item.text = storyJson.getString("story_txt");

                        Story story = new Story();
                        story.title = item.title;
                        story.story = item.text;

                        // Each story is inserted on its own new thread and then listed on the UI
                        // thread, which refreshes the list once the story is added.
                        new Thread(() -> saveStory(story, item)).start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This runs before the insert threads finish; each saveStory posts its own refresh
                // once its card is added.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                // some error occurred
                Toast toast = !errorMsg.equals("") ? Toast.makeText(menuGeschichte.this.getActivity(), errorMsg, Toast.LENGTH_LONG) : Toast.makeText(menuGeschichte.this.getActivity(), R.string.no_internet_conn, Toast.LENGTH_LONG);
                toast.show();
            }

            // Set on success and on failure alike, so onViewCreated will not rebuild the list
            // later.
            storiesLoaded = true;
            if (dialog != null) {
                // The dialog stays open until a reply is handled, because the send button only
                // hides its views.
                dialog.dismiss();
            }
        }
    }

    @Entity
    public static class Story {
        @PrimaryKey(autoGenerate = true)
        public int id;

        public String title;

        public String story;

        /**
         * Used by appendStories to copy rows into cards.
         */
        public int getId() {
            return id;
        }

        public String getStory() {
            return story;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Room generates the queries; all the calls shown here come from worker threads.
     */
    @Dao
    public interface StoryDao {
        /**
         * Newest first. Callers always pass 10 as the first argument and the 0-based page as the second.
         */
        @Query("SELECT * FROM Story ORDER BY id DESC LIMIT :page OFFSET :offset * :page")
        List<Story> loadStories(int page, int offset);

        /**
         * The returned row id becomes the card id in saveStory.
         */
        @Insert
        long insertStory(Story story);

        /**
         * Used to decide whether to open the dialog for an empty table and whether a page is
         * appended.
         */
        @Query("SELECT COUNT(*) FROM Story")
        int getCount();

        @Query("DELETE FROM Story WHERE id = :id")
        void deleteAt(final int id);
    }

    /**
     * A single-table schema at version 1; onViewCreated opens it under the file name
     * "geschichte-database".
     */
    @Database(entities = {Story.class}, version = 1, exportSchema = false)
    public static abstract class GeschichteDatabase extends androidx.room.RoomDatabase {
        public abstract StoryDao storyDao();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 param 1.
     * @param param2 param 2.
     * @return A new instance of fragment menuGeschichte.
     */
    public static menuGeschichte newInstance(String param1, String param2) {
        // The second argument becomes the category sent with each request.
        menuGeschichte fragment = new menuGeschichte();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lets runOnUiThread take a method reference from the worker thread in loadInitialIfEmpty.
     */
    private void showInputDialogOnUi() {
        showInputDialog();
    }

    /**
     * Runs on a worker thread started by onViewCreated; when the table is empty, the dialog opens
     * on the UI thread so the user can request a first story.
     */
    private void loadInitialIfEmpty() {
        // only when empty you want to ask the user
        if (database.storyDao().getCount() == 0) {
            getActivity().runOnUiThread(this::showInputDialogOnUi);
        }
    }

    /**
     * Used after an orientation change has emptied the list; it loads the newest 10 rows.
     */
    private void startBackgroundLoad() {
        new Thread(() -> appendStories(10, 0)).start();
    }

    /**
     * Appends what loadStories(pageSize, page) returns to the end of the list, skipping ids
     * already listed. Nothing is added once page reaches the stored row count; for example,
     * page = 5 with 5 rows adds nothing.
     */
    private void appendStories(int pageSize, int page) {
        // With pageSize 10 and page 2, the query is LIMIT 10 OFFSET 20, giving the 21st to 30th
        // newest rows.
        List<Story> moreStories = database.storyDao().loadStories(pageSize, page);
        if (page < database.storyDao().getCount()) {
            // The adapter's list is changed on the UI thread, together with its notification.
            recyclerView.post(() -> {
                for (Story story : moreStories) {
                    CardItem item = new CardItem();
                    item.id = String.valueOf(story.getId());
                    item.title = story.getTitle();
                    item.text = story.getStory();
                    boolean existsAlready = false;
                    for (CardItem storyItem : stories) {
                        // Every listed card has an id at this point, because both the page loaders
                        // and saveStory set it before adding the card.
                        if (storyItem.id.equals(item.id)) {
                            existsAlready = true;
                            break;
                        }
                    }
                    if (!existsAlready)
                        stories.add(item);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            });
        }
    }

    /**
     * Same steps as appendStories; onViewCreated calls it once, when the list is first built.
     */
    private void appendStoriesInitial(int pageSize, int page) {
        List<Story> moreStories = database.storyDao().loadStories(pageSize, page);
        if (page < database.storyDao().getCount()) {
            // The adapter's list is changed on the UI thread, together with its notification.
            recyclerView.post(() -> {
                for (Story story : moreStories) {
                    CardItem item = new CardItem();
                    item.id = String.valueOf(story.getId());
                    item.title = story.getTitle();
                    item.text = story.getStory();
                    boolean existsAlready = false;
                    for (CardItem storyItem : stories) {
                        if (storyItem.id.equals(item.id)) {
                            existsAlready = true;
                            break;
                        }
                    }
                    if (!existsAlready)
                        stories.add(item);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            });
        }
    }

    /**
     * Builds a new dialog on each call and stores it in the dialog field; it touches views, so it
     * must run on the UI thread.
     */
    private void showInputDialog() {
        // Create custom dialog object
        dialog = new Dialog(getActivity());
        // Include geschichte_dialog layout
        dialog.setContentView(R.layout.geschichte_dialog);
        // Set dialog width and height
        LinearLayout.LayoutParams dialogWindowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Makes the dialog window full width and as tall as its content.
        dialog.getWindow().setLayout(dialogWindowParams.width, dialogWindowParams.height);
        // Set dialog title
        dialog.setTitle(R.string.report_dialog_txt18);
        // Back presses and outside touches do not close it; only the cancel button or
        // handleResponse do.
        dialog.setCancelable(false);

        // VIEWS
        TextView loadingTxt = dialog.findViewById(R.id.geschichteDialogTxtLoading);
        TextView dialogHeadline = dialog.findViewById(R.id.geschichteDialogHeadline);
        TextView dialogTxt = dialog.findViewById(R.id.geschichteDialogTxt1);
        EditText dialogInput1 = dialog.findViewById(R.id.geschichte_input_name_1);
        EditText dialogInput2 = dialog.findViewById(R.id.geschichte_input_name_2);
        EditText dialogInput3 = dialog.findViewById(R.id.geschichte_input_name_3);
        EditText dialogInputLoc = dialog.findViewById(R.id.geschichte_input_location);
        EditText dialogInputItem = dialog.findViewById(R.id.geschichte_input_item);
        CheckBox dialogCheckbox = dialog.findViewById(R.id.geschichte_tos);
        Button dialogBtn1 = dialog.findViewById(R.id.geschichteBtn1);
        Button dialogBtn2 = dialog.findViewById(R.id.geschichteBtn2);

        // Show dialog after XML is loaded
        dialogHeadline.setVisibility(TextView.VISIBLE);
        // The dialog starts in its input state each time; a send switches these views to GONE.
        dialogTxt.setVisibility(TextView.VISIBLE);
        dialogInput1.setVisibility(EditText.VISIBLE);
        dialogInput2.setVisibility(EditText.VISIBLE);
        dialogInput3.setVisibility(EditText.VISIBLE);
        dialogInputLoc.setVisibility(EditText.VISIBLE);
        dialogInputItem.setVisibility(EditText.VISIBLE);
        dialogCheckbox.setVisibility(CheckBox.VISIBLE);
        dialogBtn1.setVisibility(Button.VISIBLE);
        dialogBtn2.setVisibility(Button.VISIBLE);

        // SET TEXTCOLOR in dialog for DARKMODE
        if (darkMode) {
            // Dark mode paints the window, the wrapper and every text and hint white on black.
            dialog.getWindow().setBackgroundDrawableResource(R.color.md_black_1000);
            View layout = dialog.findViewById(R.id.geschichteDialogMainWrapper);
            layout.setBackgroundColor(Color.parseColor("#000000"));
            loadingTxt.setTextColor(Color.parseColor("#FFFFFF"));
            dialogHeadline.setTextColor(Color.parseColor("#FFFFFF"));
            dialogTxt.setTextColor(Color.parseColor("#FFFFFF"));
            dialogInput1.setTextColor(Color.parseColor("#FFFFFF"));
            dialogInput1.setHintTextColor(Color.parseColor("#FFFFFF"));
            dialogInput2.setTextColor(Color.parseColor("#FFFFFF"));
            dialogInput2.setHintTextColor(Color.parseColor("#FFFFFF"));
            dialogInput3.setTextColor(Color.parseColor("#FFFFFF"));
            dialogInput3.setHintTextColor(Color.parseColor("#FFFFFF"));
            dialogInputLoc.setTextColor(Color.parseColor("#FFFFFF"));
            dialogInputLoc.setHintTextColor(Color.parseColor("#FFFFFF"));
            dialogInputItem.setTextColor(Color.parseColor("#FFFFFF"));
            dialogInputItem.setHintTextColor(Color.parseColor("#FFFFFF"));
            dialogCheckbox.setTextColor(Color.parseColor("#FFFFFF"));
        }

        // Cancel button click of custom layout
        dialog.findViewById(R.id.geschichteBtn2).setOnClickListener(new View.OnClickListener() {
            // Cancel only closes the dialog, and a request that is already running keeps going.
            @Override
            public void onClick(View view) {
                // Dismiss dialog
                dialog.dismiss();
            }
        });

        // Send button click of custom layout
        dialog.findViewById(R.id.geschichteBtn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First validate editText
                if (dialogInput1.getText().toString().trim().equalsIgnoreCase("")) {
                    // Only the first name is required; the other four fields may be empty and are
                    // sent as empty strings.
                    dialogInput1.setError(getString(R.string.geschichte_dialog_txt8));
                } else {
                    dialogInput1.setError(null);
                    // Then validate checkbox
                    if (!dialogCheckbox.isChecked()) {
                        // The checkbox must also be ticked before anything is sent.
                        dialogCheckbox.setError(getString(R.string.geschichte_dialog_txt8));
                    } else {
                        dialogCheckbox.setError(null);

                        // get input string values
                        String dialogIn1Txt = dialogInput1.getText().toString().trim();
                        // Values are trimmed, so input made only of spaces is sent as an empty
                        // string.
                        String dialogIn2Txt = dialogInput2.getText().toString().trim();
                        String dialogIn3Txt = dialogInput3.getText().toString().trim();
                        String dialogInLocTxt = dialogInputLoc.getText().toString().trim();
                        String dialogInItemTxt = dialogInputItem.getText().toString().trim();

                        // Hide soft keyboard
                        View focusView = dialog.getCurrentFocus();
                        // With no focused view there is no window token to use, so the keyboard
                        // step is skipped.
                        if (focusView != null) {
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                        }

                        // Hide views
                        dialogHeadline.setVisibility(TextView.GONE);
                        // Hiding the inputs leaves room for the loading bar and text that
                        // onPreExecute shows.
                        dialogTxt.setVisibility(TextView.GONE);
                        dialogInput1.setVisibility(EditText.GONE);
                        dialogInput2.setVisibility(EditText.GONE);
                        dialogInput3.setVisibility(EditText.GONE);
                        dialogInputLoc.setVisibility(EditText.GONE);
                        dialogInputItem.setVisibility(EditText.GONE);
                        dialogCheckbox.setVisibility(CheckBox.GONE);
                        dialogBtn1.setVisibility(Button.GONE);
                        dialogBtn2.setVisibility(Button.GONE);

                        // increase ad counter and show ads
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // The counter cycles through 1, 2, 3. At 2 loadInterstitial runs; at 3
                        // showInterstitial runs and the counter returns to 0, so 4 is never
                        // reached.
                        int adCount = sharedPrefs.getInt("ads_counter", 0);
                        // The counter is saved before the ad check, so it advances on every valid
                        // send.
                        adCount++;
                        sharedPrefs.edit().putInt("ads_counter", adCount).apply();
                        // Show ads
                        if (adCount%2 == 0) {
                            ((MainActivity)getActivity()).loadInterstitial();
                        } else if (adCount%3 == 0) {
                            ((MainActivity)getActivity()).showInterstitial();
                            // Reset after the interstitial is shown, so the cycle starts again at
                            // 1.
                            sharedPrefs.edit().putInt("ads_counter", 0).apply(); // reset ads_counter
                        }

                        // With a request running, the form stays hidden and no second task starts;
                        // the ad counter has already moved.
                        if (loadTask != null) {
                            return;
                        }
                        // execute get one story async task
                        loadTask = new StoryLoadTask();
                        // The order of this array must match the indices read in postStories.
                        loadTask.executeWithParams(new String[]{dialogIn1Txt, dialogIn2Txt, dialogIn3Txt, dialogInLocTxt, dialogInItemTxt});
                    }
                }
            }
        });
        // Now that we're done configuring the dialog, show it
        dialog.show();
    }

    /**
     * Removes the ad-height listener if it is still registered, so it cannot act on a detached
     * fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Clean up the observer
        if (layoutObserver != null && layoutListener != null && layoutObserver.isAlive()) {
            // The isAlive check is needed because a dead observer cannot be changed.
            layoutObserver.removeOnGlobalLayoutListener(layoutListener);
        }
        mListener = null;
    }

    /**
     * Worker threads started earlier may still use the database when it is closed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (database != null)
            database.close();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs on each view creation; rootView is reused, so the views found here are the same objects
     * each time.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = rootView.findViewById(R.id.cardList);
        FloatingActionButton fab = rootView.findViewById(R.id.fabGetGeschichteBtn);

        // open the local story database, once per fragment; onDestroy closes it
        if (database == null)
            database = Room.databaseBuilder(getActivity(), GeschichteDatabase.class, "geschichte-database").build();
        // getCount is a database query, so it runs on a worker thread.
        new Thread(this::loadInitialIfEmpty).start();

        // only add if NOT already added (no duplicate entries)
        if (!storiesLoaded) {
            // The list setup runs only until the first reply has been handled.
            recyclerView.setHasFixedSize(true);

            // use a grid layout manager
            int columns = calculateColumnCount(getContext());
            // The column count depends on the screen width; see calculateColumnCount.
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
            recyclerView.setLayoutManager(layoutManager);

            // on reached list bottom -> load data
            scrollListener = new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int actualPage) {
                    // actualPage minus one is the 0-based page, so actualPage 2 loads page 1 and
                    // skips the newest 10 rows.
                    int offset = actualPage-1;
                    Runnable runnable = () -> appendStories(10, offset);
                    new Thread(runnable).start();
                }
            };
            recyclerView.addOnScrollListener(scrollListener);

            // specify an adapter
            stories = new ArrayList<CardItem>();
            // The adapter shares this list object, so every later add or clear shows up after a
            // notify call.
            GeschichteCardAdapter adapter = new GeschichteCardAdapter(stories, getActivity(), darkMode, database);
            recyclerView.setAdapter(adapter);

            // Loads the newest 10 rows off the UI thread.
            Runnable runnable = () -> appendStoriesInitial(10, 0);
            new Thread(runnable).start();
        }

        // Unless ads were removed, the button must wait for the activity to report the ad height.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("remove_ads", false)) {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            float densityDpi = metrics.densityDpi;
            float pxPerDP = densityDpi / DisplayMetrics.DENSITY_DEFAULT;
            // At 440 dpi, 440 / 160 = 2.75 px per dp, and 15 dp rounds to 41 px.
            int marginBottom = Math.round(15f * pxPerDP);

            // Use a Handler to retry layout adjustment
            Handler mHandler = new Handler();
            // Reset so the new view is adjusted once, even if an earlier view had been adjusted.
            layoutAdjusted = false;
            // Posted rather than run at once; the runnable keeps posting itself every 250 ms until
            // registration succeeds or the fragment is removed.
            mHandler.post(new LayoutRetryRunnable(this, densityDpi, fab, marginBottom, mHandler));
        }
        else {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // The cast to float avoids integer division; 440 / 160 would give 2 instead of 2.75.
            float pxPerDP = (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
            int marginBottom = Math.round(15f * pxPerDP);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fab.getLayoutParams();
            // Without ads, the button sits 15 dp from the bottom and 50 px from the right edge.
            params.setMargins(0, 0, 50, marginBottom);
            fab.setLayoutParams(params);
        }

        // on button click -> more stories
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // Each tap builds a new dialog, even when a request is already running.
                showInputDialog();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails at once with a ClassCastException
            // naming the host.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * 1080 px at density 2.75 is about 393 dp, which gives 1 column; 2400 px is about 873 dp,
     * which gives 2 columns; the result is never below 1.
     */
    public int calculateColumnCount(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        float itemWidth = 300;
        return Math.max((int) (screenWidthDp/itemWidth), 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            category = getArguments().getString(ARG_PARAM2);
        }
        // Needed so onCreateOptionsMenu is called and can hide the search items.
        setHasOptionsMenu(true);

        Context context = getContext();
        // Read before any view is built, since the dialog and the adapter both use it.
        darkMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("darkmode_active", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            // The search items are hidden only if the activity's menu has them; any error is
            // printed and ignored.
            if (menu.findItem(R.id.action_search) != null) {
                MenuItem searchAction = menu.findItem(R.id.action_search);
                MenuItem categorySearchAction = menu.findItem(R.id.action_search_category);
                searchAction.setVisible(false);
                categorySearchAction.setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once, so a recreated view keeps the list and adapter that onViewCreated built.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_menu_geschichte, container, false);
        return rootView;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Get orientation.
        MainActivity mainAct = (MainActivity) getContext();
        final View container = mainAct.findViewById(R.id.container);
        final int height = container.getHeight();
        final int width = container.getWidth();
        // Both branches register a listener that waits for the new size, rebuilds the grid for the
        // new width and reloads the first page.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Refresh view to show in gridview mode.
                ViewTreeObserver vto2 = container.getViewTreeObserver();
                vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Acts only when both width and height differ from their values before the
                        // change; a layout pass that changes one of them leaves the listener
                        // registered.
                        if (container.getHeight() != height && container.getWidth() != width) {
                            int columns = calculateColumnCount(getContext());
                            // Removed before the rebuild, so the rebuild runs once per orientation
                            // change.
                            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
                            recyclerView.setLayoutManager(layoutManager);
                            // Empties the list that the adapter shares, so the cards are reloaded
                            // from the first page.
                            stories.removeAll(stories);
                            // The old listener's page count would be wrong for the emptied list,
                            // so a new one starts from the beginning.
                            recyclerView.removeOnScrollListener(scrollListener);
                            scrollListener = new EndlessScrollListener(layoutManager) {
                                @Override
                                public void onLoadMore(int actualPage) {
                                    int offset = actualPage-1;
                                    Runnable runnable = () -> appendStories(10, offset);
                                    new Thread(runnable).start();
                                }
                            };
                            recyclerView.addOnScrollListener(scrollListener);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            // Refills the emptied list with the newest 10 rows on a worker thread.
                            startBackgroundLoad();
                        }
                    }
                });
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                // Refresh view to show in gridview mode.
                ViewTreeObserver vto3 = container.getViewTreeObserver();
                vto3.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Same rule as the landscape branch: both dimensions must have changed.
                        if (container.getHeight() != height && container.getWidth() != width) {
                            int columns = calculateColumnCount(getContext());
                            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
                            recyclerView.setLayoutManager(layoutManager);
                            // As in landscape, clearing the list before reloading prevents cards
                            // from appearing twice.
                            stories.removeAll(stories);
                            recyclerView.removeOnScrollListener(scrollListener);
                            scrollListener = new EndlessScrollListener(layoutManager) {
                                @Override
                                public void onLoadMore(int actualPage) {
                                    int offset = actualPage-1;
                                    Runnable runnable = () -> appendStories(10, offset);
                                    new Thread(runnable).start();
                                }
                            };
                            recyclerView.addOnScrollListener(scrollListener);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            startBackgroundLoad();
                        }
                    }
                });
                break;
        }
    }
}
