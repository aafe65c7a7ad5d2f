/*
 * Runs on the UI thread after InvertEffectWorker: shows the inverted currentBitmap in the image
 * view, then closes the progress window.
 */
package com.brarizo.deutschewitzexxl;

class InvertEffectUiUpdater implements Runnable {
    final InvertEffectWorker invertEffectWorker;
    InvertEffectUiUpdater(InvertEffectWorker iew) {
        this.invertEffectWorker = iew;
    }
    @Override
    public void run() {
        // Set Image Bitmap to current media
        invertEffectWorker.invertEffectListener.effectsButtonListener.imageView.setImageBitmap(invertEffectWorker.invertEffectListener.effectsButtonListener.fragment.currentBitmap);
        invertEffectWorker.progressDialog.dismiss();
    }
}
