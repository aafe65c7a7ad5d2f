/*
 * Reacts to the consent form closing by reading the fresh consent status and, when it is OBTAINED,
 * starting ads through the activity reached via the stored ConsentInfoCallback; the FormError
 * argument is not inspected.
 */
package com.brarizo.deutschewitzexxl;

        /**
         * Runs after the form closes. Ads start only when consentInfo.getConsentStatus() is OBTAINED.
         */
        class ConsentFormCallback implements com.google.android.ump.ConsentForm.OnConsentFormDismissedListener {
            /**
             * Supplies both the owning activity and the initAdsNow flag.
             */
            final ConsentInfoCallback infoCallback;

            ConsentFormCallback(ConsentInfoCallback infoCallback) {
                this.infoCallback = infoCallback;
            }

            @Override
            public void onConsentFormDismissed(final com.google.android.ump.FormError error) {
                if (infoCallback.owner.consentInfo.getConsentStatus() == com.google.android.ump.ConsentInformation.ConsentStatus.OBTAINED) {
                    infoCallback.owner.initAds(infoCallback.initAdsNow);
                }
            }
        }
