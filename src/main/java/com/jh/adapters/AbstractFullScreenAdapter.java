package com.jh.adapters;

import android.content.Context;

import config.AdPlatConfig;
import config.AdzConfig;
import listener.InterstitialAdListener;

/**
 * 全屏类广告基类
 *
 */
public abstract class AbstractFullScreenAdapter extends InterstitialAdAdapter {

    /**
     * Adds nothing to InterstitialAdAdapter; all arguments pass straight through.
     */
    public AbstractFullScreenAdapter(Context ctx, AdzConfig adzConfig, AdPlatConfig platformConfigs , InterstitialAdListener adListener) {
        super(ctx, adzConfig, platformConfigs, adListener);
    }

}
