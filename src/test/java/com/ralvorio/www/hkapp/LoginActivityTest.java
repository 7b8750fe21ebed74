package com.ralvorio.www.hkapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends HostsRunning {

    @Test
    public void knownPhoneLogsInAndOpensMain() throws Exception {
        login("13800000001");
        assertEquals(1, prefs().getInt("zhuanghu_id", 0));
        assertEquals("120.50", prefs().getString("DF_SHENYU", ""));
        assertEquals("20.00", prefs().getString("DF_JINGGAO", ""));
        assertEquals("示例物业", prefs().getString("WY_NAME", ""));
        assertEquals(1, prefs().getInt("WY_ID", -1));
        assertEquals(1, prefs().getInt("XQ_ID", -1));
        assertEquals(1, prefs().getInt("WYF_QF", -1));
        assertEquals(1, prefs().getInt("BanBen_YunXu", 0));
        assertEquals(3, prefs().getInt("DB_MAX", 0));
    }
}
