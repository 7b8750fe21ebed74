/*
 * Robolectric tests for the scan-to-charge screen. They drive saomachongdianActivity through field
 * checks, pile checks and real charge commands, and wait for the back end's reply to show as a
 * toast. They then check the pile, port, price, state and balance saved in preferences. The last
 * test feeds CaptureActivity a blank frame and then a frame carrying a generated QR code, and
 * hands its result back to the charge screen.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralvorio.www.hkapp.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChargeScreensTest extends HostsRunning {

    private saomachongdianActivity chargeAs(String phone) throws Exception {
        login(phone);
        return launch("扫码充电");
    }

    /**
     * Fills in the pile number and amount, presses charge, and returns the toast shown at that
     * moment. answer then waits for a different toast.
     */
    private static String charge(saomachongdianActivity a, String pile, String amount) {
        type(a, R.id.editText_3_chongdianzhuangbianhao, pile);
        type(a, R.id.editText_3_chongdiandata, amount);
        click(a, R.id.button_3_chongdian);
        return toast();
    }

    /** Waits for the back end's answer to reach the screen as a toast other than the one before. */
    private static String answer(String before) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, so it gives up after about five seconds.
        // String.valueOf lets a null toast compare as "null" instead of throwing. Idling the main
        // looper delivers messages posted to it from other threads.
        for (int i = 0; i < 100 && String.valueOf(before).equals(String.valueOf(toast())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return toast();
    }

    @Test
    public void chargeIsSentToTheBackEndAndDeductedWhenStarted() throws Exception {
        saomachongdianActivity charge = chargeAs("13800000001");
        assertEquals("充电成功", answer(charge(charge, "CDZ0001", "10")));
        assertEquals("CDZ0001", prefs().getString("zhuanghu_chongdianzhangbianhao", ""));
        assertEquals(1, prefs().getInt("zhuanghu_chongdianzhangduankou", 0));
        assertEquals("12", prefs().getString("zhuanghu_dianjia", ""));
        assertEquals("2", prefs().getString("zhuanghu_chongdianzhang_zt", ""));
        assertEquals("188.00", prefs().getString("zhuanghu_yue", ""));
        // port 2 (state 7), by amount: the amount itself is charged
        select(charge, R.id.spinner_chongdianzhuangduankou, 1);
        select(charge, R.id.spinner_chongdianleixing, 2);
        assertEquals("元", text(charge, R.id.editText_3_danwei));
        assertEquals("充电成功", answer(charge(charge, "CDZ0001", "20.5")));
        assertEquals(2, prefs().getInt("zhuanghu_chongdianzhangduankou", 0));
        // By amount the deduction is the amount itself: 188.00 minus 20.5 gives 167.50.
        assertEquals("167.50", prefs().getString("zhuanghu_yue", ""));
        charge.onBackPressed();
        next(charge, MainActivity.class);
    }

    @Test
    public void gunNotConnectedIsReported() throws Exception {
        saomachongdianActivity charge = chargeAs("13800000001");
        assertEquals("充电枪未连接", answer(charge(charge, "CDZ0002", "10")));
        assertEquals("1", prefs().getString("zhuanghu_chongdianzhang_zt", ""));
    }

    @Test
    public void chargeIsRefusedBeforeTheBackEnd() throws Exception {
        saomachongdianActivity charge = chargeAs("13800000001");
        charge(charge, "", "10");
        assertEquals("请输入充电桩编号", error(charge, R.id.editText_3_chongdianzhuangbianhao));
        charge(charge, "CDZ0001", "");
        assertEquals("请输入充电数值", error(charge, R.id.editText_3_chongdiandata));
        charge(charge, "CDZ0001", "1.2.3");
        assertEquals("小数点超过一个", error(charge, R.id.editText_3_chongdiandata));
        assertEquals("充电桩状态异常或被占用，请联系管理员", charge(charge, "CDZ0003", "10"));
        assertEquals("充电桩不存在或已停用，请联系管理员", charge(charge, "CDZ9999", "10"));
        assertEquals("账户余额不足", charge(charge, "CDZ0001", "200"));
        // Invalidating every ChannelInfo row turns an otherwise valid pile into the
        // communication-failure toast.
        sql("UPDATE ChannelInfo SET ifvalid = 0");
        assertEquals("后台通讯异常", charge(charge, "CDZ0001", "10"));
        // Type position 1 is neither by energy nor by amount, so the charge is refused with a
        // prompt to choose one.
        select(charge, R.id.spinner_chongdianleixing, 1);
        assertEquals("请选择按电量或按金额充电", charge(charge, "CDZ0001", "10"));
        // None of these refusals may reach a deduction, so the stored balance is still the empty
        // default.
        assertEquals("", prefs().getString("zhuanghu_yue", ""));
    }

    @Test
    public void checkReportsThePile() throws Exception {
        saomachongdianActivity charge = chargeAs("13800000001");
        click(charge, R.id.button_3_jiance);
        assertEquals("请输入充电桩编号", error(charge, R.id.editText_3_chongdianzhuangbianhao));
        String[][] cases = {{"CDZ0001", "充电桩正常，等待充电中"}, {"CDZ0003", "充电桩异常，机器维护中"}, {"CDZ9999", "充电桩不存在或已停用，请联系管理员"}};
        for (String[] c : cases) {
            type(charge, R.id.editText_3_chongdianzhuangbianhao, c[0]);
            click(charge, R.id.button_3_jiance);
            assertEquals(c[1], toast());
        }
    }

    @Test
    public void unknownAccountIsReported() throws Exception {
        // With VIEW_AppUser emptied, the account lookup fails as soon as the screen opens, before
        // any input.
        sql("DELETE FROM VIEW_AppUser");
        chargeAs("13800000001");
        assertEquals("账户异常，请确认已充值", toast());
    }

    @Test
    public void scanPutsThePileNumberIntoTheField() throws Exception {
        saomachongdianActivity charge = chargeAs("13800000001");
        click(charge, R.id.button_3_saoma);
        ShadowActivity.IntentForResult scan = shadowOf(charge).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // width*height*3/2 is the size of one NV21 frame: the Y plane followed by interleaved
        // chroma. Filled with 128 it is a flat gray frame with no code, so the capture screen must
        // keep running.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame.clone());
        assertTrue(!capture.isFinishing());
        BitMatrix qr = new QRCodeWriter().encode("CDZ0002", BarcodeFormat.QR_CODE, size.width, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the Y plane is overwritten, with 0 for set modules and 255 for the rest.
                // The chroma bytes stay 128, and CaptureActivity reads luminance only.
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        // Passing the capture result back through receiveResult lets the charge screen place the
        // decoded text in its pile field.
        shadowOf(charge).receiveResult(scan.intent, Activity.RESULT_OK, result);
        assertEquals("CDZ0002", text(charge, R.id.editText_3_chongdianzhuangbianhao));
    }
}
