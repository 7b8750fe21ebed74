/*
 * Shows a recharge screen where the user types an amount, picks a payment method from a spinner
 * and is sent on to a payment screen. onCreate reads account values from the "user_data"
 * preferences, fills the balance views and wires the back button, the recharge button and the
 * spinner. The spinner listener keeps str2 current for the recharge handler. On recharge, checknum
 * validates the typed amount and records its verdict in chongdiandata_jianyan, then WY_ID and
 * WYF_QF decide which payment screen may open. The amount and related values are written back to
 * "user_data" and this activity finishes.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class yuechongzhiActivity extends Activity {
    TextView tv;
    Spinner chongzhifangshi;
    /**
     * Label of the spinner's current selection, compared by exact text against the three payment
     * method names in the recharge handler.
     */
    String str2;
    String wy_name;
    Button button_4_next, button_4_fanhui, button_4_chongzhi, button_4_chongzhics;
    /**
     * WY_ID and WYF_QF come from preferences in onCreate and gate the payment methods. dianbiao_id
     * is only set when a meter row is read, otherwise it stays 0 when stored for WeChat or
     * UnionPay.
     */
    int zhuanghu_id, WY_ID, dianbiao_id, WYF_QF;

    //views
    TextView dianbiaodizhi_4 = null, dianbiaoxuhao_4 = null, dianbiaoweizhi_4 = null, jiaofei_4_jine = null, jiaofei_4_dd = null, jiaofei_4_price = null;
    EditText editText_4_chongdiandata = null;
    /**
     * result4 holds the amount times 100 as a whole-number string, stored as "pay_weixin_fen".
     */
    String result1, result101, chongdiandata, result4, price, str_year, str_month, str_day, zhuanghu_iphone, goudianE;
    float strState4;
    int DB_MAX;
    int DB_XUHAO;
    //check number data
    int chongdiandata_jianyan = 0;

    //DB
    Connection conn;

    /**
     * Opens the shared JDBC connection used by the meter query in onCreate; conn stays null if
     * this fails.
     */
    public void ketnoi() {
        try {
            // JDBC runs on the calling UI thread here, so StrictMode is relaxed first; otherwise
            // Android throws NetworkOnMainThreadException on the socket call.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            // The server host and port come from the "db_server" preference, falling back to a
            // built-in default when absent.
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getSharedPreferences("user_data", MODE_PRIVATE).getString("db_server", "203.0.113.10:1433") + "/WUHAN;tds=8.0;" + "lastupdatecount=true;user=db_user;password=YOUR_DB_PASSWORD;");
        } catch (Exception e) {
            // Any driver or connection error is shown as text in tv rather than rethrown.
            tv.setText(e.toString());
        }
    }

    //check pay number
    public void checknum(String num) {
        // Assumes num is non-empty; the caller checks with TextUtils.isEmpty before calling, since
        // substring(0, 1) would throw on "".
        String first = num.substring(0, 1);
        String second = null;
        if (num.length() > 1) {
            second = num.substring(1, 2);
        }

        if (first.equals(".")) {
            editText_4_chongdiandata.setText("");
            editText_4_chongdiandata.setError("小数点不能在首位");
            editText_4_chongdiandata.requestFocus();
            chongdiandata_jianyan = 1;
        } else if ("0".equals(first) && !".".equals(second)) {
            editText_4_chongdiandata.setText("");
            editText_4_chongdiandata.setError("金额格式输入错误");
            editText_4_chongdiandata.requestFocus();
            chongdiandata_jianyan = 1;
        } else {
            int DIANSHU = 0;
            // Counts decimal points one character at a time; the count decides between the
            // one-point, many-point and integer cases below.
            for (int i = 0; i < num.length(); i++) {
                if (num.substring(i, i + 1).equals(".")) {
                    DIANSHU = DIANSHU + 1;
                }
            }
            if (DIANSHU == 1) {
                int x = num.indexOf(".");

                // If the point is the last character, e.g. "12.", the else branch accepts it as
                // is.
                if (x < num.length() - 1) {
                    // Digits after the point are length - 1 - x: "12.345" gives 6 - 1 - 2 = 3 and
                    // is rejected, "12.34" gives 2 and passes.
                    if ((num.length() - 1 - x) >= 3) {
                        editText_4_chongdiandata.setText("");
                        editText_4_chongdiandata.setError("小数点后保留两位");
                        editText_4_chongdiandata.requestFocus();
                        chongdiandata_jianyan = 1;
                    } else {
                        editText_4_chongdiandata.setText(num);
                        chongdiandata_jianyan = 2;
                    }
                } else {
                    editText_4_chongdiandata.setText(num);
                    chongdiandata_jianyan = 2;
                }

            } else if (DIANSHU >= 2) {
                editText_4_chongdiandata.setText("");
                editText_4_chongdiandata.setError("小数点超过一个");
                editText_4_chongdiandata.requestFocus();
                chongdiandata_jianyan = 1;
            } else {
                editText_4_chongdiandata.setText(num);
                chongdiandata_jianyan = 2;
            }
        }

    }

    //create view
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.yuechongzhi);
        tv = (TextView) findViewById(R.id.tv);
        Log.e("yuechongzhi20181107", "缴费1");
        //findviews
        editText_4_chongdiandata = (EditText) findViewById(R.id.editText_4_chongdiandata);
        dianbiaoxuhao_4 = (TextView) findViewById(R.id.dianbiaoxuhao_4);
        jiaofei_4_jine = (TextView) findViewById(R.id.jiaofei_4_jine);
        Log.e("20181107", "缴费2");

        //get data
        SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);
        // Stored balance text shown in jiaofei_4_jine when the meter query branch is skipped;
        // empty if never saved.
        String DF_SHENYU = pref.getString("DF_SHENYU", "");
        WY_ID = pref.getInt("WY_ID", 0);
        WYF_QF = pref.getInt("WYF_QF", 0);
        DB_XUHAO = 1;
        zhuanghu_iphone = pref.getString("zhuanghu_iphone", "");
        Log.e("20181107", "缴费2.1");
        result1 = pref.getString("1", "");
        result101 = pref.getString("10001", "");
        Log.e("20170919", "缴费3+" + result1);
        Log.e("20170919", "缴费4+" + result101);
        DB_MAX = pref.getInt("DB_MAX", 0);
        String WY_NAME = pref.getString("WY_NAME", "");
        wy_name = pref.getString("WY_NAME", "");
        setTitle(WY_NAME);
        zhuanghu_id = pref.getInt("zhuanghu_id", 0);

        Log.e("20180707", "缴费5+" + zhuanghu_id);
        //goudian data
        DB_MAX = 0;
        if (DB_MAX > 0) {
            dianbiaoxuhao_4.setText(zhuanghu_iphone);
            //连接数据库
            ketnoi();
            try {
                Log.e("20171219", "缴费6");
                // Looks up a meter by name using the preference value stored under key "1".
                PreparedStatement comm = conn.prepareStatement("SELECT  [ID],[beforePower],[dsPower],[goudianE],[price] FROM [JZQSTATION].[dbo].Meter WHERE MeterName  = ? ");
                comm.setString(1, result1);

                Log.e("20171219", "缴费7");
                ResultSet rs = comm.executeQuery();
                if (rs.next()) {
                    Log.e("20171219", "缴费8");
                    dianbiao_id = rs.getInt("ID");
                    float strState2 = rs.getFloat("beforePower");
                    String result2 = String.format("%.2f", strState2);
                    Log.e("20171219", "缴费9+" + result2);
                    float strState3 = rs.getFloat("price");
                    String result3 = String.format("%.2f", strState3);
                    price = result3;
                    strState4 = strState3 * strState2;
                    float strState5 = rs.getFloat("goudianE");
                    String result5 = String.format("%.2f", strState5);
                    goudianE = result5;
                    Log.e("20171219", "缴费10+" + result3);

                    jiaofei_4_dd.setText(result2 + "度");
                    jiaofei_4_price.setText(result3 + "元");
                    // goudianE is formatted to two decimals; a positive value displays as "0元" in
                    // a dark colour.
                    if (strState5 > 0) {
                        result5 = "0";
                        jiaofei_4_jine.setText(result5 + "元");
                        jiaofei_4_jine.setTextColor(0xff112222);
                        Log.e("20171219", "缴费10.1+");
                    } else {
                        // For a negative value the first character, the minus sign, is dropped, so
                        // "-3.50" is shown as "3.50元" in blue.
                        String goudianE_cut = result5.substring(1);
                        jiaofei_4_jine.setText(goudianE_cut + "元");
                        jiaofei_4_jine.setTextColor(0xff6699ff);
                        Log.e("20171219", "缴费10.2+");
                    }
                    Log.e("20171219", "缴费11+" + result4);
                    //数据库中无当前地址的数据
                } else {
                    Toast.makeText(yuechongzhiActivity.this, "电表不存在", 3000).show();

                }
            } catch (SQLException e) {
                Toast.makeText(yuechongzhiActivity.this, "数据库异常，请联系服务商", 3000).show();
                tv.setText(e.toString());
            }
        } else {
            Log.e("20180707", "缴费13");
            // Both branches show the stored phone number in the same view.
            dianbiaoxuhao_4.setText(zhuanghu_iphone);

            jiaofei_4_jine.setText(DF_SHENYU + "元");
        }

        //back button
        button_4_fanhui = (Button) findViewById(R.id.button_4_fanhui);
        // Back navigation starts MainActivity and finishes this screen, the same as onBackPressed.
        button_4_fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.e("切换到注册界面", "正常");
                Intent intent = new Intent();
                intent.setClass(yuechongzhiActivity.this, MainActivity.class);
                startActivity(intent);
                yuechongzhiActivity.this.finish();
            }
        });

        //chongzhi button
        button_4_chongzhi = (Button) findViewById(R.id.button_4_chongzhi);
        button_4_chongzhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // DB_MAX is set to 1 on every click, so the validation below always runs
                // regardless of the value read in onCreate.
                DB_MAX = 1;
                if (DB_MAX > 0) {
                    Log.d("2018中途测试1", "正常");
                    // An empty field is reported on the field itself and checknum is not called,
                    // which keeps its non-empty precondition.
                    if (TextUtils.isEmpty(editText_4_chongdiandata.getText().toString())) {
                        Log.d("2018中途测试", "1.1");
                        editText_4_chongdiandata.setError("请输入充值金额");
                        editText_4_chongdiandata.requestFocus();
                        Log.d("2018中途测试", "1.2");
                    } else {
                        Log.d("2018中途测试", "1.3");
                        chongdiandata = editText_4_chongdiandata.getText().toString();
                        checknum(chongdiandata);
                        // Only a value checknum accepted reaches parseFloat, so the text has at
                        // most one point and two decimals and parses as a number.
                        if (chongdiandata_jianyan == 2) {
                            float result3 = Float.parseFloat(chongdiandata);
                            // Amounts of 10000 or more are refused with a toast; anything smaller
                            // continues to the payment method checks.
                            if (result3 < 10000) {
                                Log.d("中途测试", "2.1");
                                // The three method checks are separate ifs, not else-ifs; each
                                // compares str2 with a different label, so at most one matches per
                                // click.
                                if (str2.equals("支付宝支付")) {
                                    // Property 1 may use Alipay unconditionally; properties 3, 7,
                                    // 8, 9 and 17 need WYF_QF above zero; every other WY_ID gets a
                                    // refusal toast.
                                    if (WY_ID == 1) {
                                        // commit writes synchronously, so the values are saved
                                        // before the payment activity is started.
                                        SharedPreferences.Editor editor = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                                        editor.putString("pay_zhifubao", chongdiandata);
                                        editor.putString("wy_name", wy_name);
                                        editor.putString("price", price);
                                        editor.commit();
                                        Log.e("2018062", "缴费120+" + chongdiandata);
                                        Log.e("2018062", "缴费121+" + wy_name);
                                        Intent intent = new Intent();
                                        intent.setClass(yuechongzhiActivity.this, pay_zhifubao.class);
                                        startActivity(intent);
                                        yuechongzhiActivity.this.finish();
                                    } else if (WY_ID == 3 || WY_ID == 7 || WY_ID == 8 || WY_ID == 9 || WY_ID == 17) {
                                        // only allowed once the property fee has been paid
                                        if (WYF_QF > 0) {
                                            SharedPreferences.Editor editor = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                                            editor.putString("pay_zhifubao", chongdiandata);
                                            editor.putString("wy_name", wy_name);
                                            editor.putString("price", price);
                                            editor.commit();
                                            Log.e("2018062", "缴费120+" + chongdiandata);
                                            Log.e("2018062", "缴费121+" + wy_name);
                                            Intent intent = new Intent();
                                            intent.setClass(yuechongzhiActivity.this, pay_zhifubao.class);
                                            startActivity(intent);
                                            yuechongzhiActivity.this.finish();
                                        } else {
                                            Toast.makeText(yuechongzhiActivity.this, "请您先缴纳物业费后支付，给您带来不便，敬请谅解！", 5000).show();
                                        }
                                    } else {
                                        Toast.makeText(yuechongzhiActivity.this, "本物业尚未开通支付宝支付，请选择其他支付方式或联系物业", 5000).show();
                                    }
                                }
                                Log.e("中途测试", "2.2");
                                // WeChat payment is offered only when WY_ID is 0; any other
                                // property gets a refusal toast.
                                if (str2.equals("微信支付")) {
                                    //微信支付
                                    if (WY_ID == 0) {
                                        // Converts the amount to the smallest unit: 12.5 becomes
                                        // 1250.0, which "%.0f" formats as "1250".
                                        result3 = 100 * result3;
                                        result4 = String.format("%.0f", result3);
                                        result4 = result4.replace(".", "");
                                        // The replace of "." does nothing after "%.0f", and
                                        // stripping leading zeros leaves "1250" unchanged; for a
                                        // zero amount it would leave an empty string.
                                        result4 = result4.replaceAll("^(0+)", "");
                                        Toast.makeText(yuechongzhiActivity.this, chongdiandata, 3000).show();
                                        SharedPreferences.Editor editor = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                                        editor.putString("pay_weixin", chongdiandata);
                                        editor.putString("pay_weixin_fen", result4);
                                        editor.putString("price", price);
                                        editor.putString("wy_name", wy_name);
                                        editor.putInt("dianbiao_id", dianbiao_id);
                                        editor.commit();
                                        Log.e("2018062", "缴费130+" + chongdiandata);
                                        Log.e("2018062", "缴费131+" + result4);

                                        Intent intent = new Intent();
                                        intent.setClass(yuechongzhiActivity.this, pay_weixin.class);
                                        startActivity(intent);
                                        yuechongzhiActivity.this.finish();
                                    } else {
                                        Toast.makeText(yuechongzhiActivity.this, "本物业尚未开通微信支付，请选择其他支付方式或联系物业", 5000).show();
                                    }
                                }
                                //银联支付
                                if (str2.equals("银联支付")) {
                                    // UnionPay follows the same rule and steps as WeChat: only
                                    // WY_ID 0, the same conversion to a whole-number string.
                                    if (WY_ID == 0) {
                                        result3 = 100 * result3;
                                        result4 = String.format("%.0f", result3);
                                        result4 = result4.replace(".", "");
                                        result4 = result4.replaceAll("^(0+)", "");
                                        Toast.makeText(yuechongzhiActivity.this, chongdiandata, 3000).show();
                                        // Writes the same "pay_weixin" keys as the WeChat branch,
                                        // so the next screen cannot tell the two methods apart
                                        // from these values.
                                        SharedPreferences.Editor editor = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                                        editor.putString("pay_weixin", chongdiandata);
                                        editor.putString("pay_weixin_fen", result4);
                                        editor.putString("price", price);
                                        editor.putString("wy_name", wy_name);
                                        editor.putInt("dianbiao_id", dianbiao_id);
                                        editor.commit();
                                        Log.e("2018062", "缴费140+" + chongdiandata);
                                        Log.e("2018062", "缴费141+" + result4);

                                        Intent intent = new Intent();
                                        // UnionPay also opens pay_weixin, not a separate screen.
                                        intent.setClass(yuechongzhiActivity.this, pay_weixin.class);
                                        startActivity(intent);
                                        yuechongzhiActivity.this.finish();
                                    } else {
                                        Toast.makeText(yuechongzhiActivity.this, "本物业尚未开通银联支付，请选择其他支付方式或联系物业", 5000).show();
                                    }
                                }
                                Log.e("中途测试", "2.4");
                            } else {
                                Toast.makeText(yuechongzhiActivity.this, "金额过大，超过10000元", 3000).show();
                            }
                        }
                    }
                }
            }
        });

        //chongzhifangshi spinner
        chongzhifangshi = (Spinner) findViewById(R.id.spinner_chongzhifangshi);
        // Reads the initial selection at once so str2 is set before any click, because
        // onItemSelected may not have fired yet.
        str2 = (String) chongzhifangshi.getSelectedItem();
        chongzhifangshi.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // Refreshes str2 on each selection and confirms the choice with a toast for each
                // of the three known labels.
                str2 = (String) chongzhifangshi.getSelectedItem();
                if (str2.equals("支付宝支付")) {
                    Toast.makeText(yuechongzhiActivity.this, "您选择的是支付宝支付", 3000).show();
                }
                if (str2.equals("微信支付")) {
                    Toast.makeText(yuechongzhiActivity.this, "您选择的是微信支付", 3000).show();
                }
                if (str2.equals("银联支付")) {
                    Toast.makeText(yuechongzhiActivity.this, "您选择的是银联支付", 3000).show();
                }
            }

            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });

    }

    @Override
    public void onBackPressed() {
        Log.e("切换到注册界面", "正常");
        Intent intent = new Intent();
        intent.setClass(yuechongzhiActivity.this, MainActivity.class);
        startActivity(intent);
        yuechongzhiActivity.this.finish();
    }

}
