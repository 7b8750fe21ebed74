/*
 * Shows a per-meter list for one WY_ID and XQ_ID pair from the settlement view, for a month taken
 * from the current date. Each row gives the meter name, its position with spaces removed, and that
 * month's use (EndPower minus BeginPower, two decimals). onCreate opens the connection through
 * ketnoi, runs one prepared query, fills the ListView and wires the back button. onDestroy closes
 * the connection. Failures are written as text into tv rather than thrown, and the list is then
 * shown empty or partial.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;

public class gonggaoxiangxidbActivity extends Activity {
    TextView tv;
    Connection conn;
    ListView listView;
    Button button_fanhui;

    /**
     * Opens the jTDS connection into conn, with host and port read from the user_data preference
     * db_server. It opens up the thread's StrictMode policy first because onCreate calls it on the
     * UI thread. On failure conn stays null and the exception text goes to tv, so tv must be bound
     * before this runs.
     */
    public void ketnoi() {
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getSharedPreferences("user_data", MODE_PRIVATE).getString("db_server", "203.0.113.10:1433") + "/WUHAN;tds=8.0;lastupdatecount=true;user=MeterWorker;password=YOUR_DB_PASSWORD;");
        } catch (Exception e) {
            tv.setText(e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gonggaoxiangxidb);
        tv = (TextView) findViewById(R.id.tv);
        listView = (ListView) findViewById(R.id.list);

        //与系统公告同一年月
        Calendar calendar = Calendar.getInstance();
        int int_year = calendar.get(Calendar.YEAR);
        int int_month = calendar.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, so the value used names the previous calendar month. In
        // May get returns 4, so month 4 is queried. In January it returns 0, which becomes month
        // 12 of the previous year.
        if (int_month == 0) {
            int_year = int_year - 1;
            int_month = 12;
        }
        SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);
        int WY_ID = pref.getInt("WY_ID", 0);
        int XQ_ID = pref.getInt("XQ_ID", 0);
        setTitle(pref.getString("WY_NAME", ""));

        //分户详单：每户电表名称、位置、该月用电
        ArrayList<String> fenhu = new ArrayList<String>();
        ketnoi();
        // If ketnoi failed, conn is null and prepareStatement throws; this catch reports that in
        // tv and the list stays empty.
        try {
            PreparedStatement comm = conn.prepareStatement("SELECT [MeterName],[MeterPos],[BeginPower],[EndPower] FROM [WUHAN].[dbo].[View_MeterSettlement] WHERE wyID= ? and AreaID= ? and CountYear=? and CountMonth=? order by MeterName");
            comm.setInt(1, WY_ID);
            comm.setInt(2, XQ_ID);
            comm.setInt(3, int_year);
            comm.setInt(4, int_month);
            ResultSet rs = comm.executeQuery();
            while (rs.next()) {
                float yongdian = rs.getFloat("EndPower") - rs.getFloat("BeginPower");
                // Example: BeginPower 100.5 and EndPower 130.25 give 29.75, printed as "29.75度".
                // Every space in MeterPos is removed before display.
                fenhu.add(rs.getString("MeterName") + "  " + rs.getString("MeterPos").replaceAll(" ", "") + "  " + String.format("%.2f", yongdian) + "度");
            }
        } catch (Exception e) {
            tv.setText(e.toString());
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fenhu));

        button_fanhui = (Button) findViewById(R.id.button_fanhui);
        button_fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        //返回系统公告界面：
        Log.e("切换到系统公告界面", "正常");
        Intent intent = new Intent();
        intent.setClass(gonggaoxiangxidbActivity.this, xitonggonggaoActivity.class);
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
