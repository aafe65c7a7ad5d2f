/*
 * Runs on a background thread: posterizes the fragment's currentBitmap, stores the result back in
 * currentBitmap, then posts PosterizeEffectUiUpdater to the UI thread to show it.
 */
package com.brarizo.deutschewitzexxl;

import android.app.ProgressDialog;

class PosterizeEffectWorker implements Runnable {
    final PosterizeEffectListener posterizeEffectListener;
    final ProgressDialog progressDialog;
    PosterizeEffectWorker(PosterizeEffectListener pel, ProgressDialog pd) {
        this.posterizeEffectListener = pel;
        this.progressDialog = pd;
    }
    @Override
    public void run() {
        // With factor 64, each channel falls to one of 0, 63, 127, 191 or 255.
        posterizeEffectListener.effectsButtonListener.fragment.currentBitmap = ShareImageFragment.posterizeBitmap(posterizeEffectListener.effectsButtonListener.fragment.currentBitmap, 64);
        // Anpassung in einem UI-Thread vornehmen
        posterizeEffectListener.effectsButtonListener.fragment.getActivity().runOnUiThread(new PosterizeEffectUiUpdater(this));
    }
}
