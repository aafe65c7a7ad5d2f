/*
 * Handles a tap on the green tint entry of the effects dialog: closes the dialog, shows a spinning
 * progress window and starts a thread running GreenTintEffectWorker. The progress window cannot be
 * cancelled by the user and stays until GreenTintEffectUiUpdater dismisses it.
 */
package com.brarizo.deutschewitzexxl;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

// OnClickListener für Grüne Effekt
class GreenTintEffectListener implements View.OnClickListener {
    final EffectsButtonListener effectsButtonListener;
    final Dialog dialog;
    GreenTintEffectListener(EffectsButtonListener ebl, Dialog d) {
        this.effectsButtonListener = ebl;
        this.dialog = d;
    }
    @Override
    public void onClick(View v) {
        // Dialog ausblenden
        dialog.dismiss();
        // Zeigen Progressfenster
        final ProgressDialog progress = ProgressDialog.show(effectsButtonListener.fragment.getContext(), "Effekt anpassen", "Bitte einen Moment Geduld.", true);
        // Hintergrundarbeit ausführen
        new Thread(new GreenTintEffectWorker(this, progress)).start();
    }
}
