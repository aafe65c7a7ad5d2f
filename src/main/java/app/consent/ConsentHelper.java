/*
 * Static entry points that fetch consent services from the ServiceLocator bound to a Context: one
 * returns its ConsentProvider, the other hands both listeners to its consent requester, which
 * reports updates and loaded forms through the two nested callback interfaces.
 */
package app.consent;

import android.content.Context;

import internal.ServiceLocator;

public abstract class ConsentHelper {

    /**
     * Returns the consent provider from the service locator
     */
    public static ConsentProvider getConsentProvider(Context context) {
        return ServiceLocator.get(context)
            .getConsentProvider();
    }

    /**
     * Requests consent through the service locator
     */
    public static void requestConsent(final Context context, ConsentUpdateListener consentUpdateListener, ConsentRequestListener consentRequestListener) {
        ServiceLocator.get(context)
            .getConsentRequester()
            .requestConsent(consentUpdateListener, consentRequestListener);
    }

    public interface ConsentUpdateListener {
        void onUpdated(ConsentUpdate consentUpdate);
    }

    public interface ConsentRequestListener {
        void onLoaded(ConsentForm form);
    }
}
