/*
 * Keeps a MAX interstitial or rewarded ad parked in MaxAdCacheStore under a key and watches it
 * through its own listener. The constructor takes readiness from the ad and installs loadListener.
 * A load callback stores the ad and sets loadAds. A failed load drops the store entry only while
 * the store still maps the key to this instance. A creative id from onCreativeIdGenerated is kept
 * and passed on to whatever review listener a taking request sets.
 */
package com.jh.adapters;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

/**
 * A parked MAX ad. Until a request takes it, it listens to the ad itself: it learns when the ad
 * has loaded (and leaves MaxAdCacheStore when the load fails), and passes a creative id that arrives
 * late on to the review listener of the request that took it.
 */
public class MaxAdCache implements MaxAdReviewListener {

    private final String key;
    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    /**
     * Volatile because the SDK's load callback writes it while another thread may poll isLoadAds.
     */
    private volatile boolean loadAds;
    private MaxAd adInfo;
    private String creativeId;
    private long startRotaRequestTime;
    private MaxAdReviewListener maxAdReviewListener;

    public MaxAdCache(String key, MaxInterstitialAd interstitialAd) {
        this.key = key;
        this.interstitialAd = interstitialAd;
        // An ad that is already ready does not fire onAdLoaded again, so readiness is read from
        // the ad when it is parked.
        loadAds = interstitialAd.isReady();
        // loadListener is a field initializer, so it is already set when this constructor body
        // runs; a MaxRewardedAdListener is also a MaxAdListener, so the same object serves the
        // interstitial.
        interstitialAd.setListener(loadListener);
    }

    public MaxAdCache(String key, MaxRewardedAd rewardedAd) {
        this.key = key;
        this.rewardedAd = rewardedAd;
        loadAds = rewardedAd.isReady();
        rewardedAd.setListener(loadListener);
    }

    public boolean isLoadAds() {
        return loadAds;
    }

    /** The loaded ad, or null when it had loaded before it was parked. */
    public MaxAd getAdInfo() {
        return adInfo;
    }

    public MaxInterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public MaxRewardedAd getRewardedAd() {
        return rewardedAd;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public long getStartRotaRequestTime() {
        return startRotaRequestTime;
    }

    public void setStartRotaRequestTime(long startRotaRequestTime) {
        this.startRotaRequestTime = startRotaRequestTime;
    }

    public void setMaxAdReviewListener(MaxAdReviewListener maxAdReviewListener) {
        this.maxAdReviewListener = maxAdReviewListener;
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd maxAd) {
        // Stored even before any listener is set, so a request that takes the cache later can
        // still read it through getCreativeId.
        this.creativeId = creativeId;
        if (maxAdReviewListener != null) {
            maxAdReviewListener.onCreativeIdGenerated(creativeId, maxAd);
        }
    }

    private final MaxRewardedAdListener loadListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            adInfo = ad;
            loadAds = true;
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // The identity check stops a failure from an older ad from removing a newer cache
            // parked under the same key.
            if (MaxAdCacheStore.getMaxAds(key) == MaxAdCache.this) {
                MaxAdCacheStore.removeMaxAds(key);
            }
        }

        // Display, click and reward callbacks are ignored here; only load outcomes change this
        // object's state.
        @Override
        public void onAdDisplayed(MaxAd ad) {
        }

        @Override
        public void onAdHidden(MaxAd ad) {
        }

        @Override
        public void onAdClicked(MaxAd ad) {
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
        }

        @Override
        public void onRewardedVideoStarted(MaxAd ad) {
        }

        @Override
        public void onRewardedVideoCompleted(MaxAd ad) {
        }
    };
}
