// Stand-in for the Google Mobile Ads SDK (not served by any registry): no adapters to report.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
