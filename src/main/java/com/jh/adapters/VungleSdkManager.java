/*
 * Starts the Vungle SDK through SdkInit's run-once flow and reports the consent answer as its GDPR
 * status.
 */
package com.jh.adapters;

import android.content.Context;

import com.common.common.UserApp;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;
import com.vungle.ads.VunglePrivacySettings;

/**
 * Initialises the Vungle SDK with the app id.
 */
public class VungleSdkManager extends SdkInit {

    private static final VungleSdkManager instance = new VungleSdkManager();

    public static VungleSdkManager getInstance() {
        return instance;
    }

    @Override
    protected void startInit(Context ctx, String appId) {
        VungleAds.init(ctx, appId, new InitializationListener() {
            @Override
            public void onSuccess() {
                onInitResult(true, null);
            }

            @Override
            public void onError(VungleError error) {
                // The SDK's error message becomes the data each waiting InitListener receives in
                // onInitFail.
                onInitResult(false, error.getErrorMessage());
            }
        });
    }

    public void updatePrivacyStates() {
        // Opted in when hasPrivacyConsent is true, which includes any user outside the EEA; the
        // second argument is a fixed consent message version string.
        VunglePrivacySettings.setGDPRStatus(hasPrivacyConsent(UserApp.curApp()), "1.0.0");
    }
}
