/*
 * Walks both login paths as a device would and records each screen: visible texts go to standard
 * output and pixels go to PNG files. There are no assertions; a failure shows up only as a thrown
 * exception. Robolectric only records the activities the app starts, so open() builds each one
 * from its recorded intent and then flushes pending work. A local HTTP server on an empty folder
 * is started, so HTTP requests get a 404 reply instead of hitting a closed port.
 */
package psoft.com.tableinventory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;
import static psoft.com.tableinventory.TestSupport.app;

/**
 * Starts the app in Robolectric as a device would (the launcher activity from the manifest), logs
 * in as user type 0 and as type 1, prints each screen's texts and saves it as a PNG under
 * target/screens/. Run with: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setUp is called by hand rather than in a @Before method, so the finally block can stop
        // the server before tearDown.
        TestSupport.setUp();
        // The folder is empty, so every request gets a 404. startHttp also rewrites server_url to
        // point at the port it chose.
        HttpServer http = TestSupport.startHttp(Files.createTempDirectory("www").toFile());
        MyUtils u = new MyUtils();
        u.writeSetting(app(), "ftp_server_name", "127.0.0.1");
        try {
            Activity_Main main = launch();
            show("1_login", main);
            ((RadioGroup) main.findViewById(R.id.rgUserType)).check(R.id.user0);
            // Checking user0 alone starts the menu; open builds it from the recorded intent.
            show("2_startmenu_user0", open(main));

            // A fresh login activity is needed because the first one finished after the user0
            // login.
            main = launch();
            ((RadioGroup) main.findViewById(R.id.rgUserType)).check(R.id.user1);
            ((EditText) main.findViewById(R.id.edtPassword)).setText(u.readSetting(app(), "password", ""));
            show("3_login_user1", main);
            main.findViewById(R.id.btnLogin).performClick();
            show("4_startmenu_user1", open(main));
        } finally {
            // A delay of 0 stops the server without waiting for exchanges in progress.
            http.stop(0);
            TestSupport.tearDown();
        }
    }

    private Activity_Main launch() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The class is resolved by name from the manifest, so the run follows the real launcher
        // entry. The cast below throws if that entry is not Activity_Main.
        Class<?> cls = Class.forName(launcher.getComponent().getClassName());
        return (Activity_Main) Robolectric.buildActivity(cls.asSubclass(Activity.class), launcher).setup().get();
    }

    private Activity open(Activity from) throws Exception {
        // If the previous step started nothing this is null, and the next line throws
        // NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<?> cls = Class.forName(next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
        // Tasks queued by onCreate or onResume run now, so the screenshot shows their result.
        TestSupport.run();
        return a;
    }

    private void show(String name, Activity a) throws Exception {
        // Pending looper and AsyncTask work is flushed first, so the texts and pixels reflect it.
        TestSupport.run();
        System.out.println("== " + name + ": " + a.getClass().getSimpleName());
        printTexts(a.getWindow().getDecorView());
        View root = a.getWindow().getDecorView();
        // The size comes from Robolectric's layout of the decor view; a width or height of 0 makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the views into a bitmap gives real pixels only because the class runs in NATIVE
        // graphics mode.
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        // The return value is ignored; a folder that already exists is fine.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void printTexts(View v) {
        // A view that is not visible is skipped together with its whole subtree, even if children
        // are marked visible.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts and password fields are left out, so the typed password is never printed.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0
                && !(((TextView) v).getTransformationMethod() instanceof PasswordTransformationMethod)) {
            // Newlines become spaces so each text prints on a single line.
            System.out.println("   " + ((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
