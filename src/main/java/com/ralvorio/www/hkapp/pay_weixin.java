/*
 * Starts a WeChat payment and then closes at once. It builds an order number from the current time
 * to the second plus a random suffix and stores it in user_data under weixin_dingdanhao. It then
 * sends a PayReq through the WeChat SDK, with the amount from pay_weixin_fen and the title from
 * wy_name. The screen finishes right after sendReq, so nothing here waits for the payment's
 * outcome.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class pay_weixin extends Activity {
    //与 WXPayEntryActivity 相同的 APP_ID
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);

        SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);
        String pay_weixin_fen = pref.getString("pay_weixin_fen", "");
        String wy_name = pref.getString("wy_name", "");
        setTitle(wy_name);

        //订单号，回调时由 WXPayEntryActivity 记录
        String weixin_dingdanhao = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (1000 + new Random().nextInt(9000));
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("weixin_dingdanhao", weixin_dingdanhao);
        // commit writes synchronously, so the stored number is in place before the payment request
        // is sent.
        editor.commit();
        Log.e("微信缴费中途测试", weixin_dingdanhao + "+" + pay_weixin_fen);

        IWXAPI api = WXAPIFactory.createWXAPI(this, APP_ID);
        api.registerApp(APP_ID);
        PayReq req = new PayReq();
        req.appId = APP_ID;
        req.prepayId = weixin_dingdanhao;
        req.nonceStr = Integer.toHexString(new Random().nextInt());
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        req.packageValue = "Sign=WXPay";
        req.extData = "body=" + wy_name + "&total_fee=" + pay_weixin_fen;
        api.sendReq(req);
        finish();
    }
}
