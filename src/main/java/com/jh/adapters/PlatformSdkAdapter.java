/*
 * Registers 647 as its only platform id with the aggregator, and passes SDK initialization and
 * privacy updates on to VungleSdkManager.
 */
package com.jh.adapters;

import android.app.Application;

/**
 * SDK与聚合sdk交互类
 *
 */
public class PlatformSdkAdapter extends AdSdkAdapterBase {

    public static final int[] PLAT_IDS = {647};

    @Override
    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }

    /**
     * 当前sdk进行初始化
     */
    @Override
    public void initAdsSdk(Application application, String appId) {
        VungleSdkManager.getInstance().initSDK(application, appId, null);
    }

    /**
     * 当前sdk更新隐私状态
     * Update privacy status
     */
    @Override
    public void updatePrivacyStates() {
        // Privacy updates are skipped until the SDK has been initialized.
        if (VungleSdkManager.getInstance().isInit()) {
            VungleSdkManager.getInstance().updatePrivacyStates();
        }
    }

}
