/*
 * Shows a category's community jokes in a grid and fetches them from the server one page at a
 * time. onViewCreated builds the list, one shared jokes list with its adapter, a paging listener
 * and a refresh listener, then asks for page 0. Scrolling near the end asks for later pages, and
 * handleResult appends each page's jokes and notifies the adapter. The floating button opens
 * another screen and is lifted above the ad banner through ViewWaitRunnable and
 * LayoutWaitListener, which write marginApplied, layoutObserver and jokeList's layout. A change of
 * orientation rebuilds the grid for the new width and reloads from page 0.
 */
package com.brarizo.deutschewitzexxl;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

/**
 * Shows community jokes for one category in a grid and loads them page by page from the server.
 * Only one JokeLoadTask counts at a time: loadTask is non-null while a request is running and is
 * cleared in handleResult. A pull to refresh replaces it, and the replaced one's result is dropped.
 */
public class CommunityJokesFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Argument keys: newInstance writes them and onCreate reads them back into firstParam and
     * category.
     */
    private static final String ARG_PARAM2 = "param2";
    /**
     * Every load path but the pull to refresh returns early while this is set, so overlapping
     * requests are dropped, not queued.
     */
    private JokeLoadTask loadTask = null;
    /**
     * Shared with the adapter created alongside it, so it is changed in place (add, removeAll) and
     * each change is followed by notifyDataSetChanged.
     */
    private List jokes;

    private String firstParam;
    private String category;
    private boolean darkMode = false;
    /**
     * Set by LayoutWaitListener once it has moved the button and list above the banner, so that
     * margin is added only one time per fragment instance.
     */
    public boolean marginApplied = false;
    RecyclerView jokeList;
    /**
     * Written by ViewWaitRunnable and LayoutWaitListener with the ad container's observer;
     * onDetach checks it before removing a listener.
     */
    ViewTreeObserver layoutObserver;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Set after the first result arrives, even a failed one. Once it is true, onViewCreated skips rebuilding
     * the list, adapter, paging and refresh listeners.
     */
    private boolean dataLoaded;
    private SwipeRefreshLayout swipeRefresh;
    private Dialog explanationDialog;
    private EndlessScrollListener pagingListener;
    /**
     * Holds the host activity cast in onAttach; cleared again in onDetach.
     */
    private CommunityFragmentListener listener;
    private View rootView;

    /**
     * param2 becomes the category. It must not be null, because onViewCreated calls category.equals on it
     * without a check.
     */
    public static CommunityJokesFragment newInstance(String param1, String param2) {
        CommunityJokesFragment fragment = new CommunityJokesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // onCreate reads these arguments back, and the framework keeps them when it recreates the
        // fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (layoutObserver != null && layoutListener != null) {
            if (layoutObserver.isAlive())
                layoutObserver.removeOnGlobalLayoutListener(layoutListener);
        }
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onViewCreated shows the dialog again while its flag is unset.
        if (explanationDialog != null) explanationDialog.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up on every call; because onCreateView returns the same rootView, this finds the
        // same RecyclerView that kept its adapter and listeners.
        jokeList = (RecyclerView)rootView.findViewById(R.id.cardList);
        if(!dataLoaded) {
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
            jokeList.setHasFixedSize(true);

            // The span count comes from the current screen width; only onConfigurationChanged
            // builds the grid again with a new count.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columnCount(getContext()));
            jokeList.setLayoutManager(gridLayoutManager);
            // onLoadMore gets a page number from EndlessScrollListener and sends page - 1, so a
            // page value of 2 requests server page 1; page 0 is requested by loadNextPage.
            pagingListener = new EndlessScrollListener(gridLayoutManager) {
                @Override
                public void onLoadMore(int page) {
                    if (loadTask != null) return;

                    loadTask = new JokeLoadTask();
                    loadTask.executeWithParams(new String[]{String.valueOf(page - 1)});
                }
            };

            jokeList.addOnScrollListener(pagingListener);

            jokes = new ArrayList();
            CommunityWitzeAdapter adapter = new CommunityWitzeAdapter(jokes, getActivity(), darkMode);
            jokeList.setAdapter(adapter);

            // First request for page 0; loadNextPage does nothing while a task is already running.
            loadNextPage();

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Empty the list and reset paging before reloading, so the refresh starts
                    // again at page 0 instead of appending. A page still loading is let go, so
                    // page 0 is requested and that page's result is dropped.
                    jokes.removeAll(jokes);
                    pagingListener.reset();
                    jokeList.getAdapter().notifyDataSetChanged();
                    loadTask = null;
                    loadNextPage();
                }
            });
        }

        // Final because the dialog's click listener below writes to these same preferences.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final FloatingActionButton floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.fabAddJokeBtn);

        // Only the "Warteschlange" category calls show() on the button and may show the explanation
        // dialog. Every other category calls hide().
        if(category.equals("Warteschlange")) {
            floatingActionButton.show();

            if(!prefs.getBoolean("addJokeExplShown", false)) { // Erklärung zu "Witz zur Warteschlange hinzufügen" anzeigen
                explanationDialog = new Dialog(getContext());
                explanationDialog.setContentView(R.layout.add_joke_explanation_dialog);
                explanationDialog.setTitle(getString(R.string.community_add_joke_txt_15));
                Button explanationButton = (Button) explanationDialog.findViewById(R.id.dialog_add_joke_explanation_btn);
                // The flag is written only by this button, so closing the dialog any other way
                // shows it again the next time the view is created.
                explanationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prefs.edit().putBoolean("addJokeExplShown", true).apply();
                        explanationDialog.dismiss();
                    }
                });
                explanationDialog.show();
            }
        } else {
            floatingActionButton.hide();
        }

        // 15 dp is turned into pixels from densityDpi: at 320 dpi, pixelsPerDp is 320 / 160 = 2.0
        // and fabViewMargin is 30 px.
        if(!prefs.getBoolean("remove_ads", false)) {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            float dpi = metrics.densityDpi; // dots per inch

            float pixelsPerDp = dpi/DisplayMetrics.DENSITY_DEFAULT;

            int fabViewMargin = Math.round(15 * pixelsPerDp);

            // With ads, the margin is not set here: ViewWaitRunnable registers a
            // LayoutWaitListener on the ad container, which sets the bottom margin to
            // fabViewMargin plus the banner height once MainActivity reports that height.
            final Handler handler = new Handler();
            handler.post(new ViewWaitRunnable(this, dpi, floatingActionButton, fabViewMargin, handler));
        } else {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            float dpi = metrics.densityDpi; // dots per inch

            float pixelsPerDp = dpi/DisplayMetrics.DENSITY_DEFAULT;

            int fabViewMargin = Math.round(15 * pixelsPerDp);

            // Without ads, the button gets its margins at once: 50 px on the right, not converted
            // from dp, and fabViewMargin at the bottom.
            RelativeLayout.LayoutParams fabLP = (RelativeLayout.LayoutParams) floatingActionButton.getLayoutParams();
            fabLP.setMargins(0,0, 50, fabViewMargin);
            floatingActionButton.setLayoutParams(fabLP);
        }

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both casts require the host activity to be MainActivity; the same id is used to
                // look up the fragment and to show it.
                Fragment newFragment = ((MainActivity) getActivity()).getFragmentForId(9551);
                ((MainActivity)getActivity()).showFragment(newFragment, 9551);
            }
        });
    }

    /**
     * One grid column per full 300 dp of screen width, at least one. At 1080 px and density 2.625
     * the width is 411 dp, giving 1 column; at 2560 px and density 2.0 it is 1280 dp, giving 4.
     */
    public int columnCount(Context ctx) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();

        int dpWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        int cols = dpWidth / 300;

        if (cols < 1) cols = 1;

        return cols;
    }

    /**
     * One page request; a new instance is made for every request. Both callers pass a one-element
     * String[] with the page number, doInBackground casts it back for fetchJokes, and
     * onPostExecute passes the JSONObject, or null, to handleResult.
     */
    class JokeLoadTask extends AsyncWorker {
        JsonParser client = new JsonParser();
        /**
         * The page as sent to the server, written by fetchJokes from params[0].
         */
        String page;
        private ProgressBar progressBar;

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchJokes((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((JSONObject) result);
        }

        @Override
        protected void onPreExecute() {
            try {
                // The progress bar is looked up on each run; any exception here is only logged.
                progressBar = (ProgressBar) rootView.findViewById(R.id.progressbarRV);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the POST body from the outer fragment's category, three stored preferences that
         * default to "novalue" when unset, and the page from params[0]. Returns the parsed
         * response, or null when the request throws or yields null.
         */
        protected JSONObject fetchJokes(String... params) {
            try {
                HashMap<String, String> postParams = new HashMap<String, String>();
                String category = CommunityJokesFragment.this.category;
                String user_lang;
                String community_token;
                String community_username;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                user_lang = prefs.getString("user_lang", "novalue");
                community_token = prefs.getString("community_token", "novalue");
                community_username = prefs.getString("community_username", "novalue");
                page = params[0];

                postParams.put("pk", "PK_PLACEHOLDER");
                postParams.put("category", category);
                postParams.put("user_lang", user_lang);
                postParams.put("community_token", community_token);
                postParams.put("community_username", community_username);
                postParams.put("page", page);

                String url_get_community_witze = "https://api.example/DeutscheWitze/php/mobile/community/get_community_witze.php";

                JSONObject json = client.request(url_get_community_witze, "POST", postParams);

                // check log cat for response
                if (json != null) {
                    Log.d("JSON result2", json.toString());
                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null result reaches handleResult as a failure and ends in the no-connection toast.
            return null;
        }

        protected void handleResult(JSONObject json) {
            if (loadTask != this) return;
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);

            // Defaults for a missing or unreadable response: success 0 leads to the failure
            // branch, and an empty message picks the no_internet_conn text. If "success" parses
            // but "message" is missing, success keeps the parsed value because it was assigned
            // first.
            int success = 0;
            String message = "";

            if (json != null) {
                try {
                    success = json.getInt("success");
                    message = json.getString("message");
                } catch (JSONException e1) {e1.printStackTrace();}
            }

            // Stops the refresh spinner for every result that was not dropped above, success or
            // failure.
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
            // loadTask is cleared before the getActivity() check, so later loads can start even when the
            // method returns early below.
            loadTask = null;
            // When getActivity() is null nothing below runs, and dataLoaded stays unchanged.
            if(getActivity() == null) return;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean adsFree = pref.getBoolean("remove_ads", false);
            if (success == 1) {

                try {
                    // Appends each entry of the "bilder" array in order. A JSON error, including a
                    // missing array, stops at that point; entries already added stay, and the
                    // adapter is still notified below.
                    JSONArray jsonArray = json.getJSONArray("bilder");
                    for (int i = 0; i < jsonArray.length(); i++) { // JSON array enumeration
                        jokes.add(CommunityWitz.fromJson(jsonArray.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // now notify we've loaded more data
                jokeList.getAdapter().notifyDataSetChanged();

            } else {
                Toast toast = null;

                // A non-empty server message is shown as it is; otherwise the no_internet_conn
                // string is shown.
                if (!message.equals("")) {
                    toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(getActivity(), R.string.no_internet_conn, Toast.LENGTH_LONG);
                }
                toast.show();
            }
            dataLoaded = true;
        }
    }

    /**
     * Always asks for page 0, whatever the list holds; later pages come only from the paging
     * listener's onLoadMore. Its callers run it on first setup or right after emptying the list.
     */
    private void loadNextPage() {
        if (loadTask != null) return;

        loadTask = new JokeLoadTask();
        loadTask.executeWithParams(new String[]{"0"});
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * arguments are set through newInstance.
     */
    public CommunityJokesFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement CommunityFragmentListener; any other host makes
            // onAttach throw a ClassCastException.
            listener = (CommunityJokesFragment.CommunityFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            category = getArguments().getString(ARG_PARAM2);
        }
        setHasOptionsMenu(true);

        // Read once here and handed to the adapter in onViewCreated, so a later change takes
        // effect only for a new instance.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        darkMode = pref.getBoolean("darkmode_active", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            // When the menu has a search item, it and the category search item are hidden for this
            // screen; any exception, such as a missing category item, is only logged.
            if (menu.findItem(R.id.action_search) != null) {
                MenuItem searchItem = menu.findItem(R.id.action_search);
                MenuItem searchCategoryItem = menu.findItem(R.id.action_search_category);
                searchItem.setVisible(false);
                searchCategoryItem.setVisible(false);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Inflated once: a recreated view is the same one, so the list, adapter and listeners that
        // onViewCreated built on the first pass stay in place.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_menu_community_witze, container, false);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Casts the context to MainActivity and records the container's size before the new
        // configuration is laid out; the listeners below compare against these values. This method
        // is only called for configuration changes the activity declares it handles itself.
        final MainActivity activity = (MainActivity) getContext();
        final View container = activity.findViewById(R.id.container);
        final int height = container.getHeight();
        final int width = container.getWidth();
        // Checks the orientation of the screen
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewTreeObserver layoutObserver = container.getViewTreeObserver();
            layoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Returns while either dimension still matches the old size, so the rebuild
                    // waits for a layout in which both have changed, as when 1080 x 1920 becomes
                    // 1920 x 1080.
                    if (container.getHeight() == height || container.getWidth() == width) {
                        return;
                    } else {
                        int columnsCount = columnCount(getContext());
                        // Removed before rebuilding, so the rebuild runs once per orientation
                        // change.
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columnsCount);
                        jokeList.setLayoutManager(gridLayoutManager);

                        // Empties the list and swaps in a paging listener bound to the new layout
                        // manager, so paging starts over; loadNextPage then asks for page 0,
                        // unless a task is still running, in which case that task's page is
                        // appended instead.
                        jokes.removeAll(jokes);
                        jokeList.removeOnScrollListener(pagingListener);
                        pagingListener = new EndlessScrollListener(gridLayoutManager) {
                            @Override
                            public void onLoadMore(int page) {
                                if (loadTask != null) return;

                                loadTask = new JokeLoadTask();
                                loadTask.executeWithParams(new String[]{String.valueOf(page - 1)});
                            }
                        };

                        jokeList.addOnScrollListener(pagingListener);

                        jokeList.getAdapter().notifyDataSetChanged();
                        loadNextPage();
                    }
                }
            });
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            // Same steps as the landscape branch, for a change to portrait.
            ViewTreeObserver layoutObserver = container.getViewTreeObserver();
            layoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (container.getHeight() == height || container.getWidth() == width) {
                        return;
                    } else {
                        int columnsCount = columnCount(getContext());
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columnsCount);
                        jokeList.setLayoutManager(gridLayoutManager);

                        jokes.removeAll(jokes);
                        jokeList.removeOnScrollListener(pagingListener);
                        pagingListener = new EndlessScrollListener(gridLayoutManager) {
                            @Override
                            public void onLoadMore(int page) {
                                if (loadTask != null) return;

                                loadTask = new JokeLoadTask();
                                loadTask.executeWithParams(new String[]{String.valueOf(page - 1)});
                            }
                        };

                        jokeList.addOnScrollListener(pagingListener);

                        jokeList.getAdapter().notifyDataSetChanged();
                        loadNextPage();
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Empty; onAttach only checks that the host activity implements it.
     */
    public interface CommunityFragmentListener {
    }

}
