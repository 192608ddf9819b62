/*
 * Builds a pick list from the local xid_menu table bojikhklist_new for the filter named by the
 * intent's "gubun" extra, then hands the chosen group's key back to the caller. onCreate fills
 * codes and the adapter's names in the same order, so a tapped list position indexes both lists;
 * onListItemClick reads codes at that position and finishes with RESULT_OK.
 */
package com.welmevik.wsu_abookn;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the distinct departments (gubun "a"), grades ("b") or statuses ("c") of bojikhklist_new.
 * The pick goes back to Bojikmain as "code" (the sun of a row with that value) and "num" ("3"
 * department, "1" grade, "2" status).
 */
public class Jidosearch extends ListActivity {
    ArrayList<String> codes = new ArrayList<String>();
    String num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any gubun other than "a" or "b", a missing extra included, falls to the status branch.
        String gubun = getIntent().getStringExtra("gubun");
        String name, code;
        if ("a".equals(gubun)) {
            name = "U_DEPT";
            code = "U_DEPT_C";
            num = "3";
            setTitle("학과 선택");
        } else if ("b".equals(gubun)) {
            name = "U_GRD";
            code = "U_GRD";
            num = "1";
            setTitle("학년 선택");
        } else {
            name = "U_STATUS";
            code = "U_STATUS_C";
            num = "2";
            setTitle("학적상태 선택");
        }
        ArrayList<String> names = new ArrayList<String>();
        SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        // Grouping by the code column gives one row per distinct value, and min(sun) picks one row
        // id for each group; SQLite takes the bare name column from the row holding that min.
        Cursor cursor = db_menu.rawQuery("select min(sun)," + name + " from bojikhklist_new group by " + code + " order by " + code, null);
        while (cursor.moveToNext()) {
            codes.add(cursor.getString(0));
            names.add(cursor.getString(1));
        }
        cursor.close();
        db_menu.close();
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        data.putExtra("code", codes.get(position));
        // num tells the caller which of its three filters this answer belongs to.
        data.putExtra("num", num);
        setResult(RESULT_OK, data);
        finish();
    }
}
