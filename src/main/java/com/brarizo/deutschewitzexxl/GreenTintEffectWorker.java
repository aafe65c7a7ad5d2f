package com.brarizo.deutschewitzexxl;

import android.app.ProgressDialog;

/**
 * Runs off the UI thread. Keeps only the green channel of currentBitmap and zeroes red and blue.
 */
class GreenTintEffectWorker implements Runnable {
    final GreenTintEffectListener greenTintEffectListener;
    final ProgressDialog progressDialog;
    GreenTintEffectWorker(GreenTintEffectListener gel, ProgressDialog pd) {
        this.greenTintEffectListener = gel;
        this.progressDialog = pd;
    }
    @Override
    public void run() {
        greenTintEffectListener.adaptor.fragment.currentBitmap = ShareImageFragment.tintBitmap(greenTintEffectListener.adaptor.fragment.currentBitmap, 0.0, 1.0, 0.0);
        // Anpassung in einem UI-Thread vornehmen
        greenTintEffectListener.adaptor.fragment.getActivity().runOnUiThread(new GreenTintEffectUiUpdater(this));
    }
}
