// Stand-in for the Mintegral SDK's bidding token: one buyer uid per process.
package com.mbridge.msdk.mbbid.out;

import android.content.Context;

import java.util.UUID;

public class BidManager {

    private static final String buyerUid = UUID.randomUUID().toString();

    public static String getBuyerUid(Context context) {
        return buyerUid;
    }
}
