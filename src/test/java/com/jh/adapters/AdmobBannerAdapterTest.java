/*
 * Tests AdmobBannerAdapter through loading, showing over the activity's content view, click and
 * close, paid-event reports and failures. AdView's static fill fields decide what the next load
 * gives: the serving adapter class and the paid value in micros. demandBack restores them after
 * each test so a changed value cannot carry into the next one. Analytics events are read through
 * MaxAdaptersTest.events.
 */
package com.jh.adapters;

import static com.jh.adapters.AdTestSupport.activity;
import static com.jh.adapters.AdTestSupport.field;
import static com.jh.adapters.AdTestSupport.idle;
import static com.jh.adapters.AdTestSupport.plat;
import static com.jh.adapters.AdTestSupport.zone;
import static com.jh.adapters.MaxAdaptersTest.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.common.common.utils.CommonUtil;
import com.common.game.UserGameHelper;
import com.google.android.gms.ads.AdView;
import com.jh.configmanager.AdsCodeConstants;
import com.jh.report.PriceReporter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdmobBannerAdapterTest {

    private final AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();
    private final Activity act = activity();
    private final ViewGroup content = act.findViewById(android.R.id.content);

    @After
    public void demandBack() {
        AdView.fillAdapterClassName = AdmobManager.ADMOB_ADAPTER_NAME;
        AdView.fillValueMicros = 1500;
    }

    /**
     * Requests with a 10 s timeout, then advances the looper 1 s so the load callback runs.
     */
    private AdmobBannerAdapter loaded(String adzCode) {
        AdmobBannerAdapter adapter = new AdmobBannerAdapter(act, zone(adzCode, 1), plat(325, "unit1"), recorder);
        adapter.requestAd(10000);
        idle(1000);
        return adapter;
    }

    /**
     * A second onAdLoaded must not report success again. A click tells the game's
     * interstitial-close listener once, the banner sits in a container inside the content view,
     * and showing again leaves one child.
     */
    @Test
    public void requestsOnceAndShowsOverTheContent() throws Exception {
        int[] gameTold = {0};
        UserGameHelper.setShowInterstitialCloseListener(() -> gameTold[0]++);
        AdmobBannerAdapter adapter = loaded("BANNER_C");
        AdView banner = field(adapter, "mBanner");
        banner.getAdListener().onAdLoaded();
        assertEquals("success once", Arrays.asList("success:0.0"), recorder.heard);
        // The width in dp is the screen width divided by the density cast to int, so 1080 px at
        // density 2.625 gives 1080 / 2 = 540.
        assertEquals(CommonUtil.getScreenWidth(act) / (int) act.getResources().getDisplayMetrics().density,
                banner.getAdSize().getWidth());
        assertEquals("bottom", AdmobManager.getInstance().getRequest(act, Collections.singletonMap("collapsible", "bottom"),
                "unit1").getNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class).getString("collapsible"));
        assertTrue(adapter.isLoaded());
        adapter.startShowAd();
        idle(100);
        banner.getAdListener().onAdClicked();
        assertEquals(1, gameTold[0]);
        assertSame(content, ((View) banner.getParent()).getParent());
        assertEquals(Arrays.asList("success:0.0", "show", "click"), recorder.heard);
        adapter.startShowAd();
        assertEquals("shown again without a parent error", 1, content.getChildCount());
        UserGameHelper.setShowInterstitialCloseListener(null);
    }

    @Test
    public void paidEventsReportByServingAdapter() {
        loaded("BANNER_P").startShowAd();
        idle(100);
        // 1500 micros becomes price=1500 and revenue 0.0015 (1500 / 1,000,000), with the serving
        // adapter as the network name.
        assertEquals(1, events("adv_price").size());
        assertTrue(events("adv_price").get(0).contains("price=1500"));
        assertEquals(1, events("ad_purchase").size());
        assertTrue(events("ad_purchase").get(0), events("ad_purchase").get(0).contains("revenue=0.0015")
                && events("ad_purchase").get(0).contains("networkName=" + AdmobManager.ADMOB_ADAPTER_NAME)
                && events("ad_purchase").get(0).contains("precision=exact"));

        // When the AppLovin mediation adapter serves, sub_plat_price waits until saveShowId is
        // called with the zone id, then names the AppLovin unit.
        AdView.fillAdapterClassName = "com.google.ads.mediation.applovin.AppLovinMediationAdapter";
        loaded("BANNER_Q").startShowAd();
        idle(100);
        assertTrue("no show yet: saved", events("sub_plat_price").isEmpty());
        PriceReporter.getInstance().saveShowId("zone-BANNER_Q", "applovin-unit", "cr-1");
        assertTrue(events("sub_plat_price").get(0).contains("pid=applovin-unit"));
        assertEquals(2, events("union_adv_price").size());

        // A zero value, and a value over the platform's limit (0.0015 over 0.001 for key "325"),
        // are not reported, so the union and purchase counts stay at 2.
        AdView.fillValueMicros = 0;
        loaded("BANNER_Z").startShowAd();
        idle(100);
        AdView.fillValueMicros = 1500;
        AdmobBannerAdapter limited = new AdmobBannerAdapter(act, zone("BANNER_L", 1), plat(325, "unit1"), recorder);
        limited.adzConfig.priceFilterMap = Collections.singletonMap("325", 0.001);
        limited.requestAd(10000);
        idle(1000);
        limited.startShowAd();
        idle(100);
        assertEquals("zero or over the limit: not reported", 2, events("union_adv_price").size());
        assertEquals(2, events("ad_purchase").size());
    }

    @Test
    public void closeHidesDestroysAndReportsOutsideTheCollapseSlot() throws Exception {
        AdmobBannerAdapter adapter = loaded("BANNER_X");
        adapter.startShowAd();
        idle(100);
        AdView banner = field(adapter, "mBanner");
        // postCollapseClose hides the banner, clears its listener, removes it from the content
        // view and reports close.
        adapter.postCollapseClose();
        assertEquals(View.GONE, banner.getVisibility());
        assertNull(banner.getAdListener());
        assertEquals(0, content.getChildCount());
        assertEquals(Arrays.asList("success:0.0", "show", "close"), recorder.heard);
    }

    @Test
    public void collapseSlotClosesThroughTheBasesLayer() {
        // In this slot the show adds a layer under the ad root; a click on that layer removes both
        // and reports close.
        AdmobBannerAdapter adapter = loaded(AdsCodeConstants.ADS_CODE_INTERSTITAL5);
        adapter.startShowAd();
        idle(100);
        assertEquals("layer under the ad root", 2, content.getChildCount());
        content.getChildAt(0).performClick();
        assertEquals(0, content.getChildCount());
        assertEquals(Arrays.asList("success:0.0", "show", "close"), recorder.heard);
    }

    @Test
    public void failedLoadReportsAndClearedAdIsNotLoaded() {
        // A load with no serving adapter fails with code 3 and logs one ad_request and a load
        // result. onFinishClearCache drops a loaded ad. An empty unit id fails inside requestAd
        // itself, with no looper time, as the third recorded call.
        AdView.fillAdapterClassName = null;
        AdmobBannerAdapter failed = loaded("BANNER_F");
        assertFalse(failed.isLoaded());
        assertEquals(1, events("ad_request").size());
        assertTrue(events("ad_load_result").get(0).contains("code=3"));
        AdView.fillAdapterClassName = AdmobManager.ADMOB_ADAPTER_NAME;
        AdmobBannerAdapter cleared = loaded("BANNER_F");
        assertTrue(cleared.isLoaded());
        cleared.onFinishClearCache();
        assertFalse(cleared.isLoaded());
        assertEquals(Arrays.asList("fail:FailedToLoad = 3", "success:0.0"), recorder.heard);
        new AdmobBannerAdapter(act, zone("BANNER_E", 1), plat(325, ""), recorder).requestAd(10000);
        assertEquals("fail:start request failed", recorder.heard.get(2));
    }
}
