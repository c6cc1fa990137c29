/*
 * Recorder writes one short string per AdCallback call, with its price, code or message, so a test
 * can check a whole callback sequence with one assertEquals. The other helpers build configs, take
 * an activity through setup and move the paused main looper's clock.
 */
package com.jh.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import callback.AdCallback;
import config.AdPlatConfig;
import config.AdzConfig;

/** Configs, an activity, the main looper and a listener that records what it hears. */
class AdTestSupport {

    /**
     * setup() takes the activity through create, start and resume, so its content view exists for
     * adapters that add views to it.
     */
    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static AdzConfig zone(String adzCode, int adzType) {
        AdzConfig zone = new AdzConfig();
        // The "zone-" prefix keeps zone id and code apart; reports keyed by zone id, such as
        // PriceReporter.saveShowId("zone-BANNER_Q", ...), rely on it.
        zone.adzId = "zone-" + adzCode;
        zone.adzCode = adzCode;
        zone.adzType = adzType;
        return zone;
    }

    static AdPlatConfig plat(int platId, String adIdVals) {
        AdPlatConfig plat = new AdPlatConfig();
        plat.platId = platId;
        plat.adIdVals = adIdVals;
        return plat;
    }

    static void idle(long millis) {
        // Only the looper's clock moves, with no real sleep, so work on other threads is not
        // waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A private field of the adapter (its SDK listener), to act as the SDK on a user's tap. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }

    /**
     * Prices print as Java doubles, so a zero price is "success:0.0" and 0.0025 is
     * "success:0.0025".
     */
    static class Recorder implements AdCallback {
        final List<String> heard = new ArrayList<>();

        @Override
        public void onReceiveAdSuccess(InterstitialAdapterBase adapter, double price) {
            heard.add("success:" + price);
        }

        @Override
        public void onReceiveAdFailed(InterstitialAdapterBase adapter, String msg) {
            heard.add("fail:" + msg);
        }

        @Override
        public void onShowAd(InterstitialAdapterBase adapter) {
            heard.add("show");
        }

        @Override
        public void onShowAdError(InterstitialAdapterBase adapter, int code, String msg) {
            heard.add("showError:" + code + ":" + msg);
        }

        @Override
        public void onClickAd(InterstitialAdapterBase adapter) {
            heard.add("click");
        }

        @Override
        public void onCloseAd(InterstitialAdapterBase adapter) {
            heard.add("close");
        }

        @Override
        public void onVideoStarted(InterstitialAdapterBase adapter) {
            heard.add("started");
        }

        @Override
        public void onVideoCompleted(InterstitialAdapterBase adapter) {
            heard.add("completed");
        }

        @Override
        public void onVideoRewarded(InterstitialAdapterBase adapter, String reward) {
            heard.add("rewarded");
        }

        @Override
        public void onCloseVideoAd(InterstitialAdapterBase adapter) {
            heard.add("closeVideo");
        }

        @Override
        public void onBidPrice(InterstitialAdapterBase adapter, double price) {
            heard.add("bid:" + price);
        }
    }
}
