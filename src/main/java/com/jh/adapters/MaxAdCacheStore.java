package com.jh.adapters;

import java.util.HashMap;
import java.util.Map;

/**
 * MAX ads parked by a request that timed out, by key, for the next request to take.
 */
public class MaxAdCacheStore {

    private static final Map<String, MaxAdCache> maxAds = new HashMap<>();

    public static synchronized MaxAdCache getMaxAds(String key) {
        return maxAds.get(key);
    }

    public static synchronized void putMaxAds(String key, MaxAdCache cache) {
        maxAds.put(key, cache);
    }

    public static synchronized void removeMaxAds(String key) {
        maxAds.remove(key);
    }
}
