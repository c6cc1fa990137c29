package com.jh.adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import consent.ConsentChecker;

/**
 * Base of the SDK managers: initialises a network's SDK once. A listener is called at once when
 * the SDK is initialised, and waits for the result while it is initialising.
 */
public abstract class SdkInit {

    public interface InitListener {
        void onInitSucceed(Object data);

        void onInitFail(Object data);
    }

    private boolean isInit = false;
    private boolean initing = false;
    private final List<InitListener> listeners = new ArrayList<>();

    public void initSDK(Context ctx, String appId, InitListener listener) {
        synchronized (this) {
            if (!isInit) {
                if (listener != null) {
                    listeners.add(listener);
                }
                if (initing) {
                    return;
                }
                initing = true;
            }
        }
        if (isInit) {
            if (listener != null) {
                listener.onInitSucceed(null);
            }
            return;
        }
        startInit(ctx, appId);
    }

    /** Starts the network SDK's own init, which ends in {@link #onInitResult}. */
    protected abstract void startInit(Context ctx, String appId);

    protected void onInitResult(boolean success, Object data) {
        List<InitListener> waiting;
        synchronized (this) {
            initing = false;
            isInit = success;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (InitListener listener : waiting) {
            if (success) {
                listener.onInitSucceed(data);
            } else {
                listener.onInitFail(data);
            }
        }
    }

    public boolean isInit() {
        return isInit;
    }

    /** ConsentChecker's answer for the SDKs: outside the EEA there is nothing to refuse. */
    protected static boolean hasPrivacyConsent(Context ctx) {
        return !ConsentChecker.isInEea() || ConsentChecker.hasConsentForAdsPersonalization(ctx);
    }
}
