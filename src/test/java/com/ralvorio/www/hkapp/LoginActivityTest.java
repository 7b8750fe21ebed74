/*
 * Checks the login screen against the sample data served by the hosts. The tests cover which phone
 * and password pairs reach MainActivity and what the login copies into preferences. They also
 * cover how malformed phones and an old app version are refused, how an unknown phone is
 * registered, and how the balance drives the launcher badge or a notification. Software info is
 * checked as well, opened from its launcher entry and returning to login.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the activities on the JVM and shadows toasts, broadcasts and notifications so
 * the tests can read them back.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends HostsRunning {

    @Test
    public void launcherOpensLoginWithRememberedPhone() throws Exception {
        // Stored before the activity is built, so onCreate can fill in the remembered phone and
        // tick the remember box.
        prefs().edit().putString("zhuanghu_iphone", "13800000001").commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Confirms that the launcher Intent targets LoginActivity, so the screen built below is
        // the one the home screen would open.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals("13800000001", text(login, R.id.edtUsername));
        assertTrue(((CheckBox) login.findViewById(R.id.ckLogin)).isChecked());
    }

    @Test
    public void knownPhoneLogsInAndOpensMain() throws Exception {
        login("13800000001");
        // These are the sample account 1 and its property, copied into preferences by a successful
        // login.
        assertEquals(1, prefs().getInt("zhuanghu_id", 0));
        assertEquals("120.50", prefs().getString("DF_SHENYU", ""));
        assertEquals("20.00", prefs().getString("DF_JINGGAO", ""));
        assertEquals("示例物业", prefs().getString("WY_NAME", ""));
        assertEquals(1, prefs().getInt("WY_ID", -1));
        assertEquals(1, prefs().getInt("XQ_ID", -1));
        assertEquals(1, prefs().getInt("WYF_QF", -1));
        assertEquals(1, prefs().getInt("BanBen_YunXu", 0));
        assertEquals("13800000001", prefs().getString("zhuanghu_iphone", ""));
    }

    @Test
    public void untickedBoxForgetsThePhone() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edtUsername, "13800000001");
        type(login, R.id.edtPassword, "123456");
        ((CheckBox) login.findViewById(R.id.ckLogin)).setChecked(false);
        click(login, R.id.btnLogin);
        next(login, MainActivity.class);
        assertNull(prefs().getString("zhuanghu_iphone", null));
    }

    @Test
    public void wrongPasswordLogsNobodyInNorAddsTheUser() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edtUsername, "13800000001");
        type(login, R.id.edtPassword, "654321");
        click(login, R.id.btnLogin);
        // A known phone with a wrong password gets this toast, and the user count for that phone
        // stays at 1.
        assertEquals("新用户登陆失败请重试", toast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, prefs().getInt("zhuanghu_id", 0));
        assertEquals("1;", query("SELECT COUNT(*) FROM AppUser WHERE PhoneNum = '13800000001'"));
    }

    @Test
    public void oldVersionLogsNobodyIn() throws Exception {
        // Lowering the AppVer row triggers the version refusal, which is shown even though no
        // password was typed.
        sql("UPDATE AppVer SET AppVer = 1 WHERE ID = 1");
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edtUsername, "13800000001");
        click(login, R.id.btnLogin);
        assertTrue(toast().startsWith("您的软件版本过低"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, prefs().getInt("zhuanghu_id", 0));
    }

    @Test
    public void badPhonesSetTheirErrorAndStop() throws Exception {
        // Empty and 10-digit input fail the length check, a leading 2 fails the format check, and
        // a letter in 11 characters fails the character check.
        String[][] cases = {{"", "手机号码长度不正确"}, {"1380000000", "手机号码长度不正确"},
                {"23800000001", "手机号码格式不正确"}, {"1380000000a", "手机号码有异常字符"}};
        for (String[] c : cases) {
            LoginActivity login = open(LoginActivity.class);
            type(login, R.id.edtUsername, c[0]);
            click(login, R.id.btnLogin);
            // c[0] is the assertion message, so a failure names the input that broke.
            assertEquals(c[0], c[1], error(login, R.id.edtUsername));
            assertNull(shadowOf(login).getNextStartedActivity());
        }
        // None of the four attempts adds a row; the sample table holds two users.
        assertEquals("2;", query("SELECT COUNT(*) FROM AppUser"));
    }

    @Test
    public void unknownPhoneIsRegisteredOnFirstLogin() throws Exception {
        // 13700000003 is not in the sample data, so logging in with the sample password registers
        // it as user 3 with that password.
        login("13700000003");
        assertEquals("注册成功", toast());
        assertEquals("13700000003,123456;", query("SELECT PhoneNum, UserPass FROM AppUser WHERE ID = 3"));
        assertEquals("13700000003", prefs().getString("zhuanghu_iphone", ""));
    }

    @Test
    public void balanceSetsTheLauncherBadge() throws Exception {
        // Maps balance to the expected badge: -5 gives 2, 10 gives 1 and 120.5 gives 0; each case
        // logs in again with a new login screen.
        String[][] cases = {{"-5", "2"}, {"10", "1"}, {"120.5", "0"}};
        for (String[] c : cases) {
            sql("UPDATE AppUser SET YuE = " + c[0] + " WHERE ID = 1");
            login("13800000001");
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // Broadcasts from earlier cases stay in the list, so only the newest one is checked.
            Intent badge = sent.get(sent.size() - 1);
            assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
            assertEquals(c[0], Integer.parseInt(c[1]), badge.getIntExtra("badge_count", -1));
        }
    }

    @Test
    public void onXiaomiTheBadgeRidesOnANotification() throws Exception {
        // With this manufacturer, the badge is carried by notification 500 instead of a broadcast.
        ShadowBuild.setManufacturer("Xiaomi");
        sql("UPDATE AppUser SET YuE = -5 WHERE ID = 1");
        login("13800000001");
        assertEquals("您的账户余额不足，请及时缴费", toast());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is absent right after login and appears only after the looper advances
        // three seconds, so it is posted with a delay.
        assertNull(shadowOf(nm).getNotification(500));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Notification n = shadowOf(nm).getNotification(500);
        // Balance -5 gives count 2, the same value the broadcast path uses.
        assertEquals(2, n.number);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void zhuceOpensTheWebSite() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        // The register link opens a web page with ACTION_VIEW and, unlike the other routes, leaves
        // the login screen open.
        click(login, R.id.zhuce);
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.meter-vendor.example", web.getDataString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void softwareInfoReturnsToLogin() throws Exception {
        // Opened through the launcher entry with this label; both the return button and system
        // back must lead to login.
        ruanjianxingxiActivity info = launch("软件信息");
        click(info, R.id.button_7_fanhui);
        next(info, LoginActivity.class);
        // A fresh instance is launched because the first one has already finished.
        info = launch("软件信息");
        info.onBackPressed();
        next(info, LoginActivity.class);
    }
}
