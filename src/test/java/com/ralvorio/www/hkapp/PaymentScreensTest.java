/*
 * Tests the recharge screen reached from MainActivity. The tests cover amount validation, which
 * payment methods each property allows, and the Alipay and WeChat paths through to the MoneyIO
 * rows they write. Payment answers are fixed inside the test. PaidPayTask replaces PayTask.payV2
 * only where a test's @Config names it, and the paid WeChat callback is built from an Intent
 * carrying error code 0.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.ralvorio.www.hkapp.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest extends HostsRunning {

    /** Alipay set to paid, for the tests alone. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        /**
         * Replaces payV2 so no real payment runs: status "9000" leads the screen to report
         * success, and trade_no is "ALI" plus the order string's length, which the MoneyIO check
         * matches with ALI\d+.
         */
        @Implementation
        public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", "9000");
            result.put("trade_no", "ALI" + orderInfo.length());
            return result;
        }
    }

    /**
     * Opens the recharge screen from a fresh MainActivity, picks a spinner position, types the
     * amount and presses recharge; the caller checks what follows.
     */
    private yuechongzhiActivity recharge(int method, String amount) {
        MainActivity main = open(MainActivity.class);
        click(main, R.id.channel_type_4);
        yuechongzhiActivity pay = next(main, yuechongzhiActivity.class);
        select(pay, R.id.spinner_chongzhifangshi, method);
        type(pay, R.id.editText_4_chongdiandata, amount);
        click(pay, R.id.button_4_chongzhi);
        return pay;
    }

    /** Waits for the Alipay thread's answer to reach the screen. */
    private static void awaitAnswer(Activity a) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about five seconds), idling the looper each time so
        // an answer posted from the payment thread is handled; it stops as soon as the screen is
        // finishing.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void rechargeShowsTheAccountAndChecksTheAmount() throws Exception {
        login("13800000001");
        // An empty amount leaves an error on the field instead of starting a payment.
        yuechongzhiActivity pay = recharge(0, "");
        assertEquals("13800000001", text(pay, R.id.dianbiaoxuhao_4));
        assertEquals("120.50元", text(pay, R.id.jiaofei_4_jine));
        assertEquals("请输入充值金额", error(pay, R.id.editText_4_chongdiandata));
        // Each malformed amount gets its own error: a leading point, a leading zero, three
        // decimals, and two points.
        String[][] cases = {{".5", "小数点不能在首位"}, {"05", "金额格式输入错误"}, {"1.234", "小数点后保留两位"}, {"1.2.3", "小数点超过一个"}};
        for (String[] c : cases) {
            type(pay, R.id.editText_4_chongdiandata, c[0]);
            click(pay, R.id.button_4_chongzhi);
            assertEquals(c[0], c[1], error(pay, R.id.editText_4_chongdiandata));
        }
        // 10000 is refused with a toast and starts no screen.
        type(pay, R.id.editText_4_chongdiandata, "10000");
        click(pay, R.id.button_4_chongzhi);
        assertEquals("金额过大，超过10000元", toast());
        assertNull(shadowOf(pay).getNextStartedActivity());
        click(pay, R.id.button_4_fanhui);
        next(pay, MainActivity.class);
    }

    @Test
    public void methodsAreGatedByTheProperty() throws Exception {
        login("13800000001"); // property 1: Alipay only
        assertEquals("本物业尚未开通微信支付，请选择其他支付方式或联系物业", refusal(1));
        assertEquals("本物业尚未开通银联支付，请选择其他支付方式或联系物业", refusal(2));
        // With property 3 and WYF_QF at 0, the refusal concerns the unpaid fee rather than the
        // method; with WYF_QF at 1, the same property later reaches pay_zhifubao.
        prefs().edit().putInt("WY_ID", 3).putInt("WYF_QF", 0).commit();
        assertEquals("请您先缴纳物业费后支付，给您带来不便，敬请谅解！", refusal(0));
        // Property 2 refuses Alipay.
        prefs().edit().putInt("WY_ID", 2).commit();
        assertEquals("本物业尚未开通支付宝支付，请选择其他支付方式或联系物业", refusal(0));
        // Property 0 lets position 2 through to pay_weixin, which goes straight on to
        // WXPayEntryActivity.
        prefs().edit().putInt("WY_ID", 0).commit();
        next(next(recharge(2, "12.5"), pay_weixin.class), WXPayEntryActivity.class);
        prefs().edit().putInt("WY_ID", 3).putInt("WYF_QF", 1).commit();
        next(recharge(0, "12.5"), pay_zhifubao.class);
    }

    /**
     * Presses recharge with 12.5, asserts no screen opened, and returns the toast that explains
     * the refusal.
     */
    private String refusal(int method) {
        yuechongzhiActivity pay = recharge(method, "12.5");
        assertNull(shadowOf(pay).getNextStartedActivity());
        return toast();
    }

    @Test
    public void alipayUnpaidReturnsToRecharge() throws Exception {
        login("13800000001");
        pay_zhifubao alipay = next(recharge(0, "12.5"), pay_zhifubao.class);
        awaitAnswer(alipay);
        // Without PaidPayTask the answer is not a paid status, so the screen reports failure, goes
        // back to recharge and writes no MoneyIO row.
        assertEquals("支付失败", toast());
        next(alipay, yuechongzhiActivity.class);
        assertEquals("", query("SELECT * FROM MoneyIO"));
    }

    @Test
    @Config(shadows = PaidPayTask.class)
    public void alipayPaidIsRecorded() throws Exception {
        login("13800000001");
        pay_zhifubao alipay = next(recharge(0, "12.5"), pay_zhifubao.class);
        // The property name is copied to wy_name when the Alipay screen opens.
        assertEquals("示例物业", prefs().getString("wy_name", ""));
        awaitAnswer(alipay);
        assertEquals("支付成功", toast());
        next(alipay, MainActivity.class);
        // The row records meter 0, user 1, 12.5 charged, price 0.0, type 98, and the ALI trade
        // number from the shadow.
        assertTrue(query("SELECT MeterID, AppUserID, CZ, price, zflx, zfliushui FROM MoneyIO").matches("0,1,12.5,0.0,98,ALI\\d+;"));
    }

    @Test
    public void wechatUnpaidRecordsNothing() throws Exception {
        login("13900000002");
        pay_weixin weixin = next(recharge(1, "12.5"), pay_weixin.class);
        // The amount is kept both as entered and in hundredths, 12.5 × 100 = 1250, and an order
        // number is stored for the callback.
        assertEquals("12.5", prefs().getString("pay_weixin", ""));
        assertEquals("1250", prefs().getString("pay_weixin_fen", ""));
        assertFalse(prefs().getString("weixin_dingdanhao", "").isEmpty());
        WXPayEntryActivity callback = next(weixin, WXPayEntryActivity.class);
        // Without an error code, the callback screen stays open and records nothing.
        assertFalse(callback.isFinishing());
        assertEquals("", query("SELECT * FROM MoneyIO"));
    }

    @Test
    public void wechatPaidIsRecordedAndReturnsToMain() throws Exception {
        login("13900000002");
        next(recharge(1, "12.5"), pay_weixin.class);
        String order = prefs().getString("weixin_dingdanhao", "");
        Intent paid = new Intent().putExtra(WXAPIFactory.EXTRA_ERRCODE, 0); // WeChat's answer set to paid, for the test alone
        // Built directly from the answer Intent, as the payment app would deliver it, instead of
        // through next().
        WXPayEntryActivity callback = org.robolectric.Robolectric.buildActivity(WXPayEntryActivity.class, paid).setup().get();
        next(callback, MainActivity.class);
        // The paid answer records type 99 with the stored order number, and both stored amounts
        // are reset to "0".
        assertEquals("0,2,12.5,0.0,99," + order + ";", query("SELECT MeterID, AppUserID, CZ, price, zflx, zfliushui FROM MoneyIO"));
        assertEquals("0", prefs().getString("pay_weixin", ""));
        assertEquals("0", prefs().getString("pay_weixin_fen", ""));
    }
}
