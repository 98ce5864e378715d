/*
 * Shows one shop inventory as a list and lets the user type a counted amount for each product. On
 * creation it either inserts a new inventory record and copies every non-deleted product into it,
 * or opens an existing one by id. It then loads the rows joined with product, category, size and
 * summed order data. Each row is a Map held both in aOriginalItems, the full list, and in
 * aInvetory, the list the ListView shows. The filter buttons, text search and category picker
 * rebuild aInvetory from the full list and clear the selection. On-screen digit keys edit the
 * selected amount field through setAmount, which writes the value to both lists and to the
 * inventoryDatas table.
 */
package psoft.com.tableinventory;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class Activity_Inventory extends AppCompatActivity {
    private Activity_Inventory mContext;
    /**
     * Rows currently shown, in display order; adapter positions, view ids of amount fields and
     * selectedID all index this list.
     */
    private ArrayList<Map<String, String>> aInvetory;
    /**
     * Every row loaded for this inventory, never filtered; each filter rebuilds aInvetory from it,
     * and setAmount searches it by idataID.
     */
    private ArrayList<Map<String, String>> aOriginalItems;
    /**
     * Snapshot of the last button or category filter; null until the first such filter, and used
     * as the search base while bSelectedFilter is true.
     */
    private ArrayList<Map<String, String>> aFilteredItems;
    private boolean bNew;
    /**
     * Kept as a string because it is concatenated straight into SQL text and passed as an intent
     * extra.
     */
    private String sInvetoryID;
    /**
     * Position in aInvetory of the selected amount field, which is also that TextView's view id;
     * -1 means nothing is selected.
     */
    private int selectedID = -1;
    /**
     * Previous selection, kept only so its highlight can be removed when another field is tapped.
     */
    private int prevSelectedID = -1;
    private EditText edtFilter;
    private ListView listView;
    private generalAdapter gAdapter;
    private DbHandler dbHandler;
    private Button btnCloseFilter;

    private LinearLayout lytFilter;
    /**
     * Set when a field holding a non-zero value is tapped, so the next digit replaces the value
     * instead of appending to it.
     */
    private boolean bClearIfNotEmpty = false;
    /**
     * True while a filled, empty, ordered or category filter is active; search then narrows
     * aFilteredItems, and back returns to all items first.
     */
    private boolean bSelectedFilter = false;
    /**
     * Set by every search-text change, including the setText("") calls in turnOnFilter and the
     * close button; only the all-items button clears it.
     */
    private boolean bNormalFilter = false;
    private Button btnAllItems, btnFilledItems, btnEmptyItems, btnSelectedCategoryItems, btnOrdered;
    /**
     * Values passed to switchButtons to choose which of the five filter buttons is highlighted.
     */
    public static final int wbALLITEMS = 0;
    public static final int wbFILLEDITEMS = 1;
    public static final int wbEMPTYITEMS = 2;
    public static final int wbSELECTEDCATEGORY = 3;
    public static final int wbORDEREDITEMS = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);
        mContext = this;

        // getExtras() must be non-null here; the NEW flag decides below whether a record is
        // created or an existing RECORD_ID is opened.
        bNew = getIntent().getExtras().getBoolean("NEW");
        dbHandler = new DbHandler(mContext);
        listView = (ListView) findViewById(R.id.lvInventory);

        // Paired with unregisterReceiver in onDestroy; the receiver hides the warning text when
        // this action arrives.
        registerReceiver(broadcastReceiver, new IntentFilter("tableinventory.intent.action.ALERT"));
        ((Button) findViewById(R.id.n0)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All ten digit buttons route here, and insertNumber uses the button's label text
                // as the digit to add.
                insertNumber(v);
            }
        });
        ((Button) findViewById(R.id.n1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertNumber(v);
            }
        });
        ((Button) findViewById(R.id.n2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertNumber(v);
            }
        });
        ((Button) findViewById(R.id.n3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertNumber(v);
            }
        });
        ((Button) findViewById(R.id.n4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertNumber(v);
            }
        });
        ((Button) findViewById(R.id.n5)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertNumber(v);
            }
        });
        ((Button) findViewById(R.id.n6)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertNumber(v);
            }
        });
        ((Button) findViewById(R.id.n7)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertNumber(v);
            }
        });
        ((Button) findViewById(R.id.n8)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertNumber(v);
            }
        });
        ((Button) findViewById(R.id.n9)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertNumber(v);
            }
        });
        ((Button) findViewById(R.id.btnDel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected field scrolled out of view is not found, and the key is ignored as
                // in insertNumber.
                if (selectedID != -1 && findViewById(selectedID) != null) {
                    TextView tv = (TextView) findViewById(selectedID);
                    String newString = tv.getText().toString();
                    // "0" stays "0", a single digit becomes "0", and longer values lose their last
                    // digit; for example "125" becomes "12" and "7" becomes "0".
                    if (!newString.equals("0")) {
                        if (newString.length() > 1) {
                            newString = newString.substring(0, newString.length() - 1); // töröljük az utolsó karaktert
                        } else {
                            newString = "0";
                        }
                    }
                    // Runs even when the value is unchanged, so the row and the database are
                    // rewritten with the same string.
                    setAmount(tv, newString);
                }
            }
        });
        ((Button) findViewById(R.id.btnClearAll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the selected field to "0", which also stores it in both lists and in the
                // database through setAmount.
                if (selectedID != -1 && findViewById(selectedID) != null) {
                    TextView tv = (TextView) findViewById(selectedID);
                    setAmount(tv, "0");
                }
            }
        });
        ((Button) findViewById(R.id.btnInventoryOK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going through onBackPressed means that with a filter or search active, OK first
                // returns to all items instead of closing the screen.
                onBackPressed();
            }
        });

        edtFilter = (EditText) findViewById(R.id.edtProductFilter);
        edtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text change rebuilds the shown list from scratch, including the clearing
                // done by turnOnFilter and the close button.
                aInvetory.clear();
                // Row positions change with the search, so the selection is reset as the filter
                // buttons do.
                selectedID = -1;
                prevSelectedID = -1;
                // a regex-ben különleges karaktereket escape-eljük, a magánhangzókat ékezetes változataikkal is illesztjük
                String searchPattern = s.toString().toLowerCase().replaceAll("[^\\p{L}\\p{N}\\s]", "\\\\$0")
                        .replace("o", "[oóöő]").replace("a", "[aá]")
                        .replace("e", "[eé]").replace("i", "[ií]").replace("u", "[uúüű]");
                // matches() needs a whole-string match, hence the ".*" on both sides, and both
                // sides are lower-cased; for example "ablak" becomes "[aá]bl[aá]k" and also finds
                // "Ablák".
                if (!bSelectedFilter) {
                    for (int i = 0; i < aOriginalItems.size(); i++) {
                        if (aOriginalItems.get(i).get("productName").toLowerCase().matches(".*" + searchPattern + ".*")) {
                            aInvetory.add(aOriginalItems.get(i));
                        }
                    }
                } else {
                    for (int i = 0; i < aFilteredItems.size(); i++) {
                        if (aFilteredItems.get(i).get("productName").toLowerCase().matches(".*" + searchPattern + ".*")) {
                            aInvetory.add(aFilteredItems.get(i));
                        }
                    }
                }
                gAdapter.notifyDataSetChanged();
                // Marks a search as active, so back resets the list instead of leaving the screen.
                bNormalFilter = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edtFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; any other action returns false and is left to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        lytFilter = (LinearLayout) findViewById(R.id.lytFilter);
        // The filter panel starts collapsed. The starting top margin of 40 is lowered to 0 by the
        // receiver once it hides tvWarning, unless the panel is open by then.
        lytFilter.setVisibility(View.GONE);
        setListViewTopMargin(40);

        Calendar alarmTime = Calendar.getInstance();
        alarmTime.add(Calendar.SECOND, 10);
        new MyUtils().setAlarm(mContext, 1001, alarmTime.getTimeInMillis(), true, false);

        ((Button) findViewById(R.id.btnFilter)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The larger top margin leaves room for the expanded filter panel; the keyboard is
                // requested only if the search field actually takes focus.
                setListViewTopMargin(108);
                new MyUtils().expand(lytFilter);
                if (edtFilter.requestFocus()) {
                    new MyUtils().showHideKeyboard(mContext, edtFilter, 1);
                }
            }
        });

        btnCloseFilter = (Button) findViewById(R.id.btnCloseFilter);
        btnCloseFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which refills the list from the full list
                // or from aFilteredItems before the panel collapses.
                edtFilter.setText("");
                selectedID = -1;
                prevSelectedID = -1;
                hideKeyboard();
                new MyUtils().collapse(lytFilter);
                setListViewTopMargin(0);
            }
        });

        btnAllItems = (Button) findViewById(R.id.btnAllCategory);
        btnAllItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies every row back into the shown list and clears both filter flags, so back
                // will then leave the screen.
                turnOnFilter();
                aInvetory.clear();
                for (int i = 0; i < aOriginalItems.size(); i++) {
                    aInvetory.add(aOriginalItems.get(i));
                }
                gAdapter.notifyDataSetChanged();
                bSelectedFilter = false;
                bNormalFilter = false;
                switchButtons(wbALLITEMS);
            }
        });

        btnFilledItems = (Button) findViewById(R.id.btnFilledCategory);
        btnFilledItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps rows whose amount string is not "0". The result is stored as
                // aFilteredItems so that a later search narrows only these rows.
                turnOnFilter();
                aInvetory.clear();
                for (int i = 0; i < aOriginalItems.size(); i++) {
                    if (!aOriginalItems.get(i).get("amount").equals("0")) {
                        aInvetory.add(aOriginalItems.get(i));
                    }
                }
                if (aFilteredItems != null) {
                    aFilteredItems.clear();
                }
                aFilteredItems = new ArrayList<>(aInvetory);
                gAdapter.notifyDataSetChanged();
                bSelectedFilter = true;
                switchButtons(wbFILLEDITEMS);
            }
        });

        btnEmptyItems = (Button) findViewById(R.id.btnEmptyCategory);
        btnEmptyItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps only rows whose stored amount is exactly the string "0", the value new
                // rows read as and the one clearing sets.
                turnOnFilter();
                aInvetory.clear();
                for (int i = 0; i < aOriginalItems.size(); i++) {
                    if (aOriginalItems.get(i).get("amount").equals("0")) {
                        aInvetory.add(aOriginalItems.get(i));
                    }
                }
                if (aFilteredItems != null) {
                    aFilteredItems.clear();
                }
                aFilteredItems = new ArrayList<>(aInvetory);
                gAdapter.notifyDataSetChanged();
                bSelectedFilter = true;
                switchButtons(wbEMPTYITEMS);
            }
        });

        btnSelectedCategoryItems = (Button) findViewById(R.id.btnSelectCategory);
        btnSelectedCategoryItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is highlighted before a category is chosen; the list itself changes
                // only when the picker returns RESULT_OK to onActivityResult with request code
                // 100.
                turnOnFilter();
                switchButtons(wbSELECTEDCATEGORY);
                Intent i = new Intent(mContext, Activity_ListAllRecords.class);
                i.putExtra("MODE", 100);
                startActivityForResult(i, 100);
            }
        });

        btnOrdered = (Button) findViewById(R.id.btnOrdered);
        btnOrdered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnOnFilter();
                aInvetory.clear();
                for (int i = 0; i < aOriginalItems.size(); i++) {
                    // orderedAmount comes from IFNULL(..., 0) in the load query, so products never
                    // ordered in this inventory read "0" and are left out.
                    if (!aOriginalItems.get(i).get("orderedAmount").equals("0")) {
                        aInvetory.add(aOriginalItems.get(i));
                    }
                }
                if (aFilteredItems != null) {
                    aFilteredItems.clear();
                }
                aFilteredItems = new ArrayList<>(aInvetory);
                gAdapter.notifyDataSetChanged();
                bSelectedFilter = true;
                switchButtons(wbORDEREDITEMS);

            }
        });

        // ha új a lista, felvesszük az adatbázisba
        if (bNew) {
            // The new inventory row gets the current date and the shop id, and the id returned by
            // insertRecord becomes this screen's inventory id.
            ContentValues cv = new ContentValues();
            cv.put("date", new MyUtils().getCurrentDateTime(true));
            cv.put("shopID", getIntent().getExtras().getString("SHOP_ID"));
            sInvetoryID = String.valueOf(dbHandler.insertRecord("inventory", cv));

            // copy all non-deleted products into the new inventory
            String query = "INSERT INTO inventoryDatas (inventoryID, productID)" +
                    " SELECT " + sInvetoryID + ", productID" +
                    " FROM products" +
                    " LEFT OUTER JOIN categories ON (products.categoryID = categories.categoryID)" +
                    " WHERE products.deleted = 0 ORDER BY categories.sequence, products.sequence";
            dbHandler.rawSQLQuery(query);
        } else {
            sInvetoryID = getIntent().getExtras().getString("RECORD_ID");
        }

        // az adatokat betöltjük
        String query = "SELECT " +
                "  idataID," +
                "  inventoryDatas.productID," +
                "  productName," +
                "  type," +
                "  picture," +
                "  products.categoryID," +
                "  categoryName," +
                "  categoryColor," +
                "  productSize," +
                "  amount," +
                "  IFNULL(orderDatas.orderedAmount, 0) as orderedAmount " +
                "FROM " +
                "  inventoryDatas " +
                "  LEFT OUTEr JOIN products ON (inventoryDatas.productID = products.productID) " +
                "  LEFT OUTER JOIN categories ON (products.categoryID = categories.categoryID) " +
                "  LEFT OUTER JOIN productSizes ON (products.sizeID = productSizes.sizeID) " +
                "  LEFT OUTER JOIN (SELECT productID, SUM(amount) as orderedAmount FROM orderDatas LEFT OUTER JOIN productDatas ON (orderDatas.pdataID = productDatas.pdataID) WHERE inventoryID = " + sInvetoryID + " GROUP BY productID) as orderDatas ON (orderDatas.productID = products.productID) " +
                "WHERE inventoryID = " + sInvetoryID;
        aInvetory = dbHandler.selectRecords(query);
        // A separate list holding the same Map objects, so a put on a row's Map is seen through
        // both lists; only which rows each list holds differs.
        aOriginalItems = new ArrayList<>(aInvetory);


        gAdapter = new generalAdapter();
        listView.setAdapter(gAdapter);
        // Starts with the all-items button highlighted, matching the unfiltered list just loaded.
        switchButtons(wbALLITEMS);
    }

    /**
     * Resets all five filter buttons to their normal look, then highlights only the one for
     * activeButton.
     */
    private void switchButtons(int activeButton) {
        btnAllItems.setBackgroundResource(R.drawable.items_green_shape);
        btnAllItems.setTextColor(Color.BLACK);
        btnAllItems.setTypeface(null, Typeface.NORMAL);

        btnFilledItems.setBackgroundResource(R.drawable.items_blue_shape);
        btnFilledItems.setTextColor(Color.BLACK);
        btnFilledItems.setTypeface(null, Typeface.NORMAL);

        btnEmptyItems.setBackgroundResource(R.drawable.items_yellow_shape);
        btnEmptyItems.setTextColor(Color.BLACK);
        btnEmptyItems.setTypeface(null, Typeface.NORMAL);

        btnSelectedCategoryItems.setBackgroundResource(R.drawable.items_red_shape);
        btnSelectedCategoryItems.setTextColor(Color.BLACK);
        btnSelectedCategoryItems.setTypeface(null, Typeface.NORMAL);

        btnOrdered.setBackgroundResource(R.drawable.items_magenta_shape);
        btnOrdered.setTextColor(Color.BLACK);
        btnOrdered.setTypeface(null, Typeface.NORMAL);

        // Any value outside the five constants leaves every button in its normal look.
        switch (activeButton) {
            case wbALLITEMS: {
                btnAllItems.setBackgroundResource(R.drawable.items_green_pressed_shape);
                btnAllItems.setTextColor(Color.WHITE);
                btnAllItems.setTypeface(null, Typeface.BOLD);
                break;
            }
            case wbFILLEDITEMS: {
                btnFilledItems.setBackgroundResource(R.drawable.items_blue_pressed_shape);
                btnFilledItems.setTextColor(Color.WHITE);
                btnFilledItems.setTypeface(null, Typeface.BOLD);
                break;
            }
            case wbEMPTYITEMS: {
                btnEmptyItems.setBackgroundResource(R.drawable.items_yellow_pressed_shape);
                btnEmptyItems.setTextColor(Color.WHITE);
                btnEmptyItems.setTypeface(null, Typeface.BOLD);
                break;
            }
            case wbSELECTEDCATEGORY: {
                btnSelectedCategoryItems.setBackgroundResource(R.drawable.items_red_pressed_shape);
                btnSelectedCategoryItems.setTextColor(Color.WHITE);
                btnSelectedCategoryItems.setTypeface(null, Typeface.BOLD);
                break;
            }
            case wbORDEREDITEMS: {
                btnOrdered.setBackgroundResource(R.drawable.items_magenta_pressed_shape);
                btnOrdered.setTextColor(Color.WHITE);
                btnOrdered.setTypeface(null, Typeface.BOLD);
                break;
            }
        }
    }

    /**
     * Prepares for a button filter. Clearing the search text fires onTextChanged, which rebuilds
     * aInvetory and sets bNormalFilter; the selection is dropped because row positions are about
     * to change.
     */
    private void turnOnFilter() {
        edtFilter.setText("");
        selectedID = -1;
        prevSelectedID = -1;
        hideKeyboard();
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On this action tvWarning is hidden; the top margin returns to 0 only while the
            // filter panel is collapsed, so an open panel keeps its margin.
            if (intent.getAction().equals("tableinventory.intent.action.ALERT")) {
                ((TextView) findViewById(R.id.tvWarning)).setVisibility(View.GONE);
                if (lytFilter.getVisibility() == View.GONE)
                    setListViewTopMargin(0);
            }
        }
    };

    private void setListViewTopMargin(int iTopMargin) {
        // Fresh layout parameters replace the list's previous ones on every call; the top margin
        // follows the argument and the bottom margin is always 100, both passed through
        // rightMeasure.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, new MyUtils().rightMeasure(this, iTopMargin), 0, new MyUtils().rightMeasure(this, 100));
        listView.setLayoutParams(lp);
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row does not repeat its
     * findViewById lookups.
     */
    private class recHolder {
        public ImageView imgProductImage;
        public TextView tvProductName;
        public TextView tvProductType;
        public TextView tvProductSize;
        public TextView tvProductCategory;
        public TextView tvProductAmount;
        public TextView tvOrderedAmount;
    }

    /**
     * Reads aInvetory directly by position; getItem and getItemId return null and 0, so no row
     * data is available through them.
     */
    private class generalAdapter extends BaseAdapter {
        /**
         * Shared across getView calls, but each call reassigns it before use, either to a new
         * holder or to the recycled row's tag.
         */
        private recHolder holder = null;

        @Override
        public int getCount() {
            return aInvetory.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.listitem_inventory, parent, false);
                holder = new recHolder();
                holder.imgProductImage = (ImageView) v.findViewById(R.id.imgProductImage);
                holder.tvProductName = (TextView) v.findViewById(R.id.tvProductName);
                holder.tvProductType = (TextView) v.findViewById(R.id.tvProductType);
                holder.tvProductSize = (TextView) v.findViewById(R.id.tvProductSize);
                holder.tvProductCategory = (TextView) v.findViewById(R.id.tvProductCategory);
                holder.tvProductAmount = (TextView) v.findViewById(R.id.tvProductAmount);
                holder.tvOrderedAmount = (TextView) v.findViewById(R.id.tvOrderedAmount);
                v.setTag(holder);
            } else {
                holder = (recHolder) v.getTag();
            }

            File imgFile = new File(Environment.getExternalStorageDirectory(), aInvetory.get(position).get("picture"));
            holder.imgProductImage.setImageBitmap(new MyUtils().getBitmapFromFilePath(aInvetory.get(position).get("picture")));
            // The listener is replaced on every bind, so it captures the row's current position
            // and opens the large picture for that product.
            holder.imgProductImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    Intent i = new Intent(mContext, Activity_ShowBigPicture.class);
                    i.putExtra("PRODUCTID", aInvetory.get(position).get("productID"));
                    startActivity(i);
                }
            });

            holder.tvProductName.setText("  " + aInvetory.get(position).get("productName"));
            // A type of "0" shows "Tábla" on light blue; any other value shows "Matrica" on red.
            holder.tvProductType.setText(aInvetory.get(position).get("type").equals("0") ? "Tábla" : "Matrica");
            holder.tvProductType.setBackgroundColor(aInvetory.get(position).get("type").equals("0") ? getResources().getColor(R.color.lightblue) : getResources().getColor(R.color.red));
            holder.tvProductSize.setText(aInvetory.get(position).get("productSize"));
            holder.tvProductCategory.setText(aInvetory.get(position).get("categoryName"));
            // Category colour is stored as an int string; rows without a category get no
            // background, so a recycled view does not keep another row's colour.
            if (aInvetory.get(position).get("categoryColor") != null) {
                holder.tvProductCategory.setBackgroundColor(Integer.parseInt(aInvetory.get(position).get("categoryColor")));
            } else {
                holder.tvProductCategory.setBackgroundColor(Color.TRANSPARENT);
            }
            holder.tvProductAmount.setText(aInvetory.get(position).get("amount"));
            // The amount view's id is set to the row position; selectedID, findViewById and
            // setAmount rely on this to find the field and its row.
            holder.tvProductAmount.setId(position);
            // Recycled views are re-highlighted on every bind, so a selected row scrolled back
            // into view still shows as selected.
            if (position == selectedID) {
                holder.tvProductAmount.setBackgroundResource(R.drawable.selected_basicedittext_shape);
            } else {
                holder.tvProductAmount.setBackgroundResource(R.drawable.basicedittext_shape);
            }

            holder.tvProductAmount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prevSelectedID = selectedID;
                    selectedID = v.getId();
                    // Tapping a field showing "12" and then pressing 5 gives "5", not "125";
                    // tapping a field showing "0" leaves the flag off, since a zero is replaced
                    // anyway.
                    bClearIfNotEmpty = !((TextView) findViewById(selectedID)).getText().toString().equals("0");
                    v.setBackgroundResource(R.drawable.selected_basicedittext_shape);
                    hideKeyboard();
                    // The previous field is unhighlighted only if its view still exists; otherwise
                    // the check on the next bind draws it with the normal background.
                    if (prevSelectedID > -1 && findViewById(prevSelectedID) != null) {
                        ((TextView) findViewById(prevSelectedID)).setBackgroundResource(R.drawable.basicedittext_shape);
                    }
                }
            });

            // Shows "Rendel" when nothing is ordered, otherwise the summed ordered amount.
            holder.tvOrderedAmount.setText(aInvetory.get(position).get("orderedAmount").equals("0") ? "Rendel" : aInvetory.get(position).get("orderedAmount"));
            // The 10000 offset keeps ordered-amount ids apart from amount-field ids while
            // positions stay below 10000.
            holder.tvOrderedAmount.setId(position + 10000);

            holder.tvOrderedAmount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is recovered from the view id, less the 10000 offset.
                    int clickedPosition = v.getId() - 10000;
                    new MyUtils().showHideKeyboard(mContext, edtFilter, 0);
                    // ellenőrizzük, hogy rendelhető-e még a termék
                    String query = "SELECT * FROM productDatas WHERE productID = " + aInvetory.get(clickedPosition).get("productID");
                    ArrayList<Map<String, String>> aProducts = dbHandler.selectRecords(query);
                    // ha nem lehet rendelni, kiírjuk az ablakban

                    if (aProducts.size() == 0) {
                        // The dialog only informs the user and has a single close button, so no
                        // order screen is opened.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("")
                                .setMessage("A termék már nem felel meg a hatályos szabványoknak, így itt nem rendelhető. De van belőle raktáron, ha mégis ezt szeretné megrendelni.")
                                .setPositiveButton("Bezár", null);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {
                        // Request code 800 brings back SUM_ORDERED_AMOUNT, which onActivityResult
                        // stores into the row at POSITION.
                        Intent i = new Intent(mContext, Activity_Product_Order.class);
                        i.putExtra("PRODUCTID", aInvetory.get(clickedPosition).get("productID"));
                        i.putExtra("INVENTORYID", sInvetoryID);
                        // The order screen is told whether this is the first order for the
                        // product: this inventory has no orderDatas rows for it yet.
                        i.putExtra("NEW", DatabaseUtils.queryNumEntries(dbHandler.getReadableDatabase(), "orderDatas",
                                "inventoryID = ? AND pdataID IN (SELECT pdataID FROM productDatas WHERE productID = ?)",
                                new String[]{sInvetoryID, aInvetory.get(clickedPosition).get("productID")}) == 0);
                        i.putExtra("POSITION", clickedPosition);
                        startActivityForResult(i, 800);
                    }
                }
            });
            return v;
        }
    }

    /**
     * Adds the pressed digit to the selected field. A field showing "0" goes to "4" when 4 is
     * pressed, and then to "42" when 2 is pressed. A field that is not on screen is ignored.
     */
    private void insertNumber(View v) {
        if (selectedID != -1) {
            TextView tv = (TextView) findViewById(selectedID);
            if (tv != null) {

                String newString;
                // ha 0 volt, vagy most jelölték ki, akkor cseréljük
                if (tv.getText().toString().equals("0") || bClearIfNotEmpty) {
                    newString = ((Button) v).getText().toString();
                    // Only the first digit after a selection replaces the value; later digits
                    // append.
                    bClearIfNotEmpty = false;
                } else {
                    // egyébként hozzáfűzzük a számhoz
                    newString = ((TextView) findViewById(selectedID)).getText().toString() + ((Button) v).getText().toString();
                }

                setAmount(tv, newString);
            }
        }
    }

    /**
     * selectedID must be a valid index into aInvetory. The new string is stored in the shown row,
     * in the matching row of the full list and in inventoryDatas by idataID.
     */
    private void setAmount(TextView tv, String newString) {
        aInvetory.get(selectedID).put("amount", newString);

        // a lista másolatában is keressük meg az aktuális sort
        int i = 0;
        // The loop has no bound, so it relies on every shown row being present in aOriginalItems,
        // which holds because every filter builds aInvetory from that list.
        while (!aOriginalItems.get(i).get("idataID").equals(aInvetory.get(selectedID).get("idataID"))) {
            i++;
        }
        aOriginalItems.get(i).put("amount", newString);

        tv.setText(newString);
        ContentValues cv = new ContentValues();
        cv.put("amount", newString);
        // Stored as the string as typed, so the filled and empty filters compare exactly this text
        // against "0".
        dbHandler.updateRecord("inventoryDatas", cv, aInvetory.get(selectedID).get("idataID"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ***** CATEGORY LIST *****
        if (data != null && requestCode == 100 && resultCode == RESULT_OK) {

            // a visszaküldött kategóriaID-re szűrünk
            aInvetory.clear();
            for (int i = 0; i < aOriginalItems.size(); i++) {
                // Rows are matched by string equality of categoryID against the RECORD_ID returned
                // by the picker, which uses request code 100.
                if (aOriginalItems.get(i).get("categoryID").equals(data.getExtras().getString("RECORD_ID"))) {
                    aInvetory.add(aOriginalItems.get(i));
                }
            }

            if (aFilteredItems != null) {
                aFilteredItems.clear();
            }
            // Stored as the search base, like the other button filters, so a following search
            // narrows only this category.
            aFilteredItems = new ArrayList<>(aInvetory);
            bSelectedFilter = true;

            gAdapter.notifyDataSetChanged();
            // Scrolls back to the top, since the old scroll position has no meaning in the new
            // list.
            listView.setSelection(0);
        }

        // ***** CALL PRODUCT ORDER *****
        if (data != null && requestCode == 800 && resultCode == RESULT_OK) {
            // POSITION is an index into the shown list; the row Map is shared with aOriginalItems,
            // so this also updates the full list.
            aInvetory.get(data.getExtras().getInt("POSITION")).put("orderedAmount", data.getExtras().getString("SUM_ORDERED_AMOUNT"));
            gAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onBackPressed() {
        // With a filter or search active, back acts as the all-items button, which clears the
        // search and both flags, so the next back leaves the screen.
        if (bSelectedFilter || bNormalFilter) {
            btnAllItems.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(broadcastReceiver);
    }

    private void hideKeyboard() {
        // Mode 0 on the search field is the call the filter code uses to close the keyboard.
        new MyUtils().showHideKeyboard(mContext, edtFilter, 0);
    }
}
