/*
 * Drives MainActivity under Robolectric against a LicenseServer that refuses every activation and
 * every request for settings. Each test gets its own server, and Start.launch resets the static
 * state of LicenseApi, Updater and State before building the activity. toast waits for the message
 * from a worker thread, and type writes into the code field by its place in the layout. The tests
 * cover connecting without a licence, forgetting the code, resuming after an update, both ways an
 * activation can be refused, and a direct start and stop of the engine.
 */
package lux.valtezo;

import static lux.valtezo.Start.click;
import static lux.valtezo.Start.launch;
import static lux.valtezo.Start.prefs;
import static lux.valtezo.Start.screen;
import static lux.valtezo.Start.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpsServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.LicenseServer;
import valtezo.Valtezo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private HttpsServer licence;
    private String base;

    @Before
    public void startLicenceServer() throws Exception {
        // A new server for each test, stopped in stopLicenceServer.
        licence = LicenseServer.start(new LicenseServer());
        base = "https://127.0.0.1:" + licence.getAddress().getPort();
    }

    @After
    public void stopLicenceServer() {
        licence.stop(0);
    }

    private static String toast() throws InterruptedException {
        // settle runs the UI thread's posted work for up to five seconds, so the toast that done
        // posts from a worker thread can appear.
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(MainActivity a, String code) {
        // Child 0 of the content view is the LinearLayout from onCreate. Inside it, child 0 is the
        // status text and child 1 is the code field, so changing the order in onCreate breaks
        // this.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(1)).setText(code);
    }

    @Test
    public void connectWithoutLicenceAsksForCode() throws Exception {
        MainActivity a = launch(base);
        click(a, "Подключить");
        // With no stored token, connecting fails with this message, and the state returns to OFF.
        assertEquals("Введите код активации", toast());
        assertEquals(State.Status.OFF, State.status());
        assertTrue(screen(a).contains("Подключить"));
    }

    @Test
    public void forgetCodeLeavesNoLicence() throws Exception {
        // commit writes the preferences synchronously, so they are in place before launch builds
        // the activity.
        prefs().edit().putString("token", "t").putString("expiresAt", "2027-01-01").putString("codePreview", "LUX-ABC123…").commit();
        MainActivity a = launch(base);
        assertTrue(screen(a).contains("Лицензия LUX-ABC123… до 2027-01-01"));
        click(a, "Забыть код");
        assertTrue(screen(a).contains("Лицензии нет"));
        assertFalse(prefs().contains("token"));
    }

    @Test
    public void resumeVpnFlagIsClearedAndConnects() throws Exception {
        // The token lets connect reach the server's config path, which answers LICENSE_INVALID.
        prefs().edit().putBoolean("resumeVpn", true).putString("token", "t").commit();
        MainActivity a = launch(base);
        // The flag is already gone once onCreate returns.
        assertFalse(prefs().contains("resumeVpn"));
        // The connect reaches the licence stand-in, which refuses the settings.
        assertEquals("Лицензия не подтверждена: этот сервер настройки подключения не выдаёт.", toast());
        assertEquals(State.Status.OFF, State.status());
    }

    @Test
    public void activationShowsTheServersRefusal() throws Exception {
        MainActivity a = launch(base);
        type(a, " lux-abc123 def456-7890ab ");
        click(a, "Активировать");
        // The server echoes the code from the request body, which proves the typed text was
        // normalised before it was sent.
        assertEquals("Код LUX-ABC123-DEF456-7890AB не принят: этот сервер лицензий не выдаёт.", toast());
        assertTrue(screen(a).contains("Лицензии нет"));
    }

    @Test
    public void malformedCodeIsRefusedWithoutRequest() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Counts every request, and answers each with 500 and no body.
        HttpsServer counting = LicenseServer.start(x -> { requests.incrementAndGet(); x.sendResponseHeaders(500, -1); x.close(); });
        MainActivity a = launch("https://127.0.0.1:" + counting.getAddress().getPort());
        type(a, "LUX-123");
        click(a, "Активировать");
        assertEquals("Код выглядит так: LUX-XXXXXX-XXXXXX-XXXXXX", toast());
        // A request count of zero shows the format check happens before any network call.
        assertEquals(0, requests.get());
        counting.stop(0);
    }

    @Test
    public void engineKeepsWhatStartGave() throws Exception {
        Valtezo.updateCredentials("user", "pass");
        // The same call shape MainActivity.connect uses.
        Valtezo.start(10808, "proxy.example:443", 1, "127.0.0.1", Valtezo.MTProxySecret, Valtezo.MTProxyPort);
        assertTrue(Valtezo.isRunning());
        assertEquals("tg://proxy?server=127.0.0.1&port=14853&secret=" + Valtezo.MTProxySecret, Valtezo.mtProxyLink());
        Valtezo.stop();
        assertFalse(Valtezo.isRunning());
    }
}
