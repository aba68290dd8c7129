/*
 * Runs MainActivity's update check against an HTTPS UpdateServer that serves a temporary folder.
 * Each test writes output-metadata.json, and optionally an APK, into that folder. It then starts
 * the activity and steps the main looper through MainActivityTest.waitFor until the dialog, toast
 * or started intent it expects shows up. The helpers read the pending APK URL from the app's
 * update preferences, switch the shadow package manager's install permission and register an
 * activity that accepts APK views. The tests cover declining, the cn server and language, metadata
 * that must not prompt, rejected downloads, a missing installer, and the trip to the
 * unknown-sources settings.
 */
package com.belraria.noteey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belraria.noteey.MainActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

/** The update check, download, install and install permission against the stand-in update server; each test runs its flow to its end. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckerTest {

    /**
     * The install intent must carry this MIME type, and the installer registered in
     * registerInstaller matches on it.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * A fresh folder for each test, which JUnit deletes afterwards. The server uses it as its
     * document root, so a file's name is its URL path.
     */
    @Rule public TemporaryFolder served = new TemporaryFolder();
    private UpdateServer server;
    /**
     * Kept in a field so that a test can pause and resume the same activity, as the permission
     * test does.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, since building MainActivity needs the WebView
        // package.
        MainActivityTest.deviceHasWebView();
        server = new UpdateServer(served.getRoot().toPath());
        // FileProvider keeps the roots it resolved in a static cache; each test has its own files dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Clearing the map forces the next FileProvider lookup to resolve its paths again. Without
        // this, the install URI could point into an earlier test's files dir.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void publish(String metadata) throws Exception {
        // Replaces any earlier metadata. The app fetches this fixed name from the server root.
        Files.writeString(served.getRoot().toPath().resolve("output-metadata.json"), metadata);
    }

    private void publishVersion(int versionCode, String outputFile) throws Exception {
        // versionName is always "1.1". For example, publishVersion(2, "noteey.apk") yields the
        // message "Version 1.1 (2) is available", which the tests assert.
        publish("{\"elements\":[{\"versionCode\":" + versionCode
                + ",\"versionName\":\"1.1\",\"outputFile\":\"" + outputFile + "\"}]}");
    }

    /** The build's APK of this package, padded past 1 MiB when asked. */
    private void publishApk(boolean padded) throws Exception {
        Path apk = served.getRoot().toPath().resolve("noteey.apk");
        // The build's packaged resources are a zip carrying this package's manifest, so the app's
        // package check passes. REPLACE_EXISTING lets a later step publish over an earlier APK.
        Files.copy(Paths.get("target/resources.ap_"), apk, StandardCopyOption.REPLACE_EXISTING);
        if (padded) {
            // 1 << 20 is 1 MiB. Random bytes with a fixed seed are the same on every run and do
            // not compress, so the zip entry keeps the file above 1 MiB.
            byte[] padding = new byte[1 << 20];
            new Random(1).nextBytes(padding);
            // Opening the APK as a zip file system adds the entry while leaving the file a valid
            // zip.
            try (FileSystem zip = FileSystems.newFileSystem(apk)) {
                Files.write(zip.getPath("assets/padding.bin"), padding);
            }
        }
    }

    private MainActivity start() {
        // setup() runs create, start and resume, which is where the update check begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Waits for a new "Update available" dialog (not {@code previous}). */
    private static AlertDialog awaitUpdateDialog(AlertDialog previous) throws InterruptedException {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Comparing with previous lets a test that starts a second activity skip the dialog
            // still left from the first.
            return d != null && d != previous && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click only queues work on the main looper. Idling runs it, so preference changes and
        // started intents can be seen right after click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String pendingApkUrl(MainActivity activity) {
        // Reads the same preferences file and key the app writes. Mode 0 is MODE_PRIVATE, and null
        // means no APK is pending.
        return activity.getSharedPreferences("noteey_app_update_prefs", 0).getString("pending_apk_url", null);
    }

    private void setInstallPermission(boolean granted) {
        // Sets what PackageManager.canRequestPackageInstalls reports to the app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(granted);
    }

    private void registerInstaller() throws Exception {
        // Without an activity that resolves a VIEW intent of the APK type, the app reports "No
        // installer available" instead of installing.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(APK_TYPE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    private Intent awaitStarted(MainActivity activity, String action) throws InterruptedException {
        waitFor(() -> {
            // Peeking leaves the queue as it is. The matching intent must therefore be next in
            // line: an earlier intent with another action keeps the wait going until it times out.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && action.equals(next.getAction());
        });
        // Taking the intent off the queue lets a later awaitStarted see the intent that follows
        // it.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void awaitToast(String prefix) throws InterruptedException {
        // Only the start of the latest toast is compared, so any text after the prefix may vary.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix));
    }

    @Test
    public void newerVersionShowsDialogAndLaterClearsPending() throws Exception {
        publishVersion(2, "noteey.apk");
        MainActivity activity = start();
        AlertDialog dialog = awaitUpdateDialog(null);

        assertEquals("Update available", shadowOf(dialog).getTitle().toString());
        assertEquals("Version 1.1 (2) is available. Download and install?", shadowOf(dialog).getMessage().toString());
        // The URL is stored as pending as soon as the dialog shows. It is the host of the resolved
        // region joined with outputFile.
        assertEquals("https://updates-global.example/noteey.apk", pendingApkUrl(activity));
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // The negative button drops the pending URL.
        assertNull(pendingApkUrl(activity));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void cnRegionAsksTheCnServerInChinese() throws Exception {
        publishVersion(2, "noteey.apk");
        MainActivity activity = start();
        AlertDialog dialog = awaitUpdateDialog(null);

        // zh-rCN makes the region resolve to "cn", so the check goes to the cn host and the dialog
        // is in Chinese.
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        assertEquals("https://updates-cn.example/noteey.apk", pendingApkUrl(activity));
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void noDialogWithoutANewerDownloadableVersion() throws Exception {
        // Four cases that must not prompt: a versionCode (1) that is not newer, an empty
        // outputFile, cut-off JSON, and no metadata file at all.
        String[] metadata = {
            "{\"elements\":[{\"versionCode\":1,\"versionName\":\"1.0\",\"outputFile\":\"noteey.apk\"}]}",
            "{\"elements\":[{\"versionCode\":2,\"versionName\":\"1.1\",\"outputFile\":\"\"}]}",
            "{\"elements\":[{\"versionCode\":2,",
            null, // no metadata: HTTP 404
        };
        for (String body : metadata) {
            // Removes the previous round's metadata, so the null round really gets a 404.
            Files.deleteIfExists(served.getRoot().toPath().resolve("output-metadata.json"));
            if (body != null) {
                publish(body);
            }
            start();
            // There is no dialog to wait for, so the looper runs for 1.5 s to let the check finish
            // before the assertion.
            long end = System.currentTimeMillis() + 1500;
            waitFor(() -> System.currentTimeMillis() > end);
            // body becomes the failure message, naming the case that showed a dialog.
            assertNull(body, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void updateDownloadsAndStartsTheInstaller() throws Exception {
        setInstallPermission(true);
        registerInstaller();
        publishVersion(2, "noteey.apk");
        publishApk(true);
        MainActivity activity = start();
        click(awaitUpdateDialog(null), AlertDialog.BUTTON_POSITIVE);

        Intent install = awaitStarted(activity, Intent.ACTION_VIEW);
        // The download is saved as updates/noteey-update.apk in the files dir and handed to the
        // installer through the app's FileProvider authority.
        assertEquals("content://com.belraria.noteey.fileprovider/updates/noteey-update.apk", install.getData().toString());
        assertEquals(APK_TYPE, install.getType());
        // A length of at least 1 MiB shows that the whole padded file was written.
        assertTrue(new File(activity.getFilesDir(), "updates/noteey-update.apk").length() >= 1 << 20);
        // Starting the installer clears the pending URL.
        assertNull(pendingApkUrl(activity));
    }

    @Test
    public void failedDownloadsAndMissingInstaller() throws Exception {
        setInstallPermission(true);
        publishVersion(2, "noteey.apk");
        // This is the path the install would use. Its absence after each failure shows that a
        // rejected download is not kept.
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates/noteey-update.apk");

        publishApk(false); // under 1 MiB
        start();
        click(awaitUpdateDialog(null), AlertDialog.BUTTON_POSITIVE);
        awaitToast("Download failed: apk too small");
        assertFalse(saved.exists());

        // 2 << 20 is 2 MiB of zeros. That is big enough to pass the size check, but it is not a
        // zip of this package.
        Files.write(served.getRoot().toPath().resolve("noteey.apk"), new byte[2 << 20]); // no APK
        // Remembered so that awaitUpdateDialog waits for the new activity's dialog instead of
        // returning this one.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        start();
        click(awaitUpdateDialog(first), AlertDialog.BUTTON_POSITIVE);
        awaitToast("Download failed: apk package mismatch");
        assertFalse(saved.exists());

        publishApk(true); // a good APK, but nothing installs it
        first = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity activity = start();
        click(awaitUpdateDialog(first), AlertDialog.BUTTON_POSITIVE);
        awaitToast("No installer available");
        // With no installer registered the URL stays pending, so the update can be tried again.
        assertEquals("https://updates-global.example/noteey.apk", pendingApkUrl(activity));
    }

    @Test
    public void withoutPermissionUpdateWaitsForItInSettings() throws Exception {
        setInstallPermission(false);
        publishVersion(2, "noteey.apk");
        publishApk(true);
        MainActivity activity = start();
        AlertDialog dialog = awaitUpdateDialog(null);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Without permission, the positive button opens the unknown-sources settings for this
        // package instead of downloading.
        Intent settings = awaitStarted(activity, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertEquals("package:com.belraria.noteey", settings.getDataString());

        // Resuming while still without permission shows the update dialog again.
        controller.pause().resume(); // back, still without permission: asked again
        AlertDialog again = awaitUpdateDialog(dialog);
        assertEquals("Update available", shadowOf(again).getTitle().toString());
        click(again, AlertDialog.BUTTON_POSITIVE);
        awaitStarted(activity, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);

        setInstallPermission(true);
        registerInstaller();
        // Resuming with permission starts the pending download at once, with no dialog, and it
        // ends in the install intent.
        controller.pause().resume(); // back with permission: the download starts by itself
        Intent install = awaitStarted(activity, Intent.ACTION_VIEW);
        assertEquals(APK_TYPE, install.getType());
    }
}
