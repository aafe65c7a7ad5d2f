/*
 * Shows the user's chosen picture scaled to 512 pixels wide with the saved text laid over it, and
 * lets the user reset, rotate, apply effects to, save and share it. onCreate decodes the picture
 * from the path in the default preferences, onCreateView keeps the inflated layout, and onStart
 * scales the picture into the image view, adds the caption view once layout is measured and
 * attaches the button listeners. currentBitmap holds the edited image: the effect classes read it,
 * replace it off the UI thread and show the result, while reset restores it from originalBitmap.
 * Save and share render the image view, rotate it by rotationAngle, draw the caption on top and
 * write a JPEG.
 */
package com.brarizo.deutschewitzexxl;

import air.com.nwg.deutscheWitze.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.TypedValue;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.ui.CaptionTextView;
import app.ui.ConvolutionFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * A host context that does not implement OnFragmentInteractionListener makes onAttach throw
 * ClassCastException.
 */
public class ShareImageFragment extends Fragment {

    /**
     * Argument keys that onCreate reads into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private View rootView;
    /**
     * Full-size decoded picture, assigned only in onCreate; null when the saved path does not
     * decode, and reset always rescales from it.
     */
    private Bitmap originalBitmap;
    /**
     * Image the effects work on; package-private so the effect workers can read and replace it
     * from their threads. Null until the first onStart with a decodable picture.
     */
    Bitmap currentBitmap;
    /**
     * Degrees added up by the rotate button (90, 180, 270, 360, ...) and never wrapped; reset sets
     * it back to 0, and save and share rotate the rendered image by it.
     */
    float rotationAngle = 0;
    /**
     * Caption view added by the latest pre-draw pass; save and share draw this one over the image.
     */
    private CaptionTextView captionView;
    /**
     * Host seen as OnFragmentInteractionListener; set in onAttach, cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public ShareImageFragment() {
        // Required empty public constructor
    }

    /**
     * Copies the pixels of the given bitmap into a new ARGB_8888 bitmap.
     */
    private Bitmap copyPixels(Bitmap sourceBitmap) {

        // One int per pixel in ARGB form; a 512×384 bitmap needs 196,608 entries.
        int[] pixels = new int[sourceBitmap.getWidth() * sourceBitmap.getHeight()];
        sourceBitmap.getPixels(pixels, 0, sourceBitmap.getWidth(), 0, 0,
                sourceBitmap.getWidth(), sourceBitmap.getHeight());

        // ARGB_8888 is the 4-byte-per-pixel layout that matches the U8_4 element blurBitmap uses,
        // whatever config the source had.
        Bitmap bitmap = Bitmap.createBitmap(sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // The stride is the width, since the array has no padding between rows.
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
                bitmap.getHeight());

        return bitmap;
    }

    /**
     * MENU EFFECT: blurs the bitmap with RenderScript.
     */
    final Bitmap blurBitmap(Bitmap sourceBitmap, int radius) {

        // If the copy throws, the exception is printed and the source bitmap itself is blurred.
        try {
            sourceBitmap = copyPixels(sourceBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Bitmap input = sourceBitmap;

        // Same size as the input; the blur writes here, so the input is left unchanged.
        final Bitmap output = Bitmap.createBitmap(
                input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);

        // A new RenderScript context on each call, destroyed after the copy-out below, so nothing
        // is kept between calls.
        final RenderScript rs = RenderScript.create(getContext());
        // The allocations wrap the input and output bitmaps for the script.
        final Allocation inputAlloc = Allocation.createFromBitmap(rs, input);
        final Allocation outputAlloc = Allocation.createFromBitmap(rs, output);

        final ScriptIntrinsicBlur theIntrinsic =
                ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        theIntrinsic.setInput(inputAlloc);
        // ScriptIntrinsicBlur accepts radii above 0 up to 25; BlurEffectWorker passes 17.
        theIntrinsic.setRadius(radius);
        // Blurs the whole input allocation into outputAlloc.
        theIntrinsic.forEach(outputAlloc);
        // The result lives in the allocation until it is copied back into the output bitmap, so
        // this must come before rs.destroy().
        outputAlloc.copyTo(output);
        rs.destroy();

        return output;
    }

    /**
     * MENU EFFECT: reduces every colour channel to steps of the given factor.
     */
    public static Bitmap posterizeBitmap(Bitmap bmpSrc, int factor) {

        int pixel,a,r,g,b,R,G,B,factor_offset;
        int x,y;

        int bmpWidth = bmpSrc.getWidth();
        int bmpHeight = bmpSrc.getHeight();

        // Create output bitmap
        Bitmap bmpRetn = Bitmap.createBitmap(bmpWidth, bmpHeight, bmpSrc.getConfig());

        // Adding half a step first rounds to the nearest multiple of factor rather than down; with
        // factor 64 the offset is 32.
        factor_offset = (factor/2);

        // Reads and writes one pixel at a time with getPixel and setPixel; the output keeps the
        // source's config and size.
        for(x=0; x<bmpWidth; x++)
        {
            for(y=0; y<bmpHeight; y++)
            {
                pixel = bmpSrc.getPixel(x,y);
                a = Color.alpha(pixel);
                r = Color.red(pixel);
                g = Color.green(pixel);
                b = Color.blue(pixel);

                // Rounds to a multiple of factor, then takes 1 off so the top step lands on 255.
                // With factor 64: red 100 gives 132, 132 - 4 = 128, minus 1 = 127; red 255 gives
                // 287, then 256, then 255; red 20 gives 52, then 0, then -1.
                R = (r + factor_offset);
                // factor must not be 0, or this modulo throws ArithmeticException.
                R -= R % factor;
                R -= 1;
                // Clamps the -1 that the lowest step produces back to 0.
                if(R<0) R = 0;

                // Green and blue go through the same steps as red.
                G = (g + factor_offset);
                G -= G % factor;
                G -= 1;
                if(G<0) G = 0;

                B = (b + factor_offset);
                B -= B % factor;
                B -= 1;
                if(B<0) B = 0;

                // Alpha is copied unchanged.
                pixel = Color.argb(a,R,G,B);

                bmpRetn.setPixel(x,y,pixel);

            }
        }

        return bmpRetn;
    }

    /**
     * MENU EFFECT: multiplies each colour channel with its factor.
     */
    public static Bitmap tintBitmap(Bitmap bmpSrc, double fltRed, double fltGrn, double fltBlu)
    {

        int pixel,r,g,b,a,R,G,B;
        int x,y;

        int bmpWidth = bmpSrc.getWidth();
        int bmpHeight = bmpSrc.getHeight();

        // Create output bitmap
        Bitmap bmpRetn = Bitmap.createBitmap(bmpWidth, bmpHeight, bmpSrc.getConfig());

        // Same per-pixel getPixel and setPixel walk as posterizeBitmap, into a new bitmap of the
        // same size and config.
        for(x=0; x<bmpWidth; x++)
        {
            for(y=0; y<bmpHeight; y++)
            {
                pixel = bmpSrc.getPixel(x,y);
                a = Color.alpha(pixel);
                r = Color.red(pixel);
                g = Color.green(pixel);
                b = Color.blue(pixel);

                // The (int) cast truncates: red 201 × 0.5 would give 100. The callers pass only
                // 0.0 or 1.0, so each channel is either cleared or kept and stays within 0 to 255.
                R = (int) (r * fltRed);

                G = (int) (g * fltGrn);

                B = (int) (b * fltBlu);

                // Alpha is kept.
                pixel = Color.argb(a,R,G,B);

                bmpRetn.setPixel(x,y,pixel);

            }
        }

        return bmpRetn;

    }

    /**
     * MENU EFFECT: converts the bitmap to grey.
     */
    public static Bitmap grayscaleBitmap(Bitmap bmpSrc)
    {
        int pixel,a,r,g,b,grey;
        int x,y;

        // Define grayscale factors for human eye
        double greyR = 0.299;
        // The three weights add up to 1, so the grey value stays within 0 to 255.
        double greyG = 0.587;
        double greyB = 0.114;

        int bmpWidth = bmpSrc.getWidth();
        int bmpHeight = bmpSrc.getHeight();

        // Create output bitmap
        Bitmap bmpRetn = Bitmap.createBitmap(bmpSrc.getWidth(), bmpSrc.getHeight(), bmpSrc.getConfig());

        for(x=0; x<bmpWidth; x++)
        {
            for(y=0; y<bmpHeight; y++)
            {
                pixel = bmpSrc.getPixel(x,y);
                a = Color.alpha(pixel);
                r = Color.red(pixel);
                g = Color.green(pixel);
                b = Color.blue(pixel);

                // Weighted sum, truncated: red 100, green 150, blue 200 gives 29.9 + 88.05 + 22.8
                // = 140.75, so 140.
                grey = (int) ((greyR * r) + (greyG * g) + (greyB * b));
                // The same value goes into all three channels; alpha is kept.
                pixel = Color.argb(a,grey,grey,grey);

                bmpRetn.setPixel(x,y,pixel);

            }
        }

        return bmpRetn;
    }

    /**
     * MENU EFFECT: inverts the colours of the bitmap.
     */
    public static Bitmap invertBitmap(Bitmap bmpSrc)
    {
        int pixel,r,g,b,a;
        int x,y;

        int bmpHeight = bmpSrc.getHeight();
        int bmpWidth = bmpSrc.getWidth();

        Bitmap bmpRetn = Bitmap.createBitmap(bmpSrc.getWidth(), bmpSrc.getHeight(), bmpSrc.getConfig());
        // Rows outer, columns inner; each pixel is handled on its own, so the order does not
        // change the result.
        for(y=0; y<bmpHeight; y++)
        {
            for(x=0; x<bmpWidth; x++)
            {
                pixel = bmpSrc.getPixel(x,y);
                a = Color.alpha(pixel);
                r = Color.red(pixel);
                g = Color.green(pixel);
                b = Color.blue(pixel);

                // Each channel c becomes 255 - c: 10 becomes 245 and 255 becomes 0, so applying
                // the effect twice gives back the original colours.
                r = 255-r;
                g = 255-g;
                b = 255-b;

                pixel = Color.argb(a,r,g,b);

                bmpRetn.setPixel(x,y,pixel);

            }
        }

        return bmpRetn;

    }

    /**
     * MENU EFFECT: embosses the bitmap with a convolution kernel.
     */
    public static Bitmap embossBitmap(Bitmap bmpSrc)
    {
        // Define 3x3 emboss kernel
        ConvolutionFilter convFilter = new ConvolutionFilter(3);

        // Set all values of kernel to 0
        convFilter.fillKernel(0);

        // Set extremities to -2 and +2
        convFilter.kernel[0][0] = -2.0;
        // With -2 at the top-left and 2 at the centre, the kernel's entries sum to 0; the other
        // seven entries stay 0 from fillKernel.
        convFilter.kernel[1][1] = 2.0;

        // Set normalisation factor
        convFilter.divisor = 1.0;

        // Set colour offset for display
        convFilter.offset = 95;

        // The kernel, divisor 1.0 and offset 95 reach applyFilter together inside convFilter.
        return ConvolutionFilter.applyFilter(bmpSrc, convFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference set in onAttach.
        mListener = null;
    }

    @Override
    public void onStart() {
        // Runs on every start, not only the first, so each start adds its own pre-draw listener
        // and sets the button listeners again.
        super.onStart();

        // rootView must already be set by onCreateView.
        final ImageView imageView = rootView.findViewById(R.id.img_view_share_img);

        // Without a decoded picture the method returns before the caption and any button listener
        // are set up, so the buttons do nothing.
        if(originalBitmap == null) {
            return;
        }

        // Only on a start with no edited image yet; later starts keep currentBitmap and the image
        // view as they are.
        if(currentBitmap == null) {

            // Scale image and set drawable
            int maximumWidth = 512;
            // The ratio scales the height so the aspect stays: 1024×768 gives 0.5 and height 384,
            // and a 256-wide picture is enlarged with ratio 2.
            double downsamplingRatio = (double) maximumWidth / (double) originalBitmap.getWidth();
            int newHeight = (int) (downsamplingRatio * originalBitmap.getHeight());

            // Scale Bitmap and show in IMAGE VIEW
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, maximumWidth, newHeight, true);
            imageView.setImageBitmap(scaledBitmap);
        }

        // Text aus PREFERENCES holen
        SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key falls back to the literal text "default", which is then shown as the
        // caption.
        String share_text = share.getString("spruch_to_share_img", "default");

        if(currentBitmap == null) {
            // setImageBitmap wrapped the scaled bitmap in a BitmapDrawable, so the cast holds and
            // currentBitmap becomes that scaled bitmap.
            currentBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        }

        /*
        Wenn das Bild vom Bitmap erstellt wurde wird der Text dynamisch hinzugefügt
         */
        ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
        // The caption's size comes from the image view's measured size, which is known only once
        // layout has run, so the caption is built in a pre-draw callback rather than here.
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                // Bild Measure Höhe
                int viewHeight = imageView.getMeasuredHeight();

                // Bild Measure Breite
                int viewWidth = imageView.getMeasuredWidth();

                // Padding
                Resources r = getResources();
                // 30 dp in pixels: at density 2.0 this is 60.
                float pixel = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics()));

                // Dynamisches Layout für Text erstellen, da Bild vom Preference
                ((ViewGroup) rootView.findViewById(R.id.viewgr)).removeView(captionView);
                captionView = new CaptionTextView(getContext());
                captionView.setGravity(Gravity.CENTER);
                captionView.setMaxLines(7);
                // The text size is set from the view height converted as sp; setMaxLines(7) and
                // the end ellipsis below cap how much text is shown.
                captionView.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, viewHeight, getResources().getDisplayMetrics()));
                captionView.setEllipsize(TextUtils.TruncateAt.END);
                captionView.setEnableSizeCache(false);

                // Text Layout Height und Width
                captionView.setLayoutParams(new ViewGroup.LayoutParams(viewWidth, viewHeight));

                // Text Layout Padding
                captionView.setPadding(Math.round(pixel), Math.round(pixel), Math.round(pixel), Math.round(pixel));

                // Text Layout Font
                captionView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

                // Text Layout Shadow
                float radius = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics()));
                // 5 dp in pixels, capped at 25: density 3.0 gives 15, while density 6.0 would give
                // 30 and is cut to 25.
                if(radius > 25) { radius = 25; }
                // White shadow centred under the text, with no offset.
                captionView.setShadowLayer(radius, 0, 0, Color.WHITE);

                // Text Layout Text setzen
                captionView.setText(share_text);

                // Hinzufügen
                ViewGroup viewgr = rootView.findViewById(R.id.viewgr);
                // Each start adds one listener, whose caption view replaces the one an earlier
                // start added; captionView then points to this newest one.
                viewgr.addView(captionView);

                // Removing itself makes the callback run only once per start; returning true lets
                // that frame draw.
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                return true;

            }
        });

        // OnClickListener für Zurücksetzen Button
        final ImageButton button = rootView.findViewById(R.id.reset_img);
        // originalBitmap is non-null here, since this listener is only attached after the early
        // return in onStart.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Animiere das klicken des Buttons
                Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
                button.startAnimation(rotate);

                // Scale image and set drawable
                int maximumWidth = 512;
                double downsamplingRatio = (double)maximumWidth / (double)originalBitmap.getWidth();
                int newHeight = (int)(downsamplingRatio * originalBitmap.getHeight());

                // Scale Bitmap and show in CHOOSED IMAGE VIEW
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, maximumWidth, newHeight, true);

                imageView.setImageBitmap(scaledBitmap);
                // Animates the view back to 0 degrees, matching the reset of rotationAngle below.
                imageView.animate().
                        rotation(0)
                        .start();
                rotationAngle = 0;

                // Ändere momentanes Bild
                currentBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();

            }
        });

        // OnClickListener für ROTATE Button
        final ImageButton rotate_img_btn = (ImageButton) rootView.findViewById(R.id.rotate_img_btn);
        rotate_img_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Adds 90 on each tap without wrapping; the view animates to that absolute angle,
                // for example 90, 180, 270, 360.
                rotationAngle += 90;

                // Rotiere das Bild um 90 Grad
                imageView.animate()
                        .rotation(rotationAngle)
                        .start();

            }
        });

        // OnClickListeren für SAVE Button
        final ImageButton save_img_btn = (ImageButton) rootView.findViewById(R.id.save_img_btn);
        // Renders what the image view shows, rotates it, draws the caption over it and writes the
        // result as a JPEG in a WitzeXXL folder.
        save_img_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The drawing cache holds the view's own content without the rotation applied to
                // the view, so the matrix below rotates it; it holds no caption either, since that
                // is a separate view.
                imageView.setDrawingCacheEnabled(true);
                imageView.buildDrawingCache(true);
                Bitmap bitmapWithoutCaption = imageView.getDrawingCache(true);

                //create a duplicate bitmap of immutable bitmap for modifications
                bitmapWithoutCaption = Bitmap.createScaledBitmap(bitmapWithoutCaption.copy(Bitmap.Config.ARGB_8888, true), bitmapWithoutCaption.getWidth(), bitmapWithoutCaption.getHeight(), true);

                //create a new matrix for the rotation
                Matrix matrix = new Matrix();
                // An angle of 450 rotates the same as 90.
                matrix.postRotate(rotationAngle);

                // Create a new bitmap based on the transformation matrix and the sourcebitmap
                Bitmap bitmap = Bitmap.createBitmap(bitmapWithoutCaption, 0, 0, bitmapWithoutCaption.getWidth(), bitmapWithoutCaption.getHeight(), matrix, true);

                //create a canvas
                Canvas canvas = new Canvas(bitmap);

                //textview draw over canvas on the bitmap
                captionView.draw(canvas);

                // Create an OutputStream to write the bitmap in a compressed format
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bs);


                // Create an OutputStream to write the bitmap in a compressed format
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // This quality-100 JPEG is the one written to the file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                // Create directory and file
                String fileName = "spruch_" + timeStamp() + ".jpg";

                File newFolder;
                // Folder by API level: 33 and up uses Download/WitzeXXL on the primary storage
                // volume, 30 to 32 uses the public Pictures/WitzeXXL, and older versions use
                // WitzeXXL at the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    StorageManager mStorageManager = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
                    StorageVolume mStorageVolume = mStorageManager.getPrimaryStorageVolume();
                    newFolder = new File(String.format("%1s/%2s/%3s", mStorageVolume.getDirectory().getAbsolutePath(), Environment.DIRECTORY_DOWNLOADS, "WitzeXXL"));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        newFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                    } else {
                        newFolder = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                    }
                }

                // Only when the folder is absent: its path is built again by the same rules and
                // created along with any missing parents.
                if(!newFolder.exists()){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        StorageManager mStorageManager = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
                        StorageVolume mStorageVolume = mStorageManager.getPrimaryStorageVolume();
                        newFolder = new File(String.format("%1s/%2s/%3s", mStorageVolume.getDirectory().getAbsolutePath(), Environment.DIRECTORY_DOWNLOADS, "WitzeXXL"));
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            newFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                        } else {
                            newFolder = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                        }
                    }
                    // If mkdirs fails, writing the file below throws IOException, which is caught
                    // and told to the user.
                    newFolder.mkdirs();
                }

                File file;
                // The same folder rules plus the file name, for example spruch_45296789.jpg.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    StorageManager mStorageManager = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
                    StorageVolume mStorageVolume = mStorageManager.getPrimaryStorageVolume();
                    file = new File(String.format("%1s/%2s/%3s", mStorageVolume.getDirectory().getAbsolutePath(), Environment.DIRECTORY_DOWNLOADS, "WitzeXXL") + File.separator + fileName);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WitzeXXL" + File.separator + fileName);
                    } else {
                        file = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL" + File.separator + fileName);
                    }
                }
                try {
                    // createNewFile returns false for an existing file; the stream below then
                    // overwrites it.
                    file.createNewFile();
                    // try-with-resources closes the stream even when write throws.
                    try (FileOutputStream fo = new FileOutputStream(file)) {
                        fo.write(bytes.toByteArray());
                    }
                    Toast save_success_toast = Toast.makeText(getContext(), getString(R.string.save_success_txt), Toast.LENGTH_LONG);
                    // Centring the message is tried only below API 30, where a text toast still
                    // has a view to look into; the null check covers a layout without that message
                    // view.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        TextView textView = save_success_toast.getView().findViewById(android.R.id.message);
                        if (textView != null) {
                            textView.setGravity(Gravity.CENTER);
                        }
                    }
                    save_success_toast.show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.too_busy_problem), Toast.LENGTH_LONG).show();
                }

                // Reached both after success and after a caught IOException.
                imageView.setDrawingCacheEnabled(false);
            }
        });

        // OnClickListener für SHARE Button
        final ImageButton share_btn = rootView.findViewById(R.id.share_img_btn);
        // Builds the same captioned, rotated JPEG as the save button, writes it to the same
        // folder, then offers it to other apps with ACTION_SEND.
        share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same rendering steps as the save button: the drawing cache lacks the view's
                // rotation and the caption, so both are added below.
                imageView.setDrawingCacheEnabled(true);
                imageView.buildDrawingCache(true);
                Bitmap bitmapWithoutCaption = imageView.getDrawingCache(true);

                //create a duplicate bitmap of immutable bitmap for modifications
                bitmapWithoutCaption = Bitmap.createScaledBitmap(
                        bitmapWithoutCaption.copy(Bitmap.Config.ARGB_8888, true),
                        bitmapWithoutCaption.getWidth(),
                        bitmapWithoutCaption.getHeight(),
                        true);

                //create a new matrix for the rotation
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);

                // Create a new bitmap based on the transformation matrix and the sourcebitmap
                Bitmap bitmap = Bitmap.createBitmap(
                        bitmapWithoutCaption,
                        0,
                        0,
                        bitmapWithoutCaption.getWidth(),
                        bitmapWithoutCaption.getHeight(),
                        matrix,
                        true
                );

                //create a canvas
                Canvas canvas = new Canvas(bitmap);

                //textview draw over canvas on the bitmap
                captionView.draw(canvas);

                // The type tells receiving apps the stream is a JPEG.
                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");

                // Create an OutputStream to write the bitmap in a compressed format
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bs);

                // Create an OutputStream to write the bitmap in a compressed format
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The quality-100 JPEG is the one written and shared.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                // Create directory and file
                String fileName = "spruch_" + timeStamp() + ".jpg";

                File newFolder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    StorageManager mStorageManager = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
                    StorageVolume mStorageVolume = mStorageManager.getPrimaryStorageVolume();
                    newFolder = new File(String.format("%1s/%2s/%3s", mStorageVolume.getDirectory().getAbsolutePath(), Environment.DIRECTORY_DOWNLOADS, "WitzeXXL"));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        newFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                    } else {
                        newFolder = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                    }
                }

                // Same folder rules and creation as in the save button.
                if(!newFolder.exists()){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        StorageManager mStorageManager = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
                        StorageVolume mStorageVolume = mStorageManager.getPrimaryStorageVolume();
                        newFolder = new File(String.format("%1s/%2s/%3s", mStorageVolume.getDirectory().getAbsolutePath(), Environment.DIRECTORY_DOWNLOADS, "WitzeXXL"));
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            newFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WitzeXXL");
                        } else {
                            newFolder = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL");
                        }
                    }
                    newFolder.mkdirs();
                }

                File file;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    StorageManager mStorageManager = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
                    StorageVolume mStorageVolume = mStorageManager.getPrimaryStorageVolume();
                    file = new File(String.format("%1s/%2s/%3s", mStorageVolume.getDirectory().getAbsolutePath(), Environment.DIRECTORY_DOWNLOADS, "WitzeXXL") + File.separator + fileName);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WitzeXXL" + File.separator + fileName);
                    } else {
                        file = new File(Environment.getExternalStorageDirectory() + "/WitzeXXL" + File.separator + fileName);
                    }
                }
                // A failed write is told to the user, and nothing is shared.
                try {
                    file.createNewFile();
                    try (FileOutputStream fo = new FileOutputStream(file)) {
                        fo.write(bytes.toByteArray());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.too_busy_problem), Toast.LENGTH_LONG).show();
                    // The return skips the line at the end, so the drawing cache is turned off
                    // here.
                    imageView.setDrawingCacheEnabled(false);
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file));
                } else {
                    // Below API 24 the file was written under the external storage root, since
                    // that is also below API 30, so this file URI names the same file.
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/WitzeXXL" + File.separator + fileName));
                }

                // The chooser lets the user pick the receiving app on each share.
                startActivity(Intent.createChooser(share, "Share Image"));

                // Only reached after a successful write.
                imageView.setDrawingCacheEnabled(false);
            }
        });

        final ImageButton effects_btn = (ImageButton) rootView.findViewById(R.id.effects_btn);
        // Effects read and replace currentBitmap and show their results in this image view.
        effects_btn.setOnClickListener(new EffectsButtonListener(this, imageView));

    }
    /**
     * Den Zeitstempel für den Dateinamen machen
     */
    public String timeStamp() {
        Calendar mCalendar = Calendar.getInstance();
        // Adding the zone offset and the daylight-saving offset turns UTC milliseconds into local
        // ones.
        long mGMTOffset = mCalendar.get(Calendar.ZONE_OFFSET) + mCalendar.get(Calendar.DST_OFFSET);
        // Modulo one day (86,400,000 ms) leaves the milliseconds since local midnight, from 0 to
        // 86,399,999: 12:34:56.789 gives 45296789.
        long mTimeStamp = (mCalendar.getTimeInMillis() + mGMTOffset)%(1000*60*60*24);
        return String.valueOf(mTimeStamp);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes a host without OnFragmentInteractionListener fail at once, with a message
        // naming the context.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them mParam1 and mParam2 stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Get saved current media and load with options
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key falls back to "default", which decodes to null and makes onStart return early.
        String imgPath = prefs.getString("PREF_IMG_PATH", "default");
        // Any path that does not decode, not only the fallback, leaves originalBitmap null.
        originalBitmap = BitmapFactory.decodeFile(imgPath);

        // Needed so that onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        try {

            // The search items are hidden only when the search item exists; an exception in this
            // block is printed and stops the hiding.
            if (menu.findItem(R.id.action_search) != null) {

                // Suche Icon deaktivieren
                MenuItem item = menu.findItem(R.id.action_search);
                MenuItem item2 = menu.findItem(R.id.action_search_category);
                item.setVisible(false);
                item2.setVisible(false);

            }

        } catch(Exception e) {

            e.printStackTrace();

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because onStart and the click listeners look up views through it.
        rootView = inflater.inflate(R.layout.fragment_menu_share_img, container, false);
        return rootView;
    }

    /**
     * Empty: a host only has to declare it to pass the check in onAttach.
     */
    public interface OnFragmentInteractionListener {
    }
}
