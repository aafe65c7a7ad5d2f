package com.brarizo.deutschewitzexxl;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

class BlurEffectWorker implements Runnable {
    final BlurEffectListener blurEffectListener;
    final ProgressDialog progressDialog;
    BlurEffectWorker(BlurEffectListener bel, ProgressDialog pd) {
        this.blurEffectListener = bel;
        this.progressDialog = pd;
    }
    @Override
    public void run() {
        // The blur uses radius 17, the last entry. The result is only handed on for display, so
        // currentBitmap stays unblurred and later effects start from it.
        int[] blurValues = {25,23,21,19,17};
        BitmapDrawable imgV = (BitmapDrawable) blurEffectListener.effectsButtonListener.imageView.getDrawable();
        Bitmap bitmap = blurEffectListener.effectsButtonListener.fragment.blurBitmap(blurEffectListener.effectsButtonListener.fragment.currentBitmap, blurValues[4]);
        // Anpassung in einem UI-Thread vornehmen
        blurEffectListener.effectsButtonListener.fragment.o().runOnUiThread(new BlurEffectUiUpdater(this, bitmap));
    }
}
