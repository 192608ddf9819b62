/*
 * Lists honam_Student_ProList one line per student in sun order, under the title passed in the
 * intent. gbcode "2" and "3" add a sugang_gubun filter bound as a query argument, and any other
 * gbcode lists every row.
 */
package com.welmevik.wsu_abookn;

import android.app.ListActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Shows the title and the rows of honam_Student_ProList: gbcode "1" all, "2" sugang_gubun '2'
 * (absence ratio from 0.2 to 0.25), "3" sugang_gubun '9' (above 0.25).
 */
public class pro_student_list extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        String gbcode = getIntent().getStringExtra("gbcode");
        String sql = "select sugang_student_name,sugang_student_id,sugang_department_name,absent,t_count,app from honam_Student_ProList";
        // With no filter the SQL has no placeholders, so null arguments are valid.
        String[] args = null;
        if ("2".equals(gbcode)) {
            sql += " where sugang_gubun=?";
            args = new String[]{"2"};
        } else if ("3".equals(gbcode)) {
            sql += " where sugang_gubun=?";
            args = new String[]{"9"};
        }
        ArrayList<String> rows = new ArrayList<String>();
        SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        Cursor cursor = db_menu.rawQuery(sql + " order by sun", args);
        while (cursor.moveToNext()) {
            // An app value of "0" adds nothing; any other value is appended after a space.
            String app = cursor.getString(5).equals("0") ? "" : " " + cursor.getString(5);
            // Each line reads name (id) department 결석 absent/t_count; for example, absent "3" and
            // t_count "15" give "결석 3/15".
            rows.add(cursor.getString(0) + " (" + cursor.getString(1) + ") " + cursor.getString(2) + " 결석 " + cursor.getString(3) + "/" + cursor.getString(4) + app);
        }
        cursor.close();
        db_menu.close();
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
