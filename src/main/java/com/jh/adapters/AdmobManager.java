/*
 * A shared SdkInit subclass for Google Mobile Ads. startInit calls MobileAds.initialize and, once
 * the SDK reports completion, passes true and the returned status to SdkInit's onInitResult.
 * getRequest builds ad requests whose extras are addressed to Admob's own adapter.
 */
package com.jh.adapters;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.jh.utils.LogUtils;

import java.util.Map;

/**
 * Initialises Google Mobile Ads and builds its requests.
 */
public class AdmobManager extends SdkInit {

    /** The adapter class name of an ad that Admob itself served. */
    public static final String ADMOB_ADAPTER_NAME = "com.google.ads.mediation.admob.AdMobAdapter";
    private static final AdmobManager instance = new AdmobManager();

    public static AdmobManager getInstance() {
        return instance;
    }

    @Override
    protected void startInit(Context ctx, String appId) {
        // Init is reported as succeeded whatever the per-adapter states in status say; the status
        // itself is passed on unchanged.
        MobileAds.initialize(ctx, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                onInitResult(true, status);
            }
        });
    }

    /** A request for unit pid carrying the extras for Admob's own adapter. */
    public AdRequest getRequest(Context ctx, Map<String, Object> extras, String pid) {
        Bundle bundle = new Bundle();
        // Each value is stored as its string form, so the number 1 becomes "1" and a null value
        // becomes "null". The extras map itself must not be null.
        for (Map.Entry<String, Object> extra : extras.entrySet()) {
            bundle.putString(extra.getKey(), String.valueOf(extra.getValue()));
        }
        LogUtils.LogDByDebug("Admob request " + pid + " extras " + bundle);
        // The extras are keyed to AdMobAdapter.class, so only Admob's own adapter receives them,
        // not other mediated networks.
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle).build();
    }
}
