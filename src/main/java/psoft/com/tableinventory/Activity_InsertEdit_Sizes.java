/*
 * Follows the same insert-or-edit form pattern as the shops form, with a single productSize field
 * on the productSizes table. The NEW extra picks the mode. In edit mode the RECORD_ID row is
 * loaded and its id is stored as the size field's tag. Saving either inserts a row and puts the
 * new id in that tag, or updates the row by that tag, and then returns RECORD_ID with RESULT_OK.
 */
package psoft.com.tableinventory;

import android.content.ContentValues;
import android.content.Context;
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

public class Activity_InsertEdit_Sizes extends AppCompatActivity{
    private Context mContext;
    private EditText edtProductSize;
    private DbHandler dbHandler;
    private boolean bNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_edit_sizes);
        mContext = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bNew = getIntent().getExtras().getBoolean("NEW");
        dbHandler = new DbHandler(mContext);
        // The window is full width and only as tall as its content. The keyboard opens at once
        // only when adding a new size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (bNew){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        edtProductSize = findViewById(R.id.edtProductSize);
        Button btnCancel = findViewById(R.id.btnCancelProductSize);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Button btnSave = findViewById(R.id.btnSaveProductSize);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sErrorMsg = "";
                // Only an exactly empty string is rejected; a value of spaces passes the check.
                if (edtProductSize.getText().toString().equals("")){
                    sErrorMsg = "A méretet meg kell adni!";
                }
                if (sErrorMsg.equals("")){
                    ContentValues values = new ContentValues();
                    values.put("productSize", edtProductSize.getText().toString());
                    if (bNew){
                        // The tag holds whatever insertRecord returns, and the toString call below
                        // turns it into the RECORD_ID that is sent back.
                        edtProductSize.setTag(dbHandler.insertRecord("productSizes", values));
                    } else {
                        dbHandler.updateRecord("productSizes", values, edtProductSize.getTag().toString());
                    }
                    Intent i = new Intent();
                    i.putExtra("RECORD_ID", edtProductSize.getTag().toString());
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    // When validation fails the activity stays open and the message goes to
                    // MyUtils.WriteError with an empty third argument.
                    new MyUtils().WriteError(mContext, sErrorMsg, "");
                }
            }
        });

        if (bNew){
            ((AppCompatActivity) mContext).getSupportActionBar().setTitle("Új termék méret");
        } else {
            ((AppCompatActivity) mContext).getSupportActionBar().setTitle("Termék méret szerkesztése");
            String sRecordID = getIntent().getExtras().getString("RECORD_ID");
            // Expects the lookup to return at least one row; with an unknown id the call to get(0)
            // throws.
            ArrayList<Map<String, String>> datas = dbHandler.selectRecordDetails("productSizes", sRecordID);
            edtProductSize.setText(datas.get(0).get("productSize"));
            // The update branch of the save handler reads the row id from this tag.
            edtProductSize.setTag(sRecordID);
        }

    }
}
