/*
 * Starts the app: it stores itself for static access through curApp and sets up Firebase. It also
 * follows the activity lifecycle so that UserAppHelper's main activity is the one most recently
 * created or resumed. The Firebase provider is registered with BaseActivityHelper before it is
 * initialised, so event and config calls reach it from then on.
 */
package com.common.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.provider.FirebaseProviderImp;

/**
 * The app's start: remembers itself, tracks the main activity and starts the Firebase provider.
 */
public class UserApp extends Application {

    private static UserApp app;

    public static Application curApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so that later code reading curApp(), as SharedPreferencesUtil
        // does, finds the app.
        app = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                UserAppHelper.getInstance().setMainAct(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                UserAppHelper.getInstance().setMainAct(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The tracked activity is cleared only when it is the one being destroyed, so
                // destroying an older activity after a newer one resumed leaves the newer one in
                // place.
                if (UserAppHelper.getInstance().getMainAct() == activity) {
                    UserAppHelper.getInstance().setMainAct(null);
                }
            }
        });
        FirebaseProviderImp firebaseProvider = new FirebaseProviderImp();
        BaseActivityHelper.setFirebaseProvider(firebaseProvider);
        // Firebase is set up in this order: the SDK itself, then remote config, then messaging.
        firebaseProvider.firebaseInit(this);
        firebaseProvider.fireConfigInit();
        firebaseProvider.fcmInit();
    }
}
