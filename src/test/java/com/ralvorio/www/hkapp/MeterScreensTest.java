/*
 * Drives the meter, time-of-use, history and area-notice screens reached from MainActivity after a
 * login, checking the text each one shows for the sample meters and settlements. Tests first
 * reshape the sample tables with sql(), then follow each button with next(), which also asserts
 * that the screen being left is finishing. Two tests cover failure and cleanup: an unreachable
 * db_server must leave error text on every querying screen, and opening then destroying each
 * querying screen must return the database session count to where it was.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralvorio.www.hkapp.view.ZoomImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeterScreensTest extends HostsRunning {

    /**
     * login() does not return MainActivity, so a fresh one is opened; it reads the account from
     * the preferences the login wrote.
     */
    private MainActivity mainAs(String phone) {
        login(phone);
        return open(MainActivity.class);
    }

    /**
     * Logs in, presses a main-screen button and returns the screen it opened, failing if a
     * different screen was started.
     */
    private <T extends Activity> T fromMain(String phone, int button, Class<T> screen) {
        MainActivity main = mainAs(phone);
        click(main, button);
        return next(main, screen);
    }

    /**
     * Joins the six meter fields with single spaces, in the order the expected strings below use.
     */
    private static String meter(Activity a) {
        return text(a, R.id.tv_dianbiaoxuhao) + " " + text(a, R.id.tv_dianbiaodizhi) + " " + text(a, R.id.tv_dianbiaoweizhi) + " "
                + text(a, R.id.tv_dianbiaodushu) + " " + text(a, R.id.tv_dianbiaozt) + " " + text(a, R.id.tv_dianbiaoyongdian);
    }

    /**
     * One line per adapter item from its toString(), each ending in a newline, so an empty list
     * gives an empty string.
     */
    private static String lines(Activity a) {
        ListAdapter adapter = ((ListView) a.findViewById(R.id.list)).getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.append(adapter.getItem(i)).append('\n');
        }
        return out.toString();
    }

    @Test
    public void meterInfoShowsTheMonthAndStepsThroughTheMeters() throws Exception {
        // Removes M003's settlement rows with BeginPower below 3000 before the screen opens; the
        // third meter's expected text depends on this.
        sql("DELETE FROM View_MeterSettlement WHERE MeterName = 'M003' AND BeginPower < 3000");
        chongdianxingxiActivity info = fromMain("13800000001", R.id.channel_type_3, chongdianxingxiActivity.class);
        assertEquals("120.50元", text(info, R.id.tv_phonenumber));
        assertEquals("1 M001 3号楼1单元101 1120.00度 正常运行 120.00度", meter(info));
        // Each press moves to the next meter; after the third meter it wraps back to meter 1.
        click(info, R.id.button_2_qiehuan);
        assertEquals("2 M002 3号楼1单元102 2080.00度 欠费停电 80.00度", meter(info));
        click(info, R.id.button_2_qiehuan);
        assertEquals("3 M003 5号楼2单元301 3060.00度 正常运行 0度", meter(info));
        click(info, R.id.button_2_qiehuan);
        assertEquals("1 M001 3号楼1单元101 1120.00度 正常运行 120.00度", meter(info));
        // A fourth press selects meter 2 again, so the button below stores 2 in XUHAO_CHAXUN.
        click(info, R.id.button_2_qiehuan);
        click(info, R.id.button_2_fenshi1);
        assertEquals(2, prefs().getInt("XUHAO_CHAXUN", 0));
        next(info, ruanjianshezhiActivity.class);
        // The earlier instance has finished, so a new one is opened; it starts on meter 1, as the
        // stored 1 below shows.
        info = open(chongdianxingxiActivity.class);
        click(info, R.id.button_2_fenshi2);
        assertEquals(1, prefs().getInt("XUHAO_CHAXUN", 0));
        next(info, yuyuechongdianActivity.class);
        info = open(chongdianxingxiActivity.class);
        click(info, R.id.button_2_fanhui);
        next(info, MainActivity.class);
    }

    @Test
    public void meterInfoWithoutMetersAsksToBindOne() throws Exception {
        // User 3 has no meters, so the number field shows 0 and switching is refused with a toast.
        chongdianxingxiActivity info = fromMain("13700000003", R.id.channel_type_3, chongdianxingxiActivity.class);
        assertEquals("0", text(info, R.id.tv_dianbiaoxuhao));
        click(info, R.id.button_2_qiehuan);
        assertEquals("请先绑定电表编号", toast());
    }

    @Test
    public void aFailingStatementShowsTheServersError() throws Exception {
        // Dropping a column the screen selects makes its query fail on the host; the SQLException
        // text reaches the tv field and a toast is shown.
        sql("ALTER TABLE View_MeterSettlement DROP COLUMN State");
        chongdianxingxiActivity info = fromMain("13800000001", R.id.channel_type_3, chongdianxingxiActivity.class);
        assertEquals("数据库异常，请联系服务商", toast());
        assertTrue(text(info, R.id.tv).startsWith("java.sql.SQLException: Column \"State\" not found"));
    }

    /** The screens that connect and query as they open. */
    private static final Class<?>[] QUERYING_SCREENS = {MainActivity.class, chongdianxingxiActivity.class, ruanjianshezhiActivity.class,
            yuyuechongdianActivity.class, xitonggonggaoActivity.class, jiaofeitupianActivity.class, gonggaoxiangxidbActivity.class,
            lishixingxiActivity.class, saomachongdianActivity.class};
    /**
     * H2 lists one row per open connection in INFORMATION_SCHEMA.SESSIONS, so a connection left
     * open by a screen raises this count.
     */
    private static final String SESSIONS = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";

    @Test
    public void anUnreachableServerIsShownNotACrash() throws Exception {
        // Seeds the meter preferences the screens read, since no login happens before they open.
        prefs().edit().putInt("DB_MAX", 1).putString("1", "M001").commit();
        // Binding port 0 takes a free port, and closing it leaves a port that refuses connections,
        // so every connection attempt fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        prefs().edit().putString("db_server", "127.0.0.1:" + closed.getLocalPort()).commit();
        for (Class<?> screen : QUERYING_SCREENS) {
            // Each screen must open without throwing and must put some error text in tv.
            assertFalse(screen.getSimpleName(), text(open(screen.asSubclass(Activity.class)), R.id.tv).isEmpty());
        }
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edtUsername, "13800000001");
        click(login, R.id.btnLogin);
        assertEquals("数据库异常，请联系服务商", toast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void screensCloseTheirConnections() throws Exception {
        login("13800000001");
        String before = query(SESSIONS);
        for (Class<?> screen : QUERYING_SCREENS) {
            // setup() opens the screen and destroy() ends it, so a connection left open would
            // still show in the count.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
            // The meter screen also queries when switching, so two switches exercise those queries
            // as well.
            if (screen == chongdianxingxiActivity.class) {
                click(c.get(), R.id.button_2_qiehuan);
                click(c.get(), R.id.button_2_qiehuan);
            }
            c.destroy();
        }
        // Polls up to 40 times, 50 ms apart (about two seconds), because a session may leave the
        // count after destroy() returns.
        for (int i = 0; i < 40 && !before.equals(query(SESSIONS)); i++) {
            Thread.sleep(50);
        }
        assertEquals(before, query(SESSIONS));
    }

    @Test
    public void thisMonthsTimeOfUse() throws Exception {
        chongdianxingxiActivity info = fromMain("13800000001", R.id.channel_type_3, chongdianxingxiActivity.class);
        click(info, R.id.button_2_fenshi1);
        ruanjianshezhiActivity tou = next(info, ruanjianshezhiActivity.class);
        // Gives usage and price for four bands, then total usage and charge: 12×1.20 + 36×0.90 +
        // 48×0.60 + 24×0.30 = 14.40 + 32.40 + 28.80 + 7.20 = 82.80.
        assertEquals("12.00度 1.20元 36.00度 0.90元 48.00度 0.60元 24.00度 0.30元 120.00度 82.80元", breakdown(tou));
        click(tou, R.id.button_6_fanhui);
        next(tou, chongdianxingxiActivity.class);
    }

    @Test
    public void lastMonthsTimeOfUseAsItsCodeCountsTheMonth() throws Exception {
        // Calendar.MONTH is zero-based, so month holds the previous month's 1-based number (2 in
        // March, 0 in January), matching how the screen's code counts the month.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH);
        sql("DELETE FROM View_MeterSettlement WHERE MeterName = 'M001' AND CountYear = " + year + " AND CountMonth = " + month);
        // Begin readings of 0 and end readings of 10, 20, 30 and 40 give those usages; at prices
        // 1, 1, 0.5 and 0.5 the charge is 10 + 20 + 15 + 20 = 65.00.
        sql("INSERT INTO View_MeterSettlement (MeterName, CountYear, CountMonth, BegJ, BegF, BegP, BegG, EndJ, EndF, EndP, EndG,"
                + " PriceJ, PriceF, PriceP, PriceG) VALUES ('M001', " + year + ", " + month + ", 0, 0, 0, 0, 10, 20, 30, 40, 1, 1, 0.5, 0.5)");
        chongdianxingxiActivity info = fromMain("13800000001", R.id.channel_type_3, chongdianxingxiActivity.class);
        click(info, R.id.button_2_fenshi2);
        yuyuechongdianActivity tou = next(info, yuyuechongdianActivity.class);
        assertEquals("10.00度 1.00元 20.00度 1.00元 30.00度 0.50元 40.00度 0.50元 100.00度 65.00元", breakdown(tou));
        // This field uses one decimal, unlike the others, and the field after it repeats the 65.00
        // total.
        assertEquals("0.0元", text(tou, R.id.tv_fentan_dianfei));
        assertEquals("65.00元", text(tou, R.id.tv_yingjiao_dianfei));
        click(tou, R.id.button_8_fanhui);
        next(tou, chongdianxingxiActivity.class);
    }

    /**
     * Reads the ten fields in a fixed order and joins them with single spaces.
     */
    private static String breakdown(Activity a) {
        int[] ids = {R.id.tv_jian_dianliang, R.id.tv_jian_dianjia, R.id.tv_fen_dianliang, R.id.tv_fen_dianjia, R.id.tv_ping_dianliang,
                R.id.tv_ping_dianjia, R.id.tv_gu_dianliang, R.id.tv_gu_dianjia, R.id.tv_zong_dianliang, R.id.tv_zong_dianfei};
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            out.append(out.length() > 0 ? " " : "").append(text(a, id));
        }
        return out.toString();
    }

    @Test
    public void historyListsTheMonthsNewestFirst() throws Exception {
        Calendar now = Calendar.getInstance();
        // last is one month before now, so in January it rolls back into the previous year.
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        lishixingxiActivity history = fromMain("13800000001", R.id.channel_type_5, lishixingxiActivity.class);
        assertEquals("示例物业", history.getTitle().toString());
        // Newest month first: this month runs 1000.00 to 1120.00 and last month 900.00 to 1020.00,
        // each using 120.00; 1 is added because MONTH is zero-based.
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月  起码1000.00  止码1120.00  用电120.00度\n"
                + last.get(Calendar.YEAR) + "年" + (last.get(Calendar.MONTH) + 1) + "月  起码900.00  止码1020.00  用电120.00度\n", lines(history));
        history.onBackPressed();
        next(history, MainActivity.class);
    }

    @Test
    public void areaNoticeVoucherAndHouseholdsOfLastMonth() throws Exception {
        // Removes this month's area rows, and the update below gives every remaining row known
        // values.
        sql("DELETE FROM View_AreaReport WHERE CountYear = YEAR(CURRENT_DATE) AND CountMonth = MONTH(CURRENT_DATE)");
        sql("UPDATE View_AreaReport SET ZPower = 5000, FPower = 600, wyPower = 300, ZMoney = 2800");
        xitonggonggaoActivity notice = fromMain("13800000001", R.id.channel_type_2, xitonggonggaoActivity.class);
        // The last value, 4400.00, equals ZPower 5000 minus FPower 600.
        assertEquals("5000.00度 600.00度 300.00度 2800.00元 4400.00度", text(notice, R.id.ZPOWER) + " " + text(notice, R.id.FPOWER) + " "
                + text(notice, R.id.WYPOWER) + " " + text(notice, R.id.ZPOWER_JINE) + " " + text(notice, R.id.SHPOWER));

        click(notice, R.id.button_8_chakan);
        jiaofeitupianActivity voucher = next(notice, jiaofeitupianActivity.class);
        ImageView img = (ImageView) voucher.findViewById(R.id.img);
        // A 16-pixel-wide bitmap shows the stored voucher image was decoded.
        assertEquals(16, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
        img.performClick();
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom.isShowing());
        // The dialog's content view holds the ZoomImageView as its first child.
        ZoomImageView view = (ZoomImageView) ((ViewGroup) zoom.findViewById(android.R.id.content)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap; after one second of idling
        // the dialog must be dismissed.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(zoom.isShowing());
        voucher.onBackPressed();
        notice = next(voucher, xitonggonggaoActivity.class);

        click(notice, R.id.button_8_fenhu);
        gonggaoxiangxidbActivity households = next(notice, gonggaoxiangxidbActivity.class);
        assertEquals("M001  3号楼1单元101  120.00度\nM002  3号楼1单元102  80.00度\nM003  5号楼2单元301  60.00度\n", lines(households));
        households.onBackPressed();
        notice = next(households, xitonggonggaoActivity.class);
        click(notice, R.id.button_8_fanhui);
        next(notice, MainActivity.class);
        // With no voucher stored, a newly opened screen shows a BitmapDrawable without a bitmap
        // and empty text.
        sql("UPDATE View_AreaReport SET Voucher = NULL");
        voucher = open(jiaofeitupianActivity.class);
        assertNull(((BitmapDrawable) ((ImageView) voucher.findViewById(R.id.img)).getDrawable()).getBitmap());
        assertEquals("", text(voucher, R.id.tv));
    }
}
