/*
 * Sends one "ad_load_result" event for each ad load, told apart by its result parameter, with the
 * code and message attached only on failure.
 */
package com.jh.utils;

import com.common.common.BaseActivityHelper;

import java.util.HashMap;

/**
 * Reports the outcome of each ad load, with the network's error when it failed.
 */
public class AdLoadReporter {

    private static final AdLoadReporter instance = new AdLoadReporter();

    public static AdLoadReporter getInstance() {
        return instance;
    }

    public void reportAdSuccess() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("result", "success");
        BaseActivityHelper.onNewEvent("ad_load_result", params, new int[]{1});
    }

    public void reportErrorMsg(ErrorMsg errorMsg) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("result", "fail");
        // ErrorMsg's fields are private but readable here because the class is nested in this one.
        params.put("code", errorMsg.code);
        params.put("msg", errorMsg.msg);
        BaseActivityHelper.onNewEvent("ad_load_result", params, new int[]{1});
    }

    /**
     * An immutable pair of the network's error code and message.
     */
    public static class ErrorMsg {
        private final int code;
        private final String msg;

        public ErrorMsg(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }
}
