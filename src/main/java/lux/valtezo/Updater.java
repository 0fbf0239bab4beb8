package lux.valtezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Проверка, скачивание и установка обновлений приложения с зеркал. */
final class Updater {

    private static final String BASE = "https://203.0.113.2/dl/TrfUAqZTkrhShZIE/";
    // Зеркала, опрашиваются по порядку до первого ответившего.
    private static final String[] BASES = {"https://203.0.113.1/dl/TrfUAqZTkrhShZIE/", "https://203.0.113.2/dl/TrfUAqZTkrhShZIE/", "https://203.0.113.3/dl/TrfUAqZTkrhShZIE/"};
    /** Зеркало, ответившее при последней проверке, — с него скачивается APK. */
    private static volatile String okBase = BASE;
    private static final long SNOOZE = 3L * 24 * 3600 * 1000;   // «Позже» — не напоминать об этой версии три дня
    /** Минимум между повторными попытками установить ту же версию. */
    private static final long INSTALL_QUIET = 15L * 60 * 1000;
    private static long lastCheck = 0;
    private static boolean busy = false;

    /** Сразу поставить обнаруженное обновление без запроса: установить уже скачанный APK или скачать его. */
    static void updateNow(final Activity a) {
        long p = pending;
        if (p <= 0 || busy) return;
        File apk = localApk(a);
        if (apk.exists() && apkVersion(a, apk) >= p) install(a, apk);
        else download(a, p);
    }

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("lux", Context.MODE_PRIVATE); }

    private static long curVersion(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    /** Обновление, обнаруженное при последней проверке (0 — нет). */
    static volatile long pending = 0;

    /** Проверить version.txt на зеркалах (не чаще раза в 90 с) и при необходимости обновиться тихо или спросить. */
    static void check(final Activity a) {
        if (busy) return;
        if (System.currentTimeMillis() - lastCheck < 90_000) return;
        lastCheck = System.currentTimeMillis();
        new Thread(new Runnable() { public void run() {
            try {
                BufferedReader br = null;
                // Берём первое рабочее зеркало; то, что сработало, запоминаем — с него будет скачиваться APK.
                for (String b : BASES) {
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL(b + "version.txt?t=" + System.currentTimeMillis()).openConnection();
                        c.setUseCaches(false);
                        c.setConnectTimeout(5000);
                        c.setReadTimeout(6000);
                        br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        okBase = b;
                        break;
                    } catch (Exception ignored) { br = null; }
                }
                if (br == null) return;                   // ни одно зеркало не ответило
                String line;
                long min = 0;
                try {
                    line = br.readLine();
                    String s;
                    // Остальные строки: min=N — самая ранняя поддерживаемая версия; всё, что ниже, обновляется обязательно.
                    while ((s = br.readLine()) != null) {
                        s = s.trim();
                        if (s.startsWith("min=")) {
                            try { min = Long.parseLong(s.substring(4).trim()); } catch (Exception ignored) {}
                        }
                    }
                } finally { br.close(); }
                if (line == null) return;
                long remote = Long.parseLong(line.trim());
                long cur = curVersion(a);
                if (remote <= cur) { pending = 0; return; }        // своя версия уже свежая
                pending = remote;
                final boolean crit = min > cur;            // версия ниже поддерживаемой — обновление обязательно
                SharedPreferences sp = prefs(a); long now = System.currentTimeMillis();
                if (!crit) {
                    // Недавно уже пытались поставить эту (или более новую) версию — не повторяем раньше INSTALL_QUIET.
                    if (sp.getLong("updTryVer", 0) >= remote && now - sp.getLong("updTry", 0) < INSTALL_QUIET) return;
                    // Отложенная версия — не напоминать SNOOZE.
                    if (sp.getLong("updSkipVer", 0) == remote && now - sp.getLong("updSkipAt", 0) < SNOOZE) return;
                }
                // Пока VPN включён или подключается, необязательное обновление не трогаем.
                if (!crit && (State.status() == State.Status.ON || State.status() == State.Status.CONNECTING)) return;
                if (!crit && Build.VERSION.SDK_INT >= 31 && silent(a, remote)) return;
                if (!crit) return;                                 // необязательное — без окошка
                a.runOnUiThread(new Runnable() { public void run() { if (!a.isFinishing()) ask(a, remote, crit); } });
            } catch (Exception ignored) { /* нет сети / нет файла — не мешаем работе */ }
        }}).start();
    }

    /**
     * Тихо скачать APK и запустить установку без диалога.
     * Возвращает false, если установка из неизвестных источников не разрешена; иначе true
     * (в том числе при обрыве или ошибке — тогда попытка повторится при следующей проверке).
     */
    private static boolean silent(final Context a, final long remote) {
        if (!a.getPackageManager().canRequestPackageInstalls()) return false;
        busy = true;
        try {
            File apk = localApk(a);
            if (!apk.exists() || apkVersion(a, apk) < remote) {
                File part = new File(apk.getPath() + ".part");
                if (part.exists()) part.delete();
                HttpURLConnection c = (HttpURLConnection) new URL(okBase + "LUX-VALTEZO.apk?v=" + remote).openConnection();
                c.setUseCaches(false);
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                long total = c.getContentLength();
                long got = 0;
                try (InputStream in = c.getInputStream(); FileOutputStream fos = new FileOutputStream(part)) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n); got += n;
                    }
                } finally { c.disconnect(); }
                if (total > 0 && got != total) return true;                 // загрузка оборвалась — позже
                if (apk.exists()) apk.delete();
                if (!part.renameTo(apk)) return true;                      // не удалось сохранить — попробуем позже
            }
            if (apkVersion(a, apk) < remote) return true;                   // файл битый/не та версия — позже
            SharedPreferences sp = prefs(a);
            sp.edit().putLong("updTry", System.currentTimeMillis()).putLong("updTryVer", remote).apply();
            // Запомнить, был ли VPN включён (или подключался), чтобы поднять его после обновления.
            sp.edit()
                    .putBoolean("resumeVpn", State.status() == State.Status.ON || State.status() == State.Status.CONNECTING)
                    .apply();
            UpdInstall.silent(a, apk);
            return true;
        } catch (Exception e) {
            return true;     // сеть моргнула / файл не собрался — тихо пробуем на следующей проверке
        } finally {
            busy = false;
        }
    }

    static File localApk(Context a) { return new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "LUX-VALTEZO-update.apk"); }

    private static long apkVersion(Context a, File f) {
        try {
            PackageInfo pi = a.getPackageManager().getPackageArchiveInfo(f.getPath(), 0);
            // чужой/битый файл со старым именем не подсунет версию
            if (pi == null || !a.getPackageName().equals(pi.packageName)) return -1;
            return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) { return -1; }
    }

    private static void ask(final Activity a, final long remote, final boolean crit) {
        File f = localApk(a);
        final boolean have = f.exists() && apkVersion(a, f) >= remote;
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(crit ? "Нужно обновить LuX Поток" : "Есть обновление LuX Поток")
                .setMessage(crit
                        ? "Эта версия больше не подключается. Обновление займёт минуту."
                        : (have ? "Новая версия уже скачана. Установить?" : "Вышла новая версия. Обновить сейчас?\nМожно позже — приложение продолжит работать."))
                .setPositiveButton("Обновить", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    prefs(a).edit().putLong("updTryVer", remote).apply();  // под защитой INSTALL_QUIET от повтора
                    if (have) install(a, f); else download(a, remote);
                }})
                .setCancelable(!crit);
        if (!crit) b.setNegativeButton("Позже", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            prefs(a).edit().putLong("updSkipVer", remote).putLong("updSkipAt", System.currentTimeMillis()).apply();
        }});
        b.show();
    }

    private static void install(Activity a, File f) {
        prefs(a).edit().putLong("updTry", System.currentTimeMillis()).apply();
        UpdInstall.viaInstaller(a);
    }

    /** Открыть APK в браузере как запасной путь. */
    private static void openInBrowser(Activity a) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(okBase + "LUX-VALTEZO.apk"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {            // нет браузера — только показать адрес
            Toast.makeText(a, "Скачайте обновление на сайте update.example", Toast.LENGTH_LONG).show();
        }
    }

    private static void download(final Activity a, final long remote) {
        // Без разрешения на установку из неизвестных источников установщик не запустить — просим его явно.
        if (!a.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(a, "Разрешите установку из этого источника и вернитесь в приложение",
                    Toast.LENGTH_LONG).show();
            try {
                a.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
            } catch (Exception ignored) { /* нет экрана — оставим подсказку */ }
            lastCheck = 0; // дать доступ и снова проверить обновления
            return;
        }
        busy = true;
        final File apk = localApk(a);
        final File part = new File(apk.getPath() + ".part");
        final boolean[] cancel = new boolean[]{false};
        final AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle("Обновление LuX Поток")
                .setMessage("Скачиваю… 0%")
                .setCancelable(false)
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { cancel[0] = true; }})
                .show();
        new Thread(new Runnable() { public void run() {
            String err = null; HttpURLConnection c = null;
            try {
                if (part.exists()) part.delete();
                c = (HttpURLConnection) new URL(okBase + "LUX-VALTEZO.apk?v=" + remote).openConnection();
                c.setUseCaches(false);
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                long total = c.getContentLength();
                long got = 0;
                try (InputStream in = c.getInputStream(); FileOutputStream fos = new FileOutputStream(part)) {
                    byte[] buf = new byte[65536]; int n; int lastPct = -1;
                    while ((n = in.read(buf)) > 0) {
                        if (cancel[0]) { err = "cancel"; break; }
                        fos.write(buf, 0, n); got += n;
                        if (total > 0) {
                            final int pct = (int) (got * 100 / total);
                            if (pct != lastPct) { lastPct = pct; a.runOnUiThread(new Runnable() { public void run() { try { dlg.setMessage("Скачиваю… " + pct + "%"); } catch (Exception ig) {} }}); }
                        }
                    }
                }
                if (err == null && total > 0 && got != total) err = "загрузка оборвалась";
                if (err == null) {
                    if (apk.exists()) apk.delete();
                    if (!part.renameTo(apk)) err = "не удалось сохранить файл";
                }
                if (err == null && apkVersion(a, apk) < remote) err = "файл повреждён"; // битый/не тот APK — не ставим
            } catch (Exception e) { err = "нет связи с сервером"; }
            finally { if (c != null) { try { c.disconnect(); } catch (Exception ig) {} } }
            final String fe = err;
            a.runOnUiThread(new Runnable() { public void run() {
                busy = false; try { dlg.dismiss(); } catch (Exception ig) {}
                if (fe == null) install(a, apk);
                else if (!"cancel".equals(fe)) {
                    lastCheck = 0; // перепроверить при следующем входе и предложить снова
                    new AlertDialog.Builder(a)
                            .setTitle("Не удалось скачать")
                            .setMessage("Причина: " + fe + ".\nМожно скачать через браузер — потом откройте файл и нажмите «Обновить».")
                            .setPositiveButton("Через браузер", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { openInBrowser(a); }})
                            .setNegativeButton("Позже", null).show();
                }
            }});
        }}).start();
    }

}
