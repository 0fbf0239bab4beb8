/*
 * Installs an APK file through a PackageInstaller session. commit creates a session, streams the
 * file into it as "update.apk", and commits it with a broadcast PendingIntent aimed at Result.
 * silent asks the system not to require user action, while viaInstaller uses default parameters on
 * the file that Updater downloaded. Result acts only on STATUS_PENDING_USER_ACTION: it starts the
 * system's confirmation screen and ignores every other status.
 */
package lux.valtezo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/** Установка скачанного APK через сессию PackageInstaller. */
final class UpdInstall {

    /** Без вопросов пользователю (Android 12+, когда установка из этого источника разрешена). */
    static void silent(Context c, File apk) throws IOException {
        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // This is only a request. The system can still answer STATUS_PENDING_USER_ACTION, and
        // Result then shows its confirmation.
        p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        commit(c, apk, p);
    }

    /** Установить APK, скачанный Updater; система сама спросит подтверждение. */
    static void viaInstaller(Activity a) {
        try {
            // Failures to read the file or open the session end in a toast here, so callers of
            // viaInstaller see no exception.
            commit(a, Updater.localApk(a), new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        } catch (Exception e) {
            Toast.makeText(a, "Не удалось запустить установку", Toast.LENGTH_LONG).show();
        }
    }

    private static void commit(Context c, File apk, PackageInstaller.SessionParams p) throws IOException {
        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        // The session id is also the PendingIntent's request code, so each session gets its own
        // PendingIntent instead of reusing one through FLAG_UPDATE_CURRENT.
        int id = installer.createSession(p);
        try (PackageInstaller.Session s = installer.openSession(id)) {
            // The write stream has to be closed before the session is committed, which is why it
            // has its own try block.
            try (OutputStream out = s.openWrite("update.apk", 0, apk.length())) {
                Files.copy(apk.toPath(), out);
            }
            PendingIntent done = PendingIntent.getBroadcast(c, id, new Intent(c, Result.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            s.commit(done.getIntentSender());
        }
    }

    /** Итог сессии: если системе нужно согласие пользователя — показать её экран подтверждения. */
    public static final class Result extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            // A missing status reads as STATUS_FAILURE, so it returns here like any other outcome
            // that is not a pending user action.
            if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
            Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
            // A receiver's context is not an activity, so starting the confirmation needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (confirm != null) c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
