/*
 * Robolectric tests for exporting one shop's inventory, with a local GreenMail SMTP server and a
 * local FTP server started for each test. setUp points the app's smtp settings at GreenMail. The
 * two flow tests click the yellow button of the first list row and read the exported .xls with
 * jxl. They then confirm the dialog and check the received mails, the row's sent column, the
 * button backgrounds and the uploaded zip. Two more tests call UploadFile and MailSender directly,
 * collect each callback's result in a list, and drain the background work with run().
 */
package psoft.com.tableinventory;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jxl.Sheet;
import jxl.Workbook;
import psoft.com.helper.MailSender;
import psoft.com.helper.UploadFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static psoft.com.tableinventory.TestSupport.app;

/** A shop's inventory exported as .xls, mailed, marked sent, zipped and uploaded by FTP. */
@RunWith(RobolectricTestRunner.class)
public class InventoryExportTest {
    /**
     * A fresh folder for each test; it holds the FTP server's root and the test's own files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MyUtils u = new MyUtils();
    /**
     * Stopped and started again inside the mail failure test to make one send fail.
     */
    private GreenMail mail;
    private FtpServer ftp;
    private File ftpRoot;
    /**
     * Set by openShopInventories and read back by sent().
     */
    private String invId;

    @Before
    public void setUp() throws Exception {
        // TestSupport.setUp comes first, so the settings below are written into the state this
        // test then uses.
        TestSupport.setUp();
        ftpRoot = tmp.newFolder("ftp");
        ftp = TestSupport.startFtp(ftpRoot);
        int port = TestSupport.freePort();
        mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        mail.start();
        u.writeSetting(app(), "smtp_server", "127.0.0.1");
        u.writeSetting(app(), "smtp_port", String.valueOf(port));
        u.writeSetting(app(), "smtp_sender", "leltar@mintabolt.example");
    }

    @After
    public void tearDown() {
        // Both servers are stopped so the next test can bind fresh ones.
        mail.stop();
        ftp.stop();
        TestSupport.tearDown();
    }

    /**
     * kv alternates column name and value. Each value is stored as String.valueOf, so a sequence
     * of 0 becomes "0". The new row id comes back as a string for use in later rows and intents.
     */
    private String insert(String table, Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        return String.valueOf(new DbHandler(app()).insertRecord(table, cv));
    }

    /** A shop with one inventory: amounts in categories A and B (C is empty), one order in A. */
    private Activity_ListAllRecords openShopInventories() {
        String shop = insert("shops", "shopName", "Bolt1", "shopEmail", "bolt@mintabolt.example",
                "shopPhoneNumber", "+3612345", "shopCity", "Pécs");
        String a = insert("categories", "categoryName", "A", "sequence", 0);
        String b = insert("categories", "categoryName", "B", "sequence", 1);
        // C has no products, so every category summary must still list it with 0.
        insert("categories", "categoryName", "C", "sequence", 2);
        String red = insert("colors", "colorName", "Piros");
        String p1 = insert("products", "productName", "Sapka", "categoryID", a);
        String p2 = insert("products", "productName", "Sál", "categoryID", b);
        String pd = insert("productDatas", "productID", p1, "colorID", red);
        // The date "2024.01.02 10:30" becomes the 20240102_1030 part of the file name that
        // export() expects. The note "Jegyzet" is checked on every sheet, and sent 0 gives the row
        // its yellow button.
        invId = insert("inventory", "shopID", shop, "date", "2024.01.02 10:30", "sent", 0, "note", "Jegyzet");
        insert("inventoryDatas", "inventoryID", invId, "productID", p1, "amount", 3);
        insert("inventoryDatas", "inventoryID", invId, "productID", p2, "amount", 5);
        // The only order: two of product Sapka in colour Piros, through its productDatas row.
        insert("orderDatas", "inventoryID", invId, "pdataID", pd, "amount", 2);
        // MODE 3 with SHOP_ID opens the list of that shop's inventories.
        Intent i = new Intent(app(), Activity_ListAllRecords.class).putExtra("MODE", 3).putExtra("SHOP_ID", shop);
        return TestSupport.start(Activity_ListAllRecords.class, i);
    }

    /** Button i (0 blue, 1 yellow) of the first row as the list shows it. */
    private View button(Activity a, int i) {
        // Pending work is run first so the list has laid out its rows before child 0 is read.
        run();
        ListView list = a.findViewById(android.R.id.list);
        return ((ViewGroup) list.getChildAt(0).findViewById(R.id.lytSecondLine)).getChildAt(i);
    }

    private int look(Activity a, int i) {
        // getCreatedFromResId gives the drawable resource the background was loaded from, so it
        // can be compared with R.drawable ids.
        return shadowOf(button(a, i).getBackground()).getCreatedFromResId();
    }

    private File export(Activity a) {
        button(a, 1).performClick();
        // The yellow button writes the .xls into base folder 3 under city_shop_date_time. Here
        // that is Pécs, Bolt1, 20240102 and 1030.
        return new File(u.getBaseFolder(3), "Pécs_Bolt1_20240102_1030.xls");
    }

    private void tovabb() {
        // Confirms the dialog that follows the export, then lets the mail and upload tasks finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
    }

    /** MailSender sets its thread's class loader, which here is the test thread; put it back. */
    private static void run() {
        // The loader is saved before and restored after the queued work, so later tests on this
        // thread keep the test class loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        TestSupport.run();
        Thread.currentThread().setContextClassLoader(cl);
    }

    private String sent() {
        // The sent column of this inventory row, as a string such as "0" or "1".
        return new DbHandler(app()).selectRecordDetails("inventory", invId).get(0).get("sent");
    }

    private File[] uploaded() {
        return new File(ftpRoot, TestSupport.FOLDER).listFiles(); // null if nothing arrived
    }

    @Test
    public void exportMailsMarksSentAndUploads() throws Exception {
        Activity_ListAllRecords list = openShopInventories();
        // An unsent inventory shows a yellow export button.
        assertEquals(R.drawable.items_yellow_shape, look(list, 1));
        File xls = export(list);
        Workbook wb = Workbook.getWorkbook(xls);
        assertArrayEquals(new String[]{"Kategória leltár", "Termék leltár", "Kategória rendelés", "Termék rendelés"},
                wb.getSheetNames());
        // rows(sheet, 2) reads two columns until the first row with an empty first cell. Sums are
        // 3 for A, 5 for B and 0 for C.
        assertEquals("Bolt Bolt1|Árlista: |Kategória összesítve Készlet db|A 3|B 5|C 0", rows(wb.getSheet(0), 2));
        assertEquals("Kategória Termék megnevezése Készlet db|A Sapka 3|B Sál 5", rows(wb.getSheet(1), 3));
        // Only category A has an order (2); B and C show 0.
        assertEquals("Kategória összesítve Rendelés db|A 2|B 0|C 0", rows(wb.getSheet(2), 2));
        assertEquals("Kategória Termék megnevezése Szín Rendelés db|A Sapka Piros 2", rows(wb.getSheet(3), 4));
        for (int s = 0; s < 4; s++) {
            // The note block sits in the column just after each sheet's data columns, which is the
            // n used for that sheet above. On each sheet, rows 0, 1 and 4 of that column hold the
            // note, shop name and phone.
            int col = new int[]{2, 3, 2, 4}[s];
            assertEquals("Jegyzet", wb.getSheet(s).getCell(col, 0).getContents());
            assertEquals("Üzlet neve: Bolt1", wb.getSheet(s).getCell(col, 1).getContents());
            assertEquals("Leltározó telefonszáma: +3612345", wb.getSheet(s).getCell(col, 4).getContents());
        }
        wb.close();

        tovabb();

        // GreenMail keeps one copy per recipient, so two copies with the same Message-ID mean a
        // single mail to two addresses.
        MimeMessage[] got = mail.getReceivedMessages(); // one copy per recipient of the one mail
        assertEquals(2, got.length);
        assertEquals(got[0].getMessageID(), got[1].getMessageID());
        assertEquals("[info@mintabolt.example, bolt@mintabolt.example]", Arrays.toString(got[0].getAllRecipients()));
        MimeMultipart mp = parts(got[0]);
        assertTrue(text(mp.getBodyPart(0)).contains("Település: Pécs\nÜzlet email címe: bolt@mintabolt.example"));
        // The attachment name contains é, so it arrives MIME-encoded and is decoded before
        // comparing.
        assertEquals(xls.getName(), MimeUtility.decodeText(mp.getBodyPart(1).getFileName()));
        assertEquals("1", sent());
        // After a successful send both buttons of the row switch to the disabled background.
        assertEquals(R.drawable.disablebutton_shape, look(list, 0));
        assertEquals(R.drawable.disablebutton_shape, look(list, 1));
        // The .xls is deleted once it has been mailed.
        assertFalse(xls.exists());

        File[] up = uploaded();
        assertEquals(1, up.length);
        // The upload is a zip named Inventory_ followed by an 8-digit date and a 6-digit time.
        assertTrue(up[0].getName().matches("Inventory_\\d{8}_\\d{6}\\.zip"));
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(up[0])) {
            z.stream().forEach(e -> names.add(e.getName()));
            assertTrue(new String(z.getInputStream(z.getEntry("Tables/shops.txt")).readAllBytes(), "UTF-8")
                    .contains("shopName=Bolt1;"));
        }
        Collections.sort(names);
        // Sorted so the check does not depend on entry order: only these three table dumps are in
        // the zip.
        assertEquals("[Tables/inventory.txt, Tables/inventoryDatas.txt, Tables/shops.txt]", names.toString());
        assertEquals("Sikerült elküldeni a leltár adatokat!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mailFailureKeepsRowUnsentAndFtpFailureStopsAfterTheMail() throws Exception {
        Activity_ListAllRecords list = openShopInventories();
        // With GreenMail stopped the SMTP connection fails.
        mail.stop();
        File xls = export(list);
        tovabb();
        assertEquals("Nem sikerült elküldeni az emailt!", ShadowToast.getTextOfLatestToast());
        // A failed mail leaves the row unsent, the button yellow and the .xls in place.
        assertEquals("0", sent());
        assertEquals(R.drawable.items_yellow_shape, look(list, 1));
        assertTrue(xls.isFile());

        mail.start();
        // A wrong FTP password lets the mail through but makes the upload fail.
        u.writeSetting(app(), "ftp_password", "wrong");
        // Exporting again writes the file anew for the second attempt.
        assertTrue(export(list).isFile());
        tovabb();
        assertEquals(2, mail.getReceivedMessages().length);
        assertEquals("1", sent());
        // This toast differs from the full success toast of the first test, so only the mail step
        // is reported.
        assertEquals("Az email sikeresen el lett küldve.", ShadowToast.getTextOfLatestToast());
        // null means not even the target folder was created on the server.
        assertNull(uploaded());
    }

    @Test
    public void uploadFileTransfersInChunksAndReportsFailures() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] data = new byte[10000]; // three 4096-byte chunks
        // A fixed seed gives the same bytes on every run.
        new java.util.Random(1).nextBytes(data);
        File f = Files.write(tmp.newFile("big.bin").toPath(), data).toFile();
        List<Boolean> res = new ArrayList<>();
        // The FTP server's port comes from the ftp_server_port setting.
        int port = Integer.parseInt(u.readSetting(app(), "ftp_server_port", ""));
        // Three uploads: correct login into x/y, wrong password, and a free port with no server
        // behind it. The expected list assumes their callbacks arrive in this order.
        new UploadFile(a, "127.0.0.1", port, "ftpuser", "secret", "x/y", f, res::add).execute();
        new UploadFile(a, "127.0.0.1", port, "ftpuser", "bad", "x/y", f, res::add).execute();
        new UploadFile(a, "127.0.0.1", TestSupport.freePort(), "ftpuser", "secret", "", f, res::add).execute();
        run();
        assertEquals("[true, false, false]", res.toString());
        // The file lands as x/y/big.bin under the server root, with the same bytes.
        assertArrayEquals(data, Files.readAllBytes(new File(ftpRoot, "x/y/big.bin").toPath()));
    }

    @Test
    public void mailSenderAuthenticatesAndNeedsTheAttachment() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // With a user set, GreenMail requires this login for SMTP.
        mail.setUser("leltar@mintabolt.example", "leltar", "pw");
        u.writeSetting(app(), "smtp_username", "leltar");
        u.writeSetting(app(), "smtp_password", "pw");
        File att = tmp.newFile("Leltár.xls");
        List<Boolean> res = new ArrayList<>();
        new MailSender(a, "x@mintabolt.example", "Tárgy", "szöveg", att.getPath(), res::add).execute();
        // The attachment path does not exist, so this send must report false.
        new MailSender(a, "x@mintabolt.example", "T", "b", att.getPath() + ".nincs", res::add).execute();
        // The first two sends finish here, before the password setting is changed for the third.
        run();
        u.writeSetting(app(), "smtp_password", "rossz");
        new MailSender(a, "x@mintabolt.example", "T", "b", att.getPath(), res::add).execute();
        run();
        assertEquals("[true, false, false]", res.toString());
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("Tárgy", m.getSubject());
        assertEquals("Leltár.xls", MimeUtility.decodeText(parts(m).getBodyPart(1).getFileName()));
    }

    /** Parsed without content handlers: the app's javax.mail mailcap is on this class path too. */
    private static MimeMultipart parts(MimeMessage m) throws Exception {
        // The multipart is built straight from the raw data source, as the comment above gives the
        // reason.
        return new MimeMultipart(m.getDataHandler().getDataSource());
    }

    private static String text(BodyPart p) throws Exception {
        // CRLF line ends are turned into \n so the body can be matched with \n-separated text.
        return new String(p.getInputStream().readAllBytes(), "UTF-8").replace("\r\n", "\n");
    }

    /** The rows up to the first with an empty first cell, of the first n columns. */
    private static String rows(Sheet s, int n) {
        StringBuilder b = new StringBuilder();
        // Stops at the last row or at the first row whose column 0 is empty.
        for (int r = 0; r < s.getRows() && !s.getCell(0, r).getContents().isEmpty(); r++) {
            b.append(r > 0 ? "|" : "");
            for (int c = 0; c < n; c++) b.append(c > 0 ? " " : "").append(s.getCell(c, r).getContents());
        }
        return b.toString();
    }
}
