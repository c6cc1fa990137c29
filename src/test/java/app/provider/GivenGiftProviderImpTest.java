/*
 * Tests GivenGiftProviderImp against PayServerStub, which serves gifts from a JSON file keyed by
 * device id and records uploaded order numbers. setUp turns the given_gift switch on through a
 * fresh remote config file. It writes two orders for this device and one under another key, which
 * must never appear. Each test starts a server only if it needs one, and tearDown stops it.
 */
package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.common.UserAppHelper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import payserver.PayServerStub;

@RunWith(RobolectricTestRunner.class)
public class GivenGiftProviderImpTest {

    private File data;
    private PayServerStub server;
    /**
     * Holds every callback's list in order; its size shows whether, and how often, a callback
     * fired.
     */
    private final List<List<Map<String, Object>>> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        File backend = File.createTempFile("remote_config", ".json");
        backend.deleteOnExit();
        System.setProperty(FirebaseRemoteConfig.BACKEND_FILE_PROPERTY, backend.getPath());
        onlineGivenGift(backend, "1");
        data = File.createTempFile("pay_data", ".json");
        data.deleteOnExit();
        String deviceId = UserAppHelper.getDeviceId(false);
        Files.write(data.toPath(), ("{\"gifts\":{\"" + deviceId + "\":[{\"id\":\"o1\",\"prodId\":\"coins\",\"prodNum\":3},"
                + "{\"id\":\"o2\",\"prodId\":\"gems\",\"prodNum\":1}],\"other\":[{\"id\":\"x\",\"prodId\":\"p\",\"prodNum\":1}]}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    static void onlineGivenGift(File backend, String value) throws Exception {
        Files.write(backend.toPath(), ("{\"given_gift\":\"" + value + "\"}").getBytes(StandardCharsets.UTF_8));
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s of real time), idling the main looper on each
     * pass. It stops at the first new answer and then asserts that exactly one arrived.
     */
    private List<Map<String, Object>> query(GivenGiftProviderImp provider) throws Exception {
        int before = answers.size();
        provider.getQryGivenGift(answers::add);
        for (int i = 0; i < 500 && answers.size() == before; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("one answer", before + 1, answers.size());
        return answers.get(before);
    }

    /**
     * The server's fields are renamed: id becomes orderNo, and prodNum becomes quantity as a
     * String, so prodNum 3 is "3".
     */
    @Test
    public void queryHandsOnTheDevicesGifts() throws Exception {
        server = new PayServerStub(data.getPath());
        List<Map<String, Object>> gifts = query(new GivenGiftProviderImp());
        assertEquals(2, gifts.size());
        Map<String, Object> first = gifts.get(0);
        assertEquals("o1", first.get("orderNo"));
        assertEquals("coins", first.get("prodId"));
        assertEquals("3", first.get("quantity"));
    }

    /**
     * The upload completes after the call returns, so the server's list is polled. Once o1 is
     * recorded, the next query drops it and hands on only o2.
     */
    @Test
    public void uploadedOrdersAreNotHandedOnAgain() throws Exception {
        server = new PayServerStub(data.getPath());
        new GivenGiftProviderImp().upSendGivenGiftResult("o1");
        for (int i = 0; i < 500 && server.uploadedOrders().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("o1"), server.uploadedOrders());
        List<Map<String, Object>> gifts = query(new GivenGiftProviderImp());
        assertEquals(1, gifts.size());
        assertEquals("o2", gifts.get(0).get("orderNo"));
    }

    @Test
    public void sentOrderIsDroppedEvenWhenTheServerStillReturnsIt() throws Exception {
        // o2 is marked as sent locally before the server starts, and the provider filters it out
        // although the server still returns both orders.
        com.common.common.utils.SharedPreferencesUtil.getInstance().setString("given_gift_sent_orders", "o2");
        server = new PayServerStub(data.getPath());
        List<Map<String, Object>> gifts = query(new GivenGiftProviderImp());
        assertEquals(1, gifts.size());
        assertEquals("o1", gifts.get(0).get("orderNo"));
    }

    /**
     * With given_gift "0" the callback fires before getQryGivenGift returns, with no looper
     * idling, and its list is empty.
     */
    @Test
    public void givenGiftOffAnswersEmptyAtOnce() throws Exception {
        onlineGivenGift(new File(System.getProperty(FirebaseRemoteConfig.BACKEND_FILE_PROPERTY)), "0");
        new GivenGiftProviderImp().getQryGivenGift(answers::add);
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).isEmpty());
    }

    /**
     * A failed request (no server yet) answers empty and leaves the provider free to ask again.
     * Once a request succeeds, later calls on the same provider answer empty without asking.
     */
    @Test
    public void failedQueryLeavesTheNextCallFreeToAsk() throws Exception {
        GivenGiftProviderImp provider = new GivenGiftProviderImp();
        assertTrue("no server: empty", query(provider).isEmpty());
        server = new PayServerStub(data.getPath());
        assertEquals(2, query(provider).size());
        assertTrue("asked once: no second request", query(provider).isEmpty());
    }

    /**
     * An empty string logs an error and uploads nothing. "a,,b" is split on every comma with the
     * empty middle entry kept, so the server records three orders.
     */
    @Test
    public void uploadSplitsOnEveryComma() throws Exception {
        server = new PayServerStub(data.getPath());
        GivenGiftProviderImp provider = new GivenGiftProviderImp();
        provider.upSendGivenGiftResult("");
        assertTrue(ShadowLog.getLogsForTag("GivenGiftProviderImp").stream()
                .anyMatch(l -> l.msg.equals("upSendGivenGiftResult: empty orderNo !")));
        provider.upSendGivenGiftResult("a,,b");
        for (int i = 0; i < 500 && server.uploadedOrders().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("a", "", "b"), server.uploadedOrders());
    }
}
