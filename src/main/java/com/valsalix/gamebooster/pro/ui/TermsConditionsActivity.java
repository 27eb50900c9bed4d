/*
 * Shows the terms and conditions layout under a toolbar whose up arrow closes the screen. The
 * activity keeps no state and calls no other part of the app.
 */
package com.valsalix.gamebooster.pro.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.valsalix.gamebooster.pro.R;

import unnamed.BaseActivity;

public class TermsConditionsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        // Calls finish directly rather than going through onBackPressed.
        finish();
    }

}
