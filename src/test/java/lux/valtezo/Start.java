package lux.valtezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.LicenseServer;
import server.MirrorServer;

/**
 * The start: does the host's part for the app under Robolectric (mvn -q test -Dtest=Start). Starts the
 * licence and mirror stand-ins (the mirror serves target/mirror), points the app at them, launches
 * MainActivity, lets the update check finish and prints what the screen shows. The tests start the
 * app the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        HttpsServer licence = LicenseServer.start(new LicenseServer());
        ServerSocket mirror = serve(new File("target/mirror"));
        Activity a = launch("https://127.0.0.1:" + licence.getAddress().getPort());
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        System.out.println(screen(a));
        mirror.close();
        licence.stop(0);
    }

    /** Serves the folder as the update mirrors; Updater reaches them through the HTTPS proxy. */
    static ServerSocket serve(File folder) throws Exception {
        ServerSocket mirror = MirrorServer.start(folder);
        System.setProperty("https.proxyPort", String.valueOf(mirror.getLocalPort()));
        return mirror;
    }

    /** Launches MainActivity with the licence API at apiBase, as a fresh start of the app. */
    static MainActivity launch(String apiBase) throws Exception {
        set(LicenseApi.class, "goodBase", null);
        set(Updater.class, "lastCheck", 0L);
        set(Updater.class, "busy", false);
        Updater.pending = 0;
        State.set(State.Status.OFF);
        prefs().edit().putString("apiBase", apiBase).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The app's own preferences, where LicenseApi and Updater keep their state. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lux", Context.MODE_PRIVATE);
    }

    static void set(Class<?> c, String field, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the UI thread's posted work until done holds, for five seconds at most. */
    static boolean settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** Clicks the view that shows text, then runs the UI thread's posted work. */
    static void click(Activity a, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the screen's views, then the open dialog's title and message. */
    static String screen(Activity a) {
        StringBuilder out = new StringBuilder();
        texts(a.getWindow().getDecorView(), out);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            out.append("[").append(shadowOf(d).getTitle()).append("] ").append(shadowOf(d).getMessage()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
