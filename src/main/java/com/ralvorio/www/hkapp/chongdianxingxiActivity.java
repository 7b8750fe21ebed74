/*
 * Shows one bound meter at a time: its id and a second stored text come from the "user_data"
 * preferences, and this month's end reading, state and last month's usage come from
 * View_MeterSettlement over a jTDS SQL Server connection. onCreate shows meter 1 on entry, and the
 * switch button steps DB_XUHAO through 1..DB_MAX and reruns the same two queries. DB_XUHAO is the
 * state the buttons share, and two buttons save it under "XUHAO_CHAXUN" before opening other
 * screens. Each query first calls ketnoi(), which replaces the single conn field, and onDestroy
 * closes whatever connection is left.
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
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

public class chongdianxingxiActivity extends Activity {
    /**
     * Receives the exception text when connecting or querying fails, so it must be bound before
     * the first ketnoi() call.
     */
    TextView tv;
    TextView tv_phonenumber=null;
    TextView tv_dianbiaoxuhao=null;
    TextView tv_dianbiaodizhi=null;
    TextView tv_dianbiaoweizhi=null;
    TextView tv_dianbiaodushu=null;
    TextView tv_dianbiaozt=null;
    TextView tv_dianbiaoyongdian=null;

    Button button_2_qiehuan;
    Button button_2_fenshi1;
    Button button_2_fenshi2;
    Button button_2_fanhui;

    float FLO_CD_syPower = 0;
    /**
     * Number of bound meters from the "DB_MAX" key. 0 means none are bound; this blanks the detail
     * fields and makes the switch button only show a prompt.
     */
    int DB_MAX;
    /**
     * 1-based index of the meter on screen, or 0 when none is bound. The meter id is stored under
     * this index as a decimal string, e.g. meter 2 under key "2".
     */
    int DB_XUHAO;
    /**
     * Key of the same meter's second stored text: index plus 10000, so meter 2 maps to key
     * "10002".
     */
    int DB_xuhao_1;
    String zhuanghu_chongdianzhangbianhao=null;
    int zhuanghu_chongdianzhangduankou=1;

    /**
     * The one shared connection; every ketnoi() call closes it and assigns a new one.
     */
    Connection conn;

    /**
     * Sets a permit-all StrictMode policy so the network calls below can run on the calling UI
     * thread, then loads the jTDS driver and connects to the WUHAN database at the host:port in
     * the "db_server" preference. If anything throws, the text goes to tv and conn keeps its old
     * (closed) value or stays null, so the caller's prepareStatement throws and lands in its own
     * catch.
     */
    public void ketnoi(){
        try{
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Every query pass reconnects, so the previous connection is closed first to keep only
            // one open.
            if (conn != null) conn.close();  //先关闭上一次的连接
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conn=DriverManager.getConnection("jdbc:jtds:sqlserver://" + getSharedPreferences("user_data", MODE_PRIVATE).getString("db_server", "203.0.113.10:1433") + "/WUHAN;tds=8.0;lastupdatecount=true;user=MeterWorker;password=DB_PASSWORD;");
        }catch (Exception e) {
            tv.setText(e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chongdianxingxi);
        tv = (TextView) findViewById(R.id.tv);

        tv_phonenumber=(TextView)findViewById(R.id.tv_phonenumber);
        tv_dianbiaoxuhao=(TextView)findViewById(R.id.tv_dianbiaoxuhao);
        tv_dianbiaodizhi=(TextView)findViewById(R.id.tv_dianbiaodizhi);
        tv_dianbiaoweizhi=(TextView)findViewById(R.id.tv_dianbiaoweizhi);
        tv_dianbiaodushu=(TextView)findViewById(R.id.tv_dianbiaodushu);
        tv_dianbiaoyongdian=(TextView)findViewById(R.id.tv_dianbiaoyongdian);
        tv_dianbiaozt=(TextView)findViewById(R.id.tv_dianbiaozt);

        //读取账户号码与剩余电费：
        SharedPreferences pref11 = getSharedPreferences("user_data", MODE_PRIVATE);
        String zhuanghu_iphone11=pref11.getString("zhuanghu_iphone","");
        // The balance text is shown only after a current-month row is found; until then the field
        // shows "0.0元".
        String DF_SHENYU=pref11.getString("DF_SHENYU","");

        Log.e("chongdianxingxiActivity20180531","正常3.2");
        tv_phonenumber.setText("0.0"+"元");
        Log.e("chongdianxingxiActivity20180531","正常4");

        //读取已绑定的电表总数：
        DB_MAX = pref11.getInt("DB_MAX",0);
        String dianbiaozongshu_1 = String.valueOf(DB_MAX);

        Log.e("20180531","正常3.3");
        tv_dianbiaoxuhao.setText(dianbiaozongshu_1);
        Log.e("20180531","正常5");
        String dianbiaoxuhao_1 = "";

        //获取“当前”：
        Calendar cl = Calendar.getInstance();
        int sys_year = cl.get(Calendar.YEAR);// 获取年份
        // Calendar.MONTH counts from 0, so adding 1 gives 1..12, the same range the previous-month
        // wrap below assumes for CountMonth.
        int sys_month=cl.get(Calendar.MONTH)+1;// 获取月份

        String str_year= Integer.toString(sys_year);
        String str_month= Integer.toString(sys_month);

        Log.e("20180719","缴费记录1+"+str_year);
        Log.e("20180719","缴费记录2+"+str_month);

        // With no meters bound, all detail fields are set to the empty string and no query runs.
        if (DB_MAX == 0) {
            DB_XUHAO = 0;
            tv_dianbiaodizhi.setText(dianbiaoxuhao_1);
            tv_dianbiaoweizhi.setText(dianbiaoxuhao_1);
            tv_dianbiaodushu.setText(dianbiaoxuhao_1);
            tv_dianbiaoyongdian.setText(dianbiaoxuhao_1);
            tv_dianbiaozt.setText(dianbiaoxuhao_1);
        }else {
            DB_XUHAO = 1;
            DB_xuhao_1= DB_XUHAO+10000;
            SharedPreferences pref9 = getSharedPreferences("user_data", MODE_PRIVATE);
            String WY_NAME=pref9.getString("WY_NAME","");
            setTitle(WY_NAME);
            // Meter 1's id (key "1") becomes the MeterName filter for both queries; key "10001"
            // holds its companion text.
            String result1 = pref9.getString("1", "");
            String result2=pref9.getString("10001","");
            tv_dianbiaoxuhao.setText("1");
            tv_dianbiaodizhi.setText(result1);
            tv_dianbiaoweizhi.setText(result2);

            Log.e("20180531","正常6+"+result1+result2);

//“查询该电表本月读数与状态”：

            ketnoi();
            try{
                Log.e("20180531","正常12");
                // 执行查询语句
                PreparedStatement comm=conn.prepareStatement("select [MeterName], [State], [CountYear],[CountMonth],[EndPower] FROM [WUHAN].[dbo].[View_MeterSettlement] where MeterName=? AND CountYear=? AND CountMonth=?");
                comm.setString(1,result1);
                comm.setInt(2,sys_year);
                comm.setInt(3,sys_month);
                ResultSet rs=comm.executeQuery();
                Log.e("20180531","正常13");

                // Only the first row is used. If there is none, a toast appears, and the reading,
                // usage and state fields keep whatever they already held.
                if(rs.next()) {
                    Log.e("20180531","正常14");
                    //获取结果的个字段的值
                    float strState1 =rs.getFloat("EndPower");
                    // Two decimals with rounding, e.g. 123.456f becomes "123.46".
                    String result4 = String.format("%.2f",strState1);
                    int strState2 =rs.getInt("State");
                    if (strState2==1){
                        tv_dianbiaozt.setText("正常运行");
                    }else {
                        tv_dianbiaozt.setText("欠费停电");
                    }
                    tv_dianbiaoweizhi.setText(result2);
                    tv_dianbiaodushu.setText(result4+"度");
                    // Shows the end reading for now; the previous-month block below always
                    // overwrites it with that month's usage or "0".
                    tv_dianbiaoyongdian.setText(result4+"度");
                    tv_phonenumber.setText(DF_SHENYU+"元");

                    //“查询上月电量”：
                    Log.e("20180531","正常15");
                    int year_chaxun=sys_year;
                    // Previous month: in January sys_month-1 is 0, so the year drops by one and
                    // the month becomes 12.
                    int month_chaxun=sys_month-1;
                    if (month_chaxun==0){
                        year_chaxun=sys_year-1;
                        month_chaxun=12;
                    }
                    // Reconnects before the second query, which closes the connection the first
                    // result set came from.
                    ketnoi();
                    Log.e("20180531","正常140");
                    // 执行查询语句
                    PreparedStatement com=conn.prepareStatement("select [MeterName], [State], [CountYear],[CountMonth],[BeginPower],[EndPower] FROM [WUHAN].[dbo].[View_MeterSettlement] where MeterName=? AND CountYear=? AND CountMonth=?");
                    com.setString(1,result1);
                    com.setInt(2,year_chaxun);
                    com.setInt(3,month_chaxun);
                    ResultSet rs1=com.executeQuery();

                    if(rs1.next()) {
                        Log.e("20180531","正常141");
                        //获取结果的个字段的值
                        float strState3 =rs1.getFloat("BeginPower");
                        float strState4 =rs1.getFloat("EndPower");
                        // Last month's usage is end minus begin, e.g. 150.5 - 120.25 = 30.25,
                        // shown as "30.25度".
                        strState4=strState4-strState3;
                        String result14 = String.format("%.2f",strState4);
                        tv_dianbiaoyongdian.setText(result14+"度");
                        Log.e("20180531","正常151");
                    } else{
                        Log.e("20180531","正常152");
                        // No row for last month shows usage as "0度".
                        String result14="0";
                        tv_dianbiaoyongdian.setText(result14+"度");
                        }

                } else{
                    Toast.makeText(this,"数据库异常",3000).show();
                }

            }catch(Exception e){
                // Any failure here, including a null conn after a failed connect, shows this toast
                // and puts the exception text in tv.
                Toast.makeText(this,"数据库异常，请联系服务商",3000).show();
                tv.setText(e.toString());
            }
        }
//button1,“切换电表”键：
        button_2_qiehuan=(Button) findViewById(R.id.button_2_qiehuan);
        button_2_qiehuan.setOnClickListener (new View.OnClickListener(){
            @Override
            public void onClick(View view){

                // Switching needs at least one bound meter; otherwise it only asks the user to
                // bind one.
                if (DB_MAX >0){
                    Log.e("20180531","正常20");
                    //判断：DB_XUHAO与DB_MAX的大小：
                    if(DB_XUHAO < DB_MAX){
                        DB_XUHAO=DB_XUHAO+1;
                    }else {
                        //至最大号，然后从头：
                        DB_XUHAO=1;
                    }
                    Log.e("20180531","正常20.1");
                    DB_xuhao_1= DB_XUHAO+10000;
                    String dianbiaoxuhao = String.valueOf(DB_XUHAO);
                    String dianbiaoxuhao_1 = String.valueOf(DB_xuhao_1);

                    Log.e("20180531","正常202");

                    SharedPreferences pref1 = getSharedPreferences("user_data", MODE_PRIVATE);
                    // Both keys are rebuilt from the new index, e.g. index 3 reads keys "3" and
                    // "10003".
                    String result1 = pref1.getString(dianbiaoxuhao, "");
                    String result2=pref1.getString(dianbiaoxuhao_1,"");

                    // 将读取的电表信息显示在文本框中：
                    Log.e("20180531","正常20.3");
                    tv_dianbiaoxuhao.setText(dianbiaoxuhao);
                    tv_dianbiaodizhi.setText(result1);
                    tv_dianbiaoweizhi.setText(result2);

                    Log.e("20180531","正常21"+result1+result2);

//“查询该电表本月读数与状态”：
                    ketnoi();
                    try{
                        Log.e("20180531","正常22");
                        // 执行查询语句
                        PreparedStatement comm=conn.prepareStatement("select [MeterName], [State], [CountYear],[CountMonth],[EndPower] FROM [WUHAN].[dbo].[View_MeterSettlement] where MeterName=? AND CountYear=? AND CountMonth=?");
                        comm.setString(1,result1);
                        comm.setInt(2,sys_year);
                        comm.setInt(3,sys_month);
                        ResultSet rs=comm.executeQuery();
                        Log.e("20180531","正常23");

                        if(rs.next()) {
                            Log.e("20180531","正常24");
                            //获取结果的个字段的值
                            float strState1 =rs.getFloat("EndPower");
                            String result4 = String.format("%.2f",strState1);
                            int strState2 =rs.getInt("State");
                            if (strState2==1){
                                tv_dianbiaozt.setText("正常运行");
                            }else {
                                tv_dianbiaozt.setText("欠费停电");
                            }
                            tv_dianbiaoweizhi.setText(result2);
                            tv_dianbiaodushu.setText(result4+"度");
                            tv_dianbiaoyongdian.setText(result4+"度");

                            //“查询上月电量”：
                            Log.e("20180531","正常25");
                            int year_chaxun=sys_year;
                            int month_chaxun=sys_month-1;
                            if (month_chaxun==0){
                                year_chaxun=sys_year-1;
                                month_chaxun=12;
                            }
                            ketnoi();
                            Log.e("20180531","正常26");
                            // 执行查询语句
                            PreparedStatement com=conn.prepareStatement("select [MeterName], [State], [CountYear],[CountMonth],[BeginPower],[EndPower] FROM [WUHAN].[dbo].[View_MeterSettlement] where MeterName=? AND CountYear=? AND CountMonth=?");
                            com.setString(1,result1);
                            com.setInt(2,year_chaxun);
                            com.setInt(3,month_chaxun);
                            ResultSet rs1=com.executeQuery();

                            if(rs1.next()) {
                                Log.e("20180531","正常27");
                                //获取结果的个字段的值
                                float strState3 =rs1.getFloat("BeginPower");
                                float strState4 =rs1.getFloat("EndPower");
                                strState4=strState4-strState3;
                                String result14 = String.format("%.2f",strState4);
                                tv_dianbiaoyongdian.setText(result14+"度");
                                Log.e("20180531","正常28");
                            } else{
                                Log.e("20180531","正常29");
                                String result14="0";
                                tv_dianbiaoyongdian.setText(result14+"度");
                            }

                        } else{
                            Toast.makeText(chongdianxingxiActivity.this,"数据库异常",3000).show();
                        }

                    }catch(Exception e){
                        Toast.makeText(chongdianxingxiActivity.this,"数据库异常，请联系服务商",3000).show();
                        tv.setText(e.toString());
                    }
                }else {
                    Toast.makeText(chongdianxingxiActivity.this,"请先绑定电表编号",3000).show();
                }
            }
        });
//button2,切换至‘分时计费’键：
        button_2_fenshi1=(Button)findViewById(R.id.button_2_fenshi1);
        button_2_fenshi1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                //将电表序号存储至“sharedPreferences 文件”：
                SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Saves the selected meter index for the next screen; commit() writes
                // synchronously, so the value is stored before that screen starts.
                editor.putInt("XUHAO_CHAXUN",DB_XUHAO);
                editor.commit();

                Log.e("切换到本月分时界面","正常");
                Intent intent = new Intent();
                intent.setClass(chongdianxingxiActivity.this, ruanjianshezhiActivity.class);
                chongdianxingxiActivity.this.startActivity(intent);
                // Finishing removes this screen, so returning to it goes through a fresh onCreate
                // that starts again at meter 1.
                chongdianxingxiActivity.this.finish();

            }
        });
//button_2_fenshi2,切换至‘预约充电’界面：
        button_2_fenshi2=(Button)findViewById(R.id.button_2_fenshi2);
        // Same hand-off as the button above, but it opens yuyuechongdianActivity.
        button_2_fenshi2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                //将电表序号存储至“sharedPreferences 文件”：
                SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("XUHAO_CHAXUN",DB_XUHAO);
                editor.commit();

                Log.e("切换到本月分时界面","正常");
                Intent intent = new Intent();
                intent.setClass(chongdianxingxiActivity.this, yuyuechongdianActivity.class);
                chongdianxingxiActivity.this.startActivity(intent);
                chongdianxingxiActivity.this.finish();

            }
        });
//button3,返回键：
        button_2_fanhui=(Button)findViewById(R.id.button_2_fanhui);
        // Returns to MainActivity and finishes, the same as the system back key below.
        button_2_fanhui.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                //返回主界面：
                Log.e("切换到注册界面","正常");
                Intent intent = new Intent();
                intent.setClass(chongdianxingxiActivity.this, MainActivity.class);
                chongdianxingxiActivity.this.startActivity(intent);
                chongdianxingxiActivity.this.finish();
            }

        });

    }
    @Override
    public void onBackPressed() {
        //返回主界面：
        Log.e("切换到注册界面","正常");
        Intent intent = new Intent();
        intent.setClass(chongdianxingxiActivity.this, MainActivity.class);
        chongdianxingxiActivity.this.startActivity(intent);
        chongdianxingxiActivity.this.finish();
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
