/*
 * Tests products through the same navigation as the app: start menu, category picker (MODE 100),
 * product list (MODE 2), product form and picture chooser. Robolectric only records the activities
 * a screen starts. open() starts the next recorded one by hand, and back() hands a finished one's
 * result to its starter. setUp seeds two categories, two sizes, three colours and two 40x30 PNGs
 * in base folder 1, then logs in to the start menu. Results are checked in the database with SQL
 * string concatenations read through col().
 */
package psoft.com.tableinventory;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;

import com.mobeta.android.dslv.DragSortListView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static psoft.com.tableinventory.TestSupport.app;

/** Products (menu -> MODE 100 -> MODE 2 -> product form) and the picture chooser. */
@RunWith(RobolectricTestRunner.class)
public class ProductsAndPicturesTest {
    private DbHandler db;
    private HttpServer http;
    private Activity_StartMenu menu;
    /**
     * Row ids as returned by insert, used both in SQL checks and to find colour buttons by tag.
     */
    private String cat1, cat2, size2, red, green, blue;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        db = new DbHandler(app());
        // Colours are stored as the decimal string of their ARGB int.
        cat1 = insert("categories", "categoryName", "Tábla", "categoryColor", "" + Color.YELLOW);
        cat2 = insert("categories", "categoryName", "Matrica", "categoryColor", "" + Color.CYAN);
        insert("productSizes", "productSize", "20x30");
        // The second size; newProduct selects spinner position 1, so products saved there expect
        // this id.
        size2 = insert("productSizes", "productSize", "40x60");
        red = insert("colors", "colorName", "Piros", "colorValue", "" + Color.RED);
        green = insert("colors", "colorName", "Zöld", "colorValue", "" + Color.GREEN);
        blue = insert("colors", "colorName", "Kék", "colorValue", "" + Color.BLUE);
        // Two pictures, alma.png and korte.png, for the chooser to list and filter.
        png(new MyUtils().getBaseFolder(1), "alma.png");
        png(new MyUtils().getBaseFolder(1), "korte.png");
        // for the start menu's update checks
        http = TestSupport.startHttp(Files.createTempDirectory("www").toFile());
        menu = TestSupport.login(1);
    }

    @After
    public void tearDown() {
        http.stop(0);
        TestSupport.tearDown();
    }

    private String insert(String table, String... kv) {
        ContentValues cv = new ContentValues();
        // kv alternates column name and value; an odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) cv.put(kv[i], kv[i + 1]);
        return String.valueOf(db.insertRecord(table, cv));
    }

    /** First column of the rows, comma separated. */
    private String col(String sql) {
        StringBuilder sb = new StringBuilder();
        // Takes the first value of each row map, so it is meant for single-column queries. Returns
        // "" when there are no rows.
        for (Map<String, String> r : db.selectRecords(sql)) sb.append(sb.length() > 0 ? "," : "").append(r.values().iterator().next());
        return sb.toString();
    }

    private static void png(File dir, String name) throws Exception {
        dir.mkdirs();
        // 40 wide and 30 high; later checks use these two numbers to recognise the loaded bitmap.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            assertTrue(b.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Bitmap picture(View v, int id) {
        return ((BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable()).getBitmap();
    }

    private <T extends Activity> T open(Activity from, Class<T> cls) {
        // Takes the next recorded start-for-result and checks it targets the expected class before
        // starting it.
        ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), r.intent.getComponent().getClassName());
        return TestSupport.start(cls, r.intent);
    }

    /** Hands a finished activity's result back to its starter. */
    private void back(Activity to, Activity finished) {
        // The finished activity's own intent is passed as the request, then its result code and
        // data.
        assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        TestSupport.run();
    }

    /** Picks a category in the MODE 100 list; the menu then opens its MODE 2 list. */
    private Activity_ListAllRecords pickCategory(int pos) {
        // Each picker click first runs through the menu, which then starts the MODE 2 list for the
        // chosen category.
        Activity_ListAllRecords picker = open(menu, Activity_ListAllRecords.class);
        shadowOf((ListView) picker.findViewById(android.R.id.list)).performItemClick(pos);
        back(menu, picker);
        Activity_ListAllRecords list = open(menu, Activity_ListAllRecords.class);
        assertEquals(2, list.getIntent().getIntExtra("MODE", -1));
        return list;
    }

    private Activity_ListAllRecords products() {
        menu.findViewById(R.id.imgProducts).performClick();
        return pickCategory(0);
    }

    private Activity_DisplayPictures chooser(Activity_InsertEdit_Products form) {
        form.findViewById(R.id.btnLoadPicture).performClick();
        return open(form, Activity_DisplayPictures.class);
    }

    private TextView colour(Activity_InsertEdit_Products form, String colorID) {
        // Button ids are their positions 0, 1, 2, …, and each tag holds a colour id. The loop
        // walks the ids until a tag matches.
        for (int i = 0; ; i++) { // the colour buttons' ids are their positions
            TextView b = form.findViewById(i);
            if (b.getTag().toString().equals(colorID)) return b;
        }
    }

    private Activity_InsertEdit_Products newProduct(Activity_ListAllRecords list, String name, int type,
                                                    String picture, String... colours) {
        list.findViewById(R.id.btnNew).performClick();
        Activity_InsertEdit_Products form = open(list, Activity_InsertEdit_Products.class);
        ((EditText) form.findViewById(R.id.edtProductName)).setText(name);
        ((Spinner) form.findViewById(R.id.spProductSize)).setSelection(1);
        ((RadioGroup) form.findViewById(R.id.rgType)).check(type);
        if (picture != null) {
            Activity_DisplayPictures chooser = chooser(form);
            ((EditText) chooser.findViewById(R.id.edtFilter)).setText(picture);
            shadowOf((GridView) chooser.findViewById(R.id.gridPictures)).performItemClick(0);
            back(form, chooser);
        }
        // Each click toggles one colour on the form.
        for (String c : colours) colour(form, c).performClick();
        // The form is returned after saving, so a caller can hand it back with back() or check
        // that it stayed open.
        return save(form);
    }

    private Activity_InsertEdit_Products save(Activity_InsertEdit_Products form) {
        form.findViewById(R.id.btnSaveProduct).performClick();
        return form;
    }

    private Activity_InsertEdit_Products edit(Activity_ListAllRecords list) {
        shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(0);
        return open(list, Activity_InsertEdit_Products.class);
    }

    @Test
    public void chooserShowsBaseFolderPicturesFiltersAndReturnsPath() {
        Activity_ListAllRecords list = products();
        list.findViewById(R.id.btnNew).performClick();
        Activity_InsertEdit_Products form = open(list, Activity_InsertEdit_Products.class);
        Activity_DisplayPictures chooser = chooser(form);
        GridView grid = chooser.findViewById(R.id.gridPictures);
        // Both PNGs in base folder 1 are listed.
        assertEquals(2, grid.getAdapter().getCount());
        ((EditText) chooser.findViewById(R.id.edtFilter)).setText("KOR");
        // The filter "KOR" matches korte.png regardless of case.
        assertEquals(1, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(0);
        assertEquals(new File(new MyUtils().getBaseFolder(1), "korte.png").getAbsolutePath(),
                shadowOf(chooser).getResultIntent().getStringExtra("PICTUREPATH"));
        back(form, chooser);
        // Width 40 shows the chosen PNG was loaded into the form.
        assertEquals(40, picture(form.getWindow().getDecorView(), R.id.imgProductPicture).getWidth());
    }

    @Test
    public void chooserScansSubfoldersForPicturesOncePermitted() throws Exception {
        File sub = new File(new MyUtils().getBaseFolder(1), "regi");
        png(sub, "BARACK.PNG");
        // This file holds PNG bytes, but its name has no picture extension.
        png(sub, "leiras.txt"); // not a picture name
        shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity_DisplayPictures chooser = TestSupport.start(Activity_DisplayPictures.class, new Intent());
        GridView grid = chooser.findViewById(R.id.gridPictures);
        // With the permission denied, the grid stays empty until the request is answered.
        assertEquals(0, grid.getAdapter().getCount()); // it asks for the permission first
        chooser.onRequestPermissionsResult(shadowOf(chooser).getLastRequestedPermission().requestCode,
                null, new int[]{PackageManager.PERMISSION_GRANTED});
        // Three pictures: the two in the base folder plus BARACK.PNG from the subfolder;
        // leiras.txt is left out.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("BARACK.PNG", text(grid.getAdapter().getView(0, null, grid), R.id.txtPictName));
    }

    @Test
    public void addTwoProductsAndListThemWithPictures() {
        Activity_ListAllRecords list = products();
        back(list, newProduct(list, "Első", R.id.type0, "alma", red, blue));
        back(list, newProduct(list, "Második", R.id.type1, "korte", green));

        // Category cat1, size2, and the picture path stored from /TableInventory/Pictures/ onward.
        String p = "|" + cat1 + "|" + size2 + "|/TableInventory/Pictures/";
        // Types 0 and 1 come from the radio buttons. Sequence numbers 0 and 1 follow the order of
        // creation within the category.
        assertEquals("Első|0" + p + "alma.png|0,Második|1" + p + "korte.png|1",
                col("SELECT productName||'|'||type||'|'||categoryID||'|'||sizeID||'|'||picture||'|'||sequence FROM products ORDER BY productID"));
        // One productDatas row per chosen colour: product 1 with red and blue, product 2 with
        // green.
        assertEquals("1:" + red + ",1:" + blue + ",2:" + green,
                col("SELECT productID||':'||colorID FROM productDatas ORDER BY productID, colorID"));

        ListView lv = list.findViewById(android.R.id.list);
        assertEquals(2, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(1, null, lv);
        // Row 1 is the second product, and its picture height is 30.
        assertEquals("Második 30", text(row, R.id.name) + " " + picture(row, R.id.prImage).getHeight());
    }

    @Test
    public void editReloadsFormAndReplacesOrFlagsColourRows() {
        Activity_ListAllRecords list = products();
        back(list, newProduct(list, "Tábla A", R.id.type1, "alma", red, blue));

        Activity_InsertEdit_Products form = edit(list);
        assertEquals("Tábla A", text(form.getWindow().getDecorView(), R.id.edtProductName));
        assertEquals(0, ((Spinner) form.findViewById(R.id.spCategoryName)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) form.findViewById(R.id.spProductSize)).getSelectedItemPosition());
        assertEquals(R.id.type1, ((RadioGroup) form.findViewById(R.id.rgType)).getCheckedRadioButtonId());
        assertEquals(40, picture(form.getWindow().getDecorView(), R.id.imgProductPicture).getWidth());
        // A chosen colour shows "X" and an unchosen one "". Red, green and blue give "X", "" and
        // "X", so the text reads "X X".
        assertEquals("X X", colour(form, red).getText() + " " + colour(form, green).getText() + colour(form, blue).getText());
        colour(form, blue).performClick();
        // Blue is turned off and green on, leaving red and green.
        colour(form, green).performClick();
        back(list, save(form));
        // no order uses the product: the old colour rows are removed
        assertEquals(red + ":0," + green + ":0", col("SELECT colorID||':'||deleted FROM productDatas ORDER BY pdataID"));

        // an order uses one of them: the old rows are only flagged deleted
        insert("orderDatas", "inventoryID", "1", "pdataID", col("SELECT pdataID FROM productDatas WHERE colorID = " + red));
        form = edit(list);
        // Clicking green turns it off, leaving only red.
        colour(form, green).performClick();
        back(list, save(form));
        // Both old rows are flagged deleted 1, and a new red row is added with deleted 0.
        assertEquals(red + ":1," + green + ":1," + red + ":0", col("SELECT colorID||':'||deleted FROM productDatas ORDER BY pdataID"));
        // A deleted colour row is not shown as chosen when the form is loaded again.
        assertEquals("", colour(edit(list), green).getText().toString());
    }

    @Test
    public void missingPictureReorderDeleteAndBackToPicker() {
        Activity_ListAllRecords list = products();
        Activity_InsertEdit_Products form = newProduct(list, "Kép nélkül", R.id.type0, null, red);
        // Saving without a picture shows this alert, and the form stays open.
        assertEquals("Nem választottál képet!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(form.isFinishing());
        for (String name : new String[]{"A", "B", "C"}) back(list, newProduct(list, name, R.id.type0, "alma"));

        DragSortListView lv = list.findViewById(android.R.id.list);
        ((Activity_ListAllRecords.recHolder) lv.getInputAdapter().getView(0, null, lv).getTag()).imgDelete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run();
        // The deleted product stays in the table with deleted 1, and the list drops it.
        assertEquals("A", col("SELECT productName FROM products WHERE deleted = 1"));
        assertEquals(2, lv.getAdapter().getCount());

        // B, C becomes C, B; the close button saves the new order as sequence values.
        lv.moveItem(0, 1);
        list.findViewById(R.id.btnClose).performClick(); // "Rendezés mentése"
        assertEquals("C,B", col("SELECT productName FROM products WHERE deleted = 0 ORDER BY sequence"));

        // closing the product list brings back the category picker; another category numbers from 0
        back(menu, list);
        list = pickCategory(1);
        back(list, newProduct(list, "D", R.id.type0, "korte"));
        // In the second category, sequence numbering starts again at 0.
        assertEquals(cat2 + ":0", col("SELECT categoryID||':'||sequence FROM products WHERE productName = 'D'"));
        assertEquals(1, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
    }
}
