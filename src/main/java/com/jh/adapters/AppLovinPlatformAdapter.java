/*
 * Platform entry for the listed AppLovin platform ids: it initializes SdkManager with the
 * application and app id without a listener, forwards privacy updates only after init, and returns
 * true for splashInitAdvance.
 */
package com.jh.adapters;

import android.app.Application;

public class AppLovinPlatformAdapter extends AdSdkAdapterBase {
	public static final int PLAT_IDS[] = new int[]{
			111,
			790
	};
	@Override
	public void initAdsSdk(Application application, String appId) {
		SdkManager.getInstance().initSDK(application, appId, null);
	}

	@Override
	public void updatePrivacyStates() {
		if(SdkManager.getInstance().isInit()){
			SdkManager.getInstance().updatePrivacyStates();
		}
	}

	@Override
	public int[] getPLAT_IDS() {
		return PLAT_IDS;
	}

	@Override
	public boolean splashInitAdvance()
	{
		return true;
	}
}
