/*
 * Tests the Unity interstitial adapter's load, show, show-failure, missing-id, timeout and finish
 * paths. It also tests the SdkInit listener queue and the privacy updates of the Vungle and Unity
 * platform adapters. Adapters report into a Recorder, whose ordered strings are asserted. Each
 * test uses its own placement name and expects a different outcome for it.
 */
package com.jh.adapters;

import static com.jh.adapters.AdTestSupport.activity;
import static com.jh.adapters.AdTestSupport.field;
import static com.jh.adapters.AdTestSupport.idle;
import static com.jh.adapters.AdTestSupport.plat;
import static com.jh.adapters.AdTestSupport.zone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.common.common.UserApp;
import com.unity3d.ads.IUnityAdsShowListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityInterstitialAdapterTest {

    private final AdTestSupport.Recorder recorder = new AdTestSupport.Recorder();

    /**
     * Builds an adapter for platform 642 on a fresh activity from the given comma-separated ids.
     */
    private UnityInterstitialAdapter adapter(String ids) {
        return new UnityInterstitialAdapter(activity(), zone("INTERSTITAL", 1), plat(642, ids), recorder);
    }

    @Test
    public void loadsShowsAndCloses() throws Exception {
        UnityInterstitialAdapter adapter = adapter("game1,placement1");
        adapter.requestAd(10000);
        idle(1000);
        assertEquals(Arrays.asList("success:0.0"), recorder.heard);
        assertTrue(adapter.isLoaded());
        adapter.startShowAd();
        // The show must clear the loaded state at once, before any show callback runs.
        assertFalse(adapter.isLoaded());
        idle(100);
        IUnityAdsShowListener showListener = field(adapter, "mUnityShowListener");
        // The click is fed by hand through the private listener, so it is heard after show and
        // close.
        showListener.onUnityAdsShowClick("placement1");
        assertEquals(Arrays.asList("success:0.0", "show", "close", "click"), recorder.heard);
    }

    @Test
    public void showFailureReportsErrorAndClose() {
        UnityInterstitialAdapter adapter = adapter("game1,placement2");
        // Shows with no request made, so the show must fail with an error and then a close.
        adapter.startShowAd();
        idle(100);
        assertEquals(Arrays.asList("showError:0:placement not ready", "close"), recorder.heard);
    }

    @Test
    public void missingIdsFailTheRequest() {
        // Empty and comma-only id strings both fail at once; idle(20000) then checks that no
        // timeout adds a third failure.
        adapter("").requestAd(10000);
        adapter(",").requestAd(10000);
        idle(20000);
        assertEquals(Arrays.asList("fail:start request failed", "fail:start request failed"), recorder.heard);
    }

    @Test
    public void timeoutIsToldOnceAndTheLateResultIsNotPassedOn() {
        UnityInterstitialAdapter adapter = adapter("game1,placement3");
        // The 100 ms timeout must report one failure and one ad_request_fail event; the late
        // success must only be logged.
        adapter.requestAd(100);
        idle(1000);
        assertEquals(Arrays.asList("fail:request time out"), recorder.heard);
        assertEquals(1, MaxAdaptersTest.events("ad_request_fail").size());
        assertTrue(ShadowLog.getLogsForTag(com.jh.utils.LogUtils.TAG).stream()
                .anyMatch(l -> l.msg.equals("642 success after timeout, not passed on")));
    }

    @Test
    public void finishClearsTheLoadedAd() {
        UnityInterstitialAdapter adapter = adapter("game1,placement4");
        adapter.requestAd(10000);
        idle(1000);
        assertTrue(adapter.isLoaded());
        adapter.finish();
        assertFalse(adapter.isLoaded());
        // Waits past the 10000 ms timeout to show that a finished request reports no late timeout.
        idle(20000);
        assertEquals("no timeout after the result", Arrays.asList("success:0.0"), recorder.heard);
    }

    @Test
    public void sdkInitCallsListenersThatArriveWhileInitialising() {
        List<String> calls = new ArrayList<>();
        // startInit only records the call, so the test drives onInitResult itself.
        SdkInit sdk = new SdkInit() {
            @Override
            protected void startInit(Context ctx, String appId) {
                calls.add("start");
            }
        };
        SdkInit.InitListener listener = new SdkInit.InitListener() {
            @Override
            public void onInitSucceed(Object data) {
                calls.add("ok");
            }

            @Override
            public void onInitFail(Object data) {
                calls.add("fail");
            }
        };
        sdk.initSDK(null, "id", listener);
        // A second initSDK while init is pending must not start again; it only queues the
        // listener.
        sdk.initSDK(null, "id", listener);
        assertEquals(Collections.singletonList("start"), calls);
        sdk.onInitResult(false, "down");
        // A failed result notifies both queued listeners and resets, so the next initSDK starts
        // init again.
        assertEquals(Arrays.asList("start", "fail", "fail"), calls);
        sdk.initSDK(null, "id", listener);
        sdk.onInitResult(true, null);
        // After a success, initSDK must answer the listener at once without starting again.
        sdk.initSDK(null, "id", listener);
        assertEquals(Arrays.asList("start", "fail", "fail", "start", "ok", "ok"), calls);
    }

    @Test
    public void platformSdksInitialiseAndTakePrivacyStates() {
        Activity act = activity();
        PlatformSdkAdapter vungle = new PlatformSdkAdapter();
        vungle.updatePrivacyStates();
        // Before init, the privacy update must log nothing.
        assertTrue("not before init", ShadowLog.getLogsForTag("Vungle").isEmpty());
        vungle.initAdsSdk(act.getApplication(), "vungleApp");
        new MaxSdkAdapter().initAdsSdk(act.getApplication(), "game1");
        idle(100);
        assertTrue(VungleSdkManager.getInstance().isInit());
        assertTrue(UnitySdkManager.getInstance().isInit());

        // Stores in-EEA with no personalisation consent, which both SDKs must turn into a false
        // GDPR consent.
        UserApp.curApp().getSharedPreferences("common_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("consent_in_eea", true).putBoolean("consent_ads_personalization", false).commit();
        vungle.updatePrivacyStates();
        new MaxSdkAdapter().updatePrivacyStates();
        assertEquals("gdpr false 1.0.0", ShadowLog.getLogsForTag("Vungle").get(0).msg);
        assertEquals("metadata {gdpr.consent=false}", ShadowLog.getLogsForTag("UnityAds").get(0).msg);
    }
}
