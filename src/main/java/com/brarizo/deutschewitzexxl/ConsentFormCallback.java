package com.brarizo.deutschewitzexxl;

        /**
         * Runs after the form closes. Ads start only when consentInfo.b() is 3.
         */
        class ConsentFormCallback implements y5.b_2.a_2 {
            final ConsentInfoCallback infoCallback;

            ConsentFormCallback(ConsentInfoCallback paramInfoCallback) {
                this.infoCallback = paramInfoCallback;
            }

            @Override
            public void a(final y5.e_2 error) {
                if (infoCallback.owner.consentInfo.b() == 3) {
                    infoCallback.owner.initAds(infoCallback.initAdsNow);
                }
            }
        }
