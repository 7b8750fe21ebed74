/*
 * Shows one month of electricity figures for the logged-in user's property and area, read from a
 * SQL Server view over JDBC. onCreate reads the user IDs from the user_data preferences and calls
 * ketnoi to open the shared connection. It then runs one parameterized query for the previous
 * calendar month and writes the formatted figures into five text views. The three buttons and the
 * back key each start another activity and finish this one, and onDestroy closes the connection
 * that ketnoi opened.
 */
package com.ralvorio.www.hkapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

public class xitonggonggaoActivity extends Activity {

    /**
     * Also receives the exception text from ketnoi and from the query, so it has to be bound
     * before ketnoi runs.
     */
    TextView tv;
    /**
     * Set only by ketnoi and stays null when connecting fails. The query in onCreate then throws
     * into its catch, and onDestroy skips the close.
     */
    Connection conn;
    private ListView listView;

    Button button_8_fanhui;

    int  WY_ID ;  // 登录用户ID
    int  XQ_ID ;  // 登录用户小区ID


    /**
     * Targets for the ZPower, FPower, wyPower and ZMoney columns. SHPOWER shows ZPower minus
     * FPower.
     */
    TextView ZPOWER= null ;                             //TextView
    TextView FPOWER= null ;                             //TextView
    TextView WYPOWER= null ;                            //TextView
    TextView ZPOWER_JINE= null ;                        //TextView
    TextView SHPOWER= null ;                            //TextView

    Button button_8_chakan;//查看电费使用账单
    Button button_8_fenhu;  //分户详单


    //连接数据库
    @SuppressLint({"SetTextI18n", "WrongViewCast"})
    public  void ketnoi () {
        try {
            // Lifts the thread policy so the blocking JDBC connect and query can run on the thread
            // that calls onCreate.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            // The host and port come from the db_server preference, with the built-in address used
            // when it is unset. The database name and login are fixed in the URL.
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getSharedPreferences("user_data", MODE_PRIVATE).getString("db_server", "203.0.113.10:1433") + "/WUHAN;tds=8.0;lastupdatecount=true;user=DB_USER;password=DB_PASSWORD;");
        } catch (Exception e) {
            // Any failure, such as a missing jTDS driver or an unreachable server, leaves conn
            // null and shows the exception in tv.
            tv.setText(e.toString());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xitonggonggao);
        // Bound before ketnoi is called, because ketnoi's catch writes to tv.
        tv = (TextView) findViewById(R.id.tv);


        Log.e("系统公告界面", "001");
        //声明控件
        ZPOWER= (TextView)findViewById(R.id.ZPOWER);
        FPOWER= (TextView)findViewById(R.id.FPOWER);
        WYPOWER= (TextView)findViewById(R.id.WYPOWER);
        ZPOWER_JINE= (TextView)findViewById(R.id.ZPOWER_JINE);
        SHPOWER= (TextView)findViewById(R.id.SHPOWER);
        //日历类
        Calendar calendar = Calendar.getInstance();
        int sys_year = calendar.get(Calendar.YEAR);//获取年份
        // Calendar months run 0 to 11, so the raw value already equals the previous month in 1 to
        // 12 numbering. In March MONTH is 2, so February (2) is queried.
        int sys_month=calendar.get(Calendar.MONTH);//0-11
        String nian = Integer.toString(sys_year);
        String yue = Integer.toString(sys_month);
        int int_year = sys_year;
        int int_month = sys_month;
        // January gives 0, which has no previous month in this numbering, so the query uses
        // December (12) of the year before. In January 2024 that is year 2023, month 12.
        if (int_month==0) {
            int_year = int_year - 1;
            int_month = 12;
            Log.e("系统公告界面", "001A");
        }
        Log.e("系统公告界面", "-002: " + int_year);
        Log.e("系统公告界面", "-003: " + int_month);
        //读取本地存储的用户信息
        SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);
        // Both IDs default to 0 when nothing was saved at login, and the query then filters on 0.
        WY_ID = pref.getInt("WY_ID", 0);
        XQ_ID = pref.getInt("XQ_ID", 0);
        String WY_NAME=pref.getString("WY_NAME", "");
        this.setTitle(WY_NAME);
        Log.e("系统公告界面", "-004: " + WY_ID);
        Log.e("系统公告界面", "-005: " + XQ_ID);

        //连接数据库
        ketnoi();
        Log.e("系统公告界面", "-006: ");

        try {
            String sql = "SELECT [wyID],[AreaID],[ZPower],"+
                    "[FPower],[wyPower],[ZMoney] "+
                    "FROM [WUHAN].[dbo].[View_AreaReport] WHERE wyID= ? and AreaID= ? and CountYear=? and  CountMonth=? ";
            // Throws NullPointerException when ketnoi failed, and the catch below shows it in tv.
            PreparedStatement comm = conn.prepareStatement(sql);
            Log.e("系统公告界面", "-007: ");

            comm.setInt(1,WY_ID);
            comm.setInt(2,XQ_ID);
            comm.setInt(3,int_year);
            comm.setInt(4,int_month);
            Log.e("系统公告界面", "-008: ");

            ResultSet rs = comm.executeQuery();
            Log.e("系统公告界面", "-009: ");
            // Each row overwrites all five views, so the last row returned is the one shown. With
            // no rows the views keep their layout text.
            while (rs.next()) {
                //截取小数点后面2位
                //转换成String
                float strState1 = rs.getFloat("ZPower");
                // %.2f rounds rather than cuts, so 12.345 becomes "12.35".
                String result1=String.format("%.2f",strState1);

                //截取小数点后面2位
                //转换成String
                float strState2 = rs.getFloat("FPower");
                String result2=String.format("%.2f",strState2);

                //截取小数点后面2位
                //转换成String
                float strState3 = rs.getFloat("wyPower");
                String result3=String.format("%.2f",strState3);

                //截取小数点后面2位
                //转换成String
                float strState4 = rs.getFloat("ZMoney");
                String result4=String.format("%.2f",strState4);

                //实时度数计算
                float strState5 = strState1-strState2;
                String result5=String.format("%.2f",strState5);

                ZPOWER.setText(result1+"度");
                FPOWER.setText(result2+"度");
                WYPOWER.setText(result3+"度");
                ZPOWER_JINE.setText(result4+"元");
                SHPOWER.setText(result5+"度");

                Log.e("系统公告界面", "-014: ");

            }
            Log.e("系统公告界面", "-015: ");
        }
        catch (Exception e6) {
            Log.e("系统公告界面", "-016: ");
            tv.setText(e6.toString());
        }



        button_8_chakan = (Button) findViewById(R.id.button_8_chakan);
        //为控件绑定一个点击被触发的事件（监听器）
        button_8_chakan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Log.e("切换到图片界面", "正常");
                //实例化Intent
                Intent intent = new Intent();
                //设置意图，setClass为绑定下一个Activity
                intent.setClass(xitonggonggaoActivity.this, jiaofeitupianActivity.class);
                //启动Activity 发送意图
                startActivity(intent);
                // Finishing here drops this screen from the back stack, so returning means
                // creating it again and re-running the query.
                xitonggonggaoActivity.this.finish();
            }
        });

        button_8_fenhu = (Button) findViewById(R.id.button_8_fenhu);
        //为控件绑定一个点击被触发的事件（监听器）
        button_8_fenhu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Log.e("切换到图片界面", "正常");
                //实例化Intent
                Intent intent = new Intent();
                //设置意图，setClass为绑定下一个Activity
                intent.setClass(xitonggonggaoActivity.this, gonggaoxiangxidbActivity.class);
                //启动Activity 发送意图
                startActivity(intent);
                xitonggonggaoActivity.this.finish();
            }
        });


        // Returns to MainActivity, the same way the back key does below.
        button_8_fanhui = (Button) findViewById(R.id.button_8_fanhui);
        //为控件绑定一个点击被触发的事件（监听器）
        button_8_fanhui.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Log.e("切换到注册界面", "正常");
                //实例化Intent
                Intent intent = new Intent();
                //设置意图，setClass为绑定下一个Activity
                intent.setClass(xitonggonggaoActivity.this, MainActivity.class);
                //启动Activity 发送意图
                startActivity(intent);
                xitonggonggaoActivity.this.finish();
            }
        });
    }
    //返回键操作捕获
    @Override
    public void onBackPressed()
    {
        // Overrides the default back behaviour so that this screen always leads to MainActivity
        // instead of the previous activity.
        Log.e("切换到注册界面", "正常");
        //实例化Intent
        Intent intent = new Intent();
        //设置意图，setClass为绑定下一个Activity
        intent.setClass(xitonggonggaoActivity.this, MainActivity.class);
        //启动Activity 发送意图
        startActivity(intent);
        xitonggonggaoActivity.this.finish();
    }

    @Override
    protected void onDestroy() {  //退出界面时关闭数据库连接
        super.onDestroy();
        try {
            // The null check covers the case where ketnoi never connected. A failed close is only
            // logged, so teardown carries on.
            if (conn != null) conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
