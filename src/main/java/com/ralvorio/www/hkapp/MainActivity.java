/*
 * Home screen that, when created, opens a SQL Server connection through the jTDS JDBC driver and
 * looks up the meters that belong to the user id saved in the "user_data" preferences. It copies
 * each meter's name and position back into those preferences under numbered keys. It then wires
 * five image tabs to one click handler, which opens the matching screen and finishes this one. The
 * connection lives in the conn field, which onCreate fills through ketnoi and onDestroy closes, so
 * ketnoi must run before any query is prepared.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MainActivity extends Activity implements View.OnClickListener{

    TextView mCateText1, mCateText2, mCateText3, mCateText4, mCateText5, mTitleView;
    ImageView mBut1,mBut2,mBut3,mBut4,mBut5,mBut6,mBut7,mBut8,mBut9;
    Intent mBut1Itent,mBut2Itent,mBut3Itent,mBut4Itent,mBut5Itent,mBut6Itent,mBut7Itent,mBut8Itent,mBut9Itent;
    TextView tv;
    int mCurTabId;
    Connection conn;

    /**
     * Builds the jTDS URL from the "db_server" preference, falling back to a default host and
     * port, for database WUHAN, and stores the result in conn. tv must already be bound, because
     * the catch block writes to it; onCreate binds tv before calling this.
     */
    public void ketnoi(){
        try{
            // permitAll turns off StrictMode's network-on-main-thread check, so the blocking
            // getConnection call can run on the UI thread.
            StrictMode.ThreadPolicy policy =
                    new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Loading the driver class registers it with DriverManager, so the jtds URL below can
            // be resolved.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();

            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getSharedPreferences("user_data", MODE_PRIVATE).getString("db_server", "203.0.113.10:1433") + "/WUHAN;tds=8.0;lastupdatecount=true;user=YOUR_DB_USER;password=YOUR_DB_PASSWORD;");
        }
        catch(Exception e)
        {
            // On failure conn keeps its previous value, which is null on the first call, and the
            // exception text is shown on screen.
            tv.setText(e.toString());
        }
    }  //链接

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        tv = (TextView) findViewById(R.id.tv);

        Log.e("20191105"," main正常");

        SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);

        // Defaults to 0 when no id is stored, and 0 is then used as the UserID query parameter.
        int zhuanghu_id = pref.getInt("zhuanghu_id",0);

        int BanBen_YunXu = pref.getInt("BanBen_YunXu", 0);
        String WY_NAME = pref.getString("WY_NAME","");
        setTitle(WY_NAME );
        Log.e("20180905  main","正常6.1：" + BanBen_YunXu);

        ketnoi();
        Log.e("20170919"," main正常22+");

        try{
            // DISTINCT keeps one row for each name, position and type combination, so repeated
            // settlement rows for the same meter are counted once.
            PreparedStatement comm1 = conn.prepareStatement("SELECT distinct MeterName ,MeterPos , MeterType from [WUHAN].[dbo].[View_MeterSettlement] WHERE  UserID=? ");
            comm1.setInt(1, zhuanghu_id);

            Log.e("20170919"," main正常23+");
            ResultSet rs = comm1.executeQuery();
            Log.e("20170919"," main正常24+");
            int sum = 0;
            // Resetting DB_MAX to 0 first means an empty result leaves a count of 0 instead of the
            // count from an earlier run.
            getSharedPreferences("user_data", MODE_PRIVATE).edit().putInt("DB_MAX", sum).commit();
            while (rs.next()) {
                // sum numbers the rows from 1, so the first meter gets key 1.
                sum +=1;

                String result1 = rs.getString("MeterName");
                String result2 = rs.getString("MeterPos");
                //去除所有空格
                String result3 = result2.replaceAll(" ","");

                //编辑器
                SharedPreferences.Editor editor = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                int DB_MAX =  sum;

                // 表名存于键 "n"，位置存于键 "n + 10000"
                String dbcunchu = String.valueOf(DB_MAX);
                // For the third row, the name goes under key "3" and the position under "10003".
                // The two key ranges stay apart only while there are fewer than 10000 rows.
                editor.putString(dbcunchu, result1);

                String dbcunchu1 = String.valueOf(DB_MAX + 10000);
                editor.putString(dbcunchu1 , result3);
                // The count is committed together with each row, so if the loop stops early DB_MAX
                // still matches the number of rows stored.
                editor.putInt("DB_MAX", DB_MAX);

                editor.commit();
                Log.e("20170919", " main正常28+"+result3 +"+"+ result1);
            }

        }
        catch (Exception E) {
            tv.setText(E.toString());

        }

        Log.e("201808  main","正常1");
        // The click listeners are attached only after the query has finished, so the tabs cannot
        // respond while this database work is running.
        prepareView();
        Log.e("201808  main","正常2");

        Log.e("201808  main","正常3");
        BanBen_YunXu = 0;
        if ( BanBen_YunXu==1) {
            // 读取数据库中的版本号

            ketnoi();
            Log.e("20180905  main", "正常4");
            try {
                Log.e("20180905  main","正常5" );
                PreparedStatement comm = conn.prepareStatement("SELECT [ID],[AppVer],[Note] FROM [WUHAN].[dbo].[AppVer] where ID = 1");
                ResultSet rs = comm.executeQuery();

                Log.e("20180905  main","正常5.1" );
                if (rs.next()) {
                    Log.e("20180905  main","正常5.2");
                    int State = rs.getInt("AppVer");
                    String Note = rs.getString("Note");
                    Log.e("20180905  main","正常6+" + State);

                    State = State + 10000;

                    if ( State > 10001) {
                        Log.e("20180905  main","正常7");
                    }

                    //编辑器
                    SharedPreferences.Editor editor = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                    BanBen_YunXu = 0;
                    editor.putInt("BanBen_YunXu",BanBen_YunXu);
                    editor.commit();

                    Log.e("20180905  main","正常8");
                }
            } catch (SQLException E) {
                tv.setText(E.toString());
            }

        }

    }

    /**
     * Binds the five tab images and routes all their clicks to onClick. It must run before any
     * click, because onClick resets the images through these fields.
     */
    private void prepareView() {
        mBut1=(ImageView)findViewById(R.id.channel_type_1);  //电子钱包
        mBut2=(ImageView)findViewById(R.id.channel_type_2);  //系统公告
        mBut3=(ImageView)findViewById(R.id.channel_type_3);
        mBut4=(ImageView)findViewById(R.id.channel_type_4);  //月充值
        mBut5=(ImageView)findViewById(R.id.channel_type_5);

        findViewById(R.id.channel_type_1).setOnClickListener(this);
        findViewById(R.id.channel_type_2).setOnClickListener(this);
        findViewById(R.id.channel_type_3).setOnClickListener(this);
        findViewById(R.id.channel_type_4).setOnClickListener(this);
        findViewById(R.id.channel_type_5).setOnClickListener(this);
    }

    private void prepareIntent() {
        mBut1Itent = new Intent(this, LoginActivity.class);
        mBut2Itent = new Intent(this, BasicMapActivity.class);
        mBut3Itent = new Intent(this, zhuceActivity.class);
    }

    @Override
    public void onClick(View v) {
        // Clicking the tab that is already current does nothing.
        if (mCurTabId != v.getId()) {
            // Every icon is set back to its *_1 drawable before the switch, whichever tab was
            // pressed.
            mBut1.setImageResource(R.drawable.dituxunzhuang_1);
            mBut2.setImageResource(R.drawable.xitonggonggao_1);
            mBut3.setImageResource(R.drawable.zhuanghu_1);
            mBut4.setImageResource(R.drawable.yuechongzhi_1);
            mBut5.setImageResource(R.drawable.chongdianxingxi_1);
            int checkedId = v.getId();
            Intent intent = new Intent();
            switch (checkedId) {
                case R.id.channel_type_2:
                    intent.setClass(this, xitonggonggaoActivity.class);
                    startActivity(intent);
                    // finish removes this screen from the back stack, so each tab replaces it
                    // rather than stacking on top of it.
                    finish();
                    break;
                case R.id.channel_type_3:
                    intent.setClass(this, chongdianxingxiActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case R.id.channel_type_1:
                    intent.setClass(this, wodeqianbaoActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case R.id.channel_type_5:
                    intent.setClass(this, lishixingxiActivity.class);    //转换到【历史行驶】
                    startActivity(intent);
                    finish();
                    break;
                case R.id.channel_type_4:
                    intent.setClass(this, yuechongzhiActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
            // The id is recorded even when the default branch matches no tab.
            mCurTabId = checkedId;
        }
    }

    @Override
    protected void onDestroy() {  //退出界面时关闭数据库连接
        super.onDestroy();
        try {
            // conn is null if ketnoi failed, so it is closed only when a connection was made.
            if (conn != null) conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
