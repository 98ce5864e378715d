/*
 * Dialog-sized screen for creating or editing one row of the categories table: a name and a color
 * chosen from a color wheel dialog. The caller passes NEW and, when editing, RECORD_ID. On save
 * the row is inserted or updated through DbHandler, and its id goes back to the caller as
 * RECORD_ID with RESULT_OK. The chosen color is kept as an Integer in btnSelectColor's tag by
 * setColor, and the record id in edtCategoryName's tag; these two tags are the state that saving
 * reads.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import java.util.ArrayList;
import java.util.Map;

/**
 * Activity for inserting or editing categories
 *
 */

public class Activity_InsertEdit_Categories extends AppCompatActivity {

	private EditText edtCategoryName;
	private Button btnSelectColor;
	private DbHandler dbHandler;
	private boolean bNew;
	private Activity_InsertEdit_Categories mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insert_edit_categories);
		
		mContext = this;
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// The launching intent must carry extras; NEW decides between insert and edit throughout
		// the screen.
		bNew = getIntent().getExtras().getBoolean("NEW");
		
		dbHandler = new DbHandler(mContext);

		getWindow().setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		if (bNew)
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		edtCategoryName = findViewById(R.id.edtCategoryName);
		
		//Set up color picker button
		btnSelectColor = findViewById(R.id.btnSelectColor);
		btnSelectColor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ColorPickerDialogBuilder
                .with(mContext)
                .setTitle("Válassz egy színt")
                .initialColor(btnSelectColor.getTag() == null ? Color.WHITE : Integer.parseInt(btnSelectColor.getTag().toString()))
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .density(7)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    // Live picks on the wheel are ignored; only the positive button applies a
                    // color.
                    @Override
                    public void onColorSelected(int selectedColor) {
                    }
                })
                .setPositiveButton("Rendben", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                    	setColor(selectedColor);
                    }
                })
                .setNegativeButton("Mégsem", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .build()
                .show();
			}
		});
		
		//Set up cancel button
		Button btnCancelCategory = findViewById(R.id.btnCancelCategory);
		btnCancelCategory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//Save the record
		Button btnSaveCategory = findViewById(R.id.btnSaveCategory);
		btnSaveCategory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String sErrorText = "";
				
				if (edtCategoryName.getText().toString().equals(""))
					sErrorText = "A kategória megnevezését meg kell adni!";
				
				// The checks run in order and the color check comes last, so with both fields
				// missing only the color message is shown.
				if (btnSelectColor.getTag() == null)
					sErrorText = "Nem válaszottál ki színt!";

				if (sErrorText.equals("")) {
					ContentValues values = new ContentValues();
					values.put("categoryName", edtCategoryName.getText().toString());
					values.put("categoryColor", btnSelectColor.getTag().toString());

					if (bNew) {
						ArrayList<Map<String, String>> aLastMax = dbHandler.selectRecords("SELECT max(sequence) as max FROM categories");
						// The new row goes after the current highest sequence: a max of 4 gives 5,
						// and an empty table, where max is null, gives 0.
						values.put("sequence", String.valueOf((aLastMax.get(0).get("max") == null) ? 0 : Integer.parseInt(aLastMax.get(0).get("max")) + 1));
						// The id returned by the insert is kept in the tag, so the code below
						// returns it just as it does for an edited row.
						edtCategoryName.setTag(dbHandler.insertRecord("categories", values));
					}
					else
						dbHandler.updateRecord("categories", values, edtCategoryName.getTag().toString());
					
					Intent returnIntent = new Intent();
					returnIntent.putExtra("RECORD_ID",edtCategoryName.getTag().toString());
					setResult(RESULT_OK,returnIntent);
					finish();
				}
				else
					new MyUtils().WriteError(mContext, sErrorText, "");
				
			}
		});
		
		
		//If InsertActivity was called for edit category, get all of the fields for editing them
		if (bNew)
			mContext.getSupportActionBar().setTitle("Új kategória");
		else
		{
			mContext.getSupportActionBar().setTitle("Kategória szerkesztése");
			String sRecordID = getIntent().getExtras().getString("RECORD_ID");
	
			// The record is loaded by id, and the row must exist, because get(0) is read
			// unguarded.
			ArrayList<Map<String, String>> aRecordDetails = dbHandler.selectRecordDetails("categories", sRecordID);
			edtCategoryName.setText(aRecordDetails.get(0).get("categoryName"));
			edtCategoryName.setTag(sRecordID);
			// A stored null color leaves the tag null, so saving is refused until a color is
			// picked.
			if (aRecordDetails.get(0).get("categoryColor") != null)
				setColor(Integer.parseInt(aRecordDetails.get(0).get("categoryColor")));
			else
				btnSelectColor.setTag(aRecordDetails.get(0).get("categoryColor"));
		}

	}

	/**
	 * Fills the vColor preview with a rounded, black-bordered rectangle of the color and stores
	 * the int in the button's tag. Saving writes the tag's decimal text, such as '-65536' for
	 * Color.RED, and loading reads it back with parseInt.
	 */
	private void setColor(int iColor) {
		
		GradientDrawable drawable = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, new int[] {iColor,iColor});
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setCornerRadius(7);
		drawable.setStroke(2, Color.BLACK);

		findViewById(R.id.vColor).setBackground(drawable);
		btnSelectColor.setTag(iColor);
		
	}

}
