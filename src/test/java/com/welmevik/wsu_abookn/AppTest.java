/*
 * Base class for the Robolectric tests. Before each test it restarts StandInServer and resets the
 * statics of Xidstory_main, Bojikmain and promain, so no login, toast or counter carries over from
 * an earlier test; after each test it stops whatever server is running. serve swaps in a server
 * with fixed replies on the same port, and restoreServer puts StandInServer back. waitUntil drives
 * the asynchronous HTTP callbacks, and count and value query xid_menu directly.
 */
package com.welmevik.wsu_abookn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.welmevik.wsu_abookn.stub.StandInServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs each test against a fresh stand-in server, with the app's statics as at a cold start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The server started by serve; it is null while StandInServer is the one running.
     */
    static HttpServer fixed;

    @Before
    public void freshApp() throws Exception {
        StandInServer.restart();
        Bojikmain.elogincnt = 0;
        Bojikmain.t = null;
        promain.t = null;
        Xidstory_main.t = null;
        Xidstory_main.xidid = Xidstory_main.xidpass = Xidstory_main.xidname = Xidstory_main.did = Xidstory_main.xiddeptnm = "";
        Xidstory_main.studentgubun = 0;
        Xidstory_main.pblist = Xidstory_main.list = Xidstory_main.list1 = null;
    }

    @After
    public void stopServer() {
        stopServers();
    }

    static void stopServers() {
        StandInServer.stopRunning();
        if (fixed != null) {
            fixed.stop(0);
            fixed = null;
        }
    }

    /** In the stand-in's place, answers each endpoint with its reply (' for "), encrypted; any other with 404. */
    static void serve(String... endpointThenReply) throws Exception {
        // Both servers are stopped first, so the port is free for the new one.
        stopServers();
        Map<String, String> replies = new HashMap<String, String>();
        for (int i = 0; i < endpointThenReply.length; i += 2) {
            // Arguments come in pairs of endpoint then reply; for example, {'base':{'msg':'OK'}}
            // is served as {"base":{"msg":"OK"}}. An odd count throws
            // ArrayIndexOutOfBoundsException.
            replies.put("/" + endpointThenReply[i], endpointThenReply[i + 1].replace('\'', '"'));
        }
        fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", StandInServer.PORT), 0);
        fixed.createContext("/", ex -> {
            // The request body is read and ignored, so every call gets the same reply.
            ex.getRequestBody().readAllBytes();
            String reply = replies.get(ex.getRequestURI().getPath());
            byte[] out = reply == null ? new byte[0] : new kisa().sencrypt(reply).getBytes(StandardCharsets.UTF_8);
            // An unknown path gets 404 with length -1, meaning no body; a known path gets 200 and
            // the reply encrypted by kisa, in the form the app decrypts.
            ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        fixed.start();
    }

    /** Puts the stand-in back in place of serve's replies. */
    static void restoreServer() throws Exception {
        stopServers();
        StandInServer.restart();
    }

    /** Lets the main looper run the HTTP callbacks until done, for at most 15 s. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Robolectric runs the callbacks posted to the main looper only when it is idled, so it is
        // idled before every check; the check is polled every 20 ms.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void waitForDialogs() throws InterruptedException {
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Done when no dialog was ever shown or the latest one is no longer showing.
            return d == null || !d.isShowing();
        });
    }

    static int count(String sql, String... args) {
        // Opens the same "xid_menu" database that the activities use; mode 0 is MODE_PRIVATE.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("xid_menu", 0, null);
        Cursor c = db.rawQuery(sql, args);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    static String value(String sql, String... args) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("xid_menu", 0, null);
        Cursor c = db.rawQuery(sql, args);
        // Returns the first column of the first row, or null when there are no rows.
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return v;
    }

    /** Starts the app and logs in through its screen, as a user does. */
    static Xidstory_main login(String id, String password) throws InterruptedException {
        Xidstory_main main = Robolectric.buildActivity(Xidstory_main.class).setup().get();
        ((EditText) main.findViewById(R.id.idedit)).setText(id);
        ((EditText) main.findViewById(R.id.passedit)).setText(password);
        main.findViewById(R.id.loginbutton).performClick();
        // Waiting for the spinner to close means the login reply has been handled.
        waitForDialogs();
        return main;
    }
}
