/*
 * Immutable consent result made by its nested Builder: build() allows ads when ConsentSettings
 * reports a test environment, when the current device id is in the builder's test device list, or
 * when the force flag is set, and the result also carries the builder's attempt count as its retry
 * count.
 */
package app.consent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import internal.ConsentSettings;

public class ConsentInfo {

    private final boolean adsAllowed;
    private final int retryCount;

    ConsentInfo(boolean adsAllowed, Builder builder) {

        this.adsAllowed = adsAllowed;
        // The int is copied at construction, so later builder changes do not reach this object;
        // the builder's count starts at 0.
        this.retryCount = builder.attemptCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isAdsAllowed() {
        return adsAllowed;
    }

    public static class Builder {
        private final Context appContext;
        private final List testDeviceIds = new ArrayList<>();
        private boolean forceAllowed;
        private int attemptCount = 0;

        public Builder(Context context) {
            // Keeps the application context rather than the passed one, so the builder does not
            // hold on to a shorter-lived context such as an Activity.
            this.appContext = context.getApplicationContext();
        }


        // Ads are allowed in a test environment, on a listed test device or when forced
        public ConsentInfo build() {
            boolean adsAllowed = ConsentSettings
                .isTestEnvironment() ||
                testDeviceIds.contains(ConsentSettings.getDeviceId(appContext)) ||
                forceAllowed;

            return new ConsentInfo(adsAllowed, this);
        }
    }
}
