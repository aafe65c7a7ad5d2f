/*
 * Runs on the UI thread after EmbossEffectWorker: shows the embossed currentBitmap in the image
 * view, then closes the progress window.
 */
package com.brarizo.deutschewitzexxl;

class EmbossEffectUiUpdater implements Runnable {
    final EmbossEffectWorker embossEffectWorker;
    EmbossEffectUiUpdater(EmbossEffectWorker eew) {
        this.embossEffectWorker = eew;
    }
    @Override
    public void run() {
        embossEffectWorker.embossEffectListener.effectsButtonListener.imageView.setImageBitmap(embossEffectWorker.embossEffectListener.effectsButtonListener.fragment.currentBitmap);
        embossEffectWorker.progressDialog.dismiss();
    }
}
