/*
 * Loads a MAX interstitial for client-side bidding and reports its revenue as the bid price.
 * startRequestAd takes the first id from adIdVals, sets the mediation provider and initializes
 * AppLovin. After init it either takes over a parked instance from MaxAdCacheStore, keyed by pid
 * plus getPlatAdzCodeAdzTypeKey(), or starts a fresh load. isRequestingC2SInstanceAds reports
 * whether a parked instance under that key is still loading. Both cached and fresh results pass
 * through notifyAdLoad, which sets ecpm and the extra report parameters before notifying success.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import callback.AdCallback;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.jh.utils.LogUtils;
import config.AdPlatConfig;
import config.AdzConfig;

import java.util.HashMap;

/**
 * MAX interstitial used for C2S bidding. On timeout the in-flight ad is parked in MaxAdCacheStore
 * under pid_key, so a later request can reuse it.
 */
public class AppLovinC2SInterstitialAdapter extends InterstitialAdapterBase {
    public static final String TAG = "------Max C2S Inters To Video ";
    public static final int ADPLAT_C2S_ID = 242;
    private static final String NETWORKNAME = "AppLovin";
    private static final String NETWORKNAME_EXCHANGE = "APPLOVIN_EXCHANGE";

    private MaxInterstitialAd interstitialAd;
    private String mPid;
    private String mIntersLoadName;
    /**
     * Set by loadAd; requestC2STimeOut parks the instance only once this is true.
     */
    private boolean isStartLoad;
    /**
     * True when the current instance was taken from MaxAdCacheStore; onAdDisplayed then fires an
     * extra timeout-show event.
     */
    private boolean isCacheInstance;
    /**
     * Cleared before each show and set by onAdDisplayed. onAdHidden reports completion and reward
     * only when it is set, so a hide without a display reports only the close.
     */
    private volatile boolean canReportVideoComplete = false;
    /**
     * Revenue of the loaded ad from MaxAd.getRevenue; loadAd resets it to 0.
     */
    private double ecpm = 0 ;
    /**
     * Holds the parked cache entry when the creative id was not yet known at timeout, so loadAd's
     * review callback can pass the id on to it.
     */
    private MaxAdReviewListener maxCreativeIdListener;
    /**
     * Cleared at the start of each request and filled by setBidPlatformId; getExtraReportParameter
     * returns this same map.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();
    public AppLovinC2SInterstitialAdapter(Context context, AdzConfig adzConfig, AdPlatConfig adPlatConfig , AdCallback adCallback) {
        super(context,adzConfig,adPlatConfig,adCallback);
    }

    @Override public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    @Override
    public double getSDKPrice() {
        // Revenue that is zero or negative is reported as 0.
        if (ecpm > 0) {
            return ecpm;
        }
        return 0;
    }

    @Override
    public boolean isLoaded() {
        if (interstitialAd != null && interstitialAd.isReady()) {
            log(" isInterstitialReady true : ");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isRequestingC2SInstanceAds() {
        log("isRequestingC2SInstanceAds");
        String[] adzIdSplit = adPlatConfig.adIdVals.split(",");
        if (adzIdSplit.length < 1) {
            return false;
        }

        String pid = adzIdSplit[0];
        if (TextUtils.isEmpty(pid)) {
            return false;
        }
        MaxAdCache adCache = MaxAdCacheStore.getMaxAds(pid + "_" + getPlatAdzCodeAdzTypeKey());
        if (adCache == null) {
            return false;
        }

        // True only when an entry is parked for this pid and key and it has not finished loading.
        return !adCache.isLoadAds();
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // After a timeout the instance and its listener are kept, because requestC2STimeOut may
        // have handed the instance to MaxAdCacheStore.
        if (interstitialAd != null && !isTimeOut) {
            interstitialAd.setListener(null);
            interstitialAd = null;
        }
    }

    @Override
    public void requestC2STimeOut() {
        log("requestC2STimeOut isStartLoad " + isStartLoad + " interstitialAd " + interstitialAd);
        // Only an instance whose load this adapter started is parked, under the same key that
        // onInitSucceed looks up.
        if (isStartLoad && interstitialAd != null) {
            String key = mPid + "_" + getPlatAdzCodeAdzTypeKey();
            MaxAdCache adCache = new MaxAdCache(key, interstitialAd);
            // If the creative id has already arrived it is stored on the entry; otherwise the
            // entry becomes maxCreativeIdListener and gets the id from loadAd's review callback.
            if (!TextUtils.isEmpty(creativeId)){
                adCache.setCreativeId(creativeId);
            }else {
                maxCreativeIdListener = adCache;
            }
            MaxAdCacheStore.putMaxAds(key, adCache);
        }
    }

    @Override
    public boolean startRequestAd() {
        // Drops bid extras left from an earlier request, so a new non-exchange load does not
        // report them.
        if (extraReportParameter.size() > 0) {
            extraReportParameter.clear();
        }
        String[] adzIdSplit = adPlatConfig.adIdVals.split(",");
        if (adzIdSplit.length >= 1) {
            mPid = adzIdSplit[0];
            log("广告开始 pid : " + mPid);
        } else {
            return false;
        }
        if (TextUtils.isEmpty(mPid)) {
            return false;
        }

        if (null == ctx || ((Activity) ctx).isFinishing()) {
            return false;
        }

        AppLovinSdkManager.getInstance().getApplovinSdk(ctx).setMediationProvider("max");

        AppLovinSdkManager.getInstance().initSDK(ctx, "", new SdkInit.InitListener() {

            @Override
            public void onInitSucceed(Object data) {
                // Checked again because init can finish later. A finishing Activity, or a request
                // that has already timed out, starts no load.
                if (null == ctx || ((Activity) ctx).isFinishing()) {
                    return;
                }

                if (isTimeOut) {
                    return;
                }

                log("onInitSucceed");
                String key = mPid + "_" + getPlatAdzCodeAdzTypeKey();

                MaxAdCache adCache = MaxAdCacheStore.getMaxAds(key);

                if (adCache == null) {
                    loadAd();
                    return;
                }

                // The entry is taken over only once it has loaded and holds an ad: it is removed
                // from the store, rebound to adListener, and its creative id is copied or awaited.
                // While it is still loading, no new load is started here.
                if (adCache.isLoadAds() && adCache.getInterstitialAd() != null) {
                    isCacheInstance = true;
                    MaxAdCacheStore.removeMaxAds(key);
                    interstitialAd = adCache.getInterstitialAd();
                    interstitialAd.setListener(adListener);
                    if (!TextUtils.isEmpty(adCache.getCreativeId())) {
                        setCreativeId(adCache.getCreativeId());
                    } else {
                        adCache.setMaxAdReviewListener(new MaxAdReviewListener() {
                            @Override
                            public void onCreativeIdGenerated(
                                    @NonNull String creativeId, @NonNull MaxAd maxAd) {
                                setCreativeId(creativeId);
                            }
                        });
                    }
                    // The cached ad info goes through the same delayed path as a fresh load; null
                    // ad info returns without notifying.
                    notifyAdLoad(adCache.getAdInfo());
                }
            }

            @Override
            public void onInitFail(Object data) {
                log("onInitFail");
                notifyRequestAdFail("init fail");
            }
        });
        return true;
    }

    @Override
    public void startShowAd() {
        log("startShowAd");
        if (null == ctx || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared before showing, so only a display from this show lets onAdHidden report
                // completion.
                canReportVideoComplete = false;
                if (interstitialAd != null && interstitialAd.isReady()) {
                    interstitialAd.showAd();
                }
            }
        });
    }

    private void loadAd() {
        // A fresh load allows parking at timeout and marks the instance as not cached.
        isStartLoad = true;
        isCacheInstance = false;
        interstitialAd = new MaxInterstitialAd(mPid, (Activity) ctx);
        ecpm = 0;
        interstitialAd.setListener(adListener);
        // Records the creative id and passes it on to a parked cache entry if one was registered
        // at timeout.
        interstitialAd.setAdReviewListener(new MaxAdReviewListener() {
            @Override public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd maxAd) {
                log("creativeId:" + creativeId);
                setCreativeId(creativeId);
                if (maxCreativeIdListener != null) {
                    maxCreativeIdListener.onCreativeIdGenerated(creativeId, maxAd);
                }
            }
        });
        interstitialAd.loadAd();
    }

    MaxAdListener adListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd maxAd) {
            log("onAdLoaded");
            notifyAdLoad(maxAd);
        }

        @Override
        public void onAdLoadFailed(String s, MaxError maxError) {
            log("onAdLoadFailed: " + maxError.getMessage());
            notifyRequestAdFail(maxError.getMessage());
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            log("onAdDisplayed");
            canReportVideoComplete = true;
            notifyVideoStarted();
            if (isCacheInstance) {
                // This extra event fires only for instances taken over from the cache.
                adsOnAdTimeOutShowNewEvent(200);
            }
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            log("onAdHidden");
            // When a display was seen, completion and an empty reward are reported before the
            // close; otherwise only the close is reported.
            if (canReportVideoComplete) {
                notifyVideoCompleted();
                notifyVideoRewarded("");
            }
            notifyCloseVideoAd();
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            log("onAdClicked");
            notifyClickAd();
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            log(" onAdDisplayFailed :" + maxError.getMessage());
            notifyShowAdError(maxError.getCode(), maxError.getMessage());
        }
    };

    private void log(String msg) {
        LogUtils.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    private void notifyAdLoad(final MaxAd ad) {
        if (ad == null) {
            return;
        }
        // Runs on the main thread 500 ms after the load callback; the network name, revenue and
        // bid extras are read from the ad at that point.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ad.getNetworkName() != null) {
                    // A null network name keeps the earlier value.
                    mIntersLoadName = ad.getNetworkName();
                }
                log(" Inter Loaded name : " + mIntersLoadName + " pid " + ad.getNetworkPlacement());
                // This revenue becomes ecpm, is passed as the price to notifyRequestAdSuccess, and
                // is what getSDKPrice returns afterwards.
                ecpm = ad.getRevenue();
                setBidPlatformId(mIntersLoadName);
                notifyRequestAdSuccess(ecpm);
                log("id: " + adPlatConfig.platId + ", isBidding:" + isBidding());
            }
        }, 500);
    }

    private void setBidPlatformId(String networkName) {
        // Only an APPLOVIN_EXCHANGE win adds extras: a fixed platformId and isSubPlat, plus this
        // config's platId as pPlatId. AppLovin and other networks add nothing.
        switch (networkName) {
            case NETWORKNAME_EXCHANGE:
                extraReportParameter.put("platformId", 248);
                extraReportParameter.put("isSubPlat", 3);
                extraReportParameter.put("pPlatId", adPlatConfig.platId);
                break;
            case NETWORKNAME:
                break;
            default:
                break;
        }
    }
}
