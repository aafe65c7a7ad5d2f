/*
 * Adapts UMP's ConsentInformation to the app's ConsentProvider interface. Status queries read
 * straight through, and canRequestAds treats OBTAINED and NOT_REQUIRED as allowed.
 * requestConsentInfo first refreshes the information for the activity and only then decides
 * whether a form has to be loaded.
 */
package internal;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import app.consent.ConsentForm;
import app.consent.ConsentProvider;
import app.consent.ConsentRequestParams;

/**
 * ConsentProvider over the User Messaging Platform. A required form is loaded and handed to the
 * load listener; in every other case, failures included, the dismiss listener is called.
 */
class UmpConsentProvider implements ConsentProvider {
    private final ConsentInformation consentInformation;
    private final Context context;

    UmpConsentProvider(Context context) {
        this.context = context;
        this.consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    @Override
    public boolean canRequestAds() {
        int status = consentInformation.getConsentStatus();
        // REQUIRED and UNKNOWN both give false, for example before the first update has finished.
        return status == ConsentInformation.ConsentStatus.OBTAINED || status == ConsentInformation.ConsentStatus.NOT_REQUIRED;
    }

    @Override
    public int getConsentStatus() {
        return consentInformation.getConsentStatus();
    }

    @Override
    public void reset() {
        consentInformation.reset();
    }

    @Override
    public void requestConsentInfo(Activity activity, ConsentRequestParams consentRequestParams, OnDismissListener onDismissListener, OnLoadListener onLoadListener) {
        ConsentRequestParameters parameters = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(consentRequestParams.isTagForUnderAgeOfConsent())
                .build();
        consentInformation.requestConsentInfoUpdate(activity, parameters, () -> {
            // A form is loaded only when consent is REQUIRED and UMP has a form available;
            // REQUIRED without a form, OBTAINED and NOT_REQUIRED all go straight to the dismiss
            // listener.
            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED
                    && consentInformation.isConsentFormAvailable()) {
                // Loaded with the stored context, not the activity. A load error is reported as a
                // dismissal, so callers cannot tell a failed load from a case where no form was
                // needed.
                UserMessagingPlatform.loadConsentForm(context,
                        form -> onLoadListener.onLoaded(new ConsentForm(form)),
                        error -> onDismissListener.onDismissed());
            } else {
                onDismissListener.onDismissed();
            }
        }, error -> onDismissListener.onDismissed());
    }
}
