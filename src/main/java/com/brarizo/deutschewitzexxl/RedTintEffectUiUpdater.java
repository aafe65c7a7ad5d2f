/*
 * Runs on the UI thread after RedTintEffectWorker has replaced the fragment's currentBitmap: shows
 * that bitmap in the image view, then closes the progress window.
 */
package com.brarizo.deutschewitzexxl;

class RedTintEffectUiUpdater implements Runnable {
    final RedTintEffectWorker redTintEffectWorker;
    RedTintEffectUiUpdater(RedTintEffectWorker rew) {
        this.redTintEffectWorker = rew;
    }
    @Override
    public void run() {
        // Set Image Bitmap to current media
        redTintEffectWorker.redTintEffectListener.effectsButtonListener.imageView.setImageBitmap(redTintEffectWorker.redTintEffectListener.effectsButtonListener.fragment.currentBitmap);
        redTintEffectWorker.progressDialog.dismiss();
    }
}
