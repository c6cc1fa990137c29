/*
 * Shows an AdMob collapsible banner at the bottom of the screen, inside a full-screen overlay on
 * the hosting Activity. startRequestAd takes the first id from adIdVals and initializes AdMob.
 * loadAd then builds an AdView on the UI thread with an adaptive size and a request that carries
 * the collapsible extra. The first onAdLoaded marks the ad ready and records which mediation
 * adapter served it, and that name decides how paid events report revenue. startShowAd attaches
 * adRootView to the Activity and puts the banner in it; postCollapseClose destroys the banner and
 * detaches the overlay.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import callback.AdCallback;
import com.common.common.utils.CommonStringUtils;
import com.common.common.utils.CommonUtil;
import com.common.game.UserGameHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.jh.configmanager.AdsCodeConstants;
import com.jh.report.PriceReporter;
import com.jh.utils.AdLoadReporter;
import com.jh.utils.LogUtils;
import com.jh.utils.MaxPurchaseReporter;
import config.AdPlatConfig;
import config.AdzConfig;

import java.util.HashMap;

public class AdmobBannerAdapter extends BannerAdapterBase {

    public static final int ADPLAT_ID = 325;
    // 广告对象
    private AdView mBanner = null;
    /**
     * Mediation adapter class name of the loaded ad. It stays empty until the first onAdLoaded and
     * is compared with AdmobManager.ADMOB_ADAPTER_NAME to pick the revenue reporting path.
     */
    private String mBannerLoadName = "";
    // 广告id
    private String mPid;
    /**
     * Set by the first onAdLoaded of a request and cleared by startRequestAd and by a failed load.
     * isLoaded() also requires mBanner to be non-null.
     */
    private boolean isLoaded = false;
    /**
     * Full-screen container created once in the constructor and reused; each show detaches it and
     * attaches it again to the Activity content.
     */
    private RelativeLayout adRootView;

    public AdmobBannerAdapter(Context ctx, AdzConfig adzInfo, AdPlatConfig adPlatConfig, AdCallback adListener) {
        super(ctx, adzInfo, adPlatConfig, adListener);
        adRootView = new RelativeLayout(this.ctx);
    }

    @Override
    protected boolean needAddFullScreenView() {
        // Only the ADS_CODE_INTERSTITAL5 placement asks for a full-screen view, and the same code
        // keeps postCollapseClose from sending notifyCloseAd.
        if (AdsCodeConstants.ADS_CODE_INTERSTITAL5.equals(adzConfig.adzCode)) {
            return true;
        }
        return false;
    }

    private void addAdRootView(){
        // Empties and detaches the overlay first, because addContentView throws
        // IllegalStateException for a view that already has a parent, so a second show would fail
        // without this.
        clearAdRootView();
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((Activity)ctx).addContentView(adRootView, layoutParams);
    }

    // 添加广告view到adRootView
    private void addBannerView(){
        RelativeLayout.LayoutParams layoutParams = null;
        // In portrait the banner spans the full width; in landscape it is a fixed 360dp wide,
        // matching the 360dp adaptive size requested in loadAd.
        if(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }else{
            layoutParams = new RelativeLayout.LayoutParams(CommonUtil.dip2px(ctx, 360),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Together the two rules pin the banner to the bottom centre of the full-screen overlay.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        adRootView.addView(mBanner, layoutParams);
    }

    private void clearAdRootView(){
        adRootView.removeAllViews();
        // Parent is null when the overlay was never shown or has already been cleared.
        ViewGroup parent = (ViewGroup) adRootView.getParent();
        if (null != parent){
            parent.removeView(adRootView);
        }
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // The listener is removed before destroy so no further callbacks reach this adapter;
        // nulling mBanner makes isLoaded() return false.
        if (mBanner != null) {
            mBanner.setAdListener(null);
            mBanner.destroy();
            mBanner = null;
        }
    }

    @Override
    public boolean isCanReportWFUserValueGroup() {
        return false;
    }

    @Override
    public boolean isCacheRequest(){
        return false;
    }

    @Override
    public void onPause() {
        // Keeps the AdView in step with the Activity lifecycle; before the first load or after a
        // cache clear there is nothing to pause or resume.
        if (mBanner != null) {
            mBanner.pause();
        }
    }

    @Override
    public void onResume() {
        if (mBanner != null) {
            mBanner.resume();
        }
    }

    @Override
    public void postCollapseClose() {
        log(" onCollapseClose ");

        if (null != mBanner){
            // The banner is hidden and destroyed, then the overlay is emptied and detached, so the
            // collapsed ad leaves no view on screen.
            mBanner.setVisibility(View.GONE);
            mBanner.destroy();
        }

        clearAdRootView();

        if (!AdsCodeConstants.ADS_CODE_INTERSTITAL5.equals(adzConfig.adzCode)) {
            notifyCloseAd();
        }
    }

    @Override
    public boolean startRequestAd() {
        log("广告开始");
        // Cleared so that the first onAdLoaded of this new request is the one that counts.
        this.isLoaded = false;
        // split drops trailing empty strings, so "," gives an empty array and returns false here.
        // "" gives one empty element and fails the isEmpty check below, and "a,b" uses "a".
        String[] adzIdSplit = adPlatConfig.adIdVals.split(",");
        if (adzIdSplit.length >= 1) {
            mPid = adzIdSplit[0];
            log("pid : " + mPid);
        } else {
            return false;
        }
        if (TextUtils.isEmpty(mPid) ) {
            return false;
        }
        // The id is checked before ctx, so a missing id fails first; a null ctx or a finishing
        // Activity also fails the request.
        if (null == ctx || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // Returns true at once; the load runs only after init succeeds, and a failed init fails
        // the request.
        AdmobManager.getInstance().initSDK(ctx, "", new SdkInit.InitListener() {
            @Override
            public void onInitSucceed(Object o) {
                loadAd();
            }

            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail("init fail");
            }
        });
        return true;
    }

    // 加载广告
    private void loadAd(){
        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("loadAd");
                mBanner = new AdView(ctx);
                mBanner.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        if (adValue != null) {
                            // Micros become currency units, for example 2500 micros gives 0.0025.
                            double price = adValue.getValueMicros() / 1000000.0;
                            MaxPurchaseReporter.MaxRevenueData revenueData = new MaxPurchaseReporter.MaxRevenueData(price, adPlatConfig.platId,
                                    adzConfig.adzCode, mBannerLoadName);
                            revenueData.setPrecisionType(adValue.getPrecisionType());
                            // The creative id is attached only when AdMob's own adapter served the
                            // ad rather than a mediated network.
                            if (TextUtils.equals(mBannerLoadName, AdmobManager.ADMOB_ADAPTER_NAME)) {
                                revenueData.setCreativeId(creativeId);
                            }
                            // The filter sees every event, including zero-value ones, because it
                            // runs before the value check; an event it rejects is neither saved
                            // nor reported.
                            if (!MaxPurchaseReporter.getInstance().canReportAdmobPurchase(
                                    revenueData, adzConfig.priceFilterMap)){
                                return;
                            }

                            if (adValue.getValueMicros() <= 0) {
                                return;
                            }
                            // Zero and negative values have already returned, so only positive
                            // prices are saved here.
                            saveUserValueGroupPrice(price);
                            String ecpm = CommonStringUtils.microsToPrice(adValue.getValueMicros());

                            // AdMob-served revenue goes through reportAdvPrice. Mediated revenue
                            // goes to PriceReporter: it is reported at once if a show id is
                            // already known for this adzId, otherwise it is saved under the adzId.
                            if (TextUtils.equals(mBannerLoadName, AdmobManager.ADMOB_ADAPTER_NAME)) {
                                reportAdvPrice(ecpm, 1);
                            } else {
                                String pid = PriceReporter.getInstance().getShowIdValue(adzConfig.adzId);
                                if (!TextUtils.isEmpty(pid)) {
                                    PriceReporter.getInstance().reportPrice(pid, ecpm, mPid);
                                } else {
                                    PriceReporter.getInstance().saveShowPrice(adzConfig.adzId, ecpm);
                                }
                            }
                            // Runs on both reporting paths.
                            reportUnionAdvPrice(ecpm);
                        }
                    }
                });
                mBanner.setAdUnitId(mPid);

                AdSize adSize = null;

                // The portrait width comes from the screen through getAdSize; landscape uses a
                // fixed 360dp, matching the layout width set in addBannerView.
                if(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    int screenWidth = CommonUtil.getScreenWidth(ctx);
                    adSize = getAdSize(screenWidth);
                }else{
                    adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, 360);
                }

                mBanner.setAdSize(adSize);
                // The listener is attached before loadAd so that the load callbacks reach
                // bannerListener.
                mBanner.setAdListener(bannerListener);
                mBanner.loadAd(getRequest(ctx));
                // Called when the load starts and again in onAdFailedToLoad.
                setRotaRequestTime();
                reportUnionRequest();
            }
        });
    }

    private AdListener bannerListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            // Only the first onAdLoaded of a request notifies success. Any later call, such as one
            // for refreshed content, is ignored until startRequestAd clears the flag.
            if (!isLoaded) {
                log("onAdLoaded");
                isLoaded = true;

                ResponseInfo responseInfo = mBanner.getResponseInfo();
                if (null != responseInfo) {
                    mBannerLoadName = responseInfo.getMediationAdapterClassName();
                }
                log(" Banner Loaded name : " + mBannerLoadName);
                // canReportData is true only for AdMob's own adapter, and only then is the request
                // reported on success; failures report in every case.
                if (TextUtils.equals(mBannerLoadName, AdmobManager.ADMOB_ADAPTER_NAME)) {
                    canReportData = true;
                    reportRequestAd();
                } else {
                    canReportData = false;
                }
                AdLoadReporter.getInstance().reportAdSuccess();
                notifyRequestAdSuccess();
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // Cleared so that isLoaded() stays false after a failed load.
            isLoaded = false;
            reportRequestAd();
            log("FailedToLoad = " + loadAdError.getCode());
            notifyRequestAdFail("FailedToLoad = " + loadAdError.getCode());
            AdLoadReporter.getInstance().reportErrorMsg(
                    new AdLoadReporter.ErrorMsg(loadAdError.getCode(), loadAdError.getMessage()));
            setRotaRequestTime();
        }

        @Override
        public void onAdOpened() {
            log("Opened");
        }

        @Override
        public void onAdClicked() {
            log("onAdClicked");
            notifyClickAd();
        }

        @Override
        public void onAdClosed() {
            log("Closed");
        }

        @Override
        public void onAdImpression() {
            log("onAdImpression");
            notifyShowAd();
        }
    };

    private AdRequest getRequest(Context context) {
        HashMap<String, Object> extras = new HashMap<>();
        // Request a Google-served collapsible banner on the bottom of the screen.
        extras.put("collapsible", "bottom");
        // AdmobManager builds the request from these extras and mPid.
        return AdmobManager.getInstance().getRequest(context, extras, mPid);
    }

    /**
     * widthPixels is a width in pixels, capped at 1536 px before conversion to dp. E.g. 1080 px at
     * density 2.75 gives 392dp; 2000 px at density 3 is capped and gives 512dp.
     */
    private AdSize getAdSize(int widthPixels) {
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Density converts pixels to dp as widthPixels / density, and the int cast truncates the
        // result.
        float density = outMetrics.density;

        if (widthPixels > 1536) {
            widthPixels = 1536;
        }

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, adWidth);
    }

    /**
     *  是否缓存广告
     */
    @Override
    public boolean isLoaded() {
        // Both conditions must hold. onFinishClearCache nulls mBanner, so a cleared adapter
        // reports not loaded even while the flag is still set.
        return mBanner != null && isLoaded;
    }

    /**
     * 展示广告
     */
    @Override
    public void startShowAd() {
        // Nothing is attached unless a load has succeeded.
        if (isLoaded()) {
            UserGameHelper.showInterstitialCloseCallback();
            // The overlay is reset and attached first, and the banner is then added into it.
            addAdRootView();
            addBannerView();
        }
    }

    private void log(String msg) {
        LogUtils.LogDByDebug(adPlatConfig.platId + "------Admob Collapse Inters " + msg);
    }
}
