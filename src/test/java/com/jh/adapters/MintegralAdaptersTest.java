/*
 * Exercises the Mintegral interstitial-video adapter, its server-to-server bidding variant and the
 * platform init under Robolectric. Each test builds an adapter from a zone and a platform entry
 * with a comma-separated id string. It then compares the ordered strings the shared Recorder
 * collected, so each expected list also fixes the callback order. The bidding test runs a local
 * HTTP server to catch the win and loss notices that follow the auction result.
 */
package com.jh.adapters;

import static com.jh.adapters.AdTestSupport.activity;
import static com.jh.adapters.AdTestSupport.field;
import static com.jh.adapters.AdTestSupport.idle;
import static com.jh.adapters.AdTestSupport.plat;
import static com.jh.adapters.AdTestSupport.zone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.Gson;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bidding.BidRequest;
import bidding.BidResult;

@RunWith(RobolectricTestRunner.class)
public class MintegralAdaptersTest {

    /**
     * Collects each callback as a string such as success:price or fail:reason; the tests compare
     * heard as an ordered list.
     */
    private final AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
    private final Activity act = activity();

    @Test
    public void interstitialVideoLoadsShowsAndRewards() throws Exception {
        MintegralInterstitialVideoAdapter adapter = new MintegralInterstitialVideoAdapter(act, zone("VIDEO_M", 2),
                plat(241, "app1,key1,unit1"), recorder);
        adapter.requestAd(10000);
        idle(1000);
        // The load must have set a creative id with the mb-request- prefix.
        assertTrue(adapter.creativeId.startsWith("mb-request-"));
        // A second request on an ad that is already loaded must report success again at once, with
        // no new load.
        adapter.requestAd(10000);
        assertEquals("ready: told at once", Arrays.asList("success:0.0", "success:0.0"), recorder.heard);
        adapter.startShowAd();
        idle(100);
        assertEquals(Arrays.asList("success:0.0", "success:0.0", "started", "completed", "rewarded", "closeVideo"),
                recorder.heard);
        recorder.heard.clear();
        // Reads the private listener so the test can feed it SDK callbacks directly and check the
        // failure path after a show.
        NewInterstitialListener listener = field(adapter, "interstitialVideoListener");
        listener.onShowFail(new MBridgeIds("", "unit1"), "broken");
        listener.onResourceLoadSuccess(new MBridgeIds("", "unit1"));
        // A show failure must report the error and then a close; a resource-load success that
        // arrives afterwards must be reported as a failure.
        assertEquals(Arrays.asList("showError:0:broken", "closeVideo", "fail:虽然返回成功，实际失败，重新请求"), recorder.heard);
    }

    @Test
    public void fewerThanThreeIdsFailTheRequest() {
        // Only two of the comma-separated ids are given, so the request must fail at once with
        // start request failed.
        new MintegralInterstitialVideoAdapter(act, zone("VIDEO_M", 2), plat(241, "app1,key1"), recorder).requestAd(10000);
        assertEquals(Arrays.asList("fail:start request failed"), recorder.heard);
    }

    @Test
    public void serverToServerBidLoadsFromThePayloadAndNotifiesTheAuction() throws Exception {
        List<String> notices = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            notices.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The SdkManager singleton may already be initialised by an earlier test, so both
            // paths are handled.
            boolean wasInit = SdkManager.getInstance().isInit();
            MintegralS2sInterstitialVideoAdapter adapter = new MintegralS2sInterstitialVideoAdapter(act,
                    zone("VIDEO_S", 2), plat(240, "app1,key1,unit2"), recorder);
            BidRequest request = adapter.preLoadBid();
            if (!wasInit) {
                // Without init, the first preLoadBid starts it and returns null; the retry after
                // idle must give the request.
                assertNull("the first call starts init", request);
                idle(100);
                request = adapter.preLoadBid();
            }
            // Checks the request through its JSON form: the app and placement ids from the id
            // string, the BidManager buyer uid as token, and the zone key and type.
            String json = new Gson().toJson(request);
            assertTrue(json, json.contains("\"appId\":\"app1\"") && json.contains("\"placementId\":\"unit2\"")
                    && json.contains("\"token\":\"" + BidManager.getBuyerUid(act) + "\"")
                    && json.contains("\"zKey\":\"VIDEO_S\"") && json.contains("\"adzType\":2"));

            // The result carries a payload, price 1.5, and win and loss URLs on the local server
            // that contain the ${AUCTION_PRICE} macro.
            adapter.onBidResult(new Gson().fromJson("{\"payLoad\":\"p1\",\"price\":1.5,\"nurl\":\"" + base
                    + "/win?price=${AUCTION_PRICE}\",\"lurl\":\"" + base + "/loss?price=${AUCTION_PRICE}\"}", BidResult.class));
            adapter.requestAd(10000);
            idle(1000);
            adapter.startShowAd();
            idle(100);
            // bid:1.5 must come first, ahead of the load success, which carries the same price.
            assertEquals(Arrays.asList("bid:1.5", "success:1.5", "started", "completed", "rewarded", "closeVideo"),
                    recorder.heard);
            // A win at 1.2 and a loss at 2.0 must call nurl and lurl with the macro replaced; 2.0
            // must come out as price=2, with no trailing .0.
            adapter.receiveBidResult(true, 1.2, "USD", null);
            adapter.receiveBidResult(false, 2.0, "USD", null);
            // The notices arrive on the server's thread, so this polls up to 250 times 20 ms,
            // about 5 s, for both.
            for (int i = 0; i < 250 && notices.size() < 2; i++) {
                Thread.sleep(20);
            }
            assertTrue(notices.toString(), notices.containsAll(Arrays.asList("/win?price=1.2", "/loss?price=2")));
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void noBidResultMeansNoLoad() {
        MintegralS2sInterstitialVideoAdapter adapter = new MintegralS2sInterstitialVideoAdapter(act,
                zone("VIDEO_S", 2), plat(240, "app1,key1,unit3"), recorder);
        // No onBidResult comes before the request, so nothing may load and no callback at all may
        // be heard.
        adapter.preLoadBid();
        adapter.startRequestAd();
        idle(1000);
        assertFalse(adapter.isLoaded());
        assertTrue(recorder.heard.isEmpty());
    }

    @Test
    public void platformInitStartsMintegralAndTakesPrivacyStates() {
        AppLovinPlatformAdapter platform = new AppLovinPlatformAdapter();
        platform.initAdsSdk(act.getApplication(), "app1,key1");
        idle(100);
        // Init through the AppLovin platform adapter must leave the Mintegral SdkManager
        // initialised.
        assertTrue(SdkManager.getInstance().isInit());
        platform.updatePrivacyStates();
        // The privacy update must write consent 1 as the first entry under the Mintegral log tag.
        assertEquals("consent 1", ShadowLog.getLogsForTag("Mintegral").get(0).msg);
    }
}
