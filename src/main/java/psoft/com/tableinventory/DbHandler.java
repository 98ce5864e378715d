/*
 * Manages the app's SQLite database, defining every table's schema as string arrays in tableList.
 * onCreate builds each table listed in tables. onUpgrade adds only missing tables and columns, so
 * no data is migrated or dropped. Each CRUD helper opens the database, runs one statement, closes
 * it, and returns rows as lists of column-name-to-string maps. checkDbIsValid tests a separate
 * database file against the same schema, and copyRecord duplicates a row through
 * selectRecordDetails and insertRecord.
 */
package psoft.com.tableinventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DbHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which is how
     * columns newly added to tableList reach them.
     */
    private static final int DATABASE_VERSION = 13;
    private static final String DATABASE_NAME = "TableInventory";

    private Context mContext;

    /**
     * For each table two arrays must stay index-aligned: element i of the Fields array names the
     * column that element i of the CreateFields array defines. Element 0 is the primary key, which
     * the single-record helpers look up by.
     */
    private static Map<String, String[]> tableList;

    /**
     * Every name here needs both a Fields and a CreateFields entry in tableList, or the lookups
     * below get null and throw a NullPointerException.
     */
    private String[] tables = new String[]{"inventory", "inventoryDatas", "orderDatas", "products", "productDatas", "categories", "productSizes", "shops", "colors", "baseDatas"};

    public DbHandler(Context mContext) {
        super(mContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = mContext;

        // The static map is rebuilt by each constructor with identical content.
        tableList = new HashMap<String, String[]>();

        tableList.put("inventoryFields", new String[]{"inventoryID", "shopID", "date", "sent", "note", "deleted"});
        tableList.put("inventoryCreateFields", new String[]{"inventoryID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL", "shopID INTEGER", "date DATE", "sent BOOLEAN DEFAULT 0", "note VARCHAR", "deleted BOOLEAN DEFAULT '0'"});

        tableList.put("inventoryDatasFields", new String[]{"idataID", "inventoryID", "productID", "amount"});
        tableList.put("inventoryDatasCreateFields", new String[]{"idataID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL", "inventoryID INTEGER", "productID INTEGER", "amount INTEGER DEFAULT 0"});

        tableList.put("orderDatasFields", new String[]{"odataID", "inventoryID", "pdataID", "amount"});
        tableList.put("orderDatasCreateFields", new String[]{"odataID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL", "inventoryID INTEGER", "pdataID INTEGER", "amount INTEGER DEFAULT 0"});

        tableList.put("productsFields", new String[]{"productID", "productName", "type", "categoryID", "picture", "sizeID", "sequence", "deleted"});
        tableList.put("productsCreateFields", new String[]{"productID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL", "productName VARCHAR DEFAULT ''", "type INTEGER DEFAULT 0", "categoryID INTEGER", "picture VARCHAR DEFAULT NULL", "sizeID INTEGER", "sequence INTEGER DEFAULT 0", "deleted BOOLEAN DEFAULT 0"});

        tableList.put("productDatasFields", new String[]{"pdataID", "productID", "colorID", "deleted"});
        tableList.put("productDatasCreateFields", new String[]{"pdataID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL", "productID INTEGER", "colorID INTEGER", "deleted BOOLEAN DEFAULT 0"});

        tableList.put("categoriesFields", new String[]{"categoryID", "categoryName", "categoryColor", "sequence", "deleted"});
        tableList.put("categoriesCreateFields", new String[]{"categoryID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL", "categoryName VARCHAR DEFAULT ''", "categoryColor INTEGER DEFAULT -1", "sequence INTEGER DEFAULT 0", "deleted BOOLEAN DEFAULT '0'"});

        tableList.put("productSizesFields", new String[]{"sizeID", "productSize", "deleted"});
        tableList.put("productSizesCreateFields", new String[]{"sizeID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL", "productSize VARCHAR", "deleted BOOLEAN DEFAULT '0'"});

        tableList.put("shopsFields", new String[]{"shopID", "shopName", "shopEmail", "shopPhoneNumber", "shopCity", "deleted"});
        tableList.put("shopsCreateFields", new String[]{"shopID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL", "shopName VARCHAR", "shopEmail VARCHAR", "shopPhoneNumber VARCHAR", "shopCity VARCHAR", "deleted BOOLEAN DEFAULT '0'"});

        tableList.put("colorsFields", new String[]{"colorID", "colorName", "colorValue", "deleted"});
        tableList.put("colorsCreateFields", new String[]{"colorID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL", "colorName VARCHAR", "colorValue INTEGER DEFAULT -1", "deleted BOOLEAN DEFAULT '0'"});

        tableList.put("baseDatasFields", new String[]{"dbVersion"});
        tableList.put("baseDatasCreateFields", new String[]{"dbVersion INTEGER"});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String aTable : tables) {
            createATable(db, aTable);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        //tábla sincs?
        for (String aTable : tables) {
            // An empty result from sqlite_master means the table is absent.
            Cursor theC = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='" + aTable + "'", null);
            if (!theC.moveToFirst()) {
                createATable(db, aTable);
            }
            theC.close();
        }

        //mező sincs?
        for (String aTable : tables) {
            // Only the cursor's column names are needed, and getColumnIndex works on them even
            // when the table has no rows.
            Cursor theC = db.query(true, aTable, null, null, null, null, null, null, null);
            String alterT = "ALTER TABLE " + aTable;
            // For example, if products lacks "sequence" (index 6), this runs "ALTER TABLE products
            // ADD COLUMN sequence INTEGER DEFAULT 0". Columns are only added, never removed or
            // retyped.
            for (int i = 0; i < tableList.get(aTable + "Fields").length; i++) {
                if (theC.getColumnIndex(tableList.get(aTable + "Fields")[i]) == -1) {
                    db.execSQL(alterT + " ADD COLUMN " + tableList.get(aTable + "CreateFields")[i]);
                }
            }
            theC.close();
        }
    }

    public void createATable(SQLiteDatabase db, String tableName) {
        String theQuery = "CREATE TABLE IF NOT EXISTS " + tableName + " (";
        // Each definition is followed by a comma except the last, which gets ");". For example,
        // baseDatas yields "CREATE TABLE IF NOT EXISTS baseDatas (dbVersion INTEGER);".
        for (int j = 0; j < tableList.get(tableName + "CreateFields").length; j++) {
            theQuery += tableList.get(tableName + "CreateFields")[j] + (j < tableList.get(tableName + "CreateFields").length - 1 ? "," : ");");
        }
        db.execSQL(theQuery);
    }

    public long insertRecord(String theTable, ContentValues theValues) {
        SQLiteDatabase db = this.getWritableDatabase();

        // SQLiteDatabase.insert returns the new row ID, or -1 on failure.
        long newRecordId = db.insert(theTable, null, theValues);
        db.close();

        return newRecordId;
    }

    public ArrayList<Map<String, String>> selectRecordDetails(String theTable, String theRecordID) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The record is found by the table's first Fields entry, its primary key, and the ID is
        // concatenated into the SQL text. The result holds one map at most, and the list is empty
        // when no row matches.
        Cursor cursor = db.rawQuery("SELECT * FROM " + theTable + " WHERE " + tableList.get(theTable + "Fields")[0] + " = " + theRecordID, null);
        ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

        if (cursor.moveToFirst()) {
            Map<String, String> tempMap = new HashMap<String, String>();
            for (int g = 0; g < cursor.getColumnCount(); g++) {
                // Every value is read as a string, and SQL NULL becomes a null map value.
                tempMap.put(cursor.getColumnName(g), cursor.getString(g));
            }
            data.add(tempMap);
        }

        cursor.close();
        db.close();
        return data;
    }

    public ArrayList<Map<String, String>> selectRecords(String theQuery) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Any query is accepted. Map keys are the result column names, so aliases or duplicate
        // names across joined tables decide which key holds which value.
        Cursor cursor = db.rawQuery(theQuery, null);
        ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();

        if (cursor.moveToFirst()) {
            do {
                Map<String, String> tempMap = new HashMap<String, String>();
                for (int g = 0; g < cursor.getColumnCount(); g++) {
                    tempMap.put(cursor.getColumnName(g), cursor.getString(g));
                }
                result.add(tempMap);
            } while (cursor.moveToNext());

        }

        cursor.close();
        db.close();
        return result;
    }

    public int updateRecord(String theTable, ContentValues theValues, String theRecordID) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The ID is bound as an argument. The return value is the number of rows changed, 0 when
        // none match.
        String where = tableList.get(theTable + "Fields")[0] + " = ?";
        String[] whereArgs = {theRecordID};

        int i = db.update(theTable, theValues, where, whereArgs);
        db.close();

        return i;
    }

    public int updateRecord(String theTable, ContentValues theValues, String where, String theRecordID) {
        SQLiteDatabase db = this.getWritableDatabase();

        where += " = ?";
        String[] whereArgs = {theRecordID};

        int i = db.update(theTable, theValues, where, whereArgs);
        db.close();
        return i;
    }

    public int deleteRecords(String theTable, String where, String theKey) {
        SQLiteDatabase db = this.getWritableDatabase();

        where += " = ?";
        String[] whereArgs = {theKey};

        int i = db.delete(theTable, where, whereArgs);
        db.close();
        return i;
    }

    public void rawSQLQuery(String theQ) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Runs statements that return no rows; any result of a SELECT passed here is discarded.
        db.execSQL(theQ);
        db.close();
    }

    protected boolean checkDbIsValid(File theDb) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            // The file is opened read-only, so validation cannot change it.
            db = SQLiteDatabase.openDatabase(theDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            for (String aTable : tables) {
                // If a table is missing, query throws SQLiteException, handled below.
                c = db.query(true, aTable, null, null, null, null, null, null, null);
                for (int t = 0; t < tableList.get(aTable + "Fields").length; t++) {
                    // If a column is missing, this throws IllegalArgumentException. Extra columns
                    // in the file do not cause a failure.
                    c.getColumnIndexOrThrow(tableList.get(aTable + "Fields")[t]);
                }

                c.close();
            }
            db.close();
            // Returns true only when every listed table has every expected column.
            return true;
        } catch (IllegalArgumentException ex) {
            new MyUtils().singleError(mContext, "Az adatállomány jó, de nem megfelelő mezőket tartalmaz!");
            ex.printStackTrace();
        } catch (SQLiteException ex) {
            new MyUtils().singleError(mContext, "Az adatállomány nem megfelelő!");
            ex.printStackTrace();
        } catch (Exception ex) {
            new MyUtils().singleError(mContext, "Egyéb hiba!");
            ex.printStackTrace();
        }
        // On an error path the cursor and database still open are closed here.
        if (c != null) c.close();
        if (db != null) db.close();
        return false;
    }

    //creates a new copy of the data of a record
    //the target is: theTable, source id is: theID
    //there is no check for proper parameters
    public long copyRecord(String theTable, String theID) {
        // The source row must exist, since only element 0 is read.
        ArrayList<Map<String, String>> originalRecord = selectRecordDetails(theTable, theID);
        ContentValues cv = new ContentValues();
        // Starting at 1 skips the primary key so the insert assigns a new ID. For a categories row
        // with 5 columns, this copies categoryName, categoryColor, sequence and deleted.
        for (int i = 1; i < originalRecord.get(0).size(); i++) {
            cv.put(tableList.get(theTable + "Fields")[i], originalRecord.get(0).get(tableList.get(theTable + "Fields")[i]));
        }
        // The return value is the new row's ID, or -1 if the insert failed.
        return insertRecord(theTable, cv);
    }


}
