/*
 * Shows a paged grid of jokes of the day fetched from a web service and appends further pages as
 * the user scrolls down. onCreateView inflates the layout once. On its first pass, onViewCreated
 * builds the grid, the endless-scroll listener, the shared jokes list and its adapter, then
 * requests page 0. LoadJokesTask posts category, language and page, and handleResult turns the
 * returned array into JokeItem objects appended to the shared list. The loadTask field works as a
 * lock, so only one request is outstanding at a time. Unless ads are removed, a layout listener
 * gives the grid a bottom margin equal to the ad height, and an orientation change rebuilds the
 * grid and reloads from page 0.
 */
package com.brarizo.deutschewitzexxl;

import android.content.Context;
import android.content.res.Configuration;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

/**
 * The host activity must implement JokeOfTheDayListener, checked in onAttach, and must be a
 * MainActivity, because the ad margin and configuration code cast to it.
 */
public class JokeOfTheDayFragment extends Fragment {

    /**
     * Set from the host in onAttach and cleared in onDetach.
     */
    private JokeOfTheDayListener listener;
    /**
     * Kept across view recreation: onCreateView inflates only while this is null, so the
     * RecyclerView and adapter built on the first pass are reused.
     */
    private View rootView;

    private String firstParam;
    /**
     * Taken from the second argument and sent as the request's category parameter.
     */
    private String category;
    private RecyclerView recyclerView;
    /**
     * Replaced on every orientation rebuild; the old one is removed first, so a single listener
     * triggers page loads.
     */
    private EndlessScrollListener scrollListener;

    /**
     * The same list object is handed to the adapter, so handleResult appends and the rotation code
     * clears it in place, and each time notifyDataSetChanged is called so the grid redraws.
     */
    private List jokes;
    /**
     * Non-null while a request is outstanding; loadFirstPage and onLoadMore return early then, so
     * no page is requested twice at once.
     */
    private JokeOfTheDayFragment.LoadJokesTask loadTask = null;

    /**
     * Read in onCreate and passed to the adapter.
     */
    private boolean darkMode = false;
    /**
     * Set after the first result, success or failure; from then on onViewCreated skips the list
     * setup, so a recreated view keeps the existing items and adapter.
     */
    private boolean loaded;

    /**
     * Ensures the ad margin is applied only once per registered listener; reset to false every
     * time the listener is registered.
     */
    public boolean marginApplied = false;
    /**
     * Observer and listener are stored so onDetach can unregister the margin listener.
     */
    private ViewTreeObserver viewTreeObserver;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Empty public constructor, which Fragment needs to recreate the instance from saved state.
     */
    public JokeOfTheDayFragment(){

    }

    /**
     * Requests page "0" unless a request is already running, in which case nothing is queued.
     */
    private void loadFirstPage() {
        if (loadTask != null)
            return;
        loadTask = new JokeOfTheDayFragment.LoadJokesTask();
        loadTask.executeWithParams(new String[]{"0"});
    }

    /**
     * The second parameter becomes the joke category sent with each request.
     */
    public static JokeOfTheDayFragment newInstance(String param1, String param2){
        JokeOfTheDayFragment fragment = new JokeOfTheDayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (viewTreeObserver != null && layoutListener != null) {
            // Removing from an observer that is no longer alive throws IllegalStateException,
            // hence the check.
            if (viewTreeObserver.isAlive())
                viewTreeObserver.removeOnGlobalLayoutListener(layoutListener);
        }

        listener = null;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // rootView is the same view passed in here, so the lookup works both on first creation and
        // on reuse.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.cardList);

        // Until the first result arrives, loaded is false, so a view recreated before then repeats
        // this whole setup.
        if (!loaded) {

            recyclerView.setHasFixedSize(true);

            // One column per 300 dp of screen width; see columnCount.
            int nCol = columnCount(getActivity());

            GridLayoutManager gLayoutManager = new GridLayoutManager(getActivity(), nCol);
            recyclerView.setLayoutManager(gLayoutManager);

            // add scroll listener to load more when scrolling to the bottom
            scrollListener = new EndlessScrollListener(gLayoutManager) {

                // Called by EndlessScrollListener with a page number; it is skipped while a
                // request is still outstanding.
                @Override
                public void onLoadMore(int page) {
                    if (loadTask != null)
                        return;
                    loadTask = new JokeOfTheDayFragment.LoadJokesTask();
                    // The server's page index is page - 1; for example page 2 requests "1".
                    loadTask.executeWithParams(new String[]{String.valueOf(page - 1)});
                }

            };

            recyclerView.addOnScrollListener(scrollListener);

            // init jokes list
            jokes = new ArrayList<JokeItem>();

            // The adapter gets the same list reference that handleResult appends to.
            WitzeDesTagesAdapter mainAdapter = new WitzeDesTagesAdapter(jokes, getContext(), darkMode);

            recyclerView.setAdapter(mainAdapter);

            loadFirstPage();

        }

        // With remove_ads set, no bottom margin is reserved for the ad.
        boolean removeAds = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("remove_ads",false);

        if(!removeAds) {

            DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
            // Not the density scale factor. For example, 480 dpi gives a factor of 480/160 = 3.
            final float densityDpi = dm.densityDpi;

            // Handler() binds to the looper of the thread running onViewCreated, so the posted
            // runnable runs on that thread later.
            final Handler handler = new Handler();

            // Posting defers the lookup of the activity's ad container; if it throws, the runnable
            // reposts itself after 250 ms for as long as the fragment is added.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        // A null activity or one that is not a MainActivity throws here, which
                        // lands in the retry below.
                        final View adContainer = ((MainActivity) getActivity()).adContainer;

                        ViewTreeObserver.OnGlobalLayoutListener marginListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {

                                MainActivity ma = ((MainActivity) getActivity());

                                if(ma != null) {

                                    // Acts only once the ad height is known (greater than 0), no
                                    // margin has been applied yet and an observer is registered.
                                    if (!marginApplied && ma.adHeight > 0 && viewTreeObserver != null) {

                                        marginApplied = true;
                                        // A dp value becomes pixels via dpi / 160. For example, 50
                                        // dp at 480 dpi gives 150 px. densityDpi is a float, so
                                        // the division keeps its fraction.
                                        float adHeight = ma.adHeight * (densityDpi / DisplayMetrics.DENSITY_DEFAULT);

                                        // Replaces the grid's layout params entirely: full width,
                                        // wrapped height and only a bottom margin, which keeps the
                                        // last row clear of the ad.
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params.setMargins(0, 0, 0, Math.round(adHeight));

                                        recyclerView.setLayoutParams(params);

                                        // The observer is fetched again because the one saved at
                                        // registration may no longer be alive; removing the
                                        // listener then stops further margin updates.
                                        viewTreeObserver = adContainer.getViewTreeObserver();

                                        if (viewTreeObserver.isAlive()) {
                                            viewTreeObserver.removeOnGlobalLayoutListener(this);
                                        }

                                    }

                                }

                            }
                        };

                        // Saved in the field so both this listener and onDetach remove it from the
                        // current observer.
                        viewTreeObserver = adContainer.getViewTreeObserver();
                        // Kept so that onDetach can remove it; this view still needs its margin.
                        layoutListener = marginListener;
                        marginApplied = false;

                        if (viewTreeObserver.isAlive()) {
                            viewTreeObserver.addOnGlobalLayoutListener(marginListener);
                        }

                    }catch(Exception e){
                        // ui not set up yet, try again later; a detached fragment stops trying
                        if (isAdded())
                            handler.postDelayed(this, 250);
                    }
                }});

        }

    }


    /**
     * Divides the width in dp by 300 and rounds down, with a floor of 1; for example 1080 px at
     * density 3 is 360 dp and gives 1, while 2560 px at density 2 is 1280 dp and gives 4.
     */
    public int columnCount(Context context) {
        DisplayMetrics metr = context.getResources().getDisplayMetrics();
        int ncol = (int) ((metr.widthPixels / metr.density)/ 300);
        return ((ncol < 1) ? 1 : ncol);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            listener = (JokeOfTheDayListener) context;
        }catch(ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without arguments, category stays null and is sent as such.
        if(getArguments() != null){
            firstParam = getArguments().getString(ARG_PARAM1);
            category = getArguments().getString(ARG_PARAM2);
        }
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        darkMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("darkmode_active",false);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        try{

            if( menu.findItem(R.id.action_search) != null ) {

                MenuItem searchItem = menu.findItem(R.id.action_search);
                MenuItem searchCat = menu.findItem(R.id.action_search_category);
                searchItem.setVisible(false);
                searchCat.setVisible(false);

            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){
        // Inflated once, so a recreated view keeps the list and adapter that onViewCreated built.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_menu_witze_des_tages,container,false);
        return rootView;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        View v = ((MainActivity) getActivity()).findViewById(R.id.container);
        // Pre-change size; a rotation from 1080x1920 to 1920x1080 changes both values.
        final int preHeight = v.getHeight();
        final int preWidth  = v.getWidth();

        ViewTreeObserver viewTreeObserver;

        switch(newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {

                viewTreeObserver = v.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        int curHeight = v.getHeight();
                        int curWidth  = v.getWidth();

                        // Both width and height must differ from the recorded size; until then,
                        // the listener stays registered and checks again on the next layout pass.
                        if ((curHeight != preHeight) && (curWidth != preWidth)) {

                            int ncol = columnCount(getActivity());
                            // Removed before rebuilding, so the rebuild runs once per orientation
                            // change.
                            v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // A new column count follows the new width, so a new GridLayoutManager
                            // replaces the old one.
                            GridLayoutManager gLayoutManager = new GridLayoutManager(getActivity(), ncol);
                            recyclerView.setLayoutManager(gLayoutManager);
                            // add scroll listener to load more when scrolling to the bottom
                            jokes.removeAll(jokes);
                            // The old scroll listener is tied to the old layout manager, so it is
                            // swapped for one built on the new manager.
                            recyclerView.removeOnScrollListener(scrollListener);
                            scrollListener = new EndlessScrollListener(gLayoutManager) {

                                @Override
                                public void onLoadMore(int page) {
                                    if (loadTask != null)
                                        return;
                                    loadTask = new JokeOfTheDayFragment.LoadJokesTask();
                                    loadTask.executeWithParams(new String[]{String.valueOf(page - 1)});
                                }

                            };

                            recyclerView.addOnScrollListener(scrollListener);
                            // Tells the adapter the list is now empty before page 0 is requested
                            // again.
                            recyclerView.getAdapter().notifyDataSetChanged();
                            // If a request is still running, no reload is started, and that
                            // running request's result is appended to the emptied list.
                            loadFirstPage();

                        }

                    }

                });


                break;
            }

            case Configuration.ORIENTATION_PORTRAIT: {

                viewTreeObserver = v.getViewTreeObserver();
                // Same rebuild as the landscape branch: new column count, emptied list, new scroll
                // listener and reload from page 0.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        int curHeight = v.getHeight();
                        int curWidth  = v.getWidth();

                        if ((curHeight != preHeight) && (curWidth != preWidth)) {

                            int ncol = columnCount(getActivity());
                            v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            GridLayoutManager gLayoutManager = new GridLayoutManager(getActivity(), ncol);
                            recyclerView.setLayoutManager(gLayoutManager);
                            // add scroll listener to load more when scrolling to the bottom
                            jokes.removeAll(jokes);
                            recyclerView.removeOnScrollListener(scrollListener);
                            scrollListener = new EndlessScrollListener(gLayoutManager) {

                                @Override
                                public void onLoadMore(int page) {
                                    if (loadTask != null)
                                        return;
                                    loadTask = new JokeOfTheDayFragment.LoadJokesTask();
                                    loadTask.executeWithParams(new String[]{String.valueOf(page - 1)});
                                }

                            };

                            recyclerView.addOnScrollListener(scrollListener);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            loadFirstPage();

                        }

                    }

                });

                break;
            }

        }

    }

    /**
     * The AsyncWorker overrides at the end route work here: doInBackground calls fetchJokes,
     * onPostExecute passes its result to handleResult and onPreExecute shows the progress bar.
     */
    class LoadJokesTask extends AsyncWorker {
        JsonParser client = new JsonParser();
        /**
         * Page index of this request as a string, taken from the first argument.
         */
        String page;

        private ProgressBar progressBar;

        /**
         * Builds the POST parameters and returns the parsed reply; it returns null when the client
         * gives null or anything throws.
         */
        protected JSONObject fetchJokes(String... args) {
            try {

                HashMap<String, String> params = new HashMap<String, String>();

                String category = JokeOfTheDayFragment.this.category;
                // When no language has been chosen, the literal "novalue" is sent.
                String user_lang = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("user_lang","novalue");

                page = args[0];

                params.put("pk", "YOUR_API_KEY");
                params.put("category", category);
                params.put("cat_lang", user_lang);
                params.put("page",page);

                // The URL, parameters and POST method go to JsonParser; its returned object is
                // logged and passed on.
                JSONObject json = client.request("https://api.example/php/mobile/getAllWitzeDesTages.php", "POST", params);

                if (json != null) {
                    Log.d("JSON result", json.toString());

                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Fields default to 0 and "", so a null reply or a missing key falls through to the error
         * toast. If getInt succeeds but the message read fails, success stays 1 and the list is
         * still parsed.
         */
        protected void handleResult(JSONObject json) {

            if(progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);

            int success = 0;
            String message = "";

            if(json != null) {

                try {
                    success = json.getInt("success");
                    message = json.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // The lock is released before the context check, so even a result arriving after
            // detach lets the next load start.
            loadTask = null;

            // A detached fragment stops here: no toast and no list change, and loaded stays
            // unchanged.
            if (getContext() == null)
                return;

            if (success == 1) {
                try {

                    // A missing or mistyped field in any entry throws and ends the loop, but
                    // entries added before it remain and the adapter is still notified.
                    JSONArray bilder = json.getJSONArray("bilder");
                    // add all entrys to joke list
                    for (int i = 0; i < bilder.length(); i++) {
                        JSONObject bild = bilder.getJSONObject(i);
                        JokeItem j = new JokeItem();
                        j.id = bild.getString("id");
                        j.imageUrl = bild.getString("imgurl");
                        j.title = bild.getString("title");
                        j.joke = bild.getString("witz");
                        j.share = bild.getString("share");
                        j.showText = bild.getInt("showTxt");
                        j.textUnderContent = bild.getString("txtUnderContent");
                        jokes.add(j);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                // The server's message is preferred; an empty one falls back to the no-connection
                // string.
                if(!message.equals("")){
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.no_internet_conn, Toast.LENGTH_LONG).show();
                }
            }

            // Set on failure too, so a recreated view will not request page 0 again.
            loaded = true;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return fetchJokes((String[]) args);
        }

        @Override
        protected void onPostExecute(Object json) {
            handleResult((JSONObject) json);
        }

        @Override
        protected void onPreExecute() {
            try{
                // If the lookup or the show fails, the error is printed, progressBar stays null
                // and handleResult skips hiding it.
                progressBar = (ProgressBar) rootView.findViewById(R.id.progressbarRV);
                progressBar.setVisibility(View.VISIBLE);
            } catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Marker interface the host activity must implement; onAttach casts to it.
     */
    public interface JokeOfTheDayListener {

    }

}
