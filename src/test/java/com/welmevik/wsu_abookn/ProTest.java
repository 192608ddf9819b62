/*
 * Exercises the professor screen promain after a professor login against the local test server.
 * openWithSubject picks a subject through the prosearch picker and hands its result back, which
 * enables the fetch button. fetch clicks that button, waits for the asynchronous request to start
 * pro_student_list, and builds that screen. The tests check the list titles and rows for each kind
 * checkbox, the sugang_gubun and app columns written to honam_Student_ProList, and the
 * advisor-name lookup. They also check that malformed server rows neither crash the screen nor
 * block later fetches.
 */
package com.welmevik.wsu_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

/** promain against the stand-in server, opened from the main screen after a professor's login. */
public class ProTest extends AppTest {
    /**
     * Returns a promain with its subject set; buttond stays disabled until the picker returns a
     * subject.
     */
    static promain openWithSubject() throws Exception {
        Xidstory_main main = login("prof1", "prof1234");
        main.findViewById(R.id.probutton).performClick();
        promain p = Robolectric.buildActivity(promain.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(p.findViewById(R.id.buttond).isEnabled());
        p.findViewById(R.id.buttonb).performClick();
        Intent request = shadowOf(p).getNextStartedActivity();
        prosearch search = Robolectric.buildActivity(prosearch.class, request).setup().get();
        assertEquals("운영체제|자료구조", BojikTest.items(search.getListAdapter()));
        // Position 1 is the second entry, 자료구조, which the next test sees as the button text and as
        // hncode CS101.
        search.getListView().performItemClick(null, 1, 1);
        // Robolectric does not pass results between activities here, so the picker's result code
        // and intent are delivered to promain by hand.
        shadowOf(p).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        return p;
    }

    static pro_student_list fetch(promain p) throws Exception {
        p.findViewById(R.id.buttond).performClick();
        // The request finishes off the main thread, so this polls until promain has started the
        // next activity; without the wait the intent would still be null.
        waitUntil(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent intent = shadowOf(p).getNextStartedActivity();
        assertEquals(pro_student_list.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(pro_student_list.class, intent).setup().get();
    }

    @Test
    public void subjectRosterOpensTheListScreen() throws Exception {
        promain p = openWithSubject();
        assertEquals("  자료구조", ((Button) p.findViewById(R.id.buttonb)).getText().toString());
        assertEquals("CS101", promain.hncode);
        assertTrue(p.findViewById(R.id.buttond).isEnabled());
        pro_student_list list = fetch(p);
        // Each row reads "name (id) department 결석 absent/total", with the device app appended when
        // one is known, as the first of the five rows shows.
        assertEquals("교수 > 전체 학생 명부", list.getTitle().toString());
        assertEquals(5, list.getListAdapter().getCount());
        assertEquals("김민준 (20230001) 컴퓨터공학과 결석 3/10 Android", list.getListAdapter().getItem(0));
    }

    @Test
    public void absenceRatioAndDevicesMarkTheRows() throws Exception {
        fetch(openWithSubject());
        // The students with sugang_gubun 2 are the rows listed under secheck2 in the next test,
        // and the one with 9 is the row listed under secheck3; the others are 0. The app column
        // holds "0" where no device was reported.
        String gubun = "select sugang_gubun from honam_Student_ProList where sugang_student_id=?";
        assertEquals("9", value(gubun, "20230001"));
        assertEquals("2", value(gubun, "20230002"));
        assertEquals("2", value(gubun, "20240002"));
        assertEquals("0", value(gubun, "20240001"));
        assertEquals("0", value(gubun, "20230003"));
        String app = "select app from honam_Student_ProList where sugang_student_id=?";
        assertEquals("Android", value(app, "20230001"));
        assertEquals("iPhone", value(app, "20230002"));
        assertEquals("0", value(app, "20240001"));
        assertEquals("0", value(app, "20230003"));
    }

    @Test
    public void kindChoiceSelectsTheRowsOfTheListScreen() throws Exception {
        promain p = openWithSubject();
        CheckBox c1 = p.findViewById(R.id.secheck1), c2 = p.findViewById(R.id.secheck2), c3 = p.findViewById(R.id.secheck3);
        // Clicking the label checks its own box and unchecks the other two, so only one kind is
        // chosen at a time.
        p.findViewById(R.id.jetext2).performClick();
        assertTrue(c2.isChecked() && !c1.isChecked() && !c3.isChecked());
        pro_student_list list = fetch(p);
        assertEquals("교수 > 출석미달예정자 명부", list.getTitle().toString());
        assertEquals("이서연 (20230002) 컴퓨터공학과 결석 1/4 iPhone|정하준 (20240002) 전자공학과 결석 2/9", BojikTest.items(list.getListAdapter()));
        c3.performClick();
        assertTrue(c3.isChecked() && !c1.isChecked() && !c2.isChecked());
        list = fetch(p);
        assertEquals("교수 > 출석미달자 명부", list.getTitle().toString());
        assertEquals("김민준 (20230001) 컴퓨터공학과 결석 3/10 Android", BojikTest.items(list.getListAdapter()));
    }

    @Test
    public void advisorNamesFromPromainSendTheBareIds() throws Exception {
        // Seeds an advisor id with no name into honam_Student_List of the xid_menu database,
        // giving getgidoname one name to look up.
        BojikTest.open().openOrCreateDatabase("xid_menu", 0, null)
                .execSQL("insert into honam_Student_List(sugang_student_id,gido_id) values('20240002','prof2')");
        promain p = Robolectric.buildActivity(promain.class).setup().get();
        p.getgidoname();
        // After the lookup the name is written to that row, and bojik_student_list is started with
        // the advisor roster title.
        waitForDialogs();
        assertEquals("이지도", value("select gido_name from honam_Student_List where gido_id='prof2'"));
        Intent intent = shadowOf(p).getNextStartedActivity();
        assertEquals(bojik_student_list.class.getName(), intent.getComponent().getClassName());
        assertEquals("지도교수 > 전체 학생 명부", intent.getStringExtra("title"));
    }

    @Test
    public void badRowsNeitherCrashNorLeaveTheDatabaseLocked() throws Exception {
        promain p = openWithSubject();
        String row = "{'SUGANG_STUDENT_NAME':'김민준','SUGANG_DEPARTMENT_NAME':'컴퓨터공학과','SUGANG_STUDENT_ID':'20230001','ATTEND':'7','HAK':'2',"
                + "'SUGANG_DEPARTMENT_CODE':'D01','LATE':'0','GONG':'0','NONE':'0','ABSENT':'3','T_COUNT':'','EARLY':'0'}";
        // Overrides the server's answers for two calls: a student row whose T_COUNT is empty, and
        // a device reply. The empty total is shown as "3/" and the row gets kind "0".
        serve("e_d_new/simple_chulseokbu_kind", "{'xidedu':{'xmsg':'Ok'},'result':[" + row + "]}",
                "e_a_dvc_info_nosession", "{'base':{'msg':'OK'},'result':[{'M_ID':'20230001'}]}");
        pro_student_list list = fetch(p);
        assertEquals("김민준 (20230001) 컴퓨터공학과 결석 3/", BojikTest.items(list.getListAdapter()));
        assertEquals("0", value("select sugang_gubun from honam_Student_ProList"));

        // With the LATE key removed the row cannot be read, and after the click
        // honam_Student_ProList is left empty. The final fetch after restoreServer returns all
        // five rows, showing the table can still be written.
        serve("e_d_new/simple_chulseokbu_kind", "{'xidedu':{'xmsg':'Ok'},'result':[" + row.replace("'LATE':'0',", "") + "]}");
        p.findViewById(R.id.buttond).performClick();
        waitForDialogs();
        assertEquals(0, count("select * from honam_Student_ProList"));
        restoreServer();
        assertEquals(5, fetch(p).getListAdapter().getCount());
    }
}
