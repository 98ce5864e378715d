package psoft.com.tableinventory;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test plumbing shared by the tests: the app's AsyncTasks on a paused executor, and real
 * servers on 127.0.0.1 (FTP from Apache FtpServer, HTTP from the JDK) that the app's settings
 * point at.
 */
public final class TestSupport {
    /**
     * The same folder ends both the FTP folder setting and the HTTP server_url.
     */
    public static final String FOLDER = "projects/tableinventory/";
    /**
     * Created in setUp; calling run() or tearDown() before setUp() throws a NullPointerException.
     */
    private static PausedExecutorService executor;

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Mounts external storage as on a device, grants the storage permissions as the user would,
     * holds AsyncTasks until run() and points the server settings at this machine.
     */
    public static void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // AsyncTasks wait in this executor until run(), so tests can check the screen before any
        // background work happens.
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // No server of the code's own hosts is ever reached: until a test starts its own servers,
        // the settings point at a closed port on this machine.
        new MyUtils().writeSetting(app(), "server_url", "http://127.0.0.1:1/" + FOLDER);
        new MyUtils().writeSetting(app(), "ftp_server_name", "127.0.0.1");
        new MyUtils().writeSetting(app(), "ftp_server_port", "1");
        new MyUtils().writeSetting(app(), "smtp_server", "127.0.0.1");
        new MyUtils().writeSetting(app(), "smtp_port", "1");
    }

    public static void tearDown() {
        // Restores AsyncTask's normal executor for the next test; shutdownNow drops tasks that
        // never ran.
        ShadowPausedAsyncTask.reset();
        executor.shutdownNow();
    }

    /** Runs queued AsyncTasks and main-looper work until both are quiet. */
    public static void run() {
        // The loop stops only when the executor had nothing to run and idling the looper queued
        // nothing new. The 100 rounds cap work that keeps queuing more: run() then returns quietly
        // instead of hanging.
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idle();
            if (executor.runAll() == 0) {
                shadowOf(getMainLooper()).idle();
                if (!executor.hasQueuedTasks()) return;
            }
        }
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the app from its launcher entry, as a tap on its icon does. */
    public static Activity_Main startApp() {
        return start(Activity_Main.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Opens the start menu as Activity_Main does after a login of this user type. */
    public static Activity_StartMenu login(int userType) {
        Intent i = new Intent(app(), Activity_StartMenu.class).putExtra("USERTYPE", userType);
        return start(Activity_StartMenu.class, i);
    }

    public static int freePort() throws Exception {
        // Port 0 lets the OS pick a port. The socket is closed before the port is returned, so
        // another process could take it before the server binds.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** An FTP server whose user ftpuser/secret has root as its home; settings point at it. */
    public static FtpServer startFtp(File root) throws Exception {
        int port = freePort();
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(port);
        sf.addListener("default", lf.createListener());
        BaseUser user = new BaseUser();
        user.setName("ftpuser");
        user.setPassword("secret");
        user.setHomeDirectory(root.getAbsolutePath());
        // Without WritePermission the server refuses the app's uploads.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        sf.getUserManager().save(user);
        FtpServer server = sf.createServer();
        server.start();
        MyUtils u = new MyUtils();
        u.writeSetting(app(), "ftp_server_name", "127.0.0.1");
        u.writeSetting(app(), "ftp_server_port", String.valueOf(port));
        u.writeSetting(app(), "ftp_username", "ftpuser");
        u.writeSetting(app(), "ftp_password", "secret");
        u.writeSetting(app(), "ftp_folder", FOLDER);
        return server;
    }

    /** An HTTP server serving root; server_url points at its FOLDER. */
    public static HttpServer startHttp(File root) throws Exception {
        // Port 0 picks a free port, and getAddress() later reports the real one. A backlog of 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is joined to root, so files must sit under root/FOLDER to match
            // server_url.
            File f = new File(root, exchange.getRequestURI().getPath());
            if (f.isFile()) {
                byte[] body = Files.readAllBytes(f.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        new MyUtils().writeSetting(app(), "server_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/" + FOLDER);
        return server;
    }
}
