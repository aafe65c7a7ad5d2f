/*
 * Handles a tap on the grayscale entry of the effects dialog: closes the dialog, shows a spinning
 * progress window and starts a thread running GrayscaleEffectWorker. The progress window cannot be
 * cancelled by the user and stays until GrayscaleEffectUiUpdater dismisses it.
 */
package com.brarizo.deutschewitzexxl;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

// OnClickListener für graue Effekt
class GrayscaleEffectListener implements View.OnClickListener {
    final EffectsButtonListener effectsButtonListener;
    private final Dialog dialog;
    GrayscaleEffectListener(EffectsButtonListener effectsButtonListener, Dialog dialog) {
        this.effectsButtonListener = effectsButtonListener;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        // Dialog ausblenden
        dialog.dismiss();
        // Zeigen Progressfenster
        final ProgressDialog progress = ProgressDialog.show(effectsButtonListener.fragment.getContext(), "Effekt anpassen", "Bitte einen Moment Geduld.", true);
        // Hintergrundarbeit ausführen
        new Thread(new GrayscaleEffectWorker(this, progress)).start();
    }
}
