/*
 * Closes the given dialog on a tap; the effects dialog uses it for its OK button, which applies no
 * effect.
 */
package com.brarizo.deutschewitzexxl;

import android.app.Dialog;
import android.view.View;

class EffectsDismissListener implements View.OnClickListener {
    private final Dialog dialog;
    // Konstruktor mit Parameter setzen
    EffectsDismissListener(Dialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
