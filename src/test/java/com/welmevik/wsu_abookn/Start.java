/*
 * Runs as a JUnit test that launches Xidstory_main under Robolectric and prints its title, every
 * text on the screen and the latest toast. When the system property id is set it logs in first,
 * using pw, or an empty password when pw is missing.
 */
package com.welmevik.wsu_abookn;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): launches Xidstory_main under Robolectric with the stand-in
 * server running and prints what its screen shows; -Did=... -Dpw=... also logs in.
 */
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        String id = System.getProperty("id");
        Xidstory_main main = id == null ? org.robolectric.Robolectric.buildActivity(Xidstory_main.class).setup().get()
                : login(id, System.getProperty("pw", ""));
        System.out.println("== " + main.getTitle());
        print(main.getWindow().getDecorView().findViewById(android.R.id.content));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Walks the view tree depth-first and prints each TextView, buttons and edit fields included.
     * An empty one prints its hint in parentheses, or "(null)" when it has none. A field whose
     * input type is exactly text plus password variation prints **** instead of its text.
     */
    static void print(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().length() == 0 ? "(" + t.getHint() + ")"
                    : t.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ? "****" : t.getText().toString();
            System.out.println("[" + v.getClass().getSimpleName() + "] " + text);
        }
    }
}
