/*
 * Loads and shows a Unity Ads interstitial for one placement, with adLoaded as the readiness flag
 * shared by the request, load, show and cleanup paths. startRequestAd reads the game id and
 * placement id, initializes the SDK and, once init succeeds, loads the placement. The load
 * listener sets adLoaded and reports success once per reset. startShowAd shows the placement on
 * the UI thread and clears the flag, and the show listener turns start, click, failure and
 * completion into base-class notices.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;

import com.common.common.utils.SharedPreferencesUtil;
import com.jh.utils.LogUtils;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import callback.AdCallback;
import config.AdPlatConfig;
import config.AdzConfig;

public class UnityInterstitialAdapter extends InterstitialAdapterBase {

    /**
     * Set only by a successful load; cleared when a load starts, on show, on timeout and on cache
     * clear.
     */
    private boolean adLoaded = false;
    public static final int ADPLAT_ID = 642;
    /**
     * Stored from the request so the later show uses the same placement that was loaded.
     */
    private String placementId = null;

    public UnityInterstitialAdapter(Context ctx, AdzConfig adzConfig, AdPlatConfig adPlatConfig, AdCallback adListener) {
        super(ctx, adzConfig, adPlatConfig, adListener);
    }

    private void log(String msg) {
        LogUtils.LogDByDebug(adPlatConfig.platId + "------Unity Interstitial " + msg);
    }

    /**
     * Until the stored UNITY_IS_SHOW_FLAG is true the show timeout is 60 * 1000 = 60000 ms; once
     * it is true the base class value applies.
     */
    @Override
    public int getShowOutTime() {
        boolean isShow = SharedPreferencesUtil.getInstance().getBoolean("UNITY_IS_SHOW_FLAG", false);
        if (!isShow) {
            log("getShowOutTime unity set " + 60 + " s");
            return 60 * 1000;
        }
        return super.getShowOutTime();
    }

    @Override
    public boolean isLoaded() {
        log("isLoaded " + adLoaded);
        return adLoaded;
    }

    /**
     * With a missing or finishing Activity the flag is left as it is.
     */
    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        adLoaded = false;
    }

    /**
     * A timed-out request stops reporting as loaded before finish() runs.
     */
    @Override
    public void requestTimeOut() {
        log("requestTimeOut 请求超时");
        adLoaded = false;
        finish();
    }

    @Override
    public boolean startRequestAd() {

        String[] split = adPlatConfig.adIdVals.split(",");
        // both the game id and the placement id are needed
        if (split.length < 2) {
            return false;
        }
        // Values after the second are ignored.
        String gameID = split[0];
        placementId = split[1];

        // Returns true as soon as initialization starts. Loading begins only after init succeeds,
        // and an init failure fails the request.
        UnitySdkManager.getInstance().initSDK(ctx, gameID, new SdkInit.InitListener() {
            @Override
            public void onInitSucceed(Object o) {
                log("广告开始请求 placementId:" + placementId);
                // Reset right before each load so the next loaded callback passes its guard and
                // reports success.
                adLoaded = false;
                UnityAds.load(placementId, mUnityLoadListener);
            }

            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail("init fail");
            }
        });
        return true;
    }

    /**
     * The flag is cleared as soon as the show is posted, before it runs, so isLoaded turns false
     * even if the show later fails.
     */
    @Override
    public void startShowAd() {
        log("startShowAd 展示广告");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("startShowAd:" + placementId);
                UnityAds.show((Activity) ctx, placementId, mUnityShowListener);
            }
        });
        adLoaded = false;
    }

    private IUnityAdsLoadListener mUnityLoadListener = new IUnityAdsLoadListener() {
        // Success is notified only when the flag changes from false to true, so repeated loaded
        // callbacks without a reset notify once.
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            log("onUnityAdsAdLoaded s " + placementId);
            if (!adLoaded) {
                adLoaded = true;
                notifyRequestAdSuccess();
            }
        }

        // The SDK message, not the error name, is passed to notifyRequestAdFail.
        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError unityAdsLoadError, String message) {
            log("onUnityAdsFailedToLoad 广告 error :" + unityAdsLoadError.name());
            notifyRequestAdFail(message);
        }
    };

    private IUnityAdsShowListener mUnityShowListener = new IUnityAdsShowListener() {
        // A failed show is reported as an error with code 0 followed by a close, so the flow ends
        // the same way as after a completed show.
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
            log("onUnityAdsShowFailure error: " + message);
            notifyShowAdError(0, message);
            notifyCloseAd();
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {
            log("onUnityAdsShowStart  ");
            notifyShowAd();
        }

        @Override
        public void onUnityAdsShowClick(String placementId) {
            log("onUnityAdsShowClick  ");
            notifyClickAd();
        }

        // Every completion state is handled the same way and ends in a close notice.
        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
            log("onUnityAdsShowComplete  ");
            notifyCloseAd();
        }
    };
}
