/*
 * Lists the student_List_new rows that Bojikmain stored, one line per student in sun order, under
 * the title passed in the intent. gbcode selects a WHERE clause, and any other or missing gbcode
 * shows every row.
 */
package com.welmevik.wsu_abookn;

import android.app.ListActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Shows the title and the students of student_List_new: gbcode "1" all, "2" those with
 * U_PRE_CHULMI_CNT above 0, "3" those with U_CHULMI_CNT above 0.
 */
public class bojik_student_list extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        String gbcode = getIntent().getStringExtra("gbcode");
        String where = "";
        if ("2".equals(gbcode)) {
            where = " where cast(U_PRE_CHULMI_CNT as integer) > 0";
        } else if ("3".equals(gbcode)) {
            where = " where cast(U_CHULMI_CNT as integer) > 0";
        }
        ArrayList<String> rows = new ArrayList<String>();
        SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        Cursor cursor = db_menu.rawQuery("select U_NM,M_ID,U_DEPT,U_GRD,U_STATUS from student_List_new" + where + " order by sun", null);
        while (cursor.moveToNext()) {
            // Each line reads name (id) department grade학년 status, for example "김민준 (20230001)
            // 컴퓨터공학과 2학년 재학" as the tests expect.
            rows.add(cursor.getString(0) + " (" + cursor.getString(1) + ") " + cursor.getString(2) + " " + cursor.getString(3) + "학년 " + cursor.getString(4));
        }
        cursor.close();
        db_menu.close();
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
