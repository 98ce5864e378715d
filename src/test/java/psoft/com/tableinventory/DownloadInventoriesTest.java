/*
 * Checks the start menu's download of inventory zips against local FTP and HTTP servers that
 * TestSupport serves from one temporary root. Each test builds inventories with export, which
 * saves them through DbHandler and uploads them through Activity_ListAllRecords into the FTP
 * folder. Most tests then delete the database and click the download icon. The app starts
 * DownloadService intents, and runStartedService runs them one at a time. Assertions then read the
 * toast or dialog, the FTP folder, the local base folder and the rebuilt tables.
 */
package psoft.com.tableinventory;

import android.content.ContentValues;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import psoft.com.helper.DownloadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static psoft.com.tableinventory.TestSupport.app;

/** Inventories exported on another install are downloaded and imported at the start menu. */
@RunWith(RobolectricTestRunner.class)
public class DownloadInventoriesTest {
    /**
     * root is the FTP server's root; folder is the subfolder the app uploads to and downloads
     * from, switched to leltar in downloadsFromAnotherFtpFolder.
     */
    private File root, folder;
    private FtpServer ftp;
    private HttpServer http;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // A fresh temporary directory per test keeps one test's zips out of another's server.
        root = Files.createTempDirectory("ftp").toFile();
        folder = new File(root, TestSupport.FOLDER);
        folder.mkdirs();
        ftp = TestSupport.startFtp(root);
    }

    @After
    public void tearDown() {
        // The HTTP server is started inside each test body, so it is still null if a test fails
        // before that point.
        if (http != null) http.stop(0);
        ftp.stop();
        TestSupport.tearDown();
    }

    /** Exports as InventoryExportTest does on the shop's install, then names the uploaded zip by stamp. */
    private void export(String stamp, String shop, String city, String note, int... productAmounts) throws Exception {
        DbHandler db = new DbHandler(app());
        ContentValues s = new ContentValues();
        s.put("shopName", shop);
        s.put("shopEmail", "bolt@example.com");
        s.put("shopPhoneNumber", "+3611234567");
        s.put("shopCity", city);
        long shopId = db.insertRecord("shops", s);
        ContentValues inv = new ContentValues();
        // The day comes from the stamp's eighth character: "20240501_100000".charAt(7) is '1',
        // giving "2024.05.01 10:00"; this only works for days 1 to 9.
        inv.put("date", "2024.05.0" + stamp.charAt(7) + " 10:00");
        inv.put("shopID", shopId);
        inv.put("note", note);
        long invId = db.insertRecord("inventory", inv);
        // productAmounts is read as productID, amount pairs: 1, 5, 2, 0, 3, 12 gives three
        // inventoryDatas rows, and an odd count throws at productAmounts[i + 1].
        for (int i = 0; i < productAmounts.length; i += 2) {
            ContentValues d = new ContentValues();
            d.put("inventoryID", invId);
            d.put("productID", productAmounts[i]);
            d.put("amount", productAmounts[i + 1]);
            db.insertRecord("inventoryDatas", d);
        }
        // The folder listing is taken before the upload so the new zip can be told apart from
        // earlier ones afterwards.
        List<String> before = Arrays.asList(folder.list());
        Activity_ListAllRecords list = TestSupport.start(Activity_ListAllRecords.class, new Intent(app(),
                Activity_ListAllRecords.class).putExtra("MODE", 3).putExtra("SHOP_ID", String.valueOf(shopId)));
        // The private upload method is called by reflection on the started list, with the
        // inventory id as text, and must report true.
        Method upload = Activity_ListAllRecords.class.getDeclaredMethod("backupAndUploadInventory", String.class);
        upload.setAccessible(true);
        assertTrue((Boolean) upload.invoke(list, String.valueOf(invId)));
        TestSupport.run();
        // Each file not in the earlier listing is renamed to Inventory_<stamp>.zip, the name
        // emptyServerAndMissingHttpFileAreReported checks for.
        for (File f : folder.listFiles())
            if (!before.contains(f.getName())) assertTrue(f.renameTo(new File(folder, "Inventory_" + stamp + ".zip")));
    }

    /** Runs the service the app started, as the device would, then lets its broadcast reach the start menu. */
    private boolean runStartedService() throws Exception {
        // getNextStartedService removes the intent it returns, so each call sees the next start,
        // and null ends the caller's loop.
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) return false;
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // create() only runs the service's onCreate, so the work is done by calling onHandleIntent
        // with the same intent by reflection.
        DownloadService service = Robolectric.buildIntentService(DownloadService.class, intent).create().get();
        Method handle = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        TestSupport.run();
        return true;
    }

    private Activity_StartMenu clickDownload(Activity_StartMenu menu) {
        // A null menu logs in afresh with login(1); passing a menu back clicks again on the same
        // activity, as the second test does.
        if (menu == null) {
            menu = TestSupport.login(1);
            TestSupport.run();
        }
        menu.findViewById(R.id.imgDownloadInventories).performClick();
        TestSupport.run();
        return menu;
    }

    @Test
    public void downloadsAndImportsEveryInventoryFile() throws Exception {
        // The first export carries a multi-line note with ';' and '%' and three products; the
        // second has a null note and one product.
        export("20240501_100000", "Anna's Bolt", "Győr", "Hiányzik:\n2 db piros; 5% kedvezmény", 1, 5, 2, 0, 3, 12);
        export("20240502_100000", "Fő utcai bolt", "Pécs", null, 1, 7);
        // Deleting the database leaves the zips as the only copy; the shop inserted next has the
        // same name as the first export but another city and no email.
        app().deleteDatabase("TableInventory");
        DbHandler db = new DbHandler(app());
        ContentValues old = new ContentValues();
        old.put("shopName", "Anna's Bolt");
        old.put("shopCity", "Régi város");
        db.insertRecord("shops", old);
        http = TestSupport.startHttp(root);

        clickDownload(null);
        int downloads = 0;
        while (runStartedService()) downloads++;

        // One service start per zip on the server.
        assertEquals(2, downloads);
        assertEquals("A leltár importálása sikeres volt!", ShadowToast.getTextOfLatestToast());
        // After importing, the FTP folder is emptied and neither zip is left in the local base
        // folder.
        assertEquals(0, folder.list().length);
        assertFalse(new File(new MyUtils().getBaseFolder(3), "Inventory_20240501_100000.zip").exists());
        assertFalse(new File(new MyUtils().getBaseFolder(3), "Inventory_20240502_100000.zip").exists());
        List<Map<String, String>> shops = db.selectRecords("SELECT * FROM shops ORDER BY shopID");
        // Two shops, not three: the existing Anna's Bolt row keeps shopID 1 and takes the exported
        // city and email, and Fő utcai bolt becomes shopID 2.
        assertEquals(2, shops.size());
        assertEquals("Győr", shops.get(0).get("shopCity"));
        assertEquals("bolt@example.com", shops.get(0).get("shopEmail"));
        assertEquals("Fő utcai bolt", shops.get(1).get("shopName"));
        List<Map<String, String>> notes = db.selectRecords("SELECT note FROM inventory ORDER BY inventoryID");
        assertEquals("Hiányzik:\n2 db piros; 5% kedvezmény", notes.get(0).get("note"));
        // The null note exported earlier comes back as an empty string.
        assertEquals("", notes.get(1).get("note"));
        List<Map<String, String>> rows = db.selectRecords("SELECT i.shopID, i.date, d.productID, d.amount"
                + " FROM inventory i JOIN inventoryDatas d ON d.inventoryID = i.inventoryID ORDER BY d.idataID");
        // Each row is shopID|date|productID|amount in idataID order, using the import-side shop
        // ids and the dates derived from the stamps.
        String[] expected = {"1|2024.05.01 10:00|1|5", "1|2024.05.01 10:00|2|0", "1|2024.05.01 10:00|3|12",
                "2|2024.05.02 10:00|1|7"};
        assertEquals(expected.length, rows.size());
        for (int i = 0; i < expected.length; i++) {
            Map<String, String> r = rows.get(i);
            assertEquals(expected[i], r.get("shopID") + "|" + r.get("date") + "|" + r.get("productID") + "|" + r.get("amount"));
        }
    }

    @Test
    public void emptyServerAndMissingHttpFileAreReported() throws Exception {
        // HTTP serves an empty directory apart from root, and the FTP folder is empty too, so the
        // app reports no files and starts no service.
        http = TestSupport.startHttp(Files.createTempDirectory("http").toFile());
        Activity_StartMenu menu = clickDownload(null);
        assertEquals("Nincsenek leltárfájl(ok) a szerveren!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());

        // Now a zip is listed on the FTP server but cannot be fetched over HTTP.
        export("20240503_100000", "Bolt", "Eger", "", 1, 1);
        clickDownload(menu);
        assertTrue(runStartedService());
        Intent result = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("DOWNLOAD.RESULT", result.getAction());
        // The default true makes a missing RESULT extra fail the check.
        assertFalse(result.getBooleanExtra("RESULT", true));
        String error = result.getStringExtra("RESULT_STRING");
        assertTrue(error, error.startsWith("Letöltési hiba: "));
        assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed download leaves the zip on the server.
        assertTrue(new File(folder, "Inventory_20240503_100000.zip").exists());
    }

    @Test
    public void downloadsFromAnotherFtpFolder() throws Exception {
        // The trailing slash in the setting still maps to the leltar subfolder created below.
        new MyUtils().writeSetting(app(), "ftp_folder", "leltar/");
        folder = new File(root, "leltar");
        folder.mkdirs();
        export("20240504_100000", "Bolt", "Eger", "Jegyzet", 4, 2);
        app().deleteDatabase("TableInventory");
        http = TestSupport.startHttp(root);
        // server_url points at the same HTTP server, under /leltar/, matching the new FTP folder.
        new MyUtils().writeSetting(app(), "server_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/leltar/");

        clickDownload(null);
        assertTrue(runStartedService());
        // Exactly one service start for the one zip.
        assertFalse(runStartedService());
        assertEquals("A leltár importálása sikeres volt!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, folder.list().length);
        // Note, productID and amount are joined into one column so a single value checks the
        // imported row.
        assertEquals("Jegyzet|4|2", new DbHandler(app()).selectRecords("SELECT note || '|' || productID || '|' || amount AS v"
                + " FROM inventory JOIN inventoryDatas USING (inventoryID)").get(0).get("v"));
    }
}
