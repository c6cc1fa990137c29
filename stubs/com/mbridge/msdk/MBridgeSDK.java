// Stand-in for the Mintegral SDK (an ad service, not rebuilt): init with app id and key answers on
// the main looper (both non-empty: success); the consent status is logged.
package com.mbridge.msdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(final Map<String, String> config, Context context, final SDKInitStatusListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(config.get("appId")) || TextUtils.isEmpty(config.get("appKey"))) {
                listener.onInitFail("app id and app key are needed");
            } else {
                listener.onInitSuccess();
            }
        });
    }

    public void setConsentStatus(Context context, int status) {
        Log.i("Mintegral", "consent " + status);
    }
}
