// Stand-in for the User Messaging Platform SDK (not served by any registry): a plain accept/decline form.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

    private UserMessagingPlatform() {
    }

    /** One ConsentInformation per application. */
    public static synchronized ConsentInformation getConsentInformation(Context context) {
        Context appContext = context.getApplicationContext();
        if (consentInformation == null || consentInformation.context != appContext) {
            consentInformation = new ConsentInformation(appContext);
        }
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        // Always succeeds with a new dialog-backed form and never calls failureListener, unlike
        // UMP, which reports a FormError when a form cannot be loaded.
        ConsentForm consentForm = new ConsentForm(getConsentInformation(context));
        new Handler(Looper.getMainLooper()).post(() -> successListener.onConsentFormLoadSuccess(consentForm));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
