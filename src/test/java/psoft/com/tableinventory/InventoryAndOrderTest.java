/*
 * Drives the inventory screens through Robolectric on a small catalogue built in setUp, checking
 * both what the views show and what is stored in inventoryDatas, orderDatas and inventory.
 * Navigation runs from the start menu to the shop list, the inventory list and the inventory, and
 * from there to the order, category list and big-picture screens. open takes the next started
 * activity and builds it, and back hands that child's result to its parent. req holds the request
 * of the last opened activity, so back must come before the next open replaces it; invReq keeps
 * the inventory's own request.
 */
package psoft.com.tableinventory;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static psoft.com.tableinventory.TestSupport.app;

/** Taking a shop's inventory and ordering products from it. */
@RunWith(RobolectricTestRunner.class)
public class InventoryAndOrderTest {
    private DbHandler db;
    private Intent req, invReq;
    /**
     * Row ids of the products, as text, used to check the order of inventoryDatas rows.
     */
    private String pBoard, pSticker, pRed;

    @Before
    public void setUp() {
        TestSupport.setUp();
        db = new DbHandler(app());
        ins("shops", "shopName", "Sarok Bolt", "shopCity", "Pécs");
        String size = ins("productSizes", "productSize", "30x40");
        String red = ins("colors", "colorName", "Piros", "colorValue", "-65536");
        String blue = ins("colors", "colorName", "Kék", "colorValue", "-16776961");
        // Figyelmeztető has sequence 0 and Tiltó 1; with the product sequences this gives the
        // order newInventory expects: Piros jel (0), Matrica kicsi (1), then Tábla nagy.
        String ban = ins("categories", "categoryName", "Tiltó", "sequence", "1");
        String warn = ins("categories", "categoryName", "Figyelmeztető", "sequence", "0");
        pBoard = product("Tábla nagy", ban, size, "0", "0");
        pSticker = product("Matrica kicsi", warn, size, "1", "1");
        pRed = product("Piros jel", warn, size, "0", "0");
        // A deleted product in the same category never appears in a new inventory.
        db.rawSQLQuery("UPDATE products SET deleted = 1 WHERE productID = " + product("Régi tábla", warn, size, "0", "2"));
        // Tábla nagy gets two colours, Piros jel one and Matrica kicsi none, which sets how many
        // fields the order screen shows.
        ins("productDatas", "productID", pBoard, "colorID", red);
        ins("productDatas", "productID", pBoard, "colorID", blue);
        ins("productDatas", "productID", pRed, "colorID", red);
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private String ins(String table, String... kv) {
        ContentValues cv = new ContentValues();
        // kv alternates column and value; an odd count throws at kv[i + 1], and the new row id is
        // returned as text.
        for (int i = 0; i < kv.length; i += 2) cv.put(kv[i], kv[i + 1]);
        return String.valueOf(db.insertRecord(table, cv));
    }

    private String product(String name, String cat, String size, String type, String seq) {
        return ins("products", "productName", name, "categoryID", cat, "sizeID", size, "type", type,
                "sequence", seq, "picture", "/TableInventory/Pictures/p.png");
    }

    private List<String> col(String sql) {
        // Takes the first value of each row's map, so callers select a single column.
        return db.selectRecords(sql).stream().map(r -> r.values().iterator().next()).collect(Collectors.toList());
    }

    private <T extends Activity> T open(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the request it returns, and it is kept in req for a
        // following back.
        req = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), req.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, req).setup().get();
        TestSupport.run();
        return a;
    }

    private static void back(Activity parent, Intent request, Activity child) {
        // The child's result code and intent are delivered to the parent as if the child had just
        // finished.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        TestSupport.run();
    }

    private static ListView lv(Activity a) {
        return a.findViewById(a instanceof Activity_Inventory ? R.id.lvInventory : android.R.id.list);
    }

    private static View row(Activity a, int pos) {
        // populateItems creates the row views before getChildAt, which counts visible children, so
        // positions match list positions only while the list is not scrolled.
        shadowOf(lv(a)).populateItems();
        return lv(a).getChildAt(pos);
    }

    /** The app ids amount fields by row position, ordered-amount fields by position + 10000. */
    private static TextView field(Activity a, int pos, int id) {
        return row(a, pos).findViewById(id);
    }

    private static String txt(Activity a, int pos, int id) {
        return field(a, pos, id).getText().toString();
    }

    private static String txt(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String names(Activity_Inventory inv) {
        String n = "";
        // Trimmed names joined with a trailing ';', so an empty list gives "".
        for (int i = 0; i < lv(inv).getCount(); i++) n += txt(inv, i, R.id.tvProductName).trim() + ";";
        return n;
    }

    private static void press(Activity a, int... ids) {
        // Views are clicked in the given order; ids 0 and 1 are the numbered amount fields, not
        // layout ids.
        for (int id : ids) a.findViewById(id).performClick();
    }

    private static void pick(Activity list, int pos) {
        shadowOf(lv(list)).performItemClick(pos);
    }

    private Activity_ListAllRecords inventories() {
        // login(0), then the first shop is picked and its result returned to the menu, which
        // starts the inventory list opened last.
        Activity_StartMenu menu = TestSupport.login(0);
        press(menu, R.id.imgInventory);
        Activity_ListAllRecords shops = open(menu, Activity_ListAllRecords.class);
        pick(shops, 0);
        back(menu, req, shops);
        return open(menu, Activity_ListAllRecords.class);
    }

    private Activity_Inventory newInventory(Activity_ListAllRecords list) {
        press(list, R.id.btnNew);
        Activity_Inventory inv = open(list, Activity_Inventory.class);
        // Saved apart from req because the next open overwrites req.
        invReq = req;
        return inv;
    }

    @Test
    public void newInventoryCopiesProductsAndNumberPadStoresAmounts() {
        Activity_ListAllRecords list = inventories();
        Activity_Inventory inv = newInventory(list);
        // A new inventory copies the three live products in category then product sequence,
        // leaving out the deleted one.
        assertEquals(List.of(pRed, pSticker, pBoard), col("SELECT productID FROM inventoryDatas ORDER BY idataID"));
        assertEquals("Piros jel;Matrica kicsi;Tábla nagy;", names(inv));
        // A digit pressed before any field is selected changes nothing.
        press(inv, R.id.n9);
        assertEquals("0", txt(inv, 0, 0));
        field(inv, 1, 1).performClick();
        // Digits append: 1 then 2 gives 12, which is stored at once, before OK is pressed.
        press(inv, R.id.n1, R.id.n2);
        assertEquals("12", txt(inv, 1, 1));
        assertEquals(List.of("0", "12", "0"), col("SELECT amount FROM inventoryDatas ORDER BY idataID"));
        // btnDel drops the last digit, 12 becoming 1.
        press(inv, R.id.btnDel);
        assertEquals("1", txt(inv, 1, 1));
        // Selecting another field and coming back starts a new entry, so 5 replaces 1 instead of
        // giving 15.
        field(inv, 0, 0).performClick();
        field(inv, 1, 1).performClick();
        press(inv, R.id.n5);
        assertEquals("5", txt(inv, 1, 1));
        press(inv, R.id.btnClearAll);
        assertEquals("0", txt(inv, 1, 1));

        press(inv, R.id.btnInventoryOK);
        back(list, invReq, inv);
        // The list row holds city, shop name and a 16-character date and time on separate lines.
        assertTrue(txt(list, 0, R.id.name).matches("Pécs\nSarok Bolt\n[\\d.: ]{16}"));
    }

    @Test
    public void filtersSearchAndTheAlarmHidingTheWarning() {
        Activity_Inventory inv = newInventory(inventories());
        View warning = inv.findViewById(R.id.tvWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The warning stays visible until the scheduled alarm fires.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        TestSupport.run();
        assertEquals(View.GONE, warning.getVisibility());

        // Tábla nagy gets 4, so it is the only filled row.
        field(inv, 2, 2).performClick();
        press(inv, R.id.n4);
        press(inv, R.id.btnFilter, R.id.btnFilledCategory);
        assertEquals("Tábla nagy;", names(inv));
        // Each back press clears the active filter, category or search, as the lists after them
        // show; with nothing left, the last one finishes the activity.
        inv.onBackPressed();
        press(inv, R.id.btnEmptyCategory);
        assertEquals("Piros jel;Matrica kicsi;", names(inv));
        // In the empty filter Matrica kicsi is row 1, so it gets 7.
        field(inv, 1, 1).performClick();
        press(inv, R.id.n7);
        EditText search = inv.findViewById(R.id.edtProductFilter);
        // The search ignores case.
        search.setText("KICSI");
        assertEquals("Matrica kicsi;", names(inv));

        press(inv, R.id.btnSelectCategory);
        Activity_ListAllRecords cats = open(inv, Activity_ListAllRecords.class);
        // Position 0 narrows the list to the Figyelmeztető products; inside it "tabla" matches
        // nothing, while after the back press it finds Tábla nagy despite the accent.
        pick(cats, 0);
        back(inv, req, cats);
        assertEquals("Piros jel;Matrica kicsi;", names(inv));
        search.setText("tabla");
        assertEquals("", names(inv));
        inv.onBackPressed();
        search.setText("tabla");
        assertEquals("Tábla nagy;", names(inv));
        inv.onBackPressed();
        field(inv, 0, 0).performClick();
        search.setText("a"); // Piros jel leaves the list and Matrica kicsi takes its position
        // The row selected before the search left the list, so n5 changes no amount, as 0, 7, 4
        // below show.
        press(inv, R.id.n5);
        inv.onBackPressed();
        assertEquals(3, lv(inv).getCount());
        assertEquals("7", txt(inv, 1, 1));
        assertEquals(List.of("0", "7", "4"), col("SELECT amount FROM inventoryDatas ORDER BY idataID"));
        inv.onBackPressed();
        assertTrue(inv.isFinishing());
    }

    @Test
    public void keysLeaveAnAmountScrolledOutOfViewAsItIs() {
        // Forty extra products, with sequences 3 to 42, make the list long enough to scroll.
        for (int i = 0; i < 40; i++) product("Tábla " + i, "1", "1", "0", String.valueOf(3 + i));
        Activity_Inventory inv = newInventory(inventories());
        field(inv, 0, 0).performClick();
        press(inv, R.id.n6);
        lv(inv).setSelection(42);
        TestSupport.run();
        // Row 0's amount field has been scrolled out, so no view with id 0 remains.
        assertEquals(null, inv.findViewById(0));
        // Keys pressed after the scroll leave the stored 6 as it was, the only non-zero amount.
        press(inv, R.id.btnDel, R.id.btnClearAll, R.id.n3);
        assertEquals(List.of("6"), col("SELECT DISTINCT amount FROM inventoryDatas WHERE amount <> '0'"));
    }

    @Test
    public void orderPerColourIsSavedAndSummedIntoTheRow() {
        Activity_Inventory inv = newInventory(inventories());
        // Leaving the order screen with nothing entered keeps the "Rendel" label on the row.
        field(inv, 2, 10002).performClick();
        Activity_Product_Order order = open(inv, Activity_Product_Order.class);
        press(order, R.id.btnOrderOK); // opened and left with nothing entered
        back(inv, req, order);
        assertEquals("Rendel", txt(inv, 2, 10002));

        field(inv, 2, 10002).performClick();
        order = open(inv, Activity_Product_Order.class);
        // Clicking colour field 0 three times gives 3 for the first colour, the second stays 0,
        // and the row shows their sum.
        press(order, 0, 0, 0);
        press(order, R.id.btnOrderOK);
        back(inv, req, order);
        assertEquals(List.of("3", "0"), col("SELECT amount FROM orderDatas ORDER BY pdataID"));
        assertEquals("3", txt(inv, 2, 10002));

        field(inv, 2, 10002).performClick();
        order = open(inv, Activity_Product_Order.class);
        // Tábla nagy shows one field per colour, two in all.
        assertEquals(2, ((ViewGroup) ((ViewGroup) order.findViewById(R.id.lytOrder)).getChildAt(0)).getChildCount());
        assertEquals("3,0", txt(order, 0) + "," + txt(order, 1));
        // Selecting field 0 and pressing n5 replaces 3 with 5; field 1 with n7 then n10 gives 700;
        // the back press also saves, and the row shows 705.
        press(order, 0, R.id.n5, 1, R.id.n7, R.id.n10);
        order.onBackPressed();
        back(inv, req, order);
        assertEquals(List.of("5", "700"), col("SELECT amount FROM orderDatas ORDER BY pdataID"));
        assertEquals("705", txt(inv, 2, 10002));
    }

    @Test
    public void orderRules() {
        Activity_Inventory inv = newInventory(inventories());
        // Matrica kicsi (type 1, no colours) refuses an order with a message.
        field(inv, 1, 10001).performClick();
        assertTrue(msg().contains("nem rendelhető"));

        // Piros jel's single colour gets 4, saved by the back press.
        field(inv, 0, 10000).performClick();
        Activity_Product_Order order = open(inv, Activity_Product_Order.class);
        press(order, R.id.n4);
        order.onBackPressed();
        back(inv, req, order);
        assertEquals(List.of("4"), col("SELECT amount FROM orderDatas"));
        // The Ordered filter keeps only rows with an order.
        press(inv, R.id.btnFilter, R.id.btnOrdered);
        assertEquals("Piros jel;", names(inv));

        press(inv, R.id.btnSelectCategory);
        Activity_ListAllRecords cats = open(inv, Activity_ListAllRecords.class);
        // Position 1 narrows the list to Tábla nagy alone, so its order field is row 0 here.
        pick(cats, 1);
        back(inv, req, cats);
        assertEquals("Tábla nagy;", names(inv));
        field(inv, 0, 10000).performClick();
        order = open(inv, Activity_Product_Order.class);
        // One click on its second colour field gives that colour 1.
        press(order, 1);
        order.onBackPressed();
        back(inv, req, order);
        // With the category cleared all three rows return, each with its own order sum.
        inv.onBackPressed();
        assertEquals("4", txt(inv, 0, 10000));
        assertEquals("1", txt(inv, 2, 10002));
    }

    @Test
    public void noteDeleteAndBigPicture() {
        Activity_ListAllRecords list = inventories();
        Activity_Inventory inv = newInventory(list);
        // The image opens the big picture, where type 0 is shown as Tábla.
        row(inv, 2).findViewById(R.id.imgProductImage).performClick();
        Activity_ShowBigPicture big = open(inv, Activity_ShowBigPicture.class);
        assertEquals("Tábla nagy|Tábla|30x40|Tiltó", txt(big, R.id.tvFullProduductName) + "|" + txt(big, R.id.tvProductType)
                + "|" + txt(big, R.id.tvProductSize) + "|" + txt(big, R.id.tvProductCategory));
        field(inv, 0, 10000).performClick();
        Activity_Product_Order order = open(inv, Activity_Product_Order.class);
        press(order, R.id.n4);
        order.onBackPressed();
        back(inv, req, order);
        inv.onBackPressed();
        back(list, invReq, inv);

        // btnBlue opens a note dialog whose view is an EditText; the positive button saves the
        // note.
        holder(list).btnBlue.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Hétfőn szállít");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run();
        assertEquals(List.of("Hétfőn szállít"), col("SELECT note FROM inventory"));

        // Marked as sent directly in the database: the inventory still opens with all three
        // products, but btnBlue now refuses a note.
        db.rawSQLQuery("UPDATE inventory SET sent = 1");
        pick(list, 0);
        inv = open(list, Activity_Inventory.class);
        assertEquals("Piros jel;Matrica kicsi;Tábla nagy;", names(inv));
        inv.onBackPressed();
        back(list, req, inv);
        holder(list).btnBlue.performClick();
        assertTrue(msg().startsWith("Ezt a leltárt már elküldte!"));

        holder(list).imgDelete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run();
        // Confirming the delete removes the inventory with its inventoryDatas and orderDatas rows,
        // so all three counts are 0.
        assertEquals(List.of("0,0,0"), col("SELECT (SELECT count(*) FROM inventory) || ',' || (SELECT count(*) FROM orderDatas)"
                + " || ',' || count(*) FROM inventoryDatas"));
    }

    private static String msg() {
        // Message of the most recently shown alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** DragSortListView wraps each row view. */
    private static Activity_ListAllRecords.recHolder holder(Activity_ListAllRecords list) {
        return (Activity_ListAllRecords.recHolder) ((ViewGroup) row(list, 0)).getChildAt(0).getTag();
    }
}
