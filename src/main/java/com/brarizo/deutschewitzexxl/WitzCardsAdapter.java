/*
 * Shows a mixed list of community items in a RecyclerView, where a row with a non-null witzId is
 * bound as a joke card and a row with a null witzId as an indented comment card, both in one
 * inflated layout. Binding wires each card's taps to profile navigation, like toggling, sharing or
 * saving text and images, reporting and blocking, all through the hosting MainActivity. Server
 * calls run in inner AsyncWorker subclasses that post form fields to the community server. Each
 * task is held in an adapter field that is non-null while a request runs, blocks a second start,
 * and is reset to null in that task's result handler. New comments are inserted into the shared
 * items list at an index derived from their parent's position.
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
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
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
import com.google.android.material.snackbar.Snackbar;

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

import app.ui.JsonParser;
import ui.AsyncWorker;

/**
 * Adapter for a single view type: every row inflates the same card layout, and onBindViewHolder
 * shows either the joke part or the comment part depending on whether the row's witzId is null.
 */
public class WitzCardsAdapter extends RecyclerView.Adapter<WitzCardsAdapter.WitzViewHolder>
{
    /**
     * Raw list of CommunityItem rows; the adapter keeps the caller's list reference, so the
     * removals done in the card menu and the inserts done in handleCommentResult change the
     * caller's list too.
     */
    private List items;
    /**
     * Cast to MainActivity in many places (navigation, permissions, runOnUiThread, TTS), so the
     * adapter only works when built with a MainActivity.
     */
    Context context;
    /**
     * Anchor view for the snackbars shown after a comment is submitted.
     */
    private View rootView;
    /**
     * Each task field below is non-null only while its request runs; click handlers return early
     * when it is set, and the task's own result handler sets it back to null.
     */
    private LikeWitzTask likeTask = null;
    private ReportWitzTask reportWitzTask = null;
    private BlockUserTask blockUserTask = null;
    private ReportCommentTask reportCommentTask = null;
    private AddCommentTask addCommentTask = null;
    /**
     * Holds the most recently opened add-comment dialog so its button listener can dismiss it.
     */
    private Dialog commentDialog;
    /**
     * Overwritten each time a joke card is bound, so it holds the witzId of the last joke card
     * bound; comment replies send this id as the joke they belong to.
     */
    private String currentWitzId;
    /**
     * When true, onBindViewHolder and the report and block dialogs recolour their views black with
     * white text.
     */
    boolean darkMode = false;

    /**
     * Caches every view of the card layout, covering both the joke part and the comment part, so a
     * recycled holder can be bound as either kind without another lookup.
     */
    public static class WitzViewHolder extends RecyclerView.ViewHolder
    {
        protected TextView witzIdText;
        protected TextView shareText;
        protected ImageView witzImage;
        protected TextView titleText;
        protected TextView witzText;
        protected View bottomLine;
        protected TextView underContentText;
        protected ImageButton saveButton;
        protected ImageButton shareButton;
        protected ImageButton settingsButton;
        protected ImageButton ttsButton;
        protected RelativeLayout cardLayout;
        protected ImageView likeUpButton;
        protected LinearLayout likeLayout;
        protected TextView likesText;
        protected TextView commentText;
        protected LinearLayout witzCardLayout;
        protected LinearLayout commentCardLayout;
        protected TextView commentCardCommentText;
        protected TextView commentCardUsernameText;
        protected CardView cardView;
        protected LinearLayout commentLayout;
        protected ImageView commentIcon;
        protected ImageView commentSettingsIcon;
        protected LinearLayout actionsLayout;

        /**
         * Looks up each view once per holder; an id missing from the layout yields a null field,
         * and the first call on it during binding would throw.
         */
        public WitzViewHolder(View v)
        {
            super(v);
            witzIdText = (TextView) v.findViewById(R.id.txtWitzID);
            shareText = (TextView) v.findViewById(R.id.txtShare);
            witzImage = (ImageView) v.findViewById(R.id.imgSpruch);
            titleText =  (TextView)  v.findViewById(R.id.txtTitle);
            witzText =  (TextView)  v.findViewById(R.id.witzTxt);
            bottomLine = v.findViewById(R.id.greyBottomLine);
            underContentText =  (TextView)  v.findViewById(R.id.txtUnderContent);
            saveButton = (ImageButton) v.findViewById(R.id.btnCardSave);
            shareButton = (ImageButton) v.findViewById(R.id.btnCardShare);
            settingsButton = (ImageButton) v.findViewById(R.id.btnCardSetting);
            ttsButton = (ImageButton) v.findViewById(R.id.btnCardTts);
            cardLayout = (RelativeLayout) v.findViewById(R.id.rlCard);

            likeUpButton = (ImageView) v.findViewById(R.id.likeUpBtn);
            likesText =  (TextView)  v.findViewById(R.id.likesTxt);
            likeLayout = (LinearLayout)v.findViewById(R.id.likeLL);
            commentText =  (TextView)  v.findViewById(R.id.commentTxt);
            witzCardLayout = (LinearLayout)v.findViewById(R.id.witzCard);
            commentCardLayout =(LinearLayout)v.findViewById(R.id.commentCard);
            commentCardCommentText =(TextView)v.findViewById(R.id.commentCardCommentTxt);
            commentCardUsernameText =(TextView)v.findViewById(R.id.commentCardUsernameTxt);
            cardView = (CardView)v.findViewById(R.id.card_view);
            commentLayout = (LinearLayout) v.findViewById(R.id.commentLL);
            commentIcon = (ImageView)v.findViewById(R.id.commentCommentIv);
            commentSettingsIcon = (ImageView)v.findViewById(R.id.commentSettingsIv);
            actionsLayout = (LinearLayout)v.findViewById(R.id.actionsWrapperLL);
        }
    }

    /**
     * Decides whether a like count string can be adjusted: "12" gives true, while "1.5", "", null
     * and "9999999999" (beyond int range) all make parseInt throw NumberFormatException and give
     * false.
     */
    public static boolean isNumeric(String str)
    {
        boolean is_numeric;
        try {
            Integer.parseInt(str);
            is_numeric = true;
        }
        catch(NumberFormatException nfe){
            is_numeric = false;
        }
        return is_numeric;
    }

    /**
     * No copy is made of items; darkMode is fixed for the adapter's lifetime.
     */
    public WitzCardsAdapter(List items, Context context, View rootView, boolean darkMode)
    {
        this.items = items;
        this.context = context;
        this.rootView = rootView;
        this.darkMode = darkMode;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public WitzViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView itself adds the returned view to the
        // parent.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_menu_community_witz_details_cards, parent, false);
        return new WitzViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(WitzViewHolder holder, final int position)
    {
        // Every element must be a CommunityItem, or this cast throws ClassCastException.
        final CommunityItem item = (CommunityItem) items.get(position);
        // A joke row is recognised only by its non-null witzId; comment rows carry a null witzId
        // and are handled in the block further down.
        if(item.witzId != null) {
            holder.witzCardLayout.setVisibility(View.VISIBLE);
            holder.commentCardLayout.setVisibility(View.GONE);
            final String witzId = item.witzId;
            // Recorded so that replies started from comment cards bound later can name their joke.
            currentWitzId = witzId;
            final String witzType = item.type;
            // Holders are recycled, and a previous bind may have hidden the image, text, buttons
            // or author line, so every joke view is made visible again before the per-item checks
            // hide what this item lacks.
            holder.cardLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.md_yellow_500));
            holder.witzImage.setVisibility(View.VISIBLE);
            holder.witzText.setVisibility(View.VISIBLE);
            holder.saveButton.setVisibility(View.VISIBLE);
            holder.shareButton.setVisibility(View.VISIBLE);
            holder.settingsButton.setVisibility(View.VISIBLE);
            holder.underContentText.setVisibility(View.VISIBLE);
            holder.bottomLine.setVisibility(View.VISIBLE);
            // Concatenating with "" turns a null field into the text "null" instead of throwing.
            holder.witzIdText.setText("" + item.witzId);
            holder.titleText.setText("" + item.title);
            holder.witzText.setText("" + item.text);
            holder.underContentText.setText("" + item.authorName);

            holder.likesText.setText("" + item.likes);
            holder.shareText.setText("" + item.type);
            holder.commentText.setText("" + item.commentCount);

            final String witzText = item.text;
            final String imageUrl = item.imageUrl;

            // Converts 5 dp to pixels: densityDpi / 160 is the scale, so at 480 dpi the scale is 3
            // and the margin is 15 px on every side.
            int margin = Math.round((5 * ((context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT))));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            holder.cardView.setLayoutParams(params);

            // Tapping the author line stores the author's id in MainActivity.profileId and then
            // asks MainActivity for fragment 9553 and shows it; the order matters because the
            // fragment is built after profileId is set.
            holder.underContentText.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The item is read again by the position captured at bind time; profileId is
                    // set before the fragment is created.
                    CommunityItem item = (CommunityItem) items.get(position);
                    ( (MainActivity)context).profileId = item.authorId;
                    Fragment newFragment = ((MainActivity) context).getFragmentForId(9553);
                    ((MainActivity) context).showFragment(newFragment,9553);
                }
            });

            // Opens the comment dialog for a top-level comment: parent "-1", position "0" and
            // depth "-1" become position 1 and depth 0 inside showAddCommentDialog, so the new
            // comment is inserted at list index 1 with no indent.
            holder.commentLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    CommunityItem item = (CommunityItem) items.get(position);
                    showAddCommentDialog("-1","0","-1",item.witzId);
                }
            });

            // Like taps change the screen first and the server afterwards, and the reply is not
            // used to correct the shown count.
            holder.likeLayout.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Only one like request at a time; a tap while one runs changes nothing.
                    // handleLikeResult clears the field.
                    if (likeTask != null) { return; }
                    // Payload 4533 sends this row to the three-argument onBindViewHolder, which
                    // flips the liked flag and count on the spot, before the server call below.
                    notifyItemChanged(position, 4533);  // payload selects the partial like update

                    likeTask = new LikeWitzTask();
                    likeTask.executeWithParams(new String[]{witzId});
                }
            });

            // The like icon tint reflects item.liked: green when it equals 1, grey for any other
            // value.
            if(item.liked == 1){
                holder.likeUpButton.setBackgroundTintList(ContextCompat.getColorStateList(context,R.color.md_green_500));
            }else{
                holder.likeUpButton.setBackgroundTintList(ContextCompat.getColorStateList(context,R.color.md_grey_500));
            }

            // authorName, text and imageUrl must be non-null here, since equals is called on
            // them. An empty string hides the matching views.
            if(item.authorName.equals("")){
                holder.underContentText.setVisibility(View.GONE);
                holder.bottomLine.setVisibility(View.GONE);
            }

            // Only text jokes get a share listener here; image jokes get theirs inside the image
            // branch below, once the image URL is known to be non-empty.
            if(witzType.equals("text")) {
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        shareText(witzText);
                    }
                });
            }

            // The per-card menu offers removing the card from the list, sharing it by its type, or
            // opening the report dialog.
            holder.settingsButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    PopupMenu popup = new PopupMenu(context, v);
                    //inflating menu from xml resource
                    popup.inflate(R.menu.cards_settings);
                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_1:
                                    //remove card
                                    items.remove(position);
                                    notifyItemRemoved(position);
                                    // Click listeners captured their position at bind time, so the
                                    // rows after the removed one are rebound to pick up their new
                                    // indexes.
                                    notifyItemRangeChanged(position, getItemCount());
                                    break;
                                case R.id.action_2:
                                    // A type other than "text" or "bild" matches neither case, and
                                    // the share entry then does nothing.
                                    switch(witzType){
                                        case "text": shareText(witzText); break;
                                        case "bild": checkPermissionsAndShareImage(holder,imageUrl); break;
                                    }
                                    break;
                                case R.id.action_4:  // report
                                    showReportWitzDialog(witzId);
                                    break;
                            }
                            return true;
                        }
                    });
                    //displaying the popup
                    popup.show();
                }
            });

            // An empty text hides the text view, which suits image-only cards.
            if(item.text.equals("")) holder.witzText.setVisibility(View.GONE);

            // An empty imageUrl hides both the image and the save button, so saving is offered
            // only for cards that have an image.
            if(item.imageUrl.equals(""))
            {
                holder.witzImage.setVisibility(View.GONE);
                holder.saveButton.setVisibility(View.GONE);
            }
            else
            {
                // Loads the image with a white placeholder; the listener returns false in both
                // callbacks so Glide still delivers the result to the target below, which sets the
                // drawable on the ImageView.
                Glide.with(holder.witzImage.getContext())
                .load(item.imageUrl).placeholder(new ColorDrawable(Color.WHITE))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Fixes the view's minimum height at its current height once the image is
                        // ready.
                        holder.witzImage.setMinimumHeight(holder.witzImage.getHeight());
                        return false;
                    }
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    holder.witzImage.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) { }});

                // Image jokes share the downloaded picture, not the text.
                if(witzType.equals("bild")) {
                    holder.shareButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            checkPermissionsAndShareImage(holder,imageUrl);
                        }
                    });
                }

                // Saving follows the same permission flow as checkPermissionsAndShareImage: on
                // Android 6 and later a missing read or write permission triggers a request with
                // code 102 and nothing is saved on this tap; with both granted, a worker thread
                // downloads and stores the image.
                holder.saveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            if (ContextCompat.checkSelfPermission((MainActivity) context,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED
                                    || ContextCompat.checkSelfPermission((MainActivity) context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED)
                            {
                                if (ActivityCompat.shouldShowRequestPermissionRationale((MainActivity) context,
                                        Manifest.permission.READ_EXTERNAL_STORAGE)
                                        || ActivityCompat.shouldShowRequestPermissionRationale((MainActivity) context,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                {
                                    // The rationale toast appears only when the system says an
                                    // explanation should be shown; both branches then request the
                                    // same permissions.
                                    Toast.makeText(context, R.string.desc_permission,
                                            Toast.LENGTH_LONG).show();
                                    ((MainActivity) context).requestPermissions(STORAGE_PERMISSIONS,
                                            102);
                                }
                                else
                                {
                                    ((MainActivity) context).requestPermissions(STORAGE_PERMISSIONS,
                                            102);
                                }
                            }
                            else
                            {

                                try {

                                    // Glide's submit().get() blocks until the bitmap is ready, so
                                    // the download runs on a new thread rather than on the UI
                                    // thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            Bitmap bitmap = null;
                                            try {
                                                bitmap = Glide.with(holder.witzImage.getContext())
                                                        .asBitmap()
                                                        .load(imageUrl)
                                                        .submit().get();
                                            } catch (ExecutionException e) {
                                                e.printStackTrace();
                                                ((MainActivity) context).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                                        // Below Android 11 the toast's default view can be
                                                        // looked up and its message centred; from Android 11
                                                        // on, getView is not used at all.
                                                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                            TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
                                                            if( tv != null) tv.setGravity(Gravity.CENTER);
                                                        }
                                                        toast.show();
                                                    }
                                                });
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                                ((MainActivity) context).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                            TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
                                                            if( tv != null) tv.setGravity(Gravity.CENTER);
                                                        }
                                                        toast.show();
                                                    }
                                                });
                                            }

                                            // A failed download leaves bitmap null; then no file
                                            // is written and no toast is posted.
                                            if (bitmap != null)
                                            {
                                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                                // Re-encodes the image as JPEG at quality 90 in
                                                // memory before any file is created.
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                                                // The suffix is milliseconds since local midnight,
                                                // so a save at 01:00:00.500 gives a file named
                                                // witz_3600500.jpg.
                                                String file_name = "witz_"+createTimestampSuffix()+".jpg";
                                                File directory;
                                                // Before Android 11 the folder WitzeXXL sits at the
                                                // root of external storage; from Android 11 on it
                                                // sits inside the public Pictures directory.
                                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                    directory = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                                                } else {
                                                    directory = new File(Environment.getExternalStoragePublicDirectory(
                                                            Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                                                }
                                                if (!directory.exists()) {
                                                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                        directory = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                                                    } else {
                                                        directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                                                    }
                                                    // mkdirs creates every missing parent folder; its
                                                    // boolean result is not checked, and a failure shows
                                                    // up as an IOException when the file is created.
                                                    directory.mkdirs();
                                                }
                                                File f;
                                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                    f = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL" + File.separator + file_name);
                                                } else {
                                                    f = new File(Environment.getExternalStoragePublicDirectory(
                                                            Environment.DIRECTORY_PICTURES) + "/WitzeXXL" + File.separator + file_name);
                                                }
                                                try {
                                                    // An IOException while creating or writing the file
                                                    // ends the thread early, so no success toast is
                                                    // sent.
                                                    f.createNewFile();
                                                    FileOutputStream fo = new FileOutputStream(f);
                                                    fo.write(bytes.toByteArray());
                                                    fo.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    return;
                                                }
                                                // Any message posted to toastHandler shows the
                                                // save-success toast; handleMessage does not read
                                                // msg.obj.
                                                Message msg = new Message();
                                                msg.obj = "your text";
                                                toastHandler.sendMessage(msg);
                                            }

                                        }
                                    }).start();

                                } catch (OutOfMemoryError ex) {
                                    ex.printStackTrace();
                                    ((MainActivity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
                                                if( tv != null) tv.setGravity(Gravity.CENTER);
                                            }
                                            toast.show();
                                        }
                                    });
                                }

                            }
                        }
                        else
                        {

                            // Below Android 6 storage permissions are granted at install time, so
                            // the same download-and-save runs without any permission check.
                            try{

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Bitmap bitmap = null;
                                        try {
                                            bitmap = Glide.with(holder.witzImage.getContext())
                                                    .asBitmap()
                                                    .load(imageUrl)
                                                    .submit().get();
                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                            ((MainActivity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                        TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
                                                        if( tv != null) tv.setGravity(Gravity.CENTER);
                                                    }
                                                    toast.show();
                                                }
                                            });
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            ((MainActivity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                        TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
                                                        if( tv != null) tv.setGravity(Gravity.CENTER);
                                                    }
                                                    toast.show();
                                                }
                                            });
                                        }

                                        if (bitmap != null)
                                        {
                                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                                            String file_name = "witz_"+createTimestampSuffix()+".jpg";
                                            File directory;
                                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                directory = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                                            } else {
                                                directory = new File(Environment.getExternalStoragePublicDirectory(
                                                        Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                                            }
                                            if (!directory.exists()) {
                                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                    directory = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                                                } else {
                                                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                                                }
                                                directory.mkdirs();
                                            }
                                            File f;
                                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                f = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL" + File.separator + file_name);
                                            } else {
                                                f = new File(Environment.getExternalStoragePublicDirectory(
                                                        Environment.DIRECTORY_PICTURES) + "/WitzeXXL" + File.separator + file_name);
                                            }
                                            try {
                                                f.createNewFile();
                                                FileOutputStream fo = new FileOutputStream(f);
                                                fo.write(bytes.toByteArray());
                                                fo.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            Message msg = new Message();
                                            msg.obj = "your text";
                                            toastHandler.sendMessage(msg);
                                        }

                                    }
                                }).start();

                            }catch (OutOfMemoryError ex){
                                ex.printStackTrace();
                                ((MainActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                            TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
                                            if( tv != null) tv.setGravity(Gravity.CENTER);
                                        }
                                        toast.show();
                                    }
                                });
                            }

                        }

                    }
                });

            }

            final MainActivity main_activity = (MainActivity)context;
            // The read-aloud button is hidden until MainActivity reports its text-to-speech engine
            // as ready; when ready, the tap speaks this card's text.
            if(!main_activity.ttsReady)
            {
                holder.ttsButton.setVisibility(View.GONE);
            }
            else
            {
                holder.ttsButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        main_activity.speakText(witzText);
                    }
                });
            }

        }

        // Comment rows reuse the same holder, so the joke part is hidden and the comment part
        // shown.
        if (item.witzId == null)
        {
            holder.witzCardLayout.setVisibility(View.GONE);
            holder.commentCardLayout.setVisibility(View.VISIBLE);
            holder.commentCardCommentText.setText(""+item.commentText);
            // userCreatedId must be non-null; the value "me" marks the current user's own
            // comments, which get a blue name, and any other value gets grey.
            if(item.userCreatedId.equals("me")){
                holder.commentCardUsernameText.setTextColor(context.getResources().getColor(R.color.md_blue_500));
            }else{
                holder.commentCardUsernameText.setTextColor(context.getResources().getColor(R.color.md_grey_500));
            }
            holder.commentCardUsernameText.setText(""+item.commentUsername);

            // replies are indented by their depth
            float scale = context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
            int margin = Math.round((5 * scale));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // depth must be a numeric string: at 480 dpi (scale 3) depth "2" gives 15 + 2 * 15 * 3
            // = 105 px left margin, and depth "0" gives the plain 15 px.
            int margin_left = Math.round(margin + Integer.parseInt(item.depth) * 15 * scale);
            params.setMargins(margin_left, margin, margin, margin);
            holder.cardView.setLayoutParams(params);

            // Tapping a commenter's name opens the same fragment 9553 as the author link on joke
            // cards, with profileId set to the comment's userCreatedId first.
            holder.commentCardUsernameText.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    CommunityItem item = (CommunityItem) items.get(position);
                    ( (MainActivity)context).profileId = item.userCreatedId;
                    Fragment newFragment = ((MainActivity) context).getFragmentForId(9553);
                    ((MainActivity) context).showFragment(newFragment,9553);
                }
            });

            // A reply passes this comment's id, its list position and its depth;
            // showAddCommentDialog adds one to both, so a reply to the comment at index 3 with
            // depth "1" lands at index 4 with depth 2.
            holder.commentIcon.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    CommunityItem item = (CommunityItem) items.get(position);
                    showAddCommentDialog(item.commentId,""+position,item.depth,currentWitzId);
                }
            });

            // A new listener per bind keeps the item of this bind, so its menu acts on the comment
            // currently shown in the holder.
            holder.commentSettingsIcon.setOnClickListener(new CommentSettingsListener(holder,item));
        }

        // Recolours both the joke and the comment parts black with white text, whichever part is
        // visible.
        if(darkMode)
        {
            holder.underContentText.setBackgroundColor(Color.parseColor("#000000"));
            holder.actionsLayout.setBackgroundColor(Color.parseColor("#000000"));
            holder.witzText.setBackgroundColor(Color.parseColor("#000000"));
            holder.witzText.setTextColor(Color.parseColor("#FFFFFF"));
            holder.commentCardCommentText.setBackgroundColor(Color.parseColor("#000000"));
            holder.commentCardCommentText.setTextColor(Color.parseColor("#FFFFFF"));
            holder.commentCardLayout.setBackgroundColor(Color.parseColor("#000000"));
        }

    }

    /**
     * RecyclerView calls this overload for every bind; it handles only the like payload and passes
     * payload-free binds on to the full bind above.
     */
    @Override
    public void onBindViewHolder(WitzViewHolder holder, final int position, List payloads)
    {
        // Partial binds come from notifyItemChanged(position, 4533) in the like listener;
        // RecyclerView may merge several such calls into one payload list.
        if(!payloads.isEmpty())
        {
            CommunityItem item = (CommunityItem) items.get(position);
            for (Object payload : payloads)
            {
                if (payload instanceof Integer)
                {
                    // Each 4533 payload flips item.liked and adjusts the count both on screen and
                    // in the item, so a later full rebind shows the same state.
                    if ((int) payload == 4533) {
                        if (item.liked == 1) {
                            if (isNumeric(item.likes)) {
                                // Unliking "5" gives 4; unliking "0" would give -1, which fails
                                // the check, so the count stays "0" while liked still becomes 0.
                                int likes = (Integer.parseInt(item.likes)) - 1;
                                if (likes >= 0) {
                                    holder.likesText.setText("" + likes);
                                    item.likes = String.valueOf(likes);
                                }
                            }
                            item.liked = 0;  // dislike
                            holder.likeUpButton.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.md_grey_500));
                        } else {
                            // A non-numeric count such as "" is left as it is; only the flag and
                            // the icon tint change.
                            if (isNumeric(item.likes)) {
                                int likes = (Integer.parseInt(item.likes)) + 1;
                                if (likes >= 0) {
                                    holder.likesText.setText("" + likes);
                                    item.likes = String.valueOf(likes);
                                }
                            }
                            item.liked = 1;  // like
                            holder.likeUpButton.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.md_green_500));
                        }
                    }
                }
            }
        }
        else
        {
            // An empty payload list means a full rebind, which the base class routes to the
            // two-argument onBindViewHolder.
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, so worker
     * threads post here to show the save-success toast on that thread.
     */
    final Handler toastHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Toast toast = Toast.makeText(context, R.string.save_success_txt, Toast.LENGTH_LONG);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
                if( tv != null) tv.setGravity(Gravity.CENTER);
            }
            toast.show();
        }
    };

    /**
     * Requested together on Android 6 and later; sharing and saving images go ahead only when both
     * are granted.
     */
    private static String[] STORAGE_PERMISSIONS = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Runs on a worker thread started by checkPermissionsAndShareImage, because the Glide get()
     * call below blocks until the bitmap is downloaded and decoded.
     */
    private void downloadAndShareImage(WitzViewHolder holder,String imageUrl)
    {
        Bitmap bitmap = null;
        try {

            bitmap = Glide.with(holder.witzImage.getContext())
                    .asBitmap()
                    .load(imageUrl)
                    .submit().get();

        } catch (ExecutionException e) {
            e.printStackTrace();
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
                        if( tv != null) tv.setGravity(Gravity.CENTER);
                    }
                    toast.show();
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
                        if( tv != null) tv.setGravity(Gravity.CENTER);
                    }
                    toast.show();
                }
            });
        }

        if (bitmap != null) {

          Intent share = new Intent(Intent.ACTION_SEND);
          share.setType("image/*");

          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
          // Same naming, folder and write steps as the save button, so a shared image is also kept
          // in the WitzeXXL folder.
          String file_name = "witz_"+createTimestampSuffix()+".jpg";
          File directory;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                directory = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
            } else {
                directory = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
            }
            if (!directory.exists()) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    directory = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                } else {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                }
                directory.mkdirs();
            }
          File f;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                f = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL" + File.separator + file_name);
            } else {
                f = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES) + "/WitzeXXL" + File.separator + file_name);
            }
          try {
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.close();
          } catch (IOException e) {
            e.printStackTrace();
            // A failed write returns before the share intent is started.
            return;
          }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f));
            }
            else
            {
                // Before Android 7 the device is also below Android 11, so the file lies under the
                // external-storage root, which is the path this file URI names.
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///"+Environment.getExternalStorageDirectory().getAbsolutePath()+"/WitzeXXL"+File.separator+file_name));
            }

          context.startActivity(Intent.createChooser(share, "Share Image"));
        }
    }

    /**
     * Sends plain text through the system share chooser; used for text jokes and, via the comment
     * menu, for comment text.
     */
    final void shareText(String witzText)
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, witzText);

        context.startActivity(Intent.createChooser(share, "Text teilen"));
    }

    /**
     * Shares an image joke: on Android 6 and later, a missing storage permission leads only to a
     * permission request (code 102) and this tap shares nothing, so the user has to tap again
     * after granting.
     */
    final void checkPermissionsAndShareImage(WitzViewHolder holder,String imageUrl)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission((MainActivity) context,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission((MainActivity) context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale((MainActivity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale((MainActivity) context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(context, R.string.desc_permission,
                            Toast.LENGTH_LONG).show();
                    ((MainActivity) context).requestPermissions(STORAGE_PERMISSIONS,
                            102);
                } else {
                    ((MainActivity) context).requestPermissions(STORAGE_PERMISSIONS,
                            102);
                }
            }
            else
            {

                // The catch covers creating and starting the thread; the download itself runs in
                // downloadAndShareImage on that thread.
                try {

                            new Thread(() ->
                            {
                                downloadAndShareImage(holder,imageUrl);
                            }).start();

                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                    ((MainActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
                                if( tv != null) tv.setGravity(Gravity.CENTER);
                            }
                            toast.show();
                        }
                    });
                }

            }
        }
        else  // android versions below 6
        {
            // Android versions below 6 repeat the steps of downloadAndShareImage inline on a new
            // thread, always with a file URI, since FileProvider is needed only from Android 7 on.
            try {

                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            Bitmap bitmap = null;
                            try {
                                bitmap = Glide.with(holder.witzImage.getContext())
                                        .asBitmap()
                                        .load(imageUrl)
                                        .submit().get();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                                ((MainActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                            TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
                                            if( tv != null) tv.setGravity(Gravity.CENTER);
                                        }
                                        toast.show();
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                ((MainActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                            TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
                                            if( tv != null) tv.setGravity(Gravity.CENTER);
                                        }
                                        toast.show();
                                    }
                                });
                            }

                            if (bitmap != null)
                            {

                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("image/*");

                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                                String file_name = "witz_" + createTimestampSuffix() + ".jpg";
                                File directory;
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    directory = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                                } else {
                                    directory = new File(Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                                }
                                if (!directory.exists()) {
                                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                        directory = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                                    } else {
                                        directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                                    }
                                    directory.mkdirs();
                                }
                                File f;
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    f = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL" + File.separator + file_name);
                                } else {
                                    f = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES) + "/WitzeXXL" + File.separator + file_name);
                                }
                                try {
                                    f.createNewFile();
                                    FileOutputStream fo = new FileOutputStream(f);
                                    fo.write(bytes.toByteArray());
                                    fo.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                // Matches the folder used above, because below Android 6 the
                                // device is also below Android 11.
                                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/WitzeXXL" + File.separator + file_name));

                                context.startActivity(Intent.createChooser(share, "Share Image"));

                            }

                        }
                    }).start();

            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(context, R.string.too_busy_problem, Toast.LENGTH_LONG);
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
                            if( tv != null) tv.setGravity(Gravity.CENTER);
                        }
                        toast.show();
                    }
                });
            }

        }
    }

    /**
     * Asks for confirmation before blocking the user who wrote a comment; userCreatedId is that
     * commenter's id as stored on the comment item.
     */
    final void showBlockUserDialog(final String userCreatedId)
    {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.block_user_dialog);
        // Full width, height fitted to the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setTitle(R.string.block_user_dialog_txt1);
        if(darkMode)
        {
            TextView descText = (TextView) dialog.findViewById(R.id.blockUserDialogTxt1);
            dialog.getWindow().setBackgroundDrawableResource(R.color.md_black_1000);
            dialog.findViewById(R.id.blockUserDialogMainWrapper).setBackgroundColor(Color.parseColor("#000000"));
            descText.setTextColor(Color.parseColor("#FFFFFF"));
        }
        dialog.findViewById(R.id.yesBlockUserBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog closes first, so a tap while a block request runs only closes it
                // without a second request.
                dialog.dismiss();

                if (blockUserTask != null) { return; }

                blockUserTask = new BlockUserTask();
                blockUserTask.executeWithParams(new String[]{userCreatedId});

                // fragmentIds and fragmentTitles are walked in lockstep, and each removal is made
                // in both lists so they stay aligned; titles are assumed to have at least as many
                // entries as ids.
                final MainActivity main_activity = (MainActivity) context;
                Iterator titleIter = main_activity.fragmentTitles.iterator();
                Iterator<Integer> iter = main_activity.fragmentIds.iterator();
                while (iter.hasNext())
                {
                    int fragmentId = iter.next();
                    titleIter.next();
                    // Every back-stack entry with id 51, 52 or 53 is dropped before fragment 54 is
                    // shown.
                    if (fragmentId == 51 || fragmentId == 52 || fragmentId == 53)
                    {
                        iter.remove();
                        titleIter.remove();
                    }
                }
                // Navigation happens right away and does not wait for the block request's result.
                main_activity.showFragment(main_activity.getFragmentForId(54),54);
            }
        });
        dialog.findViewById(R.id.noBlockUserBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Lets the user pick one of fourteen report reasons for a comment; each button sends the
     * comment id with its reason number, "1" to "14", through one ReportCommentTask.
     */
    final void showReportCommentDialog(final String comment_id)
    {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.report_comment_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setTitle(R.string.report_comment_dialog_txt0);
        if(darkMode)
        {
            TextView descText = (TextView) dialog.findViewById(R.id.reportCommentDialogTxt1);
            dialog.getWindow().setBackgroundDrawableResource(R.color.md_black_1000);
            dialog.findViewById(R.id.reportCommentDialogMainWrapper).setBackgroundColor(Color.parseColor("#000000"));
            descText.setTextColor(Color.parseColor("#FFFFFF"));
        }
        dialog.findViewById(R.id.reportCommentBtn1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each button closes the dialog before checking the guard, so a tap while a report
                // is still running closes the dialog and sends nothing.
                dialog.dismiss();

                if (reportCommentTask != null) { return; }

                reportCommentTask = new ReportCommentTask();
                reportCommentTask.executeWithParams(new String[]{comment_id, "1"});
            }
        });
        dialog.findViewById(R.id.reportCommentBtn2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportCommentTask != null) { return; }

                reportCommentTask = new ReportCommentTask();
                reportCommentTask.executeWithParams(new String[]{comment_id, "2"});
            }
        });
        dialog.findViewById(R.id.reportCommentBtn3).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportCommentTask != null) { return; }

                reportCommentTask = new ReportCommentTask();
                reportCommentTask.executeWithParams(new String[]{comment_id, "3"});
            }
        });
        dialog.findViewById(R.id.reportCommentBtn4).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportCommentTask != null) { return; }

                reportCommentTask = new ReportCommentTask();
                reportCommentTask.executeWithParams(new String[]{comment_id, "4"});
            }
        });
        dialog.findViewById(R.id.reportCommentBtn5).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportCommentTask != null) { return; }

                reportCommentTask = new ReportCommentTask();
                reportCommentTask.executeWithParams(new String[]{comment_id, "5"});
            }
        });
        dialog.findViewById(R.id.reportCommentBtn6).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportCommentTask != null) { return; }

                reportCommentTask = new ReportCommentTask();
                reportCommentTask.executeWithParams(new String[]{comment_id, "6"});
            }
        });
        dialog.findViewById(R.id.reportCommentBtn7).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportCommentTask != null) { return; }

                reportCommentTask = new ReportCommentTask();
                reportCommentTask.executeWithParams(new String[]{comment_id, "7"});
            }
        });
        dialog.findViewById(R.id.reportCommentBtn8).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportCommentTask != null) { return; }

                reportCommentTask = new ReportCommentTask();
                reportCommentTask.executeWithParams(new String[]{comment_id, "8"});
            }
        });
        dialog.findViewById(R.id.reportCommentBtn9).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportCommentTask != null) { return; }

                reportCommentTask = new ReportCommentTask();
                reportCommentTask.executeWithParams(new String[]{comment_id, "9"});
            }
        });
        dialog.findViewById(R.id.reportCommentBtn10).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportCommentTask != null) { return; }

                reportCommentTask = new ReportCommentTask();
                reportCommentTask.executeWithParams(new String[]{comment_id, "10"});
            }
        });
        dialog.findViewById(R.id.reportCommentBtn11).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportCommentTask != null) { return; }

                reportCommentTask = new ReportCommentTask();
                reportCommentTask.executeWithParams(new String[]{comment_id, "11"});
            }
        });
        dialog.findViewById(R.id.reportCommentBtn12).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportCommentTask != null) { return; }

                reportCommentTask = new ReportCommentTask();
                reportCommentTask.executeWithParams(new String[]{comment_id, "12"});
            }
        });
        dialog.findViewById(R.id.reportCommentBtn13).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportCommentTask != null) { return; }

                reportCommentTask = new ReportCommentTask();
                reportCommentTask.executeWithParams(new String[]{comment_id, "13"});
            }
        });
        dialog.findViewById(R.id.reportCommentBtn14).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportCommentTask != null) { return; }

                reportCommentTask = new ReportCommentTask();
                reportCommentTask.executeWithParams(new String[]{comment_id, "14"});
            }
        });
        dialog.show();
    }


    /**
     * Same pattern as the comment report dialog, but for a joke: fourteen buttons send the witz id
     * with reason "1" to "14" through ReportWitzTask.
     */
    final void showReportWitzDialog(final String witz_id)
    {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.report_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setTitle(R.string.report_dialog_txt18);

        if(darkMode)
        {
            TextView descText = (TextView) dialog.findViewById(R.id.reportDialogTxt1);
            dialog.getWindow().setBackgroundDrawableResource(R.color.md_black_1000);
            dialog.findViewById(R.id.reportDialogMainWrapper).setBackgroundColor(Color.parseColor("#000000"));
            descText.setTextColor(Color.parseColor("#FFFFFF"));
        }

        // The reason number sent to the server is fixed by which button is tapped, not by any text
        // in the layout.
        dialog.findViewById(R.id.reportBtn1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportWitzTask != null) { return; }

                reportWitzTask = new ReportWitzTask();
                reportWitzTask.executeWithParams(new String[]{witz_id, "1"});
            }
        });
        dialog.findViewById(R.id.reportBtn2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportWitzTask != null) { return; }

                reportWitzTask = new ReportWitzTask();
                reportWitzTask.executeWithParams(new String[]{witz_id, "2"});
            }
        });
        dialog.findViewById(R.id.reportBtn3).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportWitzTask != null) { return; }

                reportWitzTask = new ReportWitzTask();
                reportWitzTask.executeWithParams(new String[]{witz_id, "3"});
            }
        });
        dialog.findViewById(R.id.reportBtn4).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportWitzTask != null) { return; }

                reportWitzTask = new ReportWitzTask();
                reportWitzTask.executeWithParams(new String[]{witz_id, "4"});
            }
        });
        dialog.findViewById(R.id.reportBtn5).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportWitzTask != null) { return; }

                reportWitzTask = new ReportWitzTask();
                reportWitzTask.executeWithParams(new String[]{witz_id, "5"});
            }
        });

        dialog.findViewById(R.id.reportBtn6).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportWitzTask != null) { return; }

                reportWitzTask = new ReportWitzTask();
                reportWitzTask.executeWithParams(new String[]{witz_id, "6"});
            }
        });
        dialog.findViewById(R.id.reportBtn7).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportWitzTask != null) { return; }

                reportWitzTask = new ReportWitzTask();
                reportWitzTask.executeWithParams(new String[]{witz_id, "7"});
            }
        });
        dialog.findViewById(R.id.reportBtn8).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportWitzTask != null) { return; }

                reportWitzTask = new ReportWitzTask();
                reportWitzTask.executeWithParams(new String[]{witz_id, "8"});
            }
        });
        dialog.findViewById(R.id.reportBtn9).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportWitzTask != null) { return; }

                reportWitzTask = new ReportWitzTask();
                reportWitzTask.executeWithParams(new String[]{witz_id, "9"});
            }
        });
        dialog.findViewById(R.id.reportBtn10).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportWitzTask != null) { return; }

                reportWitzTask = new ReportWitzTask();
                reportWitzTask.executeWithParams(new String[]{witz_id, "10"});
            }
        });
        dialog.findViewById(R.id.reportBtn11).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportWitzTask != null) { return; }

                reportWitzTask = new ReportWitzTask();
                reportWitzTask.executeWithParams(new String[]{witz_id, "11"});
            }
        });
        dialog.findViewById(R.id.reportBtn12).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportWitzTask != null) { return; }

                reportWitzTask = new ReportWitzTask();
                reportWitzTask.executeWithParams(new String[]{witz_id, "12"});
            }
        });
        dialog.findViewById(R.id.reportBtn13).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportWitzTask != null) { return; }

                reportWitzTask = new ReportWitzTask();
                reportWitzTask.executeWithParams(new String[]{witz_id, "13"});
            }
        });
        dialog.findViewById(R.id.reportBtn14).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                if (reportWitzTask != null) { return; }

                reportWitzTask = new ReportWitzTask();
                reportWitzTask.executeWithParams(new String[]{witz_id, "14"});
            }
        });

        dialog.show();
    }

    /**
     * position and depth must be numeric strings, or parseInt throws before the dialog opens;
     * callers pass "-1", "0", "-1" for a top-level comment or a comment's own id, position and
     * depth for a reply.
     */
    private void showAddCommentDialog(final String parent_comment_id, final String position, final String depth, final String witz_id)
    {
        // For a reply to the comment at index 3 this gives "4"; a top-level comment passes "0" and
        // gets "1".
        final String position_updated = String.valueOf(Integer.parseInt(position)+1);  // the new comment goes right below its parent
        // The depth passed is the parent's depth, so a top-level comment with depth "-1" gets 0
        // and a reply to depth 1 gets 2.
        final String depth_updated = String.valueOf(Integer.parseInt(depth)+1);
        commentDialog = new Dialog(context);
        commentDialog.setContentView(R.layout.community_add_comment_dialog);
        commentDialog.setTitle(R.string.community_comment_txt_4);

        final Button add_comment_btn = (Button) commentDialog.findViewById(R.id.add_comment_btn);
        final EditText comment_et = (EditText) commentDialog.findViewById(R.id.comment_et);

        add_comment_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A blank or whitespace-only comment shows an error on the field and keeps the
                // dialog open; otherwise the error is cleared.
                if (comment_et.getText().toString().trim().equalsIgnoreCase(""))
                {
                    comment_et.setError(context.getString(R.string.community_comment_txt_5));
                    return;
                } else {
                    comment_et.setError(null);
                }
                commentDialog.dismiss();

                // The dialog is already dismissed at this point, so text typed while another
                // comment is still being sent is dropped.
                if (addCommentTask != null) {
                    return;
                }

                addCommentTask = new AddCommentTask();
                // Parameter order matters: submitComment reads text at 0, parent id at 1, position
                // at 2, depth at 3 and witz id at 4; the untrimmed text is sent.
                addCommentTask.executeWithParams(new String[]{comment_et.getText().toString(), parent_comment_id, position_updated, depth_updated, witz_id});

            }
        });
        commentDialog.show();
    }

    // milliseconds since local midnight, used as file name suffix
    public String createTimestampSuffix()
    {
        // Adds the zone offset and the daylight-saving offset so the remainder below counts from
        // local midnight, not from UTC midnight.
        Calendar rightNow = Calendar.getInstance();
        long offset = rightNow.get(Calendar.ZONE_OFFSET) +
                rightNow.get(Calendar.DST_OFFSET);
        // The remainder by 86400000 ms keeps values between 0 and 86399999, for example
        // 13:30:00.000 local time gives 48600000.
        long sinceMidnight = (rightNow.getTimeInMillis() + offset) %
                (24 * 60 * 60 * 1000);
        return String.valueOf(sinceMidnight);
    }

    /**
     * Opens the comment menu for the item captured at bind time: share its text, report it, or
     * block its author.
     */
    class CommentSettingsListener implements View.OnClickListener
    {
        private WitzViewHolder holder;
        private CommunityItem item;

        public CommentSettingsListener(WitzViewHolder holder, CommunityItem item)
        {
            this.holder = holder;
            this.item = item;
        }

        @Override
        public void onClick(View view)
        {
            PopupMenu popup = new PopupMenu(context, view);
            //inflating menu from xml resource
            popup.inflate(R.menu.comment_settings);
            //adding click listener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // The menu's own parameter is also named item, so the comment is reached
                    // through CommentSettingsListener.this.item.
                    switch (item.getItemId())
                    {
                        case R.id.settings_action_1:
                            // commentText must be non-null here, since toString is called on it.
                            shareText(CommentSettingsListener.this.item.commentText.toString());
                            break;
                        case R.id.settings_action_2:
                            showReportCommentDialog(CommentSettingsListener.this.item.commentId);
                            break;
                        case R.id.settings_action_3:
                            showBlockUserDialog(CommentSettingsListener.this.item.userCreatedId);
                            break;
                    }
                    return true;
                }
            });
            //displaying the popup
            popup.show();
        }
    }

    /**
     * Sends one new comment or reply and, when the reply contains the new comment's fields,
     * inserts that comment into the list.
     */
    class AddCommentTask extends AsyncWorker
    {
        JsonParser httpClient = new JsonParser();
        // list index and nesting depth for the new comment
        private String position = "1";
        /**
         * Filled in by submitComment from the request parameters and read back in
         * handleCommentResult to place and indent the new row; the defaults apply only if the
         * request fails before they are set.
         */
        private String depth = "0";

        @Override
        protected void onPreExecute() { }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The params array must hold Strings in the order built by showAddCommentDialog.
            return submitComment((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object object)
        {
            // A null object means the request failed or returned nothing; handleCommentResult
            // treats it as failure.
            handleCommentResult((JSONObject) object);
        }

        /**
         * Builds the form fields for the comment request and returns the server's JSON reply, or
         * null when the reply is null or any exception is thrown.
         */
        protected JSONObject submitComment(String... param_array)
        {
            try
            {
                String comment;
                String witz_id;
                String parent_comment_id;
                HashMap<String, String> pairs = new HashMap<String, String>();
                witz_id = param_array[4];
                comment = param_array[0];
                parent_comment_id = param_array[1];
                // Stored on the task rather than in a local so the result handler can use them
                // after the request returns.
                position = param_array[2];
                depth = param_array[3];
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                // Missing login data is sent as "novalue" rather than left out.
                String token = sharedPref.getString("community_token","novalue");
                String username  = sharedPref.getString("community_username","novalue");
                // Every request carries a fixed pk value plus the stored token and username; the
                // comment fields follow.
                pairs.put("pk", "<COMMENT_SERVER_KEY>");
                pairs.put("witz_id", witz_id);
                pairs.put("parent_comment_id", parent_comment_id);
                pairs.put("comment", comment);
                pairs.put("community_token", token);
                pairs.put("community_username", username);
                // Posts to the community server's add-comment script; the blocking call runs
                // inside doInBackground.
                JSONObject result_obj = httpClient.request("https://community.example/DeutscheWitze/php/mobile/community/add_comment.php", "POST", pairs);
                if (result_obj != null)
                {
                    Log.d("JSON result", result_obj.toString());
                    return result_obj;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Reads success and message, inserts the new comment if its four fields are present,
         * clears the task guard, and then shows a snackbar describing the outcome.
         */
        protected void handleCommentResult(JSONObject result_object)
        {
            int success = 0;  // success=1 message,success=0 error
            String message = "";

            if (result_object != null)
            {
                try {
                    // If success is missing, the JSONException skips reading message too, so both
                    // keep their defaults of 0 and "".
                    success = result_object.getInt("success");
                    message = result_object.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try
                {
                    // The comment row is built independently of success: whenever comment_id,
                    // comment_txt, comment_username and comment_user_created_id are all present it
                    // is inserted, and a missing key leaves the list unchanged.
                    CommunityItem item = new CommunityItem();
                    item.commentId = result_object.getString("comment_id");
                    item.commentText = result_object.getString("comment_txt");
                    item.commentUsername = result_object.getString("comment_username");
                    item.userCreatedId = result_object.getString("comment_user_created_id");
                    // The row has no witzId, so onBindViewHolder draws it as a comment indented by
                    // this depth.
                    item.depth = depth;

                    // Inserts at the index computed from the parent; with a top-level comment,
                    // position "1" puts it right after index 0.
                    items.add(Integer.parseInt(position),item);
                    // A full refresh rebinds every row, which also updates the positions captured
                    // by click listeners of rows after the insert.
                    notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Cleared before the snackbar so another comment can be sent even if showing the
            // message fails.
            addCommentTask = null;

            if(context != null)
            {
                // A success with an empty message shows nothing; a failure with an empty message,
                // as after a null reply, falls back to the no-connection text.
                if (success == 1) {
                    if (!message.equals("")) {
                        // The message is wrapped in a white font tag and rendered as HTML; the
                        // action button has an empty listener, so tapping it only dismisses the
                        // snackbar.
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">" + message + "</font>"), Snackbar.LENGTH_LONG).setAction(R.string.community_comment_txt_6, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).setActionTextColor(context.getResources().getColor(android.R.color.holo_red_light)).show();
                    }
                } else {
                    if (!message.equals("")) {
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">" + message + "</font>"), Snackbar.LENGTH_LONG).setAction(R.string.community_comment_txt_6, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).setActionTextColor(context.getResources().getColor(android.R.color.holo_red_light)).show();
                    } else {
                        Snackbar.make(rootView, Html.fromHtml("<font color=\"#ffffff\">" + context.getResources().getString(R.string.no_internet_conn) + "</font>"), Snackbar.LENGTH_LONG).setAction(R.string.community_comment_txt_6, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).setActionTextColor(context.getResources().getColor(android.R.color.holo_red_light)).show();
                    }
                }
            }
        }
    }

    /**
     * Sends a like toggle for one joke; the count on screen was already changed by the payload
     * bind before this task starts.
     */
    class LikeWitzTask extends AsyncWorker
    {
        JsonParser httpClient = new JsonParser();

        @Override
        protected void onPreExecute() { }

        @Override
        protected Object doInBackground(Object[] params) {
            // params holds only the witz id at index 0.
            return submitLike((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object object)
        {
            handleLikeResult((JSONObject) object);
        }

        /**
         * Returns the server's JSON reply, or null when the reply is null or any exception is
         * thrown.
         */
        protected JSONObject submitLike(String... param_array)
        {
            try
            {
                String witz_id;
                HashMap<String, String> pairs = new HashMap<String, String>();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                String token = sharedPref.getString("community_token","novalue");
                String username  = sharedPref.getString("community_username","novalue");

                String user_lang;

                // The device language, such as "de", is stored on the first request and reused
                // afterwards, so a later change of the system language is not sent.
                if(!sharedPref.contains("user_lang"))
                {
                    user_lang = Locale.getDefault().getLanguage();
                    SharedPreferences.Editor ed = sharedPref.edit();
                    ed.putString("user_lang", user_lang);
                    ed.apply();
                }
                else
                {
                    user_lang  = sharedPref.getString("user_lang","novalue");
                }

                witz_id = param_array[0];
                pairs.put("pk", "<LIKE_SERVER_KEY>");
                pairs.put("community_token", token);
                pairs.put("community_username", username);
                pairs.put("witz_id", witz_id);
                pairs.put("os_type", "android");
                pairs.put("user_lang", user_lang);
                // Posts to the like script; the server decides whether this counts as a like or an
                // unlike.
                JSONObject result_obj = httpClient.request("https://community.example/DeutscheWitze/php/mobile/community/like_witz.php", "POST", pairs);
                if (result_obj != null)
                {
                    return result_obj;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Reads success and message but shows nothing; its visible effect is clearing likeTask so
         * the next tap can send again.
         */
        protected void handleLikeResult(JSONObject result_object)
        {
            int success = 0;  // success=1 message,success=0 error
            String message = "";

            if (result_object != null)
            {
                try {
                    success = result_object.getInt("success");
                    message = result_object.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            likeTask = null;
        }
    }

    /**
     * Sends a report for a joke with the reason number chosen in the report dialog.
     */
    class ReportWitzTask extends AsyncWorker
    {
        JsonParser httpClient = new JsonParser();

        @Override
        protected void onPreExecute() { }

        @Override
        protected Object doInBackground(Object[] params) {
            // params holds the witz id at index 0 and the reason number at index 1.
            return submitReport((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object object) {
            handleReportResult((JSONObject) object);
        }

        /**
         * Returns the server's JSON reply, or null when the reply is null or any exception is
         * thrown.
         */
        protected JSONObject submitReport(String... param_array)
        {
            try
            {
                String witz_id;
                String report_type;
                HashMap<String, String> pairs = new HashMap<String, String>();

                String token;
                String username;
                String user_lang;

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                token = sharedPref.getString("community_token","novalue");
                username  = sharedPref.getString("community_username","novalue");

                if(!sharedPref.contains("user_lang"))
                {
                    user_lang = Locale.getDefault().getLanguage();
                    SharedPreferences.Editor ed = sharedPref.edit();
                    ed.putString("user_lang", user_lang);
                    ed.apply();
                }
                else
                {
                    user_lang  = sharedPref.getString("user_lang","novalue");
                }

                witz_id = param_array[0];
                // The reason is sent as the string "1" to "14" taken from the dialog button.
                report_type = param_array[1];
                pairs.put("pk", "<COMMUNITY_SERVER_KEY>");
                pairs.put("community_token", token);
                pairs.put("community_username", username);
                pairs.put("witz_id", witz_id);
                pairs.put("report_type", report_type);
                pairs.put("os_type", "android");
                pairs.put("user_lang", user_lang);
                JSONObject result_obj = httpClient.request("https://community.example/DeutscheWitze/php/mobile/community/add_report.php", "POST", pairs);
                if (result_obj != null)
                {
                    return result_obj;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Shows the server's message as a toast when the reply has both success and message; a
         * null reply or a missing key shows nothing, and the guard is cleared in every case.
         */
        protected void handleReportResult(JSONObject result_object)
        {
            int success = 0;  // success=1 message,success=0 error
            String message = "";

            if (result_object != null)
            {
                try {
                    success = result_object.getInt("success");
                    message = result_object.getString("message");
                    // Runs only after both keys were read, since a JSONException above skips this
                    // line.
                    Toast.makeText(context, "" + message, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            reportWitzTask = null;
        }
    }

    /**
     * Same flow as ReportWitzTask, but reports a comment by its comment id.
     */
    class ReportCommentTask extends AsyncWorker
    {
        JsonParser httpClient = new JsonParser();

        @Override
        protected void onPreExecute() { }

        @Override
        protected Object doInBackground(Object[] params) {
            // params holds the comment id at index 0 and the reason number at index 1.
            return submitReportComment((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object object) {
            handleReportCommentResult((JSONObject) object);
        }

        /**
         * Returns the server's JSON reply, or null when the reply is null or any exception is
         * thrown.
         */
        protected JSONObject submitReportComment(String... param_array)
        {
            try
            {
                String comment_id;
                String report_type;
                HashMap<String, String> pairs = new HashMap<String, String>();

                String token;
                String username;
                String user_lang;

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                token = sharedPref.getString("community_token","novalue");
                username  = sharedPref.getString("community_username","novalue");

                if(!sharedPref.contains("user_lang"))
                {
                    user_lang = Locale.getDefault().getLanguage();
                    SharedPreferences.Editor ed = sharedPref.edit();
                    ed.putString("user_lang", user_lang);
                    ed.apply();
                }
                else
                {
                    user_lang  = sharedPref.getString("user_lang","novalue");
                }

                comment_id = param_array[0];
                report_type = param_array[1];
                pairs.put("pk", "<COMMUNITY_SERVER_KEY>");
                pairs.put("community_token", token);
                pairs.put("community_username", username);
                pairs.put("comment_id", comment_id);
                pairs.put("report_type", report_type);
                pairs.put("os_type", "android");
                pairs.put("user_lang", user_lang);
                // Posts to the comment-report script with the same login and language fields as
                // the joke report.
                JSONObject result_obj = httpClient.request("https://community.example/DeutscheWitze/php/mobile/community/add_report_comment.php", "POST", pairs);
                if (result_obj != null)
                {
                    return result_obj;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Toasts the server's message when the reply has both keys, then clears reportCommentTask
         * so another report can be sent.
         */
        protected void handleReportCommentResult(JSONObject result_object)
        {
            int success = 0;  // success=1 message,success=0 error
            String message = "";

            if (result_object != null)
            {
                try {
                    success = result_object.getInt("success");
                    message = result_object.getString("message");
                    Toast.makeText(context, "" + message, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            reportCommentTask = null;
        }
    }

    /**
     * Asks the server to block one user; the screen has already navigated away in
     * showBlockUserDialog by the time this finishes.
     */
    class BlockUserTask extends AsyncWorker
    {
        JsonParser httpClient = new JsonParser();

        @Override
        protected void onPreExecute() { }

        @Override
        protected Object doInBackground(Object[] params) {
            // params holds the id of the user to block at index 0.
            return submitBlockUser((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object object) {
            handleBlockUserResult((JSONObject) object);
        }

        /**
         * Returns the server's JSON reply, or null when the reply is null or any exception is
         * thrown.
         */
        protected JSONObject submitBlockUser(String... param_array)
        {
            try
            {
                String user_to_block_id;
                HashMap<String, String> pairs = new HashMap<String, String>();

                String token;
                String username;
                String user_lang;

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                token = sharedPref.getString("community_token","novalue");
                username  = sharedPref.getString("community_username","novalue");

                if(!sharedPref.contains("user_lang"))
                {
                    user_lang = Locale.getDefault().getLanguage();
                    SharedPreferences.Editor ed = sharedPref.edit();
                    ed.putString("user_lang", user_lang);
                    ed.apply();
                }
                else
                {
                    user_lang  = sharedPref.getString("user_lang","novalue");
                }

                user_to_block_id = param_array[0];
                pairs.put("pk", "<COMMUNITY_SERVER_KEY>");
                pairs.put("community_token", token);
                pairs.put("community_username", username);
                // The blocked user is identified by the userCreatedId stored on the comment item.
                pairs.put("user_to_block_id", user_to_block_id);
                pairs.put("os_type", "android");
                pairs.put("user_lang", user_lang);
                JSONObject result_obj = httpClient.request("https://community.example/DeutscheWitze/php/mobile/community/block_user.php", "POST", pairs);
                if (result_obj != null)
                {
                    return result_obj;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Toasts the server's message when the reply has both keys and always clears
         * blockUserTask, so a failed request does not lock out later blocks.
         */
        protected void handleBlockUserResult(JSONObject result_object)
        {
            int success = 0;  // success=1 message,success=0 error
            String message = "";

            if (result_object != null)
            {
                try {
                    success = result_object.getInt("success");
                    message = result_object.getString("message");
                    Toast.makeText(context, "" + message, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            blockUserTask = null;
        }
    }
}
