/*
 * Tests the settings screen for each user type, backup zips, restore from the backup list (MODE
 * 5), the database check and the preferences round trip. Settings are opened through the start
 * menu's imgSettings. Preferences are found by key in the screen's list adapter and tapped with
 * performItemClick. backup() fills a freshly started app with known data and settings and makes a
 * zip; restore() changes things, picks that zip and checks what came back. Every test runs a local
 * HTTP server for the start menu's update checks.
 */
package psoft.com.tableinventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static psoft.com.tableinventory.TestSupport.app;

/** The settings screen, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupRestoreTest {
    private final MyUtils u = new MyUtils();
    private Activity_StartMenu menu;
    /**
     * Kept so the settings screen's result can be handed back to the menu as the answer to this
     * request.
     */
    private Intent settingsRequest;
    /**
     * The backup-list request, kept so restore() can hand the list's answer back to the settings.
     */
    private ShadowActivity.IntentForResult pick;
    private HttpServer http;
    /**
     * Hidden for user type 0 and shown for user type 1.
     */
    private static final String[] ADMIN_ONLY = {"password", "upload_basedatas", "admin_settings", "ftp_folder"};

    /** The start menu's update checks ask a local server_url. */
    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        http = TestSupport.startHttp(Files.createTempDirectory("http").toFile());
    }

    @After
    public void tearDown() {
        http.stop(0);
        TestSupport.tearDown();
    }

    /** imgSettings in the start menu of this user type → the settings screen it starts. */
    private PreferenceActivity_Settings openSettings(int userType) {
        menu = TestSupport.login(userType);
        menu.findViewById(R.id.imgSettings).performClick();
        settingsRequest = shadowOf(menu).getNextStartedActivityForResult().intent;
        PreferenceActivity_Settings s = TestSupport.start(PreferenceActivity_Settings.class, settingsRequest);
        TestSupport.run();
        return s;
    }

    /** Row of this preference in the settings list, -1 when not shown. */
    private int row(Activity s, String key) {
        ListAdapter a = ((ListView) s.findViewById(android.R.id.list)).getAdapter();
        // Rows may hold items other than Preference, hence the instanceof check before reading the
        // key.
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey()))
                return i;
        return -1;
    }

    private void tap(Activity s, String key) {
        // The key is the assertion message, so a failure names the missing preference.
        assertTrue(key, row(s, key) >= 0);
        shadowOf((ListView) s.findViewById(android.R.id.list)).performItemClick(row(s, key));
        TestSupport.run();
    }

    private static String name(ListView lv, int pos) {
        // The row is rendered to read the name shown in R.id.name.
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.name)).getText().toString();
    }

    private static String names(DbHandler db) {
        // Names of the categories not flagged deleted, comma-joined by group_concat; SQL gives
        // null when none are left.
        return db.selectRecords("SELECT group_concat(categoryName) n FROM categories WHERE deleted = 0").get(0).get("n");
    }

    private String lastError() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** On a fresh install: two categories, a product, the picture if any and settings, then "backupSettings". */
    private File backup(DbHandler db, String picture) throws Exception {
        TestSupport.startApp();
        ContentValues v = new ContentValues();
        v.put("categoryName", "Asztal");
        db.insertRecord("categories", v);
        v.put("categoryName", "Szék");
        // The same values are reused, with only categoryName replaced, so the second row is Szék.
        long chairs = db.insertRecord("categories", v);
        // Cleared so the product row gets no categoryName column.
        v.clear();
        v.put("productName", "Kerti szék");
        v.put("categoryID", chairs);
        db.insertRecord("products", v);
        if (picture != null)
            Files.write(new File(u.getBaseFolder(1), picture).toPath(), new byte[]{1, 2, 3});
        // Two password settings that the backup must leave out, and ftp_folder, which it must
        // keep.
        u.writeSetting(app(), "password", "titok");
        u.writeSetting(app(), "ftp_password", "secret");
        u.writeSetting(app(), "ftp_folder", "backed/up/");

        tap(openSettings(0), "backupSettings");
        // Exactly one zip named Backup_ followed by an 8-digit date and a 6-digit time.
        File[] zips = u.getBaseFolder(3).listFiles((d, n) -> n.matches("Backup_\\d{8}_\\d{6}\\.zip"));
        assertEquals(1, zips.length);
        assertEquals("Elkészült a zip állomány.", ShadowToast.getTextOfLatestToast());
        return zips[0];
    }

    /** "restoreSettings" opens the backup list (MODE 5). */
    private Activity_ListAllRecords backupList(PreferenceActivity_Settings s) {
        tap(s, "restoreSettings");
        pick = shadowOf(s).getNextStartedActivityForResult();
        // MODE 5 is the list of backup zips.
        assertEquals(5, pick.intent.getIntExtra("MODE", -1));
        return TestSupport.start(Activity_ListAllRecords.class, pick.intent);
    }

    /** Picks this zip in the backup list and hands the answer back to the settings. */
    private PreferenceActivity_Settings restore(String zipName) {
        PreferenceActivity_Settings s = openSettings(1);
        Activity_ListAllRecords list = backupList(s);
        ListView lv = list.findViewById(android.R.id.list);
        int pos = 0;
        // Walks the rows until the shown name equals the zip name.
        while (!zipName.equals(name(lv, pos)))
            pos++;
        shadowOf(lv).performItemClick(pos);
        // The list's result is delivered to the settings as the answer to the recorded pick
        // request.
        shadowOf(s).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        TestSupport.run();
        return s;
    }

    /** A copy of the app's database changed by these statements. */
    private File dbCopy(String... sql) throws Exception {
        File f = File.createTempFile("copy", ".db");
        // A query through DbHandler first, so the database file is on disk before it is copied.
        new DbHandler(app()).selectRecords("SELECT 1");
        Files.copy(app().getDatabasePath("TableInventory").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A flags value of 0 is SQLiteDatabase.OPEN_READWRITE, so the statements can change the
        // copy.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(f.getPath(), null, 0);
        for (String q : sql)
            d.execSQL(q);
        d.close();
        return f;
    }

    @Test
    public void settingsScreenFollowsUserTypeKeepsValuesAndSendsFeedback() {
        PreferenceActivity_Settings user = openSettings(0);
        for (String key : ADMIN_ONLY)
            assertEquals(key, -1, row(user, key));

        PreferenceActivity_Settings admin = openSettings(1);
        for (String key : ADMIN_ONLY)
            assertTrue(key, row(admin, key) >= 0);
        // Tapping the preference opens its edit dialog; the positive button stores the new text.
        tap(admin, "ftp_folder");
        EditTextPreference folder = (EditTextPreference) ((ListView) admin.findViewById(android.R.id.list))
                .getAdapter().getItem(row(admin, "ftp_folder"));
        folder.getEditText().setText("shop/inventory/");
        ((AlertDialog) folder.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run();
        assertEquals("shop/inventory/", u.readSetting(app(), "ftp_folder", ""));

        tap(admin, "target_email");
        // target_email starts a chooser wrapping a plain-text ACTION_SEND to the address checked
        // below.
        Intent chooser = shadowOf(admin).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain", mail.getAction() + " " + mail.getType());
        assertEquals("info@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void backupZipsSettingsWithoutPasswordsDatabaseAndPictures() throws Exception {
        // This value contains the word password, so the final check also requires that the note be
        // left out of preferences.xml.
        u.writeSetting(app(), "note", "the password is on paper");
        File zip = backup(new DbHandler(app()), "szek.png");
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry("Settings/TableInventory.db"));
            assertNotNull(z.getEntry("Pictures/szek.png"));
            String prefs = new Scanner(z.getInputStream(z.getEntry("Settings/preferences.xml")), "UTF-8")
                    .useDelimiter("\\A").next();
            // A setting that is not a password is kept in the backup.
            assertTrue(prefs.contains("<string name=\"ftp_folder\">backed/up/</string>"));
            assertFalse(prefs.contains("password"));
        }
    }

    @Test
    public void restoreBringsBackDataAndSettingsAndReopensSettings() throws Exception {
        DbHandler db = new DbHandler(app());
        // Without a picture, the zip holds only the two Settings entries.
        File zip = backup(db, null); // no picture, the pictures folder as the start made it
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals("[Settings/TableInventory.db, Settings/preferences.xml]",
                    z.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList()).toString());
        }
        // Data and settings are changed after the backup so the restore has something to undo.
        db.deleteRecords("categories", "categoryName", "Asztal");
        u.writeSetting(app(), "ftp_folder", "changed/");
        assertEquals("Szék", names(db));

        PreferenceActivity_Settings s = restore(zip.getName());
        assertEquals("Asztal,Szék", names(db));
        assertEquals("backed/up/", u.readSetting(app(), "ftp_folder", ""));
        // The password was not in the backup, and the local value is still there after the
        // restore.
        assertEquals("titok", u.readSetting(app(), "password", ""));
        assertTrue(s.isFinishing());
        // Handing the finished settings' result to the menu makes the menu open the settings
        // again.
        shadowOf(menu).receiveResult(settingsRequest, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals(PreferenceActivity_Settings.class.getName(),
                shadowOf(menu).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A zip whose database is not a database: checkDbIsValid refuses it, the data stays.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(u.getBaseFolder(3), "Backup_bad.zip")))) {
            // The zip also begins with a plain folder entry.
            z.putNextEntry(new ZipEntry("Settings/")); // a folder entry, as most zip tools write
            z.putNextEntry(new ZipEntry("Settings/preferences.xml"));
            z.write("<map>\n</map>\n".getBytes());
            z.putNextEntry(new ZipEntry("Settings/TableInventory.db"));
            z.write("not a database".getBytes());
        }
        s = restore("Backup_bad.zip");
        assertEquals("Az adatállomány nem megfelelő!", lastError());
        // After the refusal the settings stay open and the data is unchanged.
        assertFalse(s.isFinishing());
        assertEquals("Asztal,Szék", names(db));
    }

    @Test
    public void backupListWithoutZips() {
        PreferenceActivity_Settings s = openSettings(0);
        // An existing empty folder gives an empty list.
        u.getBaseFolder(3).mkdirs();
        assertEquals(0, ((ListView) backupList(s).findViewById(android.R.id.list)).getAdapter().getCount());

        // delete only removes an empty folder; with the folder gone, the list shows a single
        // placeholder row.
        u.getBaseFolder(3).delete();
        Activity_ListAllRecords list = backupList(s);
        ListView lv = list.findViewById(android.R.id.list);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Nincsenek kiválasztható elemek", name(lv, 0));
        shadowOf(lv).performItemClick(0);
        // Clicking the placeholder ends the list as cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
    }

    @Test
    public void checkDbIsValidRefusesMissingColumnsAndTables() throws Exception {
        DbHandler db = new DbHandler(app());
        assertTrue(db.checkDbIsValid(dbCopy()));
        // The colors table exists but has only colorID, which gives the missing-fields message.
        assertFalse(db.checkDbIsValid(dbCopy("DROP TABLE colors", "CREATE TABLE colors (colorID INTEGER)")));
        assertEquals("Az adatállomány jó, de nem megfelelő mezőket tartalmaz!", lastError());
        // A missing table gives the general invalid-file message instead.
        assertFalse(db.checkDbIsValid(dbCopy("DROP TABLE baseDatas")));
        assertEquals("Az adatállomány nem megfelelő!", lastError());
    }

    @Test
    public void preferencesRoundTripKeepsTypesAndLocalOnlyValues() throws Exception {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app());
        // XML special characters and a newline test escaping. The int, long, float and boolean
        // test typed values; 1L << 40 is 1099511627776, beyond int range.
        sp.edit().putString("note", "a <b> & \"c\"\nline 2").putInt("count", 7).putLong("big", 1L << 40)
                .putFloat("ratio", 1.5f).putBoolean("flag", true).commit();
        // A copy taken before clear(), since sp.getAll() reflects the current values.
        Map<String, ?> saved = new HashMap<>(sp.getAll());
        File dir = Files.createTempDirectory("prefs").toFile();
        assertTrue(u.backupPreferences(app(), dir));

        // A password stored only locally, and a count of 1 for the restore to overwrite with 7.
        sp.edit().clear().putString("password", "kept").putInt("count", 1).commit();
        assertTrue(u.restorePreferences(app(), new File(dir, "preferences.xml").getPath()));
        Map<String, Object> all = new HashMap<>(sp.getAll());
        // The password survives the restore; without it, every other entry matches the saved map
        // exactly.
        assertEquals("kept", all.remove("password"));
        assertEquals(saved, all);

        // A file that does not exist gives false and an alert.
        assertFalse(u.restorePreferences(app(), new File(dir, "none.xml").getPath()));
        assertEquals("Nem található a beállításokat tartalmazó állomány!", lastError());
    }
}
