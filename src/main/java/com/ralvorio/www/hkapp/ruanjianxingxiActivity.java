/*
 * Shows the ruanjianxingxi layout and sends the user to LoginActivity from either its return
 * button or the system back key, finishing itself each time so it does not stay on the back stack.
 */
package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class ruanjianxingxiActivity extends Activity {

    Button button_7_fanhui;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ruanjianxingxi);

        button_7_fanhui = (Button) findViewById(R.id.button_7_fanhui);
        button_7_fanhui.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Log.e("切换到注册界面","正常");
                Intent intent = new Intent();
                intent.setClass(ruanjianxingxiActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.e("切换到注册界面","正常");
        Intent intent = new Intent();
        intent.setClass(ruanjianxingxiActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
