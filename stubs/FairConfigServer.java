// Stand-in for the maker's config server (FairConfig.FAIR_SERVER_URL), which can't be had here.
// Run from the project root: java stubs/FairConfigServer.java <port>
// It answers GET on the privacy URL path with the settings that stubs/apps.properties holds for the
// request's fair_app_key header, and 404 for an unknown or empty key.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class FairConfigServer {
    private static final String[] KEYS = {"FAIR_OPEN", "PRIVACY_POPUP", "PRIVACY_AGREEMENT", "USER_AGREEMENT"};

    public static void main(String[] args) throws Exception {
        Properties apps = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("stubs/apps.properties"), StandardCharsets.UTF_8)) {
            apps.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/sys/properties/privacyurl", exchange -> {
            String appKey = exchange.getRequestHeaders().getFirst("fair_app_key");
            String json = exchange.getRequestMethod().equals("GET") ? settings(apps, appKey) : null;
            byte[] body = (json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(json == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("config server stand-in on http://127.0.0.1:" + args[0] + "/api/sys/properties/privacyurl");
    }

    /** The app's settings as the JSON that the library reads, or null when the key is not in the file. */
    static String settings(Properties apps, String appKey) {
        if (appKey == null || appKey.isEmpty() || apps.getProperty(appKey + ".FAIR_OPEN") == null) {
            return null;
        }
        StringBuilder json = new StringBuilder("{\"FAIR_STATE\":\"OK\"");
        for (String key : KEYS) {
            String value = apps.getProperty(appKey + "." + key, "");
            json.append(",\"").append(key).append("\":\"")
                    .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }
}
