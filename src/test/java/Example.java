/*
 * Runs the app's main flows once in a Robolectric activity and prints what comes back. It covers
 * an analytics event and an online parameter from file-backed remote config, a push message turned
 * into the globe intent, and a gift query, upload and re-query against PayServerStub. It then has
 * four ad adapters load, show and close. Each waitFor lets other threads and the paused main
 * looper move on before the next step reads their results.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.common.common.BaseActivityHelper;
import com.common.common.UserAppHelper;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jh.adapters.AdmobBannerAdapter;
import com.jh.adapters.InterstitialAdapterBase;
import com.jh.adapters.MaxC2SInterstitialAdapter;
import com.jh.adapters.MaxSdkAdapter;
import com.jh.adapters.MintegralInterstitialVideoAdapter;
import com.jh.adapters.UnityInterstitialAdapter;
import com.jh.adapters.UnitySdkManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import app.provider.FirebaseProviderImp;
import app.provider.GivenGiftProviderImp;
import callback.AdCallback;
import config.AdPlatConfig;
import config.AdzConfig;
import payserver.PayServerStub;

/**
 * The host's part, once: run with mvn -q test -Dtest=Example (Surefire's default includes leave
 * it out of the test run). The app's log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * given_gift "1" turns gift queries on (GivenGiftProviderImpTest answers empty at once when it
     * is "0"). getOnlineConfigParams strips the leading '#' of welcome, so the run prints "Welcome
     * back".
     */
    @BeforeClass
    public static void onlineParameters() throws Exception {
        ShadowLog.stream = System.out;
        File backend = File.createTempFile("remote_config", ".json");
        backend.deleteOnExit();
        Files.write(backend.toPath(), "{\"given_gift\":\"1\",\"welcome\":\"#Welcome back\"}".getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.BACKEND_FILE_PROPERTY, backend.getPath());
    }

    /**
     * The main looper is paused, so posted work runs only as idleFor advances its clock, and the
     * 20 ms real sleep lets other threads, such as the pay server's, answer. waitFor(2000) makes
     * 40 passes: about 800 ms of real time and 2000 ms of looper time. A value below 50 still
     * makes one pass, and zero or less makes none.
     */
    private static void waitFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void print(String line) {
        System.out.println(">>> " + line);
    }

    @Test
    public void run() throws Exception {
        // The app (UserApp) has started, and with it the Firebase provider.
        BaseActivityHelper.onNewEvent("level_up", Collections.singletonMap("level", (Object) 2), new int[]{1});
        print("online parameter welcome = " + BaseActivityHelper.getOnlineConfigParams("welcome"));

        FirebaseProviderImp push = new FirebaseProviderImp();
        push.fcmInit();
        // A message is forwarded only with an id and a CM_TYPE, and only once per id. Its data
        // becomes the globe intent as JSON, here {"CM_TYPE":"open","CM_ACTION":"shop"}.
        push.receiveMessageFromRemoteMessage(new RemoteMessage.Builder("app").setMessageId("msg-1")
                .addData("CM_TYPE", "open").addData("CM_ACTION", "shop").build());
        print("push command for the game = " + BaseActivityHelper.getGlobeIntent());

        File data = File.createTempFile("pay_data", ".json");
        data.deleteOnExit();
        // Gifts are keyed by this device's id so the query finds them; gifts under any other key
        // are not handed on.
        Files.write(data.toPath(), ("{\"gifts\":{\"" + UserAppHelper.getDeviceId(false) + "\":[{\"id\":\"order-1\","
                + "\"prodId\":\"coins\",\"prodNum\":100},{\"id\":\"order-2\",\"prodId\":\"gems\",\"prodNum\":5}]}}")
                .getBytes(StandardCharsets.UTF_8));
        // The server is stopped in finally so a failing step cannot leave it running into the ad
        // half of the run.
        PayServerStub payServer = new PayServerStub(data.getPath());
        try {
            // The answer arrives on the callback only after the server replies, hence the wait.
            // Each gift is a map of orderNo, prodId and quantity, such as order-1, coins and
            // "100".
            new GivenGiftProviderImp().getQryGivenGift(gifts -> print("gifts = " + gifts));
            waitFor(2000);
            // Once order-1 is uploaded, the next query should list only order-2, as
            // GivenGiftProviderImpTest checks.
            new GivenGiftProviderImp().upSendGivenGiftResult("order-1");
            waitFor(1000);
            new GivenGiftProviderImp().getQryGivenGift(gifts -> print("gifts after sending order-1 = " + gifts));
            waitFor(2000);
        } finally {
            payServer.stop();
        }

        // The adapters need an activity taken through resume, with its content view in place for
        // the banner.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        new MaxSdkAdapter().initAdsSdk(act.getApplication(), "game-1");
        waitFor(100);
        print("Unity SDK initialised = " + UnitySdkManager.getInstance().isInit());

        AdCallback listener = new AdCallback() {
            @Override
            public void onReceiveAdSuccess(InterstitialAdapterBase adapter, double price) {
                print(name(adapter) + " loaded, price " + price);
            }

            @Override
            public void onReceiveAdFailed(InterstitialAdapterBase adapter, String msg) {
                print(name(adapter) + " failed: " + msg);
            }

            @Override
            public void onShowAd(InterstitialAdapterBase adapter) {
                print(name(adapter) + " shown");
            }

            @Override
            public void onShowAdError(InterstitialAdapterBase adapter, int code, String msg) {
                print(name(adapter) + " show error " + code + " " + msg);
            }

            @Override
            public void onClickAd(InterstitialAdapterBase adapter) {
                print(name(adapter) + " clicked");
            }

            @Override
            public void onCloseAd(InterstitialAdapterBase adapter) {
                print(name(adapter) + " closed");
            }

            @Override
            public void onVideoStarted(InterstitialAdapterBase adapter) {
                print(name(adapter) + " video started");
            }

            @Override
            public void onVideoCompleted(InterstitialAdapterBase adapter) {
                print(name(adapter) + " video completed");
            }

            @Override
            public void onVideoRewarded(InterstitialAdapterBase adapter, String reward) {
                print(name(adapter) + " rewarded");
            }

            @Override
            public void onCloseVideoAd(InterstitialAdapterBase adapter) {
                print(name(adapter) + " video closed");
            }

            @Override
            public void onBidPrice(InterstitialAdapterBase adapter, double price) {
                print(name(adapter) + " bid " + price);
            }

            private String name(InterstitialAdapterBase adapter) {
                return adapter.getClass().getSimpleName();
            }
        };
        // Type 2 is given only to the VIDEO zone, and each platform config pairs a platform id
        // with its comma-separated ids. The AdMob banner sits in INTERSTITAL5, the zone whose
        // collapsible banner the tap at the end closes.
        InterstitialAdapterBase[] adapters = {
                new UnityInterstitialAdapter(act, zone("INTERSTITAL", 1), plat(642, "game-1,placement-1"), listener),
                new MaxC2SInterstitialAdapter(act, zone("INTERSTITAL2", 1), plat(859, "max-unit-1"), listener),
                new AdmobBannerAdapter(act, zone("INTERSTITAL5", 1), plat(325, "admob-unit-1"), listener),
                new MintegralInterstitialVideoAdapter(act, zone("VIDEO", 2), plat(241, "mb-app,mb-key,mb-unit-1"), listener),
        };
        for (InterstitialAdapterBase adapter : adapters) {
            // The argument is the load timeout in milliseconds; in MaxAdaptersTest a 100 ms
            // timeout ends the request with "request time out".
            adapter.requestAd(10000);
        }
        waitFor(1500);
        for (InterstitialAdapterBase adapter : adapters) {
            // An adapter that failed has already printed its failure and is skipped here.
            if (adapter.isLoaded()) {
                adapter.startShowAd();
            }
        }
        waitFor(3000);
        // A tap beside the collapsible banner (the layer under it) closes it.
        ((android.view.ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0).performClick();
        waitFor(3000);
    }

    /**
     * Unlike AdTestSupport.zone, the zone id here is the ad code itself.
     */
    private static AdzConfig zone(String adzCode, int adzType) {
        AdzConfig zone = new AdzConfig();
        zone.adzId = adzCode;
        zone.adzCode = adzCode;
        zone.adzType = adzType;
        return zone;
    }

    private static AdPlatConfig plat(int platId, String adIdVals) {
        AdPlatConfig plat = new AdPlatConfig();
        plat.platId = platId;
        plat.adIdVals = adIdVals;
        return plat;
    }
}
