/*
 * Exercises Bojikmain end to end. open logs in, presses bojikbutton, builds the Bojikmain from the
 * recorded intent, and waits until its first request has filled bojikhklist_new. choose drives the
 * Jidosearch round trip by hand: it builds the started search screen, taps an item and feeds the
 * result back with receiveResult. fetch presses buttond and builds the bojik_student_list that it
 * starts. The expected counts, names and codes depend on the data that StandInServer serves.
 */
package com.welmevik.wsu_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import com.welmevik.wsu_abookn.stub.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Bojikmain against the stand-in server, opened from the main screen after a login. */
public class BojikTest extends AppTest {
    static Bojikmain open() throws Exception {
        Xidstory_main main = login("prof1", "prof1234");
        main.findViewById(R.id.bojikbutton).performClick();
        Bojikmain b = Robolectric.buildActivity(Bojikmain.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The reply is handled asynchronously, so the test polls the table instead of checking
        // once.
        waitUntil(() -> count("select * from bojikhklist_new") > 0);
        return b;
    }

    /** Presses a filter button, picks an item in Jidosearch and hands its result back; returns the items shown. */
    static String choose(Bojikmain b, int buttonId, int item) {
        b.findViewById(buttonId).performClick();
        Intent request = shadowOf(b).getNextStartedActivity();
        Jidosearch search = Robolectric.buildActivity(Jidosearch.class, request).setup().get();
        String items = items(search.getListAdapter());
        // The click reaches onListItemClick, which sets the result and finishes; the item index is
        // passed as both the position and the id.
        search.getListView().performItemClick(null, item, item);
        // Hands Jidosearch's result code and intent back to Bojikmain for the same request intent,
        // as the system would do on return.
        shadowOf(b).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        return items;
    }

    static String items(ListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are joined with "|", for example "1|2".
            sb.append(i == 0 ? "" : "|").append(adapter.getItem(i));
        }
        return sb.toString();
    }

    static String text(Activity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    /** Presses buttond and returns the list screen it opens. */
    static bojik_student_list fetch(Bojikmain b) throws Exception {
        b.findViewById(R.id.buttond).performClick();
        waitForDialogs();
        Intent intent = shadowOf(b).getNextStartedActivity();
        // Checks that the list screen was started before building it; if nothing was started,
        // intent is null and the test fails here.
        assertEquals(bojik_student_list.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(bojik_student_list.class, intent).setup().get();
    }

    @Test
    public void openingFillsTheFilterOptions() throws Exception {
        open();
        // Five rows for the current year and semester; bojikcount 1 and elogincnt 0 mean a single
        // request with no relogin.
        assertEquals(5, count("select * from bojikhklist_new where HK_Y=? and HK_S=?", Xidstory_main.hyear, Xidstory_main.sugang_semester));
        assertEquals(1, Bojikmain.bojikcount);
        assertEquals(0, Bojikmain.elogincnt);
    }

    @Test
    public void noAuthLeadsToOneReloginAndOneRepeat() throws Exception {
        // Only the saved login exists and no login request has run, so the first Bojikmain request
        // is expected to trigger one relogin and one repeat: bojikcount 2 and elogincnt 1.
        new XidPreference(RuntimeEnvironment.getApplication()).put_main_value("prof1", "prof1234", "김교수", "", "2", "컴퓨터공학과", "", "");
        // Built only so that its onCreate runs the preference reads and the table setup before
        // Bojikmain starts.
        Robolectric.buildActivity(Xidstory_main.class).setup();
        Robolectric.buildActivity(Bojikmain.class).setup();
        waitUntil(() -> count("select * from bojikhklist_new") > 0);
        assertEquals(5, count("select * from bojikhklist_new"));
        assertEquals(2, Bojikmain.bojikcount);
        assertEquals(1, Bojikmain.elogincnt);
    }

    @Test
    public void kindCheckboxesAndLabelsKeepOneChoice() throws Exception {
        Bojikmain b = open();
        CheckBox c1 = b.findViewById(R.id.secheck1), c2 = b.findViewById(R.id.secheck2), c3 = b.findViewById(R.id.secheck3);
        // secheck1 starts checked with gbcode "1"; clicking a checkbox or its jetext label selects
        // that kind and unchecks the other two.
        assertTrue(c1.isChecked());
        assertEquals("1", Bojikmain.gbcode);
        c2.performClick();
        assertTrue(c2.isChecked() && !c1.isChecked() && !c3.isChecked());
        assertEquals("2", Bojikmain.gbcode);
        b.findViewById(R.id.jetext3).performClick();
        assertTrue(c3.isChecked() && !c1.isChecked() && !c2.isChecked());
        assertEquals("3", Bojikmain.gbcode);
        b.findViewById(R.id.jetext1).performClick();
        assertTrue(c1.isChecked() && !c2.isChecked() && !c3.isChecked());
        assertEquals("1", Bojikmain.gbcode);
        // Clicking the label of the kind that is already checked unchecks it, yet gbcode stays "1"
        // and buttond stays disabled.
        b.findViewById(R.id.jetext1).performClick();
        assertFalse(c1.isChecked());
        assertEquals("1", Bojikmain.gbcode);
        assertFalse(b.findViewById(R.id.buttond).isEnabled());
    }

    @Test
    public void filtersListDistinctValuesAndEnableTheFetch() throws Exception {
        Bojikmain b = open();
        // The grade list shows "1|2"; picking index 1 puts "  2" on the button, with two leading
        // spaces, and sets hncode to "2".
        assertEquals("1|2", choose(b, R.id.buttonb, 1));
        assertEquals("  2", text(b, R.id.buttonb));
        assertEquals("2", Bojikmain.hncode);
        // A grade alone, even with a kind checked, leaves buttond disabled; it is enabled once a
        // department is chosen, and no status is needed.
        assertFalse(b.findViewById(R.id.buttond).isEnabled());
        b.findViewById(R.id.secheck3).performClick();
        assertFalse(b.findViewById(R.id.buttond).isEnabled());
        assertEquals("컴퓨터공학과|전자공학과", choose(b, R.id.buttona, 0));
        assertEquals("  컴퓨터공학과", text(b, R.id.buttona));
        assertEquals("D01", Bojikmain.h3code);
        assertTrue(b.findViewById(R.id.buttond).isEnabled());
        assertEquals("재학|휴학", choose(b, R.id.buttonc, 1));
        assertEquals("  휴학", text(b, R.id.buttonc));
        // Picking status index 1 shows 휴학 and sets hjcode to "20".
        assertEquals("20", Bojikmain.hjcode);
    }

    @Test
    public void rosterOpensTheListScreenWithItsTitle() throws Exception {
        Bojikmain b = open();
        choose(b, R.id.buttona, 0);
        choose(b, R.id.buttonb, 1);
        bojik_student_list list = fetch(b);
        // Department D01 and grade 2 match three stored students; the title follows kind "1", and
        // hjcode stays "0" because no status was chosen.
        assertEquals(3, count("select * from student_List_new where U_DEPT_C='D01' and U_GRD='2'"));
        assertEquals("보직자 > 전체 학생 명부", list.getTitle().toString());
        assertEquals("0", list.getIntent().getStringExtra("hjcode"));
        assertEquals(3, list.getListAdapter().getCount());
        assertTrue(items(list.getListAdapter()).contains("김민준 (20230001) 컴퓨터공학과 2학년 재학"));
    }

    @Test
    public void listScreenShowsOnlyTheRowsOfItsKind() throws Exception {
        Bojikmain b = open();
        choose(b, R.id.buttona, 0);
        choose(b, R.id.buttonb, 1);
        // Kind "2" keeps only the student whose U_PRE_CHULMI_CNT is above 0, and kind "3" below
        // keeps only the one whose U_CHULMI_CNT is above 0.
        b.findViewById(R.id.jetext2).performClick();
        bojik_student_list list = fetch(b);
        assertEquals("보직자 > 출석미달예정자 명부", list.getTitle().toString());
        assertEquals("이서연 (20230002) 컴퓨터공학과 2학년 재학", items(list.getListAdapter()));
        b.findViewById(R.id.jetext3).performClick();
        list = fetch(b);
        assertEquals("보직자 > 출석미달자 명부", list.getTitle().toString());
        assertEquals("김민준 (20230001) 컴퓨터공학과 2학년 재학", items(list.getListAdapter()));
    }

    @Test
    public void noStudentsToastsAndOpensNothing() throws Exception {
        Bojikmain b = open();
        // The second department with grade 2 and status 휴학 matches no student, so buttond shows a
        // toast and starts nothing.
        choose(b, R.id.buttona, 1);
        choose(b, R.id.buttonb, 1);
        choose(b, R.id.buttonc, 1);
        b.findViewById(R.id.buttond).performClick();
        waitForDialogs();
        assertEquals("대상학생이 없습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void advisorNamesFillGidoName() throws Exception {
        Bojikmain b = open();
        SQLiteDatabase db = b.openOrCreateDatabase("xid_menu", 0, null);
        for (String id : new String[]{"prof1", "prof2", "nobody"}) {
            // Adds three students whose advisors are prof1, prof2 and an id that the server does
            // not know; getgidoname fills gido_name for the known ids, leaves the unknown one
            // null, and then opens the list screen for kind "1".
            db.execSQL("insert into honam_Student_List(sugang_student_id,gido_id) values(?,?)", new Object[]{"s-" + id, id});
        }
        db.close();
        b.getgidoname();
        waitForDialogs();
        assertEquals("김교수", value("select gido_name from honam_Student_List where gido_id='prof1'"));
        assertEquals("이지도", value("select gido_name from honam_Student_List where gido_id='prof2'"));
        assertNull(value("select gido_name from honam_Student_List where gido_id='nobody'"));
        Intent intent = shadowOf(b).getNextStartedActivity();
        assertEquals(bojik_student_list.class.getName(), intent.getComponent().getClassName());
        assertEquals("보직자 > 전체 학생 명부", intent.getStringExtra("title"));
    }

    @Test
    public void failedRequestToastsAndClosesTheDialog() throws Exception {
        Bojikmain b = open();
        StandInServer.stopRunning();
        b.getstudentlist();
        // The dialog is still showing because the looper has not yet been idled to run the failure
        // callback.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForDialogs();
        assertEquals(b.getString(R.string.all_message2), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void rowsMissingAKeyLeaveTheDatabaseUsable() throws Exception {
        Bojikmain b = open();
        choose(b, R.id.buttona, 0);
        choose(b, R.id.buttonb, 1);
        // The replies lack the keys that the app reads: a student row with only EU_NUM, and a jido
        // reply with xmsg in place of msg. Afterwards nothing is started and gido_name stays null,
        // yet once StandInServer is back the same calls succeed on the same database.
        serve("e_a_student_list", "{'base':{'msg':'OK'},'result':[{'EU_NUM':'1'}]}",
                "en_p_honam_jido_damdang_list", "{'base':{'xmsg':'Ok'},'result':[{'sugang_student_id':'prof1'}]}");
        b.findViewById(R.id.buttond).performClick();
        waitForDialogs();
        assertNull(shadowOf(b).getNextStartedActivity());
        SQLiteDatabase db = b.openOrCreateDatabase("xid_menu", 0, null);
        db.execSQL("insert into honam_Student_List(sugang_student_id,gido_id) values('20230001','prof1')");
        db.close();
        b.getgidoname();
        waitForDialogs();
        assertNull(value("select gido_name from honam_Student_List"));
        restoreServer();
        b.getgidoname();
        waitForDialogs();
        assertEquals("김교수", value("select gido_name from honam_Student_List"));
        // Clears the recorded starts so that the peek below sees only the activity started by this
        // press.
        shadowOf(b).clearNextStartedActivities();
        b.findViewById(R.id.buttond).performClick();
        waitUntil(() -> shadowOf(b).peekNextStartedActivity() != null);
        // student_List_new again holds the three rows for D01 and grade 2.
        assertEquals(3, count("select * from student_List_new"));
    }
}
