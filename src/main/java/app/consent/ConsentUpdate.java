package app.consent;

/**
 * The consent state after a request: the provider's status and whether ads may be requested.
 */
public class ConsentUpdate {
    private final int consentStatus;
    private final boolean adsAllowed;

    public ConsentUpdate(int consentStatus, boolean adsAllowed) {
        this.consentStatus = consentStatus;
        this.adsAllowed = adsAllowed;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean isAdsAllowed() {
        return adsAllowed;
    }
}
