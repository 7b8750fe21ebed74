/*
 * Lists every settlement record for one meter, newest year and month first. Each row shows the
 * period, the start and end readings, and their difference to two decimals. The meter name is read
 * from the user_data preference under the key "1". onCreate connects through ketnoi, runs the
 * query and fills the ListView, and onDestroy closes the connection. Errors are shown as text in
 * tv and leave the list empty or partial.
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

public class lishixingxiActivity extends Activity {
    TextView tv;
    Connection conn;
    ListView listView;
    Button button_fanhui;

    /**
     * Same setup as the other database screens: StrictMode is opened up so the JDBC connect can
     * run on the UI thread. A failure leaves conn null, with the message in tv.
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
        setContentView(R.layout.lishixingxi);
        tv = (TextView) findViewById(R.id.tv);
        listView = (ListView) findViewById(R.id.list);

        SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);
        setTitle(pref.getString("WY_NAME", ""));
        // Without a stored key "1", the query runs with the empty default as the meter name.
        String result1 = pref.getString("1", "");  //表名

        //历史结算记录，最新的在前
        ArrayList<String> lishi = new ArrayList<String>();
        ketnoi();
        try {
            // Sorting on CountYear and then CountMonth, both descending, keeps each year's months
            // together. December comes before January of the same year, and every month of a later
            // year comes before both.
            PreparedStatement comm = conn.prepareStatement("select [CountYear],[CountMonth],[BeginPower],[EndPower] FROM [WUHAN].[dbo].[View_MeterSettlement] where MeterName=? order by CountYear desc, CountMonth desc");
            comm.setString(1, result1);
            ResultSet rs = comm.executeQuery();
            while (rs.next()) {
                float BeginPower = rs.getFloat("BeginPower");
                float EndPower = rs.getFloat("EndPower");
                // Example: readings 1200 and 1350.5 give 起码1200.00, 止码1350.50 and 用电150.50度. Year
                // and month are printed as plain integers with no padding.
                lishi.add(rs.getInt("CountYear") + "年" + rs.getInt("CountMonth") + "月  起码" + String.format("%.2f", BeginPower)
                        + "  止码" + String.format("%.2f", EndPower) + "  用电" + String.format("%.2f", EndPower - BeginPower) + "度");
            }
        } catch (Exception e) {
            tv.setText(e.toString());
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lishi));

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
        Log.e("切换到主界面", "正常");
        Intent intent = new Intent();
        intent.setClass(lishixingxiActivity.this, MainActivity.class);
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
