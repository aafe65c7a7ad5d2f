package com.brarizo.deutschewitzexxl;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

class BlurEffectWorker implements Runnable {
    final BlurEffectListener blurEffectListener;
    final ProgressDialog progressDialog;
    BlurEffectWorker(BlurEffectListener bel, ProgressDialog pd) {
        this.blurEffectListener = bel;
        this.progressDialog = pd;
    }
    @Override
    public void run() {
        // The blur uses radius 17, the last entry. The result replaces currentBitmap, so later
        // effects start from the blurred image.
        int[] blurValues = {25,23,21,19,17};
        Bitmap bitmap = blurEffectListener.effectsButtonListener.fragment.blurBitmap(blurEffectListener.effectsButtonListener.fragment.currentBitmap, blurValues[4]);
        blurEffectListener.effectsButtonListener.fragment.currentBitmap = bitmap;
        // Anpassung in einem UI-Thread vornehmen
        blurEffectListener.effectsButtonListener.fragment.getActivity().runOnUiThread(new BlurEffectUiUpdater(this, bitmap));
    }
}
