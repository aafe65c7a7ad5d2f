/*
 * Shows the quotes of one category in a list, lets the user search them or all quotes, and opens a
 * dialog for each tapped quote to share it, read it aloud, mark it as a favourite, turn it into an
 * image or open the author's link. onStart wires the row click and, while dataLoaded is false,
 * runs QuoteLoadTask. That task splits the activity's quote JSON into a category list and a full
 * list and builds one adapter over each. Each adapter is given a visible list, which filterQuotes
 * empties and refills in place from its source list; the "search_settings" preference decides
 * which pair is used. The share-as-image path asks for the media or storage permission, stores the
 * quote in preferences and opens the gallery picker; onActivityResult then stores the picked path
 * and hands over to the activity. The search listeners reach into the package-private fields and
 * share the shareDialog field with the quote dialog.
 */
package com.brarizo.deutschewitzexxl;

import air.com.nwg.deutscheWitze.R;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.AsyncWorker;
import ui.JokeListAdapter;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link QuoteCategoryFragment.InteractionListener} interface
 * to handle interaction events.
 * Use the {@link QuoteCategoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class QuoteCategoryFragment extends Fragment {

    /**
     * Holds whichever dialog was opened last: the quote dialog from onStart or the search-settings
     * dialog built by SearchSettingsListener. Every dismiss() call here and in the search
     * listeners acts on that latest one.
     */
    Dialog shareDialog;

    /**
     * Category name from ARG_PARAM2. A quote belongs to the category when its "kategorie" equals
     * this string exactly, or, for "Favoriten", when its id is in saved_favs.
     */
    private String category;

    /**
     * Request code for the gallery picker, matched again in onActivityResult.
     */
    private static final int pickImageRequest = 1;

    /**
     * Set once the quotes have been read. While it is false, onStart starts a new QuoteLoadTask.
     */
    private boolean dataLoaded;

    /**
     * Inflated once in onCreateView and kept for the fragment's life; onStart and onViewCreated
     * look their views up in it.
     */
    private View rootView;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String param1;

    /**
     * Default shared preferences, set in onCreate. They hold search_settings, saved_favs,
     * darkmode_active, remove_ads, spruch_to_share_img and PREF_IMG_PATH.
     */
    SharedPreferences prefs;

    /**
     * Scratch map for the category entry being built in QuoteLoadTask; the same map object goes
     * into both visibleCategoryQuotes and categoryQuotes.
     */
    HashMap currentQuote;

    /**
     * The lists the adapters are built over. After the first load they are only cleared and
     * refilled, never replaced, because each adapter keeps the list object it was given.
     */
    ArrayList visibleCategoryQuotes;
    ArrayList visibleAllQuotes;

    /**
     * Results of the last load: the category's entries and every entry of the JSON array.
     * filterQuotes and the search listeners copy from these into the visible lists.
     */
    ArrayList categoryQuotes;
    ArrayList allQuotes;

    /**
     * Built in onPostExecute and null until then, which filterQuotes and the search listeners
     * check before notifying.
     */
    ListAdapter allAdapter;
    ListAdapter categoryAdapter;

    ListView listView;

    /**
     * responseJson is the activity's whole quote object, dataJson its "data" member and
     * quotesArray the "sprueche" array inside it.
     */
    JSONObject dataJson;

    /**
     * Shown by QuoteLoadTask while it loads, dismissed in onPostExecute and hidden in onDetach.
     */
    ProgressDialog progressDialog;

    /**
     * Read from darkmode_active in onCreate; it recolours both dialogs and is passed to both
     * adapters.
     */
    boolean darkMode=false;

    private QuoteCategoryFragment.InteractionListener interactionListener;
    JSONObject responseJson;
    public JSONArray quotesArray;

    /**
     * Lower-cased text of the last search. The scope listeners reapply it after they switch lists.
     */
    String lastQuery = "";

    /**
     * Text of the last tapped row. The share, read-aloud and image actions read it after the tap
     * handler has returned, as does the permission callback.
     */
    private String selectedQuote = "";

    /**
     * Makes sure the bottom margin for the ad is applied only once per view.
     */
    public boolean layoutAdjusted=false;

    /**
     * The ad-margin listener and the observer it was added to, kept so onDetach can remove the
     * listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private ViewTreeObserver viewTreeObserver;

    /**
     * Requested together on Android 6 to 12 under request code 102.
     */
    private static String[] storagePermissions =
            new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static String[] mediaImagePermissions =
            new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES};

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created. It asks for READ_MEDIA_IMAGES on Android 13 and up.
     */
    private ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted ->
                    handleImagePermissionResult(isGranted));

    /**
     * Words of the current query, split on runs of whitespace and recomputed on each filterQuotes
     * call.
     */
    private String[] searchWords;

    /**
     * Count of query words matched by one quote. Being a float, it makes the percentage in
     * filterQuotes a fractional division rather than an integer one.
     */
    private float matchCount = 0;

    public QuoteCategoryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment QuoteCategoryFragment.
     */
    public static QuoteCategoryFragment newInstance(String param1, String param2) {
        QuoteCategoryFragment fragment = new QuoteCategoryFragment();
        Bundle args = new Bundle();
        // The second argument is read back as the category in onCreate.
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        interactionListener = null;

        // Remove the layout listener that adjusts the bottom margin of the list
        if (viewTreeObserver != null && globalLayoutListener != null) {

            // A ViewTreeObserver that is no longer alive throws on removal, hence the check.
            if (viewTreeObserver.isAlive()) {

                viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
            }
        }

        if (progressDialog != null) {
            // Errors while hiding during teardown are ignored.
            try {
                progressDialog.hide();
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        //Anzeige Dialog Spruch teilen beim Antippen eines Listeneintrags
        ((ListView) rootView.findViewById(R.id.listSprueche)).setOnItemClickListener(new AdapterView.OnItemClickListener(){

            // Reads the tapped row's fields back from its TextViews, not from the list data. It
            // therefore relies on the adapters binding id, text, author and URL into spruch_id,
            // spruch, autor and url.
            @Override
            public void onItemClick(AdapterView<?> adapter, View spruchView, int position, long id) {

                // selectedQuote goes into a field so the permission callback can still read it
                // after this handler returns.
                final String spruchId = ((TextView)(spruchView.findViewById(R.id.spruch_id))).getText().toString();
                selectedQuote = ((TextView)(spruchView.findViewById(R.id.spruch))).getText().toString();
                String spruchAutor = ((TextView)(spruchView.findViewById(R.id.autor))).getText().toString();
                String spruchUrl = ((TextView)(spruchView.findViewById(R.id.url))).getText().toString();

                // A new dialog is built on every tap and replaces the reference to any earlier one
                // in shareDialog.
                shareDialog = new Dialog(getContext());
                shareDialog.setContentView(R.layout.share_dialog);
                shareDialog.setTitle(getString(R.string.share_txt14));

                // Dark mode paints the window, the wrapper and each action row black and the ten
                // labels white.
                if(darkMode) {
                    TextView sharetxt1 = (TextView) shareDialog.findViewById(R.id.sharetxt1);
                    TextView sharetxt2 = (TextView) shareDialog.findViewById(R.id.sharetxt2);
                    TextView sharetxt3 = (TextView) shareDialog.findViewById(R.id.sharetxt3);
                    TextView sharetxt4 = (TextView) shareDialog.findViewById(R.id.sharetxt4);
                    TextView sharetxt5 = (TextView) shareDialog.findViewById(R.id.sharetxt5);
                    TextView sharetxt6 = (TextView) shareDialog.findViewById(R.id.sharetxt6);
                    TextView sharetxt7 = (TextView) shareDialog.findViewById(R.id.sharetxt7);
                    TextView sharetxt8 = (TextView) shareDialog.findViewById(R.id.sharetxt8);
                    TextView sharetxt9 = (TextView) shareDialog.findViewById(R.id.sharetxt9);
                    TextView sharetxt10 = (TextView) shareDialog.findViewById(R.id.sharetxt10);

                    shareDialog.getWindow().setBackgroundDrawableResource(R.color.md_black_1000);

                    shareDialog.findViewById(R.id.shareDialogWrapper).setBackgroundColor(Color.parseColor("#000000"));
                    shareDialog.findViewById(R.id.shareText).setBackgroundColor(Color.parseColor("#000000"));
                    shareDialog.findViewById(R.id.shareAsImg).setBackgroundColor(Color.parseColor("#000000"));
                    shareDialog.findViewById(R.id.shareVorlesen).setBackgroundColor(Color.parseColor("#000000"));
                    shareDialog.findViewById(R.id.shareFavoriten).setBackgroundColor(Color.parseColor("#000000"));
                    shareDialog.findViewById(R.id.getWikiAutor).setBackgroundColor(Color.parseColor("#000000"));

                    sharetxt1.setTextColor(Color.parseColor("#FFFFFF"));
                    sharetxt2.setTextColor(Color.parseColor("#FFFFFF"));
                    sharetxt3.setTextColor(Color.parseColor("#FFFFFF"));
                    sharetxt4.setTextColor(Color.parseColor("#FFFFFF"));
                    sharetxt5.setTextColor(Color.parseColor("#FFFFFF"));
                    sharetxt6.setTextColor(Color.parseColor("#FFFFFF"));
                    sharetxt7.setTextColor(Color.parseColor("#FFFFFF"));
                    sharetxt8.setTextColor(Color.parseColor("#FFFFFF"));
                    sharetxt9.setTextColor(Color.parseColor("#FFFFFF"));
                    sharetxt10.setTextColor(Color.parseColor("#FFFFFF"));
                }

                Button dialogShareButtonOK = (Button) shareDialog.findViewById(R.id.dialogShareButtonOK);
                // if button is clicked, close the custom dialog
                dialogShareButtonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //Dialog zum Teilen des Spruchs schliessen
                        shareDialog.dismiss();
                    }
                });

                //Dialog Button KLICK Teilen
                shareDialog.show();
                // Sends the quote as plain text through the system chooser.
                shareDialog.findViewById(R.id.shareText).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        //Dialog mit Optionen zum Teilen des Spruchs anzeigen
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, selectedQuote);
                        sendIntent.setType("text/plain");

                        startActivity(Intent.createChooser(sendIntent,getString(R.string.share_txt12)));
                    }
                });

                //Dialog Button KLICK Vorlesen
                shareDialog.findViewById(R.id.shareVorlesen).setOnClickListener(new View.OnClickListener() {

                    // Reading aloud is delegated to the hosting activity, which must be a
                    // MainActivity.
                    @Override
                    public void onClick(View v) {
                        //Spruch vorlesen
                        ((MainActivity)getActivity()).speakText(selectedQuote);
                    }
                });

                // For an already saved quote the favourite row shows the remove label and a trash
                // icon; otherwise the layout's own text and icon stay.
                if(isFavorite(spruchId)) {
                    TextView setFavText = (TextView) shareDialog.findViewById(R.id.sharetxt8);
                    setFavText.setText(getResources().getString(R.string.share_txt9));

                    ImageView setFavIcon = (ImageView) shareDialog.findViewById(R.id.setFavIcon);
                    setFavIcon.setImageResource(R.drawable.ic_trash);
                }

                //Dialog Button KLICK Spruch zu Favoriten oder aus Favoriten entfernen
                shareDialog.findViewById(R.id.shareFavoriten).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The state is checked again at click time. The loaded list is not
                        // rebuilt, so a Favoriten list only changes on the next load.
                        if(isFavorite(spruchId)) {
                            removeFavorite(spruchId);
                        }else {
                            addFavorite(spruchId);
                        }

                        //Dialog zum Teilen des Spruchs schliessen
                        shareDialog.dismiss();
                    }
                });

                //Jokebild generieren & als Bild teilen
                shareDialog.findViewById(R.id.shareAsImg).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Toast jokeImgToast;
                        Intent intent;

                        // Three paths by platform level. Android 13 and up needs
                        // READ_MEDIA_IMAGES. Android 6 to 12 needs both storage permissions at
                        // runtime. Older versions grant them at install and go straight to the
                        // picker.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                            if (ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {

                                // Both branches ask through permissionLauncher, which opens the
                                // gallery once granted. The rationale case only shows an
                                // explanatory toast first.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                        Manifest.permission.READ_MEDIA_IMAGES)) {

                                    Toast.makeText(getContext(),

                                            R.string.desc_permission, Toast.LENGTH_LONG).show();

                                    permissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
                                } else {

                                    permissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
                                }
                                // Returning here skips the dismiss at the end, so the dialog stays
                                // open until handleImagePermissionResult closes it on a grant.
                                return;
                            } else {

                                // The quote is saved before the picker opens because the result
                                // arrives later in onActivityResult, after this handler has returned.
                                prefs.edit().putString("spruch_to_share_img", selectedQuote).commit();

                                // ACTION_PICK on the external images collection lets the user
                                // choose one picture; the choice comes back under
                                // pickImageRequest.
                                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                try {

                                    startActivityForResult(intent, pickImageRequest);
                                } catch (ActivityNotFoundException e) {

                                    // Shown when no installed app handles the pick intent.
                                    jokeImgToast = Toast.makeText(getContext(), getString(R.string.share_txt13),Toast.LENGTH_SHORT);

                                    // Toast.getView() is only queried below Android 11, where a
                                    // text toast still exposes its view; newer versions give null
                                    // there.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                        TextView tv = (TextView) jokeImgToast.getView().findViewById(android.R.id.message);

                                        if (tv != null) {
                                            tv.setGravity(Gravity.CENTER);
                                        }
                                    }

                                    jokeImgToast.show();
                                }
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            // If either storage permission is missing, both are requested again as
                            // a pair.
                            if (ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                    || ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                        Manifest.permission.READ_EXTERNAL_STORAGE)
                                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                    Toast.makeText(getContext(),

                                            R.string.desc_permission, Toast.LENGTH_LONG).show();

                                    // The answer arrives in onRequestPermissionsResult under code
                                    // 102.
                                    requestPermissions(storagePermissions,
                                            102);
                                } else {

                                    requestPermissions(storagePermissions,
                                            102);
                                }
                                // As on Android 13, the dialog stays open while the request is
                                // pending.
                                return;
                            } else {

                                prefs.edit().putString("spruch_to_share_img", selectedQuote).commit();

                                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                try {

                                    startActivityForResult(intent, pickImageRequest);
                                } catch (ActivityNotFoundException e) {

                                    jokeImgToast = Toast.makeText(getContext(), getString(R.string.share_txt13),Toast.LENGTH_SHORT);

                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                        TextView tv = (TextView) jokeImgToast.getView().findViewById(android.R.id.message);

                                        if (tv != null) {
                                            tv.setGravity(Gravity.CENTER);
                                        }
                                    }

                                    jokeImgToast.show();
                                }
                            }
                        } else {

                            // Below Android 6 the storage permissions come with installation, so
                            // the picker opens at once.
                            prefs.edit().putString("spruch_to_share_img", selectedQuote).commit();

                            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                            try {

                                startActivityForResult(intent, pickImageRequest);
                            } catch (ActivityNotFoundException e) {

                                jokeImgToast = Toast.makeText(getContext(), getString(R.string.share_txt13),Toast.LENGTH_SHORT);

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

                                    TextView tv = (TextView) jokeImgToast.getView().findViewById(android.R.id.message);

                                    if (tv != null) {

                                        tv.setGravity(Gravity.CENTER);
                                    }
                                }

                                jokeImgToast.show();
                            }
                        }

                        //Dialog zum Teilen des Spruchs schliessen
                        shareDialog.dismiss();
                    }
                });

                // The author row is only active when the entry has an author; a tap opens the
                // stored URL as given with ACTION_VIEW. Entries without an author hide the row.
                if (!spruchAutor.isEmpty()) {
                    shareDialog.findViewById(R.id.getWikiAutor).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Uri uri = Uri.parse(spruchUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);

                            //Dialog zum Teilen des Spruchs schliessen
                            shareDialog.dismiss();
                        }
                    });

                    // The row label shows the author's name in place of its layout text.
                    TextView sharetxt10 = (TextView) shareDialog.findViewById(R.id.sharetxt10);
                    sharetxt10.setText(spruchAutor);
                } else {
                    LinearLayout getWikiAutorBtn = (LinearLayout)shareDialog.findViewById(R.id.getWikiAutor);
                    getWikiAutorBtn.setVisibility(View.GONE);
                }
            }
        });

        // dataLoaded stays false only when the parse stopped early and onPostExecute found no
        // activity; otherwise this runs once per fragment instance. Fresh visible lists are fine
        // here because adapters are only built in the same step that sets dataLoaded.
        if(!dataLoaded) {
            visibleCategoryQuotes = new ArrayList<HashMap<String, String>>();
            visibleAllQuotes = new ArrayList<HashMap<String, String>>();

            new QuoteCategoryFragment.QuoteLoadTask().execute();
        }
    }

    /**
     * Rebuilds the active visible list from its source for the query and notifies that list's
     * adapter. A quote stays when at least 70 % of the query words occur in its lower-cased text
     * or author. For "alte hund katze", a quote with two of the three words scores 2/3 × 100 ≈
     * 66.7 and is dropped, so queries of up to three words need every word. Four words need three
     * hits (75). An empty query restores the whole source list.
     */
    final void filterQuotes(String query){

        // The scope comes from the stored preference, so the scope listeners write "cat" or "all"
        // before they call back here.
        if(prefs.getString("search_settings", "cat").equals("cat")) {
            // Before onStart has created the list there is nothing to fill.
            if(visibleCategoryQuotes == null) return;
            
            visibleCategoryQuotes.clear();

            // Saved even when nothing matches, so a later scope switch reapplies it.
            lastQuery = query.toLowerCase();

            if (query.length() > 0 && categoryQuotes != null) {

                searchWords = lastQuery.split("\\s+");

                for (int j=0; j<categoryQuotes.size(); j++) {
                    String singleQuoteSpruch = ((String)((HashMap)categoryQuotes.get(j)).get("spruch")).toString().toLowerCase();
                    String singleQuoteAutor = ((String)((HashMap)categoryQuotes.get(j)).get("autor")).toString().toLowerCase();
                    matchCount=0;
                    for(int i=0; i<searchWords.length;i++) {

                        // A plain substring test on lower-cased text, so "hund" also matches
                        // "Hunde".
                        if(singleQuoteSpruch.contains(searchWords[i].toLowerCase()) || singleQuoteAutor.contains(searchWords[i].toLowerCase())) {

                            ++matchCount;
                        }
                    }

                    // Example: five words with four hits give 4/5 × 100 = 80 and pass.
                    float matchPercent = matchCount / searchWords.length * 100;

                    if(matchPercent >= 70) {
                        visibleCategoryQuotes.add((HashMap)categoryQuotes.get(j));
                    }
                }
            }else if(categoryQuotes != null) {
                for (int j=0; j<categoryQuotes.size(); j++){

                    visibleCategoryQuotes.add((HashMap)categoryQuotes.get(j));
                }
            }

            // Before the first load finishes there is no adapter to notify.
            if(categoryAdapter == null) return;

            ((SimpleAdapter)(categoryAdapter)).notifyDataSetChanged();
        }else{
            // Same steps for the all-quotes scope, over allQuotes.
            if(visibleAllQuotes == null) return;

            visibleAllQuotes.clear();

            lastQuery = query.toLowerCase();

            if (query.length() > 0) {

                searchWords = lastQuery.split("\\s+");

                for (int j=0; j<allQuotes.size(); j++) {
                    String singleQuoteSpruch = ((String)((HashMap)allQuotes.get(j)).get("spruch")).toString().toLowerCase();
                    String singleQuoteAutor = ((String)((HashMap)allQuotes.get(j)).get("autor")).toString().toLowerCase();
                    matchCount=0;
                    for(int i=0; i<searchWords.length;i++) {

                        if(singleQuoteSpruch.contains(searchWords[i].toLowerCase()) || singleQuoteAutor.contains(searchWords[i].toLowerCase())) {

                            ++matchCount;
                        }
                    }

                    float matchPercent = matchCount / searchWords.length * 100;

                    if(matchPercent >= 70) {
                        visibleAllQuotes.add((HashMap)allQuotes.get(j));
                    }
                }
            }else {
                for (int j=0; j<allQuotes.size(); j++){

                    visibleAllQuotes.add((HashMap)allQuotes.get(j));
                }
            }

            if(allAdapter == null) return;

            ((SimpleAdapter)(allAdapter)).notifyDataSetChanged();
        }
    }

    /**
     * Reads the quotes from the activity's spruecheJson into a category list and a full list. It
     * then creates both adapters and shows the category list.
     */
    private class QuoteLoadTask extends AsyncWorker {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The sources are replaced on every run, while the visible lists created in onStart are
            // kept.
            categoryQuotes = new ArrayList<HashMap<String, String>>();
            allQuotes = new ArrayList<HashMap<String, String>>();

            // Without an activity no progress dialog is shown. A failing show() is ignored so
            // loading still goes on.
            if (getActivity() != null) {

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.get_sprueche_txt1));
                progressDialog.setCancelable(false);

                try {

                    progressDialog.show();
                } catch (Exception ex) {

                }
            }
        }

        /**
         * Walks the JSON array once. Each entry goes into the full list, and also into the
         * category list when it matches. The "1" key is a running number from 1: the entry's place
         * within the category (k2) in the category list, and its place in the whole array (i) in
         * the full list. Example: if entries 0 and 3 match, the category list numbers them 1 and
         * 2, while the full list numbers them 1 and 4.
         */
        @Override
        protected Void doInBackground(Object... params) {

            if (!dataLoaded) {

                try {
                    // The activity must be a MainActivity with spruecheJson already filled; a null
                    // here ends in the NullPointerException catch below.
                    responseJson = ((MainActivity)getActivity()).spruecheJson;

                    dataJson = responseJson.getJSONObject("data");
                    quotesArray = dataJson.getJSONArray("sprueche");

                    //Ausgabe Sprüche
                    boolean removeAds = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("remove_ads", false);
                    int i = 0;
                    int k2 = 0;

                    for (int j=0; j<quotesArray.length(); j++) {

                        JSONObject c = quotesArray.getJSONObject(j);
                        // kategorie, id and spruch are required, and getString throws
                        // JSONException when one is missing. autor and url are optional and stay
                        // empty when absent.
                        String kategorie = c.getString("kategorie");

                        // For "Favoriten" each entry's id is looked up in the saved set, one
                        // preference read per entry.
                        if(kategorie.equals(category) || (category.equals("Favoriten") && isFavorite(c.getString("id")))) {
                            k2++;

                            String id = String.valueOf(k2);
                            String spruchID = c.getString("id");
                            String spruch = c.getString("spruch");
                            String autor = "";
                            String autor_url = "";

                            try {
                                autor = c.getString("autor");
                            }catch(Exception e) {

                            }

                            try {
                                autor_url = c.getString("url");
                            }catch(Exception e) {

                            }

                            currentQuote = new HashMap<String, String>();
                            currentQuote.put("1", id);
                            currentQuote.put("id", spruchID);
                            currentQuote.put("spruch", spruch);
                            currentQuote.put("kategorie", kategorie);
                            currentQuote.put("autor", autor);
                            currentQuote.put("url", autor_url);

                            // Added to the visible list directly, so the list is already full when
                            // onPostExecute builds the adapter over it.
                            visibleCategoryQuotes.add(currentQuote);
                            categoryQuotes.add(currentQuote);
                        }

                        i++;

                        String id = String.valueOf(i);
                        String spruchID = c.getString("id");
                        String spruch = c.getString("spruch");
                        String autor = "";
                        String autorUrl = "";

                        try {
                            autor = c.getString("autor");
                        }catch(Exception e) {

                        }

                        try {
                            autorUrl = c.getString("url");
                        }catch(Exception e) {

                        }

                        // A separate map from the category one, so the two lists never share an
                        // entry object.
                        HashMap<String, String> quote = new HashMap<String, String>();
                        quote.put("1", id);
                        quote.put("id", spruchID);
                        quote.put("spruch", spruch);
                        quote.put("kategorie", kategorie);
                        quote.put("autor", autor);
                        quote.put("url", autorUrl);

                        visibleAllQuotes.add(quote);
                        allQuotes.add(quote);
                    }

                    // A JSONException stops the loop and leaves dataLoaded false. Entries already
                    // added stay in the lists. A fragment detached meanwhile has no activity to
                    // read from and ends the same way.
                    dataLoaded = true;
                } catch (final JSONException | NullPointerException e) {

                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            // When getActivity() is null, the progress dialog is not dismissed and no adapter is created.
            if (getActivity() != null) {

                if (progressDialog != null && progressDialog.isShowing()) {

                    progressDialog.dismiss();
                }

                // Both adapters use the same mapping: "1" to the counter view, then id, spruch,
                // kategorie, autor and url to the row views that onStart's click handler reads
                // back.
                categoryAdapter = new JokeListAdapter(
                        getActivity(), visibleCategoryQuotes,
                        R.layout.list_item, new String[] { "1", "id", "spruch", "kategorie", "autor", "url" }, new int[]{
                        R.id.zaehler, R.id.spruch_id, R.id.spruch, R.id.kategorie, R.id.autor, R.id.url
                }, darkMode);

                allAdapter = new JokeListAdapter(
                        getActivity(), visibleAllQuotes,
                        R.layout.list_item, new String[] { "1", "id", "spruch", "kategorie", "autor", "url" }, new int[]{
                        R.id.zaehler, R.id.spruch_id, R.id.spruch, R.id.kategorie, R.id.autor, R.id.url
                }, darkMode);

                // The list always starts on the category adapter, which matches the "cat" setting
                // written in onCreate.
                QuoteCategoryFragment.this.listView.setAdapter(categoryAdapter);

                // Set here as well, so the entries shown count as loaded even when the parse
                // stopped early and left the flag false.
                dataLoaded = true;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // rootView is the view passed in, since onCreateView returned it.
        listView = (ListView) rootView.findViewById(R.id.listSprueche);
        // Each pass adds a new margin listener, which must apply the margin once and remove itself.
        layoutAdjusted = false;

        // An OnGlobalLayoutListener on the activity's ad container adds a bottom margin to the list, so the last element is displayed completely
        if(!prefs.getBoolean("remove_ads", false)) {
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            // Captured now for the listener's later dp-to-pixel conversion.
            float densityDpi = displayMetrics.densityDpi;

            // Create a new Handler
            Handler handler = new Handler();

            // Post a Runnable to the Handler, retried every 250 ms until the ad container is available
            handler.post(new Runnable() {
                // The Handler was created on the main thread, so the first run and every retry
                // touch views on the UI thread.
                @Override
                public void run() {
                    try {
                        // Any exception in this block, including a missing ad container, reruns the
                        // whole Runnable after 250 ms, with no retry limit.
                        View adContainer = ((MainActivity) getContext()).adContainer;

                        // Created anew on each try, so a retry replaces the stored listener before
                        // adding it.
                        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                            public void onGlobalLayout() {

                                MainActivity ma = (MainActivity) getContext();

                                if(ma != null) {
                                    // Layout passes before the ad reports a height change nothing;
                                    // the first pass after that applies the margin once.
                                    if (!layoutAdjusted && ma.adHeight > 0 && viewTreeObserver != null) {

                                        layoutAdjusted = true;
                                        // adHeight is treated as dp and scaled by densityDpi /
                                        // 160: a 50 dp ad on a 480 dpi screen gives 50 × 3 = 150
                                        // px.
                                        float scaledHeight = ma.adHeight * (densityDpi / DisplayMetrics.DENSITY_DEFAULT);
                                        // New LinearLayout params replace the list's own, making
                                        // it match-parent wide and wrap-content high with only the
                                        // bottom margin set.
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        params.setMargins(0, 0, 0, Math.round(scaledHeight));
                                        listView.setLayoutParams(params);

                                        // The observer is fetched again before removal, because a
                                        // view's observer can change once it is attached.
                                        viewTreeObserver = adContainer.getViewTreeObserver();

                                        if (viewTreeObserver.isAlive()) {

                                            viewTreeObserver.removeOnGlobalLayoutListener(this);
                                        }
                                    }
                                }
                            }
                        };

                        viewTreeObserver = adContainer.getViewTreeObserver();

                        if (viewTreeObserver.isAlive()) {

                            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
                        }
                    } catch (Exception ex) {

                        handler.postDelayed(this, 250);
                    }
                }
            });
        }
    }

    // The storage request (102) of Android 6 to 12 goes on like permissionLauncher's result.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is READ_EXTERNAL_STORAGE in storagePermissions.
        // An empty result counts as a denial.
        if (requestCode == 102) handleImagePermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    // Receive Pick Image Intent Result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == pickImageRequest) {

            // A cancelled pick or missing data does nothing.
            if (resultCode == Activity.RESULT_OK && data != null) {

                String filePath = null;
                Uri imgUri = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                // Reads the file path from the MediaStore DATA column of the first row. A provider
                // without that column or row gives no path; the user is told and 9550 is not opened.
                Cursor cursor = getContext().getContentResolver().query(imgUri, filePathColumn, null, null, null);

                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (cursor.moveToFirst() && columnIndex >= 0) filePath = cursor.getString(columnIndex);
                    cursor.close();
                }

                if (filePath == null) {
                    Toast.makeText(getContext(), getString(R.string.too_busy_problem), Toast.LENGTH_LONG).show();
                    return;
                }

                // commit() writes the path synchronously before the activity switches screens.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PREF_IMG_PATH", filePath).commit();

                ((MainActivity) getActivity()).onNavigationDrawerItemSelected(9550);
            }
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {

            // A host activity that is not an InteractionListener makes attaching fail with a
            // ClassCastException.
            interactionListener = (QuoteCategoryFragment.InteractionListener) context;
        } catch (ClassCastException e) {

            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            param1 = getArguments().getString(ARG_PARAM1);
            // Without arguments, category stays null.
            category = getArguments().getString(ARG_PARAM2);
        }

        Log.d("mParam2", category);

        setHasOptionsMenu(true);

        // Settings aktuelles Theme abrufen
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Every creation resets the scope to the category, matching the adapter onPostExecute
        // shows first.
        editor.putString("search_settings", "cat").commit();

        darkMode = prefs.getBoolean("darkmode_active", false);
    }

    /**
     * Stored ids are trimmed before comparing, so " 12" counts as "12". A missing or empty set
     * means no favourites.
     */
    public boolean isFavorite(String spruchId) {
        Set<String> favSet = prefs.getStringSet("saved_favs", new HashSet<String>());

        if(!favSet.isEmpty()){
            for (String currentFav : favSet) {

                if(currentFav.trim().equals(spruchId)) {

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Copies every stored id except those equal to spruchId after trimming, so copies that differ
     * only by surrounding spaces all go.
     */
    public void removeFavorite(String spruchId) {

        Set<String> favSet = prefs.getStringSet("saved_favs", new HashSet<String>());

        Set<String> newFavSet = new HashSet<String>();

        for (String currentFav : favSet) {

            if(!currentFav.trim().equals(spruchId)) {

                newFavSet.add(currentFav);
            }
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Remove the stored set before writing the new one
        editor.remove("saved_favs");
        editor.commit();

        editor.putStringSet("saved_favs", newFavSet);
        editor.apply();

        Toast.makeText(getContext(),getString(R.string.toast_txt2), Toast.LENGTH_LONG).show();
    }

    /**
     * The id is stored untrimmed; adding an exact duplicate leaves the set as it was.
     */
    public void addFavorite(String spruchId) {

        Set<String> favSet = prefs.getStringSet("saved_favs", new HashSet<String>());

        favSet.add(spruchId);

        SharedPreferences.Editor editor = prefs.edit();

        // Remove the stored set before writing the new one
        editor.remove("saved_favs");
        editor.commit();

        editor.putStringSet("saved_favs", favSet);
        editor.apply();

        Toast.makeText(getContext(),getString(R.string.toast_txt1), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        try {

            // Nothing is wired when the menu has no search item. item3 to item7 are hidden while
            // the search field is open; item2, which opens the scope dialog, is shown only then.
            if(menu.findItem(R.id.action_search) != null) {

                MenuItem item1 = menu.findItem(R.id.action_search);
                final MenuItem item2 = menu.findItem(R.id.action_search_category);
                final MenuItem item3 = menu.findItem(R.id.action_settings1);
                final MenuItem item4 = menu.findItem(R.id.action_settings2);
                final MenuItem item5 = menu.findItem(R.id.action_settings3);
                final MenuItem item6 = menu.findItem(R.id.action_settings4);
                final MenuItem item7 = menu.findItem(R.id.action_settings6);
                final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item1);

                item2.setOnMenuItemClickListener(new SearchSettingsListener(this, searchView));

                // hide action_search_category
                item2.setVisible(false);

                searchView.setQueryHint(getString(R.string.search_category));

                // UPDATE THE CURRENT SEARCH QUERY BASED ON USER INPUT
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String query) {

                        // Filters on every change of the text. onQueryTextSubmit only returns true.
                        filterQuotes(query);

                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return true;
                    }
                });

                // Capture search button click
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        item2.setVisible(true);
                        item3.setVisible(false);
                        item4.setVisible(false);
                        item5.setVisible(false);
                        item6.setVisible(false);
                        item7.setVisible(false);
                    }
                };

                searchView.setOnSearchClickListener(onClickListener);

                // Capture close button click
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                    @Override
                    public boolean onClose() {

                        item2.setVisible(false);
                        item3.setVisible(true);
                        item4.setVisible(true);
                        item5.setVisible(true);
                        item6.setVisible(true);
                        item7.setVisible(true);

                        // Returning false keeps SearchView's default close handling.
                        return false;
                    }
                });
            }

        } catch(Exception ex) {

            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated once, so a recreated view keeps the list and adapter that were set on it.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_menu_sprueche_kategorie, container, false);

        return rootView;
    }

    /**
     * Receives the result from the lambda given with permissionLauncher, and that of the storage
     * request from onRequestPermissionsResult. On a grant it continues like the share-as-image
     * button. On a denial nothing happens and the share dialog stays open.
     */
    private void handleImagePermissionResult(Boolean isGranted) {

        if(isGranted) {

            prefs.edit().putString("spruch_to_share_img", selectedQuote).commit();

            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            try {

                startActivityForResult(intent, pickImageRequest);
            } catch(ActivityNotFoundException e) {

                Toast jokeImgToast = Toast.makeText(getContext(), getString(R.string.share_txt13),Toast.LENGTH_SHORT);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

                    TextView tv = (TextView) jokeImgToast.getView().findViewById(android.R.id.message);

                    if( tv != null) tv.setGravity(Gravity.CENTER);
                }

                jokeImgToast.show();
            }

            //Dialog zum Teilen des Spruchs schliessen
            shareDialog.dismiss();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface InteractionListener {
    }
}
