/*
 * Runs on a background thread: tints the fragment's currentBitmap green, stores the result back in
 * currentBitmap, then posts GreenTintEffectUiUpdater to the UI thread to show it.
 */
package com.brarizo.deutschewitzexxl;

import android.app.ProgressDialog;

class GreenTintEffectWorker implements Runnable {
    final GreenTintEffectListener greenTintEffectListener;
    final ProgressDialog progressDialog;
    GreenTintEffectWorker(GreenTintEffectListener gel, ProgressDialog pd) {
        this.greenTintEffectListener = gel;
        this.progressDialog = pd;
    }
    @Override
    public void run() {
        // Factors 0, 1, 0: red 200, green 100, blue 50 becomes 0, 100, 0.
        greenTintEffectListener.effectsButtonListener.fragment.currentBitmap = ShareImageFragment.tintBitmap(greenTintEffectListener.effectsButtonListener.fragment.currentBitmap, 0.0, 1.0, 0.0);
        // Anpassung in einem UI-Thread vornehmen
        greenTintEffectListener.effectsButtonListener.fragment.getActivity().runOnUiThread(new GreenTintEffectUiUpdater(this));
    }
}
