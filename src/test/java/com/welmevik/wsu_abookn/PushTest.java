/*
 * Sends Firebase data messages straight into CustomFirebaseMessagingService after a student login
 * and checks what each gubun produces. The outputs checked are notifications and the screens they
 * open, broadcasts, rows in the app database, queued SQL strings, and the Bluetooth LE beacon
 * scan. The helpers build messages from key/value pairs, set a foreground task so the service
 * takes its in-app path, read the intent inside a notification's PendingIntent, and find the last
 * broadcast of an action. The beacon test builds iBeacon adverts whose UUID is a kisa cipher of a
 * timetable row, then reads the attendance totals back from the local test server.
 */
package com.welmevik.wsu_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pushes and the beacon scan, handed to the real service after a student's login. */
public class PushTest extends AppTest {
    /**
     * Each test gets a fresh service, created after the login so the service can reload the saved
     * user.
     */
    CustomFirebaseMessagingService service;
    Application app;
    NotificationManager nm;

    @Before
    public void loginAndCreateService() throws Exception {
        // The student login has to come first, because several tests blank Xidstory_main.xidid and
        // expect the service to restore it from the saved login.
        login("20230001", "pass0001");
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service = Robolectric.setupService(CustomFirebaseMessagingService.class);
    }

    /**
     * Arguments alternate key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException when the last key has no value.
     */
    void push(String... keysAndValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("x@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(b.build());
    }

    /**
     * Makes the given class the top activity of the only running task, which is how a test puts a
     * screen in front before a push.
     */
    void onTop(String activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * Returns the Intent saved inside the notification's PendingIntent, which is the screen a tap
     * would open.
     */
    Intent target(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Looks through every broadcast sent so far and keeps the last one with the given action, or
     * null when none matches.
     */
    Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void ewarnReloadsTheLoginAndOpensHgrouptabOrTellsIt() {
        // Blanking both fields shows that the service reloads the saved student login before it
        // handles ewarn.
        Xidstory_main.xidid = Xidstory_main.xidpass = "";
        // msg arrives URL-encoded and is shown decoded, as the content-text assert reads; usernm
        // travels on in the gubun extra of the main-screen broadcast.
        push("gubun", "ewarn", "msg", "%EC%AA%BD%EC%A7%80+%EB%8F%84%EC%B0%A9", "sfnum", "77", "usernm", "prof1");
        assertEquals("20230001", Xidstory_main.xidid);
        assertEquals("pass0001", Xidstory_main.xidpass);
        assertEquals(1, Xidstory_main.studentgubun);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("xidstory_channel", n.getChannelId());
        assertEquals("전자출결:쪽지", shadowOf(n).getContentTitle());
        assertEquals("쪽지 도착", shadowOf(n).getContentText());
        assertEquals(hgrouptab.class.getName(), target(n).getComponent().getClassName());
        assertEquals("77", target(n).getStringExtra("sfnum"));
        assertEquals("prof1", lastBroadcast("com.welmevik.wsu_abookn.Xidstory_main").getStringExtra("gubun"));

        nm.cancelAll();
        // With hgrouptab in front, the same gubun posts no notification. Instead it broadcasts
        // sfnum as rno to the open screen and sets pdid to usernm.
        onTop("com.welmevik.wsu_abookn.hgrouptab");
        push("gubun", "ewarn", "msg", "m", "sfnum", "78", "usernm", "prof2");
        assertNull(shadowOf(nm).getNotification(0));
        assertEquals("78", lastBroadcast("com.welmevik.wsu_abookn.hgrouptab2").getStringExtra("rno"));
        assertEquals("prof2", Xidstory_main.pdid);
    }

    @Test
    public void attendOpensGNoticeForLevelTwoAndTheMainScreenOtherwise() {
        // plevel "2" opens GNotice and any other level, such as "1", opens the main screen; both
        // reuse notification id 0.
        push("gubun", "attend", "plevel", "2", "msg", "출석 알림");
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("전자출결:알림", shadowOf(n).getContentTitle());
        assertEquals(GNotice.class.getName(), target(n).getComponent().getClassName());
        push("gubun", "attend", "plevel", "1", "msg", "출석 알림");
        assertEquals(Xidstory_main.class.getName(), target(shadowOf(nm).getNotification(0)).getComponent().getClassName());
    }

    @Test
    public void researchReloadsTheLoginAndOpensClasstab() {
        Xidstory_main.xidid = "";
        push("gubun", "research", "msg", "강의평가 기간입니다");
        assertEquals("20230001", Xidstory_main.xidid);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("강의평가", shadowOf(n).getContentTitle());
        assertEquals(classtab.class.getName(), target(n).getComponent().getClassName());
    }

    @Test
    public void withoutMsgTheNotificationBodyOrTheDefaultIsShown() {
        // Without msg the default text is shown. A message built from a Bundle that carries a
        // notification body shows that body when msg is absent.
        push("gubun", "research");
        assertEquals("메세지가 도착했습니다.", shadowOf(shadowOf(nm).getNotification(0)).getContentText());
        Bundle bundle = new Bundle();
        bundle.putString("gcm.notification.body", "알림 본문");
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gubun", "research");
        service.onMessageReceived(new RemoteMessage(bundle));
        assertEquals("알림 본문", shadowOf(shadowOf(nm).getNotification(0)).getContentText());
    }

    @Test
    public void hnoticeStoresANoticeOnceAndCountsTheUnread() throws Exception {
        Xidstory_main.xidid = "";
        // The same sfnum N1 is pushed twice and stored once. Its subject holds usernm URL-encoded,
        // and userid holds the reloaded login.
        push("gubun", "hnotice", "sfnum", "N1", "usernm", "휴강 안내", "msg", "내일 휴강", "wdate", "20261218");
        push("gubun", "hnotice", "sfnum", "N1", "usernm", "휴강 안내", "msg", "내일 휴강", "wdate", "20261218");
        assertEquals(1, count("select * from hnoticedbs1 where notice_num='N1'"));
        assertEquals(URLEncoder.encode("휴강 안내", "UTF-8"), value("select subject from hnoticedbs1 where notice_num='N1'"));
        assertEquals("20230001", value("select userid from hnoticedbs1 where notice_num='N1'"));
        // The badge broadcast carries the unread count, 1 after N1 and 2 after N2.
        assertEquals(1, lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", -1));
        push("gubun", "hnotice", "sfnum", "N2", "usernm", "보강", "msg", "보강 안내");
        assertEquals(2, lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", -1));
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("스마트체크:쪽지", shadowOf(n).getContentTitle());
        assertEquals("N2", target(n).getStringExtra("sfnum"));
    }

    @Test
    public void rollbookLevelsFiveAndSixStartAndEndTheCheck() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off so the test can see level 5 switch it on.
        shadowOf(adapter).setEnabled(false);
        // Level 5 does five things. It logs the check in stmac_log, enables Bluetooth, registers
        // one LE scan, names the adapter after the student id, and posts notification 5284, which
        // opens chsangstu with sfnum and glnum.
        push("gubun", "rollbook", "plevel", "5", "sfnum", "R1", "pdid", "p1", "glnum", "g1", "device_gubun", "A");
        assertEquals(1, count("select * from stmac_log where rno='R1'"));
        assertTrue(adapter.isEnabled());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        assertEquals("20230001", adapter.getName());
        Notification n = shadowOf(nm).getNotification(5284);
        assertEquals("출석체크가 시작 되었습니다.", shadowOf(n).getContentText());
        assertEquals(chsangstu.class.getName(), target(n).getComponent().getClassName());
        assertEquals("R1", target(n).getStringExtra("sfnum"));
        assertEquals("g1", target(n).getStringExtra("glnum"));
        // Level 6 ends the check by cancelling notification 5284.
        push("gubun", "rollbook", "plevel", "6", "sfnum", "R1");
        assertNull(shadowOf(nm).getNotification(5284));

        // With chsangstu in front, level 6 broadcasts "close" to it, and level 7 broadcasts
        // "planb" with its sfnum.
        onTop("com.welmevik.wsu_abookn.chsangstu");
        push("gubun", "rollbook", "plevel", "6", "sfnum", "R1");
        assertEquals("close", lastBroadcast("com.welmevik.wsu_abookn.chsangstu.stucall").getStringExtra("gubun"));
        push("gubun", "rollbook", "plevel", "7", "sfnum", "R2");
        Intent planb = lastBroadcast("com.welmevik.wsu_abookn.chsangstu.stucall");
        assertEquals("planb", planb.getStringExtra("gubun"));
        assertEquals("R2", planb.getStringExtra("sfnum"));
    }

    @Test
    public void rollbookLevelsQueueTheirWork() {
        // Level 18 appends usernm to pblist, keeping the order of the pushes.
        push("gubun", "rollbook", "plevel", "18", "usernm", "20230002");
        push("gubun", "rollbook", "plevel", "18", "usernm", "20240001");
        assertEquals(List.of("20230002", "20240001"), Xidstory_main.pblist);
        push("gubun", "rollbook", "plevel", "99");
        assertEquals("전자출결:테스트", shadowOf(shadowOf(nm).getNotification(0)).getContentTitle());
        // Level 8 queues an insert into stmac on Xidstory_main.list with every single and double
        // quote removed from the values, so R'1 and AA:"BB become R1 and AA:BB.
        push("gubun", "rollbook", "plevel", "8", "sfnum", "R'1", "usernm", "AA:\"BB");
        assertEquals(List.of("insert into stmac(rno ,mac_id) values(\"R1\",\"AA:BB\");"), Xidstory_main.list);
        // Level 28 queues into list1 instead, adding wdate as mac_g1 with its quote removed (12'30
        // becomes 1230), and leaves list unchanged.
        push("gubun", "rollbook", "plevel", "28", "sfnum", "R1", "usernm", "AA", "wdate", "12'30");
        assertEquals(List.of("insert into stmac(rno ,mac_id) values(\"R1\",\"AA:BB\");"), Xidstory_main.list);
        assertEquals(List.of("insert into stmacs(rno ,mac_id,mac_g1) values(\"R1\",\"AA\",\"1230\");"), Xidstory_main.list1);
    }

    /** An iBeacon advertisement with the given UUID and key = major*10000+minor. */
    static byte[] advert(byte[] uuid, int key) {
        // The 30-byte frame holds a fixed header, the 16-byte UUID at offsets 9 to 24, the major
        // at 25–26 and the minor at 27–28, both big-endian; byte 29 stays zero.
        byte[] r = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, r, 0, head.length);
        System.arraycopy(uuid, 0, r, 9, 16);
        // The key splits as major = key/10000 and minor = key%10000. For example, 3010001 gives
        // major 301 and minor 1, and 3000007 gives major 300 and minor 7; the byte casts keep only
        // the low 16 bits of each.
        r[25] = (byte) (key / 10000 >> 8);
        r[26] = (byte) (key / 10000);
        r[27] = (byte) (key % 10000 >> 8);
        r[28] = (byte) (key % 10000);
        return r;
    }

    static byte[] uuidOf(String row) throws Exception {
        // advert copies the first 16 bytes of the decoded kisa cipher, so the row's cipher must
        // decode to at least 16 bytes.
        return Base64.getDecoder().decode(new kisa().sencrypt(row));
    }

    /** The stand-in's ATTEND sum of one student in one class. */
    static int attended(String classCode, String id) throws Exception {
        // Posts a form field key holding the kisa cipher of {"dridList":[classCode]} and decrypts
        // the reply. It returns the ATTEND value of the row whose SUGANG_STUDENT_ID matches, or -1
        // when none does.
        kisa k = new kisa();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8093/e_d_new/simple_chulseokbu_kind").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("key=" + URLEncoder.encode(k.sencrypt("{\"dridList\":[\"" + classCode + "\"]}"), "UTF-8")).getBytes("UTF-8"));
        }
        JSONArray rows = new JSONObject(k.sdecrypt(new String(c.getInputStream().readAllBytes(), "UTF-8"))).getJSONArray("result");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("SUGANG_STUDENT_ID").equals(id)) {
                return rows.getJSONObject(i).getInt("ATTEND");
            }
        }
        return -1;
    }

    @Test
    public void beaconOfTheTimetablePostsAttendanceOncePerKey() throws Exception {
        // Level 5 starts the scan, and the test then calls its single callback directly.
        push("gubun", "rollbook", "plevel", "5", "sfnum", "R1");
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // These two adverts are mismatched or for another row. The first pairs key 3010001 with
        // the row "3000007" inside its UUID, and the second is for row 3000008. CS101-01 still
        // shows 7 afterwards.
        scan.onLeScan(null, -60, advert(uuidOf("3000007:prof1"), 3010001));
        scan.onLeScan(null, -60, advert(uuidOf("3000008:prof1"), 3000008));
        assertEquals(7, attended("CS101-01", "20230001"));
        // A matching advert is sent twice. The wait catches the first rise, then the sleep and the
        // looper idle give any second post time to land before the total is checked as exactly 8.
        scan.onLeScan(null, -60, advert(uuidOf("3000007:prof1"), 3000007));
        scan.onLeScan(null, -60, advert(uuidOf("3000007:prof1"), 3000007));
        waitUntil(() -> {
            try {
                return attended("CS101-01", "20230001") > 7;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, attended("CS101-01", "20230001"));
        assertEquals(2, attended("CS202-01", "20230001"));
        // Runs the main-thread work due within 11 seconds. Afterwards no scan callback remains,
        // pushchk is empty and macsearchlist is no longer "A".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals("", service.pushchk);
        assertFalse(service.macsearchlist.equals("A"));
    }
}
