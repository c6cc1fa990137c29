package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import callback.AdCallback;
import config.AdPlatConfig;
import config.AdzConfig;

/**
 * A banner shown in a full-screen slot. When needAddFullScreenView() is true, a shown ad gets a
 * transparent layer over the activity: a tap on it closes the ad.
 */
public abstract class BannerAdapterBase extends InterstitialAdapterBase {

    private View fullScreenView;

    public BannerAdapterBase(Context ctx, AdzConfig adzConfig, AdPlatConfig adPlatConfig, AdCallback adCallback) {
        super(ctx, adzConfig, adPlatConfig, adCallback);
    }

    protected boolean needAddFullScreenView() {
        return false;
    }

    /** Hides the ad and takes its views away. */
    public abstract void postCollapseClose();

    @Override
    protected void notifyShowAd() {
        super.notifyShowAd();
        if (needAddFullScreenView() && fullScreenView == null && ctx instanceof Activity) {
            addFullScreenView();
        }
    }

    private void addFullScreenView() {
        final ViewGroup content = ((Activity) ctx).findViewById(android.R.id.content);
        fullScreenView = new View(ctx);
        fullScreenView.setBackgroundColor(Color.TRANSPARENT);
        fullScreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.removeView(fullScreenView);
                fullScreenView = null;
                postCollapseClose();
                notifyCloseAd();
            }
        });
        // Under the ad's own view, the last one added, so the ad still takes its own taps.
        content.addView(fullScreenView, Math.max(0, content.getChildCount() - 1),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
