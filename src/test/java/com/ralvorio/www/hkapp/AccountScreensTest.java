/*
 * Robolectric tests for the account side of the app. After logging in with a known phone number,
 * they check the meter data saved in preferences, where the main screen's five buttons lead, and
 * how the wallet cycles through meters. They also check the register and reset-password flows of
 * zhuceActivity against the database. Validation failures are read as field errors or toasts, and
 * database effects are read back through queries whose results end in a semicolon.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends HostsRunning {

    @Test
    public void mainLoadsTheMetersAndItsButtonsOpenTheScreens() throws Exception {
        login("13800000001");
        // The keys follow one pattern: a meter's name is stored under its index and its position
        // under 10000 plus the index, so meter 3 uses "3" and "10003".
        assertEquals(3, prefs().getInt("DB_MAX", 0));
        assertEquals("M001", prefs().getString("1", ""));
        assertEquals("3号楼1单元101", prefs().getString("10001", ""));
        assertEquals("M003", prefs().getString("3", ""));
        assertEquals("5号楼2单元301", prefs().getString("10003", ""));
        int[] buttons = {R.id.channel_type_1, R.id.channel_type_2, R.id.channel_type_3, R.id.channel_type_4, R.id.channel_type_5};
        Class<?>[] screens = {wodeqianbaoActivity.class, xitonggonggaoActivity.class, chongdianxingxiActivity.class,
                yuechongzhiActivity.class, lishixingxiActivity.class};
        // A fresh MainActivity is opened each round because the click moves on to another screen.
        // Button i must start screens[i] and nothing else.
        for (int i = 0; i < buttons.length; i++) {
            MainActivity main = open(MainActivity.class);
            assertEquals("示例物业", main.getTitle().toString());
            click(main, buttons[i]);
            next(main, screens[i].asSubclass(Activity.class));
        }
    }

    @Test
    public void walletStepsThroughTheMetersAndWraps() throws Exception {
        login("13800000001");
        wodeqianbaoActivity wallet = open(wodeqianbaoActivity.class);
        assertEquals("13800000001", text(wallet, R.id.zhuanghu_1_iphone));
        assertEquals("3", text(wallet, R.id.dianbiaozongshu_1));
        // The shown text joins index, name and position with spaces. Three clicks from meter 1
        // pass meters 2 and 3 and wrap back to 1, because there are three meters.
        assertEquals("1 M001 3号楼1单元101", meter(wallet));
        click(wallet, R.id.button_1_chaxun);
        assertEquals("2 M002 3号楼1单元102", meter(wallet));
        click(wallet, R.id.button_1_chaxun);
        click(wallet, R.id.button_1_chaxun);
        assertEquals("1 M001 3号楼1单元101", meter(wallet));
        click(wallet, R.id.button_1_fanhui);
        next(wallet, MainActivity.class);
        wallet = open(wodeqianbaoActivity.class);
        wallet.onBackPressed();
        next(wallet, MainActivity.class);
    }

    private static String meter(Activity a) {
        return text(a, R.id.dianbiaoxuhao_1) + " " + text(a, R.id.dianbiaobianhao_1) + " " + text(a, R.id.dianbiaodizhi);
    }

    private zhuceActivity fill(String phone, String pass, String pass1, String code) throws Exception {
        zhuceActivity zhuce = launch("注册");
        type(zhuce, R.id.zhucename, phone);
        type(zhuce, R.id.zhucePassword, pass);
        type(zhuce, R.id.zhucePassword1, pass1);
        type(zhuce, R.id.edtzhucema, code);
        return zhuce;
    }

    @Test
    public void registerInsertsANewPhoneAndRefusesATakenOne() throws Exception {
        zhuceActivity zhuce = fill("13700000003", "pw1", "pw1", "hk20dsd");
        click(zhuce, R.id.xingyonghuzhuce);
        assertEquals("注册成功", toast());
        assertEquals("pw1;", query("SELECT UserPass FROM AppUser WHERE PhoneNum = '13700000003'"));
        // A second click with the same phone must be refused, and the count query proves that no
        // duplicate row was added.
        click(zhuce, R.id.xingyonghuzhuce);
        assertEquals("该手机号已注册", toast());
        assertEquals("1;", query("SELECT COUNT(*) FROM AppUser WHERE PhoneNum = '13700000003'"));
        zhuce.onBackPressed();
        next(zhuce, LoginActivity.class);
    }

    @Test
    public void registerChecksTheFieldsInOrder() throws Exception {
        // Each case has exactly one bad field, and the expected message must appear as the error
        // on that field. An empty phone reports length, while eleven characters that start with 2
        // or hold a letter report format.
        Object[][] cases = {
                {fill("", "pw", "pw", "hk20dsd"), R.id.zhucename, "手机号码长度不正确"},
                {fill("13700000003", "", "pw", "hk20dsd"), R.id.zhucePassword, "请输入密码"},
                {fill("13700000003", "pw", "", "hk20dsd"), R.id.zhucePassword1, "请再次输入密码"},
                {fill("13700000003", "pw", "pw", ""), R.id.edtzhucema, "请输入验证码"},
                {fill("23700000003", "pw", "pw", "hk20dsd"), R.id.zhucename, "手机号码格式不正确"},
                {fill("1370000000x", "pw", "pw", "hk20dsd"), R.id.zhucename, "手机号码格式不正确"}};
        for (Object[] c : cases) {
            zhuceActivity zhuce = (zhuceActivity) c[0];
            click(zhuce, R.id.xingyonghuzhuce);
            assertEquals(c[2], error(zhuce, (Integer) c[1]));
        }
        // Mismatched passwords and a wrong code are reported by toast instead of a field error,
        // and none of these attempts may add a row.
        click(fill("13700000003", "pw", "pw2", "hk20dsd"), R.id.xingyonghuzhuce);
        assertEquals("密码不一致", toast());
        click(fill("13700000003", "pw", "pw", "wrong"), R.id.xingyonghuzhuce);
        assertEquals("验证码错误", toast());
        assertEquals("0;", query("SELECT COUNT(*) FROM AppUser WHERE PhoneNum = '13700000003'"));
    }

    @Test
    public void resetPasswordUpdatesOnlyARegisteredPhone() throws Exception {
        // The code is checked before the password is touched: with a wrong code the stored
        // password stays 123456.
        click(fill("13800000001", "newpw", "newpw", "wrong"), R.id.mimazhuce);
        assertEquals("验证码错误", toast());
        assertEquals("123456;", query("SELECT UserPass FROM AppUser WHERE PhoneNum = '13800000001'"));
        zhuceActivity zhuce = fill("13800000001", "newpw", "newpw", "hk20dsd");
        click(zhuce, R.id.mimazhuce);
        assertEquals("密码更新成功", toast());
        assertEquals("newpw;", query("SELECT UserPass FROM AppUser WHERE PhoneNum = '13800000001'"));
        zhuce = fill("13700000003", "newpw", "newpw", "hk20dsd");
        click(zhuce, R.id.mimazhuce);
        assertEquals("该手机号未注册", toast());
        assertEquals("0;", query("SELECT COUNT(*) FROM AppUser WHERE PhoneNum = '13700000003'"));
        // A refused reset must stay on the screen instead of starting another activity.
        assertNull(shadowOf(zhuce).getNextStartedActivity());
    }
}
