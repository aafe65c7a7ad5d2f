/*
 * Runs on the UI thread after GreenTintEffectWorker has replaced the fragment's currentBitmap:
 * shows that bitmap in the image view, then closes the progress window.
 */
package com.brarizo.deutschewitzexxl;

class GreenTintEffectUiUpdater implements Runnable {
    final GreenTintEffectWorker greenTintEffectWorker;
    GreenTintEffectUiUpdater(GreenTintEffectWorker gew) {
        this.greenTintEffectWorker = gew;
    }
    @Override
    public void run() {
        // Set Image Bitmap to current media
        greenTintEffectWorker.greenTintEffectListener.effectsButtonListener.imageView.setImageBitmap(greenTintEffectWorker.greenTintEffectListener.effectsButtonListener.fragment.currentBitmap);
        greenTintEffectWorker.progressDialog.dismiss();
    }
}
