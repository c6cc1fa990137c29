package com.jh.adapters;

import android.app.Application;

/**
 * Initialises one network's SDK for the platform ids it serves.
 */
public abstract class AdSdkAdapterBase {

    public abstract void initAdsSdk(Application application, String appId);

    public abstract void updatePrivacyStates();

    public abstract int[] getPLAT_IDS();

    /** Whether the SDK is initialised before the splash ad. */
    public boolean splashInitAdvance() {
        return false;
    }
}
