// Stand-in for the User Messaging Platform SDK (not served by any registry): the decision lives in the IABTCF_* preferences.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public final class ConsentInformation {
    private static final String GOOGLE_VENDOR_DENIED = "0".repeat(755);
    private static final String GOOGLE_VENDOR_GRANTED = "0".repeat(754) + "1";

    final Context context;
    private int consentStatus = ConsentStatus.UNKNOWN;

    ConsentInformation(Context context) {
        this.context = context;
    }

    /** REQUIRED while no decision is stored, OBTAINED once the form stored one. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        // Ignores params and never calls failureListener. The status comes only from whether
        // IABTCF_PurposeConsents is stored, so NOT_REQUIRED never occurs, whereas the UMP SDK asks
        // Google's servers.
        consentStatus = prefs().contains("IABTCF_PurposeConsents") ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
    }

    /**
     * Fixed at true, whereas the UMP SDK answers false when no form is configured.
     */
    public boolean isConsentFormAvailable() {
        return true;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    /** Forgets the decision, so the next update asks again. */
    public void reset() {
        prefs().edit()
                .remove("IABTCF_gdprApplies")
                .remove("IABTCF_PurposeConsents")
                .remove("IABTCF_PurposeLegitimateInterests")
                .remove("IABTCF_VendorConsents")
                .remove("IABTCF_VendorLegitimateInterests")
                .apply();
        consentStatus = ConsentStatus.UNKNOWN;
    }

    /** Stores the user's answer as the TCF strings the app reads (Google is vendor 755). */
    void storeDecision(boolean accepted) {
        prefs().edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", accepted ? "1111111111" : "0000000000")
                .putString("IABTCF_PurposeLegitimateInterests", accepted ? "0111111111" : "0000000000")
                .putString("IABTCF_VendorConsents", accepted ? GOOGLE_VENDOR_GRANTED : GOOGLE_VENDOR_DENIED)
                .putString("IABTCF_VendorLegitimateInterests", accepted ? GOOGLE_VENDOR_GRANTED : GOOGLE_VENDOR_DENIED)
                .apply();
        consentStatus = ConsentStatus.OBTAINED;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public @interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
