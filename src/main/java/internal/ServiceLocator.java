package internal;

import android.content.Context;

import app.consent.ConsentProvider;

/**
 * Hands app.consent its collaborators for a context: a ConsentProvider over the User Messaging
 * Platform and a ConsentRequester that asks through it.
 */
public class ServiceLocator {
    private final Context context;

    private ServiceLocator(Context context) {
        this.context = context;
    }

    public static ServiceLocator get(Context context) {
        return new ServiceLocator(context);
    }

    public ConsentProvider getConsentProvider() {
        return new UmpConsentProvider(context);
    }

    public ConsentRequester getConsentRequester() {
        return new ConsentRequester(context, getConsentProvider());
    }
}
