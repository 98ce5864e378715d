/*
 * Drives the category, size, colour and shop flows through real activities as the system would run
 * them: log in, click a menu icon, start the list the menu asked for, start the form the list
 * asked for, type into EditTexts and press save. A form that finishes has its result fed back to
 * the list through receiveResult. A form that stays open after a validation message can be filled
 * again. Outcomes are checked both on the adapter's rows (names, row) and by direct SQL (db).
 * Deletion keeps rows with deleted = 1. The last test opens an older database to check DbHandler's
 * upgrade.
 */
package psoft.com.tableinventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.*;
import android.widget.EditText;
import android.widget.ListView;

import com.flask.colorpicker.ColorPickerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static psoft.com.tableinventory.TestSupport.app;

/** Categories, sizes, colours and shops through Activity_ListAllRecords and its four forms. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesSizesColorsShopsTest {
    private Activity_StartMenu menu;
    private Activity_ListAllRecords list;
    /**
     * req is the last intent taken from a started-for-result queue, and listReq is the menu's
     * request for the list, needed to hand the list's result back to the menu.
     */
    private Intent req, listReq;

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    /** Starts the activity that "from" asked for last, as the system would. */
    private <T extends Activity> T started(Activity from, Class<T> cls) {
        // Taking the intent removes it from the queue and asserts its target class; setup() then
        // creates, starts and resumes the activity with that very intent.
        req = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), req.getComponent().getClassName());
        return Robolectric.buildActivity(cls, req).setup().get();
    }

    private <T extends Activity> T add(Class<T> cls) {
        list.findViewById(R.id.btnNew).performClick();
        return started(list, cls);
    }

    private <T extends Activity> T edit(int pos, Class<T> cls) {
        shadowOf(lv()).performItemClick(pos);
        return started(list, cls);
    }

    private void list(int icon) {
        // Each call logs in again and opens a new menu and list, so later checks see the list as
        // reloaded from the database.
        menu = TestSupport.login(1);
        menu.findViewById(icon).performClick();
        list = started(menu, Activity_ListAllRecords.class);
        listReq = req;
    }

    /** Types into the fields, presses save and hands the result of a closed form to the list. */
    private Activity fill(Activity form, int save, Object... idText) {
        for (int i = 0; i < idText.length; i += 2)
            ((EditText) form.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
        form.findViewById(save).performClick();
        // Only a finished form's result is delivered, so after a rejected save the same form
        // object can be filled and saved again.
        if (form.isFinishing())
            shadowOf(list).receiveResult(req, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        return form;
    }

    private Activity shop(Activity form, String name, String city, String email, String phone) {
        return fill(form, R.id.btnSaveShop, R.id.edtShopName, name, R.id.edtShopCity, city,
                R.id.edtShopEmail, email, R.id.edtShopPhoneNumber, phone);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens the picker, touches the wheel's outer dot on the right (red) or left (cyan), presses "Rendben". */
    private static void pickColor(Activity form, boolean right) {
        form.findViewById(R.id.btnSelectColor).performClick();
        TestSupport.run();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ColorPickerView wheel = (ColorPickerView) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
        // y is half of the wheel's height less 40dp, and x is 9dp in from the right or left edge;
        // for example, at density 1 and a height of 340 the touch lands at y = 150. The tests then
        // expect Color.RED for the right side and Color.CYAN for the left.
        float dp = app().getResources().getDisplayMetrics().density, y = (wheel.getHeight() - 40 * dp) / 2;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, right ? wheel.getWidth() - 9 * dp : 9 * dp, y, 0));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run();
    }

    /** Drags the first row by its handle down over the second and lets go. */
    private void dragFirstDown() {
        // The handle's screen position, less the decor view's own screen offset, gives coordinates
        // relative to the root that receives the events.
        View handle = lv().getChildAt(0).findViewById(R.id.dragHandle), root = list.getWindow().getDecorView();
        int[] h = new int[2], r = new int[2];
        handle.getLocationOnScreen(h);
        root.getLocationOnScreen(r);
        float dy = lv().getChildAt(1).getBottom();
        // k = 0 presses, k = 1 to 10 move in equal tenths of dy at 30 ms steps, and k = 11
        // releases at the same point as k = 10. For example, with dy = 200 the moves go to 20, 40,
        // … 200 pixels below the press.
        for (int k = 0; k <= 11; k++) {
            MotionEvent ev = MotionEvent.obtain(0, 30 * k, k == 0 ? MotionEvent.ACTION_DOWN : k == 11 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, h[0] + 10, h[1] + 10 + dy * Math.min(k, 10) / 10, 0);
            ev.offsetLocation(-r[0], -r[1]);
            root.dispatchTouchEvent(ev);
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the drop animation ends by the clock
        TestSupport.run();
    }

    private ListView lv() {
        return list.findViewById(android.R.id.list);
    }

    /** The row's views as the adapter keeps them (it sets the icons' ids to the position). */
    private Activity_ListAllRecords.recHolder row(int pos) {
        // A new row view is built for the position and the holder is read from its first child's
        // tag, so the result reflects the adapter's current data.
        return (Activity_ListAllRecords.recHolder) ((ViewGroup) lv().getAdapter().getView(pos, null, lv())).getChildAt(0).getTag();
    }

    private String names() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv().getAdapter().getCount(); i++)
            s.append(row(i).txtName.getText()).append(';');
        return s.toString();
    }

    private void delete(int pos) {
        row(pos).imgDelete.performClick();
        assertEquals("Biztos, hogy törölni akarod?", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run();
    }

    /** The columns of every row joined by ':', each row followed by ';'. */
    private static String db(String columns, String from) {
        StringBuilder s = new StringBuilder();
        // Columns are joined with ':'; for example, "categoryName,sequence" gives "Asztalok:1;"
        // for each row.
        for (Map<String, String> row : new DbHandler(app()).selectRecords("SELECT " + columns.replace(",", "||':'||") + " AS r FROM " + from))
            s.append(row.get("r")).append(';');
        return s.toString();
    }

    @Test
    public void categoriesAddEditReorderDelete() {
        list(R.id.imgCategories);
        // Saving without a colour shows the message and keeps the form open; the red pick and the
        // second save then complete it.
        Activity form = fill(add(Activity_InsertEdit_Categories.class), R.id.btnSaveCategory, R.id.edtCategoryName, "Asztalok");
        assertEquals("Nem válaszottál ki színt!", message());
        pickColor(form, true);
        fill(form, R.id.btnSaveCategory);
        form = add(Activity_InsertEdit_Categories.class);
        pickColor(form, false);
        fill(form, R.id.btnSaveCategory, R.id.edtCategoryName, "Székek");
        // The second category is renamed from Székek to Padok; its row icon keeps the cyan picked
        // earlier, as both colours of its gradient.
        fill(edit(1, Activity_InsertEdit_Categories.class), R.id.btnSaveCategory, R.id.edtCategoryName, "Padok");
        assertEquals("Asztalok;Padok;", names());
        assertArrayEquals(new int[]{Color.CYAN, Color.CYAN}, ((GradientDrawable) row(1).prImage.getBackground()).getColors());
        // sequence follows insertion order, 0 then 1, until the rows are reordered.
        assertEquals("Asztalok:" + Color.RED + ":0;Padok:" + Color.CYAN + ":1;",
                db("categoryName,categoryColor,sequence", "categories"));

        dragFirstDown();
        // Dragging only changes the list; the sequence values reach the database when this button
        // saves and closes the list.
        list.findViewById(R.id.btnClose).performClick(); // "Rendezés mentése"
        assertTrue(list.isFinishing());
        assertEquals("Asztalok:1;Padok:0;", db("categoryName,sequence", "categories"));

        list(R.id.imgCategories);
        // The reopened list follows the saved sequence, so Padok now comes first.
        assertEquals("Padok;Asztalok;", names());
        delete(0);
        assertEquals("Asztalok;", names());
        assertEquals("Padok;", db("categoryName", "categories WHERE deleted = 1"));
    }

    @Test
    public void sizesAddEditDelete() {
        list(R.id.imgSizes);
        Activity form = fill(add(Activity_InsertEdit_Sizes.class), R.id.btnSaveProductSize);
        assertEquals("A méretet meg kell adni!", message());
        fill(form, R.id.btnSaveProductSize, R.id.edtProductSize, "30x40");
        fill(add(Activity_InsertEdit_Sizes.class), R.id.btnSaveProductSize, R.id.edtProductSize, "50x70");
        fill(edit(0, Activity_InsertEdit_Sizes.class), R.id.btnSaveProductSize, R.id.edtProductSize, "30x45");
        // Position 1 is 50x70; it disappears from the list but remains in the table with deleted =
        // 1.
        delete(1);
        assertEquals("30x45;", names());
        assertEquals("30x45:0;50x70:1;", db("productSize,deleted", "productSizes"));
    }

    @Test
    public void colorsAddEditDelete() {
        list(R.id.imgColors);
        Activity form = fill(add(Activity_InsertEdit_Colors.class), R.id.btnSaveColor, R.id.edtColorName, "Piros");
        assertEquals("Nem választottál ki színt!", message());
        pickColor(form, true);
        fill(form, R.id.btnSaveColor);
        form = add(Activity_InsertEdit_Colors.class);
        pickColor(form, false);
        fill(form, R.id.btnSaveColor, R.id.edtColorName, "Kék");
        fill(edit(1, Activity_InsertEdit_Colors.class), R.id.btnSaveColor, R.id.edtColorName, "Türkiz");
        assertEquals("Piros;Türkiz;", names());
        delete(0);
        assertEquals("Türkiz;", names());
        assertEquals("Piros:" + Color.RED + ":1;Türkiz:" + Color.CYAN + ":0;",
                db("colorName,colorValue,deleted", "colors"));
    }

    @Test
    public void shopsAddEditDeleteAndPick() {
        list(R.id.imgInventory);
        // "a@bolt" is rejected as an email, and adding ".example" to the same form lets the save
        // go through.
        Activity form = shop(add(Activity_InsertEdit_Shops.class), "Bolt A", "Pécs", "a@bolt", "+36 1 111");
        assertEquals("Nem megfelelő email formátum!", message());
        fill(form, R.id.btnSaveShop, R.id.edtShopEmail, "a@bolt.example");
        shop(add(Activity_InsertEdit_Shops.class), "Bolt B", "Győr", "b@bolt.example", "+36 2 222");
        // In the shop list the edit icon opens the form, whereas a row click or btnPurple returns
        // the chosen shop.
        row(0).imgEdit.performClick();
        form = started(list, Activity_InsertEdit_Shops.class);
        fill(form, R.id.btnSaveShop, R.id.edtShopCity, "Szeged");
        assertEquals("Bolt A;Bolt B;", names());
        assertEquals("Bolt A:Szeged:a@bolt.example:+36 1 111;",
                db("shopName,shopCity,shopEmail,shopPhoneNumber", "shops WHERE shopID = 1"));
        row(1).btnPurple.performClick();
        // The picked shop is returned as the string extra RECORD_ID, here "2" for the second shop.
        assertEquals("2", shadowOf(list).getResultIntent().getStringExtra("RECORD_ID"));

        list(R.id.imgInventory);
        delete(1);
        assertEquals("Bolt A;", names());
        shadowOf(lv()).performItemClick(0);
        // The list's result is handed to the menu, which goes on to start an activity with MODE 3
        // and the shop's id as SHOP_ID.
        shadowOf(menu).receiveResult(listReq, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        Intent inventories = shadowOf(menu).getNextStartedActivity(); // the menu goes on to the shop's inventories
        assertEquals(3, inventories.getIntExtra("MODE", 0));
        assertEquals("1", inventories.getStringExtra("SHOP_ID"));
    }

    @Test
    public void formsCheckTheirFieldsInOrder() {
        list(R.id.imgCategories);
        Activity form = fill(add(Activity_InsertEdit_Categories.class), R.id.btnSaveCategory);
        assertEquals("Nem válaszottál ki színt!", message()); // both missing: the colour's message wins
        pickColor(form, true);
        fill(form, R.id.btnSaveCategory);
        assertEquals("A kategória megnevezését meg kell adni!", message());
        list(R.id.imgInventory);
        form = add(Activity_InsertEdit_Shops.class);
        // Fields are checked from the bottom up: phone, email presence, email format, city, then
        // name. Each case fills one more field, so its expected message is the next check that
        // fails, and no shop is ever saved.
        String[][] cases = {{"", "", "", "", "A leltározó telefonszámát meg kell adni!"}, {"", "", "", "1", "Az email címet meg kell adni!"},
                {"", "", "x", "1", "Nem megfelelő email formátum!"}, {"", "", "x@y.hu", "1", "A település nevét meg kell adni!"},
                {"", "C", "x@y.hu", "1", "Az üzlet megnevezését meg kell adni!"}};
        for (String[] c : cases) {
            shop(form, c[0], c[1], c[2], c[3]);
            assertEquals(c[4], message());
        }
        assertEquals("", db("shopName", "shops"));
    }

    @Test
    public void dbHandlerUpgradeAddsMissingColumnsAndTables() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("TableInventory"), null);
        // The old table lacks sequence and deleted, there is no colors table, and the version is
        // set to 12, so opening through DbHandler must upgrade it.
        old.execSQL("CREATE TABLE categories (categoryID INTEGER PRIMARY KEY AUTOINCREMENT, categoryName VARCHAR)");
        old.execSQL("INSERT INTO categories (categoryName) VALUES ('Régi')");
        old.setVersion(12);
        old.close();

        DbHandler db = new DbHandler(app());
        // The existing row gets 0 in both added columns, which keeps it visible in the list.
        assertEquals("Régi:0:0;", db("categoryName,sequence,deleted", "categories"));
        ContentValues v = new ContentValues();
        v.put("colorName", "Zöld");
        assertEquals(1, db.insertRecord("colors", v)); // the missing table was created
        v.put("deleted", 1);
        // insertRecord returned the new row id 1, and updateRecord returns the count of updated
        // rows, also 1.
        assertEquals(1, db.updateRecord("colors", v, "1"));
        assertEquals("Zöld", db.selectRecordDetails("colors", "1").get(0).get("colorName"));
        list(R.id.imgCategories);
        assertEquals("Régi;", names());
    }
}
