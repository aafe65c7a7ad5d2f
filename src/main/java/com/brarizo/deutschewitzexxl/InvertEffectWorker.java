/*
 * Runs on a background thread: replaces the fragment's currentBitmap with its colour inverse,
 * where each channel c becomes 255 - c and alpha stays, then posts InvertEffectUiUpdater to the UI
 * thread to show it.
 */
package com.brarizo.deutschewitzexxl;

import android.app.ProgressDialog;

class InvertEffectWorker implements Runnable {
    final InvertEffectListener invertEffectListener;
    final ProgressDialog progressDialog;
    InvertEffectWorker(InvertEffectListener iel, ProgressDialog pd) {
        this.invertEffectListener = iel;
        this.progressDialog = pd;
    }
    @Override
    public void run() {
        invertEffectListener.effectsButtonListener.fragment.currentBitmap = ShareImageFragment.invertBitmap(invertEffectListener.effectsButtonListener.fragment.currentBitmap);
        // Anpassung in einem UI-Thread vornehmen
        invertEffectListener.effectsButtonListener.fragment.getActivity().runOnUiThread(new InvertEffectUiUpdater(this));
    }
}
