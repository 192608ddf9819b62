/*
 * Drives the start screen Xidstory_main under Robolectric against the local test server. It checks
 * what a login leaves behind in XidPreference, in the SQLite tables and in the static fields of
 * Xidstory_main. The AppTest helpers login, count and value sign in and read row counts or single
 * values back. A professor login fills the roster tables, and a later student login replaces the
 * saved user and empties or shrinks those tables. The XidPreference tests cover typed reads, the
 * partial load done by get_main_value, and how a saved cookie reaches the two cookie stores.
 */
package com.welmevik.wsu_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.cookie.Cookie;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start screen, its login, and XidPreference. */
public class MainTest extends AppTest {
    @Test
    public void startShowsSavedIdAndMenusOpenBothRosters() {
        // The fifth argument "2" is the kind, and the screen reads it back at start as
        // studentgubun 2.
        new XidPreference(RuntimeEnvironment.getApplication()).put_main_value("prof1", "prof1234", "김교수", "", "2", "컴퓨터공학과", "", "");
        Xidstory_main main = Robolectric.buildActivity(Xidstory_main.class).setup().get();
        assertEquals("prof1", ((EditText) main.findViewById(R.id.idedit)).getText().toString());
        assertEquals(2, Xidstory_main.studentgubun);
        assertNotNull(Xidstory_main.earlycookiestore);
        assertNotNull(Xidstory_main.myCookieStoremain);
        assertEquals(Integer.toString(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)), Xidstory_main.hyear);
        // The semester rule maps months 3 through 8 to "1" and every other month to "2", so May
        // gives "1" while February or November gives "2".
        int month = java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
        assertEquals(month >= 3 && month <= 8 ? "1" : "2", Xidstory_main.sugang_semester);
        // getNextStartedActivity consumes each intent, so the second check sees only the start
        // caused by the bojik button.
        main.findViewById(R.id.probutton).performClick();
        assertEquals(promain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.bojikbutton).performClick();
        assertEquals(Bojikmain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginSavesTheUserAndReplacesTheStoredLists() throws Exception {
        login("prof1", "prof1234");
        XidPreference pref = new XidPreference(RuntimeEnvironment.getApplication());
        assertEquals("prof1", pref.getValue(XidPreference.PREF_MAIN_VALUE_ID, ""));
        assertEquals("김교수", pref.getValue(XidPreference.PREF_MAIN_VALUE_NAME, ""));
        assertEquals("김교수", Xidstory_main.xidname);
        assertEquals(2, Xidstory_main.studentgubun);
        assertEquals(1, count("select * from xid_log2 where xid_id='prof1' and xid_sgubun='2'"));
        // The password is not stored in plain text in xid_log2 or in the preferences, yet the
        // static xidpass holds it unchanged.
        assertNotEquals("prof1234", value("select xid_pass from xid_log2"));
        assertNotEquals("prof1234", pref.getValue(XidPreference.PREF_MAIN_VALUE_PASS, ""));
        assertEquals("prof1234", Xidstory_main.xidpass);
        // The server's professor data yields three roll-book subjects, two of them with code
        // CS101, and three timetable rows for prof1.
        assertEquals(3, count("select * from roll_book_subject where sgubun='rollbook'"));
        assertEquals(2, count("select * from roll_book_subject where sdcode='CS101'"));
        assertEquals(3, count("select * from newtimetable3 where professor_id='prof1'"));
        assertFalse(Xidstory_main.myCookieStoremain.getCookies().isEmpty());

        // A second login as a student replaces the saved user rather than adding one. xid_log2
        // keeps one row, roll_book_subject is emptied, the timetable holds the student's two rows
        // and the kind becomes 1.
        login("20230001", "pass0001");
        assertEquals(1, count("select * from xid_log2"));
        assertEquals("20230001", value("select xid_id from xid_log2"));
        assertEquals(0, count("select * from roll_book_subject"));
        assertEquals(2, count("select * from newtimetable3"));
        assertEquals(1, Xidstory_main.studentgubun);
    }

    @Test
    public void wrongPasswordSavesNothing() throws Exception {
        // A rejected password only shows the failure toast; the preferences and xid_log2 stay
        // empty.
        login("prof1", "wrong");
        assertEquals("로그인에 실패했습니다. 아이디와 비밀번호를 확인해 주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals("", new XidPreference(RuntimeEnvironment.getApplication()).getValue(XidPreference.PREF_MAIN_VALUE_ID, ""));
        assertEquals(0, count("select * from xid_log2"));
    }

    @Test
    public void emptyIdOnlyToasts() throws Exception {
        Xidstory_main main = Robolectric.buildActivity(Xidstory_main.class).setup().get();
        ((EditText) main.findViewById(R.id.passedit)).setText("prof1234");
        // With the id field empty the click only toasts. The null latest dialog shows that no
        // progress dialog was opened.
        main.findViewById(R.id.loginbutton).performClick();
        assertEquals("아이디를 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginFailsWithNetworkMessageWhenServerIsDown() throws Exception {
        // With the server stopped the request fails, the generic network message from all_message2
        // is toasted, and nothing is stored.
        com.welmevik.wsu_abookn.stub.StandInServer.stopRunning();
        login("prof1", "prof1234");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.all_message2), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("select * from xid_log2"));
    }

    @Test
    public void getValueGivesTheDefaultForAKeyOfAnotherType() {
        XidPreference pref = new XidPreference(RuntimeEnvironment.getApplication());
        // getValue returns a stored value only when the default has the same type. A mismatch,
        // such as reading the int under "number" with a String default, gives the default back.
        pref.put("number", 5);
        pref.put("text", "값");
        pref.put("flag", true);
        assertEquals("기본", pref.getValue("number", "기본"));
        assertEquals(7, pref.getValue("text", 7));
        assertTrue(pref.getValue("number", true));
        assertEquals(5, pref.getValue("flag", 5));
        assertEquals(5, pref.getValue("number", 0));
        assertEquals("값", pref.getValue("text", ""));
        assertTrue(pref.getValue("flag", false));
    }

    @Test
    public void getMainValueKeepsWhatItReadBeforeANonNumericKind() {
        XidPreference pref = new XidPreference(RuntimeEnvironment.getApplication());
        pref.put_main_value("prof1", "prof1234", "김교수", "device-1", "교수", "컴퓨터공학과", "mac", "macname");
        // These prior values are seeded so the test can tell which fields get_main_value
        // overwrote.
        Xidstory_main.xiddeptnm = "이전 학과";
        Xidstory_main.mac_id = "이전 mac";
        Xidstory_main.studentgubun = 9;
        // The asserts show that loading stops at the non-numeric kind "교수". Id, password, name and
        // device id are set, while studentgubun and the later department and mac fields keep their
        // seeded values.
        pref.get_main_value();
        assertEquals("prof1", Xidstory_main.xidid);
        assertEquals("prof1234", Xidstory_main.xidpass);
        assertEquals("김교수", Xidstory_main.xidname);
        assertEquals("device-1", Xidstory_main.did);
        assertEquals(9, Xidstory_main.studentgubun);
        assertEquals("이전 학과", Xidstory_main.xiddeptnm);
        assertEquals("이전 mac", Xidstory_main.mac_id);
    }

    @Test
    public void cookieCallsPutTheSavedCookieInTheirStores() {
        XidPreference pref = new XidPreference(RuntimeEnvironment.getApplication());
        pref.put_cookie("agree", "Y", "127.0.0.1", "/");
        // Both stores are cleared so the asserts show which call creates each one. get_cookie
        // fills only the main store, and add_cookie fills the temporary store with the saved
        // cookie followed by a client-type cookie.
        Xidstory_main.myCookieStoremain = null;
        Xidstory_main.tempCookieStoremain = null;
        pref.get_cookie();
        assertEquals("agree=Y", cookies(Xidstory_main.myCookieStoremain));
        assertNull(Xidstory_main.tempCookieStoremain);
        pref.add_cookie();
        assertTrue(cookies(Xidstory_main.tempCookieStoremain).matches("agree=Y xidstory_client_type=.+"));
    }

    /**
     * Joins the store's cookies as name=value pairs separated by single spaces, in getCookies
     * order; an empty store gives "".
     */
    static String cookies(PersistentCookieStore store) {
        StringBuilder sb = new StringBuilder();
        for (Cookie c : store.getCookies()) {
            sb.append(sb.length() == 0 ? "" : " ").append(c.getName()).append("=").append(c.getValue());
        }
        return sb.toString();
    }
}
