/*
 * Tests the base-data round trip: the "upload_basedatas" settings entry packs the five tables, the
 * settings and the pictures into BaseDatas.zip and bumps dbVersion.txt in the served folder, and
 * the start menu compares that file with the local baseDatas row and offers an import. One
 * temporary folder is exposed by both a local FTP server and a local HTTP server, so what one
 * install uploads, another reads back. installA and installB play two devices in one sandbox: A
 * fills data and uploads, and B drops its database, its non-server settings and its base folders
 * before it accepts the import. rows and insert work on DbHandler directly to set up and check the
 * tables.
 */
package psoft.com.tableinventory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static psoft.com.tableinventory.TestSupport.app;

/** Base data uploaded from the settings, and the new-version check at start. */
@RunWith(RobolectricTestRunner.class)
public class BaseDatasUploadAndUpdateTest {
    /**
     * PICTURE is the content of the one picture, and PIC is its path under external storage; the
     * same path is stored in products.picture and becomes the zip entry Pictures/polo.png.
     */
    private static final byte[] PICTURE = {1, 2, 3};
    private static final String PIC = "/TableInventory/Pictures/polo.png";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root of both servers; the TemporaryFolder rule removes it after each test.
     */
    private File served;
    private FtpServer ftp;
    private HttpServer http;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        served = tmp.getRoot();
        ftp = TestSupport.startFtp(served);
        http = TestSupport.startHttp(served);
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
        ftp.stop();
        // http is null once startMenuAsksOnlyForAHigherServerVersion has stopped the server
        // itself.
        if (http != null) http.stop(0);
    }

    private static DbHandler db() {
        return new DbHandler(app());
    }

    /** The columns ("a, b") of each row of table, in rowid order, as "[a b, ...]". */
    private static String rows(String table, String cols) {
        List<String> out = new ArrayList<>();
        // The column list is turned into an SQL concatenation so that each row comes back as one
        // value v; for example, "colorID, colorName" becomes "colorID || ' ' || colorName", which
        // gives "1 Piros".
        for (Map<String, String> r : db().selectRecords("SELECT " + cols.replace(",", " || ' ' ||")
                + " AS v FROM " + table + " ORDER BY rowid")) out.add(r.get("v"));
        return out.toString();
    }

    private static void insert(String table, Object... kv) {
        ContentValues cv = new ContentValues();
        // The arguments alternate key and value, and each value is stored as its String.valueOf
        // text; an odd count throws on the missing last value.
        for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        db().insertRecord(table, cv);
    }

    private File remote(String name) {
        return new File(served, TestSupport.FOLDER + name);
    }

    /** Install A, started as a fresh install: two categories, a size, two colours, three products with colours, a picture. */
    private static void installA() throws Exception {
        TestSupport.startApp();
        insert("categories", "categoryName", "Pólók", "categoryColor", -65536);
        insert("categories", "categoryName", "Nadrágok", "categoryColor", -16776961);
        insert("productSizes", "productSize", "XL");
        insert("colors", "colorName", "Piros");
        insert("colors", "colorName", "Kék");
        // The picture file must exist on disk so that the upload can put it into the zip.
        Files.write(new File(Environment.getExternalStorageDirectory(), PIC).toPath(), PICTURE);
        insert("products", "productName", "Galléros póló", "categoryID", 1, "sizeID", 1, "picture", PIC);
        insert("products", "productName", "Trikó", "categoryID", 1, "sizeID", 1, "type", 1, "picture", PIC);
        insert("products", "productName", "Farmer", "categoryID", 2, "sizeID", 1, "picture", PIC);
        insert("productDatas", "productID", 1, "colorID", 1);
        // Deleting and re-adding product 1's colour row leaves row 1 out of the final data, so the
        // ids start at 2; the import test expects exactly these ids back as "[2 1 1, 3 1 2, 4 3
        // 2]".
        db().deleteRecords("productDatas", "productID", "1"); // a product edit re-creates its colour rows
        insert("productDatas", "productID", 1, "colorID", 1);
        insert("productDatas", "productID", 1, "colorID", 2);
        insert("productDatas", "productID", 3, "colorID", 2);
        // smtp_server must travel with the settings, while password must stay out of
        // preferences.xml; the upload test checks both.
        new MyUtils().writeSetting(app(), "smtp_server", "smtp.a.example");
        new MyUtils().writeSetting(app(), "password", "A-secret");
    }

    /** Settings (type 1) → "upload_basedatas"; the confirmation dialog. */
    private static AlertDialog clickUpload() {
        Activity_StartMenu menu = TestSupport.login(1);
        TestSupport.run();
        menu.findViewById(R.id.imgSettings).performClick();
        // The menu only asks for the settings screen, so the test starts it from that intent. The
        // entry is then found by its key rather than by its position in the list.
        ListView list = TestSupport.start(PreferenceActivity_Settings.class,
                shadowOf(menu).getNextStartedActivityForResult().intent).findViewById(android.R.id.list);
        for (int p = 0; p < list.getAdapter().getCount(); p++)
            if ("upload_basedatas".equals(((Preference) list.getAdapter().getItem(p)).getKey()))
                list.performItemClick(null, p, p);
        TestSupport.run();
        // null when no confirmation appeared, as in the no-internet case.
        return dialog("Biztos, hogy fel akarod");
    }

    private static void upload() {
        clickUpload().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run();
    }

    /** The showing AlertDialog whose message starts with start, or null. */
    private static AlertDialog dialog(String start) {
        // All dialogs shown so far are searched, but only those still showing and whose message
        // starts with the prefix match, so an older dialog with another message cannot match.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(start))
                return (AlertDialog) d;
        return null;
    }

    /** Another install: no database, no base folders, only the server settings kept. */
    private static void installB() throws Exception {
        app().deleteDatabase("TableInventory");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app());
        // Only the ftp_ keys and server_url survive, so B still reaches the same servers.
        // smtp_server is removed, so its return after the import proves that the settings were
        // imported.
        for (String k : sp.getAll().keySet())
            if (!k.startsWith("ftp_") && !k.equals("server_url")) sp.edit().remove(k).commit();
        // B's own password, which the import must leave as it is.
        new MyUtils().writeSetting(app(), "password", "B-pass");
        // The base folder and Download are emptied so that the import has to fetch and unpack
        // everything anew.
        deleteAll(new MyUtils().getBaseFolder(3));
        deleteAll(new File(Environment.getExternalStorageDirectory(), "Download"));
    }

    private static void deleteAll(File f) {
        File[] in = f.listFiles();
        // Children go first because File.delete fails on a non-empty directory; listFiles returns
        // null for a plain or missing file, which ends the recursion.
        if (in != null) for (File c : in) deleteAll(c);
        f.delete();
    }

    /** Opens the start menu; the dialog offering new base data, or null. */
    private static AlertDialog startMenuAsks() {
        TestSupport.login(0);
        TestSupport.run();
        return dialog("Frissebb törzsállomány");
    }

    /** The server's dbVersion.txt and the local dbVersion. */
    private String versions() throws Exception {
        // The trimmed server version followed by the local rows, for example "2 [2]" after a
        // second upload.
        return new String(Files.readAllBytes(remote("dbVersion.txt").toPath())).trim() + " " + rows("baseDatas", "dbVersion");
    }

    private static String text(ZipFile zip, String name) throws Exception {
        // Throws if the entry is missing, which fails the test.
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), UTF_8);
    }

    @Test
    public void uploadBaseDatasFromSettings() throws Exception {
        TestSupport.startApp(); // a fresh install: no data, no picture yet
        // Uploading an empty install still yields version 1 and a zip of six entries, with no
        // pictures.
        upload();
        assertEquals("1 [1]", versions());
        try (ZipFile zip = new ZipFile(remote("BaseDatas.zip"))) {
            assertEquals(6, zip.size()); // the five tables' txt files and the settings
        }

        installA();
        upload();
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(remote("BaseDatas.zip"))) {
            for (ZipEntry e : Collections.list(zip.entries())) names.add(e.getName());
            String prefs = text(zip, "Settings/preferences.xml"), cats = text(zip, "Tables/categories.txt");
            assertTrue(prefs.contains("smtp.a.example") && !prefs.contains("password"));
            // Each line is a series of key=value; pairs, and there are exactly two lines, one for
            // each category.
            assertTrue(cats.matches("((\\w+=[^;\n]*;)+\n){2}") && cats.contains("categoryName=Nadrágok;"));
        }
        Collections.sort(names);
        assertEquals("[Pictures/polo.png, Settings/preferences.xml, Tables/categories.txt, Tables/colors.txt, "
                + "Tables/productDatas.txt, Tables/productSizes.txt, Tables/products.txt]", names.toString());
        // The second upload raises both the server file and the local row from 1 to 2.
        assertEquals("2 [2]", versions());

        // With no active network the confirmation never appears, and the versions stay at 2.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(clickUpload()); // no internet: nothing is uploaded
        assertNotNull(dialog("Nincs internet kapcsolat!"));
        assertEquals("2 [2]", versions());
    }

    @Test
    public void newBaseDatasAtStartAreDownloadedAndImported() throws Exception {
        installA();
        upload();
        installB();

        AlertDialog ask = startMenuAsks();
        assertNotNull(ask);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run();

        assertEquals("Sikeresen importáltam az új törzsállományt!", ShadowToast.getTextOfLatestToast());
        // B's dbVersion, read from the server, becomes 1, because this test uploaded only once.
        assertEquals("1 [1]", versions());
        assertEquals("[1 Pólók -65536, 2 Nadrágok -16776961]", rows("categories", "categoryID, categoryName, categoryColor"));
        assertEquals("[1 Galléros póló 1 1 0 " + PIC + ", 2 Trikó 1 1 1 " + PIC + ", 3 Farmer 2 1 0 " + PIC + "]",
                rows("products", "productID, productName, categoryID, sizeID, type, picture"));
        // Ids come from the files rather than from new autoincrement values, so the gap at pdataID
        // 1 remains.
        assertEquals("[2 1 1, 3 1 2, 4 3 2]", rows("productDatas", "pdataID, productID, colorID"));
        assertEquals("[1 XL]", rows("productSizes", "sizeID, productSize"));
        assertEquals("[1 Piros, 2 Kék]", rows("colors", "colorID, colorName"));
        assertArrayEquals(PICTURE, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), PIC).toPath()));
        assertEquals("smtp.a.example", new MyUtils().readSetting(app(), "smtp_server", ""));
        assertEquals("B-pass", new MyUtils().readSetting(app(), "password", ""));

        // The local version now equals the server's, so no offer is made.
        assertNull(startMenuAsks()); // equal versions
    }

    /** Does the start menu ask, with dbVersion.txt = served on the server and dbVersion = local here? */
    private boolean asks(String served, String local) throws Exception {
        // Each call resets both sides: the server's dbVersion.txt is rewritten, the local
        // baseDatas table is emptied, and when local is null no row is left at all.
        Files.write(remote("dbVersion.txt").toPath(), served.getBytes(UTF_8));
        db().rawSQLQuery("DELETE FROM baseDatas");
        if (local != null) insert("baseDatas", "dbVersion", local);
        AlertDialog d = startMenuAsks();
        if (d != null) d.dismiss();
        return d != null;
    }

    @Test
    public void startMenuAsksOnlyForAHigherServerVersion() throws Exception {
        // No upload runs in this test, so the served app folder must be created before
        // dbVersion.txt is written.
        assertTrue(remote("").mkdirs());
        // A byte order mark and a trailing CRLF around 2 must still parse, and with no local row
        // the menu asks.
        assertTrue(asks("\uFEFF2\r\n", null));
        assertTrue(asks("2", "1"));
        // A server version below the local one, or text that is not a number, must not bring up
        // the offer.
        assertFalse(asks("2", "5"));
        assertFalse(asks("kettő", null));

        http.stop(0); // server down: the menu opens and asks nothing
        http = null;
        // With the server unreachable the check must fail quietly, leaving the menu open and no
        // offer shown.
        Activity_StartMenu menu = TestSupport.login(1);
        TestSupport.run();
        assertFalse(menu.isFinishing());
        assertNull(dialog("Frissebb törzsállomány"));
    }

    private static void write(String table, String... lines) throws Exception {
        // Writes the table files where the import reads them, one line per record, in UTF-8.
        File f = new File(new MyUtils().getBaseFolder(2), table + ".txt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), Arrays.asList(lines), UTF_8);
    }

    private static Boolean importTables(Activity_StartMenu menu) {
        // The one-element array lets the callback lambda hand its result out; the result stays
        // null if the callback never runs.
        Boolean[] result = new Boolean[1];
        new Activity_StartMenu.importTablesAsyncTask(menu, success -> result[0] = success).execute();
        TestSupport.run();
        return result[0];
    }

    @Test
    public void importTablesUpdatesExistingIdsAndInsertsNewOnesWithTheirIds() throws Exception {
        insert("categories", "categoryName", "Régi", "sequence", 1);
        // The keys may come in any order and the value is taken whole, so "Új=név" keeps its '='.
        // id 1 overwrites the existing "Régi" row, and id 9 is inserted under its own id, with
        // sequence 0 where the line has none.
        write("categories", "categoryID=1;categoryName=Új=név;sequence=3;deleted=0;", "deleted=0;categoryName=Más;categoryID=9;");
        // The other tables get empty files, since the import needs every table's file to exist.
        write("colors");
        write("productDatas", "pdataID=5;productID=2;colorID=1;deleted=0;");
        write("products");
        write("productSizes");
        Activity_StartMenu menu = TestSupport.login(1);
        TestSupport.run();

        assertTrue(importTables(menu));
        assertTrue(importTables(menu)); // a second import changes nothing
        assertEquals("[1 Új=név 3, 9 Más 0]", rows("categories", "categoryID, categoryName, sequence"));
        assertEquals("[5 2 1]", rows("productDatas", "pdataID, productID, colorID"));

        // With products.txt gone, the import reports false and shows its error dialog.
        assertTrue(new File(new MyUtils().getBaseFolder(2), "products.txt").delete());
        assertFalse(importTables(menu));
        assertNotNull(dialog("Hiba a fájlok importálása közben!"));
    }
}
