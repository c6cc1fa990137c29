/*
 * Starts Unity Ads through SdkInit's run-once flow and passes the consent answer to it as
 * metadata.
 */
package com.jh.adapters;

import android.content.Context;

import com.common.common.UserApp;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

/**
 * Initialises Unity Ads with the game id.
 */
public class UnitySdkManager extends SdkInit {

    /**
     * One shared instance, so every caller shares the same SdkInit state.
     */
    private static final UnitySdkManager instance = new UnitySdkManager();

    public static UnitySdkManager getInstance() {
        return instance;
    }

    @Override
    protected void startInit(Context ctx, String gameId) {
        // The false argument is Unity's test-mode flag, so live ads are requested; both outcomes
        // end in onInitResult.
        UnityAds.initialize(ctx, gameId, false, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                onInitResult(true, null);
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                onInitResult(false, message);
            }
        });
    }

    public void updatePrivacyStates() {
        MetaData gdprMetaData = new MetaData(UserApp.curApp());
        gdprMetaData.set("gdpr.consent", hasPrivacyConsent(UserApp.curApp()));
        // The metadata value takes effect only once committed.
        gdprMetaData.commit();
    }
}
