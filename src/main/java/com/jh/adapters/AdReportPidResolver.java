package com.jh.adapters;

import com.applovin.mediation.MaxAd;
import com.jh.utils.BiddingPidManager;

import config.AdzConfig;

/**
 * The pid a MAX fill's revenue is reported under: for a bidding platform the pid BiddingPidManager
 * gives, otherwise the network's placement.
 */
public class AdReportPidResolver {

    public static String getReportPid(MaxAd ad, AdzConfig adzConfig, boolean isBidding) {
        if (isBidding) {
            return BiddingPidManager.getInstance().getMaxBiddingReportPid(ad.getNetworkName(),
                    ad.getNetworkPlacement(), adzConfig, ad.getAdUnitId());
        }
        return ad.getNetworkPlacement();
    }
}
