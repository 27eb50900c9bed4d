/*
 * Builds the About screen once in onCreate. The toolbar becomes the support action bar with an up
 * arrow that finishes the activity. The version line is filled from the package manager's
 * versionName, and a tap on the terms row starts TermsConditionsActivity.
 */
package com.valsalix.gamebooster.pro.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.valsalix.gamebooster.pro.R;

import unnamed.BaseActivity;

/**
 * The drawer's About page: app name and version, and a row that opens the terms. The toolbar's
 * navigation icon closes it.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar has to be installed as the support action bar before getSupportActionBar can
        // hand it back.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // The up arrow's click goes straight to onBackClicked, which finishes this activity and
        // returns to the screen that started it.
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        TextView versionText = findViewById(R.id.tvVersion);
        // getVersionName's result fills the about_version format string; when the package lookup
        // fails, an empty string is filled in.
        versionText.setText(getString(R.string.about_version, getVersionName()));
        findViewById(R.id.llTerms).setOnClickListener(this::onTermsClicked);
    }

    /** The manifest's versionName; empty if the package can't be read. */
    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private void onTermsClicked(View view) {
        startActivity(new Intent(this, TermsConditionsActivity.class));
    }

    private void onBackClicked(View view) {
        finish();
    }

}
