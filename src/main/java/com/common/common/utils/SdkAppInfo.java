package com.common.common.utils;

import android.content.Context;

import com.common.common.LocalConfig;

public class SdkAppInfo {

    /** The app id an SDK build is known by, from the local settings file. */
    public static String getAppId(Context ctx) {
        return LocalConfig.getString("sdkAppId", "");
    }
}
