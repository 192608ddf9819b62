/*
 * Lets the user pick a list type through three mutually exclusive checkboxes, and a department,
 * grade and status through a search screen, then fetches matching students from the server and
 * opens them in bojik_student_list. onCreate recreates the local tables in the "xid_menu" database
 * and calls gethk_new, which fills bojikhklist_new; onActivityResult later reads back the rows the
 * search screen chose, by their sun key. Each request is a JSON object encrypted by shinc and
 * posted as "ikey", and each reply is decrypted before parsing. A "NoAuth" reply calls ealogin,
 * which logs in again and replays the request named in bgubun. Selection state lives in static
 * fields, so the handlers, the result callback and later instances of this screen all share it.
 */
package com.welmevik.wsu_abookn;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a touch listener type, but onTouch returns false, so it never consumes an event.
 */
public class Bojikmain  extends Activity implements View.OnTouchListener {

    static Button backbutton, buttona, buttonb, buttonc, buttond;
    static int bojikcount, reloadchk;
    static int bojikmax;
    /**
     * "0" means not chosen yet. buttond is enabled once gbcode, hkcode and hncode all differ from
     * "0"; hjcode is not part of that check.
     */
    static String gbcode = "0";
    static String hjcode = "0";
    static String hkcode = "0";
    static String hncode = "0";
    /**
     * Name of the last server request that was started. ealogin reads it after a successful
     * re-login to repeat that request.
     */
    static String bgubun = "";
    /**
     * Dialog id passed to showDialog; onCreateDialog builds the spinner for this id.
     */
    final int DEFAULT_PROGRESS_BAR = 1;
    /**
     * Assigned only inside onCreateDialog, so it is set once showDialog has run; the response
     * handlers dismiss it.
     */
    ProgressDialog dlgProgress;
    kisa shinc;

    /**
     * One static Toast is reused, so a new message replaces the text on screen instead of queuing
     * behind the last one.
     */
    static Toast t;
    public void toastshow(String str){
        if (t == null) {
            t = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        } else {
            t.setText(str);
        }
        t.show();
    }

    /**
     * Binds the views and sets the default selection (first checkbox, gbcode "1"). It wires the
     * checkbox, label and button handlers, wipes and recreates every local table, then starts the
     * first fetch.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bojikmain);
        backbutton = findViewById(R.id.backbutton);
        chkbox1 = findViewById(R.id.secheck1);
        chkbox2 = findViewById(R.id.secheck2);
        chkbox3 = findViewById(R.id.secheck3);
        buttona = findViewById(R.id.buttona);
        buttonb = findViewById(R.id.buttonb);
        buttonc = findViewById(R.id.buttonc);
        buttond = findViewById(R.id.buttond);
        // Stays disabled until onActivityResult or a checkbox handler finds gbcode, hkcode and
        // hncode all chosen.
        buttond.setEnabled(false);
        jetext1= findViewById(R.id.jetext1);
        jetext2= findViewById(R.id.jetext2);
        jetext3= findViewById(R.id.jetext3);
        // The code fields are static and can hold values from an earlier visit, so they are reset
        // here to match the freshly inflated buttons.
        chkbox1.setChecked(true);
        gbcode= "1";
        hkcode= "0";
        hncode= "0";
        hjcode= "0";
        // The encrypt and decrypt helper shared by every request and response handler in this
        // class.
        shinc = new kisa();
        // Acts only when the box becomes checked: it clears the other two and sets gbcode.
        // Unchecking the box leaves gbcode at its last value.
        chkbox1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkbox1.isChecked()) {
                    chkbox2.setChecked(false);
                    chkbox3.setChecked(false);
                    gbcode= "1";
                    if (!gbcode.equals("0") && !hkcode.equals("0") && !hncode.equals("0")) {
                        buttond.setEnabled(true);
                    }
                }
            }
        });
        // The label beside each box flips the box itself, then runs the same exclusive-check logic
        // as a direct tap on the box. Turning a box off through its label also leaves gbcode
        // unchanged.
        jetext1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkbox1.isChecked()){
                    chkbox1.setChecked(false);
                }else {
                    chkbox1.setChecked(true);
                }
                if (chkbox1.isChecked()) {
                    chkbox2.setChecked(false);
                    chkbox3.setChecked(false);
                    gbcode = "1";
                    if (!gbcode.equals("0") && !hkcode.equals("0") && !hncode.equals("0")) {
                        buttond.setEnabled(true);
                    }
                }
            }
        });
        jetext2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkbox2.isChecked()){
                    chkbox2.setChecked(false);
                }else {
                    chkbox2.setChecked(true);
                }
                if (chkbox2.isChecked()) {
                    chkbox1.setChecked(false);
                    chkbox3.setChecked(false);
                    gbcode = "2";
                    if (!gbcode.equals("0") && !hkcode.equals("0") && !hncode.equals("0")) {
                        buttond.setEnabled(true);
                    }
                }
            }
        });
        jetext3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkbox3.isChecked()){
                    chkbox3.setChecked(false);
                }else {
                    chkbox3.setChecked(true);
                }
                if (chkbox3.isChecked()) {
                    chkbox1.setChecked(false);
                    chkbox2.setChecked(false);
                    gbcode = "3";
                    if (!gbcode.equals("0") && !hkcode.equals("0") && !hncode.equals("0")) {
                        buttond.setEnabled(true);
                    }
                }
            }
        });
        chkbox2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkbox2.isChecked()) {
                    chkbox1.setChecked(false);
                    chkbox3.setChecked(false);
                    gbcode = "2";
                    if (!gbcode.equals("0") && !hkcode.equals("0") && !hncode.equals("0")) {
                        buttond.setEnabled(true);
                    }
                }
            }
        });
        chkbox3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkbox3.isChecked()) {
                    chkbox1.setChecked(false);
                    chkbox2.setChecked(false);
                    gbcode = "3";
                    if (!gbcode.equals("0") && !hkcode.equals("0") && !hncode.equals("0")) {
                        buttond.setEnabled(true);
                    }
                }
            }
        });
        // buttona, buttonb and buttonc open Jidosearch with gubun "a", "b" or "c", all under
        // request code 0. The choice comes back in onActivityResult, where the "num" extra, not
        // the request code, decides which field it fills.
        buttona.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Jidosearch.class);
                intent.putExtra("gubun", "a");
                startActivityForResult(intent, 0);
            }
        });
        buttonb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Jidosearch.class);
                intent.putExtra("gubun", "b");
                startActivityForResult(intent, 0);
            }
        });
        buttonc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Jidosearch.class);
                intent.putExtra("gubun", "c");
                startActivityForResult(intent, 0);
            }
        });
        // Only reachable once buttond has been enabled by the selection checks.
        buttond.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getstudentlist();
            }
        });
        maintext1 = findViewById(R.id.maintext1);
        maintext2 = findViewById(R.id.maintext2);
        maintext3 = findViewById(R.id.maintext3);
        maintext4 = findViewById(R.id.maintext4);
        // Static state is reset on every create so it does not carry over from an earlier
        // instance.
        reloadchk=0;
        listpos=0;
        editchk=1;
        backbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Each table is dropped and then created, so every visit to this screen starts with empty
        // tables in "xid_menu". The create statements alone would keep old rows.
        SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        db_menu.execSQL("drop table if exists bojikhklist");
        db_menu.execSQL("create table if not exists bojikhklist(sun INTEGER PRIMARY KEY AUTOINCREMENT,code TEXT,name TEXT,grade TEXT,inwon TEXT);");
        db_menu.execSQL("drop table if exists honam_Student_SuGangList");
        db_menu.execSQL("create table if not exists honam_Student_SuGangList(sun INTEGER PRIMARY KEY AUTOINCREMENT,professor_name TEXT,sugang_sub_name TEXT,kj_gu TEXT,sugang_hj TEXT,sugang_student_id TEXT,professor_id TEXT,sugang_isu TEXT,sugang_sub_code TEXT,sugang_year TEXT,sugang_semester TEXT,sugang_sisu TEXT,sugang_class TEXT,professor_sosok TEXT,sugang_gbn TEXT);");
        db_menu.execSQL("drop table if exists honam_Student_List");
        db_menu.execSQL("create table if not exists honam_Student_List(sun INTEGER PRIMARY KEY AUTOINCREMENT,sugang_student_id TEXT,sugang_student_name TEXT,sugang_department_code3 TEXT,sugang_department_name3 TEXT,sugang_student_status TEXT,sugang_student_status_name TEXT,sugang_grade  TEXT,sugang_juya TEXT,phone_no TEXT,sugang_hg_gu TEXT,sugang_hg_day TEXT,app TEXT,sugang_su TEXT,sugang_hakjum TEXT,sugang_chulmiye TEXT,sugang_chulmi TEXT,gido_id TEXT,gido_name TEXT);");
        db_menu.execSQL("drop table if exists honam_Student_Mi_SuGangList");
        db_menu.execSQL("create table if not exists honam_Student_Mi_SuGangList(sun INTEGER PRIMARY KEY AUTOINCREMENT,sugang_student_id TEXT,sugang_isu TEXT,kj_gu TEXT,sugang_sisu TEXT,sugang_hj TEXT,sugang_year TEXT,sugang_semester TEXT,sugang_sub_code TEXT,sugang_sub_name TEXT,sugang_class TEXT,professor_id TEXT,professor_name TEXT,professor_sosok TEXT,sugang_gbn TEXT);");
        db_menu.execSQL("drop table if exists student_Absent_StatusList");
        db_menu.execSQL("create table if not exists student_Absent_StatusList(sun INTEGER PRIMARY KEY AUTOINCREMENT,chul_mi_percentage TEXT,week_cnt TEXT,sugang_student_name TEXT,sugang_student_id TEXT,sugang_bundle_code TEXT,sugang_sub_code TEXT,chul_mi_num TEXT,absent_cnt TEXT,sugang_class TEXT,student_absent_status_num TEXT,honam_Student_AttendList TEXT,week_total_cnt TEXT,sugang_semester_num TEXT,sugang_gubun TEXT);");
        db_menu.execSQL("drop table if exists honam_jido_student");
        db_menu.execSQL("create table if not exists honam_jido_student(sun INTEGER PRIMARY KEY AUTOINCREMENT,sugang_bundle_code TEXT,sugang_order TEXT,sugang_date TEXT,sugang_starttime TEXT,sugang_endtime TEXT,sugang_modified_date TEXT,sugang_modified_starttime TEXT,sugang_modified_endtime TEXT,sugang_attend_kind TEXT);");

        db_menu.execSQL("drop table if exists bojikhklist_new");
        db_menu.execSQL("create table if not exists bojikhklist_new(sun INTEGER PRIMARY KEY AUTOINCREMENT,HK_Y TEXT,HK_S TEXT,U_CAMPUS TEXT,U_CAMPUS_C TEXT,U_DAEHAK TEXT,U_DAEHAK_C TEXT,U_DEPT TEXT,U_DEPT_C TEXT,U_MAJOR TEXT,U_MAJOR_C TEXT,U_GB TEXT,U_GB_C TEXT,U_STATUS TEXT,U_STATUS_C TEXT,U_GRD TEXT,U_CLS TEXT,U_JIK TEXT,U_JIK_C TEXT,U_DN TEXT);");
        db_menu.execSQL("drop table if exists student_List_new");
        db_menu.execSQL("create table if not exists student_List_new(sun INTEGER PRIMARY KEY AUTOINCREMENT,EU_NUM TEXT,HK_Y TEXT,HK_S TEXT,U_NM TEXT,M_ID TEXT,U_CAMPUS TEXT,U_CAMPUS_C TEXT,U_DAEHAK TEXT,U_DAEHAK_C TEXT,U_DEPT_C TEXT,U_DEPT TEXT,U_MAJOR TEXT,U_MAJOR_C TEXT,U_DN TEXT,U_GRD TEXT,U_CLS TEXT,U_GB TEXT,U_GB_C TEXT,U_JIK TEXT,U_JIK_C TEXT,U_STATUS TEXT,U_STATUS_C TEXT,U_CHG_DATE TEXT,U_BOJIK TEXT,U_JIDO TEXT,U_BIRTH TEXT,U_PH TEXT,U_EM TEXT,U_SEX TEXT,U_SEX_C TEXT,U_NA TEXT,U_NA_C TEXT,U_PT TEXT,U_SS TEXT,U_SG_CNT TEXT,U_PRE_CHULMI_CNT TEXT,U_CHULMI_CNT TEXT,U_ETC_1 TEXT,U_ETC_2 TEXT,U_ETC_3 TEXT,U_ETC_4 TEXT,U_ETC_5 TEXT,E_U_I_T TEXT,JIDO_NAME TEXT);");
        db_menu.close();
        // gethk_new increments this counter on every call, including replays triggered by ealogin.
        bojikcount =0;
        gethk_new();
    }

    /**
     * Posts the year and semester from Xidstory_main to e_a_dept_grade_status and stores each
     * returned row in bojikhklist_new. onActivityResult later looks those rows up by sun to label
     * the buttons and set the codes.
     */
    public void gethk_new() {
        bojikcount++;
        String requestURL = getResources().getString(R.string.chserver_new) + "e_a_dept_grade_status";
        // Recorded before the post so that a "NoAuth" reply leads ealogin to call this method
        // again.
        bgubun = "gethk_new";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JSONObject object = new JSONObject();
        String en_key = "";
        try {
            object.put("hk_y", Xidstory_main.hyear);
            object.put("hk_s", Xidstory_main.sugang_semester);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // If encryption throws, en_key stays "" and the request goes out with an empty ikey.
            en_key = shinc.sencrypt(object.toString());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        Log.e("보낸값", object.toString());
        params.put("ikey", en_key);
        client.setTimeout(25000);
        // Uses the cookie store saved by the login flow. ealogin swaps in a new store on
        // Xidstory_main, and this read picks it up on the next call.
        client.setCookieStore(Xidstory_main.earlycookiestore);
        client.post(requestURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.e("받은값", response != null ? new String(response) : "");
                String s = "";
                if (response != null) {
                    try {
                        // A null body or a failed decrypt leaves s empty.
                        s = shinc.sdecrypt(new String(response));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // An empty reply shows a toast but still reaches the parser. new JSONObject("")
                // then throws a JSONException, which the catch below logs, so nothing is inserted.
                if (s.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }
                Log.e("받은값", s);
                try {
                    JSONObject object = new JSONObject(s);
                    JSONObject baseobject = object.getJSONObject("base");
                    String xmsg = baseobject.getString("msg");
                    // A "NoAuth" reply re-authenticates; ealogin then repeats this request because
                    // bgubun is "gethk_new". Any other msg besides "OK" is ignored.
                    if (xmsg.equals("NoAuth")) {
                        ealogin();
                    } else if (xmsg.equals("OK")) {
                        JSONArray result = object.getJSONArray("result");
                        // An empty result array leaves bojikhklist_new empty, so the search
                        // screen's picks find no row here.
                        if (result.length() != 0) {
                            SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                            try {
                                // Rows are inserted one by one with no transaction. If a row lacks
                                // a key, getString throws, the loop stops, and the rows already
                                // written stay.
                                for (int i = 0; i < result.length(); i++) {
                                    db_menu.execSQL("insert into bojikhklist_new(HK_Y,HK_S,U_CAMPUS,U_CAMPUS_C,U_DAEHAK,U_DAEHAK_C,U_DEPT,U_DEPT_C,U_MAJOR,U_MAJOR_C,U_GB,U_GB_C,U_STATUS,U_STATUS_C,U_GRD,U_CLS,U_JIK,U_JIK_C,U_DN) " +
                                            "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);", new Object[]{
                                            result.getJSONObject(i).getString("HK_Y"),
                                            result.getJSONObject(i).getString("HK_S"),
                                            result.getJSONObject(i).getString("U_CAMPUS"),
                                            result.getJSONObject(i).getString("U_CAMPUS_C"),
                                            result.getJSONObject(i).getString("U_DAEHAK"),
                                            result.getJSONObject(i).getString("U_DAEHAK_C"),
                                            result.getJSONObject(i).getString("U_DEPT"),
                                            result.getJSONObject(i).getString("U_DEPT_C"),
                                            result.getJSONObject(i).getString("U_MAJOR"),
                                            result.getJSONObject(i).getString("U_MAJOR_C"),
                                            result.getJSONObject(i).getString("U_GB"),
                                            result.getJSONObject(i).getString("U_GB_C"),
                                            result.getJSONObject(i).getString("U_STATUS"),
                                            result.getJSONObject(i).getString("U_STATUS_C"),
                                            result.getJSONObject(i).getString("U_GRD"),
                                            result.getJSONObject(i).getString("U_CLS"),
                                            result.getJSONObject(i).getString("U_JIK"),
                                            result.getJSONObject(i).getString("U_JIK_C"),
                                            result.getJSONObject(i).getString("U_DN")});
                                }
                            } finally {
                                // Closed in finally so the database is released even when a row
                                // fails to parse.
                                db_menu.close();
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("shin", e.getMessage());
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A network failure or timeout (25 s) only shows a toast; there is no retry.
                toastshow(getText(R.string.all_message2).toString());
            }
        });
    }

    /**
     * Replaces student_List_new with the students matching the current selection, then opens
     * bojik_student_list when any are found. The table is dropped and rebuilt first, so results
     * never mix with an earlier query, including when ealogin replays this call.
     */
    public void getstudentlist() {
        SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        db_menu.execSQL("drop table if exists student_List_new");
        db_menu.execSQL("create table if not exists student_List_new(sun INTEGER PRIMARY KEY AUTOINCREMENT,EU_NUM TEXT,HK_Y TEXT,HK_S TEXT,U_NM TEXT,M_ID TEXT,U_CAMPUS TEXT,U_CAMPUS_C TEXT,U_DAEHAK TEXT,U_DAEHAK_C TEXT,U_DEPT_C TEXT,U_DEPT TEXT,U_MAJOR TEXT,U_MAJOR_C TEXT,U_DN TEXT,U_GRD TEXT,U_CLS TEXT,U_GB TEXT,U_GB_C TEXT,U_JIK TEXT,U_JIK_C TEXT,U_STATUS TEXT,U_STATUS_C TEXT,U_CHG_DATE TEXT,U_BOJIK TEXT,U_JIDO TEXT,U_BIRTH TEXT,U_PH TEXT,U_EM TEXT,U_SEX TEXT,U_SEX_C TEXT,U_NA TEXT,U_NA_C TEXT,U_PT TEXT,U_SS TEXT,U_SG_CNT TEXT,U_PRE_CHULMI_CNT TEXT,U_CHULMI_CNT TEXT,U_ETC_1 TEXT,U_ETC_2 TEXT,U_ETC_3 TEXT,U_ETC_4 TEXT,U_ETC_5 TEXT,E_U_I_T TEXT,JIDO_NAME TEXT);");
        db_menu.close();
        String requestURL = getResources().getString(R.string.chserver_new) + "e_a_student_list";
        bgubun = "gethk_student";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JSONObject object = new JSONObject();
        String en_key = "";
        try {
            object.put("hk_y", Xidstory_main.hyear);
            object.put("hk_s", Xidstory_main.sugang_semester);
            // Sends h3code, the U_DEPT_C value set when a department is chosen, and not hkcode,
            // which holds the row's sun key.
            object.put("dept", h3code);
            object.put("grd", hncode);
            object.put("status_c", hjcode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("보낸값",object.toString());
        try {
            en_key = shinc.sencrypt(object.toString());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // Shown here and dismissed in both handlers. On a "NoAuth" reply it is dismissed, then
        // shown again when ealogin replays this method.
        showDialog(DEFAULT_PROGRESS_BAR);
        params.put("ikey", en_key);
        client.setTimeout(25000);
        client.setCookieStore(Xidstory_main.earlycookiestore);
        client.post(requestURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String s = "";
                if (response != null) {
                    try {
                        s = shinc.sdecrypt(new String(response));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (s.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }
                Log.e("받은값aaa", s);
                try {
                    JSONObject object = new JSONObject(s);
                    JSONObject baseobject = object.getJSONObject("base");
                    String xmsg = baseobject.getString("msg");
                    // Re-login leads to a second call of this method because bgubun was set to
                    // "gethk_student" above.
                    if (xmsg.equals("NoAuth")) {
                        ealogin();
                    } else if (xmsg.equals("OK")) {
                        JSONArray result = object.getJSONArray("result");



                        SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                        // All rows go in as one transaction. If any row lacks a required key, the
                        // JSONException skips setTransactionSuccessful, endTransaction rolls every
                        // insert back, and the outer catch logs the error.
                        db_menu.beginTransaction();
                        try {
                            if (result.length()!=0){
                                for (int i = 0; i < result.length(); i++) {
                                    // Every key is required except JIDO_NAME, which becomes ""
                                    // when the object lacks it.
                                    db_menu.execSQL("insert into student_List_new(EU_NUM,HK_Y,HK_S,U_NM,M_ID,U_CAMPUS,U_CAMPUS_C,U_DAEHAK,U_DAEHAK_C,U_DEPT_C,U_DEPT,U_MAJOR,U_MAJOR_C,U_DN,U_GRD,U_CLS,U_GB,U_GB_C,U_JIK,U_JIK_C,U_STATUS,U_STATUS_C,U_CHG_DATE,U_BOJIK,U_JIDO,U_BIRTH,U_PH,U_EM,U_SEX,U_SEX_C,U_NA,U_NA_C,U_PT,U_SS,U_SG_CNT,U_PRE_CHULMI_CNT,U_CHULMI_CNT,U_ETC_1,U_ETC_2,U_ETC_3,U_ETC_4,U_ETC_5,E_U_I_T,JIDO_NAME) " +
                                            "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);", new Object[]{
                                            result.getJSONObject(i).getString("EU_NUM"),
                                            result.getJSONObject(i).getString("HK_Y"),
                                            result.getJSONObject(i).getString("HK_S"),
                                            result.getJSONObject(i).getString("U_NM"),
                                            result.getJSONObject(i).getString("M_ID"),
                                            result.getJSONObject(i).getString("U_CAMPUS"),
                                            result.getJSONObject(i).getString("U_CAMPUS_C"),
                                            result.getJSONObject(i).getString("U_DAEHAK"),
                                            result.getJSONObject(i).getString("U_DAEHAK_C"),
                                            result.getJSONObject(i).getString("U_DEPT_C"),
                                            result.getJSONObject(i).getString("U_DEPT"),
                                            result.getJSONObject(i).getString("U_MAJOR"),
                                            result.getJSONObject(i).getString("U_MAJOR_C"),
                                            result.getJSONObject(i).getString("U_DN"),
                                            result.getJSONObject(i).getString("U_GRD"),
                                            result.getJSONObject(i).getString("U_CLS"),
                                            result.getJSONObject(i).getString("U_GB"),
                                            result.getJSONObject(i).getString("U_GB_C"),
                                            result.getJSONObject(i).getString("U_JIK"),
                                            result.getJSONObject(i).getString("U_JIK_C"),
                                            result.getJSONObject(i).getString("U_STATUS"),
                                            result.getJSONObject(i).getString("U_STATUS_C"),
                                            result.getJSONObject(i).getString("U_CHG_DATE"),
                                            result.getJSONObject(i).getString("U_BOJIK"),
                                            result.getJSONObject(i).getString("U_JIDO"),
                                            result.getJSONObject(i).getString("U_BIRTH"),
                                            result.getJSONObject(i).getString("U_PH"),
                                            result.getJSONObject(i).getString("U_EM"),
                                            result.getJSONObject(i).getString("U_SEX"),
                                            result.getJSONObject(i).getString("U_SEX_C"),
                                            result.getJSONObject(i).getString("U_NA"),
                                            result.getJSONObject(i).getString("U_NA_C"),
                                            result.getJSONObject(i).getString("U_PT"),
                                            result.getJSONObject(i).getString("U_SS"),
                                            result.getJSONObject(i).getString("U_SG_CNT"),
                                            result.getJSONObject(i).getString("U_PRE_CHULMI_CNT"),
                                            result.getJSONObject(i).getString("U_CHULMI_CNT"),
                                            result.getJSONObject(i).getString("U_ETC_1"),
                                            result.getJSONObject(i).getString("U_ETC_2"),
                                            result.getJSONObject(i).getString("U_ETC_3"),
                                            result.getJSONObject(i).getString("U_ETC_4"),
                                            result.getJSONObject(i).getString("U_ETC_5"),
                                            result.getJSONObject(i).getString("E_U_I_T"),
                                            (result.getJSONObject(i).has("JIDO_NAME") ? result.getJSONObject(i).getString("JIDO_NAME") : "")});
                                }
                            }
                            db_menu.setTransactionSuccessful();
                        } finally {
                            db_menu.endTransaction();
                            db_menu.close();
                        }
                        // The list screen opens only when at least one student came back;
                        // otherwise a toast tells the user there are no matching students.
                        if (result.length()!=0) {
                            Intent intent = new Intent(getApplicationContext(), bojik_student_list.class);
                            intent.putExtra("hjcode", hjcode);
                            intent.putExtra("gbcode", gbcode);
                            // The title suffix follows gbcode "1", "2" or "3". Any other value
                            // sends no title extra.
                            if (gbcode.equals("1")) {
                                intent.putExtra("title", getText(R.string.early_string16).toString() + " > " + getText(R.string.early_string11).toString());
                            } else if (gbcode.equals("2")) {
                                intent.putExtra("title", getText(R.string.early_string16).toString() + " > 출석미달예정자 명부");
                            } else if (gbcode.equals("3")) {
                                intent.putExtra("title", getText(R.string.early_string16).toString() + " > 출석미달자 명부");
                            }
                            startActivity(intent);
                        }else {
                            toastshow("대상학생이 없습니다.");
                        }
                    }
                } catch (JSONException e) {
                    Log.e("shin", e.getMessage());
                }
                // Runs after the catch, so the spinner closes even when parsing fails. It does not
                // run if the reply threw something other than a JSONException.
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                toastshow(getText(R.string.all_message2).toString());
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }
        });
    }

    /**
     * Sends every gido_id in honam_Student_List to the older server (chserver) and writes the
     * returned names into gido_name, then opens bojik_student_list. The ids are joined with
     * commas; ids "a", "b", "c" become "a,b,c", and an empty table sends "".
     */
    public void getgidoname() {
        SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        Cursor cursor = db_menu.rawQuery("select gido_id from honam_Student_List", null);
        cursor.moveToFirst();
        String hjstr = "";
        // The loop runs getCount times and advances after each read, so every row is visited
        // exactly once.
        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                if (hjstr.equals(""))
                    hjstr = cursor.getString(0);
                else
                    hjstr += "," + cursor.getString(0);
                cursor.moveToNext();
            }
        }
        cursor.close();
        db_menu.close();
        String requestURL = getResources().getString(R.string.chserver) + "en_p_honam_jido_damdang_list";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JSONObject object = new JSONObject();
        String en_key = "";
        try {
            object.put("alfa", hjstr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("보낸값", object.toString());
        try {
            en_key = shinc.sencrypt(object.toString());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        showDialog(DEFAULT_PROGRESS_BAR);
        // This endpoint takes the payload under "en_key" rather than "ikey", and no cookie store
        // is set on this client.
        params.put("en_key", en_key);
        client.setTimeout(25000);
        client.post(requestURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String s = "";
                if (response != null) {
                    try {
                        s = shinc.sdecrypt(new String(response));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (s.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }
                try {
                    Log.e("받은값ddd:", s);
                    JSONObject object = new JSONObject(s);
                    JSONObject baseobject = object.getJSONObject("base");
                    // The status here is read from "xmsg" and compared with "Ok", unlike the "msg"
                    // and "OK" pair used by the other endpoints.
                    String xmsg = baseobject.getString("xmsg");
                    if (xmsg.equals("Ok")) {
                        JSONArray result = object.getJSONArray("result");
                        SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                        db_menu.beginTransaction();
                        try {
                            if (result.length() != 0) {
                                for (int i = 0; i < result.length(); i++) {
                                    // Each result's sugang_student_id is matched against gido_id,
                                    // and its sugang_student_name becomes gido_name. All updates
                                    // commit together, or none do if a key is missing.
                                    String sqlstr = "update honam_Student_List set gido_name = ? where gido_id = ?";
                                    Log.e("sqlstr", sqlstr);
                                    db_menu.execSQL(sqlstr, new Object[]{result.getJSONObject(i).getString("sugang_student_name"), result.getJSONObject(i).getString("sugang_student_id")});
                                }
                            }
                            db_menu.setTransactionSuccessful();
                        } finally {
                            db_menu.endTransaction();
                            db_menu.close();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("shin", e.getMessage());
                }
                // The list screen opens whether or not the update succeeded, so a failed name
                // lookup still shows the list with the old gido_name values.
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
                Intent intent = new Intent(getApplicationContext(), bojik_student_list.class);
                intent.putExtra("hjcode", hjcode);
                intent.putExtra("gbcode", gbcode);
                if (gbcode.equals("1")) {
                    intent.putExtra("title", getText(R.string.early_string16).toString() + " > " + getText(R.string.early_string11).toString());
                } else if (gbcode.equals("2")) {
                    intent.putExtra("title", getText(R.string.early_string16).toString() + " > 출석미달예정자 명부");
                } else if (gbcode.equals("3")) {
                    intent.putExtra("title", getText(R.string.early_string16).toString() + " > 출석미달자 명부");
                }
                startActivity(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // On network failure only the spinner is removed; the list screen is not opened.
                toastshow(getText(R.string.all_message2).toString());
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data != null) {
                String sendstr = data.getExtras().getString("code");
                String typenum = data.getExtras().getString("num");
                if (typenum.equals("1")) {
                    //학년
                    SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                    // Both code columns are U_GRD, so the button label and hncode get the same
                    // value; for example a grade shown as "3" sets hncode to "3".
                    Cursor cursor = db_menu.rawQuery("select sun,U_GRD,U_GRD from bojikhklist_new where sun='" + sendstr + "'", null);
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        buttonb.setText("  "+cursor.getString(1));
                        hncode = cursor.getString(2);
                    }
                    cursor.close();
                    db_menu.close();
                }else if (typenum.equals("2")) {
                    //학적상태
                    SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                    // The label shows U_STATUS while hjcode gets U_STATUS_C, which getstudentlist
                    // sends as status_c.
                    Cursor cursor = db_menu.rawQuery("select sun,U_STATUS,U_STATUS_C from bojikhklist_new where sun='" + sendstr + "'", null);
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        buttonc.setText("  "+cursor.getString(1));
                        hjcode = cursor.getString(2);
                    }
                    cursor.close();
                    db_menu.close();
                    buttonc.setTextColor(Color.parseColor("#212121"));

                }else if (typenum.equals("3")) {
                    //학과
                    hkcode = sendstr;
                    SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                    Cursor cursor = db_menu.rawQuery("select sun,U_DEPT,U_DEPT_C from bojikhklist_new where sun='" + hkcode + "'", null);
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        buttona.setText("  "+cursor.getString(1));
                        h3code = cursor.getString(2);
                    }
                    cursor.close();
                    db_menu.close();
                    buttona.setTextColor(Color.parseColor("#212121"));


                }
                // Rechecked after every pick, so the submit button enables as soon as the last
                // required choice arrives. Nothing here disables it again.
                if (!gbcode.equals("0") && !hkcode.equals("0") && !hncode.equals("0")) {
                    buttond.setEnabled(true);
                }
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Called by showDialog the first time an id is used. The handlers call removeDialog after
     * dismissing, so the next showDialog builds a new spinner instead of reusing a dismissed one.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            //프로그레스 다이얼로그
            case DEFAULT_PROGRESS_BAR:
                dlgProgress = new ProgressDialog(this);
                dlgProgress.setMessage(getText(R.string.all_message3).toString());
                dlgProgress.setIndeterminate(true);
                dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Cancelable, so Back can close the spinner while the request keeps running; the
                // later dismiss call then has no visible effect.
                dlgProgress.setCancelable(true);
                return dlgProgress;
            default:
                return super.onCreateDialog(id);
        }
    }

    static TextView maintext1, maintext2, maintext3, maintext4;
    static CheckBox chkbox1, chkbox2, chkbox3;
    static int listpos;
    /**
     * h3code holds the department code sent by getstudentlist; it starts empty until a department
     * is chosen.
     */
    static String burl="", bparam="" , h3code="";
    static String classid, classname;
    static String[] sclasslist;
    static String sgubun = "";
    /**
     * Counts re-login attempts. It is static and only incremented in this class, so it limits
     * attempts across all instances in the same process.
     */
    static int elogincnt;
    static int editchk;
    static TextView jetext1, jetext2, jetext3;

    /**
     * Logs in again after a "NoAuth" reply and, on success, repeats the request named in bgubun.
     * From the fifth call on it returns at once, so a server that keeps answering "NoAuth" stops
     * the gethk_new or getstudentlist to ealogin cycle.
     */
    public void ealogin() {
        elogincnt++;
        if (elogincnt >4){
            return;
        }
        String requestURL = getResources().getString(R.string.chserver_new) + "b_login";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String en_key = "";
        JSONObject object = new JSONObject();
        try {
            object.put("userid", Xidstory_main.xidid);
            if (Xidstory_main.xidpass.equals("PASSWORD_PLACEHOLDER")){
                object.put("usernm", "USERNM_PLACEHOLDER");
            }else {
                object.put("usernm", Xidstory_main.xidpass);
            }
            // Fixed role and device type, with the device id from Xidstory_main; the remaining
            // fields are sent empty.
            object.put("role", "PRO");
            object.put("dvc_id", Xidstory_main.did);
            object.put("dvc_gb", "Android");
            object.put("receive", "");
            object.put("mac_id", "");
            object.put("mac_name", "");
            object.put("tel_num", "");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            en_key = shinc.sencrypt(object.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // A new store replaces the shared one on Xidstory_main before the post, so this
            // login's cookies are the ones gethk_new and getstudentlist read when they run next.
            Xidstory_main.earlycookiestore = new PersistentCookieStore(getApplicationContext());
            client.setCookieStore(Xidstory_main.earlycookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("ikey", en_key);
        client.setTimeout(25000);
        client.post(requestURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String s = "";
                if (response != null) {
                    try {
                        s = shinc.sdecrypt(new String(response));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (s.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }
                try {
                    JSONObject object = new JSONObject(s);
                    JSONObject baseobject = object.getJSONObject("base");
                    String xmsg = baseobject.getString("msg");
                    // Only an "OK" login replays a request, and only the one named by bgubun.
                    // Other replies end the flow without a message.
                    if (xmsg.equals("OK")) {
                        // 재로그인 후 인증 실패했던 요청을 다시 보낸다
                        if (bgubun.equals("gethk_new")) {
                            gethk_new();
                        }else if (bgubun.equals("gethk_student")) {
                            getstudentlist();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("shin", e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });
    }

    /**
     * Returning false leaves the touch event for the view's own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
