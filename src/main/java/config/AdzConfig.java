package config;

import java.util.Map;

/**
 * One ad zone (slot) as the mediation core hands it to an adapter.
 */
public class AdzConfig {
    public String adzId;
    public String adzCode;
    public int adzType;
    /**
     * The highest per-impression revenue that may be reported, by platform id (as a string); a
     * platform without an entry is not limited.
     */
    public Map<String, Double> priceFilterMap;
}
