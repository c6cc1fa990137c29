package com.jh.adapters;

import android.content.Context;

import config.AdPlatConfig;
import config.AdzConfig;
import callback.AdCallback;

/**
 * 全屏类广告基类
 *
 */
public abstract class AbstractFullScreenAdapter extends InterstitialAdapterBase {

    /**
     * Adds nothing to InterstitialAdapterBase; all arguments pass straight through.
     */
    public AbstractFullScreenAdapter(Context ctx, AdzConfig adzConfig, AdPlatConfig adPlatConfig , AdCallback adListener) {
        super(ctx, adzConfig, adPlatConfig, adListener);
    }

}
