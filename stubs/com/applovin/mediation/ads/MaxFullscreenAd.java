// Stand-in for AppLovin MAX's full-screen ads (an ad service, not rebuilt). A load answers after
// LOAD_MILLIS on the main looper, filled by the demand set below (no network: no fill); a show
// calls display, creative id, revenue, (reward) and hidden in that order.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

public abstract class MaxFullscreenAd {

    public static final long LOAD_MILLIS = 300;
    /** The demand: the network that fills the next load (null: none), its placement and revenue. */
    public static String fillNetworkName = "AppLovin";
    public static String fillNetworkPlacement = "";
    public static double fillRevenue = 0.0025;
    private static int creatives;

    private final String adUnitId;
    protected MaxAdListener listener;
    private MaxAdReviewListener reviewListener;
    private MaxAdRevenueListener revenueListener;
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    protected MaxAd loadedAd;
    private final Handler handler = new Handler(Looper.getMainLooper());

    MaxFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setAdReviewListener(MaxAdReviewListener listener) {
        this.reviewListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void loadAd() {
        final MaxAd fill = new MaxAd(adUnitId, fillNetworkName, fillNetworkPlacement, fillRevenue);
        handler.postDelayed(() -> {
            if (fill.getNetworkName() == null) {
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
                }
                return;
            }
            loadedAd = fill;
            if (listener != null) {
                listener.onAdLoaded(fill);
            }
        }, LOAD_MILLIS);
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void showAd() {
        final MaxAd ad = loadedAd;
        loadedAd = null;
        handler.post(() -> {
            if (ad == null) {
                listener.onAdDisplayFailed(null, new MaxError(-23, "ad not ready"));
                return;
            }
            listener.onAdDisplayed(ad);
            if (reviewListener != null) {
                reviewListener.onCreativeIdGenerated("creative-" + (++creatives), ad);
            }
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            onShown(ad);
            listener.onAdHidden(ad);
        });
    }

    /** What the ad does between its revenue and its close. */
    protected void onShown(MaxAd ad) {
    }
}
