/*
 * Checks how LicenseApi cleans up and validates activation codes, and how activate sorts server
 * refusals. refusal starts an HTTPS server that gives every request one fixed status and body. It
 * points a fresh app start at that server and returns whatever activate threw. The 400 and 404
 * answers, and a 500 carrying a known code, end as PermanentException. Statuses 429 and 503 end as
 * a plain IOException with the generic no-connection message, which the test name describes as
 * moving on to the next base.
 */
package lux.valtezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseApiTest {

    private static final String CODE = "LUX-ABC123-DEF456-7890AB";

    @Test
    public void codesAreNormalisedAndChecked() {
        // Spaces are trimmed, lower case becomes upper case, and the inner space becomes a dash.
        assertEquals(CODE, LicenseApi.normalizeCode(" lux-abc123 def456-7890ab "));
        // A code without the prefix gets "LUX-" added.
        assertEquals(CODE, LicenseApi.normalizeCode("abc123-def456-7890ab"));
        // Normalising does not check length, so a short code keeps its shape, and null becomes "".
        assertEquals("LUX-ABC", LicenseApi.normalizeCode(" lux-abc "));
        assertEquals("", LicenseApi.normalizeCode(null));
        assertTrue(LicenseApi.looksLikeCode("lux abc123 def456 7890ab"));
        // A G in the last group fails the check, and so does a seventh character in that group.
        assertFalse(LicenseApi.looksLikeCode("LUX-ABC123-DEF456-7890AG"));
        assertFalse(LicenseApi.looksLikeCode("LUX-ABC123-DEF456-7890ABC"));
        assertFalse(LicenseApi.looksLikeCode(null));
    }

    /** Activates through a server that answers once with status and body; returns what activate threw. */
    private static Exception refusal(int status, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        HttpsServer server = LicenseServer.start(x -> {
            // A length of -1 tells HttpServer there is no body, which is used for the empty 404
            // case.
            x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
        });
        try {
            // Start.launch stores this base in the preferences and clears LicenseApi's goodBase,
            // so the new LicenseApi talks to this server.
            Start.launch("https://127.0.0.1:" + server.getAddress().getPort());
            LicenseApi api = new LicenseApi(RuntimeEnvironment.getApplication());
            return assertThrows(Exception.class, () -> api.activate(CODE));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void knownCodesAnd400Or404StopAtOnce() throws Exception {
        // Even with status 500, the known code LICENSE_REVOKED makes the refusal permanent, and
        // the message is taken from "error".
        Exception e = refusal(500, "{\"code\":\"LICENSE_REVOKED\",\"error\":\"Лицензия отозвана\"}");
        assertTrue(e instanceof LicenseApi.PermanentException);
        assertEquals("Лицензия отозвана", e.getMessage());
        e = refusal(400, "{\"error\":\"Плохой запрос\"}");
        assertTrue(e instanceof LicenseApi.PermanentException);
        assertEquals("Плохой запрос", e.getMessage());
        // With no body to read, the generic message is used.
        e = refusal(404, "");
        assertTrue(e instanceof LicenseApi.PermanentException);
        assertEquals("Сервер временно недоступен", e.getMessage());
    }

    @Test
    public void otherStatusesMoveOnToTheNextBase() throws Exception {
        for (int status : new int[] {429, 503}) {
            Exception e = refusal(status, "{\"error\":\"Занято\"}");
            assertTrue(e instanceof IOException);
            // The server's own "Занято" text is not passed on; both statuses give the same
            // message.
            assertEquals("Нет связи с сервером LuX Поток. Проверьте интернет.", e.getMessage());
        }
    }
}
