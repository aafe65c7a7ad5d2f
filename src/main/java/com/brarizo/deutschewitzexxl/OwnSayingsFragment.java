/*
 * Shows the user's own sayings in a searchable list and stores them as a string set under
 * "saved_eigene_sprueche" in the default shared preferences. On start a LoadSayingsTask reads that
 * set into allSayings and filteredSayings, numbering each row, and binds filteredSayings to the
 * ListView through a SimpleAdapter. Later saves, deletions and search edits change those lists in
 * place and notify the adapter. Tapping a row opens a dialog to share, read aloud, delete, or turn
 * the saying into a picture after a permission check suited to the Android version. Unless ads are
 * removed, a layout listener on MainActivity's ad container gives the list a bottom margin equal
 * to the banner height.
 */
package com.brarizo.deutschewitzexxl;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import air.com.nwg.deutscheWitze.R;
import ui.AsyncWorker;

public class OwnSayingsFragment extends Fragment {

    /**
     * Set in onAttach from the host context and cleared in onDetach; the interface it is cast to
     * declares no methods.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Requested together on Android 6 to 12 before the image picker opens; results return to
     * onRequestPermissionsResult under request code 102.
     */
    private static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    /**
     * Requested instead of storagePermissions from Android 13 on, with the same request code 102.
     */
    private static String[] mediaPermissions = {Manifest.permission.READ_MEDIA_IMAGES};
    private View rootView;
    /**
     * Every saying row, each a HashMap with keys "1" (running number), "spruch" (text) and "autor"
     * (empty for every row built here); created anew in LoadSayingsTask.onPreExecute.
     */
    ArrayList allSayings;
    private String argument1;
    private String argument2;
    private Dialog shareDialog;
    /**
     * Request code used by each startActivityForResult call for the image picker and checked again
     * in onActivityResult.
     */
    private static int pickImageRequest = 1;
    /**
     * Text of the row tapped last; the dialog handlers and the permission result all read it, so
     * the picture flow uses whichever row was tapped most recently.
     */
    private String selectedSaying = "";
    /**
     * Set true in populateList; onStart starts a load only while it is false.
     */
    private boolean sayingsLoaded;
    private ProgressDialog progressDialog;
    ListAdapter sayingsAdapter;
    /**
     * Backing list of sayingsAdapter, holding the rows now shown. filterSayings clears and refills
     * this same object, because the adapter keeps a reference to it rather than a copy.
     */
    private ArrayList filteredSayings;
    private String[] searchWords;
    private boolean darkMode = false;
    /**
     * Reset in onViewCreated and set once the ad margin has been applied, so the layout listener
     * acts a single time per view.
     */
    public boolean layoutApplied = false;
    /**
     * Kept together with viewTreeObserver so onDetach can unregister the listener if it has not
     * yet removed itself.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ViewTreeObserver viewTreeObserver;
    private ListView sayingsList;
    /**
     * Number of query words found in the current row; a float so the ratio in filterSayings is not
     * truncated, as 2 / 3 would be 0 in integer division.
     */
    private float matchScore = 0;
    private String lastQuery = "";
    /**
     * Incremented for each row loaded or saved; its value fills column "1", the number shown in
     * each row.
     */
    int sayingCounter = 0;

    /**
     * Rebuilds filteredSayings from allSayings. A row stays when at least 70 percent of the query
     * words occur, ignoring case, in its text or author. For "liebe ist blind" (3 words) with 2
     * found, 2 / 3 * 100 = 66.7, so the row is dropped; with 4 words and 3 found, 75 passes. An
     * empty query copies every saying back.
     */
    private void filterSayings(String filter) {

        // Before the load task has created the lists there is nothing to filter, so the call ends
        // here.
        if (filteredSayings != null) {
            filteredSayings.clear();
        } else {
            return;
        }

        lastQuery = filter.toLowerCase();

        if (filter.length() > 0 && (allSayings != null)) {

            // Splitting on runs of whitespace makes "a  b" two words, not three.
            searchWords = lastQuery.split("\\s+");

            for (int i = 0; i < allSayings.size(); i++) {
                String sayingText = ((HashMap<String, String>) allSayings.get(i)).get("spruch").toLowerCase();
                String authorText = ((HashMap<String, String>) allSayings.get(i)).get("autor").toLowerCase();
                // Reset for each row. The || means a word found in both text and author still adds
                // only one point.
                matchScore = 0;

                for (int j = 0; j < searchWords.length; j++) {
                    if (sayingText.contains(searchWords[j].toLowerCase()) || authorText.contains(searchWords[j].toLowerCase())) {
                        matchScore++;
                    }
                }

                if ((matchScore / searchWords.length * 100) >= 70) {
                    filteredSayings.add((HashMap<String, String>) allSayings.get(i));
                }
            }

        } else {
            for (int i = 0; i < allSayings.size(); i++) {
                filteredSayings.add((HashMap<String, String>) allSayings.get(i));
            }
        }

        // The adapter is null until populateList has run; after that this redraws the list from
        // the refilled filteredSayings.
        if (sayingsAdapter != null) {
            ((SimpleAdapter) sayingsAdapter).notifyDataSetChanged();
        }
    }

    /**
     * Posted to the list so the selection is set after the list has taken in the row saveSaying
     * just added; the last position is the count minus one.
     */
    private void scrollToLast() {
        final ListView list = rootView.findViewById(R.id.listEigeneSprueche);
        list.post(new Runnable() {
            @Override
            public void run() {
                list.setSelection(sayingsAdapter.getCount() - 1);
            }
        });
    }

    @Override
    public void onDetach() { //Remove layout listener on fragment detach
        super.onDetach();

        // The listener removes itself once the margin is set, so this covers a fragment that
        // leaves first. isAlive is checked because removing from a dead observer throws.
        if (viewTreeObserver != null && layoutListener != null) {
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.removeOnGlobalLayoutListener(layoutListener);
            }
        }

        listener = null;
    }

    /**
     * Handles only request code 102, the storage or media request from the picture option. Only
     * the first result is checked, so on Android 6 to 12 the read permission decides. On a grant
     * it repeats the picker start from the dialog and then closes the dialog left open during the
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 102:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // commit writes synchronously, so the saying is stored under this key before
                    // the picker opens.
                    prefs.edit().putString("spruch_to_share_img", selectedSaying).commit();

                    Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    try {
                        startActivityForResult(pickImageIntent, pickImageRequest);
                    } catch (ActivityNotFoundException e) {
                        final Toast toast = Toast.makeText(getContext(), getString(R.string.share_txt13), Toast.LENGTH_SHORT);
                        // From Android 11 a text toast's getView returns null, so centering its
                        // message is tried only on older versions.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            final TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                            if (v != null) v.setGravity(Gravity.CENTER);
                        }
                        toast.show();
                    }
                    shareDialog.dismiss();
                }
        }
    }

    /**
     * Wires the save button and row taps on each start, starts the first load and colors the input
     * for dark mode. sayingsList must already be set, which onViewCreated does before onStart
     * runs.
     */
    @Override
    public void onStart() {
        super.onStart();

        ImageButton saveBtn = rootView.findViewById(R.id.save_eigenen_spruch);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newSaying = ((EditText) rootView.findViewById(R.id.input_eigener_spruch)).getText().toString();

                // matches("") rejects only the empty string; text made only of spaces is still
                // saved.
                if (!newSaying.matches("")) {
                    saveSaying(newSaying);
                    ((EditText) rootView.findViewById(R.id.input_eigener_spruch)).setText("");

                    // After a save, the keyboard is hidden from whichever view holds focus;
                    // nothing happens when no view has focus.
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                } else {
                    Toast.makeText(getContext(), getString(R.string.eigene_sprueche_txt5), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Each tap builds a fresh dialog whose handlers act on selectedSaying and on the tapped
        // row view and position.
        sayingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The text is read from the tapped row's view, so it is exactly what that row
                // displays.
                selectedSaying = ((TextView) view.findViewById(R.id.spruch)).getText().toString();
                // The field always holds the newest dialog; the handlers below and
                // onRequestPermissionsResult dismiss that one.
                shareDialog = new Dialog(getContext());
                shareDialog.setContentView(R.layout.share_dialog);
                shareDialog.setTitle(getString(R.string.share_txt14));

                // Dark mode paints the dialog black with white labels; sharetxt1 to sharetxt10
                // must all exist in share_dialog for the color calls to succeed.
                if (darkMode) {
                    TextView tv1 = shareDialog.findViewById(R.id.sharetxt1);
                    TextView tv2 = shareDialog.findViewById(R.id.sharetxt2);
                    TextView tv3 = shareDialog.findViewById(R.id.sharetxt3);
                    TextView tv4 = shareDialog.findViewById(R.id.sharetxt4);
                    TextView tv5 = shareDialog.findViewById(R.id.sharetxt5);
                    TextView tv6 = shareDialog.findViewById(R.id.sharetxt6);
                    TextView tv7 = shareDialog.findViewById(R.id.sharetxt7);
                    TextView tv8 = shareDialog.findViewById(R.id.sharetxt8);
                    TextView tv9 = shareDialog.findViewById(R.id.sharetxt9);
                    TextView tv10 = shareDialog.findViewById(R.id.sharetxt10);

                    shareDialog.getWindow().setBackgroundDrawableResource(R.color.md_black_1000);
                    shareDialog.findViewById(R.id.shareDialogWrapper).setBackgroundColor(Color.parseColor("#000000"));
                    shareDialog.findViewById(R.id.shareText).setBackgroundColor(Color.parseColor("#000000"));
                    shareDialog.findViewById(R.id.shareAsImg).setBackgroundColor(Color.parseColor("#000000"));
                    shareDialog.findViewById(R.id.shareVorlesen).setBackgroundColor(Color.parseColor("#000000"));
                    shareDialog.findViewById(R.id.shareFavoriten).setBackgroundColor(Color.parseColor("#000000"));
                    shareDialog.findViewById(R.id.getWikiAutor).setBackgroundColor(Color.parseColor("#000000"));

                    tv1.setTextColor(Color.parseColor("#FFFFFF"));
                    tv2.setTextColor(Color.parseColor("#FFFFFF"));
                    tv3.setTextColor(Color.parseColor("#FFFFFF"));
                    tv4.setTextColor(Color.parseColor("#FFFFFF"));
                    tv5.setTextColor(Color.parseColor("#FFFFFF"));
                    tv6.setTextColor(Color.parseColor("#FFFFFF"));
                    tv7.setTextColor(Color.parseColor("#FFFFFF"));
                    tv8.setTextColor(Color.parseColor("#FFFFFF"));
                    tv9.setTextColor(Color.parseColor("#FFFFFF"));
                    tv10.setTextColor(Color.parseColor("#FFFFFF"));
                }

                Button button = (Button) shareDialog.findViewById(R.id.dialogShareButtonOK);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareDialog.dismiss();
                    }
                });
                // Shown before the row handlers are attached; they still apply because clicks are
                // delivered only after this method returns.
                shareDialog.show();

                LinearLayout llShareText = (LinearLayout) shareDialog.findViewById(R.id.shareText);

                llShareText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends just the plain text through the system chooser and leaves the
                        // dialog open.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, selectedSaying);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_txt12)));
                    }
                });


                LinearLayout llShareVorlesen = (LinearLayout) shareDialog.findViewById(R.id.shareVorlesen);
                // Reading aloud is done by MainActivity, so this cast requires that host activity;
                // the dialog stays open.
                llShareVorlesen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).speakText(selectedSaying);
                    }
                });


                // Three paths by Android version: from 13 the media-images permission, from 6 to
                // 12 both storage permissions, below 6 no runtime check. Each path, once allowed,
                // stores the saying in preferences and opens the system image picker; if no picker
                // exists a short message is shown.
                LinearLayout llShareImg = (LinearLayout) shareDialog.findViewById(R.id.shareAsImg);
                llShareImg.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ContextCompat.checkSelfPermission(getActivity(), READ_MEDIA_IMAGES)
                                    != PackageManager.PERMISSION_GRANTED) {

                                // The rationale check only adds an explanatory toast; the same
                                // request follows in both branches.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                        READ_MEDIA_IMAGES)) {
                                    Toast.makeText(getContext(), R.string.desc_permission, Toast.LENGTH_LONG).show();
                                    requestPermissions(mediaPermissions, 102);
                                } else {
                                    requestPermissions(mediaPermissions, 102);
                                }
                                // Returning here leaves the dialog open;
                                // onRequestPermissionsResult dismisses it after a grant.
                                return;

                            } else {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                prefs.edit().putString("spruch_to_share_img", selectedSaying).commit();
                                Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                try {
                                    startActivityForResult(pickImageIntent, pickImageRequest);
                                } catch (ActivityNotFoundException e) {
                                    final Toast toast = Toast.makeText(getContext(), getString(R.string.share_txt13), Toast.LENGTH_SHORT);
                                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                        final TextView messageView = (TextView) toast.getView().findViewById(android.R.id.message);
                                        if (messageView != null) messageView.setGravity(Gravity.CENTER);
                                    }
                                    toast.show();
                                }
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Either permission missing triggers a request for both.
                            if (ContextCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED
                                    || ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {

                                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                        READ_EXTERNAL_STORAGE)
                                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                        WRITE_EXTERNAL_STORAGE)) {
                                    Toast.makeText(getContext(), R.string.desc_permission, Toast.LENGTH_LONG).show();
                                    requestPermissions(storagePermissions, 102);
                                } else {
                                    requestPermissions(storagePermissions, 102);
                                }
                                return;

                            } else {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                prefs.edit().putString("spruch_to_share_img", selectedSaying).commit();
                                Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                try {
                                    startActivityForResult(pickImageIntent, pickImageRequest);
                                } catch (ActivityNotFoundException e) {
                                    final Toast toast = Toast.makeText(getContext(), getString(R.string.share_txt13), Toast.LENGTH_SHORT);
                                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                        final TextView messageView = (TextView) toast.getView().findViewById(android.R.id.message);
                                        if (messageView != null) messageView.setGravity(Gravity.CENTER);
                                    }
                                    toast.show();
                                }
                            }
                        } else {
                            // Below Android 6 storage permissions are granted at install, so the
                            // picker opens directly.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                            prefs.edit().putString("spruch_to_share_img", selectedSaying).commit();
                            Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            try {
                                startActivityForResult(pickImageIntent, pickImageRequest);
                            } catch (ActivityNotFoundException e) {
                                final Toast toast = Toast.makeText(getContext(), getString(R.string.share_txt13), Toast.LENGTH_SHORT);
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    final TextView messageView = (TextView) toast.getView().findViewById(android.R.id.message);
                                    if (messageView != null) messageView.setGravity(Gravity.CENTER);
                                }
                                toast.show();
                            }
                        }
                        // Reached only after the picker was started or failed to start, not after
                        // a permission request.
                        shareDialog.dismiss();
                    }
                });


                // The favourites row of the shared dialog layout is reused for deleting: its icon
                // and both labels are replaced.
                ImageView imgDel = (ImageView) shareDialog.findViewById(R.id.setFavIcon);
                imgDel.setImageResource(R.drawable.ic_trash);
                TextView deleteTitle = (TextView) shareDialog.findViewById(R.id.sharetxt7);
                deleteTitle.setText(getString(R.string.eigene_sprueche_txt1));
                TextView txtRemove = ((TextView) shareDialog.findViewById(R.id.sharetxt8));
                txtRemove.setText(getString(R.string.eigene_sprueche_txt2));


                LinearLayout llShareFavoriten = (LinearLayout) shareDialog.findViewById(R.id.shareFavoriten);
                llShareFavoriten.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position comes from the adapter, so it indexes filteredSayings, the list
                        // as currently filtered.
                        removeSaying(selectedSaying, view, position);
                        shareDialog.dismiss();
                    }
                });

                LinearLayout llGetWiki = (LinearLayout) shareDialog.findViewById(R.id.getWikiAutor);
                // The author lookup is hidden, as rows built here have an empty author.
                llGetWiki.setVisibility(View.GONE);
            }
        });

        // Loads from preferences only once per fragment instance; later starts keep the adapter
        // already set on the retained rootView.
        if(!sayingsLoaded) {
            new LoadSayingsTask().execute();
        }

        // Dark mode also blackens the input card and whitens its text and hint.
        if(darkMode) {
            EditText myInput = ((EditText) rootView.findViewById(R.id.input_eigener_spruch));
            rootView.findViewById(R.id.spruch_card1).setBackgroundColor(Color.parseColor("#000000"));
            myInput.setTextColor(Color.parseColor("#FFFFFF"));
            myInput.setHintTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * Finds the list and, unless "remove_ads" is set, adds below it a margin equal to the ad
     * banner height once MainActivity reports that height.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // rootView is the same object as view, since onCreateView returns it.
        sayingsList = (ListView) rootView.findViewById(R.id.listEigeneSprueche);
        // Each pass adds a new margin listener, which must apply the margin once and remove itself.
        layoutApplied = false;

        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("remove_ads", false)) {

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // Captured for use inside the listener; densityDpi counts dots per inch, with 160 as
            // the base density.
            final float densityDpi = metrics.densityDpi;
            // Created on the main thread, so this Handler runs the retry loop below on that
            // thread.
            final Handler handler = new Handler();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Throws while the host is not a MainActivity with its adContainer ready;
                        // the catch below then retries every 250 ms until this succeeds.
                        final View adContainer = ((MainActivity) getContext()).adContainer;
                        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                MainActivity myContext = ((MainActivity) getContext());

                                if (myContext != null) {
                                    // layoutApplied makes the margin apply once per view, and
                                    // only after MainActivity reports a banner height above zero.
                                    if (!layoutApplied && myContext.adHeight > 0 && viewTreeObserver != null) {
                                        layoutApplied = true;

                                        float adHeight = myContext.adHeight;

                                        // adHeight is taken as dp and converted with
                                        // densityDpi / 160. For example, 50 dp at 480 dpi gives 50
                                        // * 3 = 150 px.
                                        float pixels = adHeight * (densityDpi / DisplayMetrics.DENSITY_DEFAULT);

                                        // LinearLayout params require the list's parent to be a
                                        // LinearLayout; width fills the parent and height wraps
                                        // the content.
                                        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                        // Math.round turns 150.0 px into 150; only the bottom
                                        // margin is set, the other three are zero.
                                        rlp.setMargins(0, 0, 0, Math.round(pixels));

                                        sayingsList.setLayoutParams(rlp);

                                        // The stored observer may no longer be alive, so
                                        // adContainer's current one is fetched before the listener
                                        // removes itself.
                                        viewTreeObserver = adContainer.getViewTreeObserver();

                                        if (viewTreeObserver.isAlive()) {
                                            viewTreeObserver.removeOnGlobalLayoutListener(this);
                                        }
                                    }
                                }
                            }
                        };

                        // Stored in the field so onDetach can remove the listener; an observer
                        // that is not alive gets no listener, so no margin is set.
                        viewTreeObserver = adContainer.getViewTreeObserver();

                        if (viewTreeObserver.isAlive()) {
                            viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
                        }

                    } catch (Exception e) {
                        handler.postDelayed(this, 250);
                    }
                }
            });


        }
    }

    /**
     * Adds the saying to the stored set, confirms with a toast, appends a numbered row to both
     * lists and scrolls to it. A text already stored leaves the set unchanged but still adds a
     * row. Both lists and sayingsAdapter must already exist, which holds only after the load task
     * has finished.
     */
    public void saveSaying(String saying) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Set<String> sayings = prefs.getStringSet("saved_eigene_sprueche", new HashSet<String>());

        sayings.add(saying);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing and committing the key first makes the following put a new entry, so it is
        // written even when the set equals the one held in memory.
        editor.remove("saved_eigene_sprueche");
        editor.commit();
        editor.putStringSet("saved_eigene_sprueche", sayings);
        editor.apply();

        Toast.makeText(getContext(), getString(R.string.eigene_sprueche_txt3), Toast.LENGTH_LONG).show();

        HashMap<String, String> newSaying = new HashMap<>();
        sayingCounter++;
        newSaying.put("1", String.valueOf(sayingCounter));
        newSaying.put("spruch", saying);
        newSaying.put("autor", "");

        allSayings.add(newSaying);
        // Added to filteredSayings even while a search is active, so the new saying shows
        // regardless of the query.
        filteredSayings.add(newSaying);
        ((SimpleAdapter) sayingsAdapter).notifyDataSetChanged();
        scrollToLast();
    }

    /**
     * Rewrites the stored set without every entry equal to the saying, then fades out and removes
     * the tapped row; view and position are that row's view and its index in filteredSayings.
     */
    public void removeSaying(String saying, View view, int position) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Set<String> sayings = prefs.getStringSet("saved_eigene_sprueche", new HashSet<String>());
        // A new set is filled instead of editing the one read, then stored with the same remove,
        // commit, put order as saveSaying.
        Set<String> newSaySet = new HashSet<>();
        Object[] arr = sayings.toArray();

        for (int i = 0; i < arr.length; i++) {
            if (!arr[i].toString().equals(saying)) {
                newSaySet.add(arr[i].toString());
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("saved_eigene_sprueche");
        editor.commit();
        editor.putStringSet("saved_eigene_sprueche", newSaySet);
        editor.apply();

        Toast.makeText(getContext(), getString(R.string.eigene_sprueche_txt4), Toast.LENGTH_LONG).show();

        fadeOutAndRemove(view, position);
    }

    /**
     * Starts the fade animation on the row view, then removes the row data after a delay and
     * redraws.
     */
    protected void fadeOutAndRemove(View view, final int position) {
        final Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.splashfadeout);
        view.startAnimation(animation);

        final Handler handler = new Handler();
        // The 500 ms delay lets the fade play before the row disappears from the list.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // ArrayList.remove(Object) compares with equals, and HashMap equality compares
                // entries, so the first map in allSayings with the same number, text and author is
                // removed. An out-of-range position is caught and only the redraw follows.
                try {
                    // position refers to the displayed (filtered) list
                    Object removedSaying = filteredSayings.remove(position);
                    allSayings.remove(removedSaying);
                } catch (Exception e) {
                    //ignore
                }
                ((SimpleAdapter) sayingsAdapter).notifyDataSetChanged();
                // Stops the animation on the view, which the adapter may reuse for another row.
                animation.cancel();
            }
        }, 500);

    }

    /**
     * Acts only on a successful pick from the image picker; a cancelled pick or null data does
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == pickImageRequest && (resultCode == Activity.RESULT_OK)) {
            if (data != null) {
                Uri imgUri = data.getData();
                // Reads the file path from the DATA column of the picked image and passes it on
                // through the preference "PREF_IMG_PATH". A provider without that column or row
                // gives no path; the user is told and the picture screen is not opened.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContext().getContentResolver().query(imgUri, filePathColumn, null, null, null);
                String file_path = null;
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // getColumnIndex gives -1 when the column is missing and moveToFirst gives
                    // false on an empty cursor; both leave file_path null.
                    if (cursor.moveToFirst() && columnIndex >= 0) file_path = cursor.getString(columnIndex);
                    cursor.close();
                }
                if (file_path == null) {
                    Toast.makeText(getContext(), getString(R.string.too_busy_problem), Toast.LENGTH_LONG).show();
                    return;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Written synchronously so the path is stored before MainActivity is asked to
                // select navigation item 9550.
                prefs.edit().putString("PREF_IMG_PATH", file_path).commit();
                ((MainActivity) getActivity()).onNavigationDrawerItemSelected(9550);
            }
        }
    }

    /**
     * Requires the host to implement OnFragmentInteractionListener; otherwise attach fails with a
     * ClassCastException naming the context.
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


    /**
     * Reads the optional "param1" and "param2" arguments, enables the options menu so
     * onCreateOptionsMenu runs, and reads dark mode once; a later change of the preference reaches
     * only a new fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
        setHasOptionsMenu(true);

        darkMode = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("darkmode_active", false);
    }

    /**
     * Reuses the activity's search action: hides the category search item and sets the hint.
     * Without a search item nothing is wired; any exception is printed and the menu stays as it
     * is.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            if (menu.findItem(R.id.action_search) != null) {
                MenuItem menuSearch = menu.findItem(R.id.action_search);
                MenuItem menuSearchCat = menu.findItem(R.id.action_search_category);
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuSearch);
                menuSearchCat.setVisible(false);
                searchView.setQueryHint(getString(R.string.search_category));

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Filters while typing, so clearing the text brings every saying back.
                        filterSayings(newText);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning true here only consumes the submit event; the list is already
                        // filtered.
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated once, so a recreated view keeps the list and adapter that were set on it.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_menu_eigene_sprueche, container, false);
        return rootView;
    }

    /**
     * Declares no methods; onAttach only checks that the host implements it.
     */
    public interface OnFragmentInteractionListener {

    }


    /**
     * Loads the stored sayings and builds the adapter. onPreExecute creates the lists and shows a
     * progress dialog that cannot be cancelled, doInBackground calls loadSayings, and
     * onPostExecute calls populateList, which binds the adapter and sets sayingsLoaded.
     */
    private class LoadSayingsTask extends AsyncWorker {

        /**
         * Turns each stored string into a row map numbered from sayingCounter. A string set
         * defines no order, so row order and numbers can differ from the order of saving. An
         * exception is printed and the rows added so far remain.
         */
        protected Void loadSayings(Object... params) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                Set<String> sayings = prefs.getStringSet("saved_eigene_sprueche", new HashSet<String>());
                Object[] arr = sayings.toArray();

                for (int i = 0; i < arr.length; i++) {
                    sayingCounter++;
                    String counter = String.valueOf(sayingCounter);
                    String savedSaying = arr[i].toString();

                    HashMap<String, String> newSaying = new HashMap<>();
                    newSaying.put("1", counter);
                    newSaying.put("spruch", savedSaying);
                    newSaying.put("autor", "");

                    allSayings.add(newSaying);
                    filteredSayings.add(newSaying);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both lists are replaced before the activity check, so loadSayings always has lists
            // to fill.
            allSayings = new ArrayList();
            filteredSayings = new ArrayList();
            // Without an activity no dialog is shown and progressDialog keeps its previous value.
            if(getActivity() == null) {
                return;
            }
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.get_sprueche_txt1));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... params) {
            return loadSayings(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            populateList((Void) result);
        }

        /**
         * Dismisses the progress dialog, then binds filteredSayings to list_item, mapping key "1"
         * to zaehler, "spruch" to spruch and "autor" to autor.
         */
        protected void populateList(Void result) {
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            sayingsAdapter = new SimpleAdapter(
                    getActivity(), filteredSayings,
                    R.layout.list_item, new String[]{"1", "spruch", "autor"},
                    new int[]{R.id.zaehler, R.id.spruch, R.id.autor}) {
                // In dark mode each bind colors the row again, so a recycled view always ends up
                // black with white counter and text.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    if (darkMode) {
                        view.setBackgroundColor(Color.parseColor("#000000"));
                        TextView tvCounter = view.findViewById(R.id.zaehler);
                        TextView tvSayText = view.findViewById(R.id.spruch);
                        tvCounter.setTextColor(Color.parseColor("#FFFFFF"));
                        tvSayText.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                    return view;
                }
            };

            ((ListView) rootView.findViewById(R.id.listEigeneSprueche))
                    .setAdapter(sayingsAdapter);
            // Set last, so onStart starts no further load once this one has bound the adapter.
            sayingsLoaded = true;
        }
    }
}
