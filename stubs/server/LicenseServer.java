// Stand-in for the LuX Поток licence API server (it can't be had here): HTTPS on 127.0.0.1 with the
// certificate that the build makes. As a licence server's stand-in it always refuses and never issues
// a token: activation gets ACTIVATION_CODE_INVALID, the proxy settings LICENSE_INVALID, any other
// path 404.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenseServer implements HttpHandler {

    private static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"([^\"\\\\]*)\"");

    /** Serves the handler over HTTPS on a free port of 127.0.0.1, with the key of the JVM's trust store. */
    public static HttpsServer start(HttpHandler handler) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = x.getRequestURI().getPath();
        if ("/api/v1/activate".equals(path)) {
            Matcher m = CODE.matcher(body);
            reply(x, "ACTIVATION_CODE_INVALID", "Код " + (m.find() ? m.group(1) : "") + " не принят: этот сервер лицензий не выдаёт.");
        } else if ("/api/v1/license/config".equals(path)) {
            reply(x, "LICENSE_INVALID", "Лицензия не подтверждена: этот сервер настройки подключения не выдаёт.");
        } else {
            x.sendResponseHeaders(404, -1);
            x.close();
        }
    }

    private static void reply(HttpExchange x, String code, String error) throws IOException {
        byte[] json = ("{\"code\":\"" + code + "\",\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(403, json.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(json);
        }
    }
}
