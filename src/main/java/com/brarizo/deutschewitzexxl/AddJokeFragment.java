/*
 * Lets the user send a joke to the community server, either as text or as an image with a title
 * and text. When a send succeeds, the activity switches to the fragment MainActivity returns for
 * id 53. onCreateView wires up the two tab labels, the image picker and the two submit buttons.
 * Each submit button validates its own form and then starts its own AsyncWorker subclass. That
 * task's field stays non-null until its result handler runs, so a second tap in the meantime does
 * nothing. When ads are shown, LayoutWaitRunnable and LayoutListener later lift the scroll view
 * and the cancel button above the ad container.
 */
package com.brarizo.deutschewitzexxl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import air.com.nwg.deutscheWitze.R;
import app.ui.JsonParser;
import ui.AsyncWorker;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * interface to handle interaction events.
 * Use the {@link AddJokeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddJokeFragment extends Fragment {
    /**
     * Argument keys for newInstance; onCreate reads the values back into jokeParam1 and jokeParam2 under
     * the same keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Holds the text-joke form. The tab handlers swap it with imgContentLayout, and JokeSubmitTask
     * swaps it with progressLayout while a request runs.
     */
    private LinearLayout contentLayout;
    /**
     * Holds the image-joke form, including the path field and the terms checkbox. It is toggled
     * against contentLayout by the tab labels and against progressLayout by ImageJokeSubmitTask.
     */
    private LinearLayout imgContentLayout;
    /**
     * Shown in place of the active form from a task's onPreExecute until its result handler hides
     * it again, on success and on failure alike.
     */
    private LinearLayout progressLayout;
    private TextView descTxt;
    private TextView txtJokeTxt;
    private TextView addImgJokeTxt;
    private TextView imgDescTxt;
    private EditText titleEdit;
    private EditText witzEdit;
    private EditText imgTitleEdit;
    private EditText imgWitzEdit;
    private EditText imagePathEdit;
    private Button submitBtn;
    private Button imgSubmitBtn;
    private CheckBox tosCheckBox;
    private View rootView;
    /**
     * 1 for the text tab and 2 for the image tab. It is set by the tab click handlers and sent as
     * the activeTab form field by both submit paths.
     */
    private int activeTab;
    private boolean darkMode;
    /**
     * File path read from the media store's DATA column by either launcher callback.
     * ImageJokeSubmitTask decodes, rotates and names the upload from it.
     */
    private String selectedImagePath;
    /**
     * Media-store entry created just before the camera is launched. The camera writes into it
     * through EXTRA_OUTPUT, and cameraLauncher later reads its path back.
     */
    private Uri imageUri;

    /**
     * Returns to the fragment for id 53. Its bottom margin is raised above the ad container when
     * ads are shown.
     */
    FloatingActionButton cancelFab;

    /**
     * Set by LayoutListener once the ad margins are applied, so later layout passes do not apply
     * them a second time.
     */
    public boolean layoutDone = false;

    /**
     * Both are requested together on API 23 through 32 before the image chooser may open.
     */
    private static String[] readWritePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE

    };

    /**
     * Checked and requested on API 33 and up, instead of the storage pair.
     */
    private static String[] mediaPermissions = new String[]{
            Manifest.permission.READ_MEDIA_IMAGES
    };

    /**
     * Needs a View to get a window token from. When nothing has focus, a fresh View is created so
     * the call does not fail on a null focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if (v == null)
            v = new View(activity);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private String jokeParam1;
    private String jokeParam2;

    private OnFragmentInteractionListener listener;
    /**
     * Non-null while a text submission is running. The submit handler returns early while it is
     * set, and onSubmitResult clears it.
     */
    private JokeSubmitTask textSubmitTask = null;
    /**
     * Same guard as textSubmitTask, but for image submissions. It is cleared in
     * onImageSubmitResult.
     */
    private ImageJokeSubmitTask imageSubmitTask = null;

    /**
     * Starts on the text tab with dark mode off. onCreate then reads the stored dark mode
     * preference.
     */
    public AddJokeFragment() {
        // Required empty public constructor
        activeTab = 1;
        darkMode = false;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AddJokeFragment.
     */
    public static AddJokeFragment newInstance(String param1, String param2) {
        AddJokeFragment fragment = new AddJokeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments set here are kept across fragment recreation and are read back in onCreate
        // under the same keys.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The ad container's observer, set by LayoutWaitRunnable and fetched again by LayoutListener.
     * onDetach uses it to unregister a layout listener.
     */
    ViewTreeObserver viewTreeObserver;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public void onDetach() {
        super.onDetach();
        // Removal is attempted only on a live observer, because calling a dead ViewTreeObserver
        // throws IllegalStateException.
        if(viewTreeObserver != null && layoutListener != null) {
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.removeOnGlobalLayoutListener(layoutListener);
            }
        }
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // darkMode is read once in onCreate, so a changed preference takes effect only for a newly
        // created fragment.
        if(darkMode) {
            // rootView is already set here because onStart runs after onCreateView. Only the text
            // form's views are recolored; the image tab keeps its colors.
            TextView newJokeDesc = (TextView) rootView.findViewById(R.id.add_joke_desc_txt);
            TextView titleTxt = (TextView) rootView.findViewById(R.id.add_joke_title_txt);
            TextView witzTxt = (TextView) rootView.findViewById(R.id.add_joke_witz_txt);
            View addJokeCard = rootView.findViewById(R.id.add_joke_card);

            addJokeCard.setBackgroundColor(Color.parseColor("#000000"));
            newJokeDesc.setTextColor(Color.parseColor("#FFFFFF"));
            titleTxt.setTextColor(Color.parseColor("#FFFFFF"));
            titleTxt.setHintTextColor(Color.parseColor("#CCCCCC"));
            witzTxt.setTextColor(Color.parseColor("#FFFFFF"));
            witzTxt.setHintTextColor(Color.parseColor("#CCCCCC"));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails right at attach time, and the
            // rethrown exception names the host in its message.
            listener = (OnFragmentInteractionListener) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built without newInstance or setArguments. In
        // that case both params stay null.
        if (getArguments() != null) {
            jokeParam1 = getArguments().getString(ARG_PARAM1);
            jokeParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Makes the fragment take part in the options menu, so onCreateOptionsMenu can hide the
        // search items while this form shows.
        setHasOptionsMenu(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        darkMode = prefs.getBoolean("darkmode_active", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            // The category item is hidden only when the search item exists. Any exception from a
            // missing item is logged and leaves the menu as it was.
            if(menu.findItem(R.id.action_search) !=null) {
                MenuItem menuItem = menu.findItem(R.id.action_search);
                MenuItem menuItemCat = menu.findItem(R.id.action_search_category);
                menuItem.setVisible(false);
                menuItemCat.setVisible(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu_community_add_joke, container, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        descTxt = (TextView) rootView.findViewById(R.id.add_joke_desc_txt);
        titleEdit = (EditText) rootView.findViewById(R.id.add_joke_title_txt);
        witzEdit = (EditText) rootView.findViewById(R.id.add_joke_witz_txt);
        submitBtn = (Button) rootView.findViewById(R.id.community_add_joke_btn);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.add_joke_progress_bar_ll);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.add_joke_content_ll);
        txtJokeTxt = (TextView) rootView.findViewById(R.id.add_txt_joke_txt);
        addImgJokeTxt = (TextView) rootView.findViewById(R.id.add_img_joke_txt);
        jokeScrollView = (ScrollView) rootView.findViewById(R.id.add_joke_sv);

        cancelFab = (FloatingActionButton) rootView.findViewById(R.id.fabCancelAddJokeBtn);

        imgDescTxt = (TextView) rootView.findViewById(R.id.add_joke_img_desc_txt);
        imgTitleEdit = (EditText) rootView.findViewById(R.id.add_joke_img_title_txt);
        imgWitzEdit = (EditText) rootView.findViewById(R.id.add_joke_img_witz_txt);
        imgSubmitBtn = (Button) rootView.findViewById(R.id.community_add_joke_img_btn);
        imgContentLayout = (LinearLayout) rootView.findViewById(R.id.add_joke_img_content_ll);
        imagePathEdit = (EditText) rootView.findViewById(R.id.add_joke_img_ip);
        tosCheckBox = (CheckBox) rootView.findViewById(R.id.add_joke_tos_chb);

        // remove_ads decides how the bottom margins are set. With ads, they wait for the ad height
        // through LayoutWaitRunnable; without ads, a fixed 15 dp margin is applied right away.
        boolean hideAds = prefs.getBoolean("remove_ads", false);

        if(!hideAds) {
            Resources r = getContext().getResources();
            DisplayMetrics dm = r.getDisplayMetrics();
            float dpiDensity = dm.densityDpi;

            // Pixels per dp. For example, 480 dpi / 160 = 3.0, so fabMargin = round(15 * 3.0) = 45 px.
            float dipRatio = dpiDensity / DisplayMetrics.DENSITY_DEFAULT;

            int fabMargin = Math.round(15 * dipRatio);

            // The runnable is posted rather than called, so it runs on a later pass of the main
            // thread's queue. If it throws, it reposts itself through this same handler after 250
            // ms.
            Handler layoutWaitHandler = new Handler();

            layoutWaitHandler.post(new LayoutWaitRunnable(this, dpiDensity, fabMargin, layoutWaitHandler));
        } else {
            Resources r = getContext().getResources();
            DisplayMetrics dm = r.getDisplayMetrics();
            float dpiDensity = dm.densityDpi;
            // Same 15 dp margin as in the ad branch, but with no ad height to add. At 320 dpi, for
            // example, the margin is round(15 * 2.0) = 30 px.
            float dipRatio = dpiDensity / DisplayMetrics.DENSITY_DEFAULT;
            int fabMargin = Math.round(15 * dipRatio);

            RelativeLayout.LayoutParams svParams = (RelativeLayout.LayoutParams) jokeScrollView.getLayoutParams();

            svParams.setMargins(0, 0, 0, fabMargin);
            jokeScrollView.setLayoutParams(svParams);

            RelativeLayout.LayoutParams fabParams = (RelativeLayout.LayoutParams) cancelFab.getLayoutParams();
            // The right margin is a fixed 50 px that is not scaled by density, so it looks
            // narrower on denser screens.
            fabParams.setMargins(0, 0, 50, fabMargin);
            cancelFab.setLayoutParams(fabParams);
        }

        cancelFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the switch, then MainActivity is asked to show its
                // fragment for id 53. Both casts need the host to be MainActivity.
                hideKeyboard(getActivity());

                Fragment popularFragment = ((MainActivity)getActivity()).getFragmentForId(53);
                ((MainActivity)getActivity()).showFragment(popularFragment, 53);
            }
        });

        txtJokeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching tabs only changes styling and visibility. Text already typed in either
                // form is kept.
                activeTab = 1;

                hideKeyboard(getActivity());

                descTxt.setText(getString(R.string.community_add_joke_txt_3));
                txtJokeTxt.setTypeface(Typeface.DEFAULT_BOLD);
                txtJokeTxt.setBackgroundColor(getResources().getColor(R.color.md_yellow_800));
                addImgJokeTxt.setTypeface(Typeface.DEFAULT);
                addImgJokeTxt.setBackgroundColor(getResources().getColor(R.color.md_yellow_500));

                titleEdit.setVisibility(View.VISIBLE);
                witzEdit.setVisibility(View.VISIBLE);

                // Text
                contentLayout.setVisibility(View.VISIBLE);
                imgContentLayout.setVisibility(View.GONE);
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order and stop at the first failure, which appears as the
                // field's error: blank title, blank text, title under 3 characters, title over 25,
                // text over 2000.
                String activeTabStr = String.valueOf(activeTab);
                String title = titleEdit.getText().toString();
                String witz = witzEdit.getText().toString();

                if (titleEdit.getText().toString().trim().equalsIgnoreCase("")) {
                    titleEdit.setError(getString(R.string.community_add_joke_txt_8));
                    return;
                } else {
                    titleEdit.setError(null);
                }

                if (witzEdit.getText().toString().trim().equalsIgnoreCase("")) {
                    witzEdit.setError(getString(R.string.community_add_joke_txt_8));
                    return;
                } else {
                    witzEdit.setError(null);
                }

                // The length checks use the untrimmed text. A title of " a " passes the blank
                // check after trimming, and its untrimmed length of 3 meets the minimum.
                if (title.length() < 3) {
                    titleEdit.setError(getString(R.string.community_add_joke_txt_9));
                    return;
                } else {
                    titleEdit.setError(null);
                }

                // Exactly 25 characters passes; 26 shows the too-long error.
                if (title.length() > 25) {
                    titleEdit.setError(getString(R.string.community_add_joke_txt_10));
                    return;
                } else {
                    titleEdit.setError(null);
                }

                if (witz.length() > 2000) {
                    witzEdit.setError(getString(R.string.community_add_joke_txt_11));
                    return;
                } else {
                    witzEdit.setError(null);
                }
                hideKeyboard(getActivity());
                // A request already in flight makes this tap do nothing. The field is cleared only
                // when onSubmitResult runs.
                if (textSubmitTask != null) {
                    return;
                }

                textSubmitTask = new JokeSubmitTask();
                // submitJoke reads these as params 0, 1 and 2: the tab, then the raw title and raw
                // text. Encoding happens in the worker.
                textSubmitTask.executeWithParams(new String[]{activeTabStr, title, witz});
            }
        });

        addImgJokeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the text-tab handler: it selects tab 2, swaps the styling and shows
                // the image form instead of the text form.
                activeTab = 2;
                hideKeyboard(getActivity());
                descTxt.setText(getString(R.string.community_add_joke_txt_7));
                addImgJokeTxt.setTypeface(Typeface.DEFAULT_BOLD);
                addImgJokeTxt.setBackgroundColor(getResources().getColor(R.color.md_yellow_800));
                txtJokeTxt.setTypeface(Typeface.DEFAULT);
                txtJokeTxt.setBackgroundColor(getResources().getColor(R.color.md_yellow_500));

                titleEdit.setVisibility(View.VISIBLE);
                witzEdit.setVisibility(View.VISIBLE);

                // Img
                contentLayout.setVisibility(View.GONE);
                imgContentLayout.setVisibility(View.VISIBLE);
            }
        });

        // Registered inside onCreateView, which runs before the fragment is started, as the
        // Activity Result API requires. On success, it looks up the DATA path of the media-store
        // entry in imageUri, where the camera wrote the photo.
        ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // imageUri is null if the camera option never ran in this fragment
                            // instance. In that case the result is ignored.
                            if (imageUri != null) {
                                String[] filePathColumn = {MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.ImageColumns.DATA};
                                Cursor cursor = getActivity().getContentResolver().query(imageUri, filePathColumn, null, null, null);
                                cursor.moveToFirst();

                                // getColumnIndexOrThrow throws if DATA is absent, unlike the
                                // picker callback, where getColumnIndex returns -1.
                                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                selectedImagePath = cursor.getString(columnIndex);
                                cursor.close();
                                imagePathEdit.setText(selectedImagePath);
                            }
                        }
                    }
                }
        );

        // The gallery returns a content Uri in the result Intent. Its DATA column gives the file
        // path that the upload later reads. A canceled pick or a missing Intent leaves the
        // previous path untouched.
        ActivityResultLauncher<Intent> pickLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                Uri selectedImage = data.getData();
                                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                                Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                                cursor.moveToFirst();

                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                selectedImagePath = cursor.getString(columnIndex);
                                cursor.close();
                                imagePathEdit.setText(selectedImagePath);
                            }
                        }
                    }
                }
        );

        // Before opening the chooser, checks that the permissions for the running API level are
        // granted. If they are missing, it only requests them and returns, so the dialog does not
        // open on that tap and the field must be tapped again.
        imagePathEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Check Permission available, if not ask for it */
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                        // When the system says a rationale is due, a toast explains first. The
                        // request itself is made on both branches.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_MEDIA_IMAGES)) {
                            Toast.makeText(getContext(), R.string.desc_permission, Toast.LENGTH_LONG).show();
                            requestPermissions(mediaPermissions, 102);
                        } else {
                            requestPermissions(mediaPermissions, 102);
                        }
                        return;
                    } else {
                        builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Wähle eine Aktion:");
                        // Item 0 opens the gallery picker and item 1 opens the camera, so the
                        // order of these two strings must match the switch below.
                        builder.setItems(new CharSequence[]
                                        {getResources().getString(R.string.community_add_joke_txt_22), getResources().getString(R.string.community_add_joke_txt_23)},
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The 'which' argument contains the index position
                                        // of the selected item
                                        Intent pickIntent;
                                        switch (which) {
                                            case 0:
                                                pickIntent = new Intent(Intent.ACTION_PICK,
                                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                pickLauncher.launch(pickIntent);
                                                break;
                                            case 1:
                                                // An empty media-store row is inserted first, so the
                                                // camera has a Uri to write into and cameraLauncher
                                                // can read the path back from it.
                                                ContentValues values = new ContentValues();
                                                imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                                // create new Intent
                                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                                // resolveActivity is null when no app can handle
                                                // image capture. In that case the camera is not
                                                // launched.
                                                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                                    // Call the launcher to start the camera app
                                                    cameraLauncher.launch(intent);
                                                }
                                                break;
                                        }
                                        dialog.dismiss();
                                    }
                                });
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // API 23 through 32: both storage permissions must be granted, and the request
                    // asks for the pair even if only one is missing.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Toast.makeText(getContext(), R.string.desc_permission, Toast.LENGTH_LONG).show();
                            requestPermissions(readWritePermissions, 102);
                        } else {
                            requestPermissions(readWritePermissions, 102);
                        }
                        return;
                    } else {
                        builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Wähle eine Aktion:");
                        builder.setItems(new CharSequence[]
                                        {getResources().getString(R.string.community_add_joke_txt_22), getResources().getString(R.string.community_add_joke_txt_23)},
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The 'which' argument contains the index position
                                        // of the selected item
                                        Intent pickIntent;
                                        switch (which) {
                                            case 0:
                                                pickIntent = new Intent(Intent.ACTION_PICK,
                                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                pickLauncher.launch(pickIntent);
                                                break;
                                            case 1:
                                                ContentValues values = new ContentValues();
                                                imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                                // create new Intent
                                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                                    // Call the launcher to start the camera app
                                                    cameraLauncher.launch(intent);
                                                }
                                                break;
                                        }
                                        dialog.dismiss();
                                    }
                                });
                    }

                } else {
                    // Below API 23 permissions are granted at install time, so the chooser opens
                    // at once.
                    builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Wähle eine Aktion:");
                    builder.setItems(new CharSequence[]
                                    {getResources().getString(R.string.community_add_joke_txt_22), getResources().getString(R.string.community_add_joke_txt_23)},
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent pickIntent;
                                    switch (which) {
                                        case 0:
                                            pickIntent = new Intent(Intent.ACTION_PICK,
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            pickLauncher.launch(pickIntent);
                                            break;
                                        case 1:
                                            ContentValues values = new ContentValues();
                                            imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                            // create new Intent
                                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                                // Call the launcher to start the camera app
                                                cameraLauncher.launch(intent);
                                            }
                                            break;
                                    }
                                    dialog.dismiss();
                                }
                            });
                }
                // Reached only by the branches that built the dialog, since both
                // permission-request paths return earlier.
                builder.show();
            }
        });

        imgSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same checks and order as the text form, with the image form's messages. Two more
                // checks come last: the path field must hold at least 2 characters, and the terms
                // checkbox must be ticked.
                String activeTabStr = String.valueOf(activeTab);
                String title = imgTitleEdit.getText().toString();
                String witz = imgWitzEdit.getText().toString();

                if (imgTitleEdit.getText().toString().trim().equalsIgnoreCase("")) {
                    imgTitleEdit.setError(getString(R.string.community_add_joke_txt_24));
                    return;
                } else {
                    imgTitleEdit.setError(null);
                }

                if (imgWitzEdit.getText().toString().trim().equalsIgnoreCase("")) {
                    imgWitzEdit.setError(getString(R.string.community_add_joke_txt_24));
                    return;
                } else {
                    imgWitzEdit.setError(null);
                }

                if (title.length() < 3) {
                    imgTitleEdit.setError(getString(R.string.community_add_joke_txt_25));
                    return;
                } else {
                    imgTitleEdit.setError(null);
                }

                if (title.length() > 25) {
                    imgTitleEdit.setError(getString(R.string.community_add_joke_txt_26));
                    return;
                } else {
                    imgTitleEdit.setError(null);
                }

                if (witz.length() > 2000) {
                    imgWitzEdit.setError(getString(R.string.community_add_joke_txt_27));
                    return;
                } else {
                    imgWitzEdit.setError(null);
                }

                // This counts the characters shown in the field, which the launchers fill from
                // selectedImagePath. So an empty path, or a one-character one, fails here.
                if (imagePathEdit.length() < 2) {
                    imagePathEdit.setError(getString(R.string.community_add_joke_txt_28));
                    return;
                } else {
                    imagePathEdit.setError(null);
                }

                if (!tosCheckBox.isChecked()) {
                    tosCheckBox.setError(getString(R.string.community_add_joke_txt_28));
                    return;
                } else {
                    tosCheckBox.setError(null);
                }

                hideKeyboard(getActivity());
                // Same in-flight guard as the text form, using imageSubmitTask, which
                // onImageSubmitResult clears.
                if (imageSubmitTask != null) {
                    return;
                }

                imageSubmitTask = new ImageJokeSubmitTask();
                imageSubmitTask.executeWithParams(new String[] {activeTabStr, title, witz});
            }
        });

        return rootView;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Package-private so LayoutListener can change its bottom margin.
     */
    ScrollView jokeScrollView;

    /**
     * Sends a text joke. onPreExecute swaps the form for the progress view, doInBackground calls
     * submitJoke, and onPostExecute hands the reply to onSubmitResult.
     */
    class JokeSubmitTask extends AsyncWorker {
        JsonParser client = new JsonParser();

        /**
         * Returns the server's JSON reply. It returns null when JsonParser gives null or when
         * anything throws; such exceptions are only logged.
         */
        protected JSONObject submitJoke(String... params) {
            try {
                HashMap<String, String> postParams = new HashMap<String, String>();
                // collect the form values
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The device language is stored the first time, for example "de" on a German
                // device, and the stored value is reused on later sends.
                if(!prefs.contains("user_lang")) {
                    String lang = Locale.getDefault().getLanguage();
                    prefs.edit().putString("user_lang", lang).apply();
                }
                // "novalue" is sent when a key is absent, so the request still goes out without a
                // stored token or name.
                String user_lang = prefs.getString("user_lang", "novalue");
                String user_token = prefs.getString("community_token", "novalue");
                String user_name = prefs.getString("community_username", "novalue");

                String selectedTab = params[0];
                // Title and text are URL-encoded here before they reach JsonParser; a space
                // becomes "+", for example.
                String witzTitle = URLEncoder.encode(params[1], "UTF-8");
                String witzTxt = URLEncoder.encode(params[2], "UTF-8");

                postParams.put("activeTab", selectedTab);
                postParams.put("witzTitle", witzTitle);
                postParams.put("witzTxt", witzTxt);
                postParams.put("community_token", user_token);
                postParams.put("community_username", user_name);
                postParams.put("user_lang", user_lang);
                postParams.put("pk", "YOUR_COMMUNITY_PK");

                // A null reply from JsonParser falls through to the null return at the end.
                JSONObject json = this.client.request("https://community.example/php/mobile/community/add_witz.php", "POST", postParams);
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
         * A null reply, or one without a success key, leaves result_code at 0 and message empty.
         * That leads to the no-connection snackbar below.
         */
        protected void onSubmitResult(JSONObject json) {
            String message = "";
            int result_code = 0;
            if (json!= null) {
                try {
                    result_code = json.getInt("success");
                    message = json.getString("message");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // Cleared before the activity check, so a new submit is possible even if the fragment
            // was detached while the request ran.
            textSubmitTask = null;
            // No activity means the fragment is no longer attached. The view and MainActivity
            // calls below need one.
            if (getActivity() == null) {
                return;
            }

            if (result_code == 1) {
                contentLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                // Drop every entry 53 from the fragment history
                ArrayList<Integer> fragmentIds = ((MainActivity) getActivity()).fragmentIds;
                // Counting down keeps indexes valid while removing. For [53, 7, 53, 53], i = 3 and
                // i = 2 are removed, 7 stays, and then i = 0 is removed, leaving [7].
                // fragmentTitles loses the same indexes, so the two lists stay aligned.
                for (int i = fragmentIds.size() - 1; i >= 0; i--) {
                    if (fragmentIds.get(i) == 53) {
                        fragmentIds.remove(i);
                        ((MainActivity) getActivity()).fragmentTitles.remove(i);
                    }
                }
                Fragment popularFragment = ((MainActivity)getActivity()).getFragmentForId(53);
                ((MainActivity)getActivity()).showFragment(popularFragment, 53);

                // An empty server message skips the snackbar after navigating.
                if(message.equals("")) {
                    return;
                }

                // The message is wrapped in a white font tag and parsed as HTML, so any markup in
                // the server's message is interpreted too. The empty click listener gives the
                // snackbar an action button that dismisses it.
                Snackbar mysnackbar = Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">" + message + "</font>"), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.community_add_joke_txt_12), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                mysnackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
                mysnackbar.show();
            } else {
                // On failure the user stays on the form with their input. The server's message is
                // shown if it has one; otherwise the no-connection text is shown.
                contentLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);

                if(!message.equals("")) {
                    Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">" + message + "</font>"), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.community_add_joke_txt_12), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            })
                            .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                            .show();
                } else {
                    String errorText = getString(R.string.no_internet_conn);
                    Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">" +
                            errorText + "</font>"), Snackbar.LENGTH_LONG)
                            .setAction(R.string.community_add_joke_txt_12, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            })
                            .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                            .show();
                }
            }
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // The cast needs the array passed to executeWithParams to arrive here as a String[];
            // any other Object[] throws ClassCastException.
            return submitJoke((String[]) params);
        }

        @Override
        protected void onPostExecute(Object json) {
            onSubmitResult((JSONObject) json);
        }

        @Override
        protected void onPreExecute() {
            try{
                // Exceptions here are only logged, and the request still runs.
                contentLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends an image joke with the same pre, background and post flow as JokeSubmitTask, but it
     * writes the multipart/form-data body itself over an HttpURLConnection.
     */
    class ImageJokeSubmitTask extends AsyncWorker {
        /**
         * The cached JPEG is copied into the request 8192 bytes at a time.
         */
        private static final int maxBufferSize = 8 * 1024;

        /**
         * Writes each text field as its own part, in this order: language, token, name, pk, tab,
         * title, text. The image part follows. The first line of the reply is then parsed as JSON.
         * Any exception is logged and yields null.
         */
        protected JSONObject submitImageJoke(String... params) {
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            // Each part begins with "--" followed by this boundary. The body ends with "--", the
            // boundary and "--" again. The Content-Type header must carry the same value.
            String boundary = "******";

            try {
                // read the form values and the community login
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                if(!prefs.contains("user_lang")) {
                    String lang = Locale.getDefault().getLanguage();
                    prefs.edit().putString("user_lang", lang).apply();
                }
                String user_lang = prefs.getString("user_lang", "novalue");
                String user_token = prefs.getString("community_token", "novalue");
                String user_name = prefs.getString("community_username", "novalue");
                String selectedTab = params[0];
                String witzTitle = params[1];
                String witzTxt = params[2];

                URL url;
                HttpURLConnection httpUrlConnection = null;
                url = new URL(JsonParser.serverUrl("https://community.example/php/mobile/community/add_witz.php"));
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                httpUrlConnection.setRequestProperty("Charset", "UTF-8");
                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                        + boundary);
                // Getting the output stream connects, so every request property must be set before
                // this line.
                DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

                request.writeBytes(twoHyphens + boundary + lineEnd);
                request.writeBytes("Content-Disposition: form-data; name=\"user_lang\"" + lineEnd);
                request.writeBytes(lineEnd);
                // writeBytes keeps only the low byte of each char, so every value written with it
                // goes out as one byte per character.
                request.writeBytes(user_lang);
                request.writeBytes(lineEnd);

                request.writeBytes(twoHyphens + boundary + lineEnd);
                request.writeBytes("Content-Disposition: form-data; name=\"community_token\"" + lineEnd);
                request.writeBytes(lineEnd);
                request.writeBytes(user_token);
                request.writeBytes(lineEnd);

                request.writeBytes(twoHyphens + boundary + lineEnd);
                request.writeBytes("Content-Disposition: form-data; name=\"community_username\"" + lineEnd);
                request.writeBytes(lineEnd);
                request.writeBytes(user_name);
                request.writeBytes(lineEnd);

                request.writeBytes(twoHyphens + boundary + lineEnd);
                request.writeBytes("Content-Disposition: form-data; name=\"pk\"" + lineEnd);
                request.writeBytes(lineEnd);
                request.writeBytes("YOUR_COMMUNITY_PK");
                request.writeBytes(lineEnd);

                request.writeBytes(twoHyphens + boundary + lineEnd);
                request.writeBytes("Content-Disposition: form-data; name=\"activeTab\"" + lineEnd);
                request.writeBytes(lineEnd);
                request.writeBytes(selectedTab);
                request.writeBytes(lineEnd);

                request.writeBytes(twoHyphens + boundary + lineEnd);
                request.writeBytes("Content-Disposition: form-data; name=\"witzTitle\"" + lineEnd);
                request.writeBytes(lineEnd);
                // URL-encoding turns non-ASCII letters into ASCII escapes first, so writeBytes
                // loses nothing; ü becomes %C3%BC, for example.
                request.writeBytes(URLEncoder.encode(witzTitle, "UTF-8"));
                request.writeBytes(lineEnd);

                request.writeBytes(twoHyphens + boundary + lineEnd);
                request.writeBytes("Content-Disposition: form-data; name=\"witzTxt\"" + lineEnd);
                request.writeBytes(lineEnd);
                request.writeBytes(URLEncoder.encode(witzTxt, "UTF-8"));
                request.writeBytes(lineEnd);

                request.writeBytes(twoHyphens + boundary + lineEnd);
                // The filename sent is the part after the last slash, so /storage/x/a.jpg gives
                // a.jpg. A path with no slash is sent whole, because lastIndexOf returns -1.
                request.writeBytes("Content-Disposition: form-data; name=\"image_file[]\"; filename=\"" + selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1) + "\"" + lineEnd);
                // End request section

                request.writeBytes(lineEnd);

                // Cache image

                Log.d("selectedImagePathAs", "selectedImagePathAs " + selectedImagePath);

                // The image is decoded downsampled, rotated by its EXIF angle and re-encoded as a
                // quality-90 JPEG in the cache directory under the same name, and that cached file
                // is what is uploaded. If decoding fails, bm is null, the next call on it throws,
                // and the method returns null through the catch.
                Bitmap bm = decodeSampledBitmap(new File(selectedImagePath));
                File resizeFile = new File(getContext().getCacheDir(), selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1));
                // createNewFile returns false when the file already exists. The FileOutputStream
                // below overwrites it either way.
                resizeFile.createNewFile();
                int imgRotation = getImageRotation(selectedImagePath);
                //Convert bitmap to byte array
                Matrix rotationMat = new Matrix();
                rotationMat.postRotate(imgRotation);
                // The true flag filters the rotated pixels. A 90 or 270 degree rotation swaps
                // width and height, so a 1000x750 bitmap becomes 750x1000.
                Bitmap bmRotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), rotationMat, true);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmRotated.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                byte[] bitmapdata = bos.toByteArray();

                FileOutputStream fos = new FileOutputStream(resizeFile);
                fos.write(bitmapdata);
                fos.flush();
                fos.close();

                FileInputStream fileInputStream = new FileInputStream(resizeFile.getPath());

                int bytesRead;
                byte[] buffer = new byte[maxBufferSize];
                // read returns -1 at the end of the file. Each chunk is written with its actual
                // length, so the last, shorter chunk adds no stray bytes.
                while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                    request.write(buffer, 0, bytesRead);
                }
                fileInputStream.close();

                // End req
                request.writeBytes(lineEnd);
                // The closing boundary after the file bytes ends the file part and the body.
                request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                request.close();

                // getInputStream waits for the response. An HTTP error status makes it throw,
                // which ends in the catch with a null result.
                InputStream responseStream = httpUrlConnection.getInputStream();

                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
                // Only the first line is read, so the server's JSON reply must fit on one line.
                String resultWitze = responseStreamReader.readLine();
                Log.d("resultwitze", resultWitze);

                JSONObject json = new JSONObject(resultWitze);

                responseStream.close();
                httpUrlConnection.disconnect();

                Log.d("JSON result", json.toString());
                return json;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Reads only the image bounds first, then decodes with the largest power-of-two sample
         * size that keeps both sides at or above 500 px. Returns null on an IOException.
         */
        private Bitmap decodeSampledBitmap(File file) {
            try {
                // Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // Each stream is closed by try-with-resources. The file is opened twice because
                // the bounds pass has already consumed the first stream.
                try (FileInputStream in = new FileInputStream(file)) {
                    BitmapFactory.decodeStream(in, null, o);
                }

                // The new size we want to scale to
                int REQUIRED_SIZE = 500;

                // Find the correct scale value. It should be the power of 2.
                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = 1;

                // For a 4000x3000 image: scale 1 tests 2000x1500, which passes, so scale becomes
                // 2. Scale 2 tests 1000x750, which passes, so scale becomes 4. Scale 4 tests
                // 500x375, and 375 < 500 ends the loop, leaving a bitmap of about 1000x750. Images
                // under 1000 px on either side stay at scale 1.
                while (true) {
                    if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE) {
                        break;
                    }
                    scale *= 2;
                }

                // Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                try (FileInputStream in = new FileInputStream(file)) {
                    return BitmapFactory.decodeStream(in, null, o2);
                }

            } catch (IOException e) {
            }
            return null;
        }

        /**
         * Maps the EXIF orientation tag to the degrees passed to postRotate: rotate-90, rotate-180
         * and rotate-270 give 90, 180 and 270. An unreadable file or a missing tag gives 0. Any
         * other tag value returns ORIENTATION_UNDEFINED, which is 0, so such images are not
         * rotated.
         */
        public int getImageRotation(String path) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(path);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(exif != null) {
                // -1 is the fallback for a missing tag, so it can be told apart from the values
                // the switch handles.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

                if (orientation != -1) {
                    // We only recognize a subset of orientation tag values.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            return 90;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            return 180;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            return 270;

                        default:
                            return ExifInterface.ORIENTATION_UNDEFINED;
                    }
                }
            }

            return 0;
        }

        /**
         * Same flow as onSubmitResult, but for the image form. On success, the server's message
         * stays until the user dismisses it and may wrap to three lines.
         */
        protected void onImageSubmitResult(JSONObject json) {
            String message = "";
            int result_code = 0;
            if (json != null) {
                try {
                    result_code = json.getInt("success");
                    message = json.getString("message");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // Cleared before the activity check, so the image form accepts a new submit even after
            // a detach during the request.
            imageSubmitTask = null;
            if (getActivity() == null) {
                return;
            }

            if (result_code == 1) {
                imgContentLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                // Drop every entry 53 from the fragment history
                ArrayList<Integer> fragmentIds = ((MainActivity) getActivity()).fragmentIds;
                // Same backward removal as in onSubmitResult: id and title lists lose the same
                // indexes, so they stay aligned.
                for (int i = fragmentIds.size() - 1; i >= 0; i--) {
                    if (fragmentIds.get(i) == 53) {
                        fragmentIds.remove(i);
                        ((MainActivity) getActivity()).fragmentTitles.remove(i);
                    }
                }
                Fragment popularFragment = ((MainActivity)getActivity()).getFragmentForId(53);
                ((MainActivity)getActivity()).showFragment(popularFragment, 53);

                if(message.equals("")) {
                    return;
                }

                Snackbar mysnackbar = Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">" + message + "</font>"), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.community_add_joke_txt_12), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                mysnackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
                View sbView = mysnackbar.getView();
                // snackbar_text is the Material snackbar's message view. Its line limit is set to
                // 3 here so a longer message is not cut off sooner.
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setMaxLines(3);
                mysnackbar.show();
            } else {
                // The image form and its input stay, so the user can send again.
                imgContentLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);

                if(!message.equals("")) {
                    Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">" + message + "</font>"), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.community_add_joke_txt_12), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            })
                            .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                            .show();
                } else {
                    String errorText = getString(R.string.no_internet_conn);
                    Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">" +
                            errorText + "</font>"), Snackbar.LENGTH_LONG)
                            .setAction(R.string.community_add_joke_txt_12, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            })
                            .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                            .show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // As in JokeSubmitTask, the params must arrive here as a String[] for this cast to
            // succeed.
            return submitImageJoke((String[]) params);
        }

        @Override
        protected void onPostExecute(Object json) {
            onImageSubmitResult((JSONObject) json);
        }

        @Override
        protected void onPreExecute() {
            try {
                imgContentLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
