/*
 * Shows one community joke and its comment thread in a one-column RecyclerView, loads further
 * pages from a server as the user scrolls, and posts new comments. onCreateView inflates the root
 * view once. onViewCreated builds the list, adapter and scroll listener on first creation and
 * starts page 0 through loadFirstPage. LoadWitzDetailsTask and AddCommentTask share the comments
 * list and recyclerView with the fragment: each writes into the list in its result handler, then
 * clears its own task field so the next request of that kind can start. onViewCreated also places
 * the add-comment button and, when ads are shown, hands off to PostLayoutRunnable and
 * MarginAdjustListener to raise the button and list above the banner.
 */
package com.brarizo.deutschewitzexxl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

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
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CommunityWitzDetailsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CommunityWitzDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class CommunityWitzDetailsFragment extends Fragment {

    //RecyclerView for card item and adapter
    RecyclerView recyclerView;
    /**
     * Non-null while a page request is pending. loadFirstPage and onLoadMore return early when it
     * is set, so only one details request runs at a time. handleDetailsResult sets it back to
     * null.
     */
    private LoadWitzDetailsTask detailsTask = null;
    /**
     * Non-null while a comment is being posted. A submit made during that time is dropped: the
     * dialog is already dismissed and its text is lost.
     */
    private AddCommentTask commentTask = null;
    /**
     * Holds the items the adapter draws. After a successful page 0, index 0 is the joke header and
     * every later entry is a comment. Created only when onViewCreated first builds the adapter.
     */
    private List comments;
    /**
     * Set after the first details result, even a failed one. onViewCreated then skips building the layout
     * manager, scroll listener, list and adapter again.
     */
    private boolean detailsLoaded;


    /**
     * Read from ARG_PARAM2 in onCreate and sent as witz_id with both the details request and the
     * comment request.
     */
    private String witzId;

    private OnFragmentInteractionListener listener;

    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Read from ARG_PARAM1 in onCreate.
     */
    private String firstParam;

    /**
     * Set once in onCreateView and reused when the view is created again.
     */
    private View rootView;

    /**
     * Replaced by a new Dialog on each showCommentDialog call.
     */
    private Dialog commentDialog;

    /**
     * Read from the darkmode_active preference in onCreate, then passed to the adapter.
     */
    private boolean darkMode = false;

    /**
     * Requests page "0", which makes the first element of the result the joke header (see
     * handleDetailsResult). Does nothing while another details request is pending.
     */
    private void loadFirstPage(){
        if (detailsTask != null)
            return;

        detailsTask = new LoadWitzDetailsTask();
        detailsTask.executeWithParams(new String[]{"0"});
    }

    /**
     * hideSoftInputFromWindow needs a window token, so the method takes it from the focused view,
     * or from a new View when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Loads one page of joke details and comments. fetchDetails builds and posts the request;
     * handleDetailsResult appends the parsed items to comments and refreshes the adapter.
     */
    class LoadWitzDetailsTask extends AsyncWorker {

        JsonParser client = new JsonParser();

        /**
         * Looked up in onPreExecute. It stays null if that lookup throws, which is why
         * handleDetailsResult checks it before hiding it.
         */
        private ProgressBar progressBar;

        /**
         * Written by fetchDetails so that handleDetailsResult can tell page 0, which carries the
         * header, from later pages.
         */
        private String page;

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchDetails((String[])objects);
        }

        @Override
        protected void onPreExecute() {

            try {
                // If rootView or the view is missing, the exception is caught and logged, and the
                // request goes ahead without a progress bar.
                progressBar = (ProgressBar) rootView.findViewById(R.id.progressbarRV);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            handleDetailsResult((JSONObject) object);
        }


        /**
         * Posts the request for one page of the witz details to the server and returns the JSON result
         *
         * @param params An array containing the page index
         * @return JSONObject with the result data, or null on failure
         */

        protected JSONObject fetchDetails(String...params) {

            // Stays null when building or sending the request throws. handleDetailsResult treats
            // null as a failed load.
            JSONObject jObject = null;
            try {

                final HashMap<String,String> map = new HashMap<String, String>();

                // The id comes from the second fragment argument, read in onCreate.
                final String witzId = CommunityWitzDetailsFragment.this.witzId;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CommunityWitzDetailsFragment.this.getContext());
                // Each preference falls back to the literal "novalue" when it is not set, and that
                // string is sent as is.
                final String lang = settings.getString("user_lang", "novalue");
                final String usercommunitytoken = settings.getString("community_token", "novalue");
                final String usercommunityusername  = settings.getString("community_username", "novalue");

                // params[0] is the page index as a string: "0" from loadFirstPage, or page-1 from
                // the scroll listener.
                page = params[0];

                map.put("pk", "YOUR_DETAILS_API_KEY");
                map.put("witz_id", witzId);
                map.put("user_lang",lang);
                map.put("community_token", usercommunitytoken);
                map.put("community_username", usercommunityusername);
                map.put("page", page);

                jObject = client.request("https://jokes.example/php/mobile/community/get_community_witz_details.php","POST",map);
                if (jObject != null){
                    Log.d("JSON result", jObject.toString());
                }

            }catch(Exception e){
                e.printStackTrace();
            }

            return jObject;

        }

        /**
         * Parses the JSON data from the app server
         *
         * @param jObject
         * JSONObject with the data to be parsed
         */

        protected void handleDetailsResult(JSONObject jObject) {

            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            // Starts at 0 so that a null response, or one without a readable success field, takes
            // the failure branch.
            int success = 0;
            String message = "";

            if (jObject != null) {

                try {

                    // If getInt throws, message stays "", and the failure branch shows the
                    // no-connection text.
                    success = jObject.getInt("success");

                    message = jObject.getString("message");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Cleared before the attachment check, so a result that arrives after detach still
            // frees the way for later requests.
            detailsTask = null;

            // Once the fragment is detached, the method returns here: comments is left as it was
            // and detailsLoaded is not set.
            if (CommunityWitzDetailsFragment.this.getActivity() == null) {
                return;
            }

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CommunityWitzDetailsFragment.this.getContext());
            final boolean removeAds = settings.getBoolean("remove_ads", false);

            if (success == 1) {
                try {
                    // Each element of the "bilder" array becomes one CommunityItem, added in
                    // server order at the end of comments.
                    JSONArray jArray = jObject.getJSONArray("bilder");

                    for (int i = 0; i < jArray.length(); i++) {

                        JSONObject elem = jArray.getJSONObject(i);

                        CommunityItem item = new CommunityItem();

                        // Only the first element of page 0 is read as the joke header; every other
                        // element is read as a comment. Example: page 0 with three elements gives
                        // one header and two comments, and page 1 with three elements gives three
                        // comments.
                        if(Integer.parseInt(page) == 0 && i == 0){
                            item.witzId = elem.getString("witz_id");
                            item.imageUrl = elem.getString("imgurl");
                            item.title = elem.getString("title");
                            item.text = elem.getString("witz");
                            item.type = elem.getString("share");
                            item.authorName = elem.getString("txtUnderContent");
                            item.authorId = elem.getString("user_created_id");
                            item.likes = elem.getString("likesCount");
                            item.liked = elem.getInt("iLike");
                            item.commentCount = elem.getString("totalCommentsCount");
                            }else{
                            // A comment item gets the comment fields and a depth string, which is
                            // kept as received.
                            if(elem.getString("comment_id") != null) {
                                item.commentId = elem.getString("comment_id");
                                item.commentText = elem.getString("comment_txt");
                                item.commentUsername = elem.getString("comment_username");
                                item.userCreatedId = elem.getString("comment_user_created_id");
                                item.depth = elem.getString("comment_depth");
                                }

                            }

                        comments.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                recyclerView.getAdapter().notifyDataSetChanged(); // update cardlist

            } else {

                // A server message is shown when one was read; otherwise the generic no-connection
                // string is shown.
                if(!message.equals("")){
                    Toast toast = Toast.makeText(CommunityWitzDetailsFragment.this.getActivity(), message, Toast.LENGTH_LONG);

                    toast.show();
                }else{
                    Toast toast = Toast.makeText(CommunityWitzDetailsFragment.this.getActivity(), R.string.no_internet_conn, Toast.LENGTH_LONG);

                    toast.show();
                }
            }

            detailsLoaded = true;

        }
    }

    /**
     * Posts a new comment and inserts the comment the server sends back into comments at the
     * position the caller asked for.
     */
    class AddCommentTask extends AsyncWorker {

        JsonParser client = new JsonParser();

        private ProgressBar progressBar;

        /**
         * Defaults that submitComment replaces with params[2] and params[3]. handleCommentResult
         * reads them later to place the new item and set its depth.
         */
        private String insertIndex = "1";
        private String commentDepth = "0";


        @Override
        protected Object doInBackground(Object[] objects) {
            return submitComment((String[])objects);
        }

        @Override
        protected void onPreExecute() {

            try {
                // Looked up through getActivity() here, not rootView as the details task does.
                progressBar = (ProgressBar) CommunityWitzDetailsFragment.this.getActivity().findViewById(R.id.progressbarRV);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            handleCommentResult((JSONObject) object);
        }


        /**
         * Posts a new comment to the server and returns the JSON result
         *
         * @param params An array containing the comment text, the parent comment id,
         *               the list position for the new comment and its depth
         * @return JSONObject with the result data, or null on failure
         */

        protected JSONObject submitComment(String...params) {

            // Null when the request throws. handleCommentResult then inserts nothing and shows the
            // no-connection snackbar.
            JSONObject jObject = null;
            try {

                final HashMap<String,String> map = new HashMap<String, String>();

                final String witzId = CommunityWitzDetailsFragment.this.witzId;
                // The order of params matches showCommentDialog: text, parent comment id, insert
                // index, depth. The floating button passes parent id "-1", index "1" and depth
                // "0".
                final String comment = params[0];
                final String parentCommentId = params[1];
                insertIndex = params[2];
                commentDepth = params[3];

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CommunityWitzDetailsFragment.this.getContext());
                final String usercommunitytoken = settings.getString("community_token", "novalue");
                final String usercommunityusername  = settings.getString("community_username", "novalue");

                map.put("pk", "YOUR_COMMENT_API_KEY");
                map.put("witz_id", witzId);
                map.put("parent_comment_id", parentCommentId);
                map.put("comment", comment);
                map.put("community_token", usercommunitytoken);
                map.put("community_username", usercommunityusername);

                jObject = client.request("https://jokes.example/php/mobile/community/add_comment.php","POST",map);
                if (jObject != null){
                    Log.d("JSON result", jObject.toString());
                }

            }catch(Exception e){
                e.printStackTrace();
            }

            return jObject;

        }

        /**
         * Parses the JSON data from the app server
         *
         * @param jObject
         * JSONObject with the data to be parsed
         */

        protected void handleCommentResult(JSONObject jObject) {

            // Both start empty, so a missing success field falls into the failure branch.
            int success = 0;
            String message ="";

            if (jObject != null) {

                try {

                    success = jObject.getInt("success");
                    message = jObject.getString("message");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This block is separate from the one above, so the comment is inserted whenever
                // its four fields are present, whatever success says. If any field is missing,
                // nothing is inserted.
                try {

                    CommunityItem commentItem = new CommunityItem();
                    commentItem.commentId = jObject.getString("comment_id");
                    commentItem.commentText = jObject.getString("comment_txt");
                    commentItem.commentUsername = jObject.getString("comment_username");
                    commentItem.userCreatedId = jObject.getString("comment_user_created_id");
                    // The depth comes from the request, not from the server response.
                    commentItem.depth = commentDepth;

                    // The default "1" puts the comment directly after the header at 0. Without a
                    // header (the first page failed), it goes at the end of the shorter list.
                    comments.add(Math.min(Integer.parseInt(insertIndex), comments.size()), commentItem);

                    recyclerView.getAdapter().notifyDataSetChanged(); // update cardlist

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Cleared before the attachment check, so a detached fragment does not block later
            // submits.
            commentTask = null;

            if (CommunityWitzDetailsFragment.this.getActivity() == null) {
                return;
            }

            // Stays null, so nothing is shown, when success is 1 and the message is empty.
            Snackbar snackBar = null;
            if (success == 1) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                if(!message.equals("")){

                    // The message is placed inside a white font tag and parsed with Html.fromHtml,
                    // so any markup the server returns in it is rendered.
                    snackBar = Snackbar.make(rootView,
                            Html.fromHtml("<font color=\"#ffffff\">" + message + "</font>"),
                            Snackbar.LENGTH_LONG)
                            .setAction(CommunityWitzDetailsFragment.this.getString(R.string.community_comment_txt_6), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            });
                }
            }
            else
            {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if(!message.equals("")){

                    snackBar = Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">"+ message +"</font>"), Snackbar.LENGTH_LONG)
                            .setAction(CommunityWitzDetailsFragment.this.getString(R.string.community_comment_txt_6), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            });

                }else{
                    // Used when no message could be read, for example on a null response.
                    snackBar = Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">"+ CommunityWitzDetailsFragment.this.getString(R.string.no_internet_conn) +"</font>"), Snackbar.LENGTH_LONG)
                            .setAction(R.string.community_comment_txt_6, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            });

                }

            }

            if (snackBar != null) {
                // The same red action colour is applied to whichever snackbar was built.
                snackBar.setActionTextColor(CommunityWitzDetailsFragment.this.getResources().getColor(android.R.color.holo_red_light)).show();
            }

        }
    }

    /**
     * Builds a new dialog on each call. The three arguments are passed unchanged to AddCommentTask
     * as parent id, insert index and depth.
     */
    private void showCommentDialog(final String parentCommentId, final String insertIndex, final String commentDepth){

        commentDialog = new Dialog(getContext());
        commentDialog.setContentView(R.layout.community_add_comment_dialog);
        commentDialog.setTitle(getString(R.string.community_comment_txt_4));

        Button addCommentBtn = (Button)commentDialog.findViewById(R.id.add_comment_btn);
        final EditText commentEt = (EditText)commentDialog.findViewById(R.id.comment_et);
        addCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Text that is empty or only whitespace sets an error on the field and leaves the
                // dialog open.
                if(commentEt.getText().toString().trim().equalsIgnoreCase("")){
                    commentEt.setError(getString(R.string.community_comment_txt_5));
                    return;
                }else{
                    commentEt.setError(null);
                }

                // The dialog closes and the keyboard is hidden before the pending-task check, so a
                // submit made while another is running does nothing.
                commentDialog.dismiss();

                hideKeyboard(getActivity());

                if (commentTask == null) {

                    commentTask = new AddCommentTask();
                    // The text is sent as typed, without the trim used in the check above.
                    commentTask.executeWithParams(new String[]{commentEt.getText().toString(), parentCommentId, insertIndex, commentDepth});
                }
            }
        });

        commentDialog.show();
    }

    /**
     * Set to true by MarginAdjustListener the first time it applies the banner offset, so the
     * margins are added only once for this fragment instance.
     */
    public boolean marginAdjusted = false;

    private ViewTreeObserver viewTreeObserver;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Removes the global layout listener when both fields are set and the observer is still alive,
     * then drops the host reference.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (viewTreeObserver != null && globalLayoutListener != null) {
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
            }
        }
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // rootView is reused, so this finds the same RecyclerView each time the view is created.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.cardList);

        // When details were already loaded, the existing layout manager, scroll listener and
        // adapter stay on the reused RecyclerView. Adding them again would stack a second scroll
        // listener and replace the list.
        if(!detailsLoaded) {

            recyclerView.setHasFixedSize(true);

            //Vertical GridView with 1 column
            GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 1);

            recyclerView.setLayoutManager(mLayoutManager);

            //Load next page on overscrolled
            recyclerView.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
                @Override
                public void onLoadMore(int page) {
                    if(detailsTask != null)
                        return;

                    detailsTask = new LoadWitzDetailsTask();
                    detailsTask.executeWithParams(new String[]{String.valueOf(page-1)});
                }
            });

            comments = new ArrayList<>();
            // The adapter shares the comments list, so items the tasks add appear after their
            // notifyDataSetChanged calls.
            WitzCardsAdapter mAdapter = new WitzCardsAdapter(comments, getActivity(), rootView, darkMode);

            recyclerView.setAdapter(mAdapter);

            loadFirstPage();
        }

        final FloatingActionButton buttonAddComment =
                        (FloatingActionButton) rootView.findViewById(R.id.fabAddCommentBtn);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean removeAds = settings.getBoolean("remove_ads", false);

        // With ads on, the margins are not set here. The Handler posts PostLayoutRunnable, which
        // registers MarginAdjustListener so that the banner height is added once it is known.
        if(!removeAds){

            // Example: 480 dpi and 1080 px width give density 3 and halfWidth 540, so right = 540
            // - 72 = 468 and bot = 45. widthPixels / 2 is integer division, so an odd width such
            // as 1081 also gives 540.
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            final float dens = metrics.densityDpi;
            final float halfWidth = metrics.widthPixels / 2;
            final float density = dens / DisplayMetrics.DENSITY_DEFAULT;

            final int right = Math.round(((halfWidth - (24f*density))));
            final int bot = Math.round(15f * density);

            final Handler handler = new Handler();
            Runnable runnable = new PostLayoutRunnable(this, dens, buttonAddComment, right, bot, handler);
            handler.post(runnable);

        }else{

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

            final float dens = metrics.densityDpi;
            final float halfWidth = metrics.widthPixels / 2;
            final float density = dens / DisplayMetrics.DENSITY_DEFAULT;

            final int right = Math.round(((halfWidth - (24f*density))));
            final int bot = Math.round(15f * density);

            // Without ads, the same right and bottom margins are applied directly. The cast
            // expects the button to sit in a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonAddComment.getLayoutParams();
            params.setMargins(0,0, right, bot);
            buttonAddComment.setLayoutParams(params);

        }

        buttonAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Top-level comment: parent id "-1", depth "0", and insert index "1", which places
                // it just below the header.
                showCommentDialog("-1", "1", "0");

            }
        });
    }

    public CommunityWitzDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * param2 becomes witzId in onCreate. param1 is stored in firstParam.
     */
    public static CommunityWitzDetailsFragment newInstance(String param1, String param2) {
        CommunityWitzDetailsFragment fragment = new CommunityWitzDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Throws with a clearer message when the host context does not implement
     * OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, witzId stays null and is sent that way in both requests.
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);

            witzId = getArguments().getString(ARG_PARAM2);
        }

        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Read once here and handed to the adapter when onViewCreated first builds it.
        darkMode = settings.getBoolean("darkmode_active", false);

    }

    /**
     * Hides the search and search-category items when the search item exists. Any exception, such
     * as a missing category item, is caught and logged.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        try {
            //Hide the search items in the action bar
            if( menu.findItem(R.id.action_search) != null){
                MenuItem itemSearch = menu.findItem(R.id.action_search);
                MenuItem itemSearchCategory =  menu.findItem(R.id.action_search_category);
                itemSearch.setVisible(false);
                itemSearchCategory.setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because onViewCreated, the tasks and the snackbars all look views up through it.
        // Inflated once, so a recreated view keeps the list and adapter that onViewCreated built.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_menu_community_witz_details, container, false);

        return rootView;
    }

    /**
     * Has no methods. onAttach requires the host context to implement it.
     */
    public interface OnFragmentInteractionListener {
    }

}
