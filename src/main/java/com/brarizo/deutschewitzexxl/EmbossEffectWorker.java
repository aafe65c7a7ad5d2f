/*
 * Runs on a background thread: embosses the fragment's currentBitmap with
 * ShareImageFragment.embossBitmap, stores the result back in currentBitmap, then posts
 * EmbossEffectUiUpdater to the UI thread to show it and close the progress window.
 */
package com.brarizo.deutschewitzexxl;

import android.app.ProgressDialog;

class EmbossEffectWorker implements Runnable {
    final EmbossEffectListener embossEffectListener;
    final ProgressDialog progressDialog;
    EmbossEffectWorker(EmbossEffectListener eel, ProgressDialog pd) {
        this.embossEffectListener = eel;
        this.progressDialog = pd;
    }
    @Override
    public void run() {
        embossEffectListener.effectsButtonListener.fragment.currentBitmap = ShareImageFragment.embossBitmap(embossEffectListener.effectsButtonListener.fragment.currentBitmap);
        // Anpassung in einem UI-Thread vornehmen
        embossEffectListener.effectsButtonListener.fragment.getActivity().runOnUiThread(new EmbossEffectUiUpdater(this));
    }
}
