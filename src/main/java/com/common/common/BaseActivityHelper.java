package com.common.common;

import android.content.Context;

import com.common.route.statistic.firebase.FirebaseProvider;

import java.util.Map;

/**
 * The app's calls into its providers: events, online parameters and the last push command.
 */
public class BaseActivityHelper {

    /** Platform 1 in onNewEvent's platforms is Firebase. */
    private static final int PLATFORM_FIREBASE = 1;
    private static FirebaseProvider firebaseProvider;
    private static String globeIntent;

    public static void setFirebaseProvider(FirebaseProvider provider) {
        firebaseProvider = provider;
    }

    public static void onNewEvent(String eventName, Map<String, Object> params, int[] platforms) {
        if (firebaseProvider == null || platforms == null) {
            return;
        }
        for (int platform : platforms) {
            if (platform == PLATFORM_FIREBASE) {
                firebaseProvider.onEventMap(eventName, params);
                return;
            }
        }
    }

    public static String getOnlineConfigParams(String key) {
        return firebaseProvider == null ? "" : firebaseProvider.getFireConfigValue(key);
    }

    public static String getOnlineConfigParams(Context ctx, String key) {
        return getOnlineConfigParams(key);
    }

    /** Keeps the last push command (JSON) for the game to read. */
    public static void setGlobeIntent(String json) {
        globeIntent = json;
    }

    public static String getGlobeIntent() {
        return globeIntent;
    }
}
