// Stand-in for the User Messaging Platform SDK (not served by any registry): a plain accept/decline dialog.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

public final class ConsentForm {
    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    /**
     * A non-cancelable two-button AlertDialog stands in for the UMP SDK's hosted web form, and no
     * FormError is ever reported.
     */
    public void show(Activity activity, OnConsentFormDismissedListener dismissedListener) {
        new AlertDialog.Builder(activity)
                .setTitle("Datenschutz")
                .setMessage("Dürfen wir Daten für Werbung verarbeiten und personalisierte Werbung zeigen?")
                .setCancelable(false)
                .setPositiveButton("Akzeptieren", (dialog, which) -> {
                    consentInformation.storeDecision(true);
                    dismissedListener.onConsentFormDismissed(null);
                })
                .setNegativeButton("Ablehnen", (dialog, which) -> {
                    consentInformation.storeDecision(false);
                    dismissedListener.onConsentFormDismissed(null);
                })
                .show();
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
