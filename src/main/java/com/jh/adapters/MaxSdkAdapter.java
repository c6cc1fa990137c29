/*
 * Plugs the ad SDK into the AdSdkAdapterBase contract: it returns PLAT_IDS as its platform ids,
 * starts UnitySdkManager with the app id, and forwards privacy updates only once that manager
 * reports it is initialized.
 */
package com.jh.adapters;

import android.app.Application;

public class MaxSdkAdapter extends AdSdkAdapterBase {

    public static  final int[] PLAT_IDS = new int[]{642,244};

    @Override
    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }

    @Override
    public void initAdsSdk(Application application, String appId) {
        UnitySdkManager.getInstance().initSDK(application,appId,null);
    }

    @Override
    public void updatePrivacyStates() {
        if(UnitySdkManager.getInstance().isInit()){
            UnitySdkManager.getInstance().updatePrivacyStates();
        }
    }
}
