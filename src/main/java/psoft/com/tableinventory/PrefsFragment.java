/*
 * Settings screen that loads the preference layout, hides the admin-only entries for user type 0,
 * and attaches click handlers for uploading base data, sending feedback by email, backing up and
 * restoring. The upload path writes five tables to text files, raises a version number, zips the
 * tables, images and preferences, and after the user confirms uploads the zip and then the version
 * file by FTP. The new version is stored locally only when both uploads succeed. Backup and
 * restore check storage permission on API 23 and higher; when a request has to be made,
 * onRequestPermissionsResult resumes the action by its request code. Restore opens a zip picker
 * activity and finishes in onActivityResult by extracting the zip and restoring preferences and
 * the database.
 */
package psoft.com.tableinventory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import psoft.com.helper.UploadFile;
import psoft.com.helper.ZipCompress;
import psoft.com.helper.ZipExtract;

public class PrefsFragment extends PreferenceFragment {
    /**
     * Set from getActivity() in onCreate and used inside the nested upload callbacks to read the
     * FTP settings through readSetting.
     */
    private Context mContext;
    /**
     * Request codes passed to getPermission; onRequestPermissionsResult switches on them to decide
     * whether to run a backup or a restore once the user answers.
     */
    private static final int _BACKUP = 1;
    private static final int _RESTORE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        mContext = getActivity();

        Bundle bundleForP = getActivity().getIntent().getExtras();
        // The launching intent must carry a USERTYPE extra: getExtras() is dereferenced without a
        // null check, and getInt returns 0 when the key is absent, which selects the restricted
        // branch below.
        final int userType = bundleForP.getInt("USERTYPE");

        PreferenceScreen ps =  this.getPreferenceScreen();
        EditTextPreference password = (EditTextPreference) getPreferenceManager().findPreference("password");
        final Preference upload = findPreference("upload_basedatas");
        PreferenceCategory adminSettings = (PreferenceCategory) findPreference("admin_settings");

        // For user type 0 the password field, the upload entry and the whole admin category are
        // removed from the screen. The upload Preference object still exists, so the listener set
        // below is attached but the entry is no longer shown.
        if(userType == 0){
            ps.removePreference(password);
            ps.removePreference(upload);
            ps.removePreference(adminSettings);
        }

        upload.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                //If SD card is not available - return
                if (!new MyUtils().SDisPresent(getActivity())){
                    return false;
                }

                if (!new MyUtils().hasInternetConnection(getActivity())) {
                    new MyUtils().singleError(getActivity(), "Nincs internet kapcsolat!");
                    return false;
                }

                final DbHandler dbHandler = new DbHandler(getActivity());

                // Only these five tables are exported; the same array later filters the tables
                // folder so that only their text files go into the zip.
                final String[] tables = { "products", "productDatas", "categories", "productSizes", "colors" };

                //Get new db version number and increase it
                //The first time must be inserted for basedatas the first record
                final String newDBVersion;

                //The current version is read from the local db and incremented
                ArrayList<Map<String,String>> results = dbHandler.selectRecords("SELECT dbVersion FROM baseDatas");
                // With no baseDatas row, a row with version 0 is inserted and the upload uses 1.
                // Otherwise the stored value is parsed and incremented, for example a stored 4
                // gives 5. The row itself is only changed after both uploads succeed, so a failed
                // or cancelled upload leaves the local version as it was.
                if(results.size() == 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("dbVersion", "0");
                    dbHandler.insertRecord("baseDatas", cv);
                    newDBVersion = "1";
                }
                else
                    newDBVersion = String.valueOf(Integer.parseInt(results.get(0).get("dbVersion")) + 1);

                //Writing the new DBVersion in the dbVersion.txt
                File backupFolder = new MyUtils().getBaseFolder(3);
                new MyUtils().dirChecker(backupFolder.toString());
                File dbVersionFile = new File(backupFolder.toString() + "/" + "dbVersion.txt");
                // The file is deleted and recreated, so the append mode of the FileWriter below
                // always starts on an empty file and the file ends up holding just the new version
                // number.
                if (dbVersionFile.exists()) //If the file exists, delete it
                    dbVersionFile.delete();
                try { //Write the new version number into the file
                    dbVersionFile.createNewFile();
                    BufferedWriter bw = new BufferedWriter(new FileWriter(dbVersionFile, true));
                    bw.append(newDBVersion);
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any write error shows a message and cancels the whole upload, before any
                    // table file is touched.
                    new MyUtils().singleError(getActivity(), "Nem tudtam létrehozni a dbVersion.txt állományt!");
                    return false;
                }

                //Create now all the database txt file
                File tablesFolder = new MyUtils().getBaseFolder(2);
                new MyUtils().dirChecker(tablesFolder.toString());
                // Each table is dumped to tableName.txt, one record per line, written as
                // key=value; pairs. For example, a record with columns id 3 and name Red gives a
                // line such as id=3;name=Red; and the column order follows the key set of the
                // first record.
                for(int j = 0; j < tables.length; j++){
                    String tName = tables[j];
                    File backupFile = new File(tablesFolder.toString() + "/" + tName + ".txt");
                    if (backupFile.exists()) //If the file exists, delete it
                        backupFile.delete();
                    try { //Write the current databases into the file
                        backupFile.createNewFile();
                        ArrayList<Map<String,String>> tableContents = dbHandler.selectRecords("SELECT * FROM " + tName);
                        BufferedWriter bw = new BufferedWriter(new FileWriter(backupFile, true));
                        for(int recordIdx = 0; recordIdx < tableContents.size(); recordIdx++) {
                            String recordLine = "";
                            // The keys come from record 0 on every row; this works because all
                            // rows of one SELECT have the same columns. An empty table never
                            // enters the loop and so yields an empty file.
                            for (String key : tableContents.get(0).keySet()) {
                                recordLine += key + "=" + tableContents.get(recordIdx).get(key) + ";";
                            }
                            bw.append(recordLine);
                            bw.newLine(); // Next record line
                        }
                        bw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        new MyUtils().singleError(getActivity(), "Nem tudtam létrehozni a tábla.txt állományt!");
                        return false;
                    }
                }

                final ArrayList<String> files2zip = new ArrayList<>();
                //Add table's txt files to the zip file
                File[] listOfFiles = new MyUtils().getBaseFolder(2).listFiles();
                for(int i = 0; i < listOfFiles.length; i++){
                    for(int j = 0; j < tables.length; j++)
                        if(listOfFiles[i].getName().equals(tables[j] + ".txt")) //Find table's basedata files
                            files2zip.add(listOfFiles[i].getAbsolutePath());
                }

                //Add images to the zip file
                listOfFiles = new MyUtils().getBaseFolder(1).listFiles();
                // Every file in the image folder is added, with no filter on name or type.
                for(int i = 0; i < listOfFiles.length; i++){
                    files2zip.add(listOfFiles[i].getAbsolutePath());
                }

                //Save current preferences in the backup folder
                backupPrefsClick(true); //preferences.xml

                //Add preferences file to the zip file
                listOfFiles = new MyUtils().getBaseFolder(0).listFiles();
                for(int i = 0; i < listOfFiles.length; i++){
                    // Matches on a substring of the full path, so any file whose path contains
                    // preferences.xml is added.
                    if(listOfFiles[i].getAbsolutePath().contains("preferences.xml"))
                        files2zip.add(listOfFiles[i].getAbsolutePath());
                }

                //Compress table files, images and preferences to zip file
                ZipCompress zC = new ZipCompress(getActivity(), files2zip,
                        new MyUtils().getBaseFolder(3).getAbsolutePath() + "/" + "BaseDatas.zip",
                        new ZipCompress.PostZip() {
                            @Override
                            public void zipCompressWasSuccesfull(Boolean compressed) {
                                if(compressed){ //Succesfully compressed
                                    new MyUtils().myToast(getActivity(), "Elkészült az feltöltendő zip állomány.",
                                            -1, -1);
                                    // The zip is uploaded only if the user confirms in this
                                    // dialog; the negative button has no listener and simply
                                    // closes it.
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    alert.setTitle("Megerősítés").setMessage("Biztos, hogy fel akarod tölteni a " +
                                            "módosított törzsadatokat a szerverre?").setPositiveButton("Igen",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    //Get uploading paramaters from preferences and upload the zip file
                                                    UploadFile uF = new UploadFile(getActivity(), new MyUtils().readSetting(mContext,
                                                            "ftp_server_name", "ftp.atw.hu"), Integer.valueOf(new MyUtils().readSetting(mContext,
                                                            "ftp_server_port", "21")), new MyUtils().readSetting(mContext, "ftp_username", "YOUR_FTP_USERNAME"),
                                                            new MyUtils().readSetting(mContext, "ftp_password", "YOUR_FTP_PASSWORD"),
                                                            new MyUtils().readSetting(mContext, "ftp_folder", "projects/tableinventory/"),
                                                            new File(new MyUtils().getBaseFolder(3), "BaseDatas.zip"), new UploadFile.PostUpload() {
                                                        @Override
                                                        public void uploadWasSuccesfull(Boolean uploaded) {
                                                            String msg;

                                                            if(uploaded)
                                                                msg = "Sikerült feltölteni az adatokat.";
                                                            else
                                                                msg = "Nem sikerült feltölteni az adatokat." ;

                                                            // dbVersion.txt is uploaded only after the zip
                                                            // upload succeeds, so the server never receives a
                                                            // new version number for a zip that failed to
                                                            // upload.
                                                            if (uploaded) {
                                                                new MyUtils().myToast(getActivity(), msg, -1, -1);
                                                                //Upload also dbVersion.txt
                                                                UploadFile uF = new UploadFile(getActivity(), new MyUtils().readSetting(mContext,
                                                                        "ftp_server_name", "ftp.atw.hu"), Integer.valueOf(new MyUtils().readSetting(mContext,
                                                                        "ftp_server_port", "21")), new MyUtils().readSetting(mContext, "ftp_username", "YOUR_FTP_USERNAME"),
                                                                        new MyUtils().readSetting(mContext, "ftp_password", "YOUR_FTP_PASSWORD"),
                                                                        new MyUtils().readSetting(mContext, "ftp_folder", "projects/tableinventory/"),
                                                                        new File(new MyUtils().getBaseFolder(3), "dbVersion.txt"), new UploadFile.PostUpload() {
                                                                    @Override
                                                                    public void uploadWasSuccesfull(Boolean uploaded) {
                                                                        // Only when the version file has also been uploaded
                                                                        // is the local baseDatas version set to the new
                                                                        // number. There is no WHERE clause, so every row in
                                                                        // baseDatas receives it.
                                                                        if (uploaded) {
                                                                            dbHandler.rawSQLQuery("UPDATE " + "baseDatas" +
                                                                                    " SET " + "dbVersion" + " = " + newDBVersion);
                                                                        }
                                                                    }
                                                                });
                                                                uF.execute();
                                                            } else
                                                                new MyUtils().singleError(getActivity(), msg);
                                                        }
                                                    });
                                                    uF.execute();
                                                }
                                            }).setNegativeButton("Nem", null);
                                    AlertDialog alertDialog = alert.create();
                                    alertDialog.show();
                                } else {
                                    new MyUtils().singleError(getActivity(), "Nem tudtam elkészíteni a " +
                                            "feltöltendő zip állományt!");
                                }
                            }
                        }
                );
                zC.execute();
                // Returning false leaves the click unconsumed, so the default preference click
                // handling still runs.
                return false;
            }
        });

        Preference emailTargetName = findPreference("target_email");
        emailTargetName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Opens the system chooser for any app that handles ACTION_SEND with text/plain,
                // with the recipient and subject filled in.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@company.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Észrevételek és javaslatok a Leltár programmal kapcsolatban");//subject
                getActivity().startActivity(Intent.createChooser(intent, "Levél küldése..."));
                return false;
            }
        });

        Preference backupSettings = findPreference("backupSettings");
        backupSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // A plain backup, so backupDatabaseAndPrefs also copies the database and builds a
                // timestamped backup zip.
                backupPrefsClick(false);
                return false;
            }
        });

        Preference restoreSettings = findPreference("restoreSettings");
        restoreSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //Permission check needed only in API level 23 and higher
                boolean permitted = true;
                // Below API 23 storage permission is granted at install time, so restore goes
                // ahead directly. Otherwise, if a request is made, the restore starts later from
                // onRequestPermissionsResult.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    permitted = getPermission(Manifest.permission.READ_EXTERNAL_STORAGE,_RESTORE);

                if(permitted)
                    restoreDatabaseAndPrefs();

                return true;
            }
        });
    }

    /**
     * Shared entry point for the backup button and the upload flow. It only runs the backup when
     * permission is already held. When a request is sent, the later grant in
     * onRequestPermissionsResult always calls backupDatabaseAndPrefs(false), whatever forUpload
     * was.
     */
    private void backupPrefsClick(boolean forUpload){
        //Permission check needed only in API level 23 and higher
        boolean permitted = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            permitted = getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,_BACKUP);

        if(permitted) //Permission granted or sdk version is not yet 23
            backupDatabaseAndPrefs(forUpload);
    }

    /**
     * Each step runs only if the previous one succeeded: create the settings folder, write the
     * preferences there, strip the password lines, and, unless forUpload, copy the TableInventory
     * database and zip it with the images. The first step that fails shows its own error message.
     */
    private void backupDatabaseAndPrefs(boolean forUpload){
        File settingsFolder = new MyUtils().getBaseFolder(0);
        if(new MyUtils().dirChecker(settingsFolder.getAbsolutePath())){
            if(new MyUtils().backupPreferences(getActivity(), settingsFolder)) {
                if (removePassword()) { //Remove password field from preferences
                    // When forUpload is true the method stops after preparing preferences.xml,
                    // since the upload flow builds its own zip from the table text files.
                    if (!forUpload) { //Full backup only when not preparing an upload
                        if (new MyUtils().bakcupDatabases(getActivity(), settingsFolder,
                                "TableInventory")) { //Backup datas into db file
                            //ZIP databases with images
                            ArrayList<String> filesToZip = new ArrayList<>();
                            //Add preferences and database files to the zip file
                            File[] listOfFiles = new MyUtils().getBaseFolder(0).listFiles();
                            // All files in the settings folder are added here without filtering,
                            // so the preferences file, the database copy and anything else left
                            // there go into the backup zip.
                            for (int i = 0; i < listOfFiles.length; i++) {
                                filesToZip.add(listOfFiles[i].getAbsolutePath());
                            }
                            //Add images to the zip file
                            listOfFiles = new MyUtils().getBaseFolder(1).listFiles();
                            for (int i = 0; i < listOfFiles.length; i++) {
                                filesToZip.add(listOfFiles[i].getAbsolutePath());
                            }
                            //Compress files to zip file
                            ZipCompress zC = new ZipCompress(getActivity(), filesToZip,
                                    new MyUtils().getBaseFolder(3).getAbsolutePath() + "/Backup_" +
                                            new MyUtils().getCurrentDateTime(false) + ".zip",
                                    new ZipCompress.PostZip() {
                                        @Override
                                        public void zipCompressWasSuccesfull(Boolean compressed) {
                                            if (compressed) { //Succesfully compressed
                                                new MyUtils().myToast(getActivity(), "Elkészült a zip állomány.", -1, -1);
                                            } else {
                                                new MyUtils().singleError(getActivity(), "Nem tudtam elkészíteni a zip állományt!");
                                            }
                                        }
                                    }
                            );
                            zC.execute();
                        } else
                            new MyUtils().singleError(getActivity(), "Nem tudtam elmenteni az adatokat");
                    }
                } else
                    new MyUtils().singleError(getActivity(), "Nem tudtam elmenteni a beállításokat");
            } else
                new MyUtils().singleError(getActivity(), "Nem tudtam elmenteni a beállításokat");
        } else
            new MyUtils().singleError(getActivity(), "Nem tudtam létrehozni a "
                    + new MyUtils().getBaseFolderString(0) + " könyvtárat!");
    }

    private void restoreDatabaseAndPrefs() {
        // The picker activity's result comes back in onActivityResult under request code 400, with
        // the chosen zip name in the ZIPFILE extra.
        Intent intent = new Intent(getActivity(), Activity_ListAllRecords.class);
        intent.putExtra("MODE", 5);
        startActivityForResult(intent, 400);
    }

    /**
     * Copies preferences.xml line by line into preferences.tmp, skipping every line that contains
     * the substring password, then puts the copy in place of the original. Any setting whose line
     * contains that text is dropped as well, not only the password entry.
     */
    private boolean removePassword(){
        //Remove password field from preferences
        File settingsFolder = new MyUtils().getBaseFolder(0);
        //Change preferences to rewrite password field!
        File prefFile = new File(settingsFolder.toString() + "/preferences.xml");
        File newPrefFile = new File(settingsFolder.toString() + "/" + "preferences.tmp");
        //Copy the preference file without the password lines
        BufferedReader br;
        BufferedWriter bw;
        String currentLine;
        try {
            br = new BufferedReader(new FileReader(prefFile));
            newPrefFile.createNewFile();
            bw = new BufferedWriter(new FileWriter(newPrefFile));
            while ((currentLine = br.readLine()) != null)
                if(!currentLine.contains("password")) { //Do not write the current password into the preferences file
                    bw.append(currentLine);
                    bw.newLine(); // Next record line
                }
            //Close files
            br.close();
            bw.close();
            // The temporary file is renamed over the original only if the original was deleted;
            // the method returns true either way, and the return value of renameTo is not checked.
            if(prefFile.delete()){
                newPrefFile.renameTo(prefFile);
            }
            return true;
        } catch (IOException e) {
            new MyUtils().singleError(getActivity(), "Olvasási hiba: " + e.getMessage());
            // On a read or write error the preferences file is deleted and false is returned, so
            // backupDatabaseAndPrefs shows its error and stops.
            prefFile.delete();
            return false;
        }
    }


    /**
     * Returns true only if the permission is already granted. Otherwise it asks for it with
     * requestCode and returns false; the answer arrives in onRequestPermissionsResult.
     * Both branches send the same request.
     */
    private boolean getPermission(String permission, int requestCode) {
        // The check goes through ActivityCompat, while the request goes through the fragment's own
        // requestPermissions, so the answer is delivered to this fragment's
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getActivity(), permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(permission)) {
                requestPermissions(new String[]{permission}, requestCode);
            } else //No explanation needed, we can request the permission.
                requestPermissions(new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // After a grant, the backup always runs in full mode (forUpload false). A denial or a
            // cancelled request (empty arrays) only shows a short toast.
            case _BACKUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    backupDatabaseAndPrefs(false);
                } else
                    Toast.makeText(getActivity(), "Engedély elutasítva", Toast.LENGTH_SHORT).show();
                break;
            }
            // After a grant, the zip picker is opened; otherwise only a toast is shown.
            case _RESTORE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    restoreDatabaseAndPrefs();
                } else
                    Toast.makeText(getActivity(), "Engedély elutasítva", Toast.LENGTH_SHORT).show();
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the picker launched by restoreDatabaseAndPrefs is handled; any other request code,
        // or a cancelled picker, does nothing beyond the super call.
        if(requestCode == 400 && resultCode == Activity.RESULT_OK){
            // The chosen zip name is taken relative to the backup folder, and the zip is extracted
            // into that same folder.
            final String zipDir = new MyUtils().getBaseFolder(3).getAbsolutePath() + "/";
            //Uncompress files from zip to sdcard
            ZipExtract zE = new ZipExtract(getActivity(), zipDir + intent.getExtras().getString("ZIPFILE"),
                    zipDir, new ZipExtract.PostZip() {
                @Override
                public void unzipWasSuccesfull(Boolean uncompressed) {
                    // The preferences are restored first, and the database only if that succeeds;
                    // the settings activity restarts this fragment only when both succeed. Any
                    // failure in extraction or restore gives no message here.
                    if (uncompressed) {
                        File restoreFolder = new MyUtils().getBaseFolder(0);
                        //Restore settings
                        if (new MyUtils().restorePreferences(getActivity(), restoreFolder.toString() + "/preferences.xml")) {
                            //Restore basedata and images
                            if (new MyUtils().restoreDatabases(getActivity(), restoreFolder.toString() +
                                    "/" + "TableInventory.db", "TableInventory")) {
                                ((PreferenceActivity_Settings) getActivity()).restartFragment();
                            }
                        }
                    }
                }
            });
            zE.execute();
        }
    }
}
