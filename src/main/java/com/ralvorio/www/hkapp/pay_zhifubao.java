/*
 * Runs one Alipay payment and records it. onCreate reads the amount, title, price and the meter
 * and account ids from user_data, and builds an order string. It calls PayTask.payV2 on a worker
 * thread, which posts the result map to mHandler on the UI thread. On status "9000" the handler
 * inserts a MoneyIO row, resets pay_zhifubao to "0" and opens MainActivity; any other status
 * returns to yuechongzhiActivity. Either way the screen finishes, and onDestroy closes the
 * connection if one was opened.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;

public class pay_zhifubao extends Activity {
    /**
     * This is the what code mHandler acts on; messages with any other code are ignored.
     */
    private static final int SDK_PAY_FLAG = 1;

    String pay_zhifubao, wy_name, price, dingdanhao;
    int dianbiao_id, zhuanghu_id;
    Connection conn;
    TextView tv;

    /**
     * Called only after a successful payment. On failure conn stays null and the text goes to tv,
     * and the insert below then fails into its own catch.
     */
    public void ketnoi() {
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getSharedPreferences("user_data", MODE_PRIVATE).getString("db_server", "203.0.113.10:1433") + "/JZQSTATION;tds=8.0;lastupdatecount=true;user=AppWorker;password=YOUR_DB_PASSWORD;");
        } catch (Exception e) {
            tv.setText(e.toString());
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != SDK_PAY_FLAG) {
                return;
            }
            @SuppressWarnings("unchecked")
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            Intent intent = new Intent();
            if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                Toast.makeText(pay_zhifubao.this, "支付成功", 3000).show();
                ketnoi();
                try {
                    //新增上传数据
                    PreparedStatement ins = conn.prepareStatement("INSERT INTO [JZQSTATION].[dbo].[MoneyIO]([MeterID], [AppUserID], [CZ], [price], [zflx], [zfliushui]) VALUES( ?,?, ?,?,?,?) ");
                    ins.setInt(1, dianbiao_id);
                    ins.setInt(2, zhuanghu_id);
                    // A stored amount or price that is not a number makes parseFloat throw, and
                    // the catch below reports that as the database toast.
                    ins.setFloat(3, Float.parseFloat(pay_zhifubao));
                    ins.setFloat(4, Float.parseFloat(price));
                    ins.setInt(5, 98);//缴费类型：支付宝
                    ins.setString(6, payResult.gettrade_no());//流水号
                    ins.executeUpdate();
                    SharedPreferences.Editor editor = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                    // The stored amount is reset only after executeUpdate returns; if the insert
                    // throws, the old value stays.
                    editor.putString("pay_zhifubao", "0");
                    editor.commit();
                } catch (Exception e) {
                    Toast.makeText(pay_zhifubao.this, "数据库异常，请联系服务商", 3000).show();
                    tv.setText(e.toString());
                }
                // After status 9000 the target is MainActivity whether or not the insert
                // succeeded.
                intent.setClass(pay_zhifubao.this, MainActivity.class);
            } else {
                Toast.makeText(pay_zhifubao.this, "支付失败", 3000).show();
                intent.setClass(pay_zhifubao.this, yuechongzhiActivity.class);
            }
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        tv = (TextView) findViewById(R.id.tv);

        SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);
        pay_zhifubao = pref.getString("pay_zhifubao", "");
        wy_name = pref.getString("wy_name", "");
        price = pref.getString("price", "0");
        dianbiao_id = pref.getInt("dianbiao_id", 0);
        zhuanghu_id = pref.getInt("zhuanghu_id", 0);
        setTitle(wy_name);

        //订单：订单号、物业名称、金额
        dingdanhao = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (1000 + new Random().nextInt(9000));
        final String orderInfo = "out_trade_no=" + dingdanhao + "&subject=" + wy_name + "&total_amount=" + pay_zhifubao;
        Log.e("支付宝缴费中途测试", orderInfo);

        //支付宝要求在子线程中调用
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(pay_zhifubao.this);
                // payV2 blocks this worker thread until the Alipay flow returns, and the map it
                // returns goes to mHandler unchanged.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {  //退出界面时关闭数据库连接
        super.onDestroy();
        try {
            if (conn != null) conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
