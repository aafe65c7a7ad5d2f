/*
 * Contract for a consent backend: status and ad-permission queries, reset, and a consent lookup on
 * an Activity that reports a loaded form and its dismissal through the nested listeners.
 */
package app.consent;

import android.app.Activity;

public interface ConsentProvider {
    interface OnDismissListener {
        public void onDismissed();
    }

    interface OnLoadListener {
        public void onLoaded(
                ConsentForm form);
    }

    boolean canRequestAds();

    int getConsentStatus();

    void reset();

    void requestConsentInfo(Activity activity, ConsentRequestParams consentRequestParams, OnDismissListener onDismissListener, OnLoadListener onLoadListener);

    enum ConsentStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }
}
