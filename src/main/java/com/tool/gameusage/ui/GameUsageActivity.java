/*
 * Shows per-app usage for a period the user picks from a spinner, with a formatted total. onCreate
 * wires the toolbar, the empty and progress views, a RecyclerView backed by UsageAdapter, and a
 * spinner filled from the duration string array with this activity as its listener. Choosing a
 * spinner entry asks the UsageTracker singleton, given this activity, to recompute over the list
 * held in UsageCache. showUsage is the UsageListener callback that takes the result, updates the
 * empty view and adapter, hides the progress bar and prints the total.
 */
package com.tool.gameusage.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.gamebooster.pro.R;

import java.util.List;

import unnamed.BaseActivity;
import unnamed.LifecycleListener;
import unnamed.TimeFormatter;
import unnamed.UsageAdapter;
import unnamed.UsageCache;
import unnamed.UsageListener;
import unnamed.UsageTracker;

public class GameUsageActivity extends BaseActivity implements UsageListener,  LifecycleListener, AdapterView.OnItemSelectedListener {

    public ProgressBar progressBar;
    public TextView emptyView;
    public RecyclerView recyclerView;
    public UsageAdapter adapter;

    /**
     * The toolbar's navigation arrow behaves exactly like the system back button.
     */
    private void onNavigationClick(View view) {
        onBackPressed();
    }

    @Override
    public void showUsage(List usageStats, long totalSec, int period) {
        // The empty view appears only for a zero-length list, but the adapter is still handed that
        // list below.
        if (usageStats.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        adapter.setItems(usageStats);
        // The progress bar is hidden once any result arrives, including an empty one.
        progressBar.setVisibility(View.GONE);
        // The total is looked up and set on every call; TimeFormatter turns the second count into
        // display text.
        TextView tvAll = findViewById(R.id.tvTotalUsage);
        tvAll.setText(TimeFormatter.format(totalSec));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_usage);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        emptyView = findViewById(R.id.empty);

        progressBar = findViewById(R.id.progressBar);

        adapter = new UsageAdapter(this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        Spinner spinner = findViewById(R.id.spinner);
        ArrayAdapter spinnerArrayAdp =
                new ArrayAdapter(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.duration));
        spinner.setAdapter(spinnerArrayAdp);
        // Because the listener is attached here, the spinner's initial selection also reaches
        // onItemSelected.
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // The spinner position is passed straight through as the period, so the order of the
        // duration array decides which period each entry means; with no cached usage nothing is
        // recomputed and the progress bar stays visible.
        if (UsageCache.usageList != null && UsageCache.usageList.size() > 0) {
            UsageTracker.getInstance().with(this).setPeriod(position, UsageCache.usageList);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Load start and end are ignored; only showUsage changes the progress bar.
     */
    @Override
    public void onLoadStart() {

    }

    @Override
    public void onLoadEnd() {

    }
}
