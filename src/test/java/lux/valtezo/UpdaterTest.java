/*
 * Tests Updater and UpdInstall under Robolectric against MirrorServer. Each test gets a temporary
 * folder that offer fills with version.txt and an APK, and update downloads reach that folder
 * through the proxy that Start.serve sets up. The package manager allows install requests unless a
 * test turns that off, and committed reports whether any installer session exists. The tests cover
 * a required update (a dialog, then download and install), "Обновить" with an APK already
 * downloaded, a silent optional install, a corrupt download that offers the browser, a missing
 * install permission that opens settings, and optional updates skipped while the VPN is on or
 * after "later".
 */
package lux.valtezo;

import static lux.valtezo.Start.click;
import static lux.valtezo.Start.launch;
import static lux.valtezo.Start.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /** The app with a higher version code, made by the build. */
    private static final File NEWER = new File("target/mirror/LUX-VALTEZO.apk");
    /**
     * Written into version.txt as the offered version, and as its min in the required cases.
     * recheck waits for Updater.pending to reach it.
     */
    private static final long REMOTE = 29900778;

    /**
     * A fresh folder per test, so the mirror serves only what that test's offer wrote.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ServerSocket mirror;
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    @Before
    public void startMirror() throws Exception {
        mirror = Start.serve(folder.getRoot());
        // Allows install requests, so the install step is not stopped early; one test turns this
        // off.
        shadowOf(pm).setCanRequestPackageInstalls(true);
    }

    @After
    public void stopMirror() throws Exception {
        mirror.close();
    }

    private void offer(String versionTxt, File apk) throws Exception {
        // A first line with the version alone makes an optional update. A second line, "min=" with
        // the same version, makes it required and brings up the dialog.
        Files.write(new File(folder.getRoot(), "version.txt").toPath(), versionTxt.getBytes(StandardCharsets.UTF_8));
        Files.copy(apk.toPath(), new File(folder.getRoot(), "LUX-VALTEZO.apk").toPath());
    }

    private boolean committed() {
        // UpdInstall.commit creates and commits a session in one call, so any session means an
        // install was attempted.
        return !pm.getPackageInstaller().getAllSessions().isEmpty();
    }

    private static AlertDialog dialog(String title) throws Exception {
        // Waits for a dialog with this exact title, because an older dialog can still be the
        // latest one.
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, String.valueOf(shadowOf(d).getTitle()));
        return d;
    }

    private static void press(AlertDialog d, int which) {
        // idle runs the work the click posted.
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requiredUpdateIsAskedForDownloadedAndInstalled() throws Exception {
        offer(REMOTE + "\nmin=" + REMOTE + "\n", NEWER);
        // The licence base points at port 1, where these tests start no server.
        MainActivity a = launch("https://127.0.0.1:1");
        press(dialog("Нужно обновить LuX Поток"), DialogInterface.BUTTON_POSITIVE);
        // Downloading and creating the session happen off the UI thread, hence the wait.
        assertTrue(settle(this::committed));
        assertTrue(Updater.localApk(a).exists());
    }

    @Test
    public void updateNowInstallsTheDownloadedApkWithoutDownloading() throws Exception {
        MainActivity a = launch("https://127.0.0.1:1");
        // offer is not called, so the mirror has nothing to serve. The install can only use this
        // copy, together with pending set to REMOTE.
        Files.copy(NEWER.toPath(), Updater.localApk(a).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Updater.pending = REMOTE;
        click(a, "Обновить");
        assertTrue(committed());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The session's status asks for the user: its receiver opens the system's confirmation.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Rebuilds the PendingIntent that commit made (request code = session id, aimed at
        // Result). It sends it with a pending-user-action status and a confirmation intent, as the
        // installer would.
        PendingIntent.getBroadcast(a, pm.getPackageInstaller().getAllSessions().get(0).getSessionId(),
                new Intent(a, UpdInstall.Result.class), PendingIntent.FLAG_MUTABLE).send(a, 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        // Result started the confirmation intent it was given.
        assertEquals(confirm.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void optionalUpdateIsInstalledSilently() throws Exception {
        // No min line, so the update is optional and goes in without a dialog.
        offer(REMOTE + "\n", NEWER);
        launch("https://127.0.0.1:1");
        assertTrue(settle(this::committed));
        SharedPreferences sp = Start.prefs();
        assertEquals(REMOTE, sp.getLong("updTryVer", 0));
        assertTrue(sp.getLong("updTry", 0) > 0);
        // The default is true, so this passes only if Updater stored resumeVpn as false, because
        // the VPN was OFF.
        assertFalse(sp.getBoolean("resumeVpn", true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void brokenApkOffersTheBrowser() throws Exception {
        File broken = folder.newFile("broken");
        // Not an APK, so the downloaded file is reported as corrupt ("файл повреждён").
        Files.write(broken.toPath(), "not an apk".getBytes(StandardCharsets.UTF_8));
        offer(REMOTE + "\nmin=" + REMOTE + "\n", broken);
        MainActivity a = launch("https://127.0.0.1:1");
        press(dialog("Нужно обновить LuX Поток"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog failed = dialog("Не удалось скачать");
        assertTrue(String.valueOf(shadowOf(failed).getMessage()).contains("файл повреждён"));
        // The failure dialog's positive button opens this download address in a browser, and no
        // session is created.
        press(failed, DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://203.0.113.1/dl/TrfUAqZTkrhShZIE/LUX-VALTEZO.apk", browser.getDataString());
        assertFalse(committed());
    }

    @Test
    public void withoutInstallPermissionTheSettingsScreenOpens() throws Exception {
        // Turns off install requests: pressing update then shows a toast and opens the
        // unknown-sources settings instead of installing.
        shadowOf(pm).setCanRequestPackageInstalls(false);
        offer(REMOTE + "\nmin=" + REMOTE + "\n", NEWER);
        MainActivity a = launch("https://127.0.0.1:1");
        press(dialog("Нужно обновить LuX Поток"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Разрешите установку из этого источника и вернитесь в приложение", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(committed());
    }

    /** Runs the update check again and waits until it has read version.txt and decided. */
    private static void recheck(MainActivity a) throws Exception {
        // Clears pending and lastCheck, as Start.launch does, so the wait below sees this check's
        // result.
        Updater.pending = 0;
        Start.set(Updater.class, "lastCheck", 0L);
        Updater.check(a);
        assertTrue(settle(() -> Updater.pending == REMOTE));
        // Gives Updater time after reading version.txt to act on its decision before the asserts
        // look.
        Thread.sleep(500);
    }

    @Test
    public void optionalUpdateIsLeftAloneWhileOnAndAfterLater() throws Exception {
        MainActivity a = launch("https://127.0.0.1:1");
        // ON is set before the check, so the optional update is left alone while connected.
        State.set(State.Status.ON);
        offer(REMOTE + "\n", NEWER);
        recheck(a);
        assertFalse(committed());
        State.set(State.Status.OFF);
        // Records "later" for this version just now; with it stored, there is no install and no
        // dialog.
        Start.prefs().edit().putLong("updSkipVer", REMOTE).putLong("updSkipAt", System.currentTimeMillis()).commit();
        recheck(a);
        assertFalse(committed());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
