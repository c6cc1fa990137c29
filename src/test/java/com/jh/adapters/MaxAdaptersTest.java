/*
 * Tests the MAX interstitial and rewarded adapters and AppLovinC2SInterstitialAdapter, with their
 * revenue reports. MaxFullscreenAd's static fill fields set the network, placement and revenue of
 * the next load, and demandBack resets them after each test. events reads the analytics lines of
 * one event name. MaxAdCacheStore holds an ad whose request timed out until a later request with
 * the same key takes it.
 */
package com.jh.adapters;

import static com.jh.adapters.AdTestSupport.activity;
import static com.jh.adapters.AdTestSupport.idle;
import static com.jh.adapters.AdTestSupport.plat;
import static com.jh.adapters.AdTestSupport.zone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adv.core.AdsManager;
import com.applovin.mediation.ads.MaxFullscreenAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import config.AdPlatConfig;
import config.AdzConfig;
import gson.config.bean.local.VirIds;

@RunWith(RobolectricTestRunner.class)
public class MaxAdaptersTest {

    private final AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
    private final Activity act = activity();

    @After
    public void demandBack() {
        MaxFullscreenAd.fillNetworkName = "AppLovin";
        MaxFullscreenAd.fillNetworkPlacement = "";
        MaxFullscreenAd.fillRevenue = 0.0025;
    }

    /**
     * The trailing space after the name keeps "ad_request" from also matching ad_request_fail or
     * ad_request_success.
     */
    static List<String> events(String name) {
        return ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).stream().map(l -> l.msg)
                .filter(m -> m.startsWith("event " + name + " ")).collect(Collectors.toList());
    }

    private MaxC2SInterstitialAdapter interstitial(AdzConfig zone, AdPlatConfig plat) {
        return new MaxC2SInterstitialAdapter(act, zone, plat, recorder);
    }

    /**
     * All three load at the fill revenue 0.0025, with the mediation provider set to "max". The
     * interstitial reports close straight after show, so the click sent by hand is recorded after
     * close. Both the rewarded adapter and AppLovinC2SInterstitialAdapter report the full video
     * sequence, and a shown interstitial is no longer loaded.
     */
    @Test
    public void eachAdapterLoadsAtItsRevenueAndShows() {
        MaxC2SInterstitialAdapter inter = interstitial(zone("INTER_A", 1), plat(859, "unitA"));
        RewardedMaxAdapter video = new RewardedMaxAdapter(act, zone("VIDEO_A", 2), plat(859, "unitB"), recorder);
        AppLovinC2SInterstitialAdapter toVideo = new AppLovinC2SInterstitialAdapter(act, zone("INTER_B", 1), plat(242, "unitC"), recorder);
        for (InterstitialAdapterBase adapter : Arrays.asList(inter, video, toVideo)) {
            adapter.requestAd(10000);
        }
        assertEquals("max", AppLovinSdk.getInstance(act).getMediationProvider());
        idle(1000);
        assertEquals(Collections.nCopies(3, "success:0.0025"), recorder.heard);
        assertEquals(0.0025, video.getSDKPrice(), 0);
        recorder.heard.clear();
        inter.startShowAd();
        idle(100);
        inter.adListener.onAdClicked(null);
        video.startShowAd();
        toVideo.startShowAd();
        idle(100);
        assertEquals(Arrays.asList("show", "close", "click", "started", "completed", "rewarded", "closeVideo",
                "started", "completed", "rewarded", "closeVideo"), recorder.heard);
        assertFalse(inter.isLoaded());
    }

    /**
     * The empty unit id fails inside requestAd, while No Fill for the first adapter comes only
     * after looper time, so it is recorded second though requested first.
     */
    @Test
    public void failedLoadIsTold() {
        MaxFullscreenAd.fillNetworkName = null;
        RewardedMaxAdapter video = new RewardedMaxAdapter(act, zone("VIDEO_F", 2), plat(859, "unitF"), recorder);
        video.requestAd(10000);
        new RewardedMaxAdapter(act, zone("VIDEO_F", 2), plat(859, ""), recorder).requestAd(10000);
        idle(1000);
        assertEquals(Arrays.asList("fail:start request failed", "fail:No Fill"), recorder.heard);
    }

    @Test
    public void paidImpressionIsReportedByNetwork() {
        List<Double> ecpms = new ArrayList<>();
        AdsManager.getInstance().setEcpmListener((adzType, revenue) -> ecpms.add(revenue));
        MaxC2SInterstitialAdapter own = interstitial(zone("INTER_R", 1), plat(859, "unitR"));
        own.requestAd(10000);
        idle(1000);
        own.startShowAd();
        idle(100);
        // Revenue 0.0025 gives price=2500 (times 1,000,000), and ad_purchase is logged two seconds
        // after the show. By then the ecpm listener has had the revenue once.
        assertEquals(1, events("adv_price").size());
        assertTrue(events("adv_price").get(0).contains("price=2500"));
        assertEquals(1, events("union_adv_price").size());
        assertTrue(events("ad_purchase").isEmpty());
        idle(2000);
        assertEquals("two seconds later", 1, events("ad_purchase").size());
        assertEquals(Arrays.asList(0.0025), ecpms);

        // For an AdMob fill through MAX, adv_price is not written again; sub_plat_price names the
        // AdMob placement, and union_adv_price counts it.
        MaxFullscreenAd.fillNetworkName = "Google AdMob";
        MaxFullscreenAd.fillNetworkPlacement = "admob-unit";
        RewardedMaxAdapter other = new RewardedMaxAdapter(act, zone("VIDEO_R", 2), plat(859, "unitS"), recorder);
        other.requestAd(10000);
        idle(1000);
        other.receiveBidResult(true, 0.0044, "USD", Collections.singletonMap("losePlat", 241));
        other.startShowAd();
        idle(3000);
        assertEquals(1, events("adv_price").size());
        assertEquals(1, events("sub_plat_price").size());
        assertTrue(events("sub_plat_price").get(0).contains("pid=admob-unit"));
        assertEquals(2, events("union_adv_price").size());

        // A failed request clears the previous lose price, lose platform and creative id, and logs
        // one ad_request_fail.
        MaxFullscreenAd.fillNetworkName = null;
        other.requestAd(10000);
        idle(1000);
        assertEquals("nothing of the last request", "[0.0, null, null, true]", Arrays.asList(other.getLosePrice(),
                other.getLosePlat(), other.creativeId, events("ad_request_fail").size() == 1).toString());
        AdsManager.getInstance().setEcpmListener(null);
    }

    /**
     * An ad over the limit still loads, shows and closes, as does one with zero revenue, but
     * neither writes price or purchase events. The 3 s waits outlast the two-second delay before
     * ad_purchase.
     */
    @Test
    public void overLimitOrZeroRevenueIsNotReported() {
        AdzConfig limited = zone("INTER_L", 1);
        // The key is the MAX platform id as a String, and the fill revenue 0.0025 is above the
        // 0.001 limit.
        limited.priceFilterMap = Collections.singletonMap("859", 0.001);
        MaxC2SInterstitialAdapter overLimit = interstitial(limited, plat(859, "unitL"));
        overLimit.requestAd(10000);
        idle(1000);
        overLimit.startShowAd();
        idle(3000);
        MaxFullscreenAd.fillRevenue = 0;
        MaxC2SInterstitialAdapter zero = interstitial(zone("INTER_Z", 1), plat(859, "unitZ"));
        zero.requestAd(10000);
        idle(1000);
        zero.startShowAd();
        idle(3000);
        assertEquals(Arrays.asList("success:0.0025", "show", "close", "success:0.0", "show", "close"), recorder.heard);
        assertTrue(events("adv_price").isEmpty());
        assertTrue(events("union_adv_price").isEmpty());
        assertTrue(events("ad_purchase").isEmpty());
    }

    /**
     * An APPLOVIN_EXCHANGE fill reports platformId 871 as a sub-platform of 859, and only the
     * virtual id with bidding 1 is sent in bid_price_request. A fill whose placement is a listed
     * virtual id reports that id's platform, id and adzPlat. An unlisted placement gives no extra
     * parameters and no ad_request_success event.
     */
    @Test
    public void exchangeAndListedNetworksFillTheSubPlatformParameters() {
        VirIds admob = new VirIds();
        admob.platformId = 325;
        admob.adzPlat = 1;
        admob.virId = "vir-1";
        admob.bidding = 1;
        VirIds unity = new VirIds();
        unity.platformId = 642;
        unity.adzPlat = 1;
        unity.virId = "vir-2";
        AdPlatConfig plat = plat(859, "unitV");
        plat.admobPlatVirIds = Arrays.asList(admob, unity);

        MaxFullscreenAd.fillNetworkName = "APPLOVIN_EXCHANGE";
        MaxC2SInterstitialAdapter exchange = interstitial(zone("INTER_V", 1), plat);
        exchange.requestAd(10000);
        idle(1000);
        assertEquals("{isSubPlat=3, pPlatId=859, platformId=871}", new TreeMap<>(exchange.getExtraReportParameter()).toString());
        List<String> bidRequests = events("bid_price_request");
        assertEquals("only the bidding virtual id", 1, bidRequests.size());
        assertTrue(bidRequests.get(0).contains("adIdVals=vir-1"));

        MaxFullscreenAd.fillNetworkName = "Google AdMob";
        MaxFullscreenAd.fillNetworkPlacement = "vir-1";
        RewardedMaxAdapter listed = new RewardedMaxAdapter(act, zone("VIDEO_V", 2), plat, recorder);
        listed.requestAd(10000);
        idle(1000);
        assertEquals("{adIdVals=vir-1, adzPlat=1, isSubPlat=3, pPlatId=859, platformId=325}",
                new TreeMap<>(listed.getExtraReportParameter()).toString());

        MaxFullscreenAd.fillNetworkPlacement = "unlisted";
        // Clearing the log first lets the event count cover only this request.
        ShadowLog.clear();
        MaxC2SInterstitialAdapter unlisted = interstitial(zone("INTER_U", 1), plat);
        unlisted.requestAd(10000);
        idle(1000);
        assertTrue(unlisted.getExtraReportParameter().isEmpty());
        assertEquals("an unlisted network's fill is not reported as data", 0, events("ad_request_success").size());
    }

    /**
     * A request with a 100 ms timeout fails at 150 ms, but its ad keeps loading and is parked
     * under the unit id plus the zone key. A second adapter for the same zone counts as requesting
     * until that ad finishes. Its next requestAd takes the parked ad, clears the cache entry and
     * reports success. On show it sets a creative id and logs ad_timeout_show. The rewarded
     * adapter parks under the bare unit id, "unitQ".
     */
    @Test
    public void timedOutAdIsParkedAndTakenOnceByTheNextRequest() {
        AdzConfig zone = zone("INTER_P", 1);
        MaxC2SInterstitialAdapter first = interstitial(zone, plat(859, "unitP"));
        first.requestAd(100);
        idle(150);
        MaxC2SInterstitialAdapter second = interstitial(zone, plat(859, "unitP"));
        String key = "unitP_" + second.getPlatAdzCodeAdzTypeKey();
        assertNotNull(MaxAdCacheStore.getMaxAds(key));
        assertTrue("still loading", second.isRequestingC2SInstanceAds());
        idle(500);
        assertFalse(second.isRequestingC2SInstanceAds());
        assertEquals(Arrays.asList("fail:request time out"), recorder.heard);
        recorder.heard.clear();

        second.requestAd(10000);
        idle(1000);
        assertNull("taken once", MaxAdCacheStore.getMaxAds(key));
        assertEquals(Arrays.asList("success:0.0025"), recorder.heard);
        second.startShowAd();
        idle(100);
        assertTrue(second.creativeId, second.creativeId.startsWith("creative-"));
        assertEquals(1, events("ad_timeout_show").size());

        RewardedMaxAdapter video = new RewardedMaxAdapter(act, zone("VIDEO_P", 2), plat(859, "unitQ"), recorder);
        video.requestAd(100);
        idle(1000);
        assertTrue(MaxAdCacheStore.getMaxAds("unitQ").isLoadAds());
        new RewardedMaxAdapter(act, zone("VIDEO_P", 2), plat(859, "unitQ"), recorder).requestAd(10000);
        idle(1000);
        assertNull(MaxAdCacheStore.getMaxAds("unitQ"));
        assertEquals(Arrays.asList("success:0.0025", "show", "close", "fail:request time out", "success:0.0025"),
                recorder.heard);
    }
}
