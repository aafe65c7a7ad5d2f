// Stand-in for the Google Mobile Ads SDK (not served by any registry): only names the AdMob network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
