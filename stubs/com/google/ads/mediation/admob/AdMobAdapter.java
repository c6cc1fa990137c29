// Stand-in for Google Mobile Ads' own adapter class: the name of Google-served fills, and the key
// of its network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
