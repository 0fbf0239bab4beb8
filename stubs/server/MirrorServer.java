// Stand-in for the LuX Поток update mirrors (they can't be had here): HTTP on 127.0.0.1 that serves
// the files of one folder for any /dl/<key>/<name> path, the query ignored; 404 for a missing file.
// Runs reach it as the JVM's HTTP proxy (http.proxyHost/http.proxyPort).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class MirrorServer {

    private MirrorServer() {}

    public static HttpServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange x) throws IOException {
                String[] parts = x.getRequestURI().getPath().split("/");
                File f = parts.length == 4 && "dl".equals(parts[1]) ? new File(folder, parts[3]) : null;
                if (f == null || !f.isFile()) {
                    x.sendResponseHeaders(404, -1);
                    x.close();
                    return;
                }
                x.sendResponseHeaders(200, f.length());
                try (OutputStream out = x.getResponseBody()) {
                    Files.copy(f.toPath(), out);
                }
            }
        });
        server.start();
        return server;
    }
}
