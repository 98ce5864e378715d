/*
 * Shows a form sized to its content for creating or editing one row of the shops table, with the
 * mode set by the NEW boolean extra. In edit mode the row named by the RECORD_ID extra is loaded
 * into the four fields, and its id is kept as the tag of the name field. In insert mode that tag
 * is filled from insertRecord when the user saves. Saving checks every field, writes the values
 * through DbHandler and returns RECORD_ID with RESULT_OK; Cancel just closes the form with no
 * result.
 */
package psoft.com.tableinventory;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Map;

public class Activity_InsertEdit_Shops extends AppCompatActivity {
    private EditText edtShopName;
    /**
     * True for insert and false for edit. It is read once from the NEW extra and decides the
     * title, whether the keyboard opens, and whether save inserts or updates.
     */
    private boolean bNew;
    private Activity_InsertEdit_Shops mContext;
    private DbHandler dbHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_edit_shops);

        mContext = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bNew = getIntent().getExtras().getBoolean("NEW");

        dbHandler = new DbHandler(mContext);
        // The window fills the screen's width while its height wraps the form.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (bNew){
            // Only a new record opens the soft keyboard at once; edit mode leaves it hidden.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        edtShopName = findViewById(R.id.edtShopName);
        final EditText edtShopCity = findViewById(R.id.edtShopCity);
        final EditText edtShopEmail = findViewById(R.id.edtShopEmail);
        final EditText edtShopPhoneNumber = findViewById(R.id.edtShopPhoneNumber);
        Button btnCancelShop = findViewById(R.id.btnCancelShop);
        btnCancelShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button btnSaveShop = findViewById(R.id.btnSaveShop);
        btnSaveShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each failing check overwrites sErrorMsg, so when several fields are wrong only
                // the message of the last failing check is shown, in the order phone, email, city,
                // name.
                String sErrorMsg = "";
                if (edtShopName.getText().toString().equals("")){
                    sErrorMsg = "Az üzlet megnevezését meg kell adni!";
                }
                if (edtShopCity.getText().toString().equals("")){
                    sErrorMsg = "A település nevét meg kell adni!";
                }
                if (edtShopEmail.getText().toString().equals("")){
                    sErrorMsg = "Az email címet meg kell adni!";
                } else {
                    if (!new MyUtils().isEmailValid(edtShopEmail.getText().toString())){
                        sErrorMsg = "Nem megfelelő email formátum!";
                    }
                }
                if (edtShopPhoneNumber.getText().toString().equals("")){
                    sErrorMsg = "A leltározó telefonszámát meg kell adni!";
                }
                if (sErrorMsg.equals("")){
                    ContentValues values = new ContentValues();
                    values.put("shopName", edtShopName.getText().toString());
                    values.put("shopCity", edtShopCity.getText().toString());
                    values.put("shopEmail", edtShopEmail.getText().toString());
                    values.put("shopPhoneNumber", edtShopPhoneNumber.getText().toString());

                    if (bNew){
                        // The value returned by insertRecord becomes the name field's tag, so the
                        // code below reads a new id the same way as an edited one.
                        edtShopName.setTag(dbHandler.insertRecord("shops", values));
                    } else {
                        dbHandler.updateRecord("shops", values, edtShopName.getTag().toString());
                    }
                    Intent i = new Intent();
                    // The caller gets the id as a String in both modes, through the toString of
                    // the tag.
                    i.putExtra("RECORD_ID", edtShopName.getTag().toString());
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    new MyUtils().WriteError(mContext, sErrorMsg, "");
                }
            }
        });

        if (bNew){
            mContext.getSupportActionBar().setTitle("Új üzlet");
        } else {
            mContext.getSupportActionBar().setTitle("Üzlet szerkesztése");
            // Edit mode needs a RECORD_ID extra and expects selectRecordDetails to return at least
            // one row; the columns of the first row fill the fields.
            String sRecordID = getIntent().getExtras().getString("RECORD_ID");
            ArrayList<Map<String, String>> aShopDatas = dbHandler.selectRecordDetails("shops", sRecordID);
            edtShopName.setText(aShopDatas.get(0).get("shopName"));
            // The update branch of the save handler reads the row id from this tag.
            edtShopName.setTag(sRecordID);
            edtShopCity.setText(aShopDatas.get(0).get("shopCity"));
            edtShopEmail.setText(aShopDatas.get(0).get("shopEmail"));
            edtShopPhoneNumber.setText(aShopDatas.get(0).get("shopPhoneNumber"));
        }
    }
}
