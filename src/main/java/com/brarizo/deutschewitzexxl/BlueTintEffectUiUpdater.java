package com.brarizo.deutschewitzexxl;

/**
 * Runs on the UI thread: shows the new currentBitmap, then closes the progress dialog.
 */
class BlueTintEffectUiUpdater implements Runnable {
    final BlueTintEffectWorker blueTintEffectWorker;
    BlueTintEffectUiUpdater(BlueTintEffectWorker bew) {
        this.blueTintEffectWorker = bew;
    }
    @Override
    public void run() {
        // Set Image Bitmap to current media
        blueTintEffectWorker.blueTintEffectListener.adaptor.imageView.setImageBitmap(blueTintEffectWorker.blueTintEffectListener.adaptor.fragment.currentBitmap);
        blueTintEffectWorker.progressDialog.dismiss();
    }
}
