package com.brarizo.deutschewitzexxl;

        /**
         * Runs after the form closes. Ads start only when consentInfo.getConsentStatus() is 3.
         */
        class ConsentFormCallback implements com.google.android.ump.ConsentForm.OnConsentFormDismissedListener {
            final ConsentInfoCallback infoCallback;

            ConsentFormCallback(ConsentInfoCallback paramInfoCallback) {
                this.infoCallback = paramInfoCallback;
            }

            @Override
            public void onConsentFormDismissed(final com.google.android.ump.FormError error) {
                if (infoCallback.owner.consentInfo.getConsentStatus() == 3) {
                    infoCallback.owner.initAds(infoCallback.initAdsNow);
                }
            }
        }
