package config;

import java.util.List;

import gson.config.bean.local.VirIds;

/**
 * One ad platform of a zone: its id, its comma-separated ids and its virtual sub-platforms.
 */
public class AdPlatConfig {
    public int platId;
    public String adIdVals;
    public List<VirIds> admobPlatVirIds;
    /** 1 when the platform bids. */
    public int bidding;
}
