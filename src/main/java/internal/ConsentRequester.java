package internal;

import android.app.Activity;
import android.content.Context;

import app.consent.ConsentHelper;
import app.consent.ConsentProvider;
import app.consent.ConsentRequestParams;
import app.consent.ConsentUpdate;

/**
 * Requests the consent information for the activity it was located with. A form that has to be
 * shown goes to the request listener; otherwise the update listener gets the current state.
 */
public class ConsentRequester {
    private final Context context;
    private final ConsentProvider provider;

    ConsentRequester(Context context, ConsentProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    public void requestConsent(final ConsentHelper.ConsentUpdateListener consentUpdateListener, final ConsentHelper.ConsentRequestListener consentRequestListener) {
        provider.requestConsentInfo((Activity) context, new ConsentRequestParams(false),
                () -> consentUpdateListener.onUpdated(new ConsentUpdate(provider.getConsentStatus(), provider.canRequestAds())),
                consentRequestListener::onLoaded);
    }
}
