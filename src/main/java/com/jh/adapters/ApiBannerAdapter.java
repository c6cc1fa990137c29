/*
 * Requests a banner through ApiBannerView and hands it to the mediation base class for display.
 * startRequestAd turns the configured id string and platform id into an app id, a location id and
 * an api id, then builds and loads the banner on the UI thread and returns at once. bannerListener
 * records only the first result of each request through isBack; a success stores the delivered
 * view in loadView. startShowAd adds that view to the container, so it has an effect only after a
 * success, and onFinishClearCache destroys the banner and drops the view.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.common.common.net.NetworkChecker;
import com.jh.utils.LogUtils;
import com.self.api.config.ApiConfigManager;
import com.self.api.utils.ApiBannerListener;
import com.self.api.utils.ApiReporter;
import com.self.api.view.ApiBannerView;

import config.AdConfig;
import config.AdzConfig;
import settings.AdPlatConfig;

public class ApiBannerAdapter extends MediationAdapterBase {

    public static final int ADPLAT_ID = 0;
    private String TAG = "AdvApi Banner ";

    private ApiBannerView banner;
    /**
     * Set false when a request starts and true on its first success or failure callback, so each
     * request passes at most one outcome to the base class.
     */
    private boolean isBack;
    /**
     * View delivered by a successful load; startShowAd shows nothing while it is null.
     */
    private View loadView;
    /**
     * Copied from the request on the UI thread so success and show reports carry the same api id
     * and location id.
     */
    private int mApiId;
    private String mLocaionId;

    private void log(String msg) {
        LogUtils.LogDByDebug(TAG + msg);
    }

    public ApiBannerAdapter(ViewGroup viewGroup, Context context, AdConfig adConfig, AdzConfig adzConfig, AdPlatConfig adPlatConfig) {
        super(viewGroup, context, adConfig, adzConfig, adPlatConfig);
    }

    /**
     * Destroys the banner before dropping the reference; loadView is cleared too, so a later
     * startShowAd adds nothing until a new load succeeds.
     */
    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache banner ： " + banner);
        if (null != banner) {
            banner.onDestroy();
            banner = null;
        }
        if (loadView != null) {
            loadView = null;
        }
    }

    @Override
    public boolean startRequestAd() {
        TAG = adPlatConfig.platId + "----" + TAG;
        log("广告开始");
        // Without a network the request fails before any id parsing or view creation.
        if (!NetworkChecker.getInstance().isNetworkAvailable(ctx)) {
            return false;
        }

        String[] split = adPlatConfig.adIdVals.split(",");
        int platId = adPlatConfig.platId;
        // Large platform ids are reduced by integer division, e.g. 52101 / 100 = 521, before the
        // special cases and the api id lookup below.
        if (platId > 10000) {
            platId = platId / 100;
        }
        // The configured ids are replaced entirely here, so this platform always passes the empty
        // checks below.
        if (521 == platId) {
            split = new String[]{"1", "1"};
        }
        // The first configured value moves to the location slot and the app id becomes "1", e.g.
        // "abc" yields appId "1" and pid "abc".
        if (528 == platId || 532 == platId) {
            String key = split[0];
            split = new String[]{"1", key};
        }
        // A string made only of commas splits to an empty array, which is rejected here.
        if (split.length < 1) {
            return false;
        }
        final String appId = split[0];
        // A missing second value leaves pid empty, and the next check then fails the request.
        String pid = "";
        if (split.length >= 2) {
            pid = split[1];
        }
        log("appid : " + appId);
        log("pid : " + pid);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(pid)) {
            return false;
        }
        // ctx is cast to Activity, so the adapter needs an Activity context.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // Element 1 of the looked-up array is the api id used for the banner view and for both
        // reports.
        int apiId = ApiIdLookup.getApiIds(platId)[1];
        log("apiId : " + apiId);

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        isBack = false;
        final int finalApiId = apiId;
        final String locationId = pid;
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (finalApiId == 21) {
                    ApiConfigManager.getInstance().initSDK(ctx);
                }
                mApiId = finalApiId;
                mLocaionId = locationId;
                banner = new ApiBannerView(ctx, finalApiId, appId, locationId, bannerListener);
                if (banner != null) {
                    banner.setRotate(false);
                    boolean isClose = false;
                    // Only a closeBtn value of 1 turns the close button on; any other value hides
                    // it.
                    if (((AdConfig) adzConfig).closeBtn == 1) {
                        isClose = true;
                    }
                    LogUtils.LogDByDebug("isClose : " + isClose);
                    banner.showClose(isClose);
                    banner.load();
                }

            }
        });
        return true;
    }

    /**
     * The add, the show notice and the show report run together on the UI thread and are skipped
     * entirely when no view has been loaded.
     */
    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadView != null) {
                    addAdView(loadView);
                    notifyShowAd();
                    ApiReporter.getInstance().reportEvent(ApiReporter.api_ad_adapter_show,
                            "ban", mApiId, mLocaionId);
                }
            }
        });
    }

    ApiBannerListener bannerListener = new ApiBannerListener() {

        // Ignored once isBack is set, so a success after a failure or a repeated success notifies
        // nothing.
        @Override
        public void onRecieveSuccess(View paramView, String creative_id) {
            log(" 请求成功  paramView : " + paramView);

            if (isBack) {
                return;
            }
            setCreativeId(creative_id);
            isBack = true;
            loadView = paramView;
            notifyRequestAdSuccess();
            ApiReporter.getInstance().reportEvent(ApiReporter.api_ad_adapter_success,
                    "ban", mApiId, mLocaionId);
        }

        @Override
        public void onClicked(View paramView) {
            log(" 点击  ");
            notifyClickAd();
        }

        @Override
        public void onClosedAd(View paramView) {
            log(" 关闭  ");
            notifyCloseAd();

        }

        // isBack is set at once so a later success is dropped, while the failure notice itself is
        // posted 1000 ms later.
        @Override
        public void onRecieveFailed(View paramView, final String errMsg) {
            log(" 请求失败 " + errMsg);

            if (isBack) {
                return;
            }
            isBack = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    notifyRequestAdFail(errMsg);
                }
            }, 1000);
        }

        // Display is not reported here; the show notice comes from startShowAd.
        @Override
        public void onDisplayed(View paramView) {

        }

        @Override
        public void onCompleted(View paramView) {

            log(" onCompleted");
        }

        @Override
        public void onSpreadPrepareClosed() {
            log(" SpreadPrepareClosed");
        }
    };
}
