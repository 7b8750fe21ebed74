package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the stand-ins with the sample data, then the launcher activity in its host. mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        stubs.Hosts.startAll(0, 0);
        RuntimeEnvironment.getApplication().getSharedPreferences("user_data", 0).edit()
                .putString("db_server", "127.0.0.1:" + stubs.Hosts.tds.getPort()).commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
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
