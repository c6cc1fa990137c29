// Stand-in for the Mintegral SDK's interstitial handlers (an ad service, not rebuilt). A load
// answers after LOAD_MILLIS on the main looper: a non-empty unit id (and bid token) fills; a show
// of a ready ad plays it to the end and closes.
package com.mbridge.msdk.newinterstitial.out;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

abstract class InterstitialHandlerBase {

    public static final long LOAD_MILLIS = 300;
    private static int requests;
    private final MBridgeIds ids;
    private NewInterstitialListener listener;
    private boolean ready;
    private String requestId;
    private final Handler handler = new Handler(Looper.getMainLooper());

    InterstitialHandlerBase(String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    public String getRequestId() {
        return requestId;
    }

    boolean ready() {
        return ready;
    }

    void load(final String token) {
        handler.postDelayed(() -> {
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(ids.getUnitId()) || TextUtils.isEmpty(token)) {
                listener.onResourceLoadFail(ids, "EXCEPTION_UNIT_ID_EMPTY");
                return;
            }
            listener.onLoadCampaignSuccess(ids);
            requestId = "mb-request-" + (++requests);
            ready = true;
            listener.onResourceLoadSuccess(ids);
        }, LOAD_MILLIS);
    }

    void show() {
        final boolean wasReady = ready;
        ready = false;
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (!wasReady) {
                listener.onShowFail(ids, "ad not ready");
                return;
            }
            listener.onAdShow(ids);
            listener.onVideoComplete(ids);
            listener.onAdClose(ids, new RewardInfo(true));
        });
    }
}
