/*
 * A login screen. It first checks that it may write to external storage, creates the app's base
 * folders, and stores a default password setting when none exists. A radio group picks the user
 * type from the resource name of the checked button. Type 0 needs no password and logs in at once;
 * type 1 shows the password field and checks the entry against the stored setting. A successful
 * login starts Activity_StartMenu with the USERTYPE extra and closes this screen. When the
 * permission has to be requested, folder creation waits for the permission callback with request
 * code 10.
 */
package psoft.com.tableinventory;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class Activity_Main extends AppCompatActivity {
    private Activity_Main mContext;
    /**
     * Stays 0 until the radio group reports a change; the login button reads it to choose which
     * check to run.
     */
    private int userType;

    /**
     * Returns true only when the permission is already granted. Otherwise it starts a request
     * under requestCode and returns false, so the caller waits for onRequestPermissionsResult.
     * Both rationale branches send the same request.
     */
    private boolean getPermission(String sPermName, int requestCode){
        boolean bRet = true;
        if (ActivityCompat.checkSelfPermission(mContext, sPermName) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(
                    sPermName)) {
                requestPermissions(new String[]{sPermName},
                        requestCode);
            } else {
                requestPermissions(new String[]{sPermName},
                        requestCode);
            }
            bRet = false;
        }
        return bRet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;

        boolean bRightsSDCardWriteOK = false;
        // Runtime permission requests exist only from API 23 (M). On older versions the permission
        // is granted at install, so writing is taken as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bRightsSDCardWriteOK = getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 10);
        } else {
            bRightsSDCardWriteOK = true;
        }

        if (bRightsSDCardWriteOK) {
            // Mappák létrehozása
            new MyUtils().dirChecker(new MyUtils().getBaseFolder(3).getAbsolutePath());
            // Uses the same folder order as onRequestPermissionsResult, index 3 first and then 0
            // to 2; the two places must stay in step.
            for (int folder = 0; folder < 3; folder++) new MyUtils().dirChecker(new MyUtils().getBaseFolder(folder).getAbsolutePath());
        }

        // Alap setting
        String sPwd = new MyUtils().readSetting(mContext, "password", "");
        // An empty read means the setting was never stored, so a default value is written for the
        // login check to compare against.
        if (sPwd.equals("")){
            new MyUtils().writeSetting(mContext, "password", "CHANGE_ME");
        }
        final EditText edtPassword = (EditText) findViewById(R.id.edtPassword);
        final RelativeLayout lytPassword = (RelativeLayout) findViewById(R.id.lytPassword);
        final Button btnLogin = (Button) findViewById(R.id.btnLogin);
        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MyUtils().showHideKeyboard(mContext, edtPassword,0);
                finish();
            }
        });
        RadioGroup rgUserType = (RadioGroup) findViewById(R.id.rgUserType);
        rgUserType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The user type is the one character at index 4 of the checked button's resource
                // entry name, so those ids must have a digit there. For example, a name whose
                // fifth character is 1 gives userType 1; a non-digit there throws
                // NumberFormatException.
                String uType = getResources().getResourceEntryName(checkedId).substring(4, 5);
                userType = Integer.parseInt(uType);
                lytPassword.setVisibility(userType == 0 ? View.GONE : View.VISIBLE);
                if (userType == 1) {
                    if (edtPassword.requestFocus()) {
                        new MyUtils().showHideKeyboard(mContext, edtPassword,1);
                    }
                }
                if (userType == 0) {
                    // Type 0 logs in without a password by firing the login handler directly.
                    btnLogin.performClick();
                }
            }
        });
        lytPassword.setVisibility(View.GONE);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean bRet = false;
                // Any type other than 0 or 1 leaves bRet false and shows the wrong-password error.
                if (userType == 0){
                    bRet = true;
                }
                if (userType == 1){
                    String sMasterPwd = new MyUtils().readSetting(mContext, "password", "");
                    bRet = sMasterPwd.equals(edtPassword.getText().toString());
                }
                if (bRet){
                    new MyUtils().showHideKeyboard(mContext, edtPassword,0);
                    Intent intent = new Intent(mContext, Activity_StartMenu.class);
                    intent.putExtra("USERTYPE", userType);
                    startActivity(intent);
                    finish();
                } else {
                    new MyUtils().singleError(mContext, "Helytelen jelszó!");
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10: {
                // An empty grantResults array comes from an interrupted request and is handled
                // like a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Mappák létrehozása
                    new MyUtils().dirChecker(new MyUtils().getBaseFolder(3).getAbsolutePath());
                    for (int folder = 0; folder < 3; folder++) new MyUtils().dirChecker(new MyUtils().getBaseFolder(folder).getAbsolutePath());
                } else {
                    Toast.makeText(mContext, "Engedély elutasítva", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
