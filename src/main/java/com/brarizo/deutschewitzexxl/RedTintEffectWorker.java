/*
 * Runs on a background thread: tints the fragment's currentBitmap red, stores the result back in
 * currentBitmap, then posts RedTintEffectUiUpdater to the UI thread to show it.
 */
package com.brarizo.deutschewitzexxl;

import android.app.ProgressDialog;

class RedTintEffectWorker implements Runnable {
    final RedTintEffectListener redTintEffectListener;
    final ProgressDialog progressDialog;
    RedTintEffectWorker(RedTintEffectListener rel, ProgressDialog pd) {
        this.redTintEffectListener = rel;
        this.progressDialog = pd;
    }
    @Override
    public void run() {
        // Factors 1, 0, 0: red 200, green 100, blue 50 becomes 200, 0, 0.
        redTintEffectListener.effectsButtonListener.fragment.currentBitmap = ShareImageFragment.tintBitmap(redTintEffectListener.effectsButtonListener.fragment.currentBitmap, 1.0, 0.0, 0.0);
        // Anpassung in einem UI-Thread vornehmen
        redTintEffectListener.effectsButtonListener.fragment.getActivity().runOnUiThread(new RedTintEffectUiUpdater(this));
    }
}
