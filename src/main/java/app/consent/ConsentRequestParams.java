package app.consent;

/**
 * What a consent request states about the user.
 */
public class ConsentRequestParams {
    private final boolean tagForUnderAgeOfConsent;

    public ConsentRequestParams(boolean tagForUnderAgeOfConsent) {
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    public boolean isTagForUnderAgeOfConsent() {
        return tagForUnderAgeOfConsent;
    }
}
