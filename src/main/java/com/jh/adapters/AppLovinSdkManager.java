package com.jh.adapters;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

/**
 * Initialises the AppLovin SDK (its key comes from the app's manifest, so the id is unused).
 */
public class AppLovinSdkManager extends SdkInit {

    private static final AppLovinSdkManager instance = new AppLovinSdkManager();

    public static AppLovinSdkManager getInstance() {
        return instance;
    }

    public AppLovinSdk getApplovinSdk(Context ctx) {
        return AppLovinSdk.getInstance(ctx);
    }

    @Override
    protected void startInit(Context ctx, String appId) {
        getApplovinSdk(ctx).initializeSdk(new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdk sdk) {
                onInitResult(true, sdk);
            }
        });
    }
}
