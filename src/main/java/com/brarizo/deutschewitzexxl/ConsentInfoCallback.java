package com.brarizo.deutschewitzexxl;

    /**
     * Unless consentInfo.b() is 2 or the form is forced, ads start and notification permission is
     * requested without showing the form.
     */
    class ConsentInfoCallback implements y5.f_2.b_2 {
        final MainActivity owner;
        final boolean showForm;
        final boolean initAdsNow;

        ConsentInfoCallback(MainActivity paramOwner, boolean paramShowForm, final boolean initAds) {
            this.owner = paramOwner;
            this.showForm = paramShowForm;
            this.initAdsNow = initAds;
        }

        @Override
        public void b(final y5.b_2 info) {
            owner.consentForm = info;
            if (owner.consentInfo.b() != 2  && !showForm) {
                owner.initAds(initAdsNow);
                owner.requestNotificationPermission();
                return;
            } else {
                info.a(owner, new ConsentFormCallback(this));

            }
        }
    }
