package com.common.game;

/**
 * Tells the game, through the listener it sets, that an interstitial is about to cover it.
 */
public class UserGameHelper {

    private static Runnable showInterstitialCloseListener;

    public static void setShowInterstitialCloseListener(Runnable listener) {
        showInterstitialCloseListener = listener;
    }

    public static void showInterstitialCloseCallback() {
        if (showInterstitialCloseListener != null) {
            showInterstitialCloseListener.run();
        }
    }
}
