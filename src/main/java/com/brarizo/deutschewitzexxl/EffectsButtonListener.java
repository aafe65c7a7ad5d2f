/*
 * Opens the effects dialog when the effects button is tapped and wires each of its eight entries
 * to a listener that applies one image effect. Every effect listener gets this object and the same
 * dialog, so it can reach the fragment and the image view and dismiss the dialog before its work
 * starts. The fragment's currentBitmap is the shared state: each effect reads it and writes its
 * result back, so effects stack in the order they are chosen.
 */
package com.brarizo.deutschewitzexxl;

import air.com.nwg.deutscheWitze.R;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

class EffectsButtonListener implements View.OnClickListener {
    final ImageView imageView;
    final ShareImageFragment fragment;

    EffectsButtonListener(ShareImageFragment sif, ImageView iv) {
        this.fragment = sif;
        this.imageView = iv;
    }

    /**
     * Each tap builds a new dialog with fresh listeners.
     */
    @Override
    public void onClick(View v) {
        // Creating dialog box
        final Dialog dialog = new Dialog(fragment.getContext());
        // Set view
        dialog.setContentView(R.layout.img_effects_dialog);
        dialog.setTitle("Effekte");
        // Cancel button
        Button cancel_button = dialog.findViewById(R.id.dialogImgEffectsButtonOK);
        // The OK button only closes the dialog and leaves the image unchanged.
        cancel_button.setOnClickListener(new EffectsDismissListener(dialog));
        // Show dialog
        dialog.show();
        // Grayscale
        LinearLayout effect1 = dialog.findViewById(R.id.imgEffect1);
        effect1.setOnClickListener(new GrayscaleEffectListener(this, dialog));
        // Invert
        LinearLayout effect2 = dialog.findViewById(R.id.imgEffect2);
        effect2.setOnClickListener(new InvertEffectListener(this, dialog));
        // Red Tint
        LinearLayout effect3 = dialog.findViewById(R.id.imgEffect3);
        effect3.setOnClickListener(new RedTintEffectListener(this, dialog));
        // Green Tint
        LinearLayout effect4 = dialog.findViewById(R.id.imgEffect4);
        effect4.setOnClickListener(new GreenTintEffectListener(this, dialog));
        // Blue Tint
        LinearLayout effect5 = dialog.findViewById(R.id.imgEffect5);
        effect5.setOnClickListener(new BlueTintEffectListener(this, dialog));
        // Posterize
        LinearLayout effect6 = dialog.findViewById(R.id.imgEffect6);
        effect6.setOnClickListener(new PosterizeEffectListener(this, dialog));
        // Blur
        LinearLayout effect7 = dialog.findViewById(R.id.imgEffect7);
        effect7.setOnClickListener(new BlurEffectListener(this, dialog));
        // Emboss
        LinearLayout effect8 = dialog.findViewById(R.id.imgEffect8);
        effect8.setOnClickListener(new EmbossEffectListener(this, dialog));
    }
}
