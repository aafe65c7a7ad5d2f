/*
 * Runs on a background thread: tints the fragment's currentBitmap blue, stores the result back in
 * currentBitmap, then posts BlueTintEffectUiUpdater to the UI thread to show it.
 */
package com.brarizo.deutschewitzexxl;

import android.app.ProgressDialog;

class BlueTintEffectWorker implements Runnable {
    final BlueTintEffectListener blueTintEffectListener;
    final ProgressDialog progressDialog;
    BlueTintEffectWorker(BlueTintEffectListener bel, ProgressDialog pd) {
        this.blueTintEffectListener = bel;
        this.progressDialog = pd;
    }
    @Override
    public void run() {
        // Factors 0, 0, 1: red 200, green 100, blue 50 becomes 0, 0, 50.
        blueTintEffectListener.effectsButtonListener.fragment.currentBitmap = ShareImageFragment.tintBitmap(blueTintEffectListener.effectsButtonListener.fragment.currentBitmap, 0.0, 0.0, 1.0);
        // Anpassung in einem UI-Thread vornehmen
        blueTintEffectListener.effectsButtonListener.fragment.getActivity().runOnUiThread(new BlueTintEffectUiUpdater(this));
    }
}
