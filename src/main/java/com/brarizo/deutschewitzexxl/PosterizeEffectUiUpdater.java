/*
 * Runs on the UI thread after PosterizeEffectWorker: shows the posterized currentBitmap in the
 * image view, then closes the progress window.
 */
package com.brarizo.deutschewitzexxl;

class PosterizeEffectUiUpdater implements Runnable {
    final PosterizeEffectWorker posterizeEffectWorker;
    PosterizeEffectUiUpdater(PosterizeEffectWorker pew) {
        this.posterizeEffectWorker = pew;
    }
    @Override
    public void run() {
        posterizeEffectWorker.posterizeEffectListener.effectsButtonListener.imageView.setImageBitmap(posterizeEffectWorker.posterizeEffectListener.effectsButtonListener.fragment.currentBitmap);
        posterizeEffectWorker.progressDialog.dismiss();
    }
}
