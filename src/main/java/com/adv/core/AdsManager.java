/*
 * One shared instance passes each impression's zone type and revenue to a single listener set by
 * the app. A later setEcpmListener replaces the earlier listener, and with no listener set the
 * revenue is dropped.
 */
package com.adv.core;

/**
 * Hands each paid impression's revenue to the listener the app sets.
 */
public class AdsManager {

    public interface EcpmListener {
        void onEcpm(int adzType, double revenue);
    }

    private static final AdsManager instance = new AdsManager();
    private EcpmListener ecpmListener;

    public static AdsManager getInstance() {
        return instance;
    }

    public void setEcpmListener(EcpmListener listener) {
        ecpmListener = listener;
    }

    public void ecpmCallBack(int adzType, double revenue) {
        if (ecpmListener != null) {
            ecpmListener.onEcpm(adzType, revenue);
        }
    }
}
