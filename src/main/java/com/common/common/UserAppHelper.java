package com.common.common;

import android.app.Activity;

import com.common.common.utils.DevicesUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class UserAppHelper {

    private static final UserAppHelper instance = new UserAppHelper();
    private Activity mainAct;

    public static UserAppHelper getInstance() {
        return instance;
    }

    public Activity getMainAct() {
        return mainAct;
    }

    void setMainAct(Activity act) {
        mainAct = act;
    }

    /**
     * The app type named by "appType" in the local settings file; GAME when it names none.
     */
    public static AppType getAppType() {
        return AppType.valueOf(LocalConfig.getString("appType", AppType.GAME.name()));
    }

    /**
     * The install's id, as an MD5 hex string when md5 is true.
     */
    public static String getDeviceId(boolean md5) {
        String id = DevicesUtils.getUserId();
        if (!md5) {
            return id;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return id;
        }
    }

    public static String getUmengAppKey() {
        return LocalConfig.getString("umengAppKey", "");
    }
}
