/*
 * Gives each Robolectric screen test a running database host and charging back end from
 * stubs.Hosts, then points the app's "user_data" preferences at the database port before any
 * screen opens. Tests drive screens through helpers that type, click or select, and the click and
 * select helpers idle the main looper so posted work runs before assertions. next() follows the
 * Intent an activity started and builds the target screen from it, and login() uses it to reach
 * MainActivity. sql() and query() reach the same data through tds.h2(), so a test can change rows
 * before opening a screen and read what the screen wrote afterwards.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.ChargingBackEnd;
import stubs.TdsServer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.robolectric.Shadows.shadowOf;

/** Base of the screen tests: the stand-ins with the sample data behind the app, and the prefs pointing at them. */
public abstract class HostsRunning {
    /**
     * The database host for the current test; its port is written into the db_server preference on
     * every start.
     */
    protected TdsServer tds;
    protected ChargingBackEnd backEnd;

    /**
     * Runs before every test, so each test starts with both hosts started and db_server rewritten
     * to the current port.
     */
    @Before
    public void startHosts() throws Exception {
        stubs.Hosts.startAll(0, 0);
        tds = stubs.Hosts.tds;
        backEnd = stubs.Hosts.backEnd;
        // commit() writes synchronously, so the address is stored before any activity built later
        // in the test reads db_server.
        prefs().edit().putString("db_server", "127.0.0.1:" + tds.getPort()).commit();
    }

    @After
    public void stopHosts() throws Exception {
        tds.close();
        backEnd.close();
    }

    /**
     * The same preference file the app reads, so tests use it both to seed settings and to check
     * what screens stored.
     */
    protected static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE);
    }

    /**
     * Runs an update directly on the database behind the host and returns the affected row count;
     * try-with-resources closes the statement even when execution throws.
     */
    protected int sql(String sql) throws SQLException {
        try (Statement st = tds.h2().createStatement()) {
            return st.executeUpdate(sql);
        }
    }

    /**
     * Renders a result as text: a row's columns are joined by commas and each row ends in ';', so
     * one COUNT row gives "2;" and no rows give an empty string; an SQL NULL from getString is
     * appended as "null".
     */
    protected String query(String sql) throws SQLException {
        StringBuilder out = new StringBuilder();
        try (Statement st = tds.h2().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    out.append(c > 1 ? "," : "").append(rs.getString(c));
                }
                out.append(';');
            }
        }
        return out.toString();
    }

    /** Logs in as the app does, through the login screen, with the sample password, and opens MainActivity. */
    protected void login(String phone) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // text is typed into them.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edtUsername, phone);
        type(login, R.id.edtPassword, "123456");
        click(login, R.id.btnLogin);
        // Only asserts that MainActivity was started and builds it; the instance is not returned,
        // so callers that need the main screen open it again.
        next(login, MainActivity.class);
    }

    /** The launcher entry named by its label or class name (none: the first), from the package manager's MAIN + LAUNCHER activities. */
    protected static Intent launcherEntry(String name) {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            String cls = entry.activityInfo.name;
            if (name == null || name.isEmpty() || name.equals(String.valueOf(entry.loadLabel(app.getPackageManager())))
                    || cls.equals(name) || cls.endsWith("." + name)) {
                // Copies the query Intent, so the started screen receives ACTION_MAIN with the
                // launcher category, as it would from the home screen.
                return new Intent(main).setClassName(app, cls);
            }
        }
        throw new IllegalArgumentException("no launcher entry " + name);
    }

    /** Opens a screen through its launcher entry, as the host opens it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(String name) throws ClassNotFoundException {
        Intent entry = launcherEntry(name);
        // Loads the matched class by reflection; asSubclass throws ClassCastException if it is not
        // an Activity.
        Class<? extends Activity> cls = Class.forName(entry.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast to T is unchecked, so a caller assigning the result to the wrong screen type
        // fails at its own call site.
        return (T) Robolectric.buildActivity(cls, entry).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        // Runs the work the click posted to the main looper before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void select(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        // Idling lets the spinner's selection listener run before the next step types or clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the text set with setError on the field, or null when the field has no error.
     */
    protected static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Text of the latest toast shown in this test, which tests compare with the expected message.
     */
    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screen the activity started and left for, opened as the app opens it; fails if it went elsewhere. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the next started Intent off Robolectric's queue, so a second call sees the Intent
        // after this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen being left must have called finish; a screen that starts another one but
        // stays open fails here.
        org.junit.Assert.assertTrue(from.isFinishing());
        // Builds the target from the Intent that was actually sent, so any extras the app passed
        // reach the new screen.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
