package com.brarizo.deutschewitzexxl;

import android.app.ProgressDialog;

/**
 * Runs off the UI thread. Replaces currentBitmap with a grey copy, so grey applies on top of
 * earlier effects.
 */
class GrayscaleEffectWorker implements Runnable {
    final GrayscaleEffectListener grayscaleEffectListener;
    final ProgressDialog progressDialog;
    GrayscaleEffectWorker(GrayscaleEffectListener gel, ProgressDialog pd) {
        this.grayscaleEffectListener = gel;
        this.progressDialog = pd;
    }
    @Override
    public void run() {
        // Einen Bitmap erstellen, der das Bitmap, das gerade auf dem Bild angezeigt wird, in graue tönt
        grayscaleEffectListener.effectsButtonListener.fragment.currentBitmap = ShareImageFragment.grayscaleBitmap(grayscaleEffectListener.effectsButtonListener.fragment.currentBitmap);
        // Anpassung in einem UI-Thread vornehmen
        grayscaleEffectListener.effectsButtonListener.fragment.getActivity().runOnUiThread(new GrayscaleEffectUiUpdater(this));
    }
}
