/*
 * Loads one AppLovin MAX native ad, renders it into a NativeRender layout and shows it as a banner
 * carrying its auction price. startRequestAd checks the ad unit id and SDK init, clears the price
 * and report map, and starts a MaxNativeAdLoader. onNativeAdLoaded stores the ad, its revenue and
 * any exchange report fields, then renderBannerView builds the layout and binds a MaxNativeAdView
 * to the ad. Success is notified only after that binding, and startShowAd then adds the bound
 * view; onFinishClearCache releases the view, the ad and the loader.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.jh.utils.LogUtils;
import com.jh.view.NativeRender;

import java.util.HashMap;

import config.AdConfig;
import config.AdzConfig;
import settings.AdPlatConfig;

public class AppLovinNativeAdapter extends MediationAdapterBase {

    public static final int ADPLAT_C2S_ID = 145;

    private static final String NETWORKNAME = "AppLovin";
    private static final String NETWORKNAME_EXCHANGE = "APPLOVIN_EXCHANGE";

    /**
     * Revenue of the last loaded ad as returned by MAX, reset to 0 at the start of each request.
     */
    private double ecpm = 0;
    private MaxNativeAdView maxNativeAdView;
    private MaxNativeAdLoader nativeAdLoader;
    private MaxAd loadedNativeAd;
    /**
     * Filled only when the exchange wins and cleared on each request.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<String, Object>();
    private String mPid;

    /**
     * Returns the live map, so callers see later clears and puts.
     */
    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }


    public AppLovinNativeAdapter(ViewGroup viewGroup, Context context, AdConfig adConfig, AdzConfig adzConfig, AdPlatConfig adPlatConfig) {
        super(viewGroup, context, adConfig, adzConfig, adPlatConfig);
    }

    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Max C2S Native Banner ";
        LogUtils.LogDByDebug(tag + msg);
    }

    /**
     * Zero or negative revenue is reported as 0; a positive value such as 0.0025 is returned
     * unchanged.
     */
    @Override
    public double getSDKPrice() {
        if (ecpm > 0) {
            return ecpm;
        }
        return 0;
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // The view is detached only when rootView is set. The loader and any loaded ad are
        // released whether or not a view was rendered.
        if (maxNativeAdView != null) {
            if (rootView != null) {
                rootView.removeView(maxNativeAdView);
                maxNativeAdView = null;
            }
        }
        if (nativeAdLoader != null) {
            if (loadedNativeAd != null) {
                nativeAdLoader.destroy(loadedNativeAd);
                loadedNativeAd = null;
            }
            nativeAdLoader.destroy();
        }
    }

    @Override
    public boolean startRequestAd() {

        // Only the first comma-separated value is used, as the MAX ad unit id.
        String[] split = adPlatConfig.adIdVals.split(",");
        // A string made only of commas splits to an empty array, which is rejected here.
        if (split.length < 1) {
            return false;
        }
        mPid = split[0];
        log("广告开始 pid : " + mPid);
        if (TextUtils.isEmpty(mPid)) {
            return false;
        }
        // ctx is cast to Activity, so the adapter needs an Activity context.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // While the SDK is not initialized, the mediation provider is set, init is started and
        // this request fails; a later request loads once isInit returns true.
        if (!AppLovinSdkManager.getInstance().isInit()) {

            AppLovinSdkManager.getInstance().getApplovinSdk(ctx).setMediationProvider("max");
            AppLovinSdkManager.getInstance().initSDK(ctx, "", null);
            return false;
        }

        // Cleared so a failed load cannot report the price or sub-platform of an earlier ad.
        ecpm = 0;
        extraReportParameter.clear();

        nativeAdLoader = new MaxNativeAdLoader(mPid, ctx);
        // The creative id comes through the review listener, separately from the load callback.
        nativeAdLoader.setAdReviewListener(new MaxAdReviewListener() {
            @Override
            public void onCreativeIdGenerated(@NonNull String s, @NonNull MaxAd maxAd) {
                log("creativeId:" + s);
                setCreativeId(s);
            }
        });
        nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            // A null ad counts as a failure, leaving the price and stored ad from the reset above.
            @Override
            public void onNativeAdLoaded(@Nullable MaxNativeAdView nativeAdView, MaxAd ad) {
                log("onNativeAdLoaded MaxNativeAdView " + nativeAdView + " MaxAd " + ad);
                if (ad == null) {
                    notifyRequestAdFail("");
                    return;
                }
                String revenuePrecision = ad.getRevenuePrecision();
                ecpm = ad.getRevenue();
                String networkName = ad.getNetworkName();
                log("Max auction success price " + ecpm +
                        " network " + networkName + " getRevenuePrecision "
                        + revenuePrecision);
                loadedNativeAd = ad;
                // Only an APPLOVIN_EXCHANGE winner adds sub-platform report parameters, with
                // platformId 145 + 1 = 146. Other networks leave the map empty.
                setBidPlatformId(networkName);
                renderBannerView(ecpm);
            }

            // The MAX error is only logged; the base class gets an empty message.
            @Override
            public void onNativeAdLoadFailed(String s, MaxError maxError) {
                log(" onNativeAdLoadFailed error" + maxError.getMessage());
                notifyRequestAdFail("");
            }

            @Override
            public void onNativeAdClicked(MaxAd maxAd) {
                log(" onNativeAdClicked ");
                notifyClickAd();
            }

            // Expiry is only logged; the stored ad and view stay in place.
            @Override
            public void onNativeAdExpired(MaxAd maxAd) {
                log(" onNativeAdExpired ");
            }
        });
        if (nativeAdLoader != null) {
            nativeAdLoader.loadAd();
        }
        return true;
    }

    /**
     * Networks other than the exchange fall through and leave the map empty; pPlatId carries the
     * configured platform id next to the fixed sub-platform id.
     */
    private void setBidPlatformId(String networkName) {
        switch (networkName) {
            case NETWORKNAME_EXCHANGE:
                extraReportParameter.put("platformId", ADPLAT_C2S_ID + 1);
                extraReportParameter.put("isSubPlat", 3);
                extraReportParameter.put("pPlatId", adPlatConfig.platId);
                break;
        }
    }

    /**
     * The layout is a new FrameLayout sized by the ad's media aspect ratio; the numeric builder
     * options are passed through as given. The outcome of the whole request is decided in the
     * render callback.
     */
    private void renderBannerView(double ecpm) {
        MaxNativeAd maxNativeAd = loadedNativeAd.getNativeAd();
        FrameLayout frameLayout = new FrameLayout(ctx);
        NativeRender.NativeRenderBuilder lNativeRenderBuilder = new NativeRender.NativeRenderBuilder()
                .setRenderType(2)
                .setNativeAdLayout(frameLayout)
                .setMediaLayoutType(3)
                .setFixType(2)
                .setRatio(maxNativeAd.getMediaContentAspectRatio());
        NativeRender lNativeRender = lNativeRenderBuilder
                .build(ctx);
        lNativeRender.render(new NativeRender.NativeRenderCallback() {
            // The view is created and stored even when binding is skipped; binding and the success
            // notice need the loader, the ad and rootView, otherwise the request fails.
            @Override
            public void onRenderSuccess(NativeRender paramNativeRender) {
                log("onRenderSuccess ");
                MaxNativeAdView maxNativeAdView1 = createNativeAdView(paramNativeRender);
                maxNativeAdView = maxNativeAdView1;
                if (nativeAdLoader != null && loadedNativeAd != null && rootView != null) {
                    nativeAdLoader.render(maxNativeAdView1, loadedNativeAd);
                    // The price passed here is the same value getSDKPrice returns for this ad.
                    notifyRequestAdSuccess(ecpm);
                } else {
                    notifyRequestAdFail("");
                }
            }

            @Override
            public void onRenderFail(String s) {
                log("onRenderFail ");
                notifyRequestAdFail("");
            }
        });
    }

    /**
     * The binder is built from the render object, so the MAX view uses the layout NativeRender
     * produced.
     */
    private MaxNativeAdView createNativeAdView(NativeRender render) {
        // Maps the NativeRender view ids to MAX binder slots. The call-to-action button uses the
        // render's action view id.
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder
                .Builder(render)
                .setMediaContentViewGroupId(render.getMediaViewResId())
                .setTitleTextViewId(render.getTitleResId())
                .setBodyTextViewId(render.getDescResId())
                .setIconImageViewId(render.getIconViewResId())
                .setOptionsContentViewGroupId(render.getAdchoiceViewResId())
                .setCallToActionButtonId(render.getActionResId())
                .build();

        return new MaxNativeAdView(binder, ctx);
    }

    /**
     * Shows nothing unless both the ad and the bound view exist; the show notice is sent before
     * the view is added to the container.
     */
    @Override
    public void startShowAd() {
        log("startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        if (loadedNativeAd == null || maxNativeAdView == null) {
            return;
        }
        notifyShowAd();
        addAdView(maxNativeAdView);
    }
}
