package com.ralvorio.www.hkapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// The map is a renderer and is not rebuilt: a plain view stands where the map would be.
public class BasicMapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_map);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClass(BasicMapActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
