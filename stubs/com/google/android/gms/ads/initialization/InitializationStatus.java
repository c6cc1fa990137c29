// Stand-in for Google Mobile Ads' init status (no member of it is called).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
