/*
 * Lets a user pick a charging station number (typed or scanned) and a port, check the station's
 * state, and start a charge paid from an account balance, all through direct JDBC queries to a SQL
 * Server database run on the UI thread. onCreate opens a connection through ketnoi, loads the
 * balance for the phone number kept in shared preferences, and wires up the buttons and spinners.
 * The check and charge buttons each reconnect and look up the meter row by station number and
 * port. The charge button then validates the amount with checknum, prices the order, compares it
 * with the balance, reads a channel row and hands the amount to a ClientThread. Replies come back
 * through handler, which lowers the stored balance on success.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvorio.www.hkapp.zxing.activity.CaptureActivity;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * onCreate, the click listeners and handler all share these fields, and all of them run on the
 * main thread.
 */
public class saomachongdianActivity extends Activity {
/**
 * Account balance loaded in onCreate from the YvE column. The charge button compares orders
 * against it, and a 0x78 message subtracts the charged amount. It stays 0 if the lookup fails, so
 * then no order passes the balance check.
 */
float result3;
Button button_3_saoma;	
Button button_3_fanhui;
Button button_3_jiance;
Button button_3_chongdian;
EditText editText_3_chongdianzhuangbianhao = null;
EditText editText_3_chongdiandata = null;
TextView editText_3_danwei = null;
ClientThread clientThread;
Handler handler;
Spinner chongdianleixing;
Spinner chongdianzhuangduankou;
String chongdiandata;
String strchongdianzhuangbianhao="123456780001";
/**
 * Charge mode label. It starts as the by-energy label, but setup replaces it with the spinner's
 * selected item, and the charge handler compares it with the exact spinner strings.
 */
String str1 = "按电量充电";
String str2= "1";
TextView tv;
/**
 * Energy and money of the latest order; handler later subtracts chongdian_jinge from result3.
 */
float chongdian_dianliang;//充电电量
float chongdian_jinge;
/**
 * Result of checknum: 0 means not checked, 1 rejected and 2 accepted. The charge handler only goes
 * on when it is 2 and resets it to 0 at once, so a pass from one click does not carry over to the
 * next.
 */
int chongdiandata_jianyan=0;
/**
 * Port number used in every meter lookup and saved to preferences. Only the spinner items "1" and
 * "2" change it; any other item keeps the last value.
 */
int cdz_dkh = 1;
String zhuanghu_yue =null;


EditText edtcdzbh=null;
EditText edtcdzdata=null; 
//数据库SQL
Connection conn=null;
CallableStatement statement=null;
	String sql = "goudian_go (?,?,?,?,?,?)";
	private Handler myHandler = null;
	private int count = 0;
	
	/**
	 * Expects a non-empty string, because substring(0, 1) throws on empty input; the charge
	 * handler checks for empty text before calling. Only the placement of dots and a leading zero
	 * are checked here, and other characters are left to Float.parseFloat later. Rejected input
	 * clears the field and sets an error on it.
	 */
	public void checknum(String num)
	{
		
		String first= num.substring(0, 1);// 第一个数字
		String second= null;
		if(num.length()>1){second= num.substring(1, 2);}//第二个数字
		if (first.equals(".")==true)
    	{
    		editText_3_chongdiandata.setText("");
   			 editText_3_chongdiandata.setError("小数点不能在首位");
   			 editText_3_chongdiandata.requestFocus();
   			 chongdiandata_jianyan = 1;
    	}
		
		else if("0".equals(first) && !".".equals(second) ) //判断首字符是否是0
		{
			editText_3_chongdiandata.setText("");
   			 editText_3_chongdiandata.setError("金额格式输入错误");
   			 editText_3_chongdiandata.requestFocus();
   			 chongdiandata_jianyan = 1;
		}
		
		else
		{
			int i,pr_xiaoshudian = 0,firstPointLocation;
			 // Counts the dots one character at a time.
			 for(i = 0;i < num.length();i++) 
		       {
				 if (num.substring(i, i + 1).equals(".") == true)
				 {pr_xiaoshudian++ ;}
		       }
		       if(pr_xiaoshudian==1) // 判断是否存在一个“.”
		       {
		    	  	firstPointLocation = num.indexOf(".");
		    	  	// A trailing dot, as in "5.", skips the length test and is accepted.
		    	  	if(firstPointLocation < (num.length()-1))
		    	  	{
		    	  		// Counts the digits after the dot. For "12.345" the dot is at index 2, and
		    	  		// 6 - 1 - 2 = 3, so it is rejected; "12.34" gives 2 and passes.
		    	  		if( (num.length() - 1 -firstPointLocation) >= 3)
		    	  		{
		    	  			editText_3_chongdiandata.setText("");
		    	  			 editText_3_chongdiandata.setError("小数点后保留两位");
		    	  			 editText_3_chongdiandata.requestFocus();
		    	  			 chongdiandata_jianyan = 1;
		    	  		}
		    	  		else
		    	  		{
		    	  		editText_3_chongdiandata.setText(num); 	
		    	  		chongdiandata_jianyan = 2; 
		    	  		}
		    	  	}
		    	  	else
		    	  	{
		    	  	editText_3_chongdiandata.setText(num); 
		    	  	chongdiandata_jianyan = 2;
		    	  	}
		       }
		       else if(pr_xiaoshudian>=2) 
		       {
		      		editText_3_chongdiandata.setText("");
		      		editText_3_chongdiandata.setError("小数点超过一个");
		      		editText_3_chongdiandata.requestFocus();
		      		chongdiandata_jianyan = 1;
		       }   
		       else ///正常的情况
		       {
		      		editText_3_chongdiandata.setText(num);
		      		chongdiandata_jianyan = 2;
		       }
		}
	}
	
	/**
	 * Opens a fresh JDBC connection into conn on every call. The permitAll thread policy lets the
	 * network calls run on the main thread without StrictMode's network-on-main-thread exception.
	 * The server address comes from the db_server preference, with a fixed default.
	 */
	public void ketnoi()
	{
		try
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);			
			//连接数据库
			//此step加载并对驱动程序自动注册
			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			//创建用于连接数据库的Connection对象
			conn=DriverManager.getConnection("jdbc:jtds:sqlserver://"+getSharedPreferences("user_data", MODE_PRIVATE).getString("db_server", "203.0.113.10:1433")+"/"+"CDZ_BJ"+";tds=8.0;lastupdatecount=true;"+"user="+"AppWorker"+";password="+"YOUR_DB_PASSWORD"+";");
		}
catch(Exception e)
		{
			// On failure the error text is shown in tv and conn keeps its previous value. If that
			// value is null, the caller's prepareStatement throws and the caller's catch shows the
			// database error toast.
			tv.setText(e.toString());
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saomachongdian);
		tv = (TextView) findViewById(R.id.tv);
		
		Log.e("扫码充电切换到注册界面", "正常2");
		editText_3_chongdianzhuangbianhao = (EditText) findViewById(R.id.editText_3_chongdianzhuangbianhao);
		editText_3_chongdiandata = (EditText) findViewById(R.id.editText_3_chongdiandata);
		editText_3_danwei = (TextView) findViewById(R.id.editText_3_danwei);
		
		
		//SQL
		edtcdzbh = (EditText) findViewById(R.id.editText_3_chongdianzhuangbianhao);
		edtcdzdata = (EditText) findViewById(R.id.editText_3_chongdiandata);
		
		
		SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);//sharepreference 的参数
		int zhuanghu_id = pref.getInt("zhuanghu_id",0); 
		// The phone number stored in preferences is the key for the balance lookup below.
		String zhuanghu_iphone = pref.getString("zhuanghu_iphone","");
		//先读取账户余额
	    
	    //SQL数据库
		Log.e("扫码充电切换到注册界面", "正常1");
		ketnoi();
		
		
		Log.e("扫码充电中途测试", "1");
		try {
			Log.e("扫码充电中途测试", "2");
			// Balance lookup by phone number; only the first matching row is read.
			PreparedStatement st = conn.prepareStatement("SELECT [ID], [YvE] FROM [CDZ_BJ].[dbo].VIEW_AppUser WHERE PhoneNum = ? ");
			st.setString(1, zhuanghu_iphone);
			Log.e("扫码充电中途测试", "2.1");
			ResultSet rs=st.executeQuery();
			Log.e("扫码充电中途测试", "2.2");
			
			
			if(rs.next())
			{
				String strState = rs.getString("ID");
				// ID has its whitespace stripped before Integer.valueOf, which throws on any other
				// non-digit, and that lands in the catch below.
				strState=strState.replaceAll("\\s*", "");//去除字符串的空格
				zhuanghu_id= Integer.valueOf(strState);
				float strState1 = rs.getFloat("YvE");
				
				strState=strState.replaceAll("\\s*", "");//去除字符串的空格
				zhuanghu_yue = strState;
				result3 = strState1;
				
				Log.e("扫码充电中途测试", "3");
				
			}
			else
			{
				Log.e("扫码充电中途测试", "4");
				Toast.makeText(saomachongdianActivity.this, "账户异常，请确认已充值", 5000).show();
			}
		} 
		catch (Exception e4) {
			Toast.makeText(saomachongdianActivity.this, "数据库异常，请联系服务商", 3000).show();
			tv.setText(e4.toString());
		}
		
		Log.e("扫码充电切换到注册界面", "正常3");
		
		//返回
		button_3_fanhui = (Button) findViewById(R.id.button_3_fanhui);
		// Starts MainActivity and finishes this activity, the same as onBackPressed.
		button_3_fanhui.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			//如果要连接跳转，
			//先用startactivite是因为跳转前跳转后界面都在任务栈内（先进后出）。
			//再用finish()是由于栈内的跳转前界面删除。
			Intent intent = new Intent();
			intent.setClass(saomachongdianActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			}
		});
		//检测
		button_3_jiance = (Button) findViewById(R.id.button_3_jiance);
		button_3_jiance.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				Log.e("jc中途测试", "1.1");
    			// A station number is required; the port comes from the spinner through cdz_dkh.
    			if (TextUtils.isEmpty(editText_3_chongdianzhuangbianhao.getText().toString())) 
    			{
    				editText_3_chongdianzhuangbianhao.setError("请输入充电桩编号");
    				editText_3_chongdianzhuangbianhao.requestFocus();
    			}
    			else
    			{
    				
    				// Reconnects before each check, so the connection from onCreate is not reused.
    				ketnoi();
    				
    				Log.e("jc中途测试", "1.2");
    				
    				try {
    					Log.e("jc中途测试", "2");
    					// Meter lookup keyed on station number and port. Only the first row is
    					// read, and only its MeterState is used here.
    					PreparedStatement ps = conn.prepareStatement("SELECT [MeterName],[CDZKH],[mDate],[MeterState],[price] FROM [CDZ_BJ].[dbo].VIEW_MeterInfo WHERE MeterName = ? and CDZKH = ? ");
    					strchongdianzhuangbianhao =editText_3_chongdianzhuangbianhao.getText().toString();    					
    					ps.setString(1, strchongdianzhuangbianhao);
    					ps.setInt(2, cdz_dkh);
    					Log.e("jc中途测试", "2.1");
    					ResultSet rs=ps.executeQuery();
    					Log.e("jc中途测试", "2.2");
    					
    					
    					if(rs.next())
    					{
	    						String strState = rs.getString("MeterState");
	    						
	    						strState=strState.replaceAll("\\s*", "");//去除字符串的空格
	    								Log.e("jc中途测试3", strState);
	    								
	    						// Only state 13 is reported as ready here, while the charge button
	    						// also accepts 7 and 11.
	    						if(strState.equals("13"))	
	    						{
	    							Toast.makeText(saomachongdianActivity.this, "充电桩正常，等待充电中", 5000).show();
	    						}
	    						else
	    						{
	    							Toast.makeText(saomachongdianActivity.this, "充电桩异常，机器维护中", 5000).show();
	    						}
    							
    					}
    					else
    					{
    						Log.e("用户名登陆", "失败2");
    						Toast.makeText(saomachongdianActivity.this, "充电桩不存在或已停用，请联系管理员", 5000).show();
    					}
    				} 
    				catch (Exception e2) {
    					Toast.makeText(saomachongdianActivity.this, "数据库异常，请联系服务商", 3000).show();
    					tv.setText(e2.toString());
    				}
	
    			}//else
    				
			}
		});
		//充电
		button_3_chongdian = (Button) findViewById(R.id.button_3_chongdian);
		button_3_chongdian.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("中途测试", "1.1");
    			// Three guards run in order before any database work: the station number must not
    			// be empty, the amount must not be empty, and checknum must then return 2.
    			if (TextUtils.isEmpty(editText_3_chongdianzhuangbianhao.getText().toString())) 
    			{
    				Log.e("中途测试", "1.11");
    				editText_3_chongdianzhuangbianhao.setError("请输入充电桩编号");
    				editText_3_chongdianzhuangbianhao.requestFocus();
    			}
    			else
    			{
    				Log.e("中途测试", "1.12");
    				if (TextUtils.isEmpty(editText_3_chongdiandata.getText().toString())) 
        			{
    					Log.e("中途测试", "1.13");
        				editText_3_chongdiandata.setError("请输入充电数值");
        				editText_3_chongdiandata.requestFocus();
        			}
    				else
					{
					
						
						chongdiandata = editText_3_chongdiandata.getText().toString();
						checknum(chongdiandata);
						if(chongdiandata_jianyan == 2)//判断数字框数字
						{
						chongdiandata_jianyan = 0;
						
		    			ketnoi();
		    			
		    			Log.e("中途测试2", "1.2");
		    			try {
		    				
		    				Log.e("中途测试3", "2");
		    				
		    				// Same meter query as the check button, but here the price column is
		    				// used as well.
		    				PreparedStatement ps = conn.prepareStatement("SELECT [MeterName],[CDZKH],[mDate],[MeterState],[price] FROM [CDZ_BJ].[dbo].VIEW_MeterInfo WHERE MeterName = ? and CDZKH = ? ");
		    				strchongdianzhuangbianhao =editText_3_chongdianzhuangbianhao.getText().toString();    					
	    					ps.setString(1, strchongdianzhuangbianhao);
	    					ps.setInt(2, cdz_dkh);
		    				Log.e("中途测试", "2.1");
		    				ResultSet rs=ps.executeQuery();
		    				Log.e("中途测试", "2.2");

		    				
		    				if(rs.next())
		    				{
		    					String strState = rs.getString("MeterState");
		    					strState=strState.replaceAll("\\s*", "");//去除字符串的空格
		    					String strdianjia = rs.getString("price");
		    					strdianjia=strdianjia.replaceAll("\\s*", "");//去除字符串的空格
		    					// The price text is cut down to digits only: "1.2345" becomes
		    					// "12345", and a five-digit result is padded to six digits, giving
		    					// "012345". Other lengths are kept as they are. This string goes
		    					// to ClientThread, while the numeric price below is read with
		    					// getFloat.
		    					strdianjia=strdianjia.replaceAll("[^\\d]", "");//去除非数字字符
		    					if(strdianjia.length() ==5)
		    					{
		    						strdianjia = "0"+strdianjia;
		    					}
	    						
	    						Log.e("电价中途测试", strdianjia);
		    					// These entries are saved as soon as the meter row is found,
		    					// before its state is checked, so a station rejected below still
		    					// overwrites them. State "1" is written here, and handler writes
		    					// "2" on 0x78.
		    					SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);
		    					SharedPreferences.Editor editor = pref.edit();
		    					editor.putString("zhuanghu_chongdianzhangbianhao", strchongdianzhuangbianhao);
		    					editor.putInt("zhuanghu_chongdianzhangduankou", cdz_dkh);
		    					editor.putString("zhuanghu_chongdianzhang_zt", "1");
		    					editor.putString("zhuanghu_dianjia", strdianjia);
		    					editor.commit(); //存储
		    					Log.e("开始充电", strState);
		    					// Charging goes ahead only for MeterState 13, 7 or 11.
		    					if(strState.equals("13") || strState.equals("7") || strState.equals("11") )	
	    						{
		    										PreparedStatement st_yue = null;
		    										try {
		    											ketnoi();
		    											// The phone number and id for the request come from
		    											// preferences here, not from the onCreate query.
		    											SharedPreferences pref_yue = getSharedPreferences("user_data", MODE_PRIVATE);
		    											zhuanghu_yue = pref_yue.getString("zhuanghu_yue","");
		    											String zhuanghu_iphone = pref_yue.getString("zhuanghu_iphone","");
		    											int zhuanghu_id = pref_yue.getInt("zhuanghu_id",0);
		    											// Numeric price, used to convert between energy and
		    											// money.
		    											float strState1 = rs.getFloat("price");
		    											String str_chongdian_dianliang = null;
		    											// By energy: money = value × price. For example, 10
		    											// at price 1.5 gives 15.0, formatted as "15.00".
		    											if(str1.equals("按电量充电"))
		    											{
		    												float result1=Float.parseFloat(chongdiandata);	
		    												float result2 = result1 * strState1;
		    												chongdian_dianliang = result1;
		    												chongdian_jinge = result2;
		    												str_chongdian_dianliang = String.format("%.2f",chongdian_jinge );
		    												Log.e("电量充电中途测试", str_chongdian_dianliang);
		    											}
		    											if(str1.equals("其他"))
		    											{
		    												editText_3_danwei.setText("分");
		    											}
		    											// By amount: energy = value / price. For example, 20
		    											// at 1.5 gives 13.33 while the money stays 20.0,
		    											// formatted as "20.00". In both modes the string
		    											// holds the money amount.
		    											if(str1.equals("按金额充电"))
		    											{
		    												float result1=Float.parseFloat(chongdiandata);	
		    												float result2 = result1 / strState1;
		    												chongdian_dianliang = result2;
		    												chongdian_jinge = result1;
		    												str_chongdian_dianliang = String.format("%.2f",chongdian_jinge );
		    												Log.e("电量充电中途测试1", str_chongdian_dianliang);
		    											}
		    											
		    											
		    											
		    											// Any mode other than by energy or by amount, such
		    											// as the time mode, leaves the string null and only
		    											// shows a toast.
		    											if(str_chongdian_dianliang == null)
		    											{
		    												Toast.makeText(saomachongdianActivity.this, "请选择按电量或按金额充电", 5000).show();
		    											}
		    											else if(chongdian_jinge < result3 )
		        										{
		    											// Takes the first valid channel row with iType 2,
		    											// ordered by lowest ConnNum. Its para value,
		    											// stripped of whitespace, and its freq value become
		    											// ClientThread's second and third arguments.
		    											st_yue = conn.prepareStatement("SELECT [id],[para],[freq],[ConnNum] FROM [CDZ_BJ].[dbo].ChannelInfo WHERE iType = 2 and ifvalid = 1 order by ConnNum");
		    											Log.e("cd中途测试", "2.1");
		    											ResultSet rs_cd=st_yue.executeQuery();
		    											Log.e("cd中途测试", "2.2");
		    											if(rs_cd.next())
		    											{
		    												Log.e("cd中途测试", "2.21");
		    												String strip_add=rs_cd.getString("para");
		    												strip_add=strip_add.replaceAll("\\s*", "");//去除字符串的空格	
		    												
		    												String strid = Integer.toString(zhuanghu_id);
		    												
		    											    int port_houtai = rs_cd.getInt("freq");
		    											    Log.e("cd中途测试", "2.3");
		    											    Log.e("cd中途测试", "ip"+strip_add);
		    											    
		    											    // The money string loses its dot before sending:
		    											    // "15.00" becomes "1500", so the value goes out in
		    											    // hundredths.
		    											    str_chongdian_dianliang=str_chongdian_dianliang.replaceAll("[^\\d]", "");//去除非数字字符
		    											    // handler is the main-thread handler created further
		    											    // down in onCreate. It is already set by the time
		    											    // any click runs, because onCreate finishes first.
		    											    clientThread = new ClientThread(handler, strip_add, port_houtai,strchongdianzhuangbianhao,cdz_dkh,zhuanghu_iphone,strid,strdianjia);
		    											    new Thread(clientThread).start();
		    											    Log.e("cd中途测试", "2.4");
		    											    try {					
		        												// Waits one second on the calling thread after
		        												// starting the client, before using its revHandler.
		        												// An exception in this block is only printed, with
		        												// no toast.
		        												Thread.sleep(1000);//主线程暂停1秒
		        												Log.e("cd中途测试", "2.5");
		        												Message msg = new Message();
		        												// Message 0x345 carries the digit string of the
		        												// money amount.
		        												msg.what = 0x345;
		        												msg.obj = str_chongdian_dianliang;
		        												clientThread.revHandler.sendMessage(msg); //send msg to RevThread	
		        												Log.e("cd中途测试", "2.6");
		        											}
		        											catch (Exception e) {
		        												e.printStackTrace();
		        											}
		    										    Log.e("cd中途测试", "1.2");
		    											}
		    											else
		    											{
		    												Log.e("cd中途测试", "3.2");
		    												Toast.makeText(saomachongdianActivity.this, "后台通讯异常", 5000).show();
		    											}
		        										}
		    											else
		    											{
		    												Toast.makeText(saomachongdianActivity.this,"账户余额不足", 5000).show();
		    											}		    												
		    										} 
		    										catch (Exception e8) {
		    											e8.printStackTrace();
		    											Toast.makeText(saomachongdianActivity.this, "数据库异常，请联系服务商", 3000).show();
		    											tv.setText(e8.toString());
		    										}
	    						}
		    					else
		    					{
		    						Log.e("用户名登陆", "失败2");
		    						Toast.makeText(saomachongdianActivity.this, "充电桩状态异常或被占用，请联系管理员", 5000).show();
		    					}
		    				}
		    				else
		    				{
		    					Log.e("用户名登陆", "失败2");
		    					Toast.makeText(saomachongdianActivity.this, "充电桩不存在或已停用，请联系管理员", 5000).show();
		    				}
		    			} 
		    			catch (Exception e3) {
		    				Toast.makeText(saomachongdianActivity.this, "数据库异常，请联系服务商", 3000).show();
		    				tv.setText(e3.toString());
		    			}
						}
					}
	    			}//else

			}
		});
		// Created on the main thread in onCreate, so its messages run there and can update views
		// and show toasts.
		handler = new Handler() {  
            //接收到消息后的处理  
            @Override
            public void handleMessage(Message msg) {   
               System.out.println("zha_15");
               //判断发送的消息  
               if(msg.what == 0x78)  
               {  
                   //更新界面  
            	   result3 = result3 - chongdian_jinge;
            	    
            	   zhuanghu_yue= String.format("%.2f",result3);
            	   SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);
   					SharedPreferences.Editor editor = pref.edit();
   					
   					editor.putString("zhuanghu_chongdianzhang_zt", "2");
   					editor.putString("zhuanghu_yue",zhuanghu_yue);		
   					editor.commit(); //存储
            	   System.out.println("zha_4");
            	   Toast.makeText(saomachongdianActivity.this, "充电成功", 5000).show();
               }
               // 0x79 only shows a toast; the balance and stored state stay as they were.
               if(msg.what == 0x79)  
               {  
                   //更新界面  
            	   System.out.println("zha_4");
            	   Toast.makeText(saomachongdianActivity.this, "充电枪未连接", 5000).show();
               }
            }  
               
        };
		
		//扫码
		button_3_saoma = (Button) findViewById(R.id.button_3_saoma);
    	button_3_saoma.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {			
				Intent intent = new Intent(saomachongdianActivity.this,CaptureActivity.class);
				// Request code 1 starts the scanner; onActivityResult does not check the code.
				startActivityForResult(intent, 1);
			}
		});
		//充电桩端口
    	chongdianzhuangduankou = (Spinner) findViewById(R.id.spinner_chongdianzhuangduankou);
    	// Seeds str2 from the current selection; cdz_dkh itself changes only in the listener.
    	str2=(String) chongdianzhuangduankou.getSelectedItem();//初始化
    	chongdianzhuangduankou.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		@Override
    		public void onItemSelected(AdapterView<?> parent,
    				View view, int position, long id) {
    			str2=(String) chongdianzhuangduankou.getSelectedItem();
    			if(str2.equals("1"))
    			{
    				cdz_dkh =1;
    			}
    			if(str2.equals("2"))
    			{
    				cdz_dkh =2;
    			}
    		}
 
    		@Override
    		public void onNothingSelected(AdapterView<?> parent) {
    			
    		}
    	});
    	//充电类型
    	chongdianleixing = (Spinner) findViewById(R.id.spinner_chongdianleixing);
    	// Seeds str1 from the current selection, replacing the field's default label.
    	str1=(String) chongdianleixing.getSelectedItem();//初始化
    	chongdianleixing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		@Override
    		public void onItemSelected(AdapterView<?> parent,
    				View view, int position, long id) {
    			str1=(String) chongdianleixing.getSelectedItem();
    			// Only the unit label changes here; the charge handler reads str1 when it is
    			// clicked.
    			if(str1.equals("按电量充电"))
    			{
    				editText_3_danwei.setText("度");
    			}
    			if(str1.equals("按时间充电"))
    			{
    				editText_3_danwei.setText("分");
    			}
    			if(str1.equals("按金额充电"))
    			{
    				editText_3_danwei.setText("元");
    			}
    		}

    		@Override
    		public void onNothingSelected(AdapterView<?> parent) {
    			
    		}
       });
    	
 }
	//扫码之后的处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with data fills in the station number. Both buttons read the number
		// back from the field when clicked, so an edit typed after scanning takes effect.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				editText_3_chongdianzhuangbianhao.setText(bundle.getString("result"));
				strchongdianzhuangbianhao =bundle.getString("result");
			}
		}
	}
	//返回键
	@Override
	public void onBackPressed() {
		// Goes back by starting MainActivity anew rather than returning through the stack, then
		// finishes this activity.
		Log.e("切换到注册界面", "正常");
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {  //退出界面时关闭数据库连接
		super.onDestroy();
		try {
			// Closes only the connection held last; conn is still null if no connection attempt
			// has succeeded.
			if (conn != null) conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
