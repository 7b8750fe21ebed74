/*
 * Handles the payment SDK's callback for this app: on a result code of 0 it records the payment as
 * one MoneyIO row over a direct JDBC connection, then returns to MainActivity. onCreate reads the
 * order and amount values from the "user_data" preferences before handleIntent dispatches to onReq
 * or onResp, so those fields are filled when onResp runs. ketnoi stores the connection in conn,
 * and onDestroy closes it.
 */
package com.ralvorio.www.hkapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvorio.www.hkapp.MainActivity;
import com.ralvorio.www.hkapp.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;
	String weixin_dingdanhao,price,pay_weixin,zhuanghu_yue;

	TextView zhifubao_jinge;
	int dianbiao_id,zhuanghu_id;
	Connection conn;
	TextView tv;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		tv = (TextView) findViewById(R.id.tv);

		SharedPreferences pref=getSharedPreferences("user_data", MODE_PRIVATE);
		pay_weixin=pref.getString("pay_weixin", "");
		// Passing the field itself as the default means a missing key keeps its initial value,
		// which is 0 for zhuanghu_id and null for zhuanghu_yue.
		zhuanghu_id=pref.getInt("zhuanghu_id", zhuanghu_id);
		zhuanghu_yue=pref.getString("zhuanghu_yue", zhuanghu_yue);
		price=pref.getString("price", "0");
		weixin_dingdanhao=pref.getString("weixin_dingdanhao", "");
		Log.e("20170919", "缴费3+"+price);
		Log.e("20170919", "缴费4+"+pay_weixin);
		dianbiao_id=pref.getInt("dianbiao_id", 0);
		Log.e("回调测试1", "正常");
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

		Log.e("回调测试2", "正常");

		// handleIntent parses the launching intent and calls back onReq or onResp on this
		// activity.
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent keeps getIntent in step with the newest callback when the running activity is
		// reused.
		setIntent(intent);
		api.handleIntent(intent, this);
		Log.e("回调测试3", "正常");
	}

	@Override
	public void onReq(BaseReq req) {
		Log.e("回调测试4", "正常");
	}
	
	public void ketnoi()
	{
		try {
			// Permitting everything lets the connect and the insert run on the main thread without
			// StrictMode rejecting the network access.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			// Loading the jTDS class registers it with DriverManager, so the jdbc:jtds URL
			// resolves.
			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			// The server address comes from the "db_server" preference. If connecting fails, tv
			// shows the exception text and conn keeps its old value, which is null on the first
			// call.
			conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getSharedPreferences("user_data", MODE_PRIVATE).getString("db_server", "203.0.113.10:1433") + "/JZQSTATION;tds=8.0;lastupdatecount=true;user=AppWorker;password=YOUR_DB_PASSWORD;");
		} catch (Exception e) {
			tv.setText(e.toString());
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e("回调测试5", "正常");
		Log.e("回调测试7", "结果："+resp.errCode);
		Log.e("回调测试8", "正常");

		// Any other errCode is only logged, and the activity stays open.
		if (resp.errCode == 0) {
			ketnoi();
			Log.e("中途测试", "1");
			try {
				Log.e("中途测试", "2");
				//新增上传数据
				PreparedStatement ins = conn.prepareStatement("INSERT INTO [JZQSTATION].[dbo].[MoneyIO]([MeterID], [AppUserID], [CZ], [price], [zflx], [zfliushui]) VALUES( ?,?, ?,?,?,?) ");
				ins.setInt(1, dianbiao_id);//设备端`ID
				ins.setInt(2, zhuanghu_id);//app用户`ID
				// If pay_weixin is still "" or conn is null, this throws. The catch then shows a
				// toast, but the code still navigates on.
				ins.setFloat(3, Float.parseFloat(pay_weixin));//余额
				ins.setFloat(4, Float.parseFloat(price));//缴费金额
				ins.setInt(5, 99);//缴费类型
				ins.setString(6, weixin_dingdanhao);//流水号
				Log.e("中途测试", "2.1");

				ins.executeUpdate();
				Log.e("中途测试", "2.2");
				// The stored amounts are reset only after executeUpdate returns, so a failed
				// insert leaves them unchanged.
				SharedPreferences sp=getSharedPreferences("user_data", MODE_PRIVATE);
				SharedPreferences.Editor editor=sp.edit();
				editor.putString("pay_weixin", "0");
				editor.putString("pay_weixin_fen", "0");
				editor.commit();
				Log.e("中途测试", "2.3");
			} catch (Exception e) {
				Toast.makeText(WXPayEntryActivity.this, "数据库异常，请联系服务商", 3000).show();
				tv.setText(e.toString());
			}
			Log.e("回调测试6", "正常");

			// This runs whether or not the insert succeeded.
			Intent it = new Intent();
			it.setClass(WXPayEntryActivity.this, MainActivity.class);
			startActivity(it);
			finish();
		}
	}

	@Override
	protected void onDestroy() {  //退出界面时关闭数据库连接
		super.onDestroy();
		try {
			// conn is null if ketnoi never ran or never connected.
			if (conn != null) conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
