/*
 * What the app needs from its Firebase layer: analytics events from a Bundle or a map, push
 * message handling, remote config values, consent and user properties. The SDK, messaging and
 * remote config each have their own init call.
 */
package com.common.route.statistic.firebase;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

public interface FirebaseProvider {

    void firebaseInit(Context act);

    void onEventBundle(String event_id, Bundle bundle);

    void onEventMap(String event_id, Map<String, Object> obj);

    boolean isValidFCMBundle(Bundle bundle);

    void receiveMessageFromBundle(Bundle bundle);

    void receiveMessageFromRemoteMessage(Object message);

    void fcmInit();

    void fireConfigInit();

    String getFireConfigValue(String key);

    void setDMAConsent();

    void setUserProperty(String key, String value);
}
