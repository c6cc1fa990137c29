package com.jh.adapters;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.device.ads.DTBAdRequest;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.common.common.LocalConfig;

import config.AdzConfig;

/**
 * Attaches an Amazon bid request to a MAX ad before it loads, when the local settings name an
 * Amazon slot for the zone ("amazonSlot_" + zone code).
 */
public class AmazonBidHelper {

    private static final String AMAZON_AD_REQUEST = "amazon_ad_request";
    private static final AmazonBidHelper instance = new AmazonBidHelper();

    public static AmazonBidHelper getInstance() {
        return instance;
    }

    private String slot(AdzConfig adzConfig) {
        return LocalConfig.getString("amazonSlot_" + adzConfig.adzCode, "");
    }

    public void addMaxAmazonInterstitial(Context ctx, AdzConfig adzConfig, MaxInterstitialAd ad) {
        String slot = slot(adzConfig);
        if (!TextUtils.isEmpty(slot)) {
            ad.setLocalExtraParameter(AMAZON_AD_REQUEST, new DTBAdRequest(slot));
        }
    }

    public void addMaxAmazonVideo(Context ctx, AdzConfig adzConfig, MaxRewardedAd ad) {
        String slot = slot(adzConfig);
        if (!TextUtils.isEmpty(slot)) {
            ad.setLocalExtraParameter(AMAZON_AD_REQUEST, new DTBAdRequest(slot));
        }
    }
}
