/*
 * Lets the professor pick one roll-book subject from roll_book_subject, which Xidstory_main.login
 * fills, and returns its code and name with RESULT_OK. codes and names are filled in the same
 * order, so a tapped position indexes both lists.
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
 * Lists the professor's roll-book subjects (roll_book_subject, sgubun 'rollbook'). The pick goes
 * back to promain as "code" (sdcode) and "name" (sdname).
 */
public class prosearch extends ListActivity {
    ArrayList<String> codes = new ArrayList<String>();
    ArrayList<String> names = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("과목 선택");
        SQLiteDatabase db_menu = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        // Grouping by sdcode shows each subject code once, even when the login reply listed it
        // more than once; the rows are ordered by name.
        Cursor cursor = db_menu.rawQuery("select sdcode,sdname from roll_book_subject where sgubun='rollbook' group by sdcode order by sdname", null);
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
        // The name goes back with the code, so the caller can show it without another query.
        data.putExtra("name", names.get(position));
        setResult(RESULT_OK, data);
        finish();
    }
}
