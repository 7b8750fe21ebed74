/*
 * Shows the time-of-use electricity bill for last month for one meter, using a direct SQL Server
 * connection. onCreate reads the meter name and customer name from the "user_data" preferences. It
 * then opens the connection through ketnoi and queries View_MeterSettlement by meter name, year
 * and month. From the first row it works out each period's usage as end reading minus begin
 * reading, then the total usage and the total cost, and fills the labels. The connection lives in
 * conn until onDestroy closes it. The return button and the back key both open
 * chongdianxingxiActivity and finish this screen.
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

public class yuyuechongdianActivity extends Activity {
    /**
     * ketnoi sets this, the query in onCreate uses it, and onDestroy closes it; it stays null if
     * connecting failed.
     */
    Connection conn;
    TextView tv=null;
    Button button_6_jiancha=null;
    Button button_6_gengxing=null;
    Button button_8_fanhui=null;

    /**
     * These eight labels hold usage in 度 and unit price in 元 for the sharp, peak, flat and valley
     * periods; they change only when the query returns a row.
     */
    TextView tv_jian_dianliang=null;//用来尖峰平谷电价电量显示
    TextView tv_jian_dianjia=null;
    TextView tv_fen_dianliang=null;
    TextView tv_fen_dianjia=null;
    TextView tv_ping_dianliang=null;
    TextView tv_ping_dianjia=null;
    TextView tv_gu_dianliang=null;
    TextView tv_gu_dianjia=null;

    /**
     * These labels hold total usage, total cost, the apportioned fee and the amount payable.
     */
    TextView tv_zong_dianliang=null;
    TextView tv_zong_dianfei=null;
    TextView  tv_fentan_dianfei=null;
    TextView  tv_yingjiao_dianfei=null;




    /**
     * Loads the jTDS driver and connects to the WUHAN database on the host:port stored under
     * "db_server", with a fixed default when that key is absent. Any failure is written into tv,
     * so tv must already be bound when this runs.
     */
    public void ketnoi()
    {

        try{
            // permitAll lifts the StrictMode thread checks, so the blocking connect here and the
            // later query can run on the main thread that calls onCreate.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getSharedPreferences("user_data", MODE_PRIVATE).getString("db_server", "203.0.113.10:1433") + "/WUHAN"+";tds=8.0;lastupdatecount=true;user=MeterWorker;password=YOUR_DB_PASSWORD;");//尾部这五个参数//
        }
        catch(Exception e)
        {
            tv.setText(e.toString());

        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yuyuechongdian);
        // This is bound before ketnoi() is called, because ketnoi reports connection errors
        // through it.
        tv = (TextView) findViewById(R.id.tv);

        tv_jian_dianliang=(TextView) findViewById(R.id.tv_jian_dianliang);
        tv_jian_dianjia=(TextView) findViewById(R.id.tv_jian_dianjia);
        tv_fen_dianliang=(TextView) findViewById(R.id.tv_fen_dianliang);
        tv_fen_dianjia=(TextView) findViewById(R.id.tv_fen_dianjia);
        tv_ping_dianliang=(TextView) findViewById(R.id.tv_ping_dianliang);
        tv_ping_dianjia=(TextView) findViewById(R.id.tv_ping_dianjia);
        tv_gu_dianliang=(TextView) findViewById(R.id.tv_gu_dianliang);
        tv_gu_dianjia=(TextView) findViewById(R.id.tv_gu_dianjia);

        tv_zong_dianliang=(TextView) findViewById(R.id.tv_zong_dianliang);
        tv_zong_dianfei=(TextView) findViewById(R.id.tv_zong_dianfei);
        tv_fentan_dianfei=(TextView) findViewById(R.id.tv_fentan_dianfei);
        tv_yingjiao_dianfei=(TextView) findViewById(R.id.tv_yingjiao_dianfei);

        String dianbiaoxuhao;
        String result1;

        String WY_NAME; //客户名称


        Log.e("20181106   本月分时电量","正常1");
        SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);
        // This is the index of the meter the user picked earlier; it defaults to 0.
        int DB_XUHAO = pref.getInt("XUHAO_CHAXUN", 0); //读取当前用户点击的是第几个表
        dianbiaoxuhao=String.valueOf(DB_XUHAO);
        // The meter name is stored under the index's decimal string as key: index 3 reads key "3".
        // It is an empty string if that key is missing.
        result1 = pref.getString(dianbiaoxuhao,"");  //表名


        WY_NAME = pref.getString("WY_NAME",""); //读取客户名称
        setTitle(WY_NAME);

        //上月：MONTH从0开始，不加1即为上一个月
        Calendar calendar= Calendar.getInstance();
        int sys_year=calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so the raw value is already last month's 1-based number:
        // in March it is 2, for February.
        int sys_month=calendar.get(Calendar.MONTH);
        if (sys_month == 0) {  //本年一月则查询上年12月
            sys_month = 12;
            sys_year = sys_year - 1;
        }

        // These strings are used only in the log message below.
        String str_year=Integer.toString(sys_year);
        String str_month=Integer.toString(sys_month);

        Log.e("20181106   上月分时电量","正常2"+"+"+dianbiaoxuhao);
        ketnoi();


        Log.e("20181106   上月分时电量","正常3"+"+"+str_year+str_month);
        try
        {

            // The three parameters filter by meter name, year and month. Columns are read by name
            // below, so the names in the select list must match them.
            PreparedStatement comm = conn.prepareStatement("select [MeterName],[CountYear],[CountMonth],[EndPower],[Price],[BegF],[BegJ],[BegP],[BegG],[EndF],[EndJ],[EndP],[EndG],[PriceF],[PriceJ],[PriceP],[PriceG]"
                    + "FROM [WUHAN].[dbo].[View_MeterSettlement] where MeterName=? AND CountYear=? AND CountMonth=? ");

            comm.setString(1, result1);
            comm.setInt(2, sys_year);
            comm.setInt(3, sys_month);
            ResultSet rs=comm.executeQuery();//rs英文是结果的意思

            Log.e("20181106   上月分时电量","正常4"+"+"+result1);

            float EndF1;
            float EndJ1;
            float EndP1;
            float EndG1;
            String EndF1_Str;
            String EndJ1_Str;
            String EndP1_Str;
            String EndG1_Str;

            float BegF1;
            float BegJ1;
            float BegP1;
            float BegG1;
            String BegF1_Str;
            String BegJ1_Str;
            String BegP1_Str;
            String BegG1_Str;

            float PriceF1;
            float PriceJ1;
            float PriceP1;
            float PriceG1;
            String PriceF1_Str;
            String PriceJ1_Str;
            String PriceP1_Str;
            String PriceG1_Str;


            // Only the first matching row is used. If there is no row, the labels keep their
            // layout text and tv shows nothing.
            if(rs.next())//next();定位读取下一条
            {
                Log.e("20181106   上月分时电量","正常5");
                EndF1=rs.getFloat("EndF");
                EndJ1=rs.getFloat("EndJ");
                EndP1=rs.getFloat("EndP");
                EndG1=rs.getFloat("EndG");

                BegF1=rs.getFloat("BegF");
                BegF1_Str=String.format("%.2f",BegF1);
                BegJ1=rs.getFloat("BegJ");
                BegJ1_Str=String.format("%.2f",BegJ1);
                BegP1=rs.getFloat("BegP");
                BegP1_Str=String.format("%.2f",BegP1);
                BegG1=rs.getFloat("BegG");
                BegG1_Str=String.format("%.2f",BegG1);

                PriceF1=rs.getFloat("PriceF");
                PriceF1_Str=String.format("%.2f",PriceF1);
                PriceJ1=rs.getFloat("PriceJ");
                PriceJ1_Str=String.format("%.2f",PriceJ1);
                PriceP1=rs.getFloat("PriceP");
                PriceP1_Str=String.format("%.2f",PriceP1);
                PriceG1=rs.getFloat("PriceG");
                PriceG1_Str=String.format("%.2f",PriceG1);//这些变量都是临时变量，函数结束就消失

                Log.e("20181106   上月分时电量","正常6");

                float dianliang_zong1;
                float dianfei_zong1;
                String dianliang_zong1_Str;
                String dianfei_zong1_Str;

                // Each period's usage is the end reading minus the begin reading, for example
                // 1250.5 − 1200.0 = 50.50 for peak.
                EndF1=EndF1-BegF1;//峰时段电量
                EndF1_Str=String.format("%.2f",EndF1);

                EndJ1=EndJ1-BegJ1;//尖时段电量
                EndJ1_Str=String.format("%.2f",EndJ1);
                EndP1=EndP1-BegP1;//平时段电量
                EndP1_Str=String.format("%.2f",EndP1);
                EndG1=EndG1-BegG1;//谷时段电量
                EndG1_Str=String.format("%.2f",EndG1);

                dianliang_zong1=EndF1+EndJ1+EndP1+EndG1;
                // Total cost is each period's usage times its own price, added together. For
                // example, 50.5 × 0.8 = 40.40 for peak, plus the other three periods. The float
                // results are rounded only when formatted.
                dianfei_zong1=EndF1*PriceF1+EndJ1*PriceJ1+EndP1*PriceP1+EndG1*PriceG1;

                dianliang_zong1_Str=String.format("%.2f",dianliang_zong1);
                dianfei_zong1_Str=String.format("%.2f",dianfei_zong1);



              //分时电量显示
                Log.e("20181106   上月分时电量","正常7");
                tv_jian_dianliang.setText(""+EndJ1_Str+"度");//尖时电量就是EndJ
                tv_jian_dianjia.setText(""+PriceJ1_Str+"元");
                tv_fen_dianliang.setText(""+EndF1_Str+"度");
                tv_fen_dianjia.setText(""+PriceF1_Str+"元");
                tv_ping_dianliang.setText(""+EndP1_Str+"度");//F(峰)和J(尖)
                tv_ping_dianjia.setText(""+PriceP1_Str+"元");
                tv_gu_dianliang.setText(""+EndG1_Str+"度");
                tv_gu_dianjia.setText(""+PriceG1_Str+"元");

                tv_zong_dianliang.setText(""+dianliang_zong1_Str+"度");
                tv_zong_dianfei.setText(""+dianfei_zong1_Str+"元");

                // The apportioned fee is fixed text, so the payable amount shown equals the total
                // cost.
                tv_fentan_dianfei.setText("0.0"+"元");
                tv_yingjiao_dianfei.setText(""+dianfei_zong1_Str+"元");//分摊的都是0.0，那么应缴费=总电费

                Log.e("20181106   上月分时电量","正常8");

            }
        }

        catch(Exception e)  //要捕获的异常
        {

            Log.e("20181106   上月分时电量","正常8.1");
            // Any failure here shows the exception text and replaces any message ketnoi wrote.
            // That includes conn being null after a failed connect, since prepareStatement is then
            // called on null.
            tv.setText(e.toString());
        }
        Log.e("20181106   上月分时电量","正常9");

        //返回跳转
        button_8_fanhui =(Button)findViewById(R.id.button_8_fanhui);    //defined at the top
        // Opens chongdianxingxiActivity and finishes this activity, so it is not left on the back
        // stack.
        button_8_fanhui.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                //switch to the Registered page
                Log.e("切换到注册界面","正常");
                Intent intent = new Intent();
                intent.setClass(yuyuechongdianActivity.this, chongdianxingxiActivity.class);
                startActivity(intent);
                finish();

            }
        });
    }

    /**
     * The back key is overridden to do the same as the return button instead of the default back
     * navigation.
     */
    @Override
    public void onBackPressed()
    {
        //not to return the main page
        Log.e("切换到注册界面","正常");
        Intent intent = new Intent();
        intent.setClass(yuyuechongdianActivity.this, chongdianxingxiActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {  //退出界面时关闭数据库连接
        super.onDestroy();
        try {
            // The null check covers a failed connect; an error on close is only printed.
            if (conn != null) conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
