/*
 * Starts the Mintegral SDK through SdkInit's run-once flow and passes the app's consent answer to
 * it.
 */
package com.jh.adapters;

import android.content.Context;

import com.common.common.UserApp;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.SDKInitStatusListener;

/**
 * Initialises the Mintegral SDK: the app id and app key are the first two comma-separated ids.
 */
public class SdkManager extends SdkInit {

    /**
     * One shared instance, so every caller shares the same SdkInit state and listener queue.
     */
    private static final SdkManager instance = new SdkManager();

    public static SdkManager getInstance() {
        return instance;
    }

    @Override
    protected void startInit(Context ctx, String ids) {
        // A null string becomes no ids; "a,b,c" uses a as app id and b as app key, while "a" or ""
        // splits to one element and fails at once without calling the SDK.
        String[] split = ids == null ? new String[0] : ids.split(",");
        if (split.length < 2) {
            onInitResult(false, "app id and app key are needed");
            return;
        }
        MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
        sdk.init(sdk.getMBConfigurationMap(split[0], split[1]), ctx, new SDKInitStatusListener() {
            @Override
            public void onInitSuccess() {
                onInitResult(true, null);
            }

            @Override
            public void onInitFail(String errorMsg) {
                onInitResult(false, errorMsg);
            }
        });
    }

    public void updatePrivacyStates() {
        // Consent status is 1 when hasPrivacyConsent is true, otherwise 0.
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(UserApp.curApp(), hasPrivacyConsent(UserApp.curApp()) ? 1 : 0);
    }
}
