/*
 * Robolectric tests of the first launch, the login screen and the start menu. Before each test,
 * TestSupport.setUp mounts storage, grants the storage permissions, holds AsyncTasks on a paused
 * executor and points the server settings at a closed local port. Activity_Main is started from
 * the manifest's launch intent, while Activity_StartMenu is opened directly with a USERTYPE extra.
 * Navigation is checked through the intent the shadow recorded, without starting that activity,
 * and dialogs through ShadowAlertDialog. Queued background work runs only when TestSupport.run()
 * is called.
 */
package psoft.com.tableinventory;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static psoft.com.tableinventory.TestSupport.app;

/** The start, the login and the start menu. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    /**
     * Each test gets its own paused executor and fresh server settings, so tasks and settings from
     * one test do not carry into the next.
     */
    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /**
     * This clears the AsyncTask executor override and stops the executor, dropping any tasks the
     * test never ran.
     */
    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private Activity_Main launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The manifest's launcher entry must name Activity_Main, because startApp builds the
        // activity from this same launch intent.
        assertEquals(Activity_Main.class.getName(), launcher.getComponent().getClassName());
        return TestSupport.startApp();
    }

    private Intent startedFrom(android.app.Activity a) {
        // This takes the oldest recorded intent that has not been read yet, or null if there is
        // none. Each call uses up one intent, so a later call sees only later starts.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void firstStartStoresDefaultPasswordAndCreatesFolders() {
        // Crash reporting must already be set up by the application before any activity starts.
        assertTrue(ACRA.isInitialised());
        // Folder 3 is absent before launch, so the loop below proves that the launch created
        // folders 0 to 3.
        assertFalse(new MyUtils().getBaseFolder(3).exists());
        launch();
        assertEquals("CHANGE_ME", new MyUtils().readSetting(app(), "password", ""));
        for (int folder = 0; folder < 4; folder++)
            assertTrue(new MyUtils().getBaseFolder(folder).isDirectory());
    }

    @Test
    public void userTypeZeroLogsInAtOnce() {
        Activity_Main main = launch();
        ((RadioGroup) main.findViewById(R.id.rgUserType)).check(R.id.user0);
        // No button click is needed: checking user0 alone must start the menu.
        Intent next = startedFrom(main);
        assertEquals(Activity_StartMenu.class.getName(), next.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from user type 0.
        assertEquals(0, next.getIntExtra("USERTYPE", -1));
        assertTrue(main.isFinishing());
    }

    @Test
    public void userTypeOneNeedsTheStoredPassword() {
        Activity_Main main = launch();
        ((RadioGroup) main.findViewById(R.id.rgUserType)).check(R.id.user1);
        // Choosing type 1 must reveal the password row instead of logging in.
        assertEquals(View.VISIBLE, main.findViewById(R.id.lytPassword).getVisibility());
        EditText pwd = main.findViewById(R.id.edtPassword);

        pwd.setText("wrong");
        main.findViewById(R.id.btnLogin).performClick();
        // This flushes the looper and the queued AsyncTasks, so the work the click queued has
        // finished before the test checks for a start and reads the dialog.
        TestSupport.run();
        // A null intent means nothing was started, so a wrong password leaves the user on the
        // login screen.
        assertNull(startedFrom(main));
        assertEquals("Helytelen jelszó!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        pwd.setText("CHANGE_ME");
        main.findViewById(R.id.btnLogin).performClick();
        // No run() is called here, so the start is expected to happen within the click itself.
        Intent next = startedFrom(main);
        assertEquals(1, next.getIntExtra("USERTYPE", -1));
    }

    @Test
    public void startMenuShowsAdminPartOnlyForTypeOne() {
        // The menu is built directly with USERTYPE 1, skipping the login screen.
        Activity_StartMenu admin = TestSupport.login(1);
        assertEquals(View.VISIBLE, admin.findViewById(R.id.lytBaseDatas).getVisibility());
        assertEquals(View.GONE, admin.findViewById(R.id.lytClosed).getVisibility());
        assertEquals("Verzió: 1.0", ((TextView) admin.findViewById(R.id.txtVersion)).getText().toString());

        Activity_StartMenu user = TestSupport.login(0);
        assertEquals(View.GONE, user.findViewById(R.id.lytBaseDatas).getVisibility());
        assertEquals(View.VISIBLE, user.findViewById(R.id.lytClosed).getVisibility());
    }

    @Test
    public void startMenuIconsOpenTheirListsAndManual() {
        Activity_StartMenu menu = TestSupport.login(1);
        // Each pair holds an icon's view id and the MODE extra that Activity_ListAllRecords must
        // receive, e.g. imgSizes gives 4 and imgProducts gives 100.
        int[][] iconModes = {{R.id.imgCategories, 1}, {R.id.imgSizes, 4}, {R.id.imgColors, 7},
                {R.id.imgInventory, 6}, {R.id.imgProducts, 100}};
        for (int[] im : iconModes) {
            menu.findViewById(im[0]).performClick();
            // Reading the intent here uses it up, so the next icon's check sees only its own
            // start.
            Intent next = startedFrom(menu);
            assertEquals(Activity_ListAllRecords.class.getName(), next.getComponent().getClassName());
            assertEquals(im[1], next.getIntExtra("MODE", -1));
        }
        menu.findViewById(R.id.imgSettings).performClick();
        assertEquals(PreferenceActivity_Settings.class.getName(), startedFrom(menu).getComponent().getClassName());

        menu.findViewById(R.id.imgManual).performClick();
        // The manual opens a dialog rather than an activity, so it is read from the latest shown
        // AlertDialog.
        AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(manual);
        String text = shadowOf(manual).getMessage().toString();
        assertTrue(text.startsWith("Belépés:"));

        menu.findViewById(R.id.imgClose).performClick();
        assertTrue(menu.isFinishing());
    }
}
