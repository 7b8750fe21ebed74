/*
 * Shows the current calendar month's electricity usage and cost for one meter, split over the four
 * J, F, P and G periods, plus totals. onCreate reads a meter index from the "user_data"
 * preferences and uses it as a key to get the meter name. It opens a jTDS SQL Server connection
 * with ketnoi on the calling thread, then queries View_MeterSettlement for that name, year and
 * month. It fills the TextViews from the first matching row. Any connection or query error is
 * written into tv. The connection lives in conn until onDestroy closes it.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

public class ruanjianshezhiActivity extends Activity {

    /**
     * Each period has a usage view and a price view; for example, tv_jian_dianliang shows EndJ
     * minus BegJ and tv_jian_dianjia shows PriceJ.
     */
    TextView tv_jian_dianliang = null;
    TextView tv_jian_dianjia = null;
    TextView tv_fen_dianliang= null;
    TextView tv_fen_dianjia= null;
    TextView tv_ping_dianliang= null;
    TextView tv_ping_dianjia= null;
    TextView tv_gu_dianliang= null;
    TextView tv_gu_dianjia= null;
    TextView tv_zong_dianliang= null;
    TextView tv_zong_dianfei= null;

    /**
     * Set by ketnoi and stays null if connecting fails; closed in onDestroy.
     */
    Connection conn;
    TextView tv;
    /**
     * tv must already be assigned before this runs, because the catch writes the error into it;
     * onCreate assigns tv before calling this.
     */
    public void ketnoi(){  //数据库连接
        try {
            // Allowing everything on the current thread lets the blocking network connect run from
            // onCreate; without it, Android's StrictMode rejects network access on the main
            // thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Loading the jTDS class registers its driver with DriverManager, so the jdbc:jtds URL
            // below can be resolved.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getSharedPreferences("user_data", MODE_PRIVATE).getString("db_server", "203.0.113.10:1433") + "/WUHAN;tds=8.0;lastupdatecount=true;user=db_user;password=YOUR_PASSWORD;");
        } catch (Exception e){
            tv.setText(e.toString());
        }
    }


    Button button_6_fanhui;
    Button button_6_gengxing;
    Button button_6_jiancha;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ruanjianshezhi);
        tv = (TextView) findViewById(R.id.tv);
        tv_jian_dianliang = (TextView) findViewById(R.id.tv_jian_dianliang);
        tv_jian_dianjia = (TextView) findViewById(R.id.tv_jian_dianjia);
        tv_fen_dianliang = (TextView) findViewById(R.id.tv_fen_dianliang);
        tv_fen_dianjia = (TextView) findViewById(R.id.tv_fen_dianjia);
        tv_ping_dianliang = (TextView) findViewById(R.id.tv_ping_dianliang);
        tv_ping_dianjia = (TextView) findViewById(R.id.tv_ping_dianjia);
        tv_gu_dianliang = (TextView) findViewById(R.id.tv_gu_dianliang);
        tv_gu_dianjia = (TextView) findViewById(R.id.tv_gu_dianjia);
        tv_zong_dianliang = (TextView) findViewById(R.id.tv_zong_dianliang);
        tv_zong_dianfei = (TextView) findViewById(R.id.tv_zong_dianfei);

        Log.e("20181106   本月分时电量","正常1");

        SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);
        // The index defaults to 0, and its decimal string is the preference key holding the meter
        // name; for example, index 3 reads key "3". A missing key gives an empty name, which is
        // still passed to the query.
        int DB_XUHAO = pref.getInt("XUHAO_CHAXUN", 0);
        String dianbiaoxuhao = String.valueOf(DB_XUHAO);
        String result1 = pref.getString(dianbiaoxuhao, "");
        String WY_NAME = pref.getString("WY_NAME", "");
        setTitle(WY_NAME);

        /****************************************************************************/
        /*查询系统当前日期*/
        /****************************************************************************/
        int sys_year;
        int sys_month;
        Calendar calendar = Calendar.getInstance();
        sys_year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives 1–12 for the CountMonth parameter; for
        // example, November is 10 + 1 = 11.
        sys_month = calendar.get(Calendar.MONTH) + 1;//返回月份

        String str_year = Integer.toString(sys_year);
        String str_month = Integer.toString(sys_month);



        Log.e("20181106   本月分时电量","正常2+" + dianbiaoxuhao );

        // Must run before the query. If it fails, conn stays null, prepareStatement throws, and
        // the catch below shows that error in tv.
        ketnoi();

        Log.e("20181106   本月分时电量","正常3+" + str_year + str_month);
        try {
            // The three placeholders are bound in order below: meter name, year and month.
            String Sql = "select [MeterName],[CountYear],[CountMonth],[EndPower],[Price],[BegF],[BegJ],[BegP],[BegG],[EndF],[EndJ],[EndP],[EndG],[PriceF],[PriceJ],[PriceP],[PriceG]FROM [WUHAN].[dbo].[View_MeterSettlement] where MeterName=? AND CountYear=? AND CountMonth=? ";
            PreparedStatement comm = conn.prepareStatement(Sql);
            comm.setString(1,result1);
            comm.setInt(2,sys_year);
            comm.setInt(3,sys_month);
            ResultSet rs = comm.executeQuery();
            Log.e("20181106   本月分时电量","正常4+" + result1);
            // Only the first row is read; if there is no row, the views keep whatever text the
            // layout gives them.
            if(rs.next()) {
                Log.e("20181106   本月分时电量","正常5");
                float BegF;
                float BegJ;
                float BegP;
                float BegG;
                float EndF;
                float EndJ;
                float EndP;
                float EndG;
                String PriceF_Str;
                String PriceJ_Str;
                String PriceP_Str;
                String PriceG_Str;
                String BegF_Str;
                String BegJ_Str;
                String BegP_Str;
                String BegG_Str;
                String EndF_Str;
                String EndJ_Str;
                String EndP_Str;
                String EndG_Str;
                String dianliang_zong_Str;
                String dianfei_zong_Str;

                float PriceF;
                float PriceJ;
                float PriceP;
                float PriceG;

                float dianliang_zong;
                float dianfei_zong;

/***********************************************************************/
/*计算本月电量、电费，放在 EndF_Str、EndJ_Str、EndP_Str、EndG_Str中*/
/***********************************************************************/
                EndF = rs.getFloat("EndF");
                EndJ = rs.getFloat("EndJ");
                EndP = rs.getFloat("EndP");
                EndG = rs.getFloat("EndG");
                BegF = rs.getFloat("BegF");
                BegF_Str = String.format("%.2f", BegF);
                BegJ = rs.getFloat("BegJ");
                BegJ_Str = String.format("%.2f", BegJ);
                BegP = rs.getFloat("BegP");
                BegP_Str = String.format("%.2f", BegP);
                BegG = rs.getFloat("BegG");
                BegG_Str = String.format("%.2f", BegG);
                PriceF = rs.getFloat("PriceF");
                PriceF_Str = String.format("%.2f", PriceF);
                PriceJ = rs.getFloat("PriceJ");
                PriceJ_Str = String.format("%.2f", PriceJ);
                PriceP = rs.getFloat("PriceP");
                PriceP_Str = String.format("%.2f", PriceP);
                PriceG = rs.getFloat("PriceG");
                PriceG_Str = String.format("%.2f", PriceG);



                // Usage for a period is its end reading minus its begin reading; for example, EndF
                // 1250.5 and BegF 1200.0 give "50.50".
                EndF = EndF- BegF;
                EndF_Str = String.format("%.2f", EndF);
                EndJ = EndJ - BegJ;
                EndJ_Str = String.format("%.2f", EndJ);
                EndP = EndP - BegP;
                EndP_Str = String.format("%.2f", EndP);
                EndG = EndG - BegG;
                EndG_Str = String.format("%.2f", EndG);

                // Total usage is the sum of the four period usages. Total cost multiplies each
                // usage by its own price; for example, J 10 at 1.2 and F 20 at 0.8, with the
                // others 0, give 30.00 and 28.00.
                dianliang_zong = EndF + EndJ + EndP + EndG ;
                dianfei_zong = EndF * PriceF + EndJ * PriceJ + EndP * PriceP + EndG * PriceG ;
                dianliang_zong_Str = String.format("%.2f", dianliang_zong);
                dianfei_zong_Str = String.format("%.2f", dianfei_zong);

                // 度 is appended to usage values and 元 to price and cost values.
                tv_jian_dianliang.setText(EndJ_Str+"度");
                tv_jian_dianjia.setText(PriceJ_Str+"元");
                tv_fen_dianliang.setText(EndF_Str+"度");
                tv_fen_dianjia.setText(PriceF_Str+"元");
                tv_ping_dianliang.setText(EndP_Str+"度");
                tv_ping_dianjia.setText(PriceP_Str+"元");
                tv_gu_dianliang.setText(EndG_Str+"度");
                tv_gu_dianjia.setText(PriceG_Str+"元");
                tv_zong_dianliang.setText(dianliang_zong_Str+"度");
                tv_zong_dianfei.setText(dianfei_zong_Str+"元");
            }


        } catch (Exception e) {
            tv.setText(e.toString());
        }

        button_6_fanhui = (Button) findViewById(R.id.button_6_fanhui);
        // Opens chongdianxingxiActivity and finishes this screen, so it is not left on the back
        // stack.
        button_6_fanhui.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Log.e("切换到注册界面","正常");
                Intent intent = new Intent();
                intent.setClass(ruanjianshezhiActivity.this, chongdianxingxiActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.e("切换到注册界面","正常");
        Intent intent = new Intent();
        intent.setClass(ruanjianshezhiActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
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
