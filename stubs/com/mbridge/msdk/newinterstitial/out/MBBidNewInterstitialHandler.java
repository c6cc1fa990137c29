// Stand-in for the Mintegral SDK's bidding interstitial handler (see InterstitialHandlerBase).
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

public class MBBidNewInterstitialHandler extends InterstitialHandlerBase {

    /**
     * The context is dropped, and only the ids are kept.
     */
    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) {
        super(placementId, unitId);
    }

    public boolean isBidReady() {
        return ready();
    }

    public void loadFromBid(String token) {
        load(token);
    }

    public void showFromBid() {
        show();
    }
}
