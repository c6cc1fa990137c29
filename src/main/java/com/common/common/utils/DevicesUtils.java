package com.common.common.utils;

import android.text.TextUtils;

import java.util.UUID;

public class DevicesUtils {

    /**
     * One id per install: made on the first call and kept in preferences.
     */
    public static synchronized String getUserId() {
        String userId = SharedPreferencesUtil.getInstance().getString("user_id", "");
        if (TextUtils.isEmpty(userId)) {
            userId = UUID.randomUUID().toString();
            SharedPreferencesUtil.getInstance().setString("user_id", userId);
        }
        return userId;
    }
}
