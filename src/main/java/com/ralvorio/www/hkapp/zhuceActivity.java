/*
 * Screen with two buttons that share one set of input fields: one changes the password of an
 * already registered phone number, the other registers a new phone number and password. Each click
 * handler runs the same client-side checks in order, building a status code that must end at zero
 * before any database work happens. Only then does the handler call ketnoi() to open a fresh jTDS
 * connection to SQL Server, kept in the shared conn field. It then looks up the phone number and
 * runs an UPDATE or INSERT on that same connection. Results go to toasts and errors to the tv text
 * view; onDestroy closes conn and the back key always opens the login screen.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class zhuceActivity extends Activity {
    /**
     * Shared by both click handlers and onDestroy and replaced on each successful ketnoi() call,
     * so it stays null until the first connection succeeds.
     */
    Connection conn;
    Button xingyonghuzhuce,mimazhuce;
    TextView tv;
    EditText zhucename = null;
    EditText zhucePassword = null;
    EditText edtzhucema = null;
    EditText zhucePassword1 = null;
    final int LoginSuccess = 1;
    final int LoginFaile = 0;

    /**
     * Opens the connection used by the click handlers, which call it on the UI thread; the
     * permit-all thread policy stops StrictMode from rejecting network I/O there. The previous
     * connection is closed first so repeated clicks do not leave connections open. Host and port
     * come from the db_server entry of the user_data preferences, with a built-in default. On any
     * failure the exception text goes to tv and conn is not reassigned, so the caller's next
     * statement fails inside its own catch.
     */
    public void ketnoi() {
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            if (conn != null) conn.close();  //先关闭上一次的连接
            // Loading the jTDS driver class registers it with DriverManager, so the jdbc:jtds URL
            // below can be resolved.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            // lastupdatecount=true makes jTDS report only the final update count, which is what
            // the executeUpdate results are compared against 1 below.
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getSharedPreferences("user_data", MODE_PRIVATE).getString("db_server", "203.0.113.10:1433") + "/JZQSTATION;"
                    + "tds=8.0;lastupdatecount=true;user=AppWorker;password=YOUR_DB_PASSWORD;");
        } catch (Exception e) {
            tv.setText(e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhuce);
        tv = (TextView) findViewById(R.id.tv);
        zhucename = (EditText) findViewById(R.id.zhucename);
        zhucePassword = (EditText) findViewById(R.id.zhucePassword);
        zhucePassword1 = (EditText) findViewById(R.id.zhucePassword1);
        edtzhucema = (EditText) findViewById(R.id.edtzhucema);
        //重置密码
        mimazhuce = (Button) findViewById(R.id.mimazhuce);
        // Password reset: validates the form, then updates UserPass only if the phone number
        // already has an AppUser row.
        mimazhuce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failing check sets this non-zero, and later checks may overwrite an earlier
                // code, so only whether it stays 0 matters. For example an empty name first sets
                // 1, then the length check replaces it with 2.
                int zhuce_zt = 0;
                // The emptiness checks form an else-if chain, so only the first empty field among
                // name, password, repeated password and code gets an error marker.
                Log.e("hkcd", "Login Button Click");
                //判断以防漏掉输入内容
                if (TextUtils.isEmpty(zhucename.getText().toString())) {
                    //如果用户名为空，那么提示用户名为空
                    zhucename.setError("请输入用户名");
                    Log.e("zhuce中途测试","1");
                    zhucename.requestFocus();
                    zhuce_zt=1;
                }
                else if (TextUtils.isEmpty(zhucePassword.getText().toString())) {
                    //如果密码为空，那么不需要去执行登录的步骤了，和上面同理
                    zhucePassword.setError("请输入密码");
                    zhucePassword.requestFocus();
                    zhuce_zt=5;
                    Log.e("zhuce中途测试","8");
                }else if (TextUtils.isEmpty(zhucePassword1.getText().toString())) {
                zhucePassword1.setError("请再次输入密码");
                zhucePassword1.requestFocus();
                zhuce_zt=6;
                    Log.e("zhuce中途测试","8");
            }
                else if (TextUtils.isEmpty(edtzhucema.getText().toString())) {
                edtzhucema.setError("请输入验证码");
                edtzhucema.requestFocus();
                zhuce_zt=7;
                    Log.e("zhuce中途测试","10");
            }
                //判断手机号是否是11位
                if (zhucename.getText().toString().length()!= 11){
                    Log.e("zhuce中途测试","2");
                    zhucename.setError("手机号码长度不正确");
                    zhucename.requestFocus();
                    zhuce_zt=2;
                }
                /*
                判断手机号码是否全为数字
                 */
                if (zhucename.getText().toString().length()== 11) {
                    Log.e("zhuce中途测试", "4");
                    // Runs only for 11-character names: index 0 must be '1' and each index must be
                    // a digit, and the first failing index sets the error and breaks.
                    // "12345678901" passes; "21234567890" fails at index 0 with code 3;
                    // "1234567890a" fails at index 10 with code 4.
                    for (int i = 0; i < 11; i++) {
                        Log.e("zhuce中途测试", "5");
                        //用charAt()方法得到每个字符
                        char c =zhucename.getText().toString().charAt(i);
                        //判断手机号第一位是否为1
                        if (i == 0 && c != '1') {
                            zhucename.setError("手机号码格式不正确");
                            zhucename.requestFocus();
                            zhuce_zt=3;
                            Log.e("zhuce中途测试", "6");
                            break;
                        }
                        //判断用户名每个字符是否是数字
                        else if (!Character.isDigit(c)) {
                            zhucename.setError("手机号码格式不正确");
                            zhucename.requestFocus();
                            zhuce_zt=4;
                            Log.e("zhuce中途测试", "7");
                            break;
                        }
                    }
                }
                //判断两次密码是否一致
                String strName = zhucePassword.getText().toString();
                String strPass = zhucePassword1.getText().toString();
                // The comparison is exact, including case and spaces; a mismatch uses code 8, the
                // same code as a wrong verification code.
                if(strName.equals(strPass)){
                Log.e("zhuce中途测试","11");
            }
                else{
                Toast.makeText(zhuceActivity.this, "密码不一致", 3000).show();
                zhuce_zt=8;
                    Log.e("zhuce中途测试","12");
            }
                //判断验证码
                if(!edtzhucema.getText().toString().equals("hk20dsd")){
                    // Reached when the entered code differs from the fixed literal; code 8 then
                    // blocks the database step.
                    Toast.makeText(zhuceActivity.this, "验证码错误", 3000).show();
                    zhuce_zt=8;
                }
                // Database work runs only when every check passed; otherwise the field errors and
                // toasts above are all the user sees.
                if(zhuce_zt==0){
                ketnoi();
                Log.e("zhuce中途测试","113");
                try{
                    Log.e("zhuce中途测试","114");
                    // If ketnoi() failed, conn is null or already closed and this call throws, so
                    // tv ends up showing this exception instead of ketnoi's.
                    PreparedStatement comm = conn.prepareStatement(   //查询该手机号码是否已注册
                            "SELECT [ID] FROM [JZQSTATION].[dbo].AppUser WHERE PhoneNum = ? ");
                    comm.setString(1, zhucename.getText().toString());
                    Log.e("zhuce中途测试","115");
                    ResultSet  rs = comm.executeQuery();//创建返回结果集对象
                    Log.e("zhuce中途测试","116");
                    // A row for this number means the account exists; the UPDATE runs on the same
                    // connection and stores the first password field.
                    if (rs.next()==true){         //如果有这个手机号码的信息
                        Log.e("zhuce中途测试","118");
                PreparedStatement comm1 = conn.prepareStatement(   //在确认密码相同的情况下，更新密码
                "UPDATE [JZQSTATION].[dbo].AppUser set UserPass = ? where PhoneNum = ? ");
                comm1.setString(1, zhucePassword.getText().toString());  //按手机号码更新密码
                comm1.setString(2, zhucename.getText().toString());
                Log.e("zhuce中途测试","119");
                int rs1 = comm1.executeUpdate();
                Log.e("zhuce中途测试","120");
                //根据结果集判断密码更新成功或失败并提示用户
                if (rs1==1) {
                    Toast.makeText(zhuceActivity.this, "密码更新成功", 3000).show();
                }else{
                    Toast.makeText(zhuceActivity.this, "密码更新失败", 3000).show();
                }
            }
                else{          //如果手机号码未注册直接提示用户
                Log.e("zhuce中途测试","117");
                    Toast.makeText(zhuceActivity.this, "该手机号未注册", 3000).show();
                }
        }catch(Exception ex)
        {
                // Any error from the lookup or the update lands here and is shown only in tv, with
                // no toast.
                tv.setText(ex.toString());
        }
        }
            }
        });
        //新用户注册
        xingyonghuzhuce=(Button)findViewById(R.id.xingyonghuzhuce);
        // New user registration: the same checks as the reset button, then an INSERT only when no
        // AppUser row has this phone number.
        xingyonghuzhuce.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                String strState;
                // Same status-code scheme as the reset handler: 0 means every check passed.
                int zhuce_zt = 0;
                Log.e("hkcd", "Login Button Click");
                //判断以防漏掉输入内容
                if (TextUtils.isEmpty(zhucename.getText().toString())) {
                    //如果用户名为空，那么提示用户名为空
                    zhucename.setError("请输入用户名");
                    Log.e("zhuce中途测试","1");
                    zhucename.requestFocus();
                    zhuce_zt=1;
                }
                else if (TextUtils.isEmpty(zhucePassword.getText().toString())) {
                    //如果密码为空，那么不需要去执行登录的步骤了，和上面同理
                    zhucePassword.setError("请输入密码");
                    zhucePassword.requestFocus();
                    zhuce_zt=5;
                    Log.e("zhuce中途测试","8");
                }else if (TextUtils.isEmpty(zhucePassword1.getText().toString())) {
                    zhucePassword1.setError("请再次输入密码");
                    zhucePassword1.requestFocus();
                    zhuce_zt=6;
                    Log.e("zhuce中途测试","8");
                }
                else if (TextUtils.isEmpty(edtzhucema.getText().toString())) {
                    edtzhucema.setError("请输入验证码");
                    edtzhucema.requestFocus();
                    zhuce_zt=7;
                    Log.e("zhuce中途测试","10");
                }
                //判断手机号是否是11位
                if (zhucename.getText().toString().length()!= 11){
                    Log.e("zhuce中途测试","2");
                    zhucename.setError("手机号码长度不正确");
                    zhucename.requestFocus();
                    zhuce_zt=2;
                }
                /*
                判断手机号码是否全为数字
                 */
                if (zhucename.getText().toString().length()== 11) {
                    Log.e("zhuce中途测试", "4");
                    for (int i = 0; i < 11; i++) {
                        Log.e("zhuce中途测试", "5");
                        //用charAt()方法得到每个字符
                        char c =zhucename.getText().toString().charAt(i);
                        //判断手机号第一位是否为1
                        if (i == 0 && c != '1') {
                            zhucename.setError("手机号码格式不正确");
                            zhucename.requestFocus();
                            zhuce_zt=3;
                            Log.e("zhuce中途测试", "6");
                            break;
                        }
                        //判断用户名每个字符是否是数字
                        else if (!Character.isDigit(c)) {
                            zhucename.setError("手机号码格式不正确");
                            zhucename.requestFocus();
                            zhuce_zt=4;
                            Log.e("zhuce中途测试", "7");
                            break;
                        }
                    }
                }
                //判断两次密码是否一致
                String strName = zhucePassword.getText().toString();
                String strPass = zhucePassword1.getText().toString();
                if(strName.equals(strPass)){
                    Log.e("zhuce中途测试","11");
                }
                else{
                    Toast.makeText(zhuceActivity.this, "密码不一致", 3000).show();
                    zhuce_zt=8;
                    Log.e("zhuce中途测试","12");
                }

                //判断验证码

                strName = edtzhucema.getText().toString();
                strPass = edtzhucema.getText().toString();
                if(strName.equals("hk20dsd")){

                    Log.e("zhuce中途测试","13");
                }
                else{
                    Toast.makeText(zhuceActivity.this, "验证码错误", 3000).show();
                    zhuce_zt=8;
                    Log.e("zhuce中途测试","14");
                }
                // ketnoi() opens a fresh connection for this click and closes any earlier one.
                if(zhuce_zt==0){
                    ketnoi();                   //连接数据库
                    Log.e("zhuce中途测试","13");
                    try{
                        Log.e("zhuce中途测试","14");
                        PreparedStatement comm = conn.prepareStatement(
                                "SELECT [ID] FROM [JZQSTATION].[dbo].AppUser WHERE PhoneNum = ? ");
                        comm.setString(1, zhucename.getText().toString());
                        Log.e("zhuce中途测试","15");
                        ResultSet  rs = comm.executeQuery();//创建返回结果集对象
                        Log.e("zhuce中途测试","16");
                        // An existing row means the number is already registered, so nothing is
                        // inserted.
                        if (rs.next()==true){
                            strState = rs.getString("ID");
                            strState = strState.replaceAll("\\s*", "");
                            Log.e("zhuce中途测试","17");
                            Toast.makeText(zhuceActivity.this, "该手机号已注册", 3000).show();
                        }
                        else{
                            Log.e("zhuce中途测试","18");
                            // This toast is queued before the INSERT runs, so the success or
                            // failure toast follows it.
                            Toast.makeText(zhuceActivity.this, "注册中", 3000).show();
                            // Only PhoneNum and UserPass are set by this statement; other columns
                            // are not given values here.
                            PreparedStatement comm1 = conn.prepareStatement(   //如果没有这个手机号码的信息，插入到数据库中，就代表注册成功
                                    "INSERT INTO [JZQSTATION].[dbo].AppUser(PhoneNum,UserPass) VALUES (?,?)");
                            strName = zhucename.getText().toString();
                            comm1.setString(1, strName);
                            strPass = zhucePassword.getText().toString();
                            comm1.setString(2, strPass);
                            Log.e("zhuce中途测试","19");
                            int rs1 = comm1.executeUpdate();
                            Log.e("zhuce中途测试","20");
                            //根据结果集判断注册成功或失败并提示用户
                            if (rs1==1) {
                                Toast.makeText(zhuceActivity.this, "注册成功", 3000).show();
                                // After a successful insert DB_MAX is reset to 0 in the same
                                // user_data preferences file that holds db_server; commit writes
                                // it synchronously on this thread.
                                SharedPreferences sharedPreferences= getSharedPreferences("user_data",
                                        Context.MODE_PRIVATE);
                                //实例化SharedPreferences.Editor对象
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                //用putInt的方法保存数据
                                int DB_MAX=0;
                                editor.putInt("DB_MAX", DB_MAX);
                                //提交当前数据
                                editor.commit();
                            }else{
                                Toast.makeText(zhuceActivity.this, "注册失败请重试", 3000).show();
                            }
                        }
                    }catch(Exception ex)
                    {
                        // Lookup or insert failures, including a null or closed conn, are shown
                        // only in tv.
                        tv.setText(ex.toString());
                    }
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added leaves the options menu empty.
        return true;
    }

    @Override
    public void onBackPressed(){  //当收到返回按键时，返回到登录界面
        Log.e("切换到注册界面","正常");
        // Back always starts a new LoginActivity and finishes this one, instead of returning to
        // whatever screen is below on the back stack.
        Intent intent = new Intent();
        intent.setClass(zhuceActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {  //退出界面时关闭数据库连接
        super.onDestroy();
        try {
            // Closes the connection from the last ketnoi() call, if any; a failure here is only
            // printed, since the activity is already being destroyed.
            if (conn != null) conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
