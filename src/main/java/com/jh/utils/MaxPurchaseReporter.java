/*
 * Turns a MaxRevenueData into one "ad_purchase" event and skips it when a price filter refused it
 * or the revenue is not positive. canReportAdmobPurchase runs the zone's limit check first and
 * passes its answer into reportMaxAppPurchase, so the filter and the report use the same verdict.
 */
package com.jh.utils;

import com.common.common.BaseActivityHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports each paid impression's revenue as the app's purchase-value event.
 */
public class MaxPurchaseReporter {

    private static final MaxPurchaseReporter instance = new MaxPurchaseReporter();

    public static MaxPurchaseReporter getInstance() {
        return instance;
    }

    public void reportMaxAppPurchase(MaxRevenueData data, boolean canReport) {
        // Zero or negative revenue is never reported, whatever canReport says.
        if (!canReport || data.revenue <= 0) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("revenue", data.revenue);
        params.put("platId", data.platId);
        params.put("adzCode", data.adzCode);
        params.put("networkName", data.networkName);
        params.put("precision", data.precisionType);
        params.put("creativeIdPrimary", data.creativeIdPrimary);
        params.put("creativeId", data.creativeId);
        BaseActivityHelper.onNewEvent("ad_purchase", params, new int[]{1});
    }

    /**
     * An Admob paid event is filtered by the zone's limit for the Admob platform itself, and
     * reported as a purchase when it passes.
     */
    public boolean canReportAdmobPurchase(MaxRevenueData data, Map<String, Double> priceFilterMap) {
        // PriceReportUtil allows the event when the map is null, when it has no entry for this
        // platform id, or when revenue is at most the limit; with {"325": 0.5}, revenue 0.7 on
        // platform 325 is refused and 0.4 passes.
        boolean canReport = PriceReportUtil.canReportPurchase(data.revenue, data.platId, priceFilterMap);
        reportMaxAppPurchase(data, canReport);
        // Returns the filter's verdict, which can be true even when zero revenue meant nothing was
        // sent.
        return canReport;
    }

    public static class MaxRevenueData {
        private final double revenue;
        private final int platId;
        private final String adzCode;
        private final String networkName;
        /**
         * Optional fields left unset stay null and are sent as null parameters.
         */
        private String precisionType;
        private String creativeIdPrimary;
        private String creativeId;

        public MaxRevenueData(double revenue, int platId, String adzCode, String networkName) {
            this.revenue = revenue;
            this.platId = platId;
            this.adzCode = adzCode;
            this.networkName = networkName;
        }

        public void setPrecisionTypeStr(String precisionType) {
            this.precisionType = precisionType;
        }

        /** Admob's precision: 0 unknown, 1 estimated, 2 publisher provided, 3 precise. */
        public void setPrecisionType(int precisionType) {
            String[] names = {"unknown", "estimated", "publisher_defined", "exact"};
            // Out-of-range values such as -1 or 4 fall back to "unknown" instead of throwing.
            this.precisionType = precisionType >= 0 && precisionType < names.length ? names[precisionType] : "unknown";
        }

        public void setCreativeIdPrimary(String creativeIdPrimary) {
            this.creativeIdPrimary = creativeIdPrimary;
        }

        public void setCreativeId(String creativeId) {
            this.creativeId = creativeId;
        }
    }
}
