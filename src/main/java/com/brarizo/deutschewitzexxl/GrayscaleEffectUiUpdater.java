/*
 * Runs on the UI thread after GrayscaleEffectWorker has stored the grey image in currentBitmap:
 * shows it in the image view, then closes the progress window.
 */
package com.brarizo.deutschewitzexxl;

class GrayscaleEffectUiUpdater implements Runnable {
    final GrayscaleEffectWorker grayscaleEffectWorker;
    GrayscaleEffectUiUpdater(GrayscaleEffectWorker gew) {
        this.grayscaleEffectWorker = gew;
    }
    @Override
    public void run() {
        // Set Image Bitmap to current media
        grayscaleEffectWorker.grayscaleEffectListener.effectsButtonListener.imageView.setImageBitmap(grayscaleEffectWorker.grayscaleEffectListener.effectsButtonListener.fragment.currentBitmap);
        grayscaleEffectWorker.progressDialog.dismiss();
    }
}
