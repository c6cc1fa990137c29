/*
 * Checks FirebaseProviderImp through the lines it writes under the FirebaseAnalytics log tag, such
 * as "event ...", "property ..." and "consent {...}". Remote config reads a temp file named by a
 * system property, and remoteConfig rewrites and activates it. Tests that change the file restore
 * the defaults in finally, since the file and the config instance outlive each test. setUp keeps
 * what app start logged, initialises a provider, then clears the globe intent and the log so each
 * test sees only its own output.
 */
package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.common.common.BaseActivityHelper;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.SharedPreferencesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirebaseProviderImpTest {

    private static File backend;
    private FirebaseProviderImp provider;
    private List<String> startLog;

    @BeforeClass
    public static void backendFile() throws Exception {
        backend = File.createTempFile("remote_config", ".json");
        backend.deleteOnExit();
        System.setProperty(FirebaseRemoteConfig.BACKEND_FILE_PROPERTY, backend.getPath());
        remoteConfig("{\"greeting\":\"#hello\",\"plain\":\"v\"}");
    }

    @Before
    public void setUp() {
        // This is taken before this setUp's own init calls and before the log is cleared, so it
        // holds only what the application's start logged.
        startLog = analyticsLog();
        provider = new FirebaseProviderImp();
        provider.firebaseInit(RuntimeEnvironment.getApplication());
        provider.fireConfigInit();
        provider.fcmInit();
        // Drops a push forwarded during app start or by an earlier test, so the assertNull checks
        // see only this test's messages.
        BaseActivityHelper.setGlobeIntent(null);
        ShadowLog.clear();
    }

    static void remoteConfig(String json) throws Exception {
        Files.write(backend.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // Activating right after the write means the next getOnlineConfigParams call reads the new
        // values.
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    static List<String> analyticsLog() {
        return ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Channel and local user properties and the user id were all set during app start, and
     * getUserId returns the same id on each call.
     */
    @Test
    public void appStartSetsBaseUserPropertiesAndUserId() {
        List<String> log = startLog;
        assertTrue(log.contains("property channel=google"));
        assertTrue(log.stream().anyMatch(l -> l.startsWith("property local=")));
        assertTrue(log.contains("userId " + DevicesUtils.getUserId()));
        assertEquals(DevicesUtils.getUserId(), DevicesUtils.getUserId());
    }

    /**
     * The logged event drops the leading underscore of "_level" and leaves out the null "skip"
     * value. Platform list {2} logs nothing, so exactly one line is written.
     */
    @Test
    public void newEventReachesAnalyticsOnlyForFirebasePlatform() {
        Map<String, Object> params = new HashMap<>();
        params.put("_level", 3);
        params.put("name", "castle");
        params.put("skip", null);
        BaseActivityHelper.onNewEvent("level_up", params, new int[]{1});
        BaseActivityHelper.onNewEvent("elsewhere", params, new int[]{2});
        List<String> log = analyticsLog();
        assertEquals(1, log.size());
        assertTrue(log.get(0), log.get(0).startsWith("event level_up"));
        assertTrue(log.get(0).contains("level=3"));
        assertTrue(log.get(0).contains("name=castle"));
        assertFalse(log.get(0).contains("skip"));
    }

    /**
     * The same id arrives once through a Bundle and once through a RemoteMessage, and the second
     * is dropped, so the seen-id check spans both entry points. A forwarded message sets the globe
     * intent to its CM_ entries as JSON, without google.message_id, and logs a cm_message event.
     */
    @Test
    public void pushMessageIsForwardedOncePerId() {
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "m1");
        bundle.putString("CM_TYPE", "open");
        bundle.putString("CM_ACTION", "shop");
        provider.receiveMessageFromBundle(bundle);
        assertEquals("{\"CM_TYPE\":\"open\",\"CM_ACTION\":\"shop\"}", BaseActivityHelper.getGlobeIntent());
        assertTrue(analyticsLog().get(0).startsWith("event cm_message"));

        BaseActivityHelper.setGlobeIntent(null);
        provider.receiveMessageFromRemoteMessage(new RemoteMessage.Builder("app").setMessageId("m1")
                .addData("CM_TYPE", "open").build());
        assertNull(BaseActivityHelper.getGlobeIntent());
        provider.receiveMessageFromRemoteMessage(new RemoteMessage.Builder("app").setMessageId("m2")
                .addData("CM_TYPE", "gift").addData("CM_DATAFEILD", "7").build());
        assertEquals("{\"CM_TYPE\":\"gift\",\"CM_DATAFEILD\":\"7\"}", BaseActivityHelper.getGlobeIntent());
    }

    /**
     * A message without CM_TYPE, an empty bundle and a RemoteMessage without an id are none of
     * them forwarded. Exactly one analytics line is written across the three calls, and the test
     * does not pin which call wrote it.
     */
    @Test
    public void pushMessageWithoutTypeOrIdIsNotForwarded() {
        Bundle noType = new Bundle();
        noType.putString("google.message_id", "m3");
        provider.receiveMessageFromBundle(noType);
        provider.receiveMessageFromBundle(new Bundle());
        provider.receiveMessageFromRemoteMessage(new RemoteMessage.Builder("app").addData("CM_TYPE", "open").build());
        assertNull(BaseActivityHelper.getGlobeIntent());
        assertEquals(1, analyticsLog().size());
    }

    /**
     * A leading '#' is stripped, and the two-argument form with a null first argument reads the
     * same key. A missing key gives "" rather than null.
     */
    @Test
    public void onlineParamsComeFromRemoteConfigWithoutHashPrefix() {
        assertEquals("hello", BaseActivityHelper.getOnlineConfigParams("greeting"));
        assertEquals("v", BaseActivityHelper.getOnlineConfigParams(null, "plain"));
        assertEquals("", BaseActivityHelper.getOnlineConfigParams("missing"));
    }

    /**
     * An unparseable backend makes each fetch fail. Eleven steps of 5 s of looper time allow a
     * first request plus ten retries 5 s apart. The log must then show the tenth retry, the
     * message for more than ten retries at count 11, and exactly 11 start-request lines, so no
     * twelfth request follows in that time.
     */
    @Test
    public void failedFetchRetriesTenTimesThenWaitsHalfAnHour() throws Exception {
        Files.write(backend.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        try {
            FirebaseProviderImp fresh = new FirebaseProviderImp();
            ShadowLog.clear();
            fresh.fireConfigInit();
            for (int i = 0; i < 11; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            }
            List<String> log = ShadowLog.getLogsForTag("Fireconfig").stream().map(l -> l.msg).collect(Collectors.toList());
            assertTrue(log.contains("同步失败5秒后重试，重试次数：10"));
            assertTrue(log.contains("失败重试次数大于10次，重试次数：11"));
            assertEquals(11, log.stream().filter(l -> l.equals("开始请求")).count());
        } finally {
            remoteConfig("{\"greeting\":\"#hello\",\"plain\":\"v\"}");
        }
    }

    /**
     * With no dma_config_switch online, setDMAConsent logs nothing; switched on with no TCF data,
     * everything is granted and collection is enabled. Once consent_ump_mode and gdprApplies 1 are
     * committed (so they are in place before the read), the purpose string decides: "11" has no
     * characters for the later purposes and denies both ad-data signals. "1110111111" has '0' only
     * at its fourth character, which denies AD_PERSONALIZATION alone while AD_USER_DATA stays
     * granted.
     */
    @Test
    public void dmaConsentFollowsOnlineSwitchAndTcfPurposes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        provider.setDMAConsent();
        assertTrue("local switch 0 sends nothing", analyticsLog().isEmpty());
        try {
            remoteConfig("{\"dma_config_switch\":\"1\"}");
            provider.setDMAConsent();
            assertEquals("outside the EEA all is granted", "consent {ANALYTICS_STORAGE=GRANTED, AD_STORAGE=GRANTED, "
                    + "AD_USER_DATA=GRANTED, AD_PERSONALIZATION=GRANTED}", analyticsLog().get(0));
            assertEquals("collection true", analyticsLog().get(1));

            app.getSharedPreferences("common_prefs", Context.MODE_PRIVATE).edit().putBoolean("consent_ump_mode", true).commit();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("IABTCF_gdprApplies", 1)
                    .putString("IABTCF_PurposeConsents", "11").commit();
            ShadowLog.clear();
            provider.setDMAConsent();
            assertEquals("too short for purposes 7 to 10", "consent {ANALYTICS_STORAGE=GRANTED, AD_STORAGE=GRANTED, "
                    + "AD_USER_DATA=DENIED, AD_PERSONALIZATION=DENIED}", analyticsLog().get(0));

            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_PurposeConsents", "1110111111").commit();
            ShadowLog.clear();
            provider.setDMAConsent();
            assertEquals("purpose 4 denied", "consent {ANALYTICS_STORAGE=GRANTED, AD_STORAGE=GRANTED, "
                    + "AD_USER_DATA=GRANTED, AD_PERSONALIZATION=DENIED}", analyticsLog().get(0));
        } finally {
            remoteConfig("{\"greeting\":\"#hello\",\"plain\":\"v\"}");
        }
    }
}
