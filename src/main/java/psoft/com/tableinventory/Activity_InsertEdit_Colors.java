/*
 * Lets the user create a named color record in the "colors" table, or edit one. onCreate reads the
 * "NEW" extra to pick the mode. In edit mode it loads the row named by the "RECORD_ID" extra and
 * fills in the name field and the swatch. The chosen color lives in the select button's tag and
 * the record id in the name field's tag. Save checks both, then inserts or updates through
 * DbHandler and hands the id back to the caller as the "RECORD_ID" result extra.
 */
package psoft.com.tableinventory;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import java.util.ArrayList;
import java.util.Map;

public class Activity_InsertEdit_Colors extends AppCompatActivity {
    private Activity_InsertEdit_Colors mContext;
    private DbHandler dbHandler;

    private EditText edtColorName;
    private Button btnSelectColor;

    /**
     * True when creating a record and false when editing one; it decides the title, whether the
     * keyboard opens, and insert versus update on save.
     */
    private boolean bNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_edit_colors);

        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The launching intent must carry extras. getBoolean returns false when the "NEW" key is
        // missing, which selects edit mode.
        bNew = getIntent().getExtras().getBoolean("NEW");
        dbHandler = new DbHandler(mContext);

        // Makes the window fill the screen width but only as tall as its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        edtColorName = findViewById(R.id.edtColorName);
        if(bNew){
            new MyUtils().showHideKeyboard(mContext, edtColorName,  InputMethodManager.SHOW_IMPLICIT);
        }

        btnSelectColor = findViewById(R.id.btnSelectColor);
        btnSelectColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialogBuilder
                    .with(mContext)
                        .setTitle("Válassz egy színt")
                        .initialColor(btnSelectColor.getTag() == null ? Color.WHITE : Integer.parseInt( btnSelectColor.getTag().toString()))
                        .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                        .density(7)
                        .setPositiveButton("Rendben", new ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                // Only the positive button applies the pick. The negative and
                                // live-selection listeners do nothing, so cancelling keeps the
                                // previous color.
                                setColor(selectedColor);
                            }
                        })
                        .setNegativeButton("Mégsem", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setOnColorSelectedListener(new OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int selectedColor) {
                            }
                        })
                        .build()
                        .show();
            }
        });

        Button btnCancel = findViewById(R.id.btnCancelColor);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnSave = findViewById(R.id.btnSaveColor);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each failed check overwrites the message, so when both the name and the color
                // are missing only the color message is shown.
                String sErrors = "";

                if(edtColorName.getText().toString().equals("")){
                    sErrors = "A kategória megnevezését meg kell adni!";
                }

                if(btnSelectColor.getTag() == null){
                    sErrors = "Nem választottál ki színt!";
                }

                if(sErrors.equals("")){
                    ContentValues cv = new ContentValues();
                    cv.put("colorName", edtColorName.getText().toString());
                    cv.put("colorValue", btnSelectColor.getTag().toString());

                    if(bNew){
                        // Storing the value returned by insertRecord in the name field's tag lets
                        // the result code below read the id the same way in both modes.
                        edtColorName.setTag(dbHandler.insertRecord("colors",cv));
                    }
                    else{
                        dbHandler.updateRecord("colors", cv, edtColorName.getTag().toString());
                    }
                    // The caller receives the record id as a string under "RECORD_ID" with
                    // RESULT_OK; cancelling returns no result intent.
                    Intent intent= new Intent();
                    intent.putExtra("RECORD_ID", edtColorName.getTag().toString());
                    setResult(RESULT_OK, intent);

                    finish();
                }
                else{
                    new MyUtils().WriteError(mContext, sErrors, "");
                }
            }
        });

        if(bNew){
            mContext.getSupportActionBar().setTitle("Új szín");
        }
        else{
            mContext.getSupportActionBar().setTitle("Szín szerkesztése");

            String sRecordID = getIntent().getExtras().getString("RECORD_ID");
            ArrayList<Map<String, String>> aColors = dbHandler.selectRecordDetails("colors", sRecordID);

            // Assumes the query returned at least one row for this id.
            edtColorName.setText(aColors.get(0).get("colorName"));
            edtColorName.setTag(sRecordID);

            if(aColors.get(0).get("colorValue") != null) {
                setColor(Integer.parseInt(aColors.get(0).get("colorValue")));
            }
            else{
                btnSelectColor.setTag(aColors.get(0).get("colorValue"));
            }
        }
    }

    /**
     * Draws a solid rectangle, using two equal gradient stops, with a 7-pixel corner radius and a
     * 2-pixel black border into vColor. It then records the color in the button tag, which save
     * and the picker's initial color both read.
     */
    private void setColor(int selectedColor){
        int colors[] = {selectedColor, selectedColor};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(7);
        gd.setStroke(2, Color.BLACK);

        View vColor = findViewById(R.id.vColor);
        vColor.setBackground(gd);
        btnSelectColor.setTag(selectedColor);
    }
}
