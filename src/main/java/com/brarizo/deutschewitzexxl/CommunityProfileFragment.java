/*
 * Loads a community profile from get_community_profile.php one page at a time and appends each
 * page's "bilder" items, as CommunityWitz objects, to the list that the adapter shows.
 * onCreateView requests page "0", and the scroll listener requests each later page. loadTask
 * allows only one request at a time. The request sends the community_token and community_username
 * stored in shared preferences. A failed or empty response shows a toast, and the list stays as it
 * was.
 */
package com.brarizo.deutschewitzexxl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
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
 * A community profile: the user's name and the user's jokes as cards, loaded page by page.
 * param2 is the user id: "me" for the own profile (55) or a user_created_id (9553).
 */
public class CommunityProfileFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String userId;
    private boolean darkMode = false;
    /**
     * Non-null while a page request is running; further loads return early until handleResult
     * clears it.
     */
    private ProfileLoadTask loadTask = null;
    private List jokes;
    private RecyclerView jokeList;
    private TextView userNameTxt;
    private View rootView;
    private ProfileFragmentListener listener;

    public CommunityProfileFragment() {
        // Required empty public constructor
    }

    public static CommunityProfileFragment newInstance(String param1, String param2) {
        CommunityProfileFragment fragment = new CommunityProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ProfileFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ProfileFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            userId = getArguments().getString(ARG_PARAM2);
        }
        setHasOptionsMenu(true);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Read once, when the fragment is created. The value goes to the adapter, so changing the
        // preference later has no effect until the fragment is made again.
        darkMode = pref.getBoolean("darkmode_active", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            if (menu.findItem(R.id.action_search) != null) {
                MenuItem searchItem = menu.findItem(R.id.action_search);
                MenuItem searchCategoryItem = menu.findItem(R.id.action_search_category);
                searchItem.setVisible(false);
                searchCategoryItem.setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_community_profile, container, false);
        userNameTxt = (TextView) rootView.findViewById(R.id.profile_username_txt);
        jokeList = (RecyclerView) rootView.findViewById(R.id.cardList);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
        jokeList.setLayoutManager(gridLayoutManager);
        // Listener page 1 is server page 0, which loadPage("0") below asks for.
        jokeList.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page) {
                loadPage(String.valueOf(page - 1));
            }
        });

        // handleResult appends to this same list object and then notifies the adapter, so the list
        // must not be replaced by a new one after the adapter is built.
        jokes = new ArrayList();
        jokeList.setAdapter(new CommunityWitzeAdapter(jokes, getActivity(), darkMode));

        loadPage("0");
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void loadPage(String page) {
        // A page requested while another request is running is dropped, not queued.
        if (loadTask != null) return;

        loadTask = new ProfileLoadTask();
        loadTask.executeWithParams(new String[]{page});
    }

    /**
     * One page of get_community_profile.php: the profile's user name and that user's jokes.
     */
    class ProfileLoadTask extends AsyncWorker {
        JsonParser client = new JsonParser();
        private ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            try {
                // The lookup and the change to the bar are wrapped in a catch. If the view is
                // missing, the request still goes ahead, and progressBar may stay null;
                // handleResult checks for that.
                progressBar = (ProgressBar) rootView.findViewById(R.id.progressbarRV);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchProfile((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((JSONObject) result);
        }

        protected JSONObject fetchProfile(String... params) {
            try {
                HashMap<String, String> postParams = new HashMap<String, String>();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                postParams.put("pk", "YOUR_COMMUNITY_PK");
                // "novalue" is sent for any key that is not stored, for example the token before
                // the user has logged in.
                postParams.put("user_lang", prefs.getString("user_lang", "novalue"));
                postParams.put("community_token", prefs.getString("community_token", "novalue"));
                postParams.put("community_username", prefs.getString("community_username", "novalue"));
                postParams.put("user_id", userId);
                postParams.put("page", params[0]);

                JSONObject json = client.request("https://api.example/DeutscheWitze/php/mobile/community/get_community_profile.php", "POST", postParams);
                if (json != null) {
                    Log.d("JSON result", json.toString());
                    return json;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An exception or a null response both give null here. handleResult then shows the
            // no-connection message.
            return null;
        }

        protected void handleResult(JSONObject json) {
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);

            int success = 0;
            String message = "";

            if (json != null) {
                try {
                    success = json.getInt("success");
                    // If "success" parses but "message" is missing, success keeps its parsed
                    // value, so a response with success 1 and no message is still treated as a
                    // success.
                    message = json.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Cleared before the activity check, so later pages can still load even when this
            // result is thrown away because the fragment has left its activity.
            loadTask = null;
            if (getActivity() == null) return;

            if (success == 1) {
                try {
                    // Every page response sets the name again, so the last page loaded decides
                    // what is shown.
                    userNameTxt.setText(json.getString("username"));
                    JSONArray jsonArray = json.getJSONArray("bilder");
                    // If item i fails to parse, the loop stops there. Items 0 to i-1 stay in the
                    // list, and the notify below still runs. For example, with a bad third item,
                    // two cards are added.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jokes.add(CommunityWitz.fromJson(jsonArray.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Rebinds every row, including rows from earlier pages, even though only the new
                // cards were appended.
                jokeList.getAdapter().notifyDataSetChanged();
            } else {
                // A non-empty server message is shown as it is. An empty message means there was
                // no usable response at all.
                if (!message.equals("")) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.no_internet_conn, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this fragment.
     */
    public interface ProfileFragmentListener {
    }
}
