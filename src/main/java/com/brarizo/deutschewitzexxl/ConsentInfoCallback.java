package com.brarizo.deutschewitzexxl;

    /**
     * Unless consentInfo.getConsentStatus() is 2 or the form is forced, ads start and notification permission is
     * requested without showing the form.
     */
    class ConsentInfoCallback implements com.google.android.ump.UserMessagingPlatform.OnConsentFormLoadSuccessListener {
        final MainActivity owner;
        final boolean showForm;
        final boolean initAdsNow;

        ConsentInfoCallback(MainActivity paramOwner, boolean paramShowForm, final boolean initAds) {
            this.owner = paramOwner;
            this.showForm = paramShowForm;
            this.initAdsNow = initAds;
        }

        @Override
        public void onConsentFormLoadSuccess(final com.google.android.ump.ConsentForm info) {
            owner.consentForm = info;
            if (owner.consentInfo.getConsentStatus() != 2  && !showForm) {
                owner.initAds(initAdsNow);
                owner.requestNotificationPermission();
                return;
            } else {
                info.show(owner, new ConsentFormCallback(this));

            }
        }
    }
