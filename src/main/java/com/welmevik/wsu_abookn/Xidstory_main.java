/*
 * Starts the app: onCreate reads the saved login and cookies through XidPreference, derives the
 * academic year and semester from today's date, makes sure three xid_menu tables exist, and wires
 * the login button and the two roster-screen buttons. login builds a JSON request, encrypts it
 * with kisa into a single "ikey" parameter and posts it asynchronously. On an "OK" reply it saves
 * the user through XidPreference and replaces the stored login row, roll-book subjects and
 * timetable in one transaction, then re-reads the saved values. The static fields are shared state
 * that the other screens read after this screen has run.
 */
package com.welmevik.wsu_abookn;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: loads the saved login, logs in against the university server and opens the two
 * roster screens. Its statics hold the login and the session that every other screen reads.
 */
public class Xidstory_main extends Activity {
    /**
     * The year comes from Calendar.YEAR as a decimal string, and the semester is "1" or "2"; both
     * are computed once in onCreate.
     */
    static String hyear = "";
    static String sugang_semester = "";
    /**
     * The login client uses this store, so cookies set by the login reply are kept on the device.
     */
    static PersistentCookieStore earlycookiestore;
    static PersistentCookieStore myCookieStoremain;
    static PersistentCookieStore tempCookieStoremain;
    /**
     * login sends did as dvc_id and passes it, together with mac_id and mac_name, to
     * put_main_value; idedit starts out showing xidid.
     */
    static String xidid = "", xidpass = "", xidname = "", did = "", xiddeptnm = "";
    static int studentgubun;
    static String mac_id = "", mac_name = "";
    static String sitename = "wsu_abookn";
    static String pdid = "";
    static ArrayList<String> pblist, list, list1;
    /**
     * The id that showDialog and onCreateDialog use for the progress spinner.
     */
    final int DEFAULT_PROGRESS_BAR = 1;
    /**
     * Assigned in onCreateDialog, so it is only set once showDialog has run; both response
     * handlers dismiss it.
     */
    ProgressDialog dlgProgress;
    kisa shinc;
    EditText idedit, passedit;

    /**
     * A single toast shared by every instance: a later message replaces the text shown instead of
     * stacking a new toast, and the tests reset it to null.
     */
    static Toast t;
    public void toastshow(String str) {
        if (t == null) {
            t = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        } else {
            t.setText(str);
        }
        t.show();
    }

    /**
     * The server's base address from the resources, followed by str.
     */
    public static String MainURL(Context context, String str) {
        // No separator is added, so str must carry any slash that the resource value lacks.
        return context.getResources().getString(R.string.chserver) + str;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xidstory_main);
        shinc = new kisa();
        // The stored login and cookies are read before the statics are used below.
        XidPreference pref = new XidPreference(getApplicationContext());
        pref.get_main_value();
        pref.get_cookie();
        earlycookiestore = new PersistentCookieStore(getApplicationContext());
        Calendar cal = Calendar.getInstance();
        hyear = Integer.toString(cal.get(Calendar.YEAR));
        // 3월~8월은 1학기, 나머지는 2학기
        int month = cal.get(Calendar.MONTH) + 1;
        // Calendar.MONTH counts from zero, hence the +1: June gives 6 and semester "1", while
        // January gives 1 and semester "2".
        sugang_semester = (month >= 3 && month <= 8) ? "1" : "2";
        // The login row, the roll-book subjects and the timetable that the other screens and the
        // push receiver read; the login fills them.
        SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        db_menu.execSQL("create table if not exists xid_log2(sun INTEGER PRIMARY KEY AUTOINCREMENT,xid_id TEXT,xid_pass TEXT,xid_name TEXT,xid_reid TEXT,xid_gubun TEXT,xid_sgubun TEXT);");
        db_menu.execSQL("create table if not exists roll_book_subject(sun INTEGER PRIMARY KEY AUTOINCREMENT,sgubun TEXT,sdcode TEXT,sdname TEXT,scode TEXT);");
        db_menu.execSQL("create table if not exists newtimetable3(sun INTEGER PRIMARY KEY AUTOINCREMENT,sugang_code TEXT,sugang_name TEXT,professor_id TEXT,professor_name TEXT,class_room TEXT,sugang_week_info_num TEXT,sugang_string_time TEXT,sugang_starttime TEXT,sugang_endtime TEXT,sugang_order_date TEXT,day TEXT);");
        // The database is closed straight away; every later user opens it again.
        db_menu.close();
        idedit = findViewById(R.id.idedit);
        passedit = findViewById(R.id.passedit);
        idedit.setText(xidid);
        findViewById(R.id.loginbutton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The id is trimmed but the password is taken exactly as typed, so leading or
                // trailing spaces in a password are kept.
                String id = idedit.getText().toString().trim();
                if (id.equals("")) {
                    toastshow("아이디를 입력해 주세요.");
                    return;
                }
                login(id, passedit.getText().toString());
            }
        });
        findViewById(R.id.probutton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), promain.class));
            }
        });
        findViewById(R.id.bojikbutton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Bojikmain.class));
            }
        });
    }

    /**
     * Posts b_login as Bojikmain.ealogin does. On "OK" the user is saved and the reply's roll-book
     * subjects and timetable replace the stored ones.
     */
    public void login(final String id, final String pass) {
        // This posts to chserver_new, not to the base address that MainURL uses.
        String requestURL = getResources().getString(R.string.chserver_new) + "b_login";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String en_key = "";
        JSONObject object = new JSONObject();
        try {
            object.put("userid", id);
            object.put("usernm", pass);
            // The role "PRO" is also what gets stored as xid_gubun after a successful login.
            object.put("role", "PRO");
            object.put("dvc_id", did);
            object.put("dvc_gb", "Android");
            object.put("receive", "");
            object.put("mac_id", "");
            object.put("mac_name", "");
            object.put("tel_num", "");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            // The whole JSON object travels encrypted in a single field; if the encoding fails,
            // en_key stays "".
            en_key = shinc.sencrypt(object.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // showDialog creates dlgProgress through onCreateDialog; each path of both handlers ends
        // by dismissing and removing it.
        showDialog(DEFAULT_PROGRESS_BAR);
        params.put("ikey", en_key);
        // 25 seconds; a request that times out ends in onFailure.
        client.setTimeout(25000);
        client.setCookieStore(earlycookiestore);
        client.post(requestURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String s = "";
                if (response != null) {
                    try {
                        // sdecrypt gives "" for any text that is not its own ciphertext.
                        s = shinc.sdecrypt(new String(response));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // An empty reply shows all_message1; parsing "" then throws a JSONException that
                // is caught below, so execution still reaches the dialog dismissal.
                if (s.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }
                try {
                    JSONObject object = new JSONObject(s);
                    // Only a msg of "OK" counts as success; any other msg shows the failure toast.
                    if (object.getJSONObject("base").getString("msg").equals("OK")) {
                        JSONObject result = object.getJSONObject("result");
                        JSONObject user = result.getJSONObject("user");
                        XidPreference pref = new XidPreference(getApplicationContext());
                        // put_main_value receives the plain password, while the database row below
                        // stores it encrypted by kisa.
                        pref.put_main_value(id, pass, user.getString("usernm"), did, user.getString("sgubun"), user.getString("deptnm"), mac_id, mac_name);
                        SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                        // All the deletes and inserts run in one transaction, and endTransaction
                        // commits them only after setTransactionSuccessful.
                        db_menu.beginTransaction();
                        // Deleting first leaves at most one login row.
                        db_menu.execSQL("delete from xid_log2");
                        db_menu.execSQL("insert into xid_log2(xid_id,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun) values(?,?,?,?,?,?);",
                                new Object[]{id, shinc.sencrypt(pass), user.getString("usernm"), did, "PRO", user.getString("sgubun")});
                        db_menu.execSQL("delete from roll_book_subject");
                        JSONArray subjects = result.getJSONArray("subjects");
                        for (int i = 0; i < subjects.length(); i++) {
                            JSONObject row = subjects.getJSONObject(i);
                            // Every subject is stored with sgubun 'rollbook', the value that
                            // prosearch filters on.
                            db_menu.execSQL("insert into roll_book_subject(sgubun,sdcode,sdname,scode) values('rollbook',?,?,?);",
                                    new Object[]{row.getString("sdcode"), row.getString("sdname"), row.getString("scode")});
                        }
                        db_menu.execSQL("delete from newtimetable3");
                        JSONArray timetable = result.getJSONArray("timetable");
                        for (int i = 0; i < timetable.length(); i++) {
                            JSONObject row = timetable.getJSONObject(i);
                            db_menu.execSQL("insert into newtimetable3(sugang_code,sugang_name,professor_id,professor_name,class_room,sugang_week_info_num,sugang_string_time,sugang_starttime,sugang_endtime,sugang_order_date,day) values(?,?,?,?,?,?,?,?,?,?,?);",
                                    new Object[]{row.getString("sugang_code"), row.getString("sugang_name"), row.getString("professor_id"), row.getString("professor_name"), row.getString("class_room"), row.getString("sugang_week_info_num"),
                                            row.getString("sugang_string_time"), row.getString("sugang_starttime"), row.getString("sugang_endtime"), row.getString("sugang_order_date"), row.getString("day")});
                        }
                        db_menu.setTransactionSuccessful();
                        db_menu.endTransaction();
                        db_menu.close();
                        // The saved values are re-read here, before the toast uses xidname.
                        pref.get_main_value();
                        pref.get_cookie();
                        toastshow(xidname + "님, 로그인되었습니다.");
                    } else {
                        toastshow("로그인에 실패했습니다. 아이디와 비밀번호를 확인해 주세요.");
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    // A reply that is missing any expected key lands here and is only logged.
                    Log.e("shin", e.getMessage());
                }
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network errors and error statuses reported by the async client both show
                // all_message2.
                toastshow(getText(R.string.all_message2).toString());
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }
        });
    }

    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DEFAULT_PROGRESS_BAR:
                dlgProgress = new ProgressDialog(this);
                dlgProgress.setMessage(getText(R.string.all_message3).toString());
                dlgProgress.setIndeterminate(true);
                dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Cancelable, so back can close the spinner while the request is still running;
                // the handlers call dismiss on it anyway.
                dlgProgress.setCancelable(true);
                return dlgProgress;
            default:
                return super.onCreateDialog(id);
        }
    }
}
