/*
 * Start menu of the app: it shows panels by user type, routes the image buttons to list screens or
 * settings, and at creation starts an app update check and a master-data version check. Master
 * data flows from the version check to a confirm dialog, DownloadAFile, ZipExtract and
 * importTablesAsyncTask, then preferences are restored and the new dbVersion is stored. Inventory
 * files flow from getInventoryFilesAsyncTask into mRemoteFiles and mRemoteFileIndex, then
 * DownloadService is started for one file at a time. The receiver handles each DOWNLOAD.RESULT by
 * deleting the remote file, unzipping, importing with importInventoryDatasAsyncTask and starting
 * the next download. onActivityResult chains list screens by request code.
 */
package psoft.com.tableinventory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import psoft.com.helper.CheckIsThereUpdatedDatabase;
import psoft.com.helper.DownloadAFile;
import psoft.com.helper.DownloadService;
import psoft.com.helper.FTPException;
import psoft.com.helper.FTPUtility;
import psoft.com.helper.UpdateApp;
import psoft.com.helper.ZipExtract;

/**
 * Serves as the shared click handler for the seven buttons registered in onCreate; the manual and
 * close icons use their own anonymous listeners instead.
 */
public class Activity_StartMenu extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the activity itself so nested anonymous callbacks can pass it as a Context, where a
     * bare this would mean the callback object.
     */
    private Activity_StartMenu mContext;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private DbHandler dbHandler;
    /**
     * Comes from the USERTYPE extra: 1 shows the base-data panel and hides the closed panel, and
     * any other value does the reverse. It is also forwarded to the settings screen.
     */
    private int iUserType;
    /**
     * Request code for the settings screen; onActivityResult reopens settings when that screen
     * returns RESTART=true.
     */
    private static final int RESTART_PREFERENCES = 10;
    /**
     * Remote inventory file names from the last non-empty listing; the receiver reads it to choose
     * the next download after each import.
     */
    private ArrayList<String> mRemoteFiles;
    /**
     * Position in mRemoteFiles of the file being processed; reset to 0 when a listing arrives and
     * advanced by the receiver only after a successful import.
     */
    private int mRemoteFileIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_menu);
        mContext = Activity_StartMenu.this;

        // getExtras() must not be null here; a missing USERTYPE key makes getInt return 0, which
        // selects the closed-panel layout.
        iUserType = getIntent().getExtras().getInt("USERTYPE");
        LinearLayout lytBaseDatas = (LinearLayout) findViewById(R.id.lytBaseDatas);
        lytBaseDatas.setVisibility(iUserType == 1 ? View.VISIBLE : View.GONE);
        LinearLayout lytClosed = (LinearLayout) findViewById(R.id.lytClosed);
        lytClosed.setVisibility(iUserType == 1 ? View.GONE : View.VISIBLE);

        ImageView imgManual = (ImageView) findViewById(R.id.imgManual);
        imgManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Használati utasítás");
                builder.setPositiveButton("Bezár", null);
                String textOfManual = getString(R.string.text_of_manual);
                // The two-argument Html.fromHtml exists only from API 24 (N); older devices use
                // the single-argument form.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    builder.setMessage(Html.fromHtml(textOfManual, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    builder.setMessage(Html.fromHtml(textOfManual));
                }
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        ImageView imgClose = (ImageView) findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
        // If the package lookup fails, the version label keeps its layout text and only a stack
        // trace is printed.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            txtVersion.setText("Verzió: " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Kept as a field because the master-data callback below uses it to read and write the
        // stored dbVersion.
        dbHandler = new DbHandler(mContext);

        ImageView imgInventory = (ImageView) findViewById(R.id.imgInventory);
        imgInventory.setOnClickListener(this);
        ImageView imgSettings = (ImageView) findViewById(R.id.imgSettings);
        imgSettings.setOnClickListener(this);
        ImageView imgCategories = (ImageView) findViewById(R.id.imgCategories);
        imgCategories.setOnClickListener(this);
        ImageView imgProducts = (ImageView) findViewById(R.id.imgProducts);
        imgProducts.setOnClickListener(this);
        ImageView imgSizes = (ImageView) findViewById(R.id.imgSizes);
        imgSizes.setOnClickListener(this);
        ImageView imgColors = (ImageView) findViewById(R.id.imgColors);
        imgColors.setOnClickListener(this);
        ImageView imgDownloadInventories = (ImageView) findViewById(R.id.imgDownloadInventories);
        imgDownloadInventories.setOnClickListener(this);

        // The UpdateApp instance is not kept; it is given the server_url setting (with a default
        // URL) and the APK file name.
        new UpdateApp(mContext, true,
                new MyUtils().readSetting(mContext, "server_url", "http://files.example/projects/tableinventory/"),
                "TableInventory.apk");

        //elsődleges adatbázis frissítése
        new CheckIsThereUpdatedDatabase(mContext,
                new MyUtils().readSetting(mContext, "server_url", "http://files.example/projects/tableinventory/"),
                "dbVersion.txt", new CheckIsThereUpdatedDatabase.PostUpdate() {
            @Override
            public void thereisANewDatabase(Boolean success) {
                // The version check reports true when a newer master dataset is available; false
                // leaves everything unchanged and shows nothing.
                if (success) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getResources().getString(R.string.app_name))
                            .setMessage("Frissebb törzsállomány van a szerveren! Letöltöd most?")
                            .setCancelable(false)
                            .setPositiveButton("Rendben", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The same folder is used as the download target and the
                                    // extraction target, so ZipExtract finds BaseDatas.zip where
                                    // DownloadAFile put it.
                                    final String mDestPath = new MyUtils().getBaseFolder(3).toString();
                                    new DownloadAFile(mContext,
                                            new MyUtils().readSetting(mContext, "server_url", "http://files.example/projects/tableinventory/"),
                                            "BaseDatas.zip", mDestPath, new DownloadAFile.PostDownload() {
                                        @Override
                                        public void downloadWasSuccesfull(Boolean success) {
                                            if (success) {
                                                // Appending "/" as a child yields the same folder
                                                // path as mDestPath.
                                                final File destFolder = new File(mDestPath, "/");
                                                File zipFile = new File(destFolder, "BaseDatas.zip");
                                                //kibontás
                                                new ZipExtract(mContext, zipFile.toString(), destFolder.toString() + "/",
                                                        new ZipExtract.PostZip() {
                                                    @Override
                                                    public void unzipWasSuccesfull(Boolean success) {
                                                        // The table import reads its .txt files from
                                                        // getBaseFolder(2), not from the extraction folder
                                                        // used here.
                                                        if (success) {
                                                            //táblák importálása adatbázisba
                                                            new importTablesAsyncTask(mContext, new importTablesAsyncTask.PostImport() {
                                                                @Override
                                                                public void importWasSuccesfull(Boolean success) {
                                                                    if (success) {
                                                                        // Preferences are reloaded from preferences.xml in
                                                                        // getBaseFolder(0) only after every table imported
                                                                        // without IOException.
                                                                        File baseFolder = new MyUtils().getBaseFolder(0);
                                                                        //beállítások visszatöltése
                                                                        new MyUtils().restorePreferences(mContext, baseFolder.toString() + "/preferences.xml");
                                                                        new MyUtils().myToast(mContext,
                                                                                "Sikeresen importáltam az új törzsállományt!", -1, -1);
                                                                        //az aktuális dbVersion beolvasása a fájlból, majd beállítása az adatbázisban
                                                                        File file = new File(Environment.getExternalStorageDirectory(), "Download/dbVersion.txt");
                                                                        // Only the first line of Download/dbVersion.txt on
                                                                        // external storage is used; an empty file gives
                                                                        // null, which becomes SQL NULL in the update or a
                                                                        // null value in the insert.
                                                                        try {
                                                                            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                                                                            String dbVersion = br.readLine();
                                                                            br.close();
                                                                            // The row count of baseDatas decides between UPDATE
                                                                            // and INSERT; the UPDATE has no WHERE clause, so it
                                                                            // rewrites every row.
                                                                            ArrayList<Map<String, String>> data = dbHandler.selectRecords("SELECT dbVersion FROM baseDatas");
                                                                            if (data.size() > 0) {
                                                                                //nem 0, tehát már történt verzió rögzítés, akkor update
                                                                                String dbVersionLiteral = dbVersion == null ? "NULL" : "'" + dbVersion.replace("'", "''") + "'";
                                                                                dbHandler.rawSQLQuery("UPDATE baseDatas SET dbVersion = " + dbVersionLiteral);
                                                                            } else {
                                                                                //ha 0, akkor az első rögzítés, insert
                                                                                ContentValues values = new ContentValues();
                                                                                values.put("dbVersion", dbVersion);
                                                                                dbHandler.insertRecord("baseDatas", values);
                                                                            }
                                                                        } catch (Exception ex) {
                                                                            Log.e(mContext.getResources().getString(R.string.app_name), "Frissítési hiba! " + ex.getMessage());
                                                                            ex.printStackTrace();
                                                                        }
                                                                    }
                                                                }
                                                            }).execute();
                                                        }
                                                    }
                                                }
                                                ).execute();
                                            }
                                        }
                                    }).execute();
                                }
                            });
                    // Choosing cancel leaves the local master data untouched.
                    builder.setNegativeButton("Mégsem", null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Settings and inventory download are handled first; every other registered button falls
        // through to opening Activity_ListAllRecords with a MODE value.
        if (v.getId() == R.id.imgSettings) {
            startSettings();
        } else if (v.getId() == R.id.imgDownloadInventories) {
            //lenti lelltárfájlok letöltése
            new getInventoryFilesAsyncTask(mContext, new getInventoryFilesAsyncTask.PostGetFiles() {
                @Override
                public void getFilesWasSuccesfull(ArrayList<String> remoteFiles) {
                    //hiba esetén null jön, azt már naplóztuk
                    if (remoteFiles == null) {
                        return;
                    }
                    if (remoteFiles.size() > 0) {
                        // Stored in fields because the download result arrives later through the
                        // receiver, which needs the list and the current index to continue.
                        mRemoteFiles = remoteFiles;
                        mRemoteFileIndex = 0;
                        Intent intent = new Intent(mContext, DownloadService.class);
                        // The ftp_folder prefix is stripped from the listed name; with the default
                        // setting, projects/tableinventory/Inventory_1.zip becomes
                        // Inventory_1.zip. replace removes every occurrence, not just a leading
                        // one.
                        final String sTemp = mRemoteFiles.get(mRemoteFileIndex).replace(new MyUtils().readSetting(mContext, "ftp_folder", "projects/tableinventory/"), "");
                        intent.putExtra("FILENAME", sTemp);
                        File Destination = new MyUtils().getBaseFolder(3);
                        intent.putExtra("DESTPATH", Destination.toString());
                        intent.putExtra("URL", new MyUtils().readSetting(mContext, "server_url",
                                "http://files.example/projects/tableinventory/"));
                        // No result is awaited here; the chain continues in receiver when a
                        // DOWNLOAD.RESULT broadcast arrives.
                        startService(intent);
                    } else {
                        new MyUtils().myToast(mContext, "Nincsenek leltárfájl(ok) a szerveren!",
                                ContextCompat.getColor(mContext, R.color.orange), Color.BLACK);
                    }
                }
            }).execute();
        } else {
            // Only five button ids can reach this branch, and each one matches a case, so every
            // intent gets a MODE.
            Intent intent = new Intent(mContext, Activity_ListAllRecords.class);
            switch (v.getId()) {
                case R.id.imgInventory:
                    intent.putExtra("MODE", 6);
                    break;
                case R.id.imgColors:
                    intent.putExtra("MODE", 7);
                    break;
                case R.id.imgCategories:
                    intent.putExtra("MODE", 1);
                    break;
                case R.id.imgProducts:
                    intent.putExtra("MODE", 100);
                    break;
                case R.id.imgSizes:
                    intent.putExtra("MODE", 4);
                    break;
            }
            // Inventory and products are opened for a result (600 and 700) so onActivityResult can
            // lead on to the next selection screen; the other list screens are opened plainly.
            if (v.getId() == R.id.imgInventory) {
                //boltkiválasztása
                startActivityForResult(intent, 600);
            } else if (v.getId() == R.id.imgProducts) {
                //kategória kiválasztása
                startActivityForResult(intent, 700);
            } else {
                startActivity(intent);
            }
        }
    }

    /**
     * Drives the download queue: it runs the steps for one file and, on success, starts the
     * download of the next one.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The IntentFilter only admits DOWNLOAD.RESULT, so getAction is non-null here.
            if (intent.getAction().equals("DOWNLOAD.RESULT")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // When RESULT is true, RESULT_STRING is the downloaded file name and is used
                    // for both the remote path (ftp_folder + name) and the local zip; when false,
                    // it is shown as the error text.
                    boolean bDone = extras.getBoolean("RESULT");
                    final String sResult = extras.getString("RESULT_STRING");
                    if (bDone) {
                        //töröljük a remote fájlt
                        new deleteInventoryRemoteFile(mContext, new MyUtils().readSetting(mContext, "ftp_folder", "projects/tableinventory/") + sResult,
                                new deleteInventoryRemoteFile.PostDeleteFile() {
                            @Override
                            public void DeleteFileWasSuccesfull(Boolean success) {
                                // The remote file is deleted before extraction and import. A
                                // failure at any later step stops the queue, and the remaining
                                // files are not downloaded.
                                if (success) {
                                    //kibontás
                                    final String mDestPath = new MyUtils().getBaseFolder(3).toString();
                                    final File destFolder = new File(mDestPath, "/");
                                    final File zipFile = new File(destFolder, sResult);
                                    new ZipExtract(mContext, zipFile.toString(), destFolder.toString() + "/",
                                            new ZipExtract.PostZip() {
                                        @Override
                                        public void unzipWasSuccesfull(Boolean success) {
                                            if (success) {
                                                //lelttár adatok imdportálása
                                                new importInventoryDatasAsyncTask(mContext, new importInventoryDatasAsyncTask.PostInventoryImport() {
                                                    @Override
                                                    public void importWasSuccesfull(Boolean success) {
                                                        if (success) {
                                                            //jöhet a következő, ha van
                                                            //töröljük a lokális fájlt
                                                            File file1 = new File(mDestPath, sResult);
                                                            // The local zip is removed only after its data has
                                                            // been imported.
                                                            file1.delete();
                                                            // Pre-increment moves to the next file before the
                                                            // bounds check; with three files, the index becomes
                                                            // 1 and then 2 to start downloads, and on reaching 3
                                                            // the check fails and the success toast is shown.
                                                            if (mRemoteFiles.size() > ++mRemoteFileIndex) {
                                                                Intent intent1 = new Intent(mContext, DownloadService.class);
                                                                final String sTemp = mRemoteFiles.get(mRemoteFileIndex).replace(new MyUtils().readSetting(mContext, "ftp_folder", "projects/tableinventory/"), "");
                                                                intent1.putExtra("FILENAME", sTemp);
                                                                intent1.putExtra("DESTPATH", mDestPath);
                                                                intent1.putExtra("URL",
                                                                        new MyUtils().readSetting(mContext, "server_url",
                                                                                "http://files.example/projects/tableinventory/"));
                                                                startService(intent1);
                                                            } else {
                                                                new MyUtils().myToast(mContext,
                                                                        "A leltár importálása sikeres volt!", -1, -1);
                                                            }
                                                        }
                                                    }
                                                }).execute();
                                            }
                                        }
                                    }).execute();
                                }
                            }
                        }).execute();
                    } else {
                        // A failed download ends the queue at this file.
                        new MyUtils().singleError(mContext, sResult);
                    }
                }
            }
        }
    };

    //töröljük a távoli fájlt
    public static class deleteInventoryRemoteFile extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Starts false and is set true when the delete is refused or throws; the finally block
         * returns its negation.
         */
        private boolean bError = false;
        /**
         * Full remote path: the ftp_folder setting followed by the file name.
         */
        private final String mFileName;
        private PostDeleteFile mCallback;
        private Context mContext;

        public interface PostDeleteFile {
            void DeleteFileWasSuccesfull(Boolean success);
        }

        public deleteInventoryRemoteFile(Context context,
                                         String fileName,
                                         PostDeleteFile callback) {
            mContext = context;
            mCallback = callback;
            mFileName = fileName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // server attributes
            String server = new MyUtils().readSetting(mContext, "ftp_server_name", "ftp.files.example");
            // The port setting is parsed before the try block, so it must be a decimal integer.
            int port = Integer.valueOf(new MyUtils().readSetting(mContext, "ftp_server_port", "21"));
            String user = new MyUtils().readSetting(mContext, "ftp_username", "ftpuser");
            String pass = new MyUtils().readSetting(mContext, "ftp_password", "<FTP_PASSWORD>");

            FTPUtility utility = new FTPUtility(server, port, user, pass);

            try {
                utility.connect();

                // deleteFile returning false (server refused) counts as failure, the same as an
                // exception.
                boolean done = utility.ftpClient.deleteFile(mFileName);
                bError = !done;

            } catch (Exception e) {
                Log.e(mContext.getResources().getString(R.string.app_name), "Fájl törlési hiba! " + e.getMessage());
                bError = true;
                return false;
            } finally {
                // A return inside finally overrides the catch's return, so the result is !bError
                // after disconnect; a disconnect failure yields false even when the delete
                // succeeded.
                try {
                    utility.disconnect();
                    return !bError;
                } catch (FTPException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread; a null callback means the result is dropped.
            if (mCallback != null) {
                mCallback.DeleteFileWasSuccesfull(success);
            }
        }
    }

    /**
     * Lists the remote ftp_folder and keeps the names containing Inventory_. The callback gets
     * null on any failure and an empty list when nothing matches.
     */
    public static class getInventoryFilesAsyncTask extends AsyncTask<Void, Integer, ArrayList<String>> {

        private boolean bError = false;
        private PostGetFiles mCallback;
        private Context mContext;

        public interface PostGetFiles {
            void getFilesWasSuccesfull(ArrayList<String> remoteFiles);
        }

        public getInventoryFilesAsyncTask(Context context,
                                          PostGetFiles callback) {
            mContext = context;
            mCallback = callback;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            // server attributes
            String server = new MyUtils().readSetting(mContext, "ftp_server_name", "ftp.files.example");
            int port = Integer.valueOf(new MyUtils().readSetting(mContext, "ftp_server_port", "21"));
            String user = new MyUtils().readSetting(mContext, "ftp_username", "ftpuser");
            String pass = new MyUtils().readSetting(mContext, "ftp_password", "<FTP_PASSWORD>");

            // list of files to be downloaded
            ArrayList<String> downloadFiles = new ArrayList<>();

            FTPUtility utility = new FTPUtility(server, port, user, pass);

            try {
                utility.connect();

                //listázzuk a szerver mappa tartalmát
                String[] remoteNames = utility.ftpClient.listNames(new MyUtils().readSetting(mContext, "ftp_folder", "projects/tableinventory/"));
                // A null array from listNames throws here and is reported as a failure through the
                // catch.
                for (int i = 0; i < remoteNames.length; i++) {
                    // contains matches Inventory_ anywhere in the returned name, including any
                    // folder part, not only at the start.
                    if (remoteNames[i].contains("Inventory_")) {
                        downloadFiles.add(remoteNames[i]);
                    }
                }

            } catch (Exception e) {
                Log.e(mContext.getResources().getString(R.string.app_name), "Fájl listázási hiba! " + e.getMessage());
                bError = true;
                return null;
            } finally {
                // As in the delete task, this return in finally decides the result: null if any
                // error occurred or disconnect failed, otherwise the filtered list.
                try {
                    utility.disconnect();
                    return bError ? null : downloadFiles;
                } catch (FTPException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> outputStrings) {
            if (mCallback != null) {
                mCallback.getFilesWasSuccesfull(outputStrings);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is active only between onStart and onStop, so a download that finishes
        // while the activity is stopped is not processed and the queue halts.
        registerReceiver(receiver, new IntentFilter("DOWNLOAD.RESULT"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    /**
     * Passes the user type on and waits for the result under RESTART_PREFERENCES.
     */
    private void startSettings() {
        Intent prefs = new Intent(mContext, PreferenceActivity_Settings.class);
        prefs.putExtra("USERTYPE", iUserType);
        startActivityForResult(prefs, RESTART_PREFERENCES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reopening settings when RESTART is true lets the settings screen rebuild itself from a
        // fresh start.
        if (requestCode == RESTART_PREFERENCES && resultCode == RESULT_OK && data != null) {
            if (data.getExtras().getBoolean("RESTART"))
                startSettings();
        }
        // After a shop is picked (600), a MODE 3 list opens for that shop's SHOP_ID under request
        // code 500.
        if (requestCode == 600 && resultCode == RESULT_OK && data != null) {
            //leltározási módban az üzlet kiválasztása után aktív filterműveletet indítunk
            Intent intent = new Intent(mContext, Activity_ListAllRecords.class);
            intent.putExtra("MODE", 3);
            intent.putExtra("SHOP_ID", data.getExtras().getString("RECORD_ID"));
            startActivityForResult(intent, 500);
        }
        // Code 500 is handled whatever the resultCode, so leaving the MODE 3 screen always returns
        // to shop selection; leaving shop selection without OK ends the loop.
        if (requestCode == 500) {
            //ha tartományt választottunk, akkor pedig aktív üzletválasztás jön
            Intent intent = new Intent(mContext, Activity_ListAllRecords.class);
            intent.putExtra("MODE", 6);
            startActivityForResult(intent, 600);
        }
        // Picking a category (700) opens a MODE 2 product list filtered by CATEGORY_ID under
        // request code 100.
        if (requestCode == 700 && resultCode == RESULT_OK && data != null) {
            //termékek kiválasztásánál a kategória kiválasztás után a termék választás jön
            Intent intent = new Intent(mContext, Activity_ListAllRecords.class);
            intent.putExtra("MODE", 2);
            intent.putExtra("CATEGORY_ID", data.getExtras().getString("RECORD_ID"));
            startActivityForResult(intent, 100);
        }
        // Like 500, code 100 always returns to category selection; only leaving that screen
        // without OK ends the cycle.
        if (requestCode == 100) {
            //a termék választás után vissza a kategóriára
            Intent intent = new Intent(mContext, Activity_ListAllRecords.class);
            intent.putExtra("MODE", 100);
            startActivityForResult(intent, 700);
        }
    }

    /**
     * Imports one inventory package into the local database, processing shops, then inventory,
     * then inventoryDatas, and replaces each file's parent IDs with locally assigned ones. The
     * table order matters because each table needs the ID produced by the one before it.
     */
    public static class importInventoryDatasAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        private Context mContext;
        private PostInventoryImport mCallback;
        private ProgressDialog pDialog;
        /**
         * Local ID of the most recent shop row, matched by name or inserted; it is written into
         * the shopID of every inventory row read after it.
         */
        private String sShopID;
        /**
         * Row ID returned by the most recent inventory insert; every following inventoryDatas row
         * is linked to it.
         */
        private String sInventoryID;
        //az import sorrendje
        private String[] tables = {"shops",
                "inventory",
                "inventoryDatas"
        };
        //az ID mezők a táblákból
        private String[] IDs = {"shopID",
                "inventoryID",
                "idataID"
        };

        public interface PostInventoryImport {
            void importWasSuccesfull(Boolean success);
        }

        public importInventoryDatasAsyncTask(Context context,
                                    PostInventoryImport callback) {

            mContext = context;
            this.mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(mContext);
            pDialog.setTitle("Táblák importálása");
            pDialog.setMessage("Kérem várjon...");
            pDialog.setIndeterminate(false);
            // The maximum equals the number of tables because progress is published once per
            // finished table.
            pDialog.setMax(tables.length);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                int progress = 0;
                // Each table is read from <table>.txt in getBaseFolder(2); a missing file throws
                // FileNotFoundException, an IOException, which makes the task return false.
                for (String tabName : tables) {
                    File baseFolder = new MyUtils().getBaseFolder(2);
                    //adatbázis elérés pl. shops.txt
                    File file = new File(baseFolder, tabName + ".txt");

                    // A new DbHandler is created for each table.
                    DbHandler dbHandler = new DbHandler(mContext);

                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;
                    // Each line holds column=value; pairs, for example shopID=5;shopName=A; which
                    // gives shopName=A once the ID column is dropped.
                    while ((line = br.readLine()) != null) {
                        ContentValues values = new ContentValues();
                        // The do-while runs at least once, so every line, even an empty one, must
                        // contain an = and a ; or substring throws. Text after the last ; is
                        // ignored.
                        do {
                            String column = line.substring(0, line.indexOf("="));
                            String value = new MyUtils().txtValue(line.substring(line.indexOf("=") + 1, line.indexOf(";")), false);
                            // progress doubles as the table index, so IDs[progress] is the current
                            // table's ID column. Any column whose name contains it is dropped, and
                            // the database assigns new IDs.
                            if (!column.contains(IDs[progress])) {
                                values.put(column, value);
                            }
                            String removeThis = line.substring(0, line.indexOf(";") + 1);
                            // The consumed pair is removed with replace, which removes every
                            // identical occurrence in the rest of the line.
                            line = line.replace(removeThis, "");
                        } while (line.contains(";"));
                        if (tabName.equals("shops")) {
                            //az aposztróf duplázása, hogy a bolt neve ne törje meg a lekérdezést
                            String shopName = String.valueOf(values.get("shopName")).replace("'", "''");
                            ArrayList<Map<String, String>> rs = dbHandler.selectRecords("SELECT * FROM " + tabName + " WHERE shopName = '" + shopName + "'");
                            // Shops are matched by name, not by ID. A new name is inserted, and
                            // the insert result becomes sShopID; an existing shop is updated with
                            // the file's values and keeps its local ID.
                            if (rs.size() == 0) {
                                //ha nem létezik ilyen nevű, akkor beszúrás
                                sShopID = String.valueOf(dbHandler.insertRecord(tabName, values));
                            } else {
                                //ha létezik, akkor pedig a megadott adatok alapján módosítás
                                sShopID = rs.get(0).get("shopID");
                                dbHandler.updateRecord(tabName, values, sShopID);
                            }
                        }
                        if (tabName.equals("inventory")) {
                            //itt mindenképpen új beszúrás jön
                            values.put("shopID", sShopID);
                            sInventoryID = String.valueOf(dbHandler.insertRecord(tabName, values));
                        }
                        if (tabName.equals("inventoryDatas")) {
                            // inventoryID from the file is kept by the column filter, so this put
                            // replaces it with the local inventory row ID.
                            values.put("inventoryID", sInventoryID);
                            dbHandler.insertRecord(tabName, values);
                        }
                    }

                    br.close();
                    // progress is incremented only after a whole table is read, so IDs[progress]
                    // stays aligned with tabName during parsing.
                    publishProgress(++progress);
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Runs on the UI thread with the count of finished tables, from 1 to tables.length.
            pDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // The dialog is closed before the callback runs, so the callback may start further
            // tasks with their own dialogs.
            pDialog.dismiss();
            if (!success) {
                new MyUtils().singleError(mContext, "Hiba a fájlok importálása közben!");
            }
            if (mCallback != null) {
                mCallback.importWasSuccesfull(success);
            }
        }
    }

    /**
     * Upserts the five master tables from their .txt files and keeps the file's IDs: a row whose
     * ID already exists locally is updated, and any other row is inserted with that ID.
     */
    public static class importTablesAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        private Context mContext;
        private PostImport mCallback;
        private ProgressDialog pDialog;
        //az importálandó táblák és az ID mezők
        private String[] tables = {"products",
                "productDatas",
                "categories",
                "productSizes",
                "colors"
        };
        /**
         * Parallel to tables: IDs[i] is the ID column name of tables[i].
         */
        private String[] IDs = {"productID",
                "pdataID",
                "categoryID",
                "sizeID",
                "colorID"
        };

        public interface PostImport {
            void importWasSuccesfull(Boolean success);
        }

        public importTablesAsyncTask(Context context,
                                     PostImport callback) {

            mContext = context;
            this.mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(mContext);
            pDialog.setTitle("Táblák importálása");
            pDialog.setMessage("Kérem várjon...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(tables.length);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                int progress = 0;
                for (String tabName : tables) {
                    File baseFolder = new MyUtils().getBaseFolder(2);

                    //adatbázis elérés pl. products.txt
                    File file = new File(baseFolder, tabName + ".txt");
                    DbHandler dbHandler = new DbHandler(mContext);
                    //lekérdezzük a táblát
                    String sSQL = "SELECT * FROM " + tabName;
                    // The existing rows are read once, before the file is parsed, so rows inserted
                    // from this same file are not in rs; an ID repeated in the file is inserted
                    // again instead of updated.
                    ArrayList<Map<String, String>> rs = dbHandler.selectRecords(sSQL);

                    BufferedReader br = new BufferedReader(new FileReader(file));
                    // ID and IDColumn live outside the line loop, so a line without an ID column
                    // reuses the previous line's ID.
                    String line, ID = null;
                    String IDColumn = null;
                    while ((line = br.readLine()) != null) {
                        boolean bFound = false;
                        ContentValues values = new ContentValues();
                        do {
                            String column = line.substring(0, line.indexOf("="));
                            // The value is stored as raw text, without the txtValue conversion
                            // used by the inventory import.
                            String value = line.substring(line.indexOf("=") + 1, line.indexOf(";"));
                            if (!column.contains(IDs[progress])) {
                                values.put(column, value);
                            } else {
                                ID = value;
                                IDColumn = column;
                            }
                            String removeThis = line.substring(0, line.indexOf(";") + 1);
                            line = line.replace(removeThis, "");
                        } while (line.contains(";"));
                        //a beolvasott ID a lekérdezéstől megkapott táblában létezik-e
                        for (int i = 0; i < rs.size(); i++) {
                            String tmp = rs.get(i).get(IDColumn);
                            if (tmp.equals(ID)) {
                                bFound = true;
                                break;
                            }
                        }
                        // Inserting with the file's own ID keeps the IDs identical to the source,
                        // so later imports of the same rows update them instead of duplicating
                        // them.
                        if (!bFound) {
                            //ha nem találtunk ilyet, akkor beszúrjuk
                            values.put(IDColumn, ID);
                            dbHandler.insertRecord(tabName, values);
                        } else {
                            //ha igen, akkor módosítjuk
                            dbHandler.updateRecord(tabName, values, ID);
                        }
                    }

                    br.close();
                    // As in the inventory import, the increment after each table keeps
                    // IDs[progress] pointing at the current table's ID column.
                    publishProgress(++progress);
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            pDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Closed before any error dialog and before the callback, which restores preferences
            // and stores dbVersion only on success.
            pDialog.dismiss();
            if (!success) {
                new MyUtils().singleError(mContext, "Hiba a fájlok importálása közben!");
            }
            if (mCallback != null) {
                mCallback.importWasSuccesfull(success);
            }
        }
    }
}
