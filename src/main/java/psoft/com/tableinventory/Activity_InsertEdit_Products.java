/*
 * Collects a product's name, category, size, type, picture and set of colors in a form, and writes
 * them to the products and productDatas tables, either as a new row or as an update of an existing
 * one. onCreate builds the form and fills its lists from the database; in edit mode it also loads
 * the stored record into the widgets. Selections are held in view tags, and the save handler reads
 * them back from there. The add/edit icons and the picture button start other activities, and
 * their results come back through onActivityResult, which refreshes the lists or the picture. Two
 * inner adapters render the category and size lists from the activity's fields.
 */
package psoft.com.tableinventory;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class Activity_InsertEdit_Products extends AppCompatActivity {

    /**
     * Category rows (categoryID, categoryName) shown by the category spinner. The adapter reads
     * this field directly, so a list assigned here later is picked up after notifyDataSetChanged.
     */
    private ArrayList<Map<String, String>> aCategoryRecords;
    /**
     * Size rows (sizeID, productSize) shown by the size spinner, replaced the same way after a
     * size is added or edited.
     */
    private ArrayList<Map<String, String>> aSizeRecords;
    /**
     * Its tag holds the chosen picture path relative to the external storage directory; a null tag
     * blocks saving.
     */
    private Button btnLoadPicture;
    private DbHandler dbHandler;
    /**
     * The activity itself, used as the Context for intents, views and the database handler.
     */
    private Activity_InsertEdit_Products mContext;
    /**
     * Besides the name text, its tag carries the product's record ID: set from the RECORD_ID extra
     * in edit mode and from the insert result for a new product.
     */
    private EditText edtProductName;
    private MySpinnerAdapter dataAdapter;
    private MySizeAdapter sizeAdapter;
    /**
     * Its tag holds the digit taken from the checked button's entry name, e.g. 0 for the button
     * named "type0".
     */
    private RadioGroup rgType;
    /**
     * Its tag holds the categoryID of the selected row, set by its item listener.
     */
    private Spinner spCategoryName;
    /**
     * Its tag holds the sizeID of the selected row, set by its item listener.
     */
    private Spinner spProductSize;

    /**
     * True when creating a product, false when editing the one named by the RECORD_ID extra.
     */
    private boolean bNew;

    /**
     * Non-deleted color rows; the index of each row is also the view ID of its toggle button, so
     * findViewById(i) maps back to aColors.get(i).
     */
    private ArrayList<Map<String, String>> aColors;


    /**
     * Builds the whole form, and the order matters: category rows must be loaded before the
     * category adapter is built, and every color button must exist with its listener before edit
     * mode restores the stored colors by clicking them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_edit_products);
        mContext = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The launching intent must carry extras with the NEW flag.
        bNew = getIntent().getExtras().getBoolean("NEW");

        // Full width but only as tall as the content, so the form sits like a dialog.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        if(bNew) {
            // For a new product the keyboard opens at once, ready for the name.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        dbHandler = new DbHandler(mContext);

        edtProductName = (EditText) findViewById(R.id.edtProductName);

        rgType = (RadioGroup) findViewById(R.id.rgType);
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Entry names follow "type" plus one digit, so the character at index 4 is the
                // type value: "type2" gives substring(4,5) = "2", parsed to 2. Only that single
                // digit is read.
                int iCheckedValue = Integer.parseInt(getResources().getResourceEntryName(checkedId).substring(4,5));
                rgType.setTag(iCheckedValue);
            }
        });

        // Must run before the adapter is created, because the adapter reads aCategoryRecords.
        getRecords();

        spCategoryName = (Spinner) findViewById(R.id.spCategoryName);
        dataAdapter = new MySpinnerAdapter(this,android.R.layout.simple_spinner_item,aCategoryRecords);
        spCategoryName.setAdapter(dataAdapter);
        spCategoryName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The category ID is kept in the tag so the save and edit handlers can read it
                // without mapping the position again.
                spCategoryName.setTag(aCategoryRecords.get(i).get("categoryID"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The same query runs again in onActivityResult for request code 300.
        aSizeRecords = dbHandler.selectRecords("SELECT sizeID, productSize FROM productSizes WHERE deleted = 0");
        spProductSize = (Spinner) findViewById(R.id.spProductSize);
        sizeAdapter = new MySizeAdapter(this,android.R.layout.simple_spinner_item,aSizeRecords);
        spProductSize.setAdapter(sizeAdapter);
        spProductSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spProductSize.setTag(aSizeRecords.get(i).get("sizeID"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ((ImageView) findViewById(R.id.imgAddCategory)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 100 marks category results; onActivityResult reloads the categories
                // when it sees it.
                Intent iAdd = new Intent(mContext,Activity_InsertEdit_Categories.class);
                iAdd.putExtra("NEW",true);
                startActivityForResult(iAdd,100);
            }
        });

        ((ImageView)  findViewById(R.id.imgEditCategory)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iEdit = new Intent(mContext,Activity_InsertEdit_Categories.class);
                iEdit.putExtra("NEW",false);
                // Passes the ID of the currently selected category, read from the spinner's tag.
                iEdit.putExtra("RECORD_ID",spCategoryName.getTag().toString());
                startActivityForResult(iEdit,100);
            }
        });

        ((ImageView) findViewById(R.id.imgAddProductSize)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 300 marks size results, which trigger a size reload.
                Intent iAdd = new Intent(mContext,Activity_InsertEdit_Sizes.class);
                iAdd.putExtra("NEW",true);
                startActivityForResult(iAdd,300);
            }
        });

        ((ImageView)  findViewById(R.id.imgEditProductSize)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent iEdit = new Intent(mContext,Activity_InsertEdit_Sizes.class);
                iEdit.putExtra("NEW",false);
                iEdit.putExtra("RECORD_ID",spProductSize.getTag().toString());
                startActivityForResult(iEdit,300);
            }
        });

        // Kép betöltése gomb
        btnLoadPicture = (Button) findViewById(R.id.btnLoadPicture);
        btnLoadPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 200 marks the picture picker, whose result carries PICTUREPATH.
                Intent iLoadPicture = new Intent(mContext,Activity_DisplayPictures.class);
                startActivityForResult(iLoadPicture, 200);
            }
        });


        // Színek betöltése
        aColors = dbHandler.selectRecords("SELECT * FROM colors WHERE deleted = 0");

        LinearLayout lytColors = (LinearLayout) findViewById(R.id.lytColors);
        LinearLayout lytColorRow = null;
        // Places three colors per row and starts a new row when i % 3 == 0. With 7 colors, rows
        // start at i = 0, 3 and 6, giving rows of 3, 3 and 1 cells.
        for( int i = 0; i < aColors.size(); i++) {
            if(i % 3 == 0) {
                // Ha az első oszlopban vagyunk, akkor adjunk hozzá egy  vízszintes lineárislayout -ot
                lytColorRow = new LinearLayout(mContext);
                LinearLayout.LayoutParams paramsColorRow = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lytColorRow.setOrientation(LinearLayout.HORIZONTAL);
                lytColorRow.setLayoutParams(paramsColorRow);
                // A weight sum of 3 makes each weight-1 cell a third of the row, even in a short
                // last row.
                lytColorRow.setWeightSum(3.0f);
                // Függőleges térköz a sorok között
                lytColorRow.setPadding(0,new MyUtils().rightMeasure(mContext,3),0,new MyUtils().rightMeasure(mContext,3));
                // Majd a sor hozzáadása a "lytColors" -hoz
                lytColors.addView(lytColorRow);
            }

            // Hozzunk létre egy új lineáris layout-ot
            LinearLayout lytColorInput = new LinearLayout(mContext);
            // Each cell has weight 1; inside it the button takes 0.3 and the name 0.7 of the
            // width, against a weight sum of 1.
            LinearLayout.LayoutParams paramsColorInput = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
            lytColorInput.setLayoutParams(paramsColorInput);
            lytColorInput.setOrientation(LinearLayout.HORIZONTAL);
            lytColorInput.setGravity(Gravity.CENTER_VERTICAL);
            lytColorInput.setWeightSum(1.0f);
            // Majd itt adjuk hozzá a lineáris layout- ot az előző layout-hoz
            lytColorRow.addView(lytColorInput);

            // Adjon hozzá egy új gombot
            Button btnColorToset = new Button(mContext);
            LinearLayout.LayoutParams paramsBtnColor = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,0.3f);
            btnColorToset.setLayoutParams(paramsBtnColor);
            // Shape Drawable a gradiens beállításához
            GradientDrawable myGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int [] {
                    Integer.parseInt(aColors.get(i).get("colorValue")), Integer.parseInt(aColors.get(i).get("colorValue")), });
            myGradientDrawable.setShape(GradientDrawable.RECTANGLE);
            myGradientDrawable.setCornerRadius(7);
            myGradientDrawable.setStroke(2,Color.BLACK);
            btnColorToset.setBackground(myGradientDrawable);
            // The ID is the loop index, so the save and edit code can find the button with
            // findViewById(i) and pair it with aColors.get(i). The tag holds the colorID that gets
            // written to productDatas.
            btnColorToset.setId(i);
            btnColorToset.setTag(Integer.parseInt(aColors.get(i).get("colorID")));
            btnColorToset.setTextSize(18.0f);
            // Adjonia a hozzáadott gombhoz kattintási eseményt
            btnColorToset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button btnCliked = (Button) view;
                    // The view ID is the color's index, used here to read its colorValue.
                    int i = view.getId();

                    // The button text is the selection flag: "X" means chosen, empty means not.
                    // The X is drawn in the complement of the fill color so it stays readable.
                    if(btnCliked.getText().toString().equals("")) {
                        btnCliked.setTextColor(new MyUtils().complementaryColor(Integer.parseInt(aColors.get(i).get("colorValue"))));
                        btnCliked.setText("X");
                    }else{
                        btnCliked.setText("");
                    }
                }
            });
            lytColorInput.addView(btnColorToset);

            // Adjon hozzá egy szöveges nézetet az előzőhöz
            TextView tvColorName = new TextView((mContext));
            LinearLayout.LayoutParams paramsTvColorName = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,0.7f);
            tvColorName.setLayoutParams(paramsTvColorName);
            tvColorName.setGravity(Gravity.CENTER_HORIZONTAL);
            tvColorName.setText(aColors.get(i).get("colorName"));
            lytColorInput.addView(tvColorName);

        } // --- for vége színek




        ((Button) findViewById(R.id.btnCancelProduct)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });





        // Kattintási esemény a Gomb SAVE-nek
        ((Button) findViewById(R.id.btnSaveProduct)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each failing check overwrites sMessage, so only the last failure in this order
                // is reported. For example, a missing name and a missing size show only the size
                // message.
                String sMessage = "";
                // Ellenőrzés, ha a beviteli mezők üresek
                if( edtProductName.getText().toString().equals("") ) {
                    sMessage = "Nem írtad be a termék nevét!";
                }
                if(spCategoryName.getTag() == null) {
                    sMessage = "Nem választottál kategóriát!";
                }
                if(rgType.getTag() == null) {
                    sMessage = "Nem választottál típust!";
                }
                if(btnLoadPicture.getTag() == null) {
                    sMessage = "Nem választottál képet!";
                }
                if(spProductSize.getTag() == null) {
                    sMessage = "A termék méretét meg kell adni!";
                }

                if(sMessage.equals("")) {

                    // ContentValues objektum, amelynek adatait beszúrjuk
                    // az adatbázis-táblába.
                    ContentValues cValues = new ContentValues();

                    cValues.put("productName",edtProductName.getText().toString());
                    cValues.put("categoryID",spCategoryName.getTag().toString());
                    cValues.put("picture",btnLoadPicture.getTag().toString());
                    // The type tag is stored as an int, while the other IDs go in as strings.
                    cValues.put("type",Integer.parseInt(rgType.getTag().toString()));
                    cValues.put("sizeID",spProductSize.getTag().toString());


                    if(bNew) {
                        // Biztosítsa, hogy a rekord a kategória végére kerüljön.
                        String sMaxSQL = "SELECT max(sequence) as max FROM products WHERE categoryID = " + spCategoryName.getTag().toString();
                        ArrayList<Map<String, String>> aMax = dbHandler.selectRecords(sMaxSQL);
                        // Places a new product after the others in its category: a max sequence of
                        // 4 gives 5. With no products in the category, max is null and the
                        // sequence starts at 0.
                        cValues.put("sequence", String.valueOf((aMax.get(0).get("max") != null ? Integer.parseInt(aMax.get(0).get("max")) + 1 : 0)));

                        // Adatok beillesztése az adatbázisba.
                        edtProductName.setTag(dbHandler.insertRecord("products",cValues));

                        // Keresse meg a ellenőrzött gombokat, és adja hozzá a termékadatokat a megfelelő táblához.
                        for(int i = 0; i < aColors.size(); i++) {
                            Button btnChecked = (Button) findViewById(i);

                            if(btnChecked.getText().toString().equals("X")) {
                                ContentValues cValuesDetails = new ContentValues();

                                cValuesDetails.put("productID",edtProductName.getTag().toString());
                                cValuesDetails.put("colorID",btnChecked.getTag().toString());

                                dbHandler.insertRecord("productDatas",cValuesDetails);
                            }
                        }

                    }else{
                        // Adatok frissítése az adatbázisban.
                        dbHandler.updateRecord("products",cValues,edtProductName.getTag().toString());

                        // Ellenőrizze, hogy a termék adatait hozzáadtuk-e már egy rendeléshez.
                        // Ebben az esetben a productDatas rekordjai nem törölhetők,
                        // csak beállítjuk a "deleted" jelzőt a productDatas
                        // táblájában. Ha nincs ilyen rekord, akkor töröljük.
                        ArrayList<Map<String,String>> aDetails = dbHandler.selectRecords("SELECT pdataID FROM orderDatas WHERE pdataID IN (SELECT pdataID FROM productDatas WHERE productID = "+edtProductName.getTag().toString()+")");
                        if( aDetails.size() > 0 ) {
                            String sDeletedProduct = "UPDATE productDatas SET deleted = 1 WHERE productID = "+edtProductName.getTag().toString();
                            dbHandler.rawSQLQuery(sDeletedProduct);
                        }else{
                            dbHandler.deleteRecords("productDatas","productID",edtProductName.getTag().toString());
                        }

                        // Whichever way the old rows were removed, every currently checked color
                        // is inserted as a new row. Soft-deleted rows stay behind for existing
                        // orders, while the current set is written fresh.
                        for( int i = 0; i <  aColors.size(); i++) {
                            Button btnChecked = (Button) findViewById(i);

                            if(btnChecked.getText().toString().equals("X")) {
                                ContentValues cValuesDetails = new ContentValues();

                                cValuesDetails.put("productID",edtProductName.getTag().toString());
                                cValuesDetails.put("colorID",btnChecked.getTag().toString());

                                dbHandler.insertRecord("productDatas",cValuesDetails);
                            }
                        }

                    } // --- if( bNew )

                    // Az aktuális rekord azonosítójának beállítása
                    // az Intent és terjessze a Caller számára.
                    Intent intentResult = new Intent();
                    // The caller receives the product's ID for both new and edited products.
                    intentResult.putExtra("RECORD_ID",edtProductName.getTag().toString());
                    setResult(Activity.RESULT_OK,intentResult);
                    finish();

                }else{
                    // On a failed check the message is shown through MyUtils.WriteError and the
                    // form stays open.
                    new MyUtils().WriteError(mContext,sMessage,"");
                }

            }
        });





        //Miatt bNew, konfigurálja bizonyos beállítások az űrlap felhasználói felületén.
        if(bNew) {
            mContext.getSupportActionBar().setTitle("Új termék");

            // Preselects the category passed in CATEGORY_ID; if no row matches, the selection is
            // left unchanged.
            for(int i = 0; i < aCategoryRecords.size(); i++) {
                if(aCategoryRecords.get(i).get("categoryID").equals(getIntent().getExtras().getString("CATEGORY_ID"))) {
                    spCategoryName.setSelection(i);
                }
            }

            // Checking type0 fires the radio listener, so rgType's tag becomes 0 and the type
            // check passes without user action.
            rgType.check(R.id.type0);

        } else {
            mContext.getSupportActionBar().setTitle("Termékek szerkesztése");

            String sProductID = getIntent().getExtras().getString("RECORD_ID");

            // Keresse meg a jelenlegi termék rekordot az adatbázisban.
            ArrayList<Map<String, String>> aRecord = dbHandler.selectRecordDetails("products", sProductID);

            // Tölse fel az adatbeviteli mezőket a rekord értékeivel.
            edtProductName.setText(aRecord.get(0).get("productName"));
            edtProductName.setTag(sProductID);

            // Selecting the matching position lets the item listener set the spinner's tag to the
            // stored categoryID.
            for(int i = 0; i < aCategoryRecords.size(); i++) {
                if(aCategoryRecords.get(i).get("categoryID").equals(aRecord.get(0).get("categoryID"))) {
                    spCategoryName.setSelection(i);
                }
            }

            for(int i = 0; i < aSizeRecords.size(); i++) {
                if(aSizeRecords.get(i).get("sizeID").equals(aRecord.get(0).get("sizeID"))) {
                    spProductSize.setSelection(i);
                }
            }

            // Rebuilds the entry name from the stored type, the reverse of the listener's parsing:
            // type 1 becomes "type1" and its resource ID. Checking that button fires the listener,
            // which sets the tag.
            int iResID = getResources().getIdentifier("type" + aRecord.get(0).get("type"), "id", getPackageName());
            rgType.check(iResID);

            btnLoadPicture.setTag(aRecord.get(0).get("picture"));
            // The stored path is relative, so it is joined to the external storage directory for
            // display. The tag stays relative, so saving writes back the same form.
            File imgFile = new File(Environment.getExternalStorageDirectory(), btnLoadPicture.getTag().toString());
            ImageView myImage = (ImageView) findViewById(R.id.imgProductPicture);
            myImage.setImageBitmap(new MyUtils().resizeBitmap(imgFile.toString(),200));

            // A színes ellenőrző gombok kezelése
            ArrayList<Map<String,String>> aProductDatas = dbHandler.selectRecords("SELECT * FROM productDatas WHERE productID = " + sProductID + " AND deleted = 0");
            // For each color button, searches the product's non-deleted productDatas rows in a
            // line; j < size means a match broke the loop. performClick runs the toggle listener,
            // marking "X" exactly as a user tap would.
            for(int i = 0; i < aColors.size(); i++) {
                Button btnCheckColor = (Button) findViewById(i);
                int j = 0;
                for( j= 0; j < aProductDatas.size(); j++) {
                    if(aProductDatas.get(j).get("colorID").equals(btnCheckColor.getTag().toString())) {
                        break;
                    }
                }
                if(j < aProductDatas.size()) {
                    btnCheckColor.performClick();
                }

            }

        }

    }

    /*
* Adatok megszerzése az adatbáziból.
*/
    private void getRecords() {
        // Reloads non-deleted categories into the field the category adapter reads; runs at start
        // and after a category add or edit.
        aCategoryRecords = dbHandler.selectRecords("SELECT categoryID, categoryName FROM categories WHERE deleted = 0");
    }

    /**
     * Hívási metódus, amely meghívásra kerül, miután a meghívott tevékenység befejeződt.
     *
     * @param requestCode a meghívott tevékenység azonosítója (200: kép, 100: kategória, 300: méret)
     * @param resultCode azonosító, hogy a tevékenység vagy sem fejeződott be
     * @param data a visszaadott adatok
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
        // Picture results update both the preview and the button tag. Category and size results
        // re-query their list and notify the adapter. Other codes and non-OK results are ignored.
        super.onActivityResult(requestCode, resultCode, data);

        // Ha a kép ID-ja és az eredmény rendben van, állítsa be az imageView kép forrását
        if(requestCode == 200 && resultCode == RESULT_OK){
            // Hozd létre az ImageView hivatkozását
            ImageView imgView = (ImageView) findViewById(R.id.imgProductPicture);

            // Rajzolja ki a kiválasztott képet.
            imgView.setImageBitmap(new MyUtils().resizeBitmap(data.getExtras().getString("PICTUREPATH"),200));

            // Fridtsük a kép útvonalát tartalmazó gomb címkéjét.
            String sPicturePath = data.getExtras().getString("PICTUREPATH").replace(Environment.getExternalStorageDirectory().toString(),"");
            btnLoadPicture.setTag(sPicturePath);
        }

        if(requestCode == 100 && resultCode == RESULT_OK){
            getRecords();
            // This works because the adapter's getCount and getItem read the field getRecords just
            // replaced, not the list given to the constructor.
            dataAdapter.notifyDataSetChanged();
        }

        if(requestCode == 300 && resultCode == RESULT_OK){
            aSizeRecords = dbHandler.selectRecords("SELECT sizeID, productSize FROM productSizes WHERE deleted = 0");
            sizeAdapter.notifyDataSetChanged();
        }

    }


    /**
     * Spinner adapter
     */
    private class MySpinnerAdapter extends ArrayAdapter<Map<String,String>>{

        /**
         * Lists categories by categoryName, reading rows from aCategoryRecords rather than from
         * the list handed to the superclass.
         */
        public MySpinnerAdapter(@NonNull Context context,@LayoutRes int resource, @NonNull ArrayList<Map<String, String>> objects) {
            super(context, resource, objects);
        }

        @Override
        public int getCount() {
            // Counts the field rather than the superclass list, so replacing aCategoryRecords
            // takes effect on the next refresh.
            return aCategoryRecords.size();
        }

        @Override
        public Map<String, String> getItem(int i) {
            return aCategoryRecords.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item ID is just the position; the category ID is read from the row map instead.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Each call inflates a new spinner_item view without reusing convertView. The closed
            // spinner and its drop-down share the same layout and label.
            LayoutInflater inflater = (LayoutInflater) getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
            View vSpinnerItem = inflater.inflate(R.layout.spinner_item,null,true);
            TextView tvLabel = (TextView) vSpinnerItem.findViewById(R.id.tvLabel);
            tvLabel.setText(aCategoryRecords.get(i).get("categoryName"));
            return vSpinnerItem;
        }

        @Override
        public View getDropDownView(int i, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
            View vSpinnerItem = inflater.inflate(R.layout.spinner_item,null,true);
            TextView tvLabel = (TextView) vSpinnerItem.findViewById(R.id.tvLabel);
            tvLabel.setText(aCategoryRecords.get(i).get("categoryName"));
            return vSpinnerItem;
        }
    }


    /**
     * Size Adapter
     */
    private class MySizeAdapter extends ArrayAdapter<Map<String,String>>{

        /**
         * Works like the category adapter but for sizes, labelling each row with productSize.
         */
        public MySizeAdapter(@NonNull Context context, @LayoutRes int resource,@NonNull ArrayList<Map<String, String>> objects) {
            super(context, resource, objects);
        }

        @Override
        public int getCount() {
            // Reads the field, so the list assigned in onActivityResult for request code 300
            // appears after notifyDataSetChanged.
            return aSizeRecords.size();
        }

        @Override
        public Map<String, String> getItem(int i) {
            return aSizeRecords.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item ID; the sizeID lives in the row map.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rendered the same way as the category adapter: a fresh spinner_item view whose label
            // is the size text.
            LayoutInflater inflater = (LayoutInflater) getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
            View vSpinnerItem = inflater.inflate(R.layout.spinner_item,null,true);
            TextView tvLabel = (TextView) vSpinnerItem.findViewById(R.id.tvLabel);
            tvLabel.setText(aSizeRecords.get(i).get("productSize"));
            return vSpinnerItem;
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
            View vSpinnerItem = inflater.inflate(R.layout.spinner_item,null,true);
            TextView tvLabel = (TextView) vSpinnerItem.findViewById(R.id.tvLabel);
            tvLabel.setText(aSizeRecords.get(i).get("productSize"));
            return vSpinnerItem;
        }

    }

}
