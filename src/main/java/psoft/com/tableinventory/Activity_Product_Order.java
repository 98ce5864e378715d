/*
 * The order screen for one product in one inventory, given by the PRODUCTID and INVENTORYID
 * extras. It loads the product header (picture, name, type, size, category) and then one row per
 * color. In new mode these are every non-deleted productDatas color with amount 0; otherwise they
 * are the orderDatas rows already saved. Each row becomes a colored button whose view id equals
 * its index in aPDatas. The on-screen keypad edits the selected button's amount through setAmount,
 * which keeps aPDatas and the button text equal. Leaving by back or by the OK button writes every
 * amount to orderDatas and returns POSITION and the summed amount.
 */
package psoft.com.tableinventory;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class Activity_Product_Order extends AppCompatActivity {
    private Activity_Product_Order mContext ;
    private boolean bNew;
    private DbHandler dbHandler;
    /**
     * One map per color row, with colorID, colorValue, colorName, pdataID and amount. The indices
     * match the button ids, and the amount entries are changed in place as the user types.
     */
    private ArrayList<Map<String, String>> aPDatas;
    /**
     * Index of the highlighted color button, or -1 when none is selected. At -1 the keypad, delete
     * and clear buttons do nothing.
     */
    private int selectedID = -1;
    private int prevID = -1;
    /**
     * When true, the next digit replaces the selected amount instead of being appended. It is set
     * after selecting a button whose amount is not 0.
     */
    private boolean bClearIfNotEmpty = false;
    private String sProductID;
    private String sInventoryID;
    /**
     * Set only for the automatic selection of a single color, so that this click does not add 1.
     */
    private boolean bFirst = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_order);

        mContext = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bNew = getIntent().getExtras().getBoolean("NEW");
        sProductID = getIntent().getExtras().getString("PRODUCTID");
        sInventoryID = getIntent().getExtras().getString("INVENTORYID");
        dbHandler = new DbHandler(mContext);

        mContext.getSupportActionBar().setTitle("Termék megrendelése");

        // Termék fejléc adatok kigyűjtése
        String sSQL = "SELECT picture, productName, type, productSize, categoryName " +
                "FROM products " +
                "LEFT OUTER JOIN productSizes ON (products.sizeID = productSizes.sizeID)" +
                "LEFT OUTER JOIN categories ON (products.categoryID = categories.categoryID)" +
                "WHERE productID = " + Long.parseLong(sProductID);
        ArrayList<Map<String, String>> aProductDatas = dbHandler.selectRecords(sSQL);
        // Nagy kép betöltése
        File imgFile = new File(Environment.getExternalStorageDirectory(),  aProductDatas.get(0).get("picture"));
        ImageView imgBigImage = findViewById(R.id.imgBigProductImage);
        Bitmap bitmap = new MyUtils().resizeBitmap(imgFile.getAbsolutePath(), 500);
        imgBigImage.setImageBitmap(bitmap);

        ((TextView) findViewById(R.id.tvFullProduductName)).setText(aProductDatas.get(0).get("productName"));
        ((TextView) findViewById(R.id.tvProductType)).setText(aProductDatas.get(0).get("type").equals("0") ? "Tábla" : "Matrica");
        ((TextView) findViewById(R.id.tvProductType)).setBackgroundColor(aProductDatas.get(0).get("type").equals("0") ? getResources().getColor(R.color.lightblue) : getResources().getColor(R.color.red));
        ((TextView) findViewById(R.id.tvProductSize)).setText(aProductDatas.get(0).get("productSize"));
        ((TextView) findViewById(R.id.tvProductCategory)).setText(aProductDatas.get(0).get("categoryName"));

        // Rendelkezésre álló színek kigyűjtése
        if (bNew) {
            // New order: every non-deleted color of the product, each starting at amount 0. The
            // pdataID is kept for the inserts made when saving.
            sSQL = "SELECT " +
                    "  colors.colorID, " +
                    "  colors.colorValue, " +
                    "  colors.colorName, " +
                    "  pdataID, " +
                    "  0 as amount " +
                    "FROM " +
                    "  productDatas " +
                    "  LEFT OUTER JOIN colors ON (productDatas.colorID = colors.colorID) " +
                    "WHERE " +
                    "  productID = " + Long.parseLong(sProductID) + " AND " +
                    "productDatas.deleted = 0";
        } else {
            // Existing order: the amounts already stored for this inventory and product, joined to
            // their colors.
            sSQL = "SELECT " +
                    "  colors.colorID, " +
                    "  colors.colorValue, " +
                    "  colors.colorName, " +
                    "  orderDatas.pdataID, " +
                    "  amount " +
                    "FROM " +
                    "  orderDatas " +
                    "  LEFT OUTER JOIN productDatas ON (orderDatas.pdataID = productDatas.pdataID) " +
                    "  LEFT OUTER JOIN colors ON (productDatas.colorID = colors.colorID) " +
                    "WHERE " +
                    "  inventoryID = " + Long.parseLong(sInventoryID) + " AND " +
                    "productID = " + Long.parseLong(sProductID);
        }
        aPDatas = dbHandler.selectRecords(sSQL);

        LinearLayout mainLayout = findViewById(R.id.lytOrder);
        LinearLayout row = null;
        Button btnOnebyOne = null;
        for (int i=0; i<aPDatas.size(); i++){
            // Every 8 buttons start a new horizontal row with a weight sum of 8. Each button has
            // weight 1 and zero width, so every button is 1/8 of the row wide. For example, 10
            // colors give one row of 8 and a second row of 2.
            if (i%8==0){
                row = new LinearLayout(mContext);
                row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                row.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setWeightSum(8f);
                int iPadding = new MyUtils().rightMeasure(mContext, 5);
                row.setPadding(iPadding, iPadding, iPadding, iPadding);
                mainLayout.addView(row);
            }
            btnOnebyOne = new Button(mContext);
            btnOnebyOne.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            setButtonBkg(btnOnebyOne, i, false);
            // The id is the row index; both findViewById(selectedID) and aPDatas.get(selectedID)
            // rely on this.
            btnOnebyOne.setId(i);
            btnOnebyOne.setText(aPDatas.get(i).get("amount"));
            btnOnebyOne.setTextSize(18);
            // The text color is computed from the button's own color value through
            // complementaryColor.
            btnOnebyOne.setTextColor(new MyUtils().complementaryColor(Integer.parseInt(aPDatas.get(i).get("colorValue"))));
            row.addView(btnOnebyOne);
            btnOnebyOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The previous button gets its thin border back before the new one is marked.
                    prevID = selectedID;
                    selectedID = v.getId();
                    if (prevID != -1){
                        setButtonBkg(findViewById(prevID), prevID, false);
                    }
                    Button b = (Button) v;
                    if (!bFirst) {
                        // Each tap on a color button adds one to its amount; for example, tapping
                        // a button that shows 0 makes it 1.
                        setAmount(b, String.valueOf(Integer.parseInt(b.getText().toString()) + 1));
                    }
                    bFirst = false;
                    // After a tap the amount is usually not 0, so the next digit replaces it. For
                    // example, a tap turns 0 into 1, then key 5 gives 5, then key 3 gives 53.
                    bClearIfNotEmpty = !((Button) findViewById(selectedID)).getText().toString().equals("0");
                    setButtonBkg(b, selectedID, true);
                }
            });
        }

        // With exactly one color, that button is selected automatically, and bFirst keeps this
        // click from adding one.
        if (aPDatas.size() == 1){
            bFirst = true;
            btnOnebyOne.performClick();
        }

        ((Button) findViewById(R.id.n0)).setOnClickListener(new View.OnClickListener() {
            // Every keypad button passes itself to insertNumber, which uses the button's text as
            // the characters to add.
            @Override public void onClick(View v) {
                insertNumber(v);
            } });
        ((Button) findViewById(R.id.n1)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                insertNumber(v);
            } });
        ((Button) findViewById(R.id.n2)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                insertNumber(v);
            } });
        ((Button) findViewById(R.id.n3)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                insertNumber(v);
            } });
        ((Button) findViewById(R.id.n4)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                insertNumber(v);
            } });
        ((Button) findViewById(R.id.n5)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                insertNumber(v);
            } });
        ((Button) findViewById(R.id.n6)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                insertNumber(v);
            } });
        ((Button) findViewById(R.id.n7)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                insertNumber(v);
            } });
        ((Button) findViewById(R.id.n8)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                insertNumber(v);
            } });
        ((Button) findViewById(R.id.n9)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                insertNumber(v);
            } });
        ((Button) findViewById(R.id.n10)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                insertNumber(v);
            } });
        ((Button) findViewById(R.id.btnDel)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (selectedID != -1) {
                    Button b = (Button) findViewById(selectedID);
                    String sNumber = b.getText().toString();
                    // Works as a backspace: it drops the last character, a single digit becomes 0,
                    // and 0 stays 0. For example, 53 becomes 5, then 0.
                    if (!sNumber.equals("0")) {
                        if (sNumber.length() > 1) {
                            sNumber = sNumber.substring(0, sNumber.length() - 1);
                        } else {
                            sNumber = "0";
                        }
                    }
                    setAmount(b, sNumber);
                }
            }
        });
        ((Button) findViewById(R.id.btnClearAll)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (selectedID != -1) {
                    Button b = (Button) findViewById(selectedID);
                    setAmount(b, "0");
                }
            }
        });
        ((Button) findViewById(R.id.btnOrderOK)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // OK goes through onBackPressed, so saving and the returned result are the same as
                // pressing back.
                onBackPressed();
            }
        });
    }

    /**
     * Replaces the amount with the key text when the amount is 0 or bClearIfNotEmpty is set, then
     * clears that flag. Otherwise it appends the key text; for example, 12 followed by key 4 gives
     * 124.
     */
    private void insertNumber(View v) {
        if (selectedID != -1){
            Button b = findViewById(selectedID);
            if (b != null) {
                String sNumber;
                if (b.getText().toString().equals("0") || bClearIfNotEmpty) {
                     sNumber = ((Button) v).getText().toString();
                     bClearIfNotEmpty = false;
                } else {
                    sNumber = ((Button) findViewById(selectedID)).getText().toString() + ((Button) v).getText().toString();
                }
                setAmount(b, sNumber);
            }

        }
    }

    private void setAmount(Button b, String sNumber) {
        // Writes the data first, so onBackPressed saves exactly what the button shows.
        aPDatas.get(selectedID).put("amount", sNumber);
        b.setText(sNumber);
    }

    /**
     * Both gradient stops use the same color, which gives a solid fill. The stroke is 10 wide when
     * selected and 2 otherwise; it is white for the color named Fekete and black for every other
     * color.
     */
    private void setButtonBkg(Button btnOnebyOne, int id, boolean bMarkAsSelected) {
        // Gomb háttere a szín alapján, kijelölve vastagabb kerettel
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {Integer.parseInt(aPDatas.get(id).get("colorValue")),
                        Integer.parseInt(aPDatas.get(id).get("colorValue"))});
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(7f);
        gd.setStroke(bMarkAsSelected ? 10 : 2,
                "Fekete".equals(aPDatas.get(id).get("colorName"))  ? Color.WHITE : Color.BLACK);
        btnOnebyOne.setBackground(gd);
    }

    @Override
    public void onBackPressed() {
        // In new mode each row is inserted into orderDatas. Otherwise the row for this inventory
        // and pdataID is updated in place.
        int iSumOrderedAmount = 0;
        // Mennyiségek mentése
        for (int i = 0; i< aPDatas.size(); i++){
            if (bNew) {
                ContentValues values = new ContentValues();
                values.put("inventoryID", sInventoryID);
                values.put("pdataID", aPDatas.get(i).get("pdataID"));
                values.put("amount",aPDatas.get(i).get("amount"));
                dbHandler.insertRecord("orderDatas", values);
            } else {
                String sSQL = "UPDATE orderDatas SET amount = " + aPDatas.get(i).get("amount") + " WHERE inventoryID = " + Long.parseLong(sInventoryID) + " AND pdataID = " + aPDatas.get(i).get("pdataID");
                dbHandler.rawSQLQuery(sSQL);
            }
            // Every amount must parse as an int here, because it is added into the total sent
            // back.
            iSumOrderedAmount += Integer.parseInt(aPDatas.get(i).get("amount"));
        }
        // Értékek visszajuttatása...
        Intent i = new Intent();
        // Sends back the POSITION extra this screen was started with, unchanged.
        i.putExtra("POSITION", getIntent().getExtras().getInt("POSITION"));
        i.putExtra("SUM_ORDERED_AMOUNT",String.valueOf(iSumOrderedAmount));
        // The result is set before finish so that it reaches the calling activity.
        setResult(RESULT_OK, i);
        finish();
        super.onBackPressed();
    }
}
