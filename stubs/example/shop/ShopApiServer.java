/*
 * Stand-in for the shop and licence web API (shop.example, license.example), which can't be had
 * here. An HTTPS server on 127.0.0.1:443: ecproduct answers the first product of stubs/store.json,
 * and validatereceipt, standing in for a licence server, always refuses. The JVM reaches it through
 * the hosts file stubs/hosts; its key pair is the PKCS12 file named by -Dstubs.keystore (password
 * "changeit"), which the client also trusts.
 */
package example.shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopApiServer {
    private static final String API_PATH = "/sc/webfudeoh/front/api/";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer mServer;

    private ShopApiServer(HttpsServer server) {
        mServer = server;
    }

    public static ShopApiServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS", "SunJSSE");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(API_PATH + "ecproduct", exchange -> answer(exchange, ShopApiServer::product));
        server.createContext(API_PATH + "validatereceipt", exchange -> {
            exchange.getRequestBody().readAllBytes();
            answer(exchange, () -> new JSONObject().put("state", 1));
        });
        server.start();
        return new ShopApiServer(server);
    }

    public void stop() {
        mServer.stop(0);
    }

    /** {"android":{"productid":…,"validto":…}} from the first product of stubs/store.json. */
    private static JSONObject product() throws IOException, JSONException {
        try (InputStream in = ShopApiServer.class.getResourceAsStream("/store.json")) {
            JSONObject product = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0);
            JSONObject android = new JSONObject()
                    .put("productid", product.getString("productId"))
                    .put("validto", product.getString("validto"));
            return new JSONObject().put("android", android);
        }
    }

    private interface Body {
        JSONObject make() throws IOException, JSONException;
    }

    private static void answer(HttpExchange exchange, Body body) throws IOException {
        byte[] bytes;
        try {
            bytes = body.make().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
