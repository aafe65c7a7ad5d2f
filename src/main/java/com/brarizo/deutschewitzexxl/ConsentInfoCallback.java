/*
 * Receives the loaded consent form, stores it on MainActivity and takes one of two paths: start
 * ads and ask for notification permission at once, or show the form and let ConsentFormCallback
 * act after it closes. Both flags are fixed at construction by loadConsentForm.
 */
package com.brarizo.deutschewitzexxl;

    /**
     * Unless consentInfo.getConsentStatus() is REQUIRED or the form is forced, ads start and notification permission is
     * requested without showing the form.
     */
    class ConsentInfoCallback implements com.google.android.ump.UserMessagingPlatform.OnConsentFormLoadSuccessListener {
        final MainActivity owner;
        final boolean showForm;
        final boolean initAdsNow;

        ConsentInfoCallback(MainActivity owner, boolean showForm, final boolean initAds) {
            this.owner = owner;
            this.showForm = showForm;
            this.initAdsNow = initAds;
        }

        @Override
        public void onConsentFormLoadSuccess(final com.google.android.ump.ConsentForm form) {
            owner.consentForm = form;
            if (owner.consentInfo.getConsentStatus() != com.google.android.ump.ConsentInformation.ConsentStatus.REQUIRED && !showForm) {
                owner.initAds(initAdsNow);
                owner.requestNotificationPermission();
            } else {
                // Notification permission is not requested on this path.
                form.show(owner, new ConsentFormCallback(this));

            }
        }
    }
