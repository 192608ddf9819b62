/*
 * Lets the user pick one of three roster kinds and a code, then builds that roster in a local
 * SQLite table and opens a list screen to show it. The three checkboxes and their labels act as
 * one exclusive choice stored in gbcode. prosearch returns the code in hncode, which enables
 * buttond. Pressing buttond runs a fixed chain: getstudentlist posts the subject codes for hncode
 * and fills honam_Student_ProList from the reply, then getdeviceinfo posts the stored student ids
 * and writes each device name into the app column, then pro_student_list is opened. Every step
 * shares the database xid_menu and the static fields, and each request shows the same progress
 * dialog, which its callbacks dismiss.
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
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are static, so they belong to the class rather than to one screen instance; onCreate
 * resets gbcode, hncode and hjcode each time the screen is built.
 */
public class promain extends Activity implements View.OnTouchListener {
    /**
     * One Toast is shared by every toastshow call, so a new message replaces the one on screen
     * instead of waiting in a queue behind it.
     */
    static Toast t;
    /**
     * Every request payload goes through shinc.sencrypt and every response body through
     * shinc.sdecrypt; it is created in onCreate, so the network methods depend on onCreate having
     * run first.
     */
    kisa shinc;
    static String h3code = "";
    static String sclasslist[];
    static Button buttonb;
    static TextView maintext1;
    static TextView maintext2;
    static TextView maintext3;
    static TextView maintext4;
    ProgressDialog dlgProgress; //로딩계산중 화면...
    /**
     * This id is passed to showDialog; onCreateDialog builds dlgProgress for it, and each callback
     * calls removeDialog with it so the next showDialog builds a fresh dialog.
     */
    final int DEFAULT_PROGRESS_BAR = 1;
    static int reloadchk;
    static int listpos;
    static String classname;
    static String classid;
    static int editchk;
    static String gbcode="0"; //선택한 명부 구분 (1, 2, 3)
    /**
     * It is replaced by the "code" extra in onActivityResult and used as the sdcode filter in
     * getstudentlist.
     */
    static String hncode="0"; //prosearch 화면에서 선택한 코드
    /**
     * It is set to "0" in onCreate and passed on as the hjcode extra to both list screens.
     */
    static String hjcode="0";
    static String sgubun = "";
    static CheckBox chkbox1;
    static CheckBox chkbox2;
    static CheckBox  chkbox3;
    static Button backbutton;
    static TextView jetext1;
    static TextView jetext2;
    static TextView jetext3;
    static Button buttond;



    /**
     * The Toast is created on first use and afterwards only its text changes, so it stays tied to
     * the context that first created it.
     */
    public void toastshow(String str) {
        if (t == null) {
            t = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        } else {
            t.setText(str);
        }
        t.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promain);
        backbutton = findViewById(R.id.backbutton);
        chkbox1 = findViewById(R.id.secheck1);
        chkbox2 = findViewById(R.id.secheck2);
        chkbox3 = findViewById(R.id.secheck3);
        buttonb = findViewById(R.id.buttonb);
        buttond = findViewById(R.id.buttond);
        // It stays disabled until a code comes back from prosearch, because the fetch needs
        // hncode.
        buttond.setEnabled(false);
        jetext1 = findViewById(R.id.jetext1);
        jetext2 = findViewById(R.id.jetext2);
        jetext3 = findViewById(R.id.jetext3);
        // The first kind is preselected to match gbcode "1", so picking a code is the only step
        // needed before a fetch.
        chkbox1.setChecked(true);
        gbcode = "1";
        hncode = "0";
        hjcode = "0";
        shinc = new kisa();
        // Checking a box clears the other two and records its kind. Unchecking it by a click
        // leaves gbcode at its old value, so the last kind chosen still applies even with no box
        // ticked.
        chkbox1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (chkbox1.isChecked()) {
                    chkbox2.setChecked(false);
                    chkbox3.setChecked(false);
                    gbcode = "1";
                    // gbcode was just set to a value other than "0", so in effect this only tests
                    // whether prosearch has already supplied a code.
                    if(!gbcode.equals("0") && !hncode.equals("0")) {
                        buttond.setEnabled(true);
                    }
                }
            }
        });
        // The label toggles its checkbox by hand because setChecked does not fire the checkbox's
        // click listener, then repeats the same exclusive selection logic, which gives gbcode "1".
        jetext1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (chkbox1.isChecked()) {
                    chkbox1.setChecked(false);
                } else {
                    chkbox1.setChecked(true);
                }
                if (chkbox1.isChecked()) {
                    chkbox2.setChecked(false);
                    chkbox3.setChecked(false);
                    gbcode = "1";
                    if(!gbcode.equals("0") && !hncode.equals("0")) {
                        buttond.setEnabled(true);
                    }
                }
            }
        });
        // Same manual toggle and exclusive selection for the second kind, which gives gbcode "2".
        jetext2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (chkbox2.isChecked()) {
                    chkbox2.setChecked(false);
                } else {
                    chkbox2.setChecked(true);
                }
                if (chkbox2.isChecked()) {
                    chkbox1.setChecked(false);
                    chkbox3.setChecked(false);
                    gbcode = "2";
                    if(!gbcode.equals("0") && !hncode.equals("0")) {
                        buttond.setEnabled(true);
                    }
                }
            }
        });
        // Same manual toggle and exclusive selection for the third kind, which gives gbcode "3".
        jetext3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (chkbox3.isChecked()) {
                    chkbox3.setChecked(false);
                } else {
                    chkbox3.setChecked(true);
                }
                if (chkbox3.isChecked()) {
                    chkbox1.setChecked(false);
                    chkbox2.setChecked(false);
                    gbcode = "3";
                    if(!gbcode.equals("0") && !hncode.equals("0")) {
                        buttond.setEnabled(true);
                    }
                }
            }
        });
        chkbox2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (chkbox2.isChecked()) {
                    chkbox1.setChecked(false);
                    chkbox3.setChecked(false);
                    gbcode = "2";
                    if(!gbcode.equals("0") && !hncode.equals("0")) {
                        buttond.setEnabled(true);
                    }
                }
            }
        });
        chkbox3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (chkbox3.isChecked()) {
                    chkbox1.setChecked(false);
                    chkbox2.setChecked(false);
                    gbcode = "3";
                    if(!gbcode.equals("0") && !hncode.equals("0")) {
                        buttond.setEnabled(true);
                    }
                }
            }
        });
        // Opens prosearch with gubun "b" and waits for a result; onActivityResult ignores the
        // request code 0 and reacts only to RESULT_OK.
        buttonb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i =new  Intent(getApplicationContext(), prosearch.class);
                i.putExtra("gubun","b" );
                startActivityForResult(i,0);
            }
        });
        // Starts the chain getstudentlist, then getdeviceinfo, then pro_student_list.
        buttond.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                 getstudentlist();

            }
        });
        maintext1  =findViewById(R.id.maintext1);
        maintext2  =findViewById(R.id.maintext2);
        maintext3  =findViewById(R.id.maintext3);
        maintext4  =findViewById(R.id.maintext4);
        reloadchk=0;
        listpos=0;
        editchk=1;
        backbutton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }});
        // Dropping and recreating the table empties honam_Student_ProList, so no rows from an
        // earlier visit survive; sun numbers the rows in insert order.
        SQLiteDatabase db1 = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null); // 디비 생성부분
        db1.execSQL("drop table if exists honam_Student_ProList");
        db1.execSQL("create table if not exists honam_Student_ProList(sun INTEGER PRIMARY KEY AUTOINCREMENT,sugang_student_name TEXT,sugang_department_name TEXT,sugang_student_id TEXT,attend TEXT,hak TEXT,sugang_department_code TEXT,late TEXT,gong TEXT,none TEXT,absent TEXT,t_count TEXT,early TEXT,sugang_gubun TEXT,app TEXT);" );
        db1.close();
    }



    /**
     * Sends every scode stored for hncode as dridList, and when the reply succeeds, rebuilds
     * honam_Student_ProList from it and hands off to getdeviceinfo.
     */
    public void getstudentlist()
    {

        SQLiteDatabase db1 = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null); // 디비 생성부분

        // The table is emptied again before each fetch, so pressing buttond twice does not store
        // any student twice.
        db1.execSQL("drop table if exists honam_Student_ProList");
        db1.execSQL("create table if not exists honam_Student_ProList(sun INTEGER PRIMARY KEY AUTOINCREMENT,sugang_student_name TEXT,sugang_department_name TEXT,sugang_student_id TEXT,attend TEXT,hak TEXT,sugang_department_code TEXT,late TEXT,gong TEXT,none TEXT,absent TEXT,t_count TEXT,early TEXT,sugang_gubun TEXT,app TEXT);" );

        JSONArray jar =  new JSONArray();

        // roll_book_subject is read here but never created in this class, so it must already exist
        // in xid_menu or rawQuery throws.
        String all_query1 = "select scode from roll_book_subject where sgubun='rollbook' and sdcode=?";
        Cursor mCur1 = db1.rawQuery(all_query1, new String[]{String.valueOf(hncode)});
        mCur1.moveToFirst();
        if (mCur1 != null) {
            // The do-while counts the rows itself rather than testing moveToNext. With three
            // matching rows it adds three scodes and stops when readcount reaches getCount(); with
            // no rows, jar stays empty and is still sent.
            if (mCur1.moveToFirst()) {
                int readcount = 0;
                do {
                    jar.put(mCur1.getString(0));
                    mCur1.moveToNext();
                    readcount += 1;
                } while (readcount < mCur1.getCount());
            }
        }
        mCur1.close();

        // The handle is closed before posting because the reply arrives later on a callback, which
        // opens its own handle.
        db1.close();

            String surl = Xidstory_main.MainURL(getApplicationContext(), "") + "e_d_new/simple_chulseokbu_kind";
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // The payload has the form {"dridList":[scode, ...]}.
            JSONObject sns = new JSONObject();

            try {
                sns.put("dridList", jar);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            Log.e("보낸값qq", sns.toString());
            String str = "";
            try {
                // If the encoding fails, the key is sent as an empty string instead of stopping
                // the request.
                str = shinc.sencrypt(sns.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                str = "";
            }
            // Shows the spinner; both callbacks below dismiss and remove it.
            showDialog(DEFAULT_PROGRESS_BAR);
            params.put("key", str);
            // Uses the cookie store from Xidstory_main, so this request carries that store's
            // cookies; the other two requests in this class do not set one.
            client.setCookieStore(Xidstory_main.myCookieStoremain);
            // A reply that takes longer than 25000 ms, which is 25 seconds, ends up in onFailure.
            client.setTimeout(25000);
            client.post(surl, params, new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    toastshow(getText(R.string.all_message2).toString());
                    dlgProgress.dismiss();
                    removeDialog(DEFAULT_PROGRESS_BAR);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String reply = "";
                    // A null body leaves reply empty.
                    if (responseBody != null) {
                        try {
                            reply = shinc.sdecrypt(new String(responseBody));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            reply = "";
                        }
                    }
                    // The empty case only shows a message. Parsing still runs, the JSONObject
                    // constructor throws on the empty text, the catch only logs it, and the chain
                    // goes on to getdeviceinfo.
                    if (reply.equals("")) {
                        toastshow(getText(R.string.all_message1).toString());
                    }
                    Log.e("aa", reply);
                    try {
                        JSONObject sjo = new JSONObject(reply);
                        // Rows are written only when xidedu.xmsg equals "Ok" exactly; otherwise
                        // the table stays empty and getdeviceinfo sends an empty id list.
                        if (sjo.getJSONObject("xidedu").getString("xmsg").equals("Ok")) {
                            JSONArray sjar = sjo.getJSONArray("result");
                            SQLiteDatabase db1 = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null); // 디비 생성부분
                            // All inserts share one transaction, committed by
                            // setTransactionSuccessful and then endTransaction.
                            db1.beginTransaction();
                            try {
                                if (sjar.length() != 0) {
                                    for (int k = 0; k < sjar.length(); k++) {
                                        float crate = 0;
                                        float arate = 0;
                                        // A count that is not a number leaves arate at 0, so the
                                        // row is stored with g_cd "0".
                                        try {
                                            crate = Float.parseFloat(sjar.getJSONObject(k).getString("T_COUNT"));
                                            arate = Float.parseFloat(sjar.getJSONObject(k).getString("ABSENT"));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                        // 결석 비율: 0.25 초과는 "9", 0.2 이상은 "2"
                                        String g_cd = "0";
                                        // A zero ABSENT skips the division and keeps "0". Examples:
                                        // ABSENT 3 and T_COUNT 10 give 0.3, so "9"; ABSENT 2 and
                                        // T_COUNT 8 give 0.25, which is not above 0.25 but is at least
                                        // 0.2, so "2"; ABSENT 1 and T_COUNT 10 give 0.1, so "0".
                                        if (arate != 0) {
                                            arate = arate / crate;
                                            if (arate > 0.25F) {
                                                g_cd = "9";
                                            } else if (arate >= 0.2F) {
                                                g_cd = "2";
                                            }
                                        }

                                        // The placeholders are bound by position, so the order of
                                        // values must match this column list.
                                        String sql = "insert into " +
                                                "honam_Student_ProList(" +
                                                "sugang_student_name," +
                                                "sugang_department_name," +
                                                "sugang_student_id," +
                                                "attend," +
                                                "hak," +
                                                "sugang_department_code," +
                                                "late," +
                                                "gong," +
                                                "none," +
                                                "absent," +
                                                "t_count," +
                                                "early," +
                                                "sugang_gubun," +
                                                "app" +
                                                ") " +
                                                "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
                                        // sugang_gubun gets the derived g_cd, and app starts at "0"
                                        // until getdeviceinfo writes a device name for that student.
                                        Object[] values = {
                                                sjar.getJSONObject(k).getString("SUGANG_STUDENT_NAME"),
                                                sjar.getJSONObject(k).getString("SUGANG_DEPARTMENT_NAME"),
                                                sjar.getJSONObject(k).getString("SUGANG_STUDENT_ID"),
                                                sjar.getJSONObject(k).getString("ATTEND"),
                                                sjar.getJSONObject(k).getString("HAK"),
                                                sjar.getJSONObject(k).getString("SUGANG_DEPARTMENT_CODE"),
                                                sjar.getJSONObject(k).getString("LATE"),
                                                sjar.getJSONObject(k).getString("GONG"),
                                                sjar.getJSONObject(k).getString("NONE"),
                                                sjar.getJSONObject(k).getString("ABSENT"),
                                                sjar.getJSONObject(k).getString("T_COUNT"),
                                                sjar.getJSONObject(k).getString("EARLY"),
                                                g_cd,
                                                "0"
                                        };
                                        db1.execSQL(sql, values);
                                        Log.e("sql2",sql);
                                    }
                                }
                                db1.setTransactionSuccessful();
                            } finally {
                                db1.endTransaction();
                                db1.close();
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("shin", e.getMessage());
                    }
                    // Reached after a success or a logged parse error, so getdeviceinfo runs in
                    // both cases.
                    dlgProgress.dismiss();
                    removeDialog(DEFAULT_PROGRESS_BAR);
                    getdeviceinfo();
                }
            });
    }

    /**
     * Sends every sugang_student_id now in honam_Student_ProList, marks the students whose device
     * is reported, then opens pro_student_list with the chosen kind and a matching title.
     */
    public void getdeviceinfo()
    {
        JSONArray jaridlist =  new JSONArray();

        SQLiteDatabase db1 = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null); // 디비 생성부분
        // This reads the rows getstudentlist has just written, so it must run after that method's
        // inserts are committed.
        String all_query1 = "select sugang_student_id from honam_Student_ProList";
        Cursor mCur1 = db1.rawQuery(all_query1, null);
        mCur1.moveToFirst();
        if (mCur1 != null) {
            if (mCur1.moveToFirst()) {
                int readcount = 0;
                do {
                    jaridlist.put(mCur1.getString(0));
                    mCur1.moveToNext();
                    readcount += 1;
                } while (readcount < mCur1.getCount());
            }
        }
        mCur1.close();
        db1.close();




        // The base address comes from the chserver_new resource rather than from MainURL, and no
        // cookie store is set.
        String surl = getResources().getString(R.string.chserver_new)+"e_a_dvc_info_nosession";
        Log.e("surl",surl);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JSONObject sns = new JSONObject();

        try {
            // The ids go under the key "userid" as an array, for example {"userid":["id1","id2"]}.
            sns.put("userid", jaridlist);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("보낸값aaa", sns.toString());
        String str = "";
        try {
            str = shinc.sencrypt(sns.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            str = "";
        }



        showDialog(DEFAULT_PROGRESS_BAR);

        // This endpoint takes the payload under the parameter ikey, where the other two requests
        // use key and en_key.
        params.put("ikey", str);
        client.setTimeout(25000);
        client.post(surl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A null body is logged as an empty string.
                String error_msg = responseBody != null ? new String(responseBody) : "";
                Log.e("error",error_msg);
                toastshow(getText(R.string.all_message2).toString());
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String reply="";
                if (responseBody != null) {
                    try {
                        reply =shinc. sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        reply="";
                    }
                }
                if(reply.equals(""))
                {
                    toastshow(getText(R.string.all_message1).toString());
                }

                try {
                    Log.e("받은값dddaaaa:",reply);
                    JSONObject sjo = new JSONObject(reply);
                    // This reply signals success with base.msg equal to "OK" in capitals, unlike
                    // the xidedu.xmsg "Ok" check in getstudentlist.
                    if(sjo.getJSONObject("base").getString("msg").equals("OK"))
                    {
                        JSONArray sjar = sjo.getJSONArray("result");
                        SQLiteDatabase db1 = openOrCreateDatabase("xid_menu",MODE_PRIVATE,null); // 디비 생성부분
                        db1.beginTransaction();
                        try {
                            if(sjar .length() != 0) {
                                for (int k = 0; k < sjar.length(); k++) {
                                    // Only entries that report Android or iPhone update the table.
                                    // M_ID is matched against sugang_student_id, so every stored row
                                    // with that id gets the device name, and students absent from the
                                    // reply keep app "0".
                                    if((sjar.getJSONObject(k).getString("DVC_GB") != null) && sjar.getJSONObject(k).getString("DVC_GB").equals("Android") || sjar.getJSONObject(k).getString("DVC_GB").equals("iPhone")) {

                                        String sqlstr = "update honam_Student_ProList set app  =?";
                                        sqlstr = sqlstr + " where sugang_student_id=?";
                                        Object[] values = {
                                                sjar.getJSONObject(k).getString("DVC_GB"),
                                                sjar.getJSONObject(k).getString("M_ID")
                                        };
                                        Log.e("sqlstr", sqlstr);
                                        db1.execSQL(sqlstr, values);
                                    }
                                }
                            }
                            db1.setTransactionSuccessful();
                        } finally {
                            db1.endTransaction();
                            db1.close();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("shin", e.getMessage());
                }

                // As in getstudentlist, a parse error is only logged, so the list screen still
                // opens.
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
                // hjcode and gbcode are passed along, and the title depends on gbcode; for any
                // other gbcode value, no title extra is put.
                Intent i =new  Intent(getApplicationContext(), pro_student_list.class);
                i.putExtra("hjcode",hjcode);
                i.putExtra("gbcode",gbcode);
                if(gbcode.equals("1")) {
                    i.putExtra("title", "교수 > " + getText(R.string.early_string11).toString());
                }
                else if(gbcode.equals("2")) {
                    i.putExtra("title", "교수 > 출석미달예정자 명부");
                }
                else if(gbcode.equals("3")) {
                    i.putExtra("title", "교수 > 출석미달자 명부");
                }

                startActivity(i);

            }
        });
    }

    /**
     * Joins every gido_id in honam_Student_List with commas, sends the result under en_key, writes
     * each returned name into gido_name, and opens bojik_student_list.
     */
    public void getgidoname()
    {
        SQLiteDatabase db1 = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null); // 디비 생성부분
        String all_query1 = "select gido_id from honam_Student_List";
        Cursor mCur1 = db1.rawQuery(all_query1, null);
        mCur1.moveToFirst();
        int readcount = 0;
        String sarr="";
        if (mCur1 != null) {
            if (mCur1.moveToFirst()) {
                do {
                    // The first id goes in without a comma, so ids a, b and c become "a,b,c"; with
                    // no rows, the empty string is sent.
                    if(sarr.equals(""))
                    {
                        sarr =mCur1.getString(0);
                    }
                    else
                    {
                        sarr =sarr+","+mCur1.getString(0);
                    }

                    mCur1.moveToNext();
                    readcount += 1;
                } while (readcount < mCur1.getCount());
            }
        }
        mCur1.close();
        db1.close();
        // The base address comes from the chserver resource.
        String surl = getResources().getString(R.string.chserver)+"en_p_honam_jido_damdang_list";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String snsdata = "";
        try {
            // If the encoding fails, snsdata stays empty and the request is still sent.
            snsdata = shinc.sencrypt(sarr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        showDialog(DEFAULT_PROGRESS_BAR);
        params.put("en_key", snsdata);
        client.setTimeout(25000);
        client.post(surl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                toastshow(getText(R.string.all_message2).toString());
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String reply="";
                if (responseBody != null) {
                    try {
                        reply =shinc. sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        reply="";
                    }
                }
                if(reply.equals(""))
                {
                    toastshow(getText(R.string.all_message1).toString());
                }

                try {
                    Log.e("받은값ddd:",reply);
                    JSONObject sjo = new JSONObject(reply);
                    // This reply is checked on base.xmsg equal to "Ok", a different object and key
                    // from the two other replies.
                    if(sjo.getJSONObject("base").getString("xmsg").equals("Ok"))
                    {
                        JSONArray sjar = sjo.getJSONArray("result");
                        SQLiteDatabase db1 = openOrCreateDatabase("xid_menu",MODE_PRIVATE,null); // 디비 생성부분
                        db1.beginTransaction();
                        try {
                            if(sjar .length() != 0) {
                                for (int k = 0; k < sjar.length(); k++) {
                                    // The reply's sugang_student_id is matched against gido_id, and
                                    // sugang_student_name is written into gido_name.
                                    String sqlstr = "update honam_Student_List set gido_name  =?";
                                    sqlstr = sqlstr + " where gido_id=?";
                                    Object[] values = {
                                            sjar.getJSONObject(k).getString("sugang_student_name"),
                                            sjar.getJSONObject(k).getString("sugang_student_id")
                                    };
                                    Log.e("sqlstr",sqlstr);
                                    db1.execSQL(sqlstr, values);
                                }
                            }
                            db1.setTransactionSuccessful();
                        } finally {
                            db1.endTransaction();
                            db1.close();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("shin", e.getMessage());
                }

                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
                // Opens bojik_student_list whenever the request itself succeeded, with titles that
                // begin with the early_string15 resource.
                Intent i =new  Intent(getApplicationContext(), bojik_student_list.class);
                i.putExtra("hjcode",hjcode);
                i.putExtra("gbcode",gbcode);
                if(gbcode.equals("1")) {
                    i.putExtra("title", getText(R.string.early_string15).toString() + " > " + getText(R.string.early_string11).toString());
                }
                else if(gbcode.equals("2")) {
                    i.putExtra("title", getText(R.string.early_string15).toString() + " > 출석미달예정자 명부");
                }
                else if(gbcode.equals("3")) {
                    i.putExtra("title", getText(R.string.early_string15).toString() + " > 출석미달자 명부");
                }
                startActivity(i);

            }
        });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode)
        {
            case RESULT_OK :
                if(data != null) {

                    // Stores the chosen code and shows its name on buttonb in a dark color;
                    // buttond is enabled directly because gbcode always holds a kind from onCreate
                    // onward.
                    hncode = data.getExtras().getString("code");
                    String stname = data.getExtras().getString("name");
                    buttonb.setText("  "+stname);
                    buttonb.setTextColor(Color.parseColor("#212121"));
                    buttond.setEnabled(true);

                }
                break;
        }
    }




    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * showDialog calls this when an id has no dialog, which is the case after each removeDialog.
     * The dialog is kept in dlgProgress so the callbacks can dismiss it, and it is cancelable, so
     * the user can hide it while the request goes on.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case DEFAULT_PROGRESS_BAR:
                dlgProgress = new ProgressDialog(this);
                dlgProgress.setMessage(getText(R.string.all_message3).toString());
                dlgProgress.setIndeterminate(true);
                dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dlgProgress.setCancelable(true);
                return dlgProgress;

        }

        return super.onCreateDialog(id);

    }
    /**
     * Returns false, so a view with this listener still gets its normal touch handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
