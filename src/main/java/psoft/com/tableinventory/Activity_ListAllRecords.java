/*
 * Shows a list of records chosen by the integer MODE extra: categories, products of one category,
 * inventories of one shop, sizes, backup zip files, shops, colors, or a category picker. getDatas
 * fills recordList from the database or the backup folder, and the inner adapter draws each row
 * from that list, adding mode-specific swatches and buttons. Row clicks either open an editor with
 * startActivityForResult, whose return reloads the list, or return the picked record to the caller
 * and finish. For inventories, a row can be exported to a four-sheet Excel file and mailed. After
 * a successful send, the inventory's tables are written to text files, zipped and uploaded.
 */
package psoft.com.tableinventory;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import psoft.com.helper.MailSender;
import psoft.com.helper.UploadFile;
import psoft.com.helper.ZipCompress;

/**
 * Acts as its own row-click listener. Every other listener is an anonymous class that reads and
 * writes the shared recordList, iMode and dbHandler fields.
 */
public class Activity_ListAllRecords extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Holds this activity. It is used as the Context for intents, dialogs and helpers inside the
     * anonymous listeners, where this would mean the listener.
     */
    private Activity_ListAllRecords mContext;
    /**
     * The value of the MODE extra: 1 categories, 2 products, 3 inventories, 4 sizes, 5 backup
     * files, 6 shops, 7 colors, 100 category picker. Each switch in the class branches on it, and
     * a value outside these leaves the list empty.
     */
    private int iMode;

    /**
     * One map per row, always with "id" and "name" keys plus mode-specific columns. getDatas
     * mostly swaps in a new list, so code must read this field again rather than keep an old
     * reference.
     */
    private ArrayList<Map<String,String>> recordList = new ArrayList<>();
    private DragSortListView listView;
    /**
     * Created once in onCreate. Its getCount reads recordList live, so notifyDataSetChanged after
     * a reload is enough to redraw the rows.
     */
    private generalAdapter gAdapter;

    /**
     * Database access shared by the adapter, getDatas, the delete and send handlers.
     * backupAndUploadInventory opens its own instance instead.
     */
    private DbHandler dbHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_all_records);
        mContext = this;

        // getExtras() must be non-null here; a caller that starts this activity without extras
        // makes onCreate throw.
        iMode = getIntent().getExtras().getInt("MODE");

        // The window is full width and only as tall as its content.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Stops a touch outside the window from finishing the activity, so it can only be left
        // through the buttons or by picking a row.
        setFinishOnTouchOutside(false);

        Button btnNew = (Button)findViewById(R.id.btnNew);
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i;

                // Mode 7 opens the color editor with request code 6. Modes 5 and 100 have no case
                // here because their New button is hidden below.
                switch (iMode){
                    case 1:
                        i = new Intent(mContext, Activity_InsertEdit_Categories.class);
                        i.putExtra("NEW", true);
                        startActivityForResult(i,1);
                        break;

                    case 2:
                        i = new Intent(mContext, Activity_InsertEdit_Products.class);
                        i.putExtra("CATEGORY_ID", getIntent().getExtras().getString("CATEGORY_ID"));
                        i.putExtra("NEW", true);
                        startActivityForResult(i,2);
                        break;

                    case 3:
                        i = new Intent(mContext, Activity_Inventory.class);
                        i.putExtra("NEW", true);
                        i.putExtra("SHOP_ID",getIntent().getExtras().getString("SHOP_ID"));
                        startActivityForResult(i, 3);
                        break;

                    case 4:
                        i = new Intent(mContext, Activity_InsertEdit_Sizes.class);
                        i.putExtra("NEW", true);
                        startActivityForResult(i,4);
                        break;

                    case 6:
                        i = new Intent(mContext, Activity_InsertEdit_Shops.class);
                        i.putExtra("NEW", true);
                        startActivityForResult(i,6);
                        break;

                    case 7:
                        i = new Intent(mContext, Activity_InsertEdit_Colors.class);
                        i.putExtra("NEW", true);
                        startActivityForResult(i, 6);
                        break;
                }
            }
        });

        Button btnClose = (Button)findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only categories and products are reorderable. Closing writes each row's current
                // list index into its sequence column, which the getDatas queries sort by, so
                // drags are saved only through this button.
                if( (iMode == 2 || iMode == 1) && recordList.size()>0 ){
                    for (int i=0;i<recordList.size();i++){
                        ContentValues values = new ContentValues();
                        // Row order becomes sequence: after dragging [A,B,C] into [B,C,A], B gets
                        // 0, C gets 1 and A gets 2.
                        values.put("sequence", i);

                        String tableName = null;

                        switch (iMode){
                            case 1:
                                tableName = "categories";
                                break;
                            case 2:
                                tableName = "products";
                                break;
                        }

                        dbHandler.updateRecord(tableName, values, recordList.get(i).get("id"));
                    }
                }

                Intent data = new Intent();
                // Closing always reports RESULT_CANCELED. Only row or shop picks in modes 5, 6 and
                // 100 return RESULT_OK.
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });

        // Sets the title and button labels per mode. Modes 5 and 100 hide New and give Close a
        // layout weight of 2 so it fills the bar.
        switch (iMode){
            case 5:
                mContext.getSupportActionBar().setTitle("Mentések");
                btnNew.setVisibility(View.GONE);
                btnClose.setText("Vissza");
                btnClose.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
                break;

            case 1:
                mContext.getSupportActionBar().setTitle("Kategóriák");
                btnNew.setText("Új kategória");
                btnClose.setText("Rendezés mentése");
                break;

            case 2:
                mContext.getSupportActionBar().setTitle("Termékek");
                btnNew.setText("Új termék");
                btnClose.setText("Rendezés mentése");
                break;

            case 3:
                mContext.getSupportActionBar().setTitle("Leltár/Rendelés");
                btnNew.setText("Új leltár/rendelés");
                btnClose.setText("Vissza");
                break;

            case 4:
                mContext.getSupportActionBar().setTitle("Kategória méretek");
                btnNew.setText("Új kategória méret");
                btnClose.setText("Vissza");
                break;

            case 6:
                mContext.getSupportActionBar().setTitle("Üzletek");
                btnNew.setText("Új üzlet");
                btnClose.setText("Vissza");
                break;

            case 7:
                mContext.getSupportActionBar().setTitle("Színek");
                btnNew.setText("Új szín");
                btnClose.setText("Vissza");
                break;

            case 100:
                mContext.getSupportActionBar().setTitle("Kategóriák");
                btnNew.setVisibility(View.GONE);
                btnClose.setText("Kilépés");
                btnClose.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
                break;
        }

        listView   = (DragSortListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        // Dragging is on only in the two modes whose order the Close button saves.
        listView.setDragEnabled( (iMode == 2 || iMode == 1) );
        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Moves the row inside the list only; from 0 to 2 turns [A,B,C] into [B,C] and
                // then into [B,C,A]. The database is untouched until Close.
                Map<String,String> movedItem = recordList.get(from);
                recordList.remove(from);
                recordList.add(to, movedItem);

                gAdapter.notifyDataSetChanged();
            }
        });

        listView.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                // Removes the row from the in-memory list only; no database row is changed.
                recordList.remove(which);

                gAdapter.notifyDataSetChanged();
            }
        });

        listView.setDragScrollProfile(new DragSortListView.DragScrollProfile() {
            @Override
            public float getSpeed(float w, long t) {
                // The scroll speed grows linearly, for example w = 0.5 gives 5. Past 0.8 it jumps
                // to the row count, so long lists scroll faster near the edge.
                if (w > 0.8f) {
                    return recordList.size();
                } else {
                    return (10.0f * w);
                }
            }
        });

        // dbHandler must exist before the adapter is built, because the adapter's constructor
        // calls getDatas, which queries it.
        dbHandler = new DbHandler(this);
        gAdapter = new generalAdapter(iMode);
        listView.setAdapter(gAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on any request code and result code, so a cancelled editor still refreshes the
        // list.
        getDatas();
        gAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        Intent i;

        // Modes 1, 2, 3, 4 and 7 open the matching editor for the clicked id. Modes 5, 6 and 100
        // return the choice to the caller and finish.
        switch (iMode){
            case 1:
                i = new Intent(mContext, Activity_InsertEdit_Categories.class);
                i.putExtra("RECORD_ID", recordList.get(position).get("id"));
                i.putExtra("NEW", false);
                startActivityForResult(i,1);
                break;

            case 2:
                i = new Intent(mContext, Activity_InsertEdit_Products.class);
                i.putExtra("RECORD_ID", recordList.get(position).get("id"));
                i.putExtra("NEW", false);
                startActivityForResult(i,2);
                break;

            case 3:
                i = new Intent(mContext, Activity_Inventory.class);
                i.putExtra("RECORD_ID",recordList.get(position).get("id"));
                i.putExtra("NEW", false);
                startActivityForResult(i, 3);
                break;

            case 4:
                i = new Intent(mContext, Activity_InsertEdit_Sizes.class);
                i.putExtra("RECORD_ID", recordList.get(position).get("id"));
                i.putExtra("NEW", false);
                startActivityForResult(i,4);
                break;

            case 5:
                i = new Intent();

                // The placeholder row added by getDatas when the backup folder cannot be listed is
                // turned into a cancel rather than a file choice.
                if( !recordList.get(position).get("name").equals("Nincsenek kiválasztható elemek") ) {
                    i.putExtra("ZIPFILE", recordList.get(position).get("name"));
                    setResult(RESULT_OK, i);
                } else {
                    setResult(RESULT_CANCELED, i);
                }

                finish();
                break;

            case 6:
                // In shop mode, tapping a row picks that shop, returning its id, instead of
                // editing it. The edit icon in the row opens the editor.
                i = new Intent();
                i.putExtra("RECORD_ID",recordList.get(position).get("id"));
                setResult(RESULT_OK, i);
                finish();
                break;

            case 7:
                i = new Intent(mContext, Activity_InsertEdit_Colors.class);
                i.putExtra("RECORD_ID", recordList.get(position).get("id"));
                i.putExtra("NEW", false);
                startActivityForResult(i,7);
                break;

            case 100:
                i = new Intent();
                i.putExtra("RECORD_ID",recordList.get(position).get("id"));
                setResult(RESULT_OK, i);
                finish();
                break;
        }

    }

    /**
     * Caches a row layout's child views in the row's tag, so a reused row skips the findViewById
     * lookups.
     */
    public class recHolder{
        public ImageView dragHandle;
        public ImageView prImage;
        public TextView txtName;
        public ImageView imgEdit;
        public ImageView imgDelete;
        public Button btnBlue;
        public Button btnYellow;
        public Button btnPurple;
    }

    private class generalAdapter extends BaseAdapter {
        private int mMode;
        /**
         * Overwritten on every getView call; it only points at the holder of the row being drawn.
         */
        private recHolder holder = null;

        public generalAdapter(int iMode){
            this.mMode = iMode;


            // Loads the data up front, so the list has rows when it is first attached.
            getDatas();
        }

        @Override
        public int getCount() {
            return recordList.size();
        }

        @Override
        public Object getItem(int position) {
            // Click handlers index recordList by position themselves rather than going through
            // getItem or getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row inflates the layout and stores a holder in its tag; a recycled row takes
            // the holder back from the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listitem_allrecords, parent, false);

                holder = new recHolder();
                holder.dragHandle  = (ImageView) convertView.findViewById(R.id.dragHandle);
                holder.prImage     = (ImageView) convertView.findViewById(R.id.prImage);
                holder.txtName     = (TextView) convertView.findViewById(R.id.name);
                holder.imgEdit     = (ImageView)convertView.findViewById(R.id.imgEditRecord);
                holder.imgDelete   = (ImageView)convertView.findViewById(R.id.imgDeleteRecord);
                holder.btnBlue     = (Button)convertView.findViewById(R.id.btnBlue);
                holder.btnYellow   = (Button)convertView.findViewById(R.id.btnYellow);
                holder.btnPurple   = (Button)convertView.findViewById(R.id.btnPurple);

                convertView.setTag(holder);
            } else {
                holder = (recHolder) convertView.getTag();
            }

            holder.txtName.setText(recordList.get(position).get("name"));

            //Termékeknél kép és sorrend állítás
            if(mMode == 2 ){
                holder.dragHandle.setVisibility(View.VISIBLE);
                holder.prImage.setVisibility(View.VISIBLE);
                // The picture column holds a file path that MyUtils turns into a bitmap for the
                // thumbnail.
                holder.prImage.setImageBitmap(new MyUtils().getBitmapFromFilePath(recordList.get(position).get("picture")));

                LinearLayout.LayoutParams axParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.55f);
                holder.txtName.setLayoutParams(axParams);
            }

            if( iMode == 1 || iMode == 100 ){

                // Both category modes show the color swatch, but only the editable category list
                // shows the drag handle.
                if (iMode == 1) holder.dragHandle.setVisibility(View.VISIBLE);

                holder.prImage.setVisibility(View.VISIBLE);
                if( recordList.get(position).get("categoryColor") != null ){
                    // The stored color is parsed as a decimal int and used for both gradient
                    // stops, so the swatch is one solid color with a black border. Rows with a
                    // null color keep the background they already had.
                    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                            new int[] {Integer.parseInt(recordList.get(position).get("categoryColor")),Integer.parseInt(recordList.get(position).get("categoryColor"))});
                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setCornerRadius(7f);
                    gd.setStroke(2,Color.BLACK);
                    holder.prImage.setBackground(gd);
                }

                // The text width weight is 0.55 when a drag handle is shown and 0.65 in picker
                // mode without it.
                LinearLayout.LayoutParams axParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, ((iMode == 1) ? 0.55f : 0.65f) );
                holder.txtName.setLayoutParams(axParams);
                holder.txtName.setGravity(Gravity.LEFT);
            }

            // Ha színt szeretnénk választani
            if( iMode == 7 ){
                holder.prImage.setVisibility(View.VISIBLE);
                if( recordList.get(position).get("colorValue") != null ){
                    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                            new int[] {Integer.parseInt(recordList.get(position).get("colorValue")),Integer.parseInt(recordList.get(position).get("colorValue"))});
                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setCornerRadius(7f);
                    gd.setStroke(2,Color.BLACK);
                    holder.prImage.setBackground(gd);
                }

                LinearLayout.LayoutParams axParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.65f );
                holder.txtName.setLayoutParams(axParams);
            }

            // Leltár és Rendelés
            if( iMode == 3 ){
                // The second line holds the blue (note), yellow (Excel and mail) and purple (open)
                // buttons for each inventory.
                LinearLayout lytSecondLine = (LinearLayout)convertView.findViewById(R.id.lytSecondLine);
                lytSecondLine.setVisibility(View.VISIBLE);

                // sent is "0" until a successful mail send sets it to 1. Sent rows get the
                // disabled shape on their note and send buttons.
                holder.btnBlue.setBackgroundResource( recordList.get(position).get("sent").equals("0") ? R.drawable.items_blue_shape : R.drawable.disablebutton_shape );
                // Rows are recycled, so each button carries its row's position as its view id, and
                // the listeners read that id back instead of the captured position.
                holder.btnBlue.setId(position);
                holder.btnBlue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // A note can only be edited while the inventory is unsent; otherwise an
                        // error dialog is shown.
                        if( recordList.get(v.getId()).get("sent").equals("0")){
                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

                            alert.setTitle("Megjegyzés");

                            final EditText input = new EditText(mContext);
                            input.setText(recordList.get(v.getId()).get("note"));
                            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            input.setLines(5);
                            input.setMaxLines(5);
                            input.setGravity(Gravity.TOP | Gravity.LEFT);
                            input.setHorizontalScrollBarEnabled(false);
                            input.setHorizontallyScrolling(false);
                            alert.setView(input);

                            alert.setPositiveButton("Rendben",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ContentValues values = new ContentValues();
                                    values.put("note", input.getText().toString());

                                    // Saves the edited note on the inventory row and reloads, so
                                    // the Excel export picks up the new note.
                                    dbHandler.updateRecord("inventory",values, recordList.get(v.getId()).get("id"));
                                    getDatas();
                                    gAdapter.notifyDataSetChanged();
                                }
                            });

                            alert.setNegativeButton("Mégsem", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog myDialog = alert.create();
                            myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            myDialog.show();

                        } else {
                            new MyUtils().WriteError(mContext, "Ezt a leltárt már elküldte! Ha üzenni szeretne, kérem írjon emailt a info@mintabolt.example címre!", "Figyelmeztetés");
                        }
                    }
                });

                holder.btnYellow.setId(position);
                holder.btnYellow.setBackgroundResource(recordList.get(position).get("sent").equals("0") ? R.drawable.items_yellow_shape : R.drawable.disablebutton_shape );
                holder.btnYellow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row index is taken from the button's id, as set when the row was
                        // bound.
                        final int selectedPosition = v.getId();
                        // The id is kept too: the list may change while the mail is sent.
                        final String selectedInventoryID = recordList.get(selectedPosition).get("id");

                        // The file name is the row's name with dots and colons removed and line
                        // breaks and spaces replaced by underscores, so "A\nB C" becomes
                        // "A_B_C.xls" in base folder 3.
                        final String xlsPath = new File( new MyUtils().getBaseFolder(3), recordList.get(selectedPosition).get("name").replace(".", "").replace(":","").replace("\n","_").replace(" ","_") + ".xls").getAbsolutePath();

                        // The confirm dialog appears only if the workbook was written; on failure
                        // createExcelFile has already shown its own error.
                        if( createExcelFile(selectedPosition, xlsPath) == true ){
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                            alertDialogBuilder.setTitle("");
                            alertDialogBuilder.setMessage("Elkészült a Leltár/Rendelés excel fájl, amelyet email mellékletben küldünk Önnek és a Mintaboltnak is, ha a tovább gombra kattint.")
                                    .setPositiveButton("Tovább", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // A fixed address and the shop's own email are joined
                                            // with a comma into one recipient string.
                                            String mailAddresses = "info@mintabolt.example," + recordList.get(selectedPosition).get("shopEmail");

                                            MailSender mail = new MailSender(mContext, mailAddresses,"Leltár: " + new MyUtils().getFileName(xlsPath), "Üzlet neve: " + recordList.get(selectedPosition).get("shopName") + "\n" + "Település: " + recordList.get(selectedPosition).get("shopCity") + "\n" + "Üzlet email címe: " + recordList.get(selectedPosition).get("shopEmail") + "\n" + "Leltározó telefonszáma: " + recordList.get(selectedPosition).get("shopPhoneNumber"), xlsPath, new MailSender.PostMail() {
                                                public void mailSendingWasSuccesfull(Boolean success) {
                                                    if( success ){
                                                        ContentValues values = new ContentValues();
                                                        values.put("sent", 1);
                                                        // Marks the inventory as sent by its captured id,
                                                        // then reloads, so the row shows disabled buttons
                                                        // and the note is locked.
                                                        dbHandler.updateRecord("inventory", values, selectedInventoryID);
                                                        getDatas();
                                                        gAdapter.notifyDataSetChanged();

                                                        new MyUtils().myToast(mContext,"Az email sikeresen el lett küldve.",-1,-1);
                                                        File excelFile = new File(xlsPath);
                                                        // The Excel file is deleted only after a successful
                                                        // send; after a failure it stays in the folder.
                                                        excelFile.delete();
                                                        // The upload runs only after the mail succeeded, for
                                                        // the inventory that was sent.
                                                        backupAndUploadInventory( selectedInventoryID );

                                                    } else {
                                                        new MyUtils().myToast(mContext,"Nem sikerült elküldeni az emailt!",Color.RED,-1);
                                                    }
                                                }
                                            });

                                            // Sending runs as an async task; the callback above
                                            // runs when it finishes.
                                            mail.execute();
                                        }
                                    })
                                    .setNegativeButton("Mégsem",null);
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }

                    }
                });

                holder.btnPurple.setId(position);
                holder.btnPurple.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the inventory editor for this row, like a plain row click in mode
                        // 3.
                        Intent i = new Intent(mContext, Activity_Inventory.class);
                        i.putExtra("RECORD_ID",recordList.get(v.getId()).get("id"));
                        i.putExtra("NEW", false);
                        startActivityForResult(i, 3);
                    }
                });
            }

            if( iMode == 6 ){
                // The edit icon is the only way to edit a shop here, because a row click returns
                // the shop to the caller.
                holder.imgEdit.setVisibility(View.VISIBLE);

                holder.imgEdit.setId(position);
                holder.imgEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mContext, Activity_InsertEdit_Shops.class);
                        i.putExtra("NEW",false);
                        i.putExtra("RECORD_ID",recordList.get(v.getId()).get("id"));
                        startActivityForResult(i,6);
                    }
                });

                LinearLayout.LayoutParams axParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f );
                holder.txtName.setLayoutParams(axParams);

                LinearLayout lytSecondLine = (LinearLayout)convertView.findViewById(R.id.lytSecondLine);
                lytSecondLine.setVisibility(View.VISIBLE);

                // In shop mode only the purple button stays on the second line, stretched to full
                // width by its weight of 1.
                holder.btnYellow.setVisibility(View.GONE);
                holder.btnBlue.setVisibility(View.GONE);

                holder.btnPurple.setId(position);
                holder.btnPurple.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns the shop id as RESULT_OK and closes, the same result as tapping
                        // the row.
                        Intent i = new Intent();
                        i.putExtra("RECORD_ID",recordList.get(v.getId()).get("id"));
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });

                LinearLayout.LayoutParams axParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1 );
                holder.btnPurple.setLayoutParams(axParams2);
            }

            // INVISIBLE rather than GONE keeps the delete icon's space, so picker rows line up
            // with the other modes.
            holder.imgDelete.setVisibility( iMode == 100 ? View.INVISIBLE : View.VISIBLE);
            holder.imgDelete.setId(position);
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row position comes from the view id, not from the captured position.
                    final int rowIndex = v.getId();

                    String tableName = null;
                    String dialogTitle = null;
                    // Picks the table and dialog title for the mode. Mode 5 deletes a file and
                    // needs no table; mode 100 has no case, but its delete icon is hidden.
                    switch (mMode){
                        case 1:
                            tableName = "categories";
                            dialogTitle = "Kategória törlése";
                            break;

                        case 2:
                            tableName = "products";
                            dialogTitle = "Termék törlése";
                            break;

                        case 3:
                            tableName = "inventory";
                            dialogTitle = "Leltár törlése";
                            break;

                        case 4:
                            tableName = "productSizes";
                            dialogTitle = "Termék méret törlése";
                            break;

                        case 5:
                            dialogTitle = "Mentés törlése";
                            break;

                        case 6:
                            tableName = "shops";
                            dialogTitle = "Üzlet törlése";
                            break;

                        case 7:
                            tableName = "colors";
                            dialogTitle = "Szín törlése";
                            break;
                    }

                    final String finalTableName = tableName;

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                    alertDialogBuilder.setTitle(dialogTitle)
                            .setMessage("Biztos, hogy törölni akarod?")
                            .setPositiveButton("Igen", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Backup mode deletes the zip file of that name in base folder
                                    // 3 and reloads only if the delete succeeded.
                                    if( mMode == 5 ) {
                                        File f = new File(new MyUtils().getBaseFolder(3).getAbsolutePath(), recordList.get(rowIndex).get("name"));
                                        boolean deleted = f.delete();
                                        if (deleted) {
                                            getDatas();
                                            gAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        // Inventory -nál törlünk is ne deleted = 1 -et tegyünk bele
                                        if( iMode == 3 ) {
                                            // Inventory rows are removed for real, not flagged
                                            // deleted. Their orderDatas and inventoryDatas child
                                            // rows go first.
                                            // Zero deleted child rows (an empty inventory) still
                                            // counts as success, hence >= 0. The list reloads only
                                            // if the inventory row itself was deleted.
                                            dbHandler.deleteRecords("orderDatas", "inventoryID", recordList.get(rowIndex).get("id"));
                                            int iDeleted = dbHandler.deleteRecords("inventoryDatas", "inventoryID", recordList.get(rowIndex).get("id"));
                                            if( iDeleted >= 0 ){
                                                iDeleted = dbHandler.deleteRecords("inventory", "inventoryID", recordList.get(rowIndex).get("id"));
                                                if( iDeleted > 0 ){
                                                    getDatas();
                                                    gAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        } else {
                                            // Other tables are soft-deleted by setting deleted to
                                            // 1, which the getDatas queries filter out.
                                            ContentValues values = new ContentValues();
                                            values.put("deleted", "1");

                                            int iRet = dbHandler.updateRecord(finalTableName, values, recordList.get(rowIndex).get("id"));
                                            if (iRet > 0) {
                                                // A recordList tömbből is ki kell szednünk, mert az listán van és nem töröltük a listaelemeket
                                                int rec = 0;
                                                // Scans from the start for the first row with the
                                                // same id. It stops at rowIndex at the latest, since
                                                // that row's id matches itself.
                                                while (!recordList.get(rec).get("id").equals(recordList.get(rowIndex).get("id"))) {
                                                    rec++;
                                                }
                                                recordList.remove(rec);
                                                gAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("Nem", null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });

            return convertView;
        }
    }

    /**
     * Rebuilds recordList for the current mode. Every mode but 5 replaces the list with a new
     * query result; the caller must then call notifyDataSetChanged.
     */
    private void getDatas(){
        switch (iMode) {
            case 1:
                recordList = dbHandler.selectRecords("SELECT categoryID as id, categoryName as name, categoryColor FROM categories WHERE deleted = 0 ORDER BY sequence");
                break;

            case 2:
                // Products are limited to the CATEGORY_ID extra and sorted by the sequence saved
                // through the Close button.
                recordList = dbHandler.selectRecords("SELECT productID as id, productName as name, picture FROM products WHERE deleted = 0 AND categoryID = " + getIntent().getExtras().getString("CATEGORY_ID") + " ORDER BY sequence");
                break;

            case 3:
                // The name shows city, shop name and date on three lines joined by line breaks,
                // newest first. The sent, note and shop columns feed the buttons, the Excel export
                // and the mail body.
                recordList = dbHandler.selectRecords("SELECT inventoryID as id, shops.shopCity || x'0a' || shops.shopName || x'0a' || date as name, sent,note, shops.shopName, shops.shopCity, shops.shopPhoneNumber, shops.shopEmail "+
                                                     "FROM inventory "+
                                                     "LEFT OUTER JOIN shops ON (inventory.shopID = shops.shopID) " +
                                                     "WHERE inventory.shopID = " + getIntent().getExtras().getString("SHOP_ID") + " ORDER BY date DESC");
                break;

            case 4:
                // Sizes and the later shop and color queries have no ORDER BY, so their order is
                // whatever the database returns.
                recordList = dbHandler.selectRecords("SELECT sizeID as id, productSize as name FROM productSizes WHERE deleted = 0");
                break;

            case 5:
                MyUtils myUtils = new MyUtils();
                File backupFolder = myUtils.getBaseFolder(3);
                File[] filelist = backupFolder.listFiles();

                // Mode 5 clears the current list in place instead of replacing it.
                recordList.clear();

                if (filelist != null) {
                    // Files are sorted by path, so backups appear in name order.
                    Arrays.sort(filelist);
                    for (int i = 0; i < filelist.length; i++) {
                        // Only zip files whose lower-cased name contains "backup" are listed. The
                        // Inventory_ zips and the Excel files kept in the same folder are skipped.
                        if (filelist[i].getName().toLowerCase().contains("backup") && filelist[i].getName().toLowerCase().endsWith(".zip")) {
                            Map<String, String> Item = new HashMap<String, String>();
                            Item.put("id", filelist[i].getAbsolutePath());
                            Item.put("name", filelist[i].getName());
                            recordList.add(Item);
                        }
                    }
                } else {
                    // A placeholder row is added only when listFiles returns null. A readable
                    // folder without matching files gives an empty list.
                    Map<String, String> Item = new HashMap<String, String>();
                    Item.put("id", "");
                    Item.put("name", "Nincsenek kiválasztható elemek");
                    recordList.add(Item);
                }
                break;

            case 6:
                recordList = dbHandler.selectRecords("SELECT shopID as id, shopName as name FROM shops WHERE deleted = 0");
                break;

            case 7:
                recordList = dbHandler.selectRecords("SELECT colorID as id, colorName as name, colorValue FROM colors WHERE deleted = 0");
                break;

            case 100:
                // Same query as mode 1; this mode only differs in drawing and in returning the
                // picked id.
                recordList = dbHandler.selectRecords("SELECT categoryID as id, categoryName as name, categoryColor FROM categories WHERE deleted = 0 ORDER BY sequence");
                break;
        }

    }

    /**
     * Writes four sheets for the inventory at recordList[iPos] to xlsPath: category totals and
     * product amounts for the inventory, then category totals and colored product lines for the
     * order. It returns false, after showing an error, if any step throws.
     */
    private boolean createExcelFile(int iPos, String xlsPath){
        MyUtils myUtils = new MyUtils();
        File backupDir = myUtils.getBaseFolder(3);

        // The workbook goes into base folder 3, which is created first if missing.
        if( !backupDir.isDirectory() ){
            backupDir.mkdirs();
        }

        try {
            File file = new File(xlsPath);
            WorkbookSettings ws = new WorkbookSettings();
            // The workbook uses the Hungarian locale for its settings.
            ws.setLocale(new Locale("hu", "HU"));

            WritableWorkbook workbook = Workbook.createWorkbook(file,ws);

            WritableSheet sheet = workbook.createSheet("Kategória leltár",0);

            // Cellák létrehozása a lapokon (a, b, c)

            sheet.addCell(new Label(0, 0, "Bolt"));
            // Row 0 holds the shop name; rows 1 and 2 hold labels and the column headers of the
            // summary.
            sheet.addCell(new Label(1, 0, recordList.get(iPos).get("shopName")));

            sheet.addCell(new Label(0, 1, "Árlista:"));
            sheet.addCell(new Label(0, 2, "Kategória összesítve"));
            sheet.addCell(new Label(1, 2, "Készlet db"));

            // The inventoryID test sits in the join condition, not in a WHERE, so every category
            // appears. A category without matching items gets a total of 0 through IFNULL.
            String query = "SELECT categoryName, IFNULL(SUM(amount), 0) as amount " +
                           "FROM categories " +
                           "LEFT OUTER JOIN products ON (products.categoryID = categories.categoryID) " +
                           "LEFT OUTER JOIN inventoryDatas ON (inventoryDatas.productID = products.productID) " +
                           "AND inventoryID = " + recordList.get(iPos).get("id") + " " +
                           "GROUP BY categories.categoryID " +
                           "ORDER BY categories.sequence";
            ArrayList<Map<String, String>> records = dbHandler.selectRecords(query);
            int iRow;
            for (int i = 0; i < records.size(); i++) {
                // Data starts under the three header rows, so the first category lands on row 3.
                iRow = i + 3;
                sheet.addCell(new Label(0, iRow, records.get(i).get("categoryName") ));
                // A null or non-integer amount makes parseInt throw, which ends in the catch and a
                // false return.
                sheet.addCell(new Number(1, iRow, Integer.parseInt(records.get(i).get("amount")) ));
            }

            CellView cv = null;
            // Autosizes the two filled columns of the first sheet.
            for (int i = 0; i < 2; i++) {
                cv = sheet.getColumnView(i);
                cv.setAutosize(true);
                sheet.setColumnView(i, cv);
            }

            WritableFont arialRed = new WritableFont(WritableFont.ARIAL, 10);
            arialRed.setColour(Colour.RED);

            WritableCellFormat formatAR = new WritableCellFormat(arialRed);

            // Column 2, next to the data, carries the note in red and the shop's name, city, email
            // and phone in rows 1 to 4. The other three sheets repeat this block in their first
            // free column.
            sheet.addCell(new Label(2, 0, recordList.get(iPos).get("note"), formatAR));
            sheet.addCell(new Label(2, 1, "Üzlet neve: " + recordList.get(iPos).get("shopName")));
            sheet.addCell(new Label(2, 2, "Település: " + recordList.get(iPos).get("shopCity")));
            sheet.addCell(new Label(2, 3, "Üzlet email címe: " + recordList.get(iPos).get("shopEmail")));
            sheet.addCell(new Label(2, 4, "Leltározó telefonszáma: " + recordList.get(iPos).get("shopPhoneNumber")));

            /* A második lap feltöltése */
            WritableSheet sheet2 = workbook.createSheet("Termék leltár", 1);
            sheet2.addCell(new Label(0, 0, "Kategória"));
            sheet2.addCell(new Label(1, 0, "Termék megnevezése"));
            sheet2.addCell(new Label(2, 0, "Készlet db"));

            // Lists one row per inventoryDatas entry of this inventory, in database order, with
            // its category and product names.
            query = "SELECT categoryName, productName, amount " +
                    "FROM inventoryDatas " +
                    "LEFT OUTER JOIN products ON (inventoryDatas.productID = products.productID) " +
                    "LEFT OUTER JOIN categories ON (products.categoryID = categories.categoryID) " +
                    "WHERE inventoryID = " + recordList.get(iPos).get("id");
            records = dbHandler.selectRecords(query);
            for (int i = 0; i < records.size(); i++) {
                // The product sheet has only one header row, so data starts at row 1.
                iRow = i + 1;
                sheet2.addCell(new Label(0, iRow, records.get(i).get("categoryName") ));
                sheet2.addCell(new Label(1, iRow, records.get(i).get("productName") ));
                sheet2.addCell(new Number(2, iRow, Integer.parseInt(records.get(i).get("amount")) ));
            }


            for (int i = 0; i < 3; i++) {
                cv = sheet2.getColumnView(i);
                cv.setAutosize(true);
                sheet2.setColumnView(i, cv);
            }

            WritableFont arialRed2 = new WritableFont(WritableFont.ARIAL, 10);
            arialRed2.setColour(Colour.RED);

            WritableCellFormat formatBR = new WritableCellFormat(arialRed2);

            sheet2.addCell(new Label(3, 0, recordList.get(iPos).get("note"), formatBR));
            sheet2.addCell(new Label(3, 1, "Üzlet neve: " + recordList.get(iPos).get("shopName")));
            sheet2.addCell(new Label(3, 2, "Település: " + recordList.get(iPos).get("shopCity")));
            sheet2.addCell(new Label(3, 3, "Üzlet email címe: " + recordList.get(iPos).get("shopEmail")));
            sheet2.addCell(new Label(3, 4, "Leltározó telefonszáma: " + recordList.get(iPos).get("shopPhoneNumber")));

            /******* Rendelés kezdése ******/
            WritableSheet sheet3 = workbook.createSheet("Kategória rendelés",2);
            sheet3.addCell(new Label(0, 0, "Kategória összesítve"));
            sheet3.addCell(new Label(1, 0, "Rendelés db"));


            // The order total per category follows the same pattern as the first sheet, summing
            // orderDatas through productDatas. The inventoryID test inside the join keeps
            // categories with no order at 0.
            query = "SELECT categoryName, IFNULL(SUM(amount), 0) as amount " +
                    "FROM categories " +
                    "LEFT OUTER JOIN products ON (categories.categoryID = products.categoryID) " +
                    "LEFT OUTER JOIN productDatas ON (products.productID = productDatas.productID) " +
                    "LEFT OUTER JOIN orderDatas ON (productDatas.pdataID = orderDatas.pdataID AND inventoryID = " + recordList.get(iPos).get("id") + ") " +
                    "GROUP BY categories.categoryID " +
                    "ORDER BY categories.sequence";
            records = dbHandler.selectRecords(query);
            for (int i = 0; i < records.size(); i++) {
                iRow = i + 1;
                sheet3.addCell(new Label(0, iRow, records.get(i).get("categoryName")));
                sheet3.addCell(new Number(1, iRow, Integer.parseInt(records.get(i).get("amount"))));
            }

            for (int i = 0; i < 2; i++) {
                cv = sheet3.getColumnView(i);
                cv.setAutosize(true);
                sheet3.setColumnView(i, cv);
            }

            WritableFont arialRed3 = new WritableFont(WritableFont.ARIAL, 10);
            arialRed3.setColour(Colour.RED);

            WritableCellFormat formatCR = new WritableCellFormat(arialRed3);

            sheet3.addCell(new Label(2, 0, recordList.get(iPos).get("note"), formatCR));
            sheet3.addCell(new Label(2, 1, "Üzlet neve: " + recordList.get(iPos).get("shopName")));
            sheet3.addCell(new Label(2, 2, "Település: " + recordList.get(iPos).get("shopCity")));
            sheet3.addCell(new Label(2, 3, "Üzlet email címe: " + recordList.get(iPos).get("shopEmail")));
            sheet3.addCell(new Label(2, 4, "Leltározó telefonszáma: " + recordList.get(iPos).get("shopPhoneNumber")));



            WritableSheet sheet4 = workbook.createSheet("Termék rendelés", 3);
            sheet4.addCell(new Label(0, 0, "Kategória"));
            sheet4.addCell(new Label(1, 0, "Termék megnevezése"));
            sheet4.addCell(new Label(2, 0, "Szín"));
            sheet4.addCell(new Label(3, 0, "Rendelés db"));

            // Only order lines with a positive amount are listed, sorted by category then product
            // sequence, with the color name from productDatas.
            query = "SELECT categoryName, productName, colorName, amount " +
                    "FROM orderDatas " +
                    "LEFT OUTER JOIN productDatas ON (orderDatas.pdataID = productDatas.pdataID) " +
                    "LEFT OUTER JOIN products ON (productDatas.productID = products.productID) " +
                    "LEFT OUTER JOIN categories ON (products.categoryID = categories.categoryID) " +
                    "LEFT OUTER JOIN colors ON (productDatas.colorID = colors.colorID) " +
                    "WHERE inventoryID = " + recordList.get(iPos).get("id") + " AND amount > 0 " +
                    "ORDER BY categories.sequence, products.sequence";
            records = dbHandler.selectRecords(query);
            for (int i = 0; i < records.size(); i++) {
                iRow = i + 1;
                sheet4.addCell(new Label(0, iRow, records.get(i).get("categoryName")));
                sheet4.addCell(new Label(1, iRow, records.get(i).get("productName")));
                sheet4.addCell(new Label(2, iRow, records.get(i).get("colorName")));
                sheet4.addCell(new Number(3, iRow, Integer.parseInt(records.get(i).get("amount"))));
            }

            /******* Cellák méretének beállítása a lapokon *******/
            for (int i = 0; i < 4; i++) {
                cv = sheet4.getColumnView(i);
                cv.setAutosize(true);
                sheet4.setColumnView(i, cv);
            }

            WritableFont arialRed4 = new WritableFont(WritableFont.ARIAL, 10);
            arialRed4.setColour(Colour.RED);

            WritableCellFormat formatDR = new WritableCellFormat(arialRed4);

            sheet4.addCell(new Label(4, 0, recordList.get(iPos).get("note"), formatDR));
            sheet4.addCell(new Label(4, 1, "Üzlet neve: " + recordList.get(iPos).get("shopName")));
            sheet4.addCell(new Label(4, 2, "Település: " + recordList.get(iPos).get("shopCity")));
            sheet4.addCell(new Label(4, 3, "Üzlet email címe: " + recordList.get(iPos).get("shopEmail")));
            sheet4.addCell(new Label(4, 4, "Leltározó telefonszáma: " + recordList.get(iPos).get("shopPhoneNumber")));

            /******* Adatok kiírása az excelbe *******/
            workbook.write();
            workbook.close();

            // Shown only after the file was fully written.
            myUtils.myToast(mContext,"Excel tábla elkészült.",Color.BLUE,-1);

        } catch(Exception e) {
            // Any library, I/O or parse exception lands here; the message is shown and false tells
            // the caller not to offer mailing.
            new MyUtils().WriteError(mContext, "Excel tábla létrehozási hiba! " + e.getMessage(), "");
            return false;
        }

        return true;
    }

    /**
     * Dumps the inventory's inventory, inventoryDatas and shops rows to text files in base folder
     * 2, zips them into base folder 3 and uploads the zip once zipping succeeds. Zip and upload
     * run asynchronously, so a true result only means the text files were written and zipping
     * started.
     */
    private boolean backupAndUploadInventory(String inventoryID){
        try {
            DbHandler dbHandler = new DbHandler( mContext );

            // The order matters: reading the inventory rows sets shopID, which the later shops
            // query needs.
            String[] fileNameArray = new String[] { "inventory", "inventoryDatas", "shops" };

            // dirChecker is called so the folder exists before any text file is created in it.
            File BackupDir = new MyUtils().getBaseFolder(2);
            new MyUtils().dirChecker(BackupDir.toString());

            String shopID = null;
            // Táblák kimentése
            for (int t = 0; t < fileNameArray.length; t++) {
                String fName = fileNameArray[t];

                File tableFile = new File(BackupDir.toString() + "/" + fName + ".txt"); // Ide másoljuk a rekordot

                // Each table file is deleted and recreated, so the appending writer below starts
                // from an empty file.
                if (tableFile.exists()) {
                    tableFile.delete();
                }

                try{
                    tableFile.createNewFile();
                    ArrayList<Map<String, String>> records;
                    if( fName.equals("shops") ){
                        // shopID comes from the inventory rows read earlier in this loop; shops is
                        // last in the array so it is set by then.
                        records = dbHandler.selectRecords("SELECT * FROM " + fName + " WHERE shopID = " + shopID);
                    } else {
                        records = dbHandler.selectRecords("SELECT * FROM " + fName + " WHERE inventoryID = " + inventoryID);
                    }

                    BufferedWriter bWriter = new BufferedWriter(new FileWriter(tableFile, true));

                    for (int i = 0; i < records.size(); i++) {
                        String sFields = "";
                        // Field names come from the first record's key set, and each row is
                        // written as "key=value;" pairs, the values encoded by txtValue. This
                        // assumes every row of one table has the same columns, which holds for a
                        // single SELECT *.
                        Iterator<String> keyIterator = records.get(0).keySet().iterator();
                        while (keyIterator.hasNext()) {
                            String key = keyIterator.next();
                            String value = records.get(i).get(key);
                            sFields = sFields + key + "=" + new MyUtils().txtValue(value, true) + ";";

                            // If several inventory rows were read, the last one's shopID wins.
                            if( fName.equals("inventory") && key.equals("shopID") ) shopID = records.get(i).get(key);
                        }

                        bWriter.append(sFields);
                        bWriter.newLine();
                    }

                    // The writer is closed before zipping reads the file.
                    bWriter.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    new MyUtils().singleError(mContext,"Nem tudtam létrehozni a tábla.txt állományt!");
                    // A failed table file stops the whole backup; no zip or upload is attempted.
                    return false;
                }
            }
            // End táblák kimentése


            // A kimentett TXT fájlok zippelése
            ArrayList<String> zipFiles = new ArrayList<>();
            File tablesFolder = new MyUtils().getBaseFolder(2);

            // If the folder cannot be listed, filelist is null and the loop throws, which the
            // outer catch turns into a false return.
            File[] filelist = tablesFolder.listFiles();

            for (int i=0; i < filelist.length; i++){
                for (int j=0; j < fileNameArray.length; j++) {
                    // Only the three table files written above are zipped; other files in the
                    // folder are ignored.
                    if( filelist[i].getName().equals( fileNameArray[j] + ".txt") ){
                        zipFiles.add( filelist[i].getAbsolutePath() );
                    }
                }
            }

            // The name carries the current date and time, so each send makes a new zip. Its name
            // lacks "backup", so mode 5 does not list it.
            final String zipName = "Inventory_" +  new MyUtils().getCurrentDateTime(false)  + ".zip";
            ZipCompress zip = new ZipCompress(mContext,
                            zipFiles,
                            new MyUtils().getBaseFolder(3).getAbsolutePath() + "/" + zipName, new ZipCompress.PostZip() {
                public void zipCompressWasSuccesfull(Boolean success) {
                    if( success ){
                        // Server, port, user, password and remote folder come from saved settings,
                        // each falling back to the default passed with it. A non-numeric port
                        // setting makes Integer.valueOf throw inside this callback.
                        UploadFile uploadTask = new UploadFile(mContext,
                                                               new MyUtils().readSetting(mContext,"ftp_server_name","ftp.atw.hu"),
                                                               Integer.valueOf(new MyUtils().readSetting(mContext,"ftp_server_port","21")),
                                                               new MyUtils().readSetting(mContext,"ftp_username","FTP_USERNAME"),
                                                               new MyUtils().readSetting(mContext,"ftp_password","FTP_PASSWORD"),
                                                               new MyUtils().readSetting(mContext,"ftp_folder","projects/tableinventory/"),
                                                               new File( new MyUtils().getBaseFolder(3), zipName),
                                                               new UploadFile.PostUpload() {
                            public void uploadWasSuccesfull(Boolean success) {
                                if (success){
                                    new MyUtils().myToast(mContext,"Sikerült elküldeni a leltár adatokat!",-1,-1);
                                }
                            }
                        });

                        // The upload is async too; only its success is reported, failures stay
                        // silent here.
                        uploadTask.execute();

                    } else {
                        new MyUtils().singleError(mContext,"Nem tudtam elkészíteni a feltöltendő zip állományt!");
                    }
                }
            });

            // Starts zipping and returns at once; the callback above handles the result later.
            zip.execute();

        } catch (Exception e) {
            // Catches anything thrown while preparing the files or starting the zip, shows the
            // message and reports false.
            new MyUtils().WriteError(mContext, "Leltár TXT létrehozási hiba! " + e.getMessage(), "");
            return false;
        }

        return true;
    }


}
