package com.brarizo.deutschewitzexxl;

import android.graphics.Bitmap;

/**
 * Runs on the UI thread. Shows the bitmap handed over by the worker, which is also the new
 * currentBitmap, then closes the progress dialog.
 */
class BlurEffectUiUpdater implements Runnable {
    final BlurEffectWorker blurEffectWorker;
    final Bitmap bitmap;
    BlurEffectUiUpdater(BlurEffectWorker bew, Bitmap bmp) {
        this.blurEffectWorker = bew;
        this.bitmap = bmp;
    }
    @Override
    public void run() {
        // Set Image Bitmap to current media
        blurEffectWorker.blurEffectListener.effectsButtonListener.imageView.setImageBitmap(bitmap);
        blurEffectWorker.progressDialog.dismiss();
    }
}
