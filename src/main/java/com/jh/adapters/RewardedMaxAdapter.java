/*
 * Drives one client-side-bidding rewarded video request through AppLovin MAX and reports its price
 * and revenue. startRequestAd initializes the SDK, then either reuses a loaded instance parked in
 * MaxAdCacheStore under the first configured id or calls loadAd to build a fresh MaxRewardedAd.
 * Load callbacks pass through notifyAdLoad, which after a short delay resolves the child
 * placement, sets the bid report parameters and announces the price. Revenue callbacks report
 * prices at once and creative ids two seconds later. If requestC2STimeOut fires after loading
 * began, the instance is parked for a later request, and onFinishClearCache then leaves it
 * attached.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adv.core.AdsManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.common.common.utils.CommonStringUtils;
import com.jh.report.PriceReporter;
import com.jh.utils.BiddingPidManager;
import com.jh.utils.LogUtils;
import com.jh.utils.MaxPurchaseReporter;
import com.jh.utils.PriceReportUtil;

import callback.AdCallback;
import config.AdPlatConfig;
import config.AdzConfig;
import gson.config.bean.local.VirIds;

import java.util.HashMap;
import java.util.List;

/**
 * Rewarded video through AppLovin MAX in client-side bidding. When a request times out after
 * loading has started, the instance is parked in MaxAdCacheStore under its first id so the next
 * request can reuse it instead of loading again.
 */
public class RewardedMaxAdapter extends InterstitialAdapterBase {
    private static final String NETWORKNAME = "AppLovin";
    private static final String NETWORKNAME_EXCHANGE = "APPLOVIN_EXCHANGE";
    /**
     * Current MAX instance; set by loadAd or taken from the cache, and cleared by
     * onFinishClearCache only when no timeout occurred.
     */
    private MaxRewardedAd rewardedAd;
    /**
     * Set once loadAd runs; requestC2STimeOut parks an instance only when this is true.
     */
    private boolean isStartLoad;
    private String mPid;
    private String childPlacementId;
    private VirIds mVirIds = null;
    /**
     * Revenue of the loaded ad as given by MAX; reset to 0 on each fresh load and read by
     * getSDKPrice.
     */
    private double ecpm = 0;
    /**
     * True when the instance came from MaxAdCacheStore, which makes onAdDisplayed fire the
     * timeout-show event.
     */
    private boolean isCacheInstance;
    /**
     * Bid report parameters filled by setBidPlatformId and emptied at the start of every request.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();
    private String adNetWorkName = "";
    /**
     * Cache entry that should receive a creative id arriving after a timeout; set in
     * requestC2STimeOut and called by the review listener installed in loadAd.
     */
    private MaxAdReviewListener maxCreativeIdListener;

    public static final int ADPLAT_C2S_ID = 859;

    public RewardedMaxAdapter(Context ctx, AdzConfig adzConfig, AdPlatConfig adPlatConfig, AdCallback adListener) {
        super(ctx, adzConfig, adPlatConfig, adListener);
    }

    @Override
    public boolean isRequestingC2SInstanceAds() {
        log("isRequestingC2SInstanceAds");
        // Only the first comma-separated id is used; an empty adIdVals yields a single empty
        // string, which the isEmpty check rejects.
        String[] pids = adPlatConfig.adIdVals.split(",");
        if (pids == null || pids.length < 1) {
            return false;
        }
        String pid = pids[0];
        if (TextUtils.isEmpty(pid)) {
            return false;
        }

        MaxAdCache videoAd = MaxAdCacheStore.getMaxAds(pid);
        if (videoAd == null) {
            return false;
        }

        return !videoAd.isLoadAds();
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    public boolean startRequestAd() {
        // Parameters left from a previous request would otherwise leak into this request's
        // reports.
        if (extraReportParameter.size() > 0) {
            extraReportParameter.clear();
        }
        String[] pids = adPlatConfig.adIdVals.split(",");
        if (pids == null || pids.length < 1) {
            return false;
        }
        mPid = pids[0];
        log("广告开始 pid : " + mPid);
        if (TextUtils.isEmpty(mPid)) {
            return false;
        }
        // ctx must be an Activity: it is cast here, in loadAd and in startShowAd.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        AppLovinSdkManager.getInstance().getApplovinSdk(ctx).setMediationProvider("max");
        // The outcome arrives asynchronously; returning true only means the request has started.
        AppLovinSdkManager.getInstance().initSDK(ctx, "", new SdkInit.InitListener() {
            @Override
            public void onInitSucceed(Object o) {
                log("onInitSucceed");
                // Once the request has timed out, a late init success starts nothing.
                if (ctx == null || ((Activity) ctx).isFinishing() || isTimeOut) {
                    return;
                }

                // Three outcomes: no entry loads fresh; a loaded entry with an instance is reused;
                // an entry still loading or without an instance matches neither branch, so nothing
                // is loaded or notified from here.
                MaxAdCache rewardedAdCache = MaxAdCacheStore.getMaxAds(mPid);
                if (rewardedAdCache == null) {
                    loadAd();
                } else {
                    // 广告加载成功过，但是实例是空，不能使用
                    if (rewardedAdCache.isLoadAds() && rewardedAdCache.getRewardedAd() != null) {
                        log("存在缓存，直接使用");
                        isCacheInstance = true;
                        setStartRotaRequestTime(rewardedAdCache.getStartRotaRequestTime());
                        // The entry is removed before reuse so a later lookup cannot return the
                        // same instance.
                        MaxAdCacheStore.removeMaxAds(mPid);
                        rewardedAd = rewardedAdCache.getRewardedAd();
                        // Rebinds callbacks so show, reward and close events reach this adapter.
                        rewardedAd.setListener(rewardedListener);

                        if (!TextUtils.isEmpty(rewardedAdCache.getCreativeId())) {
                            setCreativeId(rewardedAdCache.getCreativeId());
                        } else {
                            // The creative id has not arrived yet, so a listener is registered on
                            // the entry to set it on this adapter when it does.
                            rewardedAdCache.setMaxAdReviewListener(new MaxAdReviewListener() {
                                @Override
                                public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd maxAd) {
                                    setCreativeId(creativeId);
                                }
                            });
                        }
                        // Goes through the same delayed path as a fresh load, using the ad info
                        // the entry kept.
                        notifyAdLoad(rewardedAdCache.getAdInfo());
                    }
                }
            }

            @Override
            public void onInitFail(Object o) {
                log("onInitFail");
                notifyRequestAdFail("init fail");
            }
        });
        return true;
    }

    @Override
    protected String getAdNetworkName() {
        return adNetWorkName;
    }

    /**
     * Builds and starts a new MaxRewardedAd for mPid, attaching the creative-id, event and revenue
     * listeners before loadAd, then records the request time and sends the bid request reports.
     */
    private void loadAd() {
        isStartLoad = true;
        isCacheInstance = false;
        rewardedAd = MaxRewardedAd.getInstance(mPid, (Activity) ctx);
        AmazonBidHelper.getInstance().addMaxAmazonVideo(ctx, adzConfig, rewardedAd);
        ecpm = 0;
        rewardedAd.setAdReviewListener(new MaxAdReviewListener() {
            @Override
            public void onCreativeIdGenerated(@NonNull String creativeId, @NonNull MaxAd ad) {
                log("creativeId:" + creativeId);
                setCreativeId(creativeId);
                // Forwards to a cache entry created by requestC2STimeOut, so an id generated after
                // the timeout still reaches that entry.
                if (maxCreativeIdListener != null) {
                    maxCreativeIdListener.onCreativeIdGenerated(creativeId, ad);
                }
            }
        });
        rewardedAd.setListener(rewardedListener);
        rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                log("onAdRevenuePaid ad " + ad);
                if (ad != null) {
                    double singleShowPrice = ad.getRevenue();
                    log("onAdRevenuePaid  singleShowPrice：" + singleShowPrice);
                    AdsManager.getInstance().ecpmCallBack(adzConfig.adzType, ad.getRevenue());
                    String mediatedNetworkName = ad.getNetworkName();
                    boolean isUserPid = false;
                    // Ads served by AppLovin itself or its exchange are reported as this
                    // placement's own price; any other network is reported through PriceReporter
                    // under its resolved child pid.
                    if (TextUtils.equals(mediatedNetworkName, NETWORKNAME) ||
                            TextUtils.equals(mediatedNetworkName, NETWORKNAME_EXCHANGE)) {
                        isUserPid = true;
                    }

                    boolean canReport = PriceReportUtil.canReportPurchase(ad.getRevenue()
                            , PriceReportUtil.getAdzPlatByName(mediatedNetworkName), adzConfig.priceFilterMap);
                    String reportPid = AdReportPidResolver.getReportPid(ad, adzConfig, isBidding());

                    if (canReport && ad.getRevenue() > 0) {
                        // Revenue is per impression and is multiplied by 1,000,000 for the
                        // reported value, so 0.5 becomes 500000.
                        String ecpm = CommonStringUtils.doubleToString(ad.getRevenue() * 1000000);
                        if (isUserPid) {
                            reportAdvPrice(ecpm, 1);
                        } else {
                            PriceReporter.getInstance().reportPrice(reportPid, ecpm, mPid);
                        }
                        reportUnionAdvPrice(ecpm);
                    }

                    MaxPurchaseReporter.MaxRevenueData data = new MaxPurchaseReporter.MaxRevenueData(ad.getRevenue()
                            , adPlatConfig.platId, adzConfig.adzCode, mediatedNetworkName);
                    data.setPrecisionTypeStr(ad.getRevenuePrecision());
                    // Revenue data is sent in every case, with canReport passed along, even when
                    // the price reports above were skipped.
                    reportMaxValue(data, isUserPid, reportPid, canReport);
                }
            }
        });

        rewardedAd.loadAd();
        setRotaRequestTime();
        reportChildBidRequest();
        reportUnionBidRequest();
    }

    /**
     * Waits 2 seconds on the main thread before reading creativeId, so an id set during that
     * window is included in the revenue report; non-AppLovin ads also get the id stored under
     * their child pid.
     */
    private void reportMaxValue(final MaxPurchaseReporter.MaxRevenueData data, final boolean isUserPid, final String reportPid, final boolean canReport) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                data.setCreativeIdPrimary(creativeId);
                if (isUserPid) {
                    data.setCreativeId(creativeId);
                } else {
                    // Non-AppLovin networks use the creative id stored for their child pid.
                    data.setCreativeId(PriceReporter.getInstance().getCreativeId(reportPid));
                }
                MaxPurchaseReporter.getInstance().reportMaxAppPurchase(data, canReport);
            }
        }, 2000);

    }

    /**
     * Sends a bid request report for each virtual id whose bidding flag is 1, using mediation type
     * 3 as getMediationType returns; a null or empty list sends nothing.
     */
    protected void reportChildBidRequest() {

        List<VirIds> list = adPlatConfig.admobPlatVirIds;

        if (list != null && !list.isEmpty()) {
            for (VirIds virIds : list) {
                if (virIds.getBidding() == 1) {
                    reportBidPriceRequest(virIds.getPlatformId(), virIds.getAdzPlat(), virIds.getVirId(), 3, adPlatConfig.platId);
                }
            }
        }
    }

    @Override
    protected int getMediationType() {
        return 3;
    }

    @Override
    public boolean isLoaded() {
        if (rewardedAd != null && rewardedAd.isReady()) {
            log(" isLoad true : ");
            return true;
        }
        return false;
    }

    @Override
    public void startShowAd() {
        log("startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        // Saves the child placement's bidding price before showing; childPlacementId is set in
        // notifyAdLoad and stays null if no load was notified.
        PriceReporter.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again on the UI thread, as it can change between isLoaded
                // and this run.
                if (rewardedAd != null && rewardedAd.isReady()) {
                    rewardedAd.showAd();
                }
            }
        });
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // After a timeout the instance and its listener are kept, since requestC2STimeOut may have
        // parked it in MaxAdCacheStore for reuse.
        if (rewardedAd != null && !isTimeOut) {
            rewardedAd.setListener(null);
            rewardedAd = null;
        }
    }

    @Override
    public boolean isCanReportWFUserValueGroup() {
        return false;
    }

    MaxRewardedAdListener rewardedListener = new MaxRewardedAdListener() {
        @Override
        public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
            log(" onUserRewarded");
            // Completion is notified before the reward, so listeners see both in that order.
            notifyVideoCompleted();
            notifyVideoRewarded("");
        }

        @Override
        public void onRewardedVideoStarted(MaxAd maxAd) {
            log("onRewardedVideoStarted");

        }

        @Override
        public void onRewardedVideoCompleted(MaxAd maxAd) {
            log(" onRewardedVideoCompleted");
        }

        @Override
        public void onAdLoaded(MaxAd maxAd) {
            log(" onAdLoaded");
            notifyAdLoad(maxAd);
        }

        @Override
        public void onAdLoadFailed(String s, MaxError maxError) {
            log("onAdLoadFailed: " + maxError.getMessage());
            notifyRequestAdFail(maxError.getMessage());

        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            log(" onAdDisplayed");
            notifyVideoStarted();
            // A cached instance means this show follows a timed-out request, which gets its own
            // event.
            if (isCacheInstance) {
                adsOnAdTimeOutShowNewEvent(200);
            }

        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            log(" onAdHidden");
            notifyCloseVideoAd();

        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            log("  onAdDisplayFailed : ");
            notifyShowAdError(maxError.getCode(), maxError.getMessage());

        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            log("  onAdClicked : ");
            notifyClickAd();
        }
    };

    /**
     * Ignores a null ad; otherwise, 500 ms later on the main thread, resolves the child placement
     * and its VirIds from the network name and placement, stores the revenue as ecpm and reports
     * success with that price.
     */
    private void notifyAdLoad(final MaxAd maxAd) {
        log("notifyAdLoad");
        if (maxAd == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                String platName = maxAd.getNetworkName() != null ? maxAd.getNetworkName() : "";
                log(" Video Loaded name : " + platName + " pid " + maxAd.getNetworkPlacement());

                childPlacementId = BiddingPidManager.getInstance().getMaxBiddingReportPid(platName, maxAd.getNetworkPlacement(), adzConfig, mPid);
                mVirIds = BiddingPidManager.getInstance().getMaxVirIdsByUnitid(childPlacementId, mPid);

                ecpm = maxAd.getRevenue();
                adNetWorkName = platName;
                // Zero or negative revenue means no usable price, so a filled-value event is
                // reported under the child placement.
                if (ecpm <= 0) {
                    reportFilledValueEvent(platName, childPlacementId);
                }

                // Runs before notifyRequestAdSuccess so the report flags and parameters are ready
                // when the price is announced.
                setBidPlatformId(platName);
                notifyRequestAdSuccess(ecpm);
                reportUnionBidRequestSuccess(ecpm);
            }
        }, 500);
    }


    /**
     * Chooses the report target by network name: AppLovin reports as this platform, the exchange
     * adds fixed platform parameters, and any other network reports through its VirIds, allowing
     * bidding reports only when its bidding flag is 1 and adding no parameters when VirIds is
     * null.
     */
    private void setBidPlatformId(String platName) {
        if (platName.equals(NETWORKNAME)) {
            canReportData = true;
        } else if (platName.equals(NETWORKNAME_EXCHANGE)) {
            extraReportParameter.put("platformId", 871);
            extraReportParameter.put("isSubPlat", 3);
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
            canReportData = true;
        } else {
            canReportData = false;
            //获取当前 broker 的建议上报参数
            if (mVirIds == null) {
                canReportBidding = false;
                return;
            }

            if (mVirIds.bidding == 1) {
                canReportBidding = true;
            } else {
                canReportBidding = false;
            }

            extraReportParameter.put("platformId", mVirIds.platformId);
            extraReportParameter.put("adzPlat", mVirIds.adzPlat);
            extraReportParameter.put("adIdVals", mVirIds.virId);
            extraReportParameter.put("isSubPlat", 3);
            //上报参数时使用的 parentPlatId 是当前 ADPlat 的
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
        }
    }

    @Override
    public void requestC2STimeOut() {
        log("requestC2STimeOut isStartLoad " + isStartLoad + " rewardedAd " + rewardedAd);
        // Nothing is parked unless loadAd has run on this adapter and left an instance.
        if (isStartLoad) {
            if (rewardedAd != null) {
                MaxAdCache rewardedAdCache = new MaxAdCache(mPid, rewardedAd);
                // Keeps the original request time so a later reuse reports the same start time.
                rewardedAdCache.setStartRotaRequestTime(getStartRotaRequestTime());

                if (!TextUtils.isEmpty(creativeId)) {
                    rewardedAdCache.setCreativeId(creativeId);
                } else {
                    // No creative id yet, so the entry becomes the forwarding target of the review
                    // listener set in loadAd.
                    maxCreativeIdListener = rewardedAdCache;
                }

                MaxAdCacheStore.putMaxAds(mPid, rewardedAdCache);
            }
        }
    }


    @Override
    public double getSDKPrice() {
        // Zero or negative revenue is returned as 0.
        if (ecpm > 0) {
            return ecpm;
        } else {
            return 0;
        }
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    /**
     * Debug log prefixed with the platform id.
     */
    private void log(String msg) {
        LogUtils.LogDByDebug(adPlatConfig.platId + "------Max C2S Video " + msg);
    }
}
