/*
 * Shows the static act_info screen and closes it when the ivBack view is tapped or the back key is
 * pressed; both exits end in the overridden finish, so they animate alike.
 */
package com.sydalio.gymdiet.Activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.sydalio.gymdiet.R;

import app.util.AppUtils;

import androidx.appcompat.app.AppCompatActivity;

public final class InfoActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils appUtils = new AppUtils();
        setContentView(R.layout.act_info);
        ((LinearLayoutCompat) findViewById(R.id.ivBack)).setOnClickListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition must follow super.finish() so the closing uses from_left_in
        // and from_right_out instead of the default transition.
        overridePendingTransition(R.anim.from_left_in, R.anim.from_right_out);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBack) {
            onBackPressed();
        }
    }
}
