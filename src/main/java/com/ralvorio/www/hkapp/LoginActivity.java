/*
 * Signs a user in against a SQL Server database by phone number and password, and registers the
 * number when no matching account row exists. The login button drives everything: ketnoi opens a
 * fresh JDBC connection held in the shared conn field, a version row is checked, the phone text is
 * validated, and LOGIN_ERR must still be 0 for the account query to run. A found account has its
 * balance, threshold and ids written to the "user_data" preferences, the app badge is set from the
 * balance, and MainActivity is started. onCreate reads the remembered phone back from the same
 * preferences on the next launch, and onDestroy closes whatever connection is still open.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ibeiliao.badgenumberlibrary.BadgeNumberManager;
import com.ibeiliao.badgenumberlibrary.BadgeNumberManagerXiaoMi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Holds one database Connection for its whole life; each ketnoi call replaces it, and every query
 * in the click handler uses whichever connection was opened last.
 */
public class LoginActivity extends Activity {

    /**
     * Status of the current login attempt: 0 lets the account query run; the click handler sets 5
     * for a rejected app version, 1 for an empty number, 2 for a length other than 11, 3 for a
     * first digit other than '1' and 4 for a non-digit character. Later checks overwrite earlier
     * codes, so an empty field ends as 2.
     */
    int LOGIN_ERR;
    /**
     * Opened by ketnoi and closed either by the next ketnoi call or by onDestroy; null until the
     * first click.
     */
    Connection conn;
    TextView tvLostPassword=null;
    EditText edtUsername=null;
    EditText edtPassword=null;
    CheckBox ckLogin=null;
    Button btnLogin, zhuce;
    EditText etFirst;
    TextView tv;

    /**
     * Account fields filled from the account row on a successful login and copied into
     * preferences. They keep their values between clicks, so the registration branch writes
     * whatever the last successful login on this activity left, or 0.
     */
    int zhuanghu_id;
    int wy_id;
    int xq_id;
    int wyf_id;
    String zhuanghu_iphone;
    String zhuanghu_mima;
    String zhuanghu_yue;

    final int LoginSuccess=1;
    final int LoginFaile=0;

    /**
     * Badge counter used only by setXiaomiBadgeNumber; nothing in this class resets it, including
     * a successful login.
     */
    private int mCount = 1;

    /**
     * Replaces conn with a new jTDS connection to the server stored under "db_server" in
     * preferences, falling back to a built-in default. lastupdatecount=true asks jTDS to report
     * only the last update count of a statement. If anything fails, nothing is thrown; conn then
     * still points at the previous, already closed connection, or stays null, so the caller's next
     * prepareStatement throws and lands in its own catch.
     */
    public void ketnoi() {

        try{
            StrictMode.ThreadPolicy policy = new  StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Closing first means each call leaves at most one open connection behind, which
            // matters because the normal login path calls this method twice per click.
            if (conn != null) conn.close();  //先关闭上一次的连接

            // Loading the class registers the jTDS driver with DriverManager before getConnection
            // looks up the jdbc:jtds URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getSharedPreferences("user_data", MODE_PRIVATE).getString("db_server", "203.0.113.10:1433") + "/WUHAN;tds=8.0;lastupdatecount=true;user=MeterWorker;password=YOUR_DB_PASSWORD;");
        } catch(Exception e) {
            // The error text replaces whatever tv showed; the caller gets no signal that
            // connecting failed.
            tv.setText(e.toString());
        }


    }

    /**
     * Builds the login screen, pre-fills the phone field from preferences when the remember flag
     * is set, and wires the two buttons; all database work happens only inside the login button's
     * handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        tv = (TextView) findViewById(R.id.tv);

        Log.e("20170918","正常1");

        edtUsername=(EditText) findViewById(R.id.edtUsername);
        edtPassword=(EditText) findViewById(R.id.edtPassword);
        ckLogin=(CheckBox)findViewById(R.id.ckLogin);
        SharedPreferences setting = getSharedPreferences("user_data", MODE_PRIVATE);
        Log.e("20170918","正常2");
        // The flag defaults to true, so on a first launch the box starts checked and the phone
        // field is filled with the empty default string.
        boolean isRemember = setting.getBoolean("remeber_pass",true);
        Log.e("20170918","正常3");
        if(isRemember) {
            Log.e("20170918","正常3.1");
            // This local shadows the zhuanghu_iphone field, so the field stays null until a login
            // succeeds.
            String zhuanghu_iphone = setting.getString("zhuanghu_iphone", "");
            Log.e("20170918","正常3.2");
            edtUsername.setText(zhuanghu_iphone);
            Log.e("20170918","正常3.3");
            ckLogin.setChecked(true);
            Log.e("20170918","正常4");
        }
        Log.e("20170918","正常4.1");

        // This button opens an external web page through whatever app handles ACTION_VIEW for the
        // URI, instead of a registration screen inside the app.
        zhuce=(Button)findViewById(R.id.zhuce);
        zhuce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("登陆切换到注册界面", "正常");

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("https://www.meter-vendor.example");
                intent.setData(content_url);
                LoginActivity.this.startActivity(intent);
            }
        });
        btnLogin=(Button)findViewById(R.id.btnLogin);

        // Runs on the UI thread and does its network and database work synchronously in order:
        // connect, version check, input validation, reconnect, account query, then either saving
        // the account and moving to MainActivity or inserting a new user.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("hkcd", "Login Button Click");
                // Reset on every click so a code from an earlier attempt does not block this one.
                LOGIN_ERR=0;
                ketnoi();
                Log.e("20180905  main","正常4");
                // Only row ID 1 of AppVer is read. If it exists and AppVer equals 2, LOGIN_ERR
                // stays 0; any other value, say 3, sets 5 and shows the update toast, which later
                // blocks the account query. If the row is missing or the query throws before the
                // assignment, LOGIN_ERR stays 0 and the login goes on.
                try{//读取版本信息
                    Log.e("20180905  main","正常5");
                    PreparedStatement comm2=conn.prepareStatement("SELECT [ID],[AppVer],[Note] FROM [WUHAN].[dbo].[AppVer] where ID = 1");//查找
                    ResultSet rs=comm2.executeQuery();
                    Log.e("20180905  main","正常5.1");
                    if(rs.next())
                    {Log.e("20180905  main","正常5.2");
                        int State=rs.getInt("AppVer");
                        String Note=rs.getString("Note");
                        Log.e("20180905  main","正常6"+"+"+State);
                        LOGIN_ERR=5;
                        if (State == 2) {
                            Log.e("20180905  main","正常7");
                            LOGIN_ERR = 0;
                        }else  {
                            Toast.makeText(LoginActivity.this,"您的软件版本过低，请扫描二维码或至示例公司网站下载最新版本", 5000).show();
                        }
                        Log.e("20180905  main","正常8");
                    }
                } catch(Exception ex)
                {
                    // A failed version query only puts the exception text in tv; it does not stop
                    // validation or the login below.
                    tv.setText(ex.toString());
                }
                //验证用户输入的用户名
                if (TextUtils.isEmpty(edtUsername.getText().toString())) {
                    // setError shows the message on the field itself, and requestFocus moves the
                    // cursor there.
                    edtUsername.setError("请输入电话号码");
                    edtUsername.requestFocus();
                    LOGIN_ERR=1;
                }
                //判断手机号码长度是否正确
                if(edtUsername.getText().toString().length()!=11){
                    Log.e("zhuce中途测试","2");
                    edtUsername.setError("手机号码长度不正确");
                    edtUsername.requestFocus();
                    LOGIN_ERR=2;
                }
                // For an 11-character entry, the first char must be '1' and every char a digit;
                // the loop stops at the first failure. "13812345678" passes, "23812345678" fails
                // at index 0 with code 3, and "1381234567a" fails at index 10 with code 4.
                if(edtUsername.getText().toString().length()==11)
                {//判断号码格式是否正确
                    Log.e("zhuce中途测试","4");
                    for(int i=0;i<11;i++) {
                        Log.e("zhuce中途测试","5");
                        char ch = edtUsername.getText().toString().charAt(i);
                        if (i == 0 && ch != '1') {
                            edtUsername.setError("手机号码格式不正确");
                            edtUsername.requestFocus();
                            LOGIN_ERR = 3;
                            Log.e("zhuce中途测试","6");
                            break;
                        }
                        if (!Character.isDigit(ch)) {
                            edtUsername.setError("手机号码有异常字符");
                            edtUsername.requestFocus();
                            LOGIN_ERR = 4;
                            Log.e("zhuce中途测试","7");
                            break;
                        }
                    }
                }
                // The connection is reopened before the account query even though one was opened
                // at the start of this click.
                if(LOGIN_ERR==0){
                    ketnoi();
                    Log.e("登陆中途测试", "1");
                    try{
                        Log.e("登陆中途测试", "2");
                        // The view is matched on both phone number and password as bound
                        // parameters; only the first returned row is used.
                        PreparedStatement comm=conn.prepareStatement("SELECT  [ID],[wyID],[wyName],[areaID],[YuE],[Threshold],[MoneyYN] FROM [WUHAN].[dbo].[View_MeterUser] WHERE PhoneNum = ? and UserPass = ? ");//查找
                        String strName=edtUsername.getText().toString();
                        comm.setString(1,strName);
                        String strPass=edtPassword.getText().toString();
                        comm.setString(2,strPass);
                        Log.e("登陆中途测试", "2.1");
                        ResultSet rs=comm.executeQuery();
                        Log.e("登陆中途测试", "2.2");
                        if(rs.next())
                        {
                            String wyName=rs.getString("wyName");
                            // The pattern removes every whitespace character, so an ID like " 42 "
                            // becomes "42" before parsing. A null or non-numeric value throws and
                            // is reported by the outer catch as a database error.
                            wyName=wyName.replaceAll("\\s*","");
                            String strState=rs.getString("ID");
                            strState=strState.replaceAll("\\s*","");
                            zhuanghu_id = Integer.valueOf(strState);//value of Result set ---to number then get value
                            wy_id = rs.getInt("wyID");
                            xq_id = rs.getInt("areaID");
                            wyf_id = rs.getInt("MoneyYN");
                            Log.e("登陆中途测试", "wy_id:"+wy_id+"xu_id:"+xq_id);
                            // Both values are formatted to two decimals in the default locale,
                            // e.g. 12.5 becomes "12.50", and stored as text in preferences further
                            // down.
                            float strState1=rs.getFloat("YuE");
                            String result11 = String.format("%.2f", strState1);
                            float strState2=rs.getFloat("Threshold");
                            String result12 = String.format("%.2f", strState2);
                            // The badge is chosen by comparing balance with threshold: a balance
                            // of -3.00 gives badge 2, a balance of 5.00 with threshold 10.00 gives
                            // 1, and a balance of 20.00 with threshold 10.00 gives 0. A balance of
                            // exactly 0, or one equal to the threshold, matches no branch and
                            // leaves the badge untouched.
                            if(strState1<0){//余额小于0提醒缴费
                                Toast.makeText(LoginActivity.this,"您的账户余额不足，请及时缴费", 5000).show();

                                // Xiaomi devices get the count through a posted notification
                                // instead of BadgeNumberManager. The call is delayed 3000 ms on
                                // the button's view, while moveTaskToBack runs at once, so the
                                // activity is already in the background when the notification is
                                // posted.
                                if(!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi"))
                                {
                                    Log.e("20180901","测试001");
                                    Log.e("20180901", "手机品牌：" + Build.MANUFACTURER);
                                    BadgeNumberManager.from(LoginActivity.this).setBadgeNumber(2);
                                    Log.e("20180901","测试002");
                                    Log.e("20180901","测试003");
                                }else{//小米通知
                                    btnLogin .postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            setXiaomiBadgeNumber();
                                            Log.e("20180901","测试004");
                                        }
                                    }, 3000); // 延迟
                                    moveTaskToBack(true);
                                }
                            } else if(strState2>strState1&&strState1>0){//余额小于警告值且大于0提醒缴费
                                Log.e("登陆中途测试", "3。1");
                                Toast.makeText(LoginActivity.this,"您的账户余额不足，请及时缴费", 5000).show();

                                if(!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi"))
                                {
                                    Log.e("20180901","测试001");
                                    Log.e("20180901", "手机品牌：" + Build.MANUFACTURER);
                                    BadgeNumberManager.from(LoginActivity.this).setBadgeNumber(1);
                                    Log.e("20180901","测试002");
                                    Log.e("20180901","测试003");
                                }else{//小米通知
                                    // Unlike the negative-balance case, the activity is not moved
                                    // to the background here.
                                    btnLogin .postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            setXiaomiBadgeNumber();
                                            Log.e("20180901","测试004");
                                        }
                                    }, 3000); // 延迟
                                }
                            }else if(strState2<strState1 ){
                                // This is the only branch in this block that clears the badge.
                                BadgeNumberManager.from(LoginActivity.this).setBadgeNumber(0);
                            }
                            Log.e("2019登陆中途测试余额", result11);
                            // IDs of 0 or below are treated as no account: nothing is saved and
                            // only a log line is written, so the user stays on this screen without
                            // any message.
                            if(zhuanghu_id>0)//如果id大于0，即存在
                            {
                                Log.e("登陆用户名登陆", "正常");
                                Log.e("登陆TESTER", "登陆成功");
                                //登录账户，存入
                                zhuanghu_iphone=strName;
                                zhuanghu_mima=strPass;
                                Log.e("登陆中途测试", "31");
                                // commit writes synchronously, so these values are stored before
                                // MainActivity is started below.
                                SharedPreferences.Editor editor = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                                editor.putString("zhuanghu_iphone",zhuanghu_iphone);
                                editor.putInt("zhuanghu_id",zhuanghu_id);
                                editor.putString("DF_SHENYU",result11);
                                editor.putString("DF_JINGGAO",result12);
                                editor.putString("WY_NAME",wyName);
                                editor.putInt("WY_ID",wy_id);
                                editor.putInt("XQ_ID",xq_id);
                                editor.putInt("WYF_QF",wyf_id);
                                editor.commit();
                                Log.e("登陆中途测试", "32");
                                // The remember box decides what onCreate shows next time. Checked
                                // keeps the phone and sets remeber_pass true; unchecked removes
                                // the phone key written just above and sets it false, so the field
                                // starts empty.
                                if(ckLogin.isChecked())
                                {
                                    SharedPreferences.Editor editor11 = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                                    editor11.putString("zhuanghu_iphone",zhuanghu_iphone);
                                    editor11.putBoolean("remeber_pass",true);
                                    editor11.commit();
                                    Log.d("登陆中途测试", "33:"+wy_id+xq_id);
                                }
                                else
                                {
                                    SharedPreferences.Editor editor12 = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                                    editor12.remove("zhuanghu_iphone");
                                    editor12.putBoolean("remeber_pass",false);
                                    editor12.commit();
                                    Log.d("登陆中途测试", "34");
                                }

                                Log.e("登陆中途测试", "35");
                                // Marks in preferences that this login passed; it is written only
                                // on this successful-login path.
                                SharedPreferences.Editor editor11 = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                                editor11.putInt("BanBen_YunXu",1);
                                editor11.commit();


                                SharedPreferences pref=getSharedPreferences("user_data", MODE_PRIVATE);
                                Log.e("登陆中途测试", "36");
                                Log.e("登陆中途测试", "36——1");

                                //***********************查缴费信息***********************
                                int blog=0;
                                int blog1=0;
                                String qianfei_txt="";
                                String txt="";
                                Log.e("登陆中途测试", "36——2");
                                for(int i=0;i>0;i--)
                                {Log.e("登陆中途测试", "36——3");
                                    String dianbiaoxuhao=String.valueOf(i);
                                    String result=pref.getString(dianbiaoxuhao,"");
                                    Log.e("登陆中途测试","37:="+result);
                                    ketnoi();
                                    try{
                                        comm=conn.prepareStatement("SELECT  [MeterName], [beforePower],[goudianE] FROM [JZQSTATION].[dbo].Meter WHERE MeterName  = ? ");//查找
                                        comm.setString(1,result);
                                        ResultSet rs1=comm.executeQuery();
                                        Log.e("20180531", "正常38");
                                        if(rs1.next())
                                        {Log.e("20180531", "正常39");
                                            String bianhao=rs1.getString("MeterName");
                                            Log.e("20180531", "正常40");
                                            float byyl=rs1.getFloat("beforePower");
                                            String beiyongyongliang = String.format("%.2f", byyl);
                                            float yue=rs1.getFloat("goudianE");
                                            String result1 = String.format("%.2f", yue);
                                            String result45=result1.substring(1);//去掉负号
                                            if(yue>=0){
                                                Log.e("20180531", "正常41"+"+"+result1);}else{
                                                blog=blog+1;
                                                if(blog==1)
                                                    txt="尊敬的用户： 您的";
                                                else
                                                    txt="您的";
                                                txt=txt+"编号为"+bianhao+"的电表，上月用电量为："+beiyongyongliang+"度，欠费金额为："+result45+"元。";
                                                Log.e("20180531", "已经欠费42"+"+"+txt);
                                            }
                                            Log.e("20180531", "欠费43"+"+");
                                        } else{
                                            Log.e("20180531", "欠费44"+"+");
                                            Toast.makeText(LoginActivity.this, "数据库异常", 3000).show();
                                        }
                                        Log.e("20180531", "欠费45"+"+");
                                        if(blog>blog1){
                                            qianfei_txt=qianfei_txt+txt;
                                            blog1=blog;
                                            Log.e("20180531", "欠费46"+"+"+qianfei_txt);
                                        }
                                        Log.e("20180531", "欠费48"+"+"+i);
                                        Log.e("20180531", "欠费49"+"+"+blog);
                                        if((i==1)&&(blog>0)) {//提示欠费情况

                                            qianfei_txt = qianfei_txt + "请及时缴费，以防给您的用电造成麻烦。";
                                            Toast.makeText(LoginActivity.this, qianfei_txt, 10000).show();
                                            Log.e("20180531", "欠费50"+"+");


                                            Calendar calendar = Calendar.getInstance();
                                            int sys_DATE=calendar.get(Calendar.DATE);
                                            if(!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi"))
                                            {
                                                Log.e("20180901","测试001");
                                                Log.e("20180901", "手机品牌：" + Build.MANUFACTURER);
                                                if(sys_DATE<9)
                                                    BadgeNumberManager.from(LoginActivity.this).setBadgeNumber(1);
                                                else
                                                    BadgeNumberManager.from(LoginActivity.this).setBadgeNumber(2);
                                                Log.e("20180901","测试002");
                                                Log.e("20180901","测试003");
                                            }else{//小米通知
                                                btnLogin .postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setXiaomiBadgeNumber();
                                                        Log.e("20180901","测试004");
                                                    }
                                                }, 3000); // 延迟
                                                moveTaskToBack(true);
                                            }
                                        } else {
                                            BadgeNumberManager.from(LoginActivity.this).setBadgeNumber(0);
                                        }

                                    } catch(SQLException ex)
                                    {
                                        Toast.makeText(LoginActivity.this, "数据库异常，请联系服务商", 3000).show();
                                        tv.setText(ex.toString());
                                    }

                                }
                                //***********************查缴费信息***********************
                                Log.e("登陆中途测试", "36——4");

                                // Starts the main screen and finishes this activity, so Back does
                                // not return to the login screen.
                                Intent intent = new Intent();
                                intent.setClass(LoginActivity.this,MainActivity.class);
                                startActivity(intent);
                                LoginActivity.this.finish();
                            }
                            else
                            {
                                Log.e("登陆用户名登陆", "失败1");
                            }
                        } else {
                            // No row matched the phone and password pair, which covers both an
                            // unknown number and a known number with a wrong password; both cases
                            // go to the insert below.
                            Log.e("登陆用户名登陆", "失败2");
                            Toast.makeText(LoginActivity.this, "首次登陆请稍等", 5000).show();

                            // The insert adds the pair only when no AppUser row already has that
                            // phone number, so executeUpdate returns 1 for a new number and 0 for
                            // one that exists, and the 0 case shows the retry toast. The insert
                            // targets the JZQSTATION database while the login query reads the
                            // WUHAN view.
                            PreparedStatement comm1=conn.prepareStatement("INSERT INTO [JZQSTATION].[dbo].AppUser(PhoneNum,UserPass) SELECT ?,? WHERE NOT EXISTS (SELECT [ID] FROM [JZQSTATION].[dbo].AppUser WHERE PhoneNum = ?)");
                            String strName1=edtUsername.getText().toString();
                            comm1.setString(1,strName1);
                            String strPass1=edtPassword.getText().toString();
                            comm1.setString(2,strPass1);
                            comm1.setString(3,strName1);
                            Log.e("zhuce中途测试","19");
                            int rs1=comm1.executeUpdate();
                            Log.e("zhuce中途测试","20");
                            if(rs1==1)
                            {
                                Toast.makeText(LoginActivity.this, "注册成功", 3000).show();

                                zhuanghu_iphone=strName1;
                                zhuanghu_mima=strPass1;

                                // DB_MAX is reset to 0, and WY_ID and XQ_ID get whatever the
                                // fields hold, which is 0 unless an earlier login on this activity
                                // set them.
                                SharedPreferences.Editor editor = getSharedPreferences("user_data", MODE_PRIVATE).edit();
                                int DB_MAX=0;
                                editor.putInt("DB_MAX",DB_MAX);
                                editor.putInt("WY_ID",wy_id);
                                editor.putInt("XQ_ID",xq_id);
                                editor.putString("zhuanghu_iphone",zhuanghu_iphone);
                                editor.commit();
                                Log.e("zhuce中途测试","21");
                                Intent intent = new Intent();
                                intent.setClass(LoginActivity.this,MainActivity.class);
                                startActivity(intent);
                                LoginActivity.this.finish();
                            }else
                            {
                                Toast.makeText(LoginActivity.this, "新用户登陆失败请重试", 3000).show();
                            }
                        }
                    } catch(Exception ex)
                    {
                        // Any failure in the account path, including a null conn, a bad ID string
                        // or a failed insert, is reported the same way: a toast plus the exception
                        // text in tv.
                        Toast.makeText(LoginActivity.this, "数据库异常，请联系服务商", 3000).show();
                        tv.setText(ex.toString());
                    }
                }
            }
        });
    }

    /**
     * Posts a notification that carries the badge count for Xiaomi launchers. It uses the fixed
     * notification id 500, so each call replaces the previous notification rather than adding one,
     * and setAutoCancel removes it when tapped.
     */
    private void setXiaomiBadgeNumber() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("示例电表")
                .setContentText("您有电表欠费")
                .setTicker("ticker")
                .setAutoCancel(true)
                .build();

        // Incremented before use, so successive calls show 2, 3, 4 and so on for as long as this
        // activity instance lives.
        mCount+=1;
        BadgeNumberManagerXiaoMi.setBadgeNumber(notification, mCount);
        Log.e("20180901", "测试007:"+mCount);
        notificationManager.notify(500, notification);
        Log.e("20180901","测试008");
    }

    /**
     * Returns true without adding items, so the options menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Closes the connection left open by the last ketnoi call; a failure to close is only printed.
     */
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
