/*
 * Runs on the UI thread after BlueTintEffectWorker has replaced the fragment's currentBitmap:
 * shows that bitmap in the image view, then closes the progress window.
 */
package com.brarizo.deutschewitzexxl;

class BlueTintEffectUiUpdater implements Runnable {
    final BlueTintEffectWorker blueTintEffectWorker;
    BlueTintEffectUiUpdater(BlueTintEffectWorker bew) {
        this.blueTintEffectWorker = bew;
    }
    @Override
    public void run() {
        // Set Image Bitmap to current media
        blueTintEffectWorker.blueTintEffectListener.effectsButtonListener.imageView.setImageBitmap(blueTintEffectWorker.blueTintEffectListener.effectsButtonListener.fragment.currentBitmap);
        blueTintEffectWorker.progressDialog.dismiss();
    }
}
