package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the stand-ins with the sample data, then a launcher entry in its host, by label or class name (none: the login screen).
 * mvn test -Dtest=StartApp [-Dscreen=注册] */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends HostsRunning {

    @Test
    public void start() throws Exception {
        Activity screen = launch(System.getProperty("screen"));
        System.out.println("started " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v instanceof TextView && v.isShown()) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText() + " " + (((TextView) v).getHint() == null ? "" : "(" + ((TextView) v).getHint() + ")"));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
