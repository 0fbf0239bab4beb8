// Stand-in for the LuX Поток update mirrors (they can't be had here): HTTPS on 127.0.0.1, with the
// certificate that the build makes, that serves the files of one folder for any /dl/<key>/<name> path,
// the query ignored; 404 for a missing file. Runs reach it through an HTTPS proxy on 127.0.0.1 that
// tunnels every CONNECT to it (https.proxyHost/https.proxyPort); closing the proxy stops both.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class MirrorServer {

    private MirrorServer() {}

    public static ServerSocket start(final File folder) throws Exception {
        final HttpsServer server = LicenseServer.start(new HttpHandler() {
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
        final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() { public void run() {
            try {
                while (true) {
                    final Socket app = proxy.accept();
                    new Thread(new Runnable() { public void run() { tunnel(app, server.getAddress().getPort()); }}).start();
                }
            } catch (IOException closed) {
                server.stop(0);
            }
        }}).start();
        return proxy;
    }

    /** Answers the app's CONNECT, then copies the bytes both ways between it and the mirror. */
    private static void tunnel(final Socket app, int port) {
        try (Socket mirror = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = app.getInputStream();
            // The request's head ends with an empty line: four line-end bytes in a row.
            for (int b, ends = 0; ends < 4 && (b = in.read()) >= 0; ) ends = b == '\r' || b == '\n' ? ends + 1 : 0;
            app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(new Runnable() { public void run() {
                try { mirror.getInputStream().transferTo(app.getOutputStream()); } catch (IOException ignored) {}
                try { app.close(); } catch (IOException ignored) {}
            }}).start();
            in.transferTo(mirror.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            try { app.close(); } catch (IOException ignored) {}
        }
    }
}
