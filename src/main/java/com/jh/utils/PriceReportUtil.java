package com.jh.utils;

import java.util.Map;

public class PriceReportUtil {

    /** The platform id of a network MAX names; 0 for one this app has no platform for. */
    public static int getAdzPlatByName(String networkName) {
        if (networkName == null) {
            return 0;
        }
        switch (networkName) {
            case "AppLovin":
                return 859;
            case "APPLOVIN_EXCHANGE":
                return 871;
            case "Google AdMob":
            case "Google Bidding and Google AdMob":
                return 325;
            case "Unity Ads":
                return 642;
            case "Mintegral":
                return 241;
            case "Liftoff Monetize":
            case "Vungle":
                return 647;
            default:
                return 0;
        }
    }

    /** False when the revenue is over the zone's limit for that platform. */
    public static boolean canReportPurchase(double revenue, int adzPlat, Map<String, Double> priceFilterMap) {
        if (priceFilterMap == null) {
            return true;
        }
        Double max = priceFilterMap.get(String.valueOf(adzPlat));
        return max == null || revenue <= max;
    }
}
