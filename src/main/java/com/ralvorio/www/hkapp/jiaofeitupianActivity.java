/*
 * Loads the voucher image for the property (WY_ID) and area (XQ_ID) saved in preferences, for the
 * previous calendar month, and shows it. It reads the Voucher binary column of View_AreaReport
 * over one jTDS connection opened in onCreate, all on the UI thread. The decoded bitmap field is
 * shared with the tap handler, which hands it to a ZoomImageView. onDestroy closes the connection.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvorio.www.hkapp.view.ZoomImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

public class jiaofeitupianActivity extends Activity {
    TextView tv;
    /**
     * Property and area ids from preferences; both default to 0 when missing.
     */
    int      WY_ID;
    int      XQ_ID;
    Connection conn;
    private ImageView imageView;
    /**
     * Stays null when no row, no data or undecodable data is found; that null is what the view and
     * the zoom view then receive.
     */
    Bitmap bitmap;     /*图片源*/
    /**
     * Unlike the other screen's version, this one does not close an earlier connection; here it is
     * called only once, from onCreate.
     */
    public void ketnoi(){
        try{
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conn=DriverManager.getConnection("jdbc:jtds:sqlserver://" + getSharedPreferences("user_data", MODE_PRIVATE).getString("db_server", "203.0.113.10:1433") + "/WUHAN;tds=8.0;lastupdatecount=true;user=MeterWorker;password=DB_PASSWORD;");
        }catch (Exception e) {
            tv.setText(e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jiaofeitupian);
        tv = (TextView) findViewById(R.id.tv);

        //读取物业名称：
        SharedPreferences pref1 = getSharedPreferences("user_data", MODE_PRIVATE);
        String WY_NAME=pref1.getString("WY_NAME","");
        setTitle(WY_NAME);

        imageView = (ImageView)findViewById(R.id.img); /*在xml中定义的*/

        Log.e("图片显示20181122: ", "001");

        //获取当前系统时间：
        Calendar cl = Calendar.getInstance();
        int sys_year = cl.get(Calendar.YEAR);// 获取年份
        // Calendar.MONTH counts from 0 and is used without +1, so it already names the previous
        // month in 1..12 terms, e.g. May gives 4 (April). January gives 0, which the check below
        // turns into December of the previous year.
        int sys_month = cl.get(Calendar.MONTH);// 获取月份

        String str_year = Integer.toString(sys_year);
        String str_month = Integer.toString(sys_month);

        int int_year = sys_year;
        int int_month = sys_month;

        //判断是否是本年一月，如果为本年一月，则查询上年12月的数据：
        if (int_month == 0) {
            int_month = 12;
            int_year = int_year - 1;
        }

        Log.e("图片显示20181122", "-002: " + int_year);
        Log.e("图片显示20181122", "-003: " + int_month);

        //提取本模块所需要的全局变量：
        SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);
        WY_ID = pref.getInt("WY_ID", 0);
        XQ_ID = pref.getInt("XQ_ID", 0);
        Log.e("图片显示20181122", "-004: " +  WY_ID);
        Log.e("图片显示20181122", "-005: " +  XQ_ID);

        //取图片，并且显示出来：
        ketnoi();
        Log.e("图片显示20181122", "-006: ");
        try{
            // One row is expected per property, area and month; only the first is read.
            PreparedStatement comm=conn.prepareStatement("SELECT [wyID],[AreaID],[ZPower],[FPower],[wyPower],[Voucher]  FROM [WUHAN].[dbo].[View_AreaReport] WHERE wyID= ? and AreaID= ? and CountYear=? and  CountMonth=? ");
            Log.e("图片显示20181122", "-007: ");
            comm.setInt(1,WY_ID);
            comm.setInt(2,XQ_ID);
            comm.setInt(3,int_year);
            comm.setInt(4,int_month);
            Log.e("图片显示20181122", "-008: ");
            ResultSet rs=comm.executeQuery();
            Log.e("图片显示20181122", "-009: ");
            if(rs.next()) {
                Log.e("图片显示20181122", "-010: ");
                //获取结果的个字段的值
                InputStream in = rs.getBinaryStream("Voucher");
                Log.e("图片显示20181122", "-011: ");
                System.out.println(in == null ? 0 : in.available());//测试有没有图片数据
                // Decoding is skipped when the column is null or available() reports 0 bytes.
                // decodeStream returns null for data it cannot decode, so bitmap can still end up
                // null.
                if( in != null && in.available()!=0) {
                    Log.e("图片显示20181122", "-011-B: ");
                    bitmap = BitmapFactory.decodeStream(in);
                    imageView.setImageBitmap(bitmap); /*加载图片*/
                    Log.e("图片显示20181122", "-012: ");
                 }else {
                    Log.e("图片显示20181122", "-013: ");
                }
            }
            Log.e("图片显示20181122", "-015: ");
        }catch(SQLException | NullPointerException e){
            Log.e("图片显示20181122", "-016: ");
            tv.setText(e.toString());
        } catch (IOException e) {
            Log.e("图片显示20181122", "-017: ");
            System.out.println("IOException");
            e.printStackTrace();
        }
        // Runs on every path, so a null bitmap leaves the image view empty.
        imageView.setImageBitmap(bitmap); /*加载图片*/
        Log.e("图片显示20181122", "-018: ");

        findViewById(R.id.img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("图片显示20181122", "-100: ");
                // Passes whatever bitmap is loaded at tap time, which may be null.
                ZoomImageView zoom = new ZoomImageView(jiaofeitupianActivity.this,bitmap);
                Log.e("图片显示20181122", "-101: ");
                zoom.showZoomView();
                Log.e("图片显示20181122", "-111: ");
            }
        });
        Log.e("图片显示20181122", "-99: ");
    }

    public Bitmap getBitmap(String path) throws IOException {
        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            Log.e("图片显示20181122", "-100: ");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                Log.e("图片显示20181122", "-101: ");
                return bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public void onBackPressed() {
        //返回系统公告界面：
        Log.e("切换到注册界面","正常");
        Intent intent = new Intent();
        intent.setClass(jiaofeitupianActivity.this, xitonggonggaoActivity.class);
        jiaofeitupianActivity.this.startActivity(intent);
        jiaofeitupianActivity.this.finish();
    }

    @Override
    protected void onDestroy() {  //退出界面时关闭数据库连接
        // Closes the connection opened in onCreate, if one was made.
        super.onDestroy();
        try {
            if (conn != null) conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
