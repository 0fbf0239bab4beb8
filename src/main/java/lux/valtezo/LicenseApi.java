/*
 * Keeps license state in the private "lux" preferences and exchanges JSON with a license server
 * over HTTPS. activate normalizes and checks a code, then posts it with the device id and stores
 * the returned token, expiry and preview. fetchConfig needs that stored token, so it only works
 * after a successful activate; it posts the token and checks the returned proxy fields. Both calls
 * go through post, which picks a server address, and postTo, which sorts failures into
 * PermanentException (retrying will not help) or IOException (the next address may work).
 */
package lux.valtezo;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Клиент API лицензий LuX Поток: активация кода и получение настроек прокси.
 */
final class LicenseApi {

    private static final String PREFS = "lux";
    static final String CLIENT_VERSION = "1.0.0";
 /**
  * Accepts only upper-case hex groups, so callers must pass input through normalizeCode first.
  */
 private static final java.util.regex.Pattern CODE_RE =
        java.util.regex.Pattern.compile("^LUX-[A-F0-9]{6}-[A-F0-9]{6}-[A-F0-9]{6}$");
 /**
  * The host must be a lower-case dotted name of at most 253 characters whose last label is 2–63
  * letters, so an IP-literal proxy host is rejected.
  */
 private static final java.util.regex.Pattern HOST_RE =
    java.util.regex.Pattern.compile(
        "^(?=.{1,253}$)([a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$");
    private final SharedPreferences prefs;

    LicenseApi(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Стабильный id устройства (создаётся один раз и хранится). */
    String deviceId() {
        // The id is generated on first use and reused afterwards, so the server sees the same
        // device on both activate and fetchConfig.
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = "android-" + UUID.randomUUID();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    boolean hasLicense() {
        // Only the token is checked; a stored expiry date is not compared with the clock here.
        return prefs.getString("token", null) != null;
    }

    String licenseExpiresAt() {
        return prefs.getString("expiresAt", null);
    }

    String codePreview() {
        return prefs.getString("codePreview", null);
    }

    /** Удаляет сохранённую лицензию. */
    void forgetLicense() {
        // Leaves deviceId and apiBase in place, so a later activation reports the same device and
        // starts from the last working server.
        prefs.edit()
            .remove("token")
            .remove("expiresAt")
            .remove("codePreview")
            .apply();
    }

 /** Ошибка, при которой повтор запроса бесполезен (в отличие от сетевого сбоя). */
    static final class PermanentException extends Exception {
        PermanentException(String message) { super(message); }
    }

    static final class ProxyConfig {
        String host;
        int port;
        String username;
        String password;
        String licenseExpiresAt;
        /**
         * Set to 0 when the server's proxy expiresAt is missing or is not an ISO-8601 instant.
         */
        long credentialsExpireAt; // epoch ms
    }

    /**
     * Приводит введённый код к виду LUX-XXXXXX-XXXXXX-XXXXXX; если после
     * очистки не 18 символов — возвращает ввод без изменений, кроме trim и
     * верхнего регистра.
     */
static String normalizeCode(String code) {
    // Example: " lux-abc123 def456-789abc " becomes "LUXABC123DEF456789ABC" after trimming,
    // upper-casing and stripping separators. Removing "LUX" leaves 18 characters, giving
    // "LUX-ABC123-DEF456-789ABC".
    String raw = code == null ? "" : code.trim().toUpperCase().replaceAll("[^A-Z0-9]", "");
    if (raw.startsWith("LUX")) raw = raw.substring(3);
    // A wrong length returns the trimmed, upper-cased input, which CODE_RE then rejects. A null
    // input becomes "".
    if (raw.length() != 18) return code == null ? "" : code.trim().toUpperCase();
    return "LUX-" + raw.substring(0, 6) + "-" + raw.substring(6, 12) + "-" + raw.substring(12, 18);
}

/** Привязывает это устройство к лицензии по коду и сохраняет выданный токен. */
void activate(String activationCode) throws IOException, PermanentException {
    String code = normalizeCode(activationCode);
    // A malformed code fails here without a network request and is marked permanent, so it is not
    // retried.
    if (!CODE_RE.matcher(code).matches()) {
        throw new PermanentException("Код выглядит так: LUX-XXXXXX-XXXXXX-XXXXXX");
    }
    JSONObject body = new JSONObject();
    try {
        body.put("code", code);
        body.put("deviceId", deviceId());
        body.put("extensionVersion", CLIENT_VERSION);
    } catch (Exception ignored) {}
    JSONObject data = post("/api/v1/activate", body);
    String token = data.optString("token", null);
    // A 2xx reply without a token is treated as a retryable IOException, not a permanent error.
    if (token == null || token.isEmpty()) {
        throw new IOException("Сервер не выдал лицензию");
    }
        prefs.edit()
                .putString("token", token)
                .putString("expiresAt", data.optString("expiresAt", null))
                .putString("codePreview", data.optString("codePreview", null))
                .apply();
    }

    /**
     * Запрашивает у сервера свежие адрес, логин и пароль прокси.
     * Пароль в настройках не сохраняется.
     */
    ProxyConfig fetchConfig() throws IOException, PermanentException {
        String token = prefs.getString("token", null);
        // Without a token there is nothing to send, so this case is permanent until the user
        // activates again.
        if (token == null) throw new PermanentException("Введите код активации");
        JSONObject body = new JSONObject();
        try {
            body.put("token", token);
            body.put("deviceId", deviceId());
            body.put("extensionVersion", CLIENT_VERSION);
        } catch (Exception ignored) {}
        JSONObject data = post("/api/v1/license/config", body);
        JSONObject proxy = data.optJSONObject("proxy");
        if (proxy == null) throw new IOException("Сервер не выдал данные подключения");

        ProxyConfig cfg = new ProxyConfig();
        // The host is lower-cased because HOST_RE only accepts lower-case letters.
        cfg.host = proxy.optString("host", "").trim().toLowerCase();
        cfg.port = proxy.optInt("port", 0);
        cfg.username = proxy.optString("username", "");
        cfg.password = proxy.optString("password", "");
    cfg.licenseExpiresAt = data.optString("expiresAt", null);
        try {
            cfg.credentialsExpireAt =
                java.time.Instant.parse(proxy.optString("expiresAt", "")).toEpochMilli();
        } catch (Exception ignored) {
            cfg.credentialsExpireAt = 0;
        }
        String scheme = proxy.optString("scheme", "").toUpperCase();

        // Android тянет только HTTPS-прокси.
        if (!"HTTPS".equals(scheme)) {
            throw new IOException("Прокси должен работать по HTTPS");
        }
        // The port must fit the TCP range 1–65535, so a missing port (0) is rejected.
        if (!HOST_RE.matcher(cfg.host).matches() || cfg.port < 1 || cfg.port > 65535) {
            throw new IOException("Сервер выдал некорректный адрес прокси");
        }
        if (cfg.username.isEmpty() || cfg.password.isEmpty()) {
            throw new IOException("Сервер не выдал данные подключения");
        }
        // The stored license expiry is refreshed only after every proxy check has passed. The
        // password is returned to the caller but never written to preferences.
        if (cfg.licenseExpiresAt != null) {
            prefs.edit().putString("expiresAt", cfg.licenseExpiresAt).apply();
        }
        return cfg;
    }

private static final String[] API_FALLBACKS = new String[] {
    "https://license-api.example",
    "https://203.0.113.26:8443",
    "https://mirror-a.example:8443",
    "https://mirror-b.example:8443",
    "https://203.0.113.122:8443",
};
/**
 * Static and volatile, so every instance in the process shares one last-working address. It is
 * loaded lazily from preferences and persisted under "apiBase".
 */
private static volatile String goodBase;

/**
 * POST с перебором адресов: сначала последний удачный (из памяти или
 * настроек), затем запасные. Ответивший адрес запоминается.
 */
private JSONObject post(String path, JSONObject body) throws IOException, PermanentException {
    java.util.List<String> bases = new java.util.ArrayList<>();
    if (goodBase == null) {
        try { goodBase = prefs.getString("apiBase", null); } catch (Exception ignored) {}
    }
    if (goodBase != null && goodBase.startsWith("https://")) bases.add(goodBase);
    for (String fallback : API_FALLBACKS) {
        if (fallback != null && !fallback.isEmpty() && !bases.contains(fallback)) {
            bases.add(fallback);
        }
    }
    IOException lastError = null;
    for (String base : bases) {
        try {
            // Only IOException moves on to the next address. A PermanentException from postTo
            // leaves the loop at once, because another server would answer the same way.
            JSONObject json = postTo(base, path, body);
            if (!base.equals(goodBase)) {
                goodBase = base;
                try { prefs.edit().putString("apiBase", base).apply(); } catch (Exception ignored) {}
            }
            return json;
        } catch (IOException e) {
            lastError = e;
        }
    }
    // The error thrown comes from the last address tried; the generic message covers the case
    // where the list is empty.
    throw lastError == null
        ? new IOException("Нет связи с сервером LuX Поток. Проверьте интернет.")
        : lastError;
}

private JSONObject postTo(String base, String path, JSONObject body) throws IOException, PermanentException {
        // A trailing slash is stripped from the base so that joining it with a path such as
        // "/api/v1/activate" gives a single slash.
        HttpURLConnection conn = (HttpURLConnection) new URL(base.replaceAll("/$", "") + path).openConnection();
        // For the two IP-literal bases, the server certificate is matched against a fixed host
        // name instead of the IP, because the certificate is issued for that name.
        if (conn instanceof HttpsURLConnection) {
            // У адресов-IP сертификат проверяется по имени хоста, на которое
            // он выписан; сама цепочка проверяется как обычно.
            if (base.contains("://203.0.113.122") || base.contains("://203.0.113.26")) {
                ((HttpsURLConnection) conn).setHostnameVerifier(
                    (hostname, session) -> HttpsURLConnection.getDefaultHostnameVerifier()
                        .verify("mirror-b.example", session));
            }
        }
        // A 4-second connect limit means an unreachable address costs little before post tries the
        // next one.
        conn.setConnectTimeout(4000);
        // Активация/получение конфига — это один короткий запрос; если сервер
        // не отвечает, лучше перейти к следующему адресу.
        conn.setReadTimeout(10_000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        int status;
        String raw;
        try {
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
            status = conn.getResponseCode();
            // For status 400 and above, HttpURLConnection gives the body through getErrorStream,
            // which can be null; a null stream is read as an empty body.
            InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            raw = stream == null ? "" : readAll(stream);
        } catch (IOException e) {
            // All transport failures, including timeouts, are rewrapped with one user-facing
            // message and stay retryable IOExceptions.
            throw new IOException("Нет связи с сервером LuX Поток. Проверьте интернет.", e);
        } finally {
            conn.disconnect();
        }
        JSONObject json;
        try {
            // An empty or non-JSON body becomes an empty object, so the error lookups below fall
            // back to their default messages.
            json = new JSONObject(raw.isEmpty() ? "{}" : raw);
        } catch (Exception e) {
            json = new JSONObject();
        }
        if (status >= 200 && status < 300) return json;

        String error = json.optString("error", "Сервер временно недоступен");
        // Server error codes take precedence over the HTTP status: any of these five makes the
        // error permanent, whatever the status.
        switch (json.optString("code", "")) {
            case "LICENSE_EXPIRED":
            case "LICENSE_REVOKED":
            case "LICENSE_INVALID":
            case "ACTIVATION_CODE_INVALID":
            case "DEVICE_MISMATCH":
                throw new PermanentException(error);
            default:
                break;
        }
        // 400/404 без известного кода ошибки тоже считаем постоянной
        // ошибкой: повтор запроса не поможет.
        if (status == 400 || status == 404) {
            throw new PermanentException(error);
        }
        // Rate limiting stays retryable, so post still tries the remaining addresses.
        if (status == 429) {
            throw new IOException("Слишком много попыток. Подождите минуту.");
        }
        throw new IOException(error);
    }

    private static String readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) > 0) out.write(buffer, 0, read);
        return out.toString("UTF-8");
    }

 /**
  * Applies the same normalization and pattern as activate, so a true result means activate will
  * not reject the code before sending it.
  */
 static boolean looksLikeCode(String value) {
    return CODE_RE.matcher(normalizeCode(value)).matches();
 }
}
