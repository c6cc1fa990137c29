// Stand-in for Google Mobile Ads' banner view (an ad service, not rebuilt). A load answers after
// LOAD_MILLIS on the main looper, filled by the demand set below (no adapter: no fill); the first
// time a loaded banner is attached to a window it makes its impression and its paid event.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;

public class AdView extends FrameLayout {

    public static final long LOAD_MILLIS = 300;
    /** The demand: the adapter class that serves the next load (null: none), and its value. */
    public static String fillAdapterClassName = AdMobAdapter.class.getName();
    public static long fillValueMicros = 1500;

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener paidListener;
    private ResponseInfo responseInfo;
    private boolean impressed;
    private boolean destroyed;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        final String adapter = fillAdapterClassName;
        handler.postDelayed(() -> {
            if (destroyed || adListener == null) {
                return;
            }
            if (TextUtils.isEmpty(adUnitId) || adSize == null) {
                adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid request"));
            } else if (adapter == null) {
                adListener.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            } else {
                responseInfo = new ResponseInfo(adapter);
                adListener.onAdLoaded();
            }
        }, LOAD_MILLIS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (responseInfo == null || impressed || destroyed) {
            return;
        }
        impressed = true;
        final long micros = fillValueMicros;
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdImpression();
            }
            if (paidListener != null) {
                paidListener.onPaidEvent(new AdValue(3, micros));
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
        paidListener = null;
    }
}
