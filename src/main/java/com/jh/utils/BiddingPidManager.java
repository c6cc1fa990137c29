package com.jh.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import config.AdzConfig;
import gson.config.bean.local.VirIds;

/**
 * Knows each mediating platform's virtual sub-platform ids, by the platform's first id, and the
 * pid a MAX fill is reported under.
 */
public class BiddingPidManager {

    private static final BiddingPidManager instance = new BiddingPidManager();
    private final Map<String, List<VirIds>> virIdsByPid = new HashMap<>();

    public static BiddingPidManager getInstance() {
        return instance;
    }

    public synchronized void putVirIds(String pid, List<VirIds> virIds) {
        if (virIds != null) {
            virIdsByPid.put(pid, virIds);
        }
    }

    /**
     * A fill by AppLovin itself, or one that names no placement, is reported under the MAX unit
     * id; a fill by another network under that network's placement.
     */
    public String getMaxBiddingReportPid(String networkName, String networkPlacement, AdzConfig adzConfig, String pid) {
        if (TextUtils.isEmpty(networkPlacement) || TextUtils.equals(networkName, "AppLovin")
                || TextUtils.equals(networkName, "APPLOVIN_EXCHANGE")) {
            return pid;
        }
        return networkPlacement;
    }

    /** The virtual id of the platform with first id pid whose unit is unitId, or null. */
    public synchronized VirIds getMaxVirIdsByUnitid(String unitId, String pid) {
        List<VirIds> virIds = virIdsByPid.get(pid);
        if (virIds == null || unitId == null) {
            return null;
        }
        for (VirIds v : virIds) {
            if (unitId.equals(v.virId)) {
                return v;
            }
        }
        return null;
    }
}
