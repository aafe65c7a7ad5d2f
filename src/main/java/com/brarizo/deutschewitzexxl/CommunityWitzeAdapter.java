/*
 * Shows CommunityWitz items as cards in a RecyclerView and wires each card's buttons to the
 * hosting MainActivity, which the context is cast to throughout. bindWitzCard fills a recycled
 * holder, and a like tap toggles the card through payload 4533 in bindLikePayload before the like
 * is posted. Like, report and block requests run as AsyncWorker tasks held in fields that their
 * result callbacks clear, so one of each kind runs at a time. Image share and save check
 * permission per API level, then download, compress and write the picture on a worker thread.
 */
package com.brarizo.deutschewitzexxl;

import air.com.nwg.deutscheWitze.R;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import app.ui.JsonParser;
import ui.AsyncWorker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the raw RecyclerView.Adapter, so both onBindViewHolder overrides cast the holder to
 * WitzCardHolder. onCreateViewHolder must keep returning that type, or binding fails with a
 * ClassCastException.
 */
public class CommunityWitzeAdapter extends RecyclerView.Adapter {

    /**
     * Runtime permissions asked for from API M up to just below TIRAMISU. Indices 0 and 1 are each
     * checked for a rationale before the whole array is requested with code 102.
     */
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The single permission checked and requested on TIRAMISU and later, also with code 102, in
     * place of the two storage permissions.
     */
    private static String[] mediaPermissions = {
            Manifest.permission.READ_MEDIA_IMAGES
    };

    /**
     * Holds the views of one inflated card, so each bind reuses these lookups instead of searching
     * the view tree again. All references come from the view handed to the constructor, which
     * onCreateViewHolder inflates from fragment_menu_community_witze_cards. An id missing from
     * that view leaves its field null, and bindWitzCard then fails when it uses it.
     */
    public static class WitzCardHolder extends RecyclerView.ViewHolder {
        protected TextView idView;
        protected TextView shareView;
        protected TextView showTextView;
        protected ImageView imageView;
        protected TextView titleView;
        protected TextView witzView;
        protected View bottomLine;
        protected TextView underContentView;
        protected LinearLayout likesCommentWrapper;
        protected TextView likesView;
        protected ImageButton saveButton;
        protected ImageButton shareButton;
        protected ImageButton settingButton;
        protected ImageButton ttsButton;
        protected RelativeLayout cardLayout;
        protected ImageView likeUpButton;
        protected LinearLayout likeLayout;
        protected TextView commentView;
        protected LinearLayout commentLayout;
        protected LinearLayout bottomContainer;

        /**
         * Each cast must match the view type in the layout. A mismatch throws ClassCastException
         * here, when the holder is created, rather than later during binding.
         */
        public WitzCardHolder(View v) {
            super(v);
            // idView, shareView and showTextView receive the item's id, share mode and showText
            // flag as text in bindWitzCard. Nothing in this adapter reads them back.
            idView = (TextView) v.findViewById(R.id.txtID);
            shareView = (TextView) v.findViewById(R.id.txtShare);
            showTextView = (TextView) v.findViewById(R.id.txtShowTxt);
            imageView = (ImageView) v.findViewById(R.id.imgSpruch);
            titleView = (TextView) v.findViewById(R.id.txtTitle);
            witzView = (TextView) v.findViewById(R.id.witzTxt);
            bottomLine = v.findViewById(R.id.greyBottomLine);
            underContentView = (TextView) v.findViewById(R.id.txtUnderContent);
            likesCommentWrapper = (LinearLayout) v.findViewById(R.id.bottomLikesCommentWrapper);
            likesView = (TextView) v.findViewById(R.id.likesTxt);
            saveButton = (ImageButton) v.findViewById(R.id.btnCardSave);
            shareButton = (ImageButton) v.findViewById(R.id.btnCardShare);
            settingButton = (ImageButton) v.findViewById(R.id.btnCardSetting);
            ttsButton = (ImageButton) v.findViewById(R.id.btnCardTts);
            cardLayout = (RelativeLayout) v.findViewById(R.id.rlCard);
            likeUpButton = (ImageView) v.findViewById(R.id.likeUpBtn);
            likeLayout = (LinearLayout) v.findViewById(R.id.likeLL);
            commentView = (TextView) v.findViewById(R.id.commentTxt);
            commentLayout = (LinearLayout) v.findViewById(R.id.commentLL);
            bottomContainer = (LinearLayout) v.findViewById(R.id.bottomContainer);
        }
    }

    /**
     * Each field is non-null from the moment its click handler starts a request until the matching
     * result method sets it back to null. While it is set, further taps of that kind return at
     * once. The result methods clear it even when the request returned null or the JSON lacked a
     * key.
     */
    private LikeWitzTask likeTask = null;
    private ReportWitzTask reportTask = null;
    private BlockUserTask blockTask = null;

    /**
     * Must be a MainActivity. It is cast for runOnUiThread, permission requests, fragment
     * navigation, profileId, communityId, ttsReady and speakText.
     */
    Context context;
    /**
     * Raw list whose elements are cast to CommunityWitz by adapter position. The constructor keeps
     * the caller's list object itself, so changes the caller makes show here once RecyclerView is
     * notified.
     */
    List witze;
    /**
     * Set only by the constructor. When true, bindWitzCard and the block and report dialogs switch
     * to black backgrounds and white text.
     */
    boolean darkMode = false;

    /**
     * Returns true exactly when Integer.parseInt accepts the string. "12" and "-3" give true,
     * while "1.5", "", "1k" and "3000000000" (above Integer.MAX_VALUE) give false. A null string
     * also gives false, because parseInt throws NumberFormatException for it.
     */
    public static boolean isNumeric(String str) {
        boolean bNum = false;
        try {
            Integer.parseInt(str);
            bNum = true;
        } catch (NumberFormatException ignored) {
        }

        return bNum;
    }

    /**
     * Started on its own thread by prepareImageShare from TIRAMISU on, because the Glide download
     * below blocks until the picture is decoded. It writes the picture as a JPEG into a WitzeXXL
     * folder and hands a content URI for it to a share chooser. A download failure only shows a
     * toast, and the method then ends without sharing.
     */
    private void shareImageFromActivity(final CommunityWitzeAdapter.WitzCardHolder holder, final String imageUrl, final MainActivity mainActivity) {
        Bitmap bitmap = null;
        try {
            // submit().get() loads the full bitmap synchronously. ExecutionException covers a
            // failed download or decode, and InterruptedException an interrupted wait; either one
            // leaves bitmap null.
            bitmap = Glide.with(holder.imageView.getContext())
                    .asBitmap()
                    .load(imageUrl)
                    .submit()
                    .get();
        } catch (final ExecutionException e) {
            // This code runs on a worker thread, so the toast is posted to the main thread through
            // runOnUiThread.
            e.printStackTrace();
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                    // The message view is looked up in the toast's own view and centered only
                    // below API R. On R and later the toast is shown as created.
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                        if (v != null) v.setGravity(Gravity.CENTER);
                    }
                    toast.show();
                }
            });
        } catch (final InterruptedException e) {
            e.printStackTrace();
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                        if (v != null) v.setGravity(Gravity.CENTER);
                    }
                    toast.show();
                }
            });
        }

        // A null bitmap means one of the catch blocks ran. The method then ends without writing a
        // file or opening the chooser.
        if (bitmap != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("image/*");

            // The whole compressed JPEG is held in this buffer before the file is opened, so the
            // memory it takes equals the file size.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // Quality 90 on the 0 to 100 scale. The output is JPEG whatever format the URL served,
            // matching the .jpg name below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

            // The suffix is uniqueTimestamp, the milliseconds since local midnight, so at
            // 12:34:56.789 the name is witz_45296789.jpg. The same millisecond on another day
            // yields the same name. The old file is then overwritten, because the result of
            // createNewFile is ignored and FileOutputStream truncates an existing file.
            String imgName = "witz_" + uniqueTimestamp() + ".jpg";

            File directoryDownloadWitze;

            // The folder depends on the API level. From TIRAMISU it is WitzeXXL inside Download on
            // the primary storage volume; on R to S, WitzeXXL inside the public Pictures folder;
            // below R, WitzeXXL at the root of external storage. In the format, %1s, %2s and %3s
            // are plain strings with a minimum width of 1, so a volume at /storage/emulated/0
            // gives /storage/emulated/0/Download/WitzeXXL.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // getPrimaryStorageVolume().getDirectory() needs API R or later, and this branch
                // runs only from TIRAMISU on.
                StorageManager sm = (StorageManager) mainActivity.getSystemService(Context.STORAGE_SERVICE);

                directoryDownloadWitze = new File(
                        String.format(
                                "%1s/%2s/%3s",
                                sm.getPrimaryStorageVolume().getDirectory().getAbsolutePath(),
                                Environment.DIRECTORY_DOWNLOADS,
                                "WitzeXXL"
                        )
                );
            } else {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    directoryDownloadWitze = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                } else {
                    directoryDownloadWitze = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                }
            }

            // This branch recomputes the same path as above before mkdirs, so the two selections
            // must be kept identical. The result of mkdirs isn't checked. If the folder still
            // doesn't exist, createNewFile below throws IOException and the method returns.
            if (!directoryDownloadWitze.exists()) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    StorageManager sm = (StorageManager) mainActivity.getSystemService(Context.STORAGE_SERVICE);

                    directoryDownloadWitze = new File(
                            String.format(
                                    "%1s/%2s/%3s",
                                    sm.getPrimaryStorageVolume().getDirectory().getAbsolutePath(),
                                    Environment.DIRECTORY_DOWNLOADS,
                                    "WitzeXXL"
                            )
                    );
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        directoryDownloadWitze = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                    } else {
                        directoryDownloadWitze = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                    }
                }

                directoryDownloadWitze.mkdirs();
            }

            File imageFilePath;

            // The file path repeats the folder choice and appends imgName. A change to one of the
            // locations therefore has to be made in the directory choice, the mkdirs branch and
            // here.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                StorageManager sm = (StorageManager) mainActivity.getSystemService(Context.STORAGE_SERVICE);

                imageFilePath = new File(String.format(
                        "%1s/%2s/%3s",
                        sm.getPrimaryStorageVolume().getDirectory().getAbsolutePath(),
                        Environment.DIRECTORY_DOWNLOADS,
                        "WitzeXXL"
                ) + File.separator + imgName
                );
            } else {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    imageFilePath = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES) + "/WitzeXXL" + File.separator + imgName);
                } else {
                    imageFilePath = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL" + File.separator + imgName);
                }
            }

            try {
                imageFilePath.createNewFile();
                // If creating or writing the file throws, the error is only logged and no chooser
                // opens.
                FileOutputStream fileOutputStream = new FileOutputStream(imageFilePath);
                fileOutputStream.write(bytes.toByteArray());
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(context, context.getPackageName() + ".provider", imageFilePath)
                    :
                    Uri.parse("file:///" +
                            Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/WitzeXXL" + File.separator + imgName
                    ))
            );

            // Called from the worker thread that did the download. The chooser title is a fixed
            // English string, unlike the German one used by shareText.
            context.startActivity(Intent.createChooser(shareIntent, "Share Image"));
        }
    }

    /**
     * Variant of shareImageFromActivity used from API M up to just below TIRAMISU. It has no
     * StorageManager branch, so the file goes to public Pictures/WitzeXXL on R and S and to the
     * external storage root /WitzeXXL below R. It also runs on a worker thread, because the Glide
     * get call blocks.
     */
    private void shareImageLegacy(final CommunityWitzeAdapter.WitzCardHolder holder, final String imageUrl) {
        Bitmap bitmap = null;
        try {
            bitmap = Glide.with(holder.imageView.getContext())
                    .asBitmap()
                    .load(imageUrl)
                    .submit()
                    .get();
        } catch (final ExecutionException e) {
            e.printStackTrace();
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                        if (v != null) v.setGravity(Gravity.CENTER);
                    }
                    toast.show();
                }
            });
        } catch (final InterruptedException e) {
            e.printStackTrace();
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                        if (v != null) v.setGravity(Gravity.CENTER);
                    }
                    toast.show();
                }
            });
        }

        if (bitmap != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("image/*");

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

            String imgName = "witz_" + uniqueTimestamp() + ".jpg";

            File directoryDownloadWitze;

            // The below-R test comes first here, the reverse order of shareImageFromActivity, but
            // each API level gets the same result in both methods.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                directoryDownloadWitze = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
            } else {
                directoryDownloadWitze = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
            }

            if (!directoryDownloadWitze.exists()) {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    directoryDownloadWitze = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                } else {
                    directoryDownloadWitze = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                }
                directoryDownloadWitze.mkdirs();
            }

            File imageFilePath;

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                imageFilePath = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL" + File.separator + imgName);
            } else {
                imageFilePath = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES) + "/WitzeXXL" + File.separator + imgName);
            }

            try {
                imageFilePath.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(imageFilePath);
                fileOutputStream.write(bytes.toByteArray());
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(context, context.getPackageName() + ".provider", imageFilePath)
                    :
                    Uri.parse("file:///" +
                            Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/WitzeXXL" + File.separator + imgName
                    ))
            );

            context.startActivity(Intent.createChooser(shareIntent, "Share Image"));
        }
    }

    /**
     * Entry point for the share button when a card's shareMode is "bild". It picks a permission
     * model by API level. When permission is missing it only requests it and returns; nothing here
     * retries, so the user has to tap share again after granting. With permission granted, the
     * download and file writing move to a new thread.
     */
    final void prepareImageShare(final CommunityWitzeAdapter.WitzCardHolder holder, final String imageUrl) {
        final MainActivity mainActivity = (MainActivity) this.context;

        // On TIRAMISU and later, READ_MEDIA_IMAGES alone decides; the storage write permission
        // isn't asked for on these versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale is due, the explanation toast is shown and the same request
                // follows. Both branches end in an identical requestPermissions call with code
                // 102.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.READ_MEDIA_IMAGES)) {
                    Toast.makeText(mainActivity, R.string.desc_permission, Toast.LENGTH_LONG).show();
                    mainActivity.requestPermissions(mediaPermissions, 102);
                } else {
                    mainActivity.requestPermissions(mediaPermissions, 102);
                }
            } else {
                // The try covers only creating and starting the thread, because Thread.start can
                // throw OutOfMemoryError when no native thread can be created. Errors inside the
                // thread's own work are handled in that thread.
                try {
                    new Thread(() -> {
                        shareImageFromActivity(holder, imageUrl, mainActivity);
                    }).start();
                } catch (OutOfMemoryError oome) {
                    oome.printStackTrace();
                    ((MainActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                if (v != null) v.setGravity(Gravity.CENTER);
                            }
                            toast.show();
                        }
                    });
                }
            }
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From M to S, read and write external storage must both be granted. If either one is
            // missing, both are requested together.
            int permissionCheck = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionCheck2 = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
                // A rationale for either of the two permissions is enough to show the explanation
                // toast first.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, storagePermissions[0])
                        || ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, storagePermissions[1])) {
                    Toast.makeText(this.context, R.string.desc_permission, Toast.LENGTH_LONG).show();
                    mainActivity.requestPermissions(storagePermissions, 102);
                } else {
                    mainActivity.requestPermissions(storagePermissions, 102);
                }
            } else {
                try {
                    new Thread(() -> {
                        shareImageLegacy(holder, imageUrl);
                    }).start();
                } catch (OutOfMemoryError oome) {
                    oome.printStackTrace();
                    ((MainActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                if (v != null) v.setGravity(Gravity.CENTER);
                            }
                            toast.show();
                        }
                    });
                }
            }
        } else {
            // Below M, permissions are granted at install, so no check is made. The share runs
            // inline here instead of through shareImageLegacy, with the same steps except for the
            // URI.
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = null;
                        try {
                            // The same blocking Glide download as in shareImageFromActivity, which
                            // is why it sits inside the new thread.
                            bitmap = Glide.with(holder.imageView.getContext())
                                    .asBitmap()
                                    .load(imageUrl)
                                    .submit()
                                    .get();
                        } catch (final ExecutionException e) {
                            e.printStackTrace();
                            ((MainActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                        if (v != null) v.setGravity(Gravity.CENTER);
                                    }
                                    toast.show();
                                }
                            });
                        } catch (final InterruptedException e) {
                            e.printStackTrace();
                            ((MainActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                        if (v != null) v.setGravity(Gravity.CENTER);
                                    }
                                    toast.show();
                                }
                            });
                        }

                        if (bitmap != null) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("image/*");

                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

                            String imgName = "witz_" + uniqueTimestamp() + ".jpg";

                            File directoryDownloadWitze;

                            // Below M the SDK is always below R, so only the external storage root
                            // branch of these checks can run here.
                            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                directoryDownloadWitze = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                            } else {
                                directoryDownloadWitze = new File(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                            }

                            if (!directoryDownloadWitze.exists()) {
                                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    directoryDownloadWitze = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                                } else {
                                    directoryDownloadWitze = new File(Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                                }
                                directoryDownloadWitze.mkdirs();
                            }

                            File imageFilePath;

                            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                imageFilePath = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL" + File.separator + imgName);
                            } else {
                                imageFilePath = new File(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES) + "/WitzeXXL" + File.separator + imgName);
                            }

                            try {
                                imageFilePath.createNewFile();
                                FileOutputStream fileOutputStream = new FileOutputStream(imageFilePath);
                                fileOutputStream.write(bytes.toByteArray());
                                fileOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }

                            shareIntent.putExtra(Intent.EXTRA_STREAM,
                                    Uri.parse("file:///" +
                                            Environment.getExternalStorageDirectory().getAbsolutePath() +
                                            "/WitzeXXL" + File.separator + imgName
                                    )
                            );

                            context.startActivity(Intent.createChooser(shareIntent, "Share Image"));
                        }
                    }
                }).start();
            } catch (OutOfMemoryError oome) {
                oome.printStackTrace();
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                            if (v != null) v.setGravity(Gravity.CENTER);
                        }
                        toast.show();
                    }
                });
            }
        }
    }

    /**
     * Opens a chooser, titled in German, that offers the raw joke text as plain text to other
     * apps. It is wired to the share button only when shareMode is "text".
     */
    final void shareText(String shareText) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        this.context.startActivity(Intent.createChooser(shareIntent, "Text teilen"));
    }

    /**
     * Asks for confirmation. On yes it starts one block request for blockUserId, drops 51, 52 and
     * 53 from fragmentIds and shows fragment 54.
     */
    final void showBlockUserDialog(final String blockUserId) {
        final Dialog dialog = new Dialog(this.context);

        dialog.setContentView(R.layout.block_user_dialog);

        // setLayout makes the dialog as wide as its window allows, while its height follows the
        // content of block_user_dialog.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.setTitle(R.string.block_user_dialog_txt1);

        // In dark mode, the window, the wrapper layout and the title text are recolored by hand
        // after inflation. The title view must exist in block_user_dialog, or setTextColor throws
        // NullPointerException.
        if (this.darkMode) {
            TextView txtTitle = (TextView) dialog.findViewById(R.id.blockUserDialogTxt1);
            dialog.getWindow().setBackgroundDrawableResource(R.color.md_black_1000);
            dialog.findViewById(R.id.blockUserDialogMainWrapper).setBackgroundColor(Color.parseColor("#000000"));
            txtTitle.setTextColor(Color.parseColor("#FFFFFF"));
        }

        dialog.findViewById(R.id.yesBlockUserBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, so a tap while blockTask is still set only dismisses it
                // and sends no second request.
                dialog.dismiss();

                if (blockTask != null) {
                    return;
                }
                // The task is stored before it starts, so a second tap that comes before the
                // result sees it and returns.
                blockTask = new BlockUserTask();
                blockTask.executeWithParams(new String[]{blockUserId});

                // Navigation happens right after the request is started, without waiting for its
                // result, so fragment 54 is shown while the block request may still be pending.
                MainActivity mainActivity = ((MainActivity) context);

                // fragmentIds and fragmentTitles are walked in step and trimmed through their
                // iterators, so entries stay paired by index and no
                // ConcurrentModificationException arises. titleIt.next() runs for every id, so the
                // titles list must be at least as long as the ids list, or NoSuchElementException
                // is thrown. Example: ids [50, 51, 54] with titles [A, B, C] become [50, 54] and
                // [A, C].
                Iterator titleIt = mainActivity.fragmentTitles.iterator();
                for (Iterator<Integer> it = mainActivity.fragmentIds.iterator(); it.hasNext(); ) {
                    Integer fragmentId = it.next();
                    titleIt.next();
                    // fragmentId is an Integer compared with int literals, so it is unboxed and
                    // compared by value. A null entry would throw NullPointerException here.
                    if (fragmentId == 51 || fragmentId == 52 || fragmentId == 53) {
                        it.remove();
                        titleIt.remove();
                    }
                }

                // The same id goes to getFragmentForId and showFragment.
                Fragment fragmentCommunity = mainActivity.getFragmentForId(54);
                mainActivity.showFragment(fragmentCommunity, 54);
            }
        });

        dialog.findViewById(R.id.noBlockUserBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Offers fourteen report buttons: button n sends reportWitzId together with the report type
     * string "n", from "1" to "14". All buttons share reportTask, so only one report of any type
     * runs at a time, and a tap while one is running just closes the dialog.
     */
    final void showReportDialog(final String reportWitzId) {
        final Dialog dialog = new Dialog(this.context);

        dialog.setContentView(R.layout.report_dialog);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.setTitle(R.string.report_dialog_txt18);

        // The same dark mode recoloring as the block dialog, using the report dialog's wrapper and
        // title ids.
        if (this.darkMode) {
            TextView txtTitle = (TextView) dialog.findViewById(R.id.reportDialogTxt1);
            dialog.getWindow().setBackgroundDrawableResource(R.color.md_black_1000);
            dialog.findViewById(R.id.reportDialogMainWrapper).setBackgroundColor(Color.parseColor("#000000"));
            txtTitle.setTextColor(Color.parseColor("#FFFFFF"));
        }

        // Each of the fourteen handlers follows the same order: dismiss, return if a report is
        // pending, then start a new ReportWitzTask with the witz id and its own type number.
        dialog.findViewById(R.id.reportBtn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (reportTask != null) {
                    return;
                }
                reportTask = new ReportWitzTask();
                // reportWitzId is the id passed when the dialog was opened, so every button
                // reports the same joke.
                reportTask.executeWithParams(new String[]{reportWitzId, "1"});
            }
        });

        dialog.findViewById(R.id.reportBtn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (reportTask != null) {
                    return;
                }
                reportTask = new ReportWitzTask();
                reportTask.executeWithParams(new String[]{reportWitzId, "2"});
            }
        });

        dialog.findViewById(R.id.reportBtn3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (reportTask != null) {
                    return;
                }
                reportTask = new ReportWitzTask();
                reportTask.executeWithParams(new String[]{reportWitzId, "3"});
            }
        });

        dialog.findViewById(R.id.reportBtn4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (reportTask != null) {
                    return;
                }
                reportTask = new ReportWitzTask();
                reportTask.executeWithParams(new String[]{reportWitzId, "4"});
            }
        });

        dialog.findViewById(R.id.reportBtn5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (reportTask != null) {
                    return;
                }
                reportTask = new ReportWitzTask();
                reportTask.executeWithParams(new String[]{reportWitzId, "5"});
            }
        });

        dialog.findViewById(R.id.reportBtn6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (reportTask != null) {
                    return;
                }
                reportTask = new ReportWitzTask();
                reportTask.executeWithParams(new String[]{reportWitzId, "6"});
            }
        });

        dialog.findViewById(R.id.reportBtn7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (reportTask != null) {
                    return;
                }
                reportTask = new ReportWitzTask();
                reportTask.executeWithParams(new String[]{reportWitzId, "7"});
            }
        });

        dialog.findViewById(R.id.reportBtn8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (reportTask != null) {
                    return;
                }
                reportTask = new ReportWitzTask();
                reportTask.executeWithParams(new String[]{reportWitzId, "8"});
            }
        });

        dialog.findViewById(R.id.reportBtn9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (reportTask != null) {
                    return;
                }
                reportTask = new ReportWitzTask();
                reportTask.executeWithParams(new String[]{reportWitzId, "9"});
            }
        });

        // From button 10 on, the type strings have two digits; the value is passed as text, not as
        // a number.
        dialog.findViewById(R.id.reportBtn10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (reportTask != null) {
                    return;
                }
                reportTask = new ReportWitzTask();
                reportTask.executeWithParams(new String[]{reportWitzId, "10"});
            }
        });

        dialog.findViewById(R.id.reportBtn11).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (reportTask != null) {
                    return;
                }
                reportTask = new ReportWitzTask();
                reportTask.executeWithParams(new String[]{reportWitzId, "11"});
            }
        });

        dialog.findViewById(R.id.reportBtn12).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (reportTask != null) {
                    return;
                }
                reportTask = new ReportWitzTask();
                reportTask.executeWithParams(new String[]{reportWitzId, "12"});
            }
        });

        dialog.findViewById(R.id.reportBtn13).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (reportTask != null) {
                    return;
                }
                reportTask = new ReportWitzTask();
                reportTask.executeWithParams(new String[]{reportWitzId, "13"});
            }
        });

        dialog.findViewById(R.id.reportBtn14).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (reportTask != null) {
                    return;
                }
                reportTask = new ReportWitzTask();
                reportTask.executeWithParams(new String[]{reportWitzId, "14"});
            }
        });

        // A Dialog can be cancelled by default, so leaving it with the back button sends no
        // report.
        dialog.show();
    }

    // Milliseconds elapsed since local midnight, used as file name suffix
    public String uniqueTimestamp() {
        // Returns the time since local midnight as a decimal string. One day in milliseconds is 24
        // × 60 × 60 × 1000 = 86,400,000.
        long day = 86400000;
        Calendar calendar = Calendar.getInstance();

        // Getting current milliseconds
        long time = calendar.getTimeInMillis();

        // Getting timezone
        time += calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

        // The epoch milliseconds are shifted to local time by the zone and daylight-saving
        // offsets, then reduced modulo one day. Example: in a zone at UTC+1 with summer time
        // (offsets of 3,600,000 each), 10:34:56.789 UTC becomes 12:34:56.789 local, and the result
        // is "45296789". The value stays below 86,400,000 and repeats every day.
        return String.valueOf(time % day);
    }

    /**
     * Fully rebinds one recycled card. It first restores the visibility of every view that later
     * steps may hide and clears the share listener, then fills texts, colors and listeners from
     * the item at position. The click handlers capture this position and call witze.get(position)
     * when clicked, so they act on whatever item holds that index at that moment.
     */
    public void bindWitzCard(final CommunityWitzeAdapter.WitzCardHolder holder, final int position) {
        final CommunityWitz cardWitz = (CommunityWitz) witze.get(position);

        final String witzId = cardWitz.id;

        // The background is set on every bind, so a recycled card doesn't keep a color from a
        // previous item.
        holder.cardLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.md_yellow_500));

        // Only these views are reset here. Each later branch that sets a view to GONE relies on
        // this block to undo it for the next item.
        holder.imageView.setVisibility(View.VISIBLE);
        holder.witzView.setVisibility(View.VISIBLE);
        holder.saveButton.setVisibility(View.VISIBLE);
        holder.shareButton.setVisibility(View.VISIBLE);
        holder.settingButton.setVisibility(View.VISIBLE);
        holder.underContentView.setVisibility(View.VISIBLE);
        holder.bottomLine.setVisibility(View.VISIBLE);
        // A card that wires no share listener below must not keep the previous card's one.
        holder.shareButton.setOnClickListener(null);

        // Concatenating with "" turns numbers into text and turns a null field into the string
        // "null".
        holder.idView.setText("" + cardWitz.id);
        holder.titleView.setText("" + cardWitz.title);
        holder.witzView.setText("" + cardWitz.text);
        holder.underContentView.setText("" + cardWitz.authorName);
        holder.likesView.setText("" + cardWitz.likes);
        holder.shareView.setText("" + cardWitz.shareMode);
        holder.commentView.setText("" + cardWitz.comments);
        holder.showTextView.setText("" + cardWitz.showText);

        // set the cell variables
        final String imageUrl = cardWitz.imageUrl; // get the image url
        final String shareWitzText = cardWitz.text; // get the witz text
        final String shareMode = cardWitz.shareMode; // get the share mode
        final String authorId = cardWitz.authorId; // get the author id

        // equals is called on authorId, authorName, shareMode, text and imageUrl, so none of them
        // may be null.
        if (authorId.equals("me")) {
            // The color is set in both branches, so a recycled card doesn't keep the author color
            // of its previous item.
            holder.underContentView.setTextColor(context.getResources().getColor(R.color.md_blue_500));
        } else {
            holder.underContentView.setTextColor(context.getResources().getColor(R.color.md_grey_500));
        }

        // Tapping the author name stores the clicked item's authorId in MainActivity.profileId and
        // then opens fragment 9553. The id is written before showFragment is called.
        holder.underContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CommunityWitz clickedWitz = (CommunityWitz) witze.get(position);
                ((MainActivity) context).profileId = clickedWitz.authorId;
                Fragment fragmentPublicProfile = ((MainActivity) context).getFragmentForId(9553);
                ((MainActivity) context).showFragment(fragmentPublicProfile, 9553);
            }
        });

        // Tapping the comments area stores the item id in MainActivity.communityId and then opens
        // fragment 9552.
        holder.commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CommunityWitz clickedWitz = (CommunityWitz) witze.get(position);
                ((MainActivity) context).communityId = clickedWitz.id;
                Fragment fragmentWitzeDetail = ((MainActivity) context).getFragmentForId(9552);
                ((MainActivity) context).showFragment(fragmentWitzeDetail, 9552);
            }
        });

        holder.likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A like request that is still running blocks a new one, and the card stays as it
                // is. likeTask is cleared only in onLikeResult.
                if (likeTask != null) {
                    return;
                }
                // Payload 4533 makes RecyclerView call the payload overload, where bindLikePayload
                // flips liked and the count at once, before the server has answered. onLikeResult
                // doesn't flip it back, so the card shows the local toggle whatever the reply.
                notifyItemChanged(position, 4533);

                // witzId was captured at bind time, unlike the position-based lookups in the other
                // listeners.
                likeTask = new LikeWitzTask();
                likeTask.executeWithParams(new String[]{witzId});
            }
        });

        // liked == 1 tints the thumb green; any other value, including 0, tints it grey.
        holder.likeUpButton.setBackgroundTintList(ContextCompat.getColorStateList(context, (cardWitz.liked == 1 ? R.color.md_green_500 : R.color.md_grey_500)));

        // An empty authorName hides the name and the grey bottom line. A null authorName would
        // throw here.
        if (cardWitz.authorName.equals("")) {
            holder.underContentView.setVisibility(View.GONE);
            holder.bottomLine.setVisibility(View.GONE);
        }

        // Only the "text" and "bild" modes get a share listener, and "bild" only when an image URL
        // is present. With any other mode the listener stays null from the reset above, and a tap
        // does nothing.
        if (shareMode.equals("text")) {
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareText(shareWitzText);
                }
            });
        }

        // A new listener object is created on each bind with the current card's values, replacing
        // the one from the item the holder showed before.
        holder.settingButton.setOnClickListener(new WitzSettingsClickListener(this, holder, witzId, shareWitzText, shareMode, imageUrl, authorId));

        // The text is hidden when it is empty or showText is 0; any other showText value keeps it
        // visible.
        if (cardWitz.text.equals("") || cardWitz.showText == 0) {
            holder.witzView.setVisibility(View.GONE);
        }

        // Without an image URL, the picture and the save button are hidden. Otherwise the picture
        // loads asynchronously, and the share and save buttons are wired to the same URL.
        if (cardWitz.imageUrl.equals("")) {
            holder.imageView.setVisibility(View.GONE);
            holder.saveButton.setVisibility(View.GONE);
        } else {
            // The picture is loaded into a CustomTarget created without a size, which Glide loads
            // at the source size. The target itself puts the drawable into the image view.
            Glide
                    .with(holder.imageView.getContext())
                    .load(cardWitz.imageUrl)
                    .placeholder(new ColorDrawable(Color.WHITE))
                    .listener(new RequestListener() {
                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            // The listener runs before the target receives the picture, so the
                            // view's height at that moment becomes its minimum height. Returning
                            // false lets Glide go on and deliver the picture to the target.
                            holder.imageView.setMinimumHeight(holder.imageView.getHeight());
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            // Returning false lets Glide pass the failure on to the target, which
                            // doesn't override onLoadFailed.
                            return false;
                        }
                    }).into(
                        new CustomTarget() {
                            @Override
                            public void onResourceReady(Object resource, Transition transition) {
                                setImage((Drawable) resource, transition);
                            }

                            private void setImage(Drawable image, Transition transition) {
                                holder.imageView.setImageDrawable(image);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }

                        });

            // Image sharing is wired only here, where an image URL exists; prepareImageShare gets
            // the same holder and URL.
            if (shareMode.equals("bild")) {
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prepareImageShare(holder, imageUrl);
                    }
                });
            }

            // Saves the picture to the same WitzeXXL folder as sharing, using the same three
            // permission tiers as prepareImageShare. On success the worker thread posts a message
            // to saveToastHandler instead of opening a chooser. If a permission is missing, it
            // only requests it.
            holder.saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final MainActivity mainActivity = ((MainActivity) context);

                    // On TIRAMISU and later, once READ_MEDIA_IMAGES is granted, the file goes into
                    // Download/WitzeXXL on the primary volume.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.READ_MEDIA_IMAGES)) {
                                Toast.makeText(mainActivity, R.string.desc_permission, Toast.LENGTH_LONG).show();
                                mainActivity.requestPermissions(mediaPermissions, 102);
                            } else {
                                mainActivity.requestPermissions(mediaPermissions, 102);
                            }
                        } else {
                            try {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap bitmap = null;
                                        try {
                                            // The get call blocks until the picture is ready,
                                            // which is why it runs on this new thread.
                                            bitmap = Glide.with(holder.imageView.getContext())
                                                    .asBitmap()
                                                    .load(imageUrl)
                                                    .submit()
                                                    .get();
                                        } catch (final ExecutionException e) {
                                            e.printStackTrace();
                                            ((MainActivity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                                        if (v != null) v.setGravity(Gravity.CENTER);
                                                    }
                                                    toast.show();
                                                }
                                            });
                                        } catch (final InterruptedException e) {
                                            e.printStackTrace();
                                            ((MainActivity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                                        if (v != null) v.setGravity(Gravity.CENTER);
                                                    }
                                                    toast.show();
                                                }
                                            });
                                        }

                                        // A null bitmap means a download error was already
                                        // reported by a toast, so no file is written and no
                                        // success toast follows.
                                        if (bitmap != null) {
                                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

                                            String imgName = "witz_" + uniqueTimestamp() + ".jpg";

                                            File directoryDownloadWitze;

                                            // The same three-way folder choice and path format as
                                            // shareImageFromActivity, so a shared picture and a
                                            // saved picture land in the same folder on a given
                                            // device.
                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                                StorageManager sm = (StorageManager) mainActivity.getSystemService(Context.STORAGE_SERVICE);

                                                directoryDownloadWitze = new File(
                                                        String.format(
                                                                "%1s/%2s/%3s",
                                                                sm.getPrimaryStorageVolume().getDirectory().getAbsolutePath(),
                                                                Environment.DIRECTORY_DOWNLOADS,
                                                                "WitzeXXL"
                                                        )
                                                );
                                            } else {
                                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                    directoryDownloadWitze = new File(Environment.getExternalStoragePublicDirectory(
                                                            Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                                                } else {
                                                    directoryDownloadWitze = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                                                }
                                            }

                                            if (!directoryDownloadWitze.exists()) {
                                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                                    StorageManager sm = (StorageManager) mainActivity.getSystemService(Context.STORAGE_SERVICE);

                                                    directoryDownloadWitze = new File(
                                                            String.format(
                                                                    "%1s/%2s/%3s",
                                                                    sm.getPrimaryStorageVolume().getDirectory().getAbsolutePath(),
                                                                    Environment.DIRECTORY_DOWNLOADS,
                                                                    "WitzeXXL"
                                                            )
                                                    );
                                                } else {
                                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                        directoryDownloadWitze = new File(Environment.getExternalStoragePublicDirectory(
                                                                Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                                                    } else {
                                                        directoryDownloadWitze = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                                                    }
                                                }

                                                directoryDownloadWitze.mkdirs();
                                            }

                                            File imageFilePath;

                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                                StorageManager sm = (StorageManager) mainActivity.getSystemService(Context.STORAGE_SERVICE);

                                                imageFilePath = new File(String.format(
                                                        "%1s/%2s/%3s",
                                                        sm.getPrimaryStorageVolume().getDirectory().getAbsolutePath(),
                                                        Environment.DIRECTORY_DOWNLOADS,
                                                        "WitzeXXL"
                                                ) + File.separator + imgName
                                                );
                                            } else {
                                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                    imageFilePath = new File(Environment.getExternalStoragePublicDirectory(
                                                            Environment.DIRECTORY_PICTURES) + "/WitzeXXL" + File.separator + imgName);
                                                } else {
                                                    imageFilePath = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL" + File.separator + imgName);
                                                }
                                            }

                                            try {
                                                imageFilePath.createNewFile();
                                                FileOutputStream fileOutputStream = new FileOutputStream(imageFilePath);
                                                fileOutputStream.write(bytes.toByteArray());
                                                fileOutputStream.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            // saveToastHandler was created with the looper of the
                                            // thread that built the adapter, so sending this
                                            // message moves the success toast off the worker
                                            // thread. handleMessage ignores the message contents.
                                            Message msg = new Message();
                                            msg.obj = "your text";  // you don't really need to attach the content of the msg unless you want to

                                            saveToastHandler.sendMessage(msg);
                                        }
                                    }
                                }).start();
                            } catch (OutOfMemoryError oome) {
                                // This catch runs only if the thread can't be started, which is
                                // before any download begins.
                                oome.printStackTrace();
                                ((MainActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                            if (v != null) v.setGravity(Gravity.CENTER);
                                        }
                                        toast.show();
                                    }
                                });
                            }
                        }
                    } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From M to S, both storage permissions must be granted before the save
                        // thread starts.
                        int permissionCheck = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
                        int permissionCheck2 = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, storagePermissions[0])
                                    || ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, storagePermissions[1])) {
                                Toast.makeText(context, R.string.desc_permission, Toast.LENGTH_LONG).show();
                                mainActivity.requestPermissions(storagePermissions, 102);
                            } else {
                                mainActivity.requestPermissions(storagePermissions, 102);
                            }
                        } else {
                            try {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap bitmap = null;
                                        try {
                                            // The same download as in the TIRAMISU branch; only
                                            // the folder choice below differs.
                                            bitmap = Glide.with(holder.imageView.getContext())
                                                    .asBitmap()
                                                    .load(imageUrl)
                                                    .submit()
                                                    .get();
                                        } catch (final ExecutionException e) {
                                            e.printStackTrace();
                                            ((MainActivity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                                        if (v != null) v.setGravity(Gravity.CENTER);
                                                    }
                                                    toast.show();
                                                }
                                            });
                                        } catch (final InterruptedException e) {
                                            e.printStackTrace();
                                            ((MainActivity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                                        if (v != null) v.setGravity(Gravity.CENTER);
                                                    }
                                                    toast.show();
                                                }
                                            });
                                        }

                                        if (bitmap != null) {
                                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

                                            String imgName = "witz_" + uniqueTimestamp() + ".jpg";

                                            File directoryDownloadWitze;

                                            // Without the TIRAMISU case, the folder is public
                                            // Pictures/WitzeXXL on R and S and the external
                                            // storage root /WitzeXXL below R.
                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                directoryDownloadWitze = new File(Environment.getExternalStoragePublicDirectory(
                                                        Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                                            } else {
                                                directoryDownloadWitze = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                                            }

                                            if (!directoryDownloadWitze.exists()) {
                                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                    directoryDownloadWitze = new File(Environment.getExternalStoragePublicDirectory(
                                                            Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                                                } else {
                                                    directoryDownloadWitze = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                                                }

                                                directoryDownloadWitze.mkdirs();
                                            }

                                            File imageFilePath;

                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                imageFilePath = new File(Environment.getExternalStoragePublicDirectory(
                                                        Environment.DIRECTORY_PICTURES) + "/WitzeXXL" + File.separator + imgName);
                                            } else {
                                                imageFilePath = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL" + File.separator + imgName);
                                            }

                                            try {
                                                imageFilePath.createNewFile();
                                                FileOutputStream fileOutputStream = new FileOutputStream(imageFilePath);
                                                fileOutputStream.write(bytes.toByteArray());
                                                fileOutputStream.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            Message msg = new Message();
                                            msg.obj = "your text";  // you don't really need to attach the content of the msg unless you want to

                                            saveToastHandler.sendMessage(msg);
                                        }
                                    }
                                }).start();
                            } catch (OutOfMemoryError oome) {
                                oome.printStackTrace();
                                ((MainActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                            if (v != null) v.setGravity(Gravity.CENTER);
                                        }
                                        toast.show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Below M no runtime permission check is made, and the save thread starts
                        // at once.
                        try {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap bitmap = null;
                                    try {
                                        // Identical to the M to S save thread. Below M that code
                                        // resolves to the root folder only.
                                        bitmap = Glide.with(holder.imageView.getContext())
                                                .asBitmap()
                                                .load(imageUrl)
                                                .submit()
                                                .get();
                                    } catch (final ExecutionException e) {
                                        e.printStackTrace();
                                        ((MainActivity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                    TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                                    if (v != null) v.setGravity(Gravity.CENTER);
                                                }
                                                toast.show();
                                            }
                                        });
                                    } catch (final InterruptedException e) {
                                        e.printStackTrace();
                                        ((MainActivity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                    TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                                    if (v != null) v.setGravity(Gravity.CENTER);
                                                }
                                                toast.show();
                                            }
                                        });
                                    }

                                    if (bitmap != null) {
                                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

                                        String imgName = "witz_" + uniqueTimestamp() + ".jpg";

                                        File directoryDownloadWitze;

                                        // Below M the SDK is also below R, so this always resolves
                                        // to the external storage root /WitzeXXL.
                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            directoryDownloadWitze = new File(Environment.getExternalStoragePublicDirectory(
                                                    Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                                        } else {
                                            directoryDownloadWitze = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                                        }

                                        if (!directoryDownloadWitze.exists()) {
                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                directoryDownloadWitze = new File(Environment.getExternalStoragePublicDirectory(
                                                        Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                                            } else {
                                                directoryDownloadWitze = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                                            }

                                            directoryDownloadWitze.mkdirs();
                                        }

                                        File imageFilePath;

                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            imageFilePath = new File(Environment.getExternalStoragePublicDirectory(
                                                    Environment.DIRECTORY_PICTURES) + "/WitzeXXL" + File.separator + imgName);
                                        } else {
                                            imageFilePath = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL" + File.separator + imgName);
                                        }

                                        try {
                                            imageFilePath.createNewFile();
                                            FileOutputStream fileOutputStream = new FileOutputStream(imageFilePath);
                                            fileOutputStream.write(bytes.toByteArray());
                                            fileOutputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        Message msg = new Message();
                                        msg.obj = "your text";  // you don't really need to attach the content of the msg unless you want to

                                        // Success is reported the same way in all three save
                                        // branches.
                                        saveToastHandler.sendMessage(msg);
                                    }
                                }
                            }).start();
                        } catch (OutOfMemoryError oome) {
                            oome.printStackTrace();
                            ((MainActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                        if (v != null) v.setGravity(Gravity.CENTER);
                                    }
                                    toast.show();
                                }
                            });
                        }
                    }
                }
            });
        }

        // ttsReady is read at bind time, so a change shows only on the next full bind of a card.
        if (!((MainActivity) context).ttsReady) {
            holder.ttsButton.setVisibility(View.GONE);
        } else {
            // The listener reads shareWitzText captured at bind time and hands it to
            // MainActivity.speakText.
            holder.ttsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) context).speakText(shareWitzText);
                }
            });
        }

        // darkMode is fixed per adapter, so every card of this adapter gets the same colors and
        // nothing has to be reset on rebind.
        if (darkMode) {
            holder.witzView.setBackgroundColor(Color.parseColor("#000000"));
            holder.witzView.setTextColor(Color.parseColor("#FFFFFF"));
            // The author line, the likes and comments bar and the bottom container all turn black
            // to match the text view.
            holder.underContentView.setBackgroundColor(Color.parseColor("#000000"));
            holder.likesCommentWrapper.setBackgroundColor(Color.parseColor("#000000"));
            holder.bottomContainer.setBackgroundColor(Color.parseColor("#000000"));
        }
    }

    // Payload 4533 toggles the like state of the card
    public void bindLikePayload(final CommunityWitzeAdapter.WitzCardHolder holder, final int position, List payloads) {
        // Handles the binds that RecyclerView routes through the three-argument onBindViewHolder.
        // With no payloads it calls the base implementation, which forwards to the two-argument
        // onBindViewHolder and so to bindWitzCard. With payloads it only updates the like state
        // and count and leaves the rest of the card as bound.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            final CommunityWitz cardWitz = (CommunityWitz) witze.get(position);
            // Each 4533 entry toggles once, so two entries for the same card cancel out. Other
            // payload values are ignored and cause no rebind.
            for (Object payload : payloads) {
                if (payload instanceof Integer && (int) payload == 4533) {
                    // Unliking: with likes "7", the view and the item become "6". With "0", the
                    // result -1 fails the check and the count stays 0. A non-numeric count such as
                    // "1.2k" stays as it is, and only liked and the tint change.
                    if (cardWitz.liked == 1) {
                        if (isNumeric(cardWitz.likes)) {
                            int currentLikes = Integer.parseInt(cardWitz.likes) - 1;
                            if (currentLikes >= 0) {
                                holder.likesView.setText("" + currentLikes);
                                cardWitz.likes = String.valueOf(currentLikes);
                            }
                        }

                        // liked is changed on the list item too, so a later full bind shows the
                        // same state.
                        cardWitz.liked = 0;

                        holder.likeUpButton.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.md_grey_500));
                    } else {
                        // Liking: "7" becomes "8". The >= 0 check fails here only when the stored
                        // count is below -1, or when it is Integer.MAX_VALUE, because adding 1
                        // then wraps to a negative value.
                        if (isNumeric(cardWitz.likes)) {
                            int currentLikes = Integer.parseInt(cardWitz.likes) + 1;
                            if (currentLikes >= 0) {
                                holder.likesView.setText("" + currentLikes);
                                cardWitz.likes = String.valueOf(currentLikes);
                            }
                        }

                        cardWitz.liked = 1;

                        holder.likeUpButton.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.md_green_500));
                    }

                }
            }
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CommunityWitzeAdapter.WitzCardHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the card view itself. The parent is
        // passed so the layout parameters of the card root are resolved.
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.fragment_menu_community_witze_cards, parent, false);

        return new CommunityWitzeAdapter.WitzCardHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // The count is read from the shared list on each call, so the caller must notify the
        // adapter after changing it.
        return witze.size();
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // RecyclerView reaches this overload through the base payload overload when
        // bindLikePayload gets an empty payload list.
        bindWitzCard((CommunityWitzeAdapter.WitzCardHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position,
                  List payloads) {
        // RecyclerView calls this overload for every bind, full or partial, so all binding starts
        // in bindLikePayload.
        bindLikePayload((CommunityWitzeAdapter.WitzCardHolder) holder, position, payloads);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public CommunityWitzeAdapter(List myDataset, Context context, boolean darkMode) {
        // Only stores references; no item is read until RecyclerView asks for the count or a bind.
        this.witze = myDataset;
        this.context = context;
        this.darkMode = darkMode;
    }

    /**
     * Posts a block request for one user id. doInBackground runs requestBlock, and onPostExecute
     * hands its JSONObject, or null, to onBlockResult, which shows the server message and frees
     * blockTask. The String[] cast holds only if the array that reaches doInBackground is the
     * String[] given to executeWithParams.
     */
    class BlockUserTask extends AsyncWorker {

        /**
         * Each task gets its own JsonParser. Its request call returns a JSONObject, and a null
         * return is treated as failure below.
         */
        JsonParser httpClient = new JsonParser();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(final Object[] myListParams) {
            // The request result is returned unchanged; onPostExecute casts it back to JSONObject,
            // and a null passes that cast.
            return requestBlock((String[]) myListParams);
        }

        @Override
        protected void onPostExecute(final Object result) {
            onBlockResult((JSONObject) result);
        }

        protected JSONObject requestBlock(String... params) {
            try {
                HashMap map = new HashMap<>();
                // A token or username that was never stored is sent as the literal "novalue", and
                // the request is still made.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                String phpToken = sp.getString("community_token", "novalue");
                String username = sp.getString("community_username", "novalue");

                // On the first call the device language, such as "de", is stored as user_lang.
                // apply writes to disk later but sets the in-memory value at once, so the
                // getString below already sees it.
                if (!sp.contains("user_lang")) {
                    String userLang = Locale.getDefault().getLanguage();
                    sp.edit().putString("user_lang", userLang).apply();
                }

                String userLang = sp.getString("user_lang", "novalue");

                // Only params[0] is read. An empty array throws ArrayIndexOutOfBoundsException,
                // which the catch turns into null.
                String blockUserId = params[0];

                // The form carries the pk constant, the stored token and username, the id of the
                // user to block, the platform name and the language.
                map.put("pk", "YOUR_PK_KEY");
                map.put("community_token", phpToken);
                map.put("community_username", username);
                map.put("user_to_block_id", blockUserId);
                map.put("os_type", "android");
                map.put("user_lang", userLang);

                // Any exception, whether from the preferences or the request, is logged and ends
                // in null, as does a null reply.
                JSONObject result = httpClient.request("https://api.example/DeutscheWitze/php/mobile/community/block_user.php", "POST", map);

                if (result != null) {
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onBlockResult(JSONObject result) {
            // success is read but not used to choose anything, and the server's message is shown
            // either way. If either key is missing, getInt or getString throws JSONException and
            // no toast appears.
            if (result != null) {
                try {
                    int success = result.getInt("success");
                    String msg = result.getString("message");

                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // This reset sits outside the if, so a null result or a JSON error still lets the next
            // block request start.
            blockTask = null;
        }
    }

    /**
     * The same pattern as BlockUserTask, used for a joke report. params[0] is the witz id and
     * params[1] the report type from "1" to "14"; onReportResult shows the server message and
     * frees reportTask.
     */
    class ReportWitzTask extends AsyncWorker {

        JsonParser httpClient = new JsonParser();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(final Object[] myListParams) {
            return requestReport((String[]) myListParams);
        }

        @Override
        protected void onPostExecute(final Object result) {
            onReportResult((JSONObject) result);
        }

        protected JSONObject requestReport(String... params) {
            try {
                HashMap map = new HashMap<>();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                String phpToken = sp.getString("community_token", "novalue");
                String username = sp.getString("community_username", "novalue");

                // user_lang is filled in the same way as in requestBlock, so whichever task runs
                // first stores it for all three.
                if (!sp.contains("user_lang")) {
                    String userLang = Locale.getDefault().getLanguage();
                    sp.edit().putString("user_lang", userLang).apply();
                }

                String userLang = sp.getString("user_lang", "novalue");

                // Both elements are needed. A one-element array throws
                // ArrayIndexOutOfBoundsException, which the catch turns into null.
                String reportWitzId = params[0];
                String reportType = params[1];

                // The same form as the block request, with witz_id and report_type in place of the
                // user to block.
                map.put("pk", "YOUR_PK_KEY");
                map.put("community_token", phpToken);
                map.put("community_username", username);
                map.put("witz_id", reportWitzId);
                map.put("report_type", reportType);
                map.put("os_type", "android");
                map.put("user_lang", userLang);

                JSONObject result = httpClient.request("https://api.example/DeutscheWitze/php/mobile/community/add_report.php", "POST", map);

                if (result != null) {
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onReportResult(JSONObject result) {
            if (result != null) {
                try {
                    // The same handling as onBlockResult: the message is shown whether success is
                    // set or not.
                    int success = result.getInt("success");
                    String msg = result.getString("message");

                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Cleared even after an error, so the report dialog can start a new report.
            reportTask = null;
        }
    }

    /**
     * Posts a like toggle request for one witz id. Unlike the other two tasks, its result only
     * frees likeTask and is never shown.
     */
    class LikeWitzTask extends AsyncWorker {

        JsonParser httpClient = new JsonParser();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(final Object[] myListParams) {
            return requestLike((String[]) myListParams);
        }

        @Override
        protected void onPostExecute(final Object result) {
            onLikeResult((JSONObject) result);
        }

        protected JSONObject requestLike(String... params) {
            try {
                HashMap map = new HashMap<>();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                String phpToken = sp.getString("community_token", "novalue");
                String username = sp.getString("community_username", "novalue");

                if (!sp.contains("user_lang")) {
                    String userLang = Locale.getDefault().getLanguage();
                    sp.edit().putString("user_lang", userLang).apply();
                }

                String userLang = sp.getString("user_lang", "novalue");

                // params[0] is the witz id; as in the other tasks, an empty array ends in null
                // through the catch.
                String likeWitzId = params[0];

                // The like request carries its own pk constant, different from the one in the
                // block and report requests, with the witz id in place of a user or report type.
                map.put("pk", "YOUR_LIKE_PK_KEY");
                map.put("community_token", phpToken);
                map.put("community_username", username);
                map.put("witz_id", likeWitzId);
                map.put("os_type", "android");
                map.put("user_lang", userLang);

                JSONObject result = httpClient.request("https://api.example/DeutscheWitze/php/mobile/community/like_witz.php", "POST", map);

                if (result != null) {
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * success and message are parsed and discarded. The reply has no effect on the card, which
         * stays as bindLikePayload toggled it.
         */
        protected void onLikeResult(JSONObject result) {
            if (result != null) {
                try {
                    int success = result.getInt("success");
                    String msg = result.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Cleared in every case, which makes like taps work again on all cards. The guard is
            // one field for the whole adapter, not one per card.
            likeTask = null;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the adapter. Creating
     * it on a thread without a looper throws RuntimeException.
     */
    final Handler saveToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message sent here shows the same save_success_txt toast.
            Toast toast = Toast.makeText(context, R.string.save_success_txt, Toast.LENGTH_LONG);
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                if (v != null) v.setGravity(Gravity.CENTER);
            }
            toast.show();
        }
    };
}
