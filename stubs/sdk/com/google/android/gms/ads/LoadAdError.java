// Stand-in for the Google Mobile Ads SDK (not served by any registry): the stand-in never fails a load.
package com.google.android.gms.ads;

public final class LoadAdError {
}
