/*
 * Shows the account phone number and lets the user step through the meters saved in the
 * "user_data" preferences. DB_MAX holds the meter count. The meter number for index n is stored
 * under key "n", and its address under key "10000 + n". onCreate shows meter 1 if any meters
 * exist. The button_1_chaxun click moves to the next index and wraps back to 1 after the last. The
 * return and back actions both go to MainActivity.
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
import android.widget.EditText;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.DriverManager;

public class wodeqianbaoActivity extends Activity {

    TextView zhuanghu_1_iphone=null;
    TextView dianbiaozongshu_1_set=null;
    TextView dianbiaoxuhao_1_set=null;
    TextView dianbiaobianhao_1_set=null;
    TextView dianbiaodizhi_set=null;
    EditText editText_1_dbbh=null;


    /**
     * DB_XUHAO is the 1-based index of the meter on screen, or 0 when DB_MAX is 0; DB_MAX is the
     * stored meter count.
     */
    int DB_XUHAO;
    int DB_MAX;

    Connection conn;
    TextView tv;
    /**
     * Same connection routine as in ruanjianshezhiActivity: it permits network access on the
     * calling thread, loads jTDS, and reports failure in tv, which must be assigned first.
     */
    public void ketnoi(){  //数据库连接
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getSharedPreferences("user_data", MODE_PRIVATE).getString("db_server", "203.0.113.10:1433") + "/WUHAN;tds=8.0;lastupdatecount=true;user=db_user;password=YOUR_PASSWORD;");
        } catch (Exception e){
            tv.setText(e.toString());
        }
    }
    
    

    Button button_1_fanhui;
    Button button_1_chaxun;
    Button button_1_bangding;
    Button button_1_shanchu;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wodeqianbao);
        tv = (TextView) findViewById(R.id.tv);
        zhuanghu_1_iphone =(TextView)findViewById(R.id.zhuanghu_1_iphone);
        dianbiaozongshu_1_set=(TextView)findViewById(R.id.dianbiaozongshu_1);
        dianbiaoxuhao_1_set=(TextView)findViewById(R.id.dianbiaoxuhao_1);
        dianbiaobianhao_1_set=(TextView)findViewById(R.id.dianbiaobianhao_1);
        dianbiaodizhi_set=(TextView)findViewById(R.id.dianbiaodizhi);

        SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);
        String zhuanghu_iphone = pref.getString("zhuanghu_iphone", "");
        Log.e("20170919","钱包正常3.2");
        zhuanghu_1_iphone.setText(zhuanghu_iphone);//zhuanghu_1_iphone设置成zhuanghu_iphone
        Log.e("20170919","钱包正常4");

        String WY_NAME = pref.getString("WY_NAME", "");
        setTitle(WY_NAME);
        
        // The count defaults to 0 when it was never saved, which leads to the empty display below.
        DB_MAX = pref.getInt("DB_MAX",0);
        String dianbiaozongshu_1 = String.valueOf(DB_MAX);
        Log.e("20170919","钱包正常3.3+" + dianbiaozongshu_1);
        dianbiaozongshu_1_set.setText(dianbiaozongshu_1);
        Log.e("20170919","钱包正常5");

        String dianbiaoxuhao_1 = "";
        // With no meters, the index is 0 and the three meter fields are cleared with an empty
        // string.
        if(DB_MAX==0){
            DB_XUHAO = 0;
            dianbiaoxuhao_1_set.setText(dianbiaoxuhao_1);
            dianbiaobianhao_1_set.setText(dianbiaoxuhao_1);
            dianbiaodizhi_set.setText(dianbiaoxuhao_1);
        }else{
            // Starts at meter 1: its number comes from key "1" and its address from key "10001".
            DB_XUHAO = 1;
            SharedPreferences pref1 = getSharedPreferences("user_data", MODE_PRIVATE);
            String result1 = pref1.getString("1","");
            dianbiaoxuhao_1_set.setText("1");
            dianbiaobianhao_1_set.setText(result1);

            String result2 = pref1.getString("10001","");
            dianbiaodizhi_set.setText(result2);
        }
        Log.e("20170919","钱包正常6");

        button_1_fanhui = (Button) findViewById(R.id.button_1_fanhui);
        Log.e("20170919","钱包正常7");
        button_1_fanhui.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Log.e("钱包切换到注册界面","正常10");
                Intent intent = new Intent();
                // Returns to MainActivity and finishes this screen.
                intent.setClass(wodeqianbaoActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        Log.e("20170919","钱包正常8");
        button_1_chaxun = (Button) findViewById(R.id.button_1_chaxun);
        Log.e("20170919","钱包正常9");
        button_1_chaxun.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                //编号+1，及获取相关信息并显示
                if(DB_MAX>0){
                    // Cycles through 1..DB_MAX; for example, with DB_MAX 3, index 3 goes to 1 and
                    // index 1 goes to 2.
                    if(DB_XUHAO<DB_MAX){
                        DB_XUHAO = DB_XUHAO + 1;
                    }else{
                        DB_XUHAO = 1;
                    }
                    // The address key is the index offset by 10000; for example, meter 2's address
                    // is under "10002". Missing keys show as empty text.
                    int DB_xuhao_1 = DB_XUHAO + 10000;

                    String dianbiaoxuhao = String.valueOf(DB_XUHAO);
                    String dianbiaoxuhao1 = String.valueOf(DB_xuhao_1);

                    SharedPreferences pref1 = getSharedPreferences("user_data", MODE_PRIVATE);
                    String result1 = pref1.getString(dianbiaoxuhao,"");
                    dianbiaoxuhao_1_set.setText(dianbiaoxuhao);
                    dianbiaobianhao_1_set.setText(result1);

                    String result2 = pref1.getString(dianbiaoxuhao1,"");
                    dianbiaodizhi_set.setText(result2);
                }
            }
        });
        Log.e("钱包切换到注册界面","正常50");
    }

    @Override
    public void onBackPressed() {
        Log.e("钱包切换到注册界面","正常51");
        Intent intent = new Intent();
        intent.setClass(wodeqianbaoActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
