// Stand-in for the pay server's given-gift service (the real server can't be had here): HTTPS on
// 127.0.0.1:8609 with a self-signed certificate for pay.example. Gifts come from a JSON data file,
// {"gifts": {"<deviceId>": [{"id": "...", "prodId": "...", "prodNum": 1}, ...]}}; an order that
// was uploaded as sent is no longer returned.
// By hand: java -Dpay.keystore=target/pay-stub.p12 -cp target/classes:<gson jar> payserver.PayServerStub data.json
package payserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PayServerStub {

    public static final int PORT = 8609;
    private static final char[] KEYSTORE_PASSWORD = "paystub".toCharArray();
    private final HttpsServer server;
    private final JsonObject gifts;
    private final Set<String> sentOrders = new HashSet<>();
    private final java.util.List<String> uploaded = new java.util.ArrayList<>();

    /**
     * Starts serving the data file, with the key in the PKCS12 file named by -Dpay.keystore.
     */
    public PayServerStub(String dataFile) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        gifts = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("gifts");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("pay.keystore"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/PayServer/givenGift/qryGivenGift", this::query);
        server.createContext("/PayServer/givenGift/upSendGivenGiftResult", this::upload);
        server.start();
    }

    /** The order ids uploaded as sent so far, as they came. */
    public synchronized java.util.List<String> uploadedOrders() {
        return new java.util.ArrayList<>(uploaded);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void query(HttpExchange exchange) throws java.io.IOException {
        JsonObject request = readBody(exchange);
        JsonArray list = new JsonArray();
        JsonElement deviceId = request.get("deviceId");
        if (deviceId != null && gifts.has(deviceId.getAsString())) {
            for (JsonElement gift : gifts.getAsJsonArray(deviceId.getAsString())) {
                if (!sentOrders.contains(gift.getAsJsonObject().get("id").getAsString())) {
                    list.add(gift);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("giftList", list);
        JsonObject answer = ok();
        answer.add("data", data);
        send(exchange, answer);
    }

    private synchronized void upload(HttpExchange exchange) throws java.io.IOException {
        JsonObject request = readBody(exchange);
        if (request.has("upSendGiftResList")) {
            for (JsonElement result : request.getAsJsonArray("upSendGiftResList")) {
                String id = result.getAsJsonObject().get("id").getAsString();
                uploaded.add(id);
                sentOrders.add(id);
            }
        }
        send(exchange, ok());
    }

    private static JsonObject readBody(HttpExchange exchange) throws java.io.IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "0");
        answer.addProperty("msg", "ok");
        return answer;
    }

    private static void send(HttpExchange exchange, JsonObject answer) throws java.io.IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        new PayServerStub(args[0]);
        System.out.println("pay server stand-in on https://127.0.0.1:" + PORT + " serving " + args[0]);
    }
}
