/*
 * Handles incoming Firebase Cloud Messaging pushes. It reads the data payload and, depending on
 * its "gubun" value, posts notifications, writes rows to the local "xid_menu" SQLite database,
 * sends app broadcasts or starts attendance actions. onMessageReceived chooses a default body text
 * and hands the data map to sendNotification. sendNotification URL-decodes the known keys and
 * branches on gubun; for "rollbook" it also branches on plevel. A rollbook push with plevel "5"
 * starts a Bluetooth LE scan that bthandler stops after SCAN_PERIOD. Each scan result goes to
 * mLeScanCallback, which matches beacon records against timetable rows and posts a result to the
 * server. State that lasts between calls lives in the fields pushchk, macsearchlist, bthandler and
 * mBtAdapter, and in Xidstory_main statics.
 */
package com.welmevik.wsu_abookn;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CustomFirebaseMessagingService extends FirebaseMessagingService{
    /**
     * Cipher helper used for sencrypt in the scan callback; a new instance is assigned each time a
     * beacon record matches the expected pattern.
     */
    kisa shinc;
    private BluetoothAdapter mBtAdapter;
    /**
     * Lookup table for bytesToHex: index 0 to 15 gives the upper-case hex digit for one nibble, so
     * index 10 gives 'A'.
     */
    final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private Handler mHandler;
    /**
     * Scan length in milliseconds (10 seconds); bthandler's delayed message 0 stops the LE scan
     * after this time.
     */
    private static final long SCAN_PERIOD = 10000;
    private boolean mScanning;
    XidAdvertise xidad;
    /**
     * Beacon key of the last result posted to the server, so one beacon seen repeatedly is posted
     * once. Keys are built from digits only, so the starting value "A" never equals a real key,
     * and each plevel "5" push resets it to "A".
     */
    String macsearchlist="A";
    /**
     * sfnum of the scan now running, or "" when none. A push whose sfnum equals it does not start
     * a second scan. The handler clears it when the scan stops.
     */
    String pushchk="";
    /**
     * Main-looper handler that is rebuilt on each plevel "5" push; its message 0 ends the scan.
     */
    Handler bthandler;
    int ppchk=0;
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The whole data map is passed on to sendNotification, which reads its values by key.
        Map<String, String> params = message.getData();
        Iterator<String> bundleIterator = params.keySet().iterator();
        // Only logs the key names; no value is read here.
        while (bundleIterator.hasNext()) {
            String key = bundleIterator.next();
            Log.e("TAG", "key: " + key);
        }
        // This check only logs. The if/else below is a separate statement, so sendNotification
        // runs exactly once per message, whether or not data is present.
        if (message.getData().size() > 0) { //Data가 있는 경우
            Log.e("TAG", "Message data payload: " + message.getData());
        } if (message.getNotification() != null) { //Notification가 있는 경우
            try {
                Log.e("TAG", "Message data getNotification: " );
                // A notification whose body is null falls back to the default text. A "msg" key in
                // the data later replaces this text in any case.
                sendNotification(params, message.getNotification().getBody() != null ? message.getNotification().getBody() : "메세지가 도착했습니다.");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else {
            try {
                Log.e("TAG", "Message data getNotification: " );
                // Data-only messages start with the default text, which a "msg" data value
                // overrides.
                sendNotification(params, "메세지가 도착했습니다.");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Turns one push into its local effect. body is the text used when the data has no "msg" key.
     * UnsupportedEncodingException can escape only from calls outside the decode loop, because
     * that loop catches its own errors.
     */
    private void sendNotification(Map<String, String> params, String body) throws UnsupportedEncodingException {
        Log.e("studentgubun",Integer.toString(Xidstory_main.studentgubun));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
        // Notification channels exist only on API 26 and later. Creating a channel with an
        // existing id does not add a second one, so calling this on every push is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("xidstory_channel", "xidstory_channel", importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Every value starts as "" so that a missing key leaves an empty string, and the equals
        // calls below work on it.
        String pdid="";
        String gubun = "";
        String msg = body;
        String plevel = "";
        String wnum = "";
        String scode = "";
        String wtime = "";
        String sname = "";
        String sfnum = "";
        String usernm = "";
        String dgubun="";
        String glnum="";
        // Each key is checked against every name. gubun is taken as sent; the other values are
        // URL-decoded as UTF-8, so "a+b%21" becomes "a b!". Keys with other names are ignored.
        for( String key : params.keySet() ){
            if(key.equals("gubun")){
                gubun=params.get(key);

            }
            // One key is handled per iteration, so a decoding error affects only the value of the
            // current key.
            try {
                if (key.equals("msg")) {
                    msg=URLDecoder.decode(params.get(key),"UTF-8");

                }
                if(key.equals("plevel")){
                    plevel=URLDecoder.decode(params.get(key),"UTF-8");

                }
                if(key.equals("w_num")){
                    wnum=URLDecoder.decode(params.get(key),"UTF-8");

                }
                if(key.equals("s_code")){
                    scode=URLDecoder.decode(params.get(key),"UTF-8");

                }
                if(key.equals("wdate")){
                    wtime=URLDecoder.decode(params.get(key),"UTF-8");

                }
                if(key.equals("s_name")){
                    sname=URLDecoder.decode(params.get(key),"UTF-8");

                }
                if(key.equals("sfnum")){
                    sfnum=URLDecoder.decode(params.get(key),"UTF-8");

                }
                if(key.equals("usernm")){
                    usernm=URLDecoder.decode(params.get(key),"UTF-8");
                }
                if(key.equals("device_gubun")){
                    dgubun=URLDecoder.decode(params.get(key),"UTF-8");

                }
                if(key.equals("pdid")){
                pdid=URLDecoder.decode(params.get(key),"UTF-8");

            }
                if(key.equals("glnum")){
                    glnum=URLDecoder.decode(params.get(key),"UTF-8");

                }

            } catch (Exception e) {
                // Decoding failed, for example on a lone "%" as in "100%". The raw value of the
                // current key is kept instead.
                if (key.equals("msg")) {
                    msg=params.get(key);

                }
                if(key.equals("plevel")){
                    plevel=params.get(key);

                }
                if(key.equals("w_num")){
                    wnum=params.get(key);

                }
                if(key.equals("s_code")){
                    scode=params.get(key);

                }
                if(key.equals("wdate")){
                    wtime=params.get(key);

                }
                if(key.equals("s_name")){
                    sname=params.get(key);

                }
                if(key.equals("sfnum")){
                    sfnum=params.get(key);

                }
                if(key.equals("usernm")){
                    usernm=params.get(key);
                }
                if(key.equals("device_gubun")){
                    dgubun=params.get(key);

                }
                if(key.equals("pdid")){
                    pdid=params.get(key);

                }
                if(key.equals("glnum")){
                    glnum=params.get(key);

                }

            }
        }

        // The values are logged after the loop, once all keys have been read.
        Log.e("gubun",gubun);
        Log.e("msg",msg);
        Log.e("plevel",plevel);
        Log.e("wnum",wnum);
        Log.e("scode",scode);
        Log.e("wtime",wtime);
        Log.e("sname",sname);
        Log.e("sfnum",sfnum);
        Log.e("usernm",usernm);
        Log.e("dgubun",dgubun);
        Log.e("pdid",pdid);
        Log.e("glnum",glnum);
        // ewarn, research and hnotice first reload the stored login row into Xidstory_main
        // statics, the password decrypted. Only the first row of xid_log2 is read. If xid_sgubun does not parse,
        // studentgubun keeps its previous value.
        if(gubun.equals("ewarn")){
            // Column indexes follow the select list: 0 is xid_id, 1 is xid_pass, 2 is xid_name, 3
            // is xid_reid and 5 is xid_sgubun.
            SQLiteDatabase sampleDB = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);

            Cursor reviceCur = sampleDB.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun from xid_log2", null);
            // The cursor is moved to the first row before it is read. The count check keeps an
            // empty table from being read.
            reviceCur.moveToFirst();

            if (reviceCur.getCount() > 0) {
                Xidstory_main.xidid = reviceCur.getString(0);
                Xidstory_main.xidpass = new kisa().sdecrypt(reviceCur.getString(1));
                Xidstory_main.xidname = reviceCur.getString(2);
                Xidstory_main.did = reviceCur.getString(3);
                try {
                    Xidstory_main.studentgubun=Integer.parseInt(reviceCur.getString(5));
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            reviceCur.close();
            sampleDB.close();
            boolean grouptabtop = false;
            boolean noticechattop = false;
            // getRunningTasks(1) asks only for the top task. The class name found there selects
            // which of the three delivery paths below is used.
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
            if (taskList != null && taskList.size() > 0) {
                String topclass = taskList.get(0).topActivity.getClassName();
                if (topclass.equals("com.welmevik.wsu_abookn.hgrouptab")) {
                    grouptabtop = true;
                }
                if (topclass.equals("com.welmevik.wsu_abookn.hnoticechatsang")) {
                    noticechattop = true;
                }

            }
            // This broadcast to the main screen is sent on every ewarn push, with usernm in the
            // "gubun" extra, whichever screen is on top.
            Intent intent = new Intent("com.welmevik.wsu_abookn.Xidstory_main");
            intent.putExtra("gubun",usernm);
            sendBroadcast(intent);

            // The order matters: the chat screen only gets a broadcast; the group tab gets pdid
            // and a reload broadcast carrying sfnum as "rno"; any other screen gets a notification
            // that opens hgrouptab.
            if(noticechattop){
                Intent intent2 = new Intent("com.welmevik.wsu_abookn.hnoticechatsang.stucall");
                intent2.putExtra("gubun",usernm);
                sendBroadcast(intent2);
            }
            else if (grouptabtop) {
                // The static is set before the broadcast so that the receiver can read usernm from
                // it.
                Xidstory_main.pdid=usernm;
                Intent intent2 = new Intent("com.welmevik.wsu_abookn.hgrouptab2");
                intent2.putExtra("gubun","getpush");
                intent2.putExtra("rno",sfnum);
                sendBroadcast(intent2);

            } else {
                Intent intent2 = new Intent(this, hgrouptab.class);
                intent2.putExtra("sfnum", sfnum);
                intent2.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
                // Request code 0 with FLAG_UPDATE_CURRENT. A pending intent with the same target
                // and action is reused with its extras replaced, so an older waiting notification
                // opens with the newest sfnum.
                PendingIntent pending = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "xidstory_channel")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("전자출결:쪽지")
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pending);

                // Id 0 is shared by the ewarn, attend, research, hnotice and test notifications,
                // so each one replaces the one shown before.
                notificationManager.notify(0, builder.build());
            }
        }
        else if(gubun.equals("attend")) {

            // plevel "2" opens GNotice. Any other value, including "" when the key was absent,
            // takes the second branch and opens Xidstory_main.
            if(plevel!=null&&plevel.equals("2")){
                Intent intent = new Intent(this, GNotice.class);
                intent.putExtra("gubun", "5");
                intent.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
                PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "xidstory_channel")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("전자출결:알림")
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pending);
                notificationManager.notify(0, builder.build());
            }
            else if(plevel!=null){
                Intent intent = new Intent(this, Xidstory_main.class);
                intent.putExtra("gubun", "5");
                intent.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
                PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "xidstory_channel")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("전자출결:알림")
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pending);
                notificationManager.notify(0, builder.build());

            }
        }
        else if(gubun.equals("research")) {
            // research reloads the stored login the same way as ewarn before it posts a
            // notification that opens classtab.
            SQLiteDatabase sampleDB = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);

            Cursor reviceCur = sampleDB.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun from xid_log2", null);
            reviceCur.moveToFirst();

            if (reviceCur.getCount() > 0) {
                Xidstory_main.xidid = reviceCur.getString(0);
                Xidstory_main.xidpass = new kisa().sdecrypt(reviceCur.getString(1));
                Xidstory_main.xidname = reviceCur.getString(2);
                Xidstory_main.did = reviceCur.getString(3);
                try {
                    Xidstory_main.studentgubun=Integer.parseInt(reviceCur.getString(5));
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            reviceCur.close();
            sampleDB.close();
            Intent intent = new Intent(this, classtab.class);
            intent.putExtra("gubun", "5");
            intent.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
            PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "xidstory_channel")
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("강의평가")
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pending);
            notificationManager.notify(0, builder.build());
        }
        else if(gubun.equals("hnotice")) {
            SQLiteDatabase sampleDB = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);

            Cursor reviceCur = sampleDB.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun from xid_log2", null);
            reviceCur.moveToFirst();

            if (reviceCur.getCount() > 0) {
                Xidstory_main.xidid = reviceCur.getString(0);
                Xidstory_main.xidpass = new kisa().sdecrypt(reviceCur.getString(1));
                Xidstory_main.xidname = reviceCur.getString(2);
                Xidstory_main.did = reviceCur.getString(3);
                try {
                    Xidstory_main.studentgubun=Integer.parseInt(reviceCur.getString(5));
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            reviceCur.close();
            sampleDB.close();
            // The table is created if it does not yet exist, so the lookup below also works on a
            // fresh install.
            SQLiteDatabase menudb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
            menudb.execSQL("CREATE TABLE if not exists hnoticedbs1 (sun INTEGER PRIMARY KEY AUTOINCREMENT,subject TEXT,g_num TEXT,gl_num TEXT,gl_name TEXT,deadline TEXT,notice_num TEXT,notice_contents TEXT,read_state TEXT,userid TEXT,wuid TEXT,wutel TEXT)");
            // Duplicate pushes are detected by notice_num equal to sfnum. A repeat inserts nothing
            // but still updates the badge and repeats the broadcasts or notification.
            Cursor noticeCur = menudb.rawQuery("select * from hnoticedbs1 where notice_num=?", new String[]{sfnum});
            noticeCur.moveToFirst();
            if(noticeCur.getCount()==0) {
                // usernm is stored as subject and msg as notice_contents, both URL-encoded again,
                // so a space is stored as "+" and readers must decode. read_state '0' marks the
                // row unread. userid comes from the xidid just reloaded.
                menudb.execSQL("insert into hnoticedbs1(notice_num,subject,deadline,notice_contents,read_state,userid) values(?,?,?,?,'0',?);",
                        new Object[]{sfnum, URLEncoder.encode(usernm, "UTF-8"), wtime, URLEncoder.encode(msg, "UTF-8"), String.valueOf(Xidstory_main.xidid)});
            }
            noticeCur.close();
            // The badge counts every unread row, including one inserted just above. For example,
            // two older unread rows plus a new notice give a count of 3.
            Cursor unreadCur = menudb.rawQuery("select * from hnoticedbs1 where read_state='0'", null);
            unreadCur.moveToFirst();
            Log.e("badge",Integer.toString(unreadCur.getCount()));
            int badgecount = unreadCur.getCount();
            unreadCur.close();
            // Launchers that handle this action read the package, class and count extras to show
            // the badge number.
            Intent msgIntent = new Intent( "android.intent.action.BADGE_COUNT_UPDATE" );
            msgIntent.putExtra( "badge_count_package_name", "com.welmevik.wsu_abookn" );
            msgIntent.putExtra( "badge_count_class_name", "com.welmevik.wsu_abookn.Xidstory_main" );
            msgIntent.putExtra( "badge_count", badgecount );
            sendBroadcast(msgIntent);
            menudb.close();
            boolean grouptabtop = false;
            boolean noticechattop = false;
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
            if (taskList != null && taskList.size() > 0) {
                String topclass = taskList.get(0).topActivity.getClassName();
                if (topclass.equals("com.welmevik.wsu_abookn.hgrouptab")) {
                    grouptabtop = true;
                }
                if (topclass.equals("com.welmevik.wsu_abookn.hnoticechatsang")) {
                    noticechattop = true;
                }
            }

            Intent intent = new Intent("com.welmevik.wsu_abookn.Xidstory_main");
            intent.putExtra("gubun", usernm);
            sendBroadcast(intent);

            if(noticechattop){
                Intent intent2 = new Intent("com.welmevik.wsu_abookn.hnoticechatsang.stucall");
                intent2.putExtra("gubun", usernm);
                sendBroadcast(intent2);
            }
            else if (grouptabtop) {
                Xidstory_main.pdid=usernm;
                Intent intent2 = new Intent("com.welmevik.wsu_abookn.hgrouptab2");
                intent2.putExtra("gubun","getpush");
                intent2.putExtra("rno",sfnum);
                sendBroadcast(intent2);

            } else {
                Intent intent2 = new Intent(this, hgrouptab.class);
                intent2.putExtra("sfnum", sfnum);
                intent2.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
                PendingIntent pending = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "xidstory_channel")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("스마트체크:쪽지")
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pending);
                notificationManager.notify(0, builder.build());
            }

        }
        else if(gubun.equals("rollbook")) {
            // The top screen decides whether the check screen is started, told to close or switch
            // mode, or left alone.
            boolean chsangtop = false;
            boolean checkscreentop = false;
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
            if (taskList != null && taskList.size() > 0) {
                String topclass = taskList.get(0).topActivity.getClassName();
                // the Bluetooth permission dialog is treated like the student check screen
                if(topclass.equals("com.android.settings.bluetooth.RequestPermissionActivity")){
                    checkscreentop=true;
                }
                if (topclass.equals("com.welmevik.wsu_abookn.chsangstu")) {
                    checkscreentop = true;
                }
                // Any of these five screens counts as the professor-side screen; while one is on
                // top, no student check screen is opened.
                if (topclass.equals("com.welmevik.wsu_abookn.chsang") || topclass.equals("com.welmevik.wsu_abookn.chsang1") || topclass.equals("com.welmevik.wsu_abookn.chsang11") || topclass.equals("com.welmevik.wsu_abookn.chsang2") || topclass.equals("com.welmevik.wsu_abookn.chsang3")) {
                    chsangtop = true;
                }

            }
            // plevel "5" starts a check. It records sfnum as a new stmac_log row with only rno
            // set, then begins the beacon scan.
            if(plevel.equals("5")){
                SQLiteDatabase sampleDB = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                sampleDB.execSQL("create table if not exists stmac_log(sun INTEGER PRIMARY KEY AUTOINCREMENT,rno TEXT,mac_id TEXT,mac_g1 TEXT,mac_g2 TEXT);");
                String pushsql="insert into stmac_log(rno) values(?);";
                sampleDB.execSQL(pushsql, new Object[]{sfnum});
                Log.e("PUSHSQL",pushsql);
                sampleDB.close();
                // The reset lets the first matching beacon of this session be posted even if the
                // previous session posted the same key.
                macsearchlist="A";
                // The delayed message 0 clears pushchk and stops the scan. removeMessages(0) drops
                // any other stop still waiting on this handler.
                bthandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        bthandler.removeMessages(0);
                        pushchk = "";
                        scanLeDevice(false);
                    }
                };
                mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                // LE scanning needs API 18. The pushchk test skips a restart for a repeated sfnum:
                // two pushes with sfnum "123" within 10 seconds start one scan. Once the scan has
                // stopped and pushchk is "", another "123" starts a new scan.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !sfnum.equals(pushchk)) {

                    ppchk=0;
                    pushchk = sfnum;
                    // If Bluetooth is off, it is switched on before the scan starts.
                    if (!mBtAdapter.isEnabled()) {
                        mBtAdapter.enable();
                    }
                    scanLeDevice(true);
                    // The scan stops after SCAN_PERIOD, when bthandler receives this message.
                    bthandler.sendEmptyMessageDelayed(0, SCAN_PERIOD);
                }
            }

            // Android 10 limits starting activities from the background. On Q and later the check
            // screen is offered through a notification; on earlier versions it is started
            // directly.
            if (!checkscreentop && plevel.equals("5") && !chsangtop) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Intent intent = new Intent(this, chsangstu.class);
                    intent.putExtra("sfnum", sfnum);
                    intent.putExtra("plevel", plevel);
                    intent.putExtra("pdid", pdid);
                    intent.putExtra("glnum", glnum);
                    intent.putExtra("dgubun", dgubun);
                    intent.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
                    PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "xidstory_channel")
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle("전자출결")
                            .setContentText("출석체크가 시작 되었습니다.")
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pending);

                    // A fixed id, separate from id 0, so a later plevel "6" push can cancel
                    // exactly this notice.
                    int mNotificationId = 5284;
                    notificationManager.notify(mNotificationId, builder.build());

                    // The adapter needs time to come up after enable(). The scan mode is therefore
                    // changed two seconds later on a timer thread, but at once when Bluetooth is
                    // already on.
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (!mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.enable();
                        Timer timer = new Timer();
                        TimerTask tt = new TimerTask() {
                            @Override
                            public void run() {
                                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                    try {
                                        // setDiscoverableTimeout and setScanMode are looked up by
                                        // reflection. Any failure is swallowed, leaving the scan
                                        // mode unchanged.
                                        Method mi = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setDiscoverableTimeout", int.class);
                                        if (mi != null)
                                            mi.invoke(BluetoothAdapter.getDefaultAdapter(), 0);
                                        Method mf = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setScanMode", int.class);
                                        if (mf != null)
                                            mf.invoke(BluetoothAdapter.getDefaultAdapter(), BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                                    } catch (Exception e2) {

                                    }
                                }
                                // The task runs once, so its timer thread ends here.
                                timer.cancel();
                            }
                        };
                        //타이머 스케줄 설정
                        timer.schedule(tt, 2000);
                    } else {
                        // Bluetooth is already on, so the discoverable settings are applied
                        // immediately, on this thread.
                        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                            try {
                                Method mi = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setDiscoverableTimeout", int.class);
                                if (mi != null)
                                    mi.invoke(BluetoothAdapter.getDefaultAdapter(), 0);
                                Method mf = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setScanMode", int.class);
                                if (mf != null)
                                    mf.invoke(BluetoothAdapter.getDefaultAdapter(), BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                            } catch (Exception e2) {

                            }
                        }
                    }
                    // Both tables are created if missing, so the reads below do not fail on a
                    // fresh install.
                    SQLiteDatabase sampleDB = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                    sampleDB.execSQL("create table if not exists xid_log3(sun INTEGER PRIMARY KEY AUTOINCREMENT,mac_id TEXT,mac_nm TEXT,mac_g1 TEXT,mac_g2 TEXT);");
                    sampleDB.execSQL("create table if not exists xid_log2(sun INTEGER PRIMARY KEY AUTOINCREMENT,xid_id TEXT,xid_pass TEXT,xid_name TEXT,xid_reid TEXT,xid_gubun TEXT,xid_sgubun TEXT);");
                    // Only the first row is used. If the table is empty, savedxidid stays "".
                    Cursor reviceCur = sampleDB.rawQuery("select xid_id from xid_log2", null);
                    reviceCur.moveToFirst();
                    String savedxidid = "";
                    if (reviceCur.getCount() > 0) {
                        savedxidid = reviceCur.getString(0);
                    }
                    reviceCur.close();
                    // The first stored mac_id, or "" when xid_log3 has no rows.
                    Cursor reviceCur4 = sampleDB.rawQuery("select mac_id from xid_log3", null);
                    reviceCur4.moveToFirst();
                    String savedmacid = "";
                    if (reviceCur4.getCount() > 0) {
                        savedmacid = reviceCur4.getString(0);
                    }
                    reviceCur4.close();
                    // If the stored mac_id is one of these three values, the Bluetooth device name
                    // is set to the saved user id. Any other stored value leaves the name
                    // unchanged.
                    if (savedmacid.equals("02:00:00:00:00:00")) {
                        BluetoothAdapter.getDefaultAdapter().setName(savedxidid);
                    } else if (savedmacid.equals("Android")) {
                        BluetoothAdapter.getDefaultAdapter().setName(savedxidid);
                    } else if (savedmacid.equals("")) {
                        BluetoothAdapter.getDefaultAdapter().setName(savedxidid);
                    }

                    sampleDB.close();
                } else {
                    // Before Q the check screen starts at once. NEW_TASK is needed because a
                    // service has no task of its own; CLEAR_TASK replaces any screens already in
                    // that task.
                    Intent checkIntent = new Intent(this, chsangstu.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    checkIntent.putExtra("sfnum", sfnum);
                    checkIntent.putExtra("plevel", plevel);
                    checkIntent.putExtra("pdid", pdid);
                    checkIntent.putExtra("glnum", glnum);
                    checkIntent.putExtra("dgubun", dgubun);
                    startActivity(checkIntent);
                }
            }
            // plevel "6" while the check screen is on top tells that screen to close.
            if(checkscreentop&&plevel.equals("6")){
                Intent intent = new Intent( "com.welmevik.wsu_abookn.chsangstu.stucall" );
                intent.putExtra("gubun","close");
                sendBroadcast(intent);
            }
            // plevel "6" with the check screen not on top cancels the start notice, but only on Q
            // and later, where that notice is posted.
            if(checkscreentop==false&&plevel.equals("6")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.e("asdflk","jalksdfjkl");
                notificationManager.cancel(5284);
                }
            }
            // plevel "7" reaches the check screen only while it is on top, as a "planb" broadcast
            // carrying sfnum; otherwise it has no effect.
            if(checkscreentop&&plevel.equals("7")){
                Intent intent = new Intent( "com.welmevik.wsu_abookn.chsangstu.stucall" );
                intent.putExtra("gubun","planb");
                intent.putExtra("sfnum",sfnum);
                sendBroadcast(intent);
            }
            // plevel "18" appends usernm to the shared static list, creating the list on first
            // use. Duplicate names are kept.
            if (plevel.equals("18")) {
                Log.e("학생이보낸푸시22",usernm);
                if(Xidstory_main.pblist==null){
                    Xidstory_main.pblist=new ArrayList<String>();
                }
                Xidstory_main.pblist.add(usernm);
            }

            // plevel "99" shows a test notice with no content intent, so tapping it only dismisses
            // it.
            if(plevel.equals("99")){
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "xidstory_channel")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("전자출결:테스트")
                        .setContentText("전자출결을 테스트를 위한 알림 입니다.")
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri);
                notificationManager.notify(0, builder.build());


            }
            // plevel "8" does not run SQL here. It builds an insert statement and queues it in
            // Xidstory_main.list for use elsewhere. Both kinds of quote are stripped first: usernm
            // AB"C'D with sfnum 12 gives values("12","ABCD").
            if(plevel.equals("8")){
                try {
                    String usernm2=usernm.replaceAll("\"", "");
                    usernm2=usernm2.replaceAll("'", "");
                    String sfnum2=sfnum.replaceAll("\"", "");
                    sfnum2=sfnum2.replaceAll("'", "");
                    if(Xidstory_main.list== null){
                        Xidstory_main.list=new ArrayList<String>();
                    }
                    String msql="insert into stmac(rno ,mac_id) values(\""+sfnum2+"\",\""+usernm2+"\");";
                    Xidstory_main.list.add(msql);
                }
                catch (Exception e){
                    Log.e("error1",e.getMessage());
                }
            }
            // plevel "28" builds an insert the same way, adding wtime as mac_g1. It targets stmacs
            // and queues the statement in list1.
            if(plevel.equals("28")){
                try {
                    String usernm2=usernm.replaceAll("\"", "");
                    usernm2=usernm2.replaceAll("'", "");
                    String sfnum2=sfnum.replaceAll("\"", "");
                    sfnum2=sfnum2.replaceAll("'", "");
                    String wtime2=wtime.replaceAll("\"", "");
                    wtime2=wtime2.replaceAll("'", "");
                    if(Xidstory_main.list1== null){
                        Xidstory_main.list1=new ArrayList<String>();
                    }
                    String msql="insert into stmacs(rno ,mac_id,mac_g1) values(\""+sfnum2+"\",\""+usernm2+"\",\""+wtime2+"\");";
                    Xidstory_main.list1.add(msql);
                    Log.e("선푸시",msql);
                }
                catch (Exception e){
                    Log.e("error1",e.getMessage());
                }
            }
        }
    }

    /**
     * Starts or stops the legacy LE scan. Stopping must pass the same callback object used to
     * start, so both calls use the mLeScanCallback field.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            Log.e("시작","시작2");
            mScanning = true;
            mBtAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBtAdapter.stopLeScan(mLeScanCallback);
        }
    }
    /**
     * Called once per advertisement received. It checks for a beacon-format record, rebuilds its
     * UUID and key, and posts a result when both match the timetable.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {


            // Looks for the bytes 0x02 0x15 at offsets 4 to 7. In a record that starts with a
            // 3-byte flags block and then length 0x1A, type 0xFF and a 2-byte company id, the 0x02
            // sits at offset 7, so startByte ends at 5.
            int startByte = 2;
            boolean patternFound = false;
            while (startByte <= 5) {
                if ((scanRecord[startByte + 2] & 0xff) == 0x02 &&
                        (scanRecord[startByte + 3] & 0xff) == 0x15) {
                    patternFound = true;
                    break;
                }
                startByte++;
            }
            if (patternFound) {
                byte[] uuidBytes = new byte[16];
                // The 16 UUID bytes follow the 0x02 0x15 pair; with startByte 5 they are bytes 9
                // to 24.
                System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);
                String hexString = bytesToHex(uuidBytes);
                // The 32 hex digits are split 8-4-4-4-12 and written in upper case, the form the
                // expected UUID is compared in below.
                String uuid = hexString.substring(0, 8) + "-" +
                        hexString.substring(8, 12) + "-" +
                        hexString.substring(12, 16) + "-" +
                        hexString.substring(16, 20) + "-" +
                        hexString.substring(20, 32);
                // Major and minor are big-endian 16-bit values. Bytes 0x01 0x2C give 300; with
                // startByte 5 major is read from bytes 25 and 26 and minor from 27 and 28.
                int major = (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);
                int minor = (scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff);
                // Combines both values into one key. Major 300 and minor 25 give 3000025. The
                // largest possible value, 65535*10000+65535, still fits in an int.
                String beaconkey=Integer.toString(major*10000+minor);

                shinc=new kisa();
                SQLiteDatabase menudb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                menudb.execSQL("create table if not exists newtimetable3(sun INTEGER PRIMARY KEY AUTOINCREMENT,sugang_code TEXT,sugang_name TEXT,professor_id TEXT,professor_name TEXT,class_room TEXT,sugang_week_info_num TEXT,sugang_string_time TEXT,sugang_starttime TEXT,sugang_endtime TEXT,sugang_order_date TEXT,day TEXT);");

                // Finds the timetable row whose sugang_week_info_num equals the beacon key. The
                // key holds only digits, and only the first matching row is used.
                Cursor timetableCur = menudb.rawQuery("select professor_id,sugang_week_info_num,sugang_starttime,sugang_endtime,sugang_order_date from newtimetable3  where sugang_week_info_num='" + beaconkey + "'", null);
                timetableCur.moveToFirst();
                String mac2="";
                if (timetableCur.getCount() > 0) {
                    // 현재 시간을 Date 타입으로 변환
                    Date now = new Date();
                    // The scan time is written as 14 digits, from the four-digit year through the
                    // seconds.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
                    String scantime = timeFormat.format(now);
                    String tempuuid= null;
                    try {
                        // The expected beacon UUID is the hex form of the cipher bytes of
                        // "week_info_num:professor_id" of that row.
                        tempuuid = bytesToHex(Base64.getDecoder().decode(shinc.sencrypt(timetableCur.getString(1)+":"+timetableCur.getString(0))));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Pads with '0' to 32 characters, so the substrings below cannot run past the
                    // end. Characters past 32 are ignored.
                    if(tempuuid.length()<32){
                        for(int ij=tempuuid.length();ij<32;ij++){
                            tempuuid=tempuuid+"0";
                        }
                    }
                    String expecteduuid=tempuuid.substring(0, 8) + "-" +
                            tempuuid.substring(8, 12) + "-" +
                            tempuuid.substring(12, 16) + "-" +
                            tempuuid.substring(16, 20) + "-" +
                            tempuuid.substring(20, 32);
                    // The encrypted value combines the user id with the scan time, so each post
                    // carries the moment the beacon was seen.
                    String mac=Xidstory_main.xidid+"-"+ scantime;
                    String encmac = null;
                    try {
                        encmac = shinc.sencrypt(mac);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("error5", e.getMessage());
                        encmac = "";
                    }
                    // mac2 is set only when the advertised UUID equals the one expected for this
                    // row. Both strings come from bytesToHex, so both are upper case.
                    if(expecteduuid.equals(uuid)) {
                        mac2 = "NEWBEACON-"+encmac+"-"+beaconkey;
                    }
                }
                timetableCur.close();
                menudb.close();
                // Nothing is posted without a matching beacon. A beacon seen many times in a row
                // posts once, but keys seen in the order A, B, A post three times, because only
                // the last key is remembered.
                if(!mac2.equals("")) {
                    if(!macsearchlist.equals(beaconkey)) {
                        macsearchlist=beaconkey;

                        Log.e("macsearchlist", macsearchlist);
                        // A new client is created for each post. It reuses the main screen's
                        // cookie store for the session and allows 25 seconds. A success only logs
                        // the reply; a failure is ignored and not retried.
                        final AsyncHttpClient client = new AsyncHttpClient();
                        // The request goes to the address returned by MainURL followed by
                        // "nos/saveresearchresult", with the beacon key and mac2 as parameters.
                        final String url = Xidstory_main.MainURL(getApplicationContext(), "") + "nos/" + "saveresearchresult";
                        final RequestParams params = new RequestParams();
                        params.put("nos_param1", beaconkey);
                        params.put("nos_param2", mac2);

                        client.setCookieStore(Xidstory_main.myCookieStoremain);
                        client.setTimeout(25000);
                        client.post(url, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                String res = new String(responseBody);
                                Log.e("res", res);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Writes two upper-case hex characters per byte, high nibble first, so {0x0A, 0xFF} becomes
     * "0AFF". The & 0xFF mask turns a negative byte such as -1 into 255 before the shifts.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
