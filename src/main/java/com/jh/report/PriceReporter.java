package com.jh.report;

import android.text.TextUtils;

import com.common.common.BaseActivityHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the revenue of fills by sub-platforms (networks mediated by another platform) under
 * their own pid, with the bidding prices saved for that pid at show time.
 */
public class PriceReporter {

    private static final PriceReporter instance = new PriceReporter();
    private final Map<String, Object[]> biddingPrices = new HashMap<>();
    private final Map<String, String> creativeIds = new HashMap<>();
    private final Map<String, String> showIds = new HashMap<>();
    private final Map<String, String> showPrices = new HashMap<>();

    public static PriceReporter getInstance() {
        return instance;
    }

    public synchronized void saveBiddingPrice(String pid, double adPrice, double losePrice, String losePlat) {
        if (!TextUtils.isEmpty(pid)) {
            biddingPrices.put(pid, new Object[]{adPrice, losePrice, losePlat});
        }
    }

    public synchronized void reportPrice(String pid, String price, String parentPid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pid", pid);
        params.put("price", price);
        params.put("parentPid", parentPid);
        Object[] bid = biddingPrices.remove(pid);
        if (bid != null) {
            params.put("adPrice", bid[0]);
            params.put("losePrice", bid[1]);
            params.put("losePlat", bid[2]);
        }
        BaseActivityHelper.onNewEvent("sub_plat_price", params, new int[]{1});
    }

    public synchronized String getCreativeId(String pid) {
        return creativeIds.get(pid);
    }

    /**
     * A sub-platform's show in zone adzId: its pid and creative id. A price saved for the zone
     * before the show is reported now.
     */
    public synchronized void saveShowId(String adzId, String pid, String creativeId) {
        showIds.put(adzId, pid);
        creativeIds.put(pid, creativeId);
        String price = showPrices.remove(adzId);
        if (price != null) {
            reportPrice(pid, price, "");
        }
    }

    public synchronized String getShowIdValue(String adzId) {
        return showIds.get(adzId);
    }

    public synchronized void saveShowPrice(String adzId, String price) {
        showPrices.put(adzId, price);
    }
}
