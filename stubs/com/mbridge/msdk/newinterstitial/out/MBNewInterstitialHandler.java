// Stand-in for the Mintegral SDK's interstitial handler (see InterstitialHandlerBase).
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

public class MBNewInterstitialHandler extends InterstitialHandlerBase {

    public MBNewInterstitialHandler(Context context, String placementId, String unitId) {
        super(placementId, unitId);
    }

    public boolean isReady() {
        return ready();
    }

    public void load() {
        // A fixed non-empty token lets the base's token check pass.
        load("waterfall");
    }

    public void show() {
        super.show();
    }
}
