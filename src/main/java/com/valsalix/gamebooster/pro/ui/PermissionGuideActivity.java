package com.valsalix.gamebooster.pro.ui;

import android.os.Bundle;
import android.view.View;

import com.valsalix.gamebooster.pro.R;

import unnamed.BaseActivity;

/**
 * Shown by HomeActivity while the user is sent to the overlay-permission settings: a short guide
 * to turning "draw over other apps" on for this app. The button closes it.
 */
public class PermissionGuideActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_guide);
        findViewById(R.id.btnGotIt).setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View view) {
        finish();
    }

}
