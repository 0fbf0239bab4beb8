/*
 * Builds the main screen in code: a licence and VPN status line, a field for the activation code,
 * and buttons to activate, connect or disconnect, forget the code and update. Activation and
 * connecting run on their own threads because they call LicenseApi. Each thread ends in done,
 * which shows any error as a toast and redraws the screen through show. The VPN status lives in
 * the static State, which connect and the connect button write and show reads. On create, a
 * resumeVpn flag in the "lux" preferences starts connect once, and every onResume asks Updater to
 * check for updates.
 */
package lux.valtezo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import valtezo.Valtezo;

/** Главный экран: лицензия, подключение и обновление. */
public class MainActivity extends Activity {

    /** Порт локального прокси движка. */
    private static final long PROXY_PORT = 10808;
    /**
     * show indexes this array by State.Status ordinal, so its order must stay OFF, CONNECTING, ON.
     * For example, CONNECTING has ordinal 1 and shows "подключение…". A Status value without a
     * text here would throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] STATUS = {"отключено", "подключение…", "подключено"};

    private LicenseApi api;
    private TextView status;
    private EditText code;
    private Button connect;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        api = new LicenseApi(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        code = new EditText(this);
        code.setHint("LUX-XXXXXX-XXXXXX-XXXXXX");
        root.addView(status);
        root.addView(code);
        root.addView(button("Активировать", new View.OnClickListener() { public void onClick(View v) { activate(); }}));
        // Only OFF starts connecting. In CONNECTING or ON the same press stops the engine and sets
        // OFF at once, on the UI thread.
        connect = button("Подключить", new View.OnClickListener() { public void onClick(View v) {
            if (State.status() == State.Status.OFF) { connect(); return; }
            Valtezo.stop();
            State.set(State.Status.OFF);
            show();
        }});
        root.addView(connect);
        root.addView(button("Забыть код", new View.OnClickListener() { public void onClick(View v) { api.forgetLicense(); show(); }}));
        root.addView(button("Обновить", new View.OnClickListener() { public void onClick(View v) { Updater.updateNow(MainActivity.this); }}));
        setContentView(root);
        // show sets the connect button's label, so it must run after connect is assigned.
        show();
        // После обновления поднять VPN, если он был включён перед установкой.
        SharedPreferences sp = getSharedPreferences("lux", MODE_PRIVATE);
        if (sp.getBoolean("resumeVpn", false)) {
            // The flag is removed before connect runs, so it starts the VPN only on this one
            // create and not on later ones.
            sp.edit().remove("resumeVpn").apply();
            connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen as well as after onCreate, so coming back from the
        // system's install screens also triggers a check.
        Updater.check(this);
    }

    private Button button(String text, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(click);
        return b;
    }

    private void show() {
        // For example, "Лицензия LUX-ABC123… до 2027-01-01\nVPN: отключено".
        status.setText((api.hasLicense() ? "Лицензия " + api.codePreview() + " до " + api.licenseExpiresAt() : "Лицензии нет")
                + "\nVPN: " + STATUS[State.status().ordinal()]);
        connect.setText(State.status() == State.Status.OFF ? "Подключить" : "Отключить");
    }

    private void activate() {
        // The text is read here on the UI thread, because views must not be touched from the
        // worker thread.
        final String text = code.getText().toString();
        new Thread(new Runnable() { public void run() {
            String err = null;
            // Any failure's message becomes the toast. An exception with a null message leaves err
            // null, so only the screen is redrawn.
            try { api.activate(text); } catch (Exception e) { err = e.getMessage(); }
            done(err);
        }}).start();
    }

    private void connect() {
        // CONNECTING is set and shown before the thread starts, so the button already reads
        // "Отключить" while the settings are fetched.
        State.set(State.Status.CONNECTING);
        show();
        new Thread(new Runnable() { public void run() {
            String err = null;
            try {
                LicenseApi.ProxyConfig cfg = api.fetchConfig();
                Valtezo.updateCredentials(cfg.username, cfg.password);
                // The credentials are handed to the engine before start. The upstream address is
                // built as "host:port" from the fetched settings, and local clients use port
                // 10808.
                Valtezo.start(PROXY_PORT, cfg.host + ":" + cfg.port, 1, "127.0.0.1", Valtezo.MTProxySecret, Valtezo.MTProxyPort);
                State.set(State.Status.ON);
            } catch (Exception e) {
                // On any failure the state goes back to OFF, so the button returns to
                // "Подключить".
                State.set(State.Status.OFF);
                err = e.getMessage();
            }
            done(err);
        }}).start();
    }

    /** Вернуть итог фоновой работы на экран: ошибку — всплывающим сообщением. */
    private void done(final String err) {
        // done is called from worker threads, so the toast and show are posted to the UI thread.
        runOnUiThread(new Runnable() { public void run() {
            if (err != null) Toast.makeText(MainActivity.this, err, Toast.LENGTH_LONG).show();
            show();
        }});
    }
}
