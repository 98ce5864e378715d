/*
 * Checks that the start menu, once logged in, looks for TableInventory.apk in TestSupport.FOLDER
 * on a local HTTP server rooted at a temporary folder, and offers it only when it is a readable
 * package of this app with a higher versionCode. Each test serves a package that aapt builds from
 * the app's own manifest, logs in, calls TestSupport.run() and then inspects the latest
 * AlertDialog, the file in the external files dir and the activity the menu started. Answering No
 * must leave nothing downloaded and nothing started. Yes must download the package and start an
 * installer intent on a content URI.
 */
package psoft.com.tableinventory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static psoft.com.tableinventory.TestSupport.app;

/** The start menu offers a newer TableInventory.apk from server_url for install. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Temporary root served over HTTP; serveApk and the raw write in
     * onlyAReadableNewerApkOfThisAppCounts put TableInventory.apk under its TestSupport.FOLDER
     * subfolder, which setUp creates before the server starts.
     */
    private File root;
    private HttpServer http;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        root = Files.createTempDirectory("appupdate").toFile();
        new File(root, TestSupport.FOLDER).mkdirs();
        http = TestSupport.startHttp(root);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the HttpServer without waiting for open exchanges, so the next test
        // can start its own server.
        http.stop(0);
        TestSupport.tearDown();
    }

    /**
     * Puts on the server a package that aapt builds from the app's own manifest (its
     * application part left out, so no resources are needed) with this package name and
     * versionCode; returns its bytes.
     */
    private byte[] serveApk(String pkg, int versionCode) throws Exception {
        // The (?s) flag lets .* cross the newlines inside the multi-line application element. The
        // three replacements only take effect if the manifest holds exactly these strings; for
        // versionCode 2 the result has versionCode "2" and versionName "2.0", and that is the
        // "(2.0)" the offer message shows.
        String m = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), StandardCharsets.UTF_8)
                .replaceAll("(?s)<application.*</application>", "")
                .replace("package=\"psoft.com.tableinventory\"", "package=\"" + pkg + "\"")
                .replace("android:versionCode=\"1\"", "android:versionCode=\"" + versionCode + "\"")
                .replace("android:versionName=\"1.0\"", "android:versionName=\"" + versionCode + ".0\"");
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), m.getBytes(StandardCharsets.UTF_8));
        File apk = new File(root, TestSupport.FOLDER + "TableInventory.apk");
        // -f overwrites the previous package, -M names the edited manifest, -I supplies the
        // framework resources that the android: attributes resolve against, and -F writes straight
        // into the served folder; aapt must be on the PATH.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        // A failed build fails here rather than leaving an older package in place to be served.
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(apk.toPath());
    }

    private File downloaded() {
        // The file the app is expected to save the download to; its absence proves that declining
        // or rejecting did not download anything.
        return new File(app().getExternalFilesDir(null), "TableInventory.apk");
    }

    private void assertNothingOffered() {
        // Even with no offer, the menu stays usable: a click on the categories icon must still
        // start Activity_ListAllRecords.
        Activity_StartMenu menu = TestSupport.login(0);
        TestSupport.run();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(downloaded().exists());
        menu.findViewById(R.id.imgCategories).performClick();
        assertEquals(Activity_ListAllRecords.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerApkIsOfferedAndYesStartsTheInstaller() throws Exception {
        byte[] apk = serveApk("psoft.com.tableinventory", 2);
        Activity_StartMenu menu = TestSupport.login(1);
        TestSupport.run();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Új verzió érhető el (2.0). Telepíted most?", shadowOf(offer).getMessage().toString());

        // Declining comes first so that the second login below shows the offer is made again on
        // each start.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.run();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(downloaded().exists());

        menu = TestSupport.login(1);
        TestSupport.run();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run();
        Intent install = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer only gets the content URI, so the read grant flag must be set for it to
        // open the file.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
        // Querying the URI through the content resolver checks that its provider reports the
        // downloaded file's name and its exact byte count.
        try (Cursor c = app().getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("TableInventory.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void noApkOrSameVersionOffersNothing() throws Exception {
        // Once with no package on the server, then with versionCode 1, which equals the app's own
        // and so is not newer.
        assertNothingOffered();
        serveApk("psoft.com.tableinventory", 1);
        assertNothingOffered();
    }

    /** Robolectric caches a parsed apk by its path, so one parsed package per test. */
    @Test
    public void onlyAReadableNewerApkOfThisAppCounts() throws Exception {
        // Bytes that are not a package at all must be ignored rather than offered.
        Files.write(new File(root, TestSupport.FOLDER + "TableInventory.apk").toPath(), "<html>".getBytes());
        assertNothingOffered();
        // A higher versionCode under another package name must not count as an update.
        serveApk("psoft.com.other", 5);
        assertNothingOffered();
    }
}
