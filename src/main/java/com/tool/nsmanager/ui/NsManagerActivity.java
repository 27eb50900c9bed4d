/*
 * Lists stored notifications from "tbl_notification", loads more rows as the user scrolls, and
 * lets the user open, dismiss or clear them. onCreate opens the shared DatabaseHelper and, when
 * the "enabled" preference is true, runs LoadNotificationsTask. That task counts the rows, reads
 * the first page into notifications, and then either builds the adapter or shows the empty state.
 * The adapter's scroll listener runs PageLoadTask, which appends the next page. Both tasks reach
 * the activity through a weak reference and write its fields directly, so each step first checks
 * that the activity still exists and is not finishing.
 */
package com.tool.nsmanager.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cdflynn.android.library.checkview.CheckView;

import com.valsalix.gamebooster.pro.R;
import com.tool.nsmanager.service.NLService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.DatabaseHelper;
import unnamed.EndlessScrollListener;
import unnamed.NotificationAdapter;
import unnamed.NotificationItem;
import unnamed.NotificationRecord;
import unnamed.PrefsHelper;

public class NsManagerActivity extends BaseActivity {
    /**
     * Pairs the startActivityForResult call in onOptionsItemSelected with the check in
     * onActivityResult, which ignores results that carry any other request code.
     */
    private static final int REQUEST_CODE_SETTINGS = 12;

    /**
     * Backing list shared by the adapter and both tasks. LoadNotificationsTask replaces it in
     * onPreExecute and onNotificationClick removes from it, so the adapter must wrap this same
     * instance. It is null until a first load starts.
     */
    private List<NotificationItem> notifications;
    private NotificationAdapter adapter;
    private ProgressBar progressBar;
    private RelativeLayout mainLayout;
    private RelativeLayout animationLayout;
    private RelativeLayout resultLayout;
    private ListView listView;
    private Handler handler;
    private TextView statusText;
    private TextView totalText;
    private RelativeLayout noNotificationsLayout;
    private CheckView checkView;
    private Menu menu;
    private DatabaseHelper database;
    /**
     * Row count read by LoadNotificationsTask before the first page. The clean-all result and the
     * empty-state result both display it.
     */
    private int totalCount;
    /**
     * Start offset of the first page read. PageLoadTask later sets it to the adapter count.
     */
    private int pageOffset = 0;
    /**
     * Set when the list is switched on, either by the preference at creation or by a "1" settings
     * result. While it is false the clean-all button does nothing.
     */
    private boolean listEnabled = false;
    /**
     * Holds the latest LoadNotificationsTask so that a new load or a back press can cancel it.
     * PageLoadTask instances are not stored here.
     */
    private AsyncTask loadTask;

    private final View.OnClickListener btnCleanAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!listEnabled) return;
            // Clearing requires an enabled list with at least one loaded item; a null or empty
            // list returns at once.
            if (notifications == null || notifications.size() == 0) return;
            NLService.lastKey = "";
            menu.findItem(R.id.action_setting).setVisible(false);
            animationLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
            database.clearTable("tbl_notification");
            // The animation stays visible for 3000 ms before the result layout appears. The total
            // it shows is totalCount from the last full load, not a fresh count.
            new Handler().postDelayed(this::showResultLayout, 3000);
        }

        private void showResultLayout() {
            animationLayout.setVisibility(View.GONE);
            totalText.setText(String.valueOf(totalCount));
            resultLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * cancel(true) asks for interruption. LoadNotificationsTask checks isCancelled before each
     * row, so a cancelled load stops adding items.
     */
    private void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_manager);
        // Opens the singleton helper. onDestroy closes that same instance, so the two calls must
        // stay paired.
        DatabaseHelper.getInstance(this).open();
        database = DatabaseHelper.getInstance(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onNavigateUp(v));
        bindViews();
        listView.setOnItemClickListener((adapterView, view, i, l)
                -> onNotificationClick(adapterView, view, i, l));
        // When the preference is off, no task runs and no adapter is created, so the list stays
        // hidden until a "1" settings result arrives.
        if (PrefsHelper.of(this).getBoolean("enabled", false)) {
            // Cancels any previous load before starting a new one, so two tasks never fill the
            // same notifications list.
            cancelLoadTask();
            loadTask = new NsManagerActivity.LoadNotificationsTask(this);
            loadTask.execute();
            listView.setVisibility(View.VISIBLE);
            listEnabled = true;
        } else {
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            listEnabled = false;
            pageOffset = 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_notification_setting, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        DatabaseHelper.getInstance(this).close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The load is cancelled after the superclass handles back, and finish is then called
        // explicitly.
        cancelLoadTask();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_setting) {
            startActivityForResult(new Intent(this, NSSettingActivity.class),
                    REQUEST_CODE_SETTINGS);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onNavigateUp(View v) {
        onBackPressed();
    }

    private void bindViews() {
        findViewById(R.id.btnCleanAll).setOnClickListener(btnCleanAllListener);
        progressBar = findViewById(R.id.progressBar);
        mainLayout = findViewById(R.id.rlMain);
        animationLayout = findViewById(R.id.rlAnimation);
        resultLayout = findViewById(R.id.rlResult);
        listView = findViewById(R.id.endListView);
        handler = new Handler();
        statusText = findViewById(R.id.tvStatus);
        totalText = findViewById(R.id.tvTotalNotifications);
        noNotificationsLayout = findViewById(R.id.rlNoNotifications);
        checkView = findViewById(R.id.checkView);
    }

    /**
     * Looks up a PendingIntent in NLService.pendingIntents, keyed by the post time as a string; a
     * post time of 42 is found under "42". If sending succeeds, the method returns and the entry
     * stays in both the list and the table. Otherwise the app's launch intent is started when one
     * exists, the row is deleted by id, and the item is removed.
     */
    private void onNotificationClick(AdapterView<?> adapterView, View view,
                                     int position, long id) {
        try {
            int rowId = notifications.get(position).getId();
            long timestamp = notifications.get(position).getPostTime();
            String pkg = notifications.get(position).getPackageName();
            PendingIntent pi = NLService.pendingIntents
                    .get(String.valueOf(timestamp));
            if (pi != null) {
                try {
                    pi.send();
                    // A successfully sent pending intent keeps the entry in the list.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent launch = getPackageManager()
                    .getLaunchIntentForPackage(pkg);
            if (launch != null) {
                startActivity(launch);
            }
            // This line is reached only when no pending intent was found or sending it threw.
            database.delete("tbl_notification", "id", String.valueOf(rowId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also runs after the outer catch, so the item leaves the list even when the lookup, the
        // launch or the delete threw.
        notifications.remove(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes the current adapter size as the next offset. With 20 items shown, PageLoadTask reads
     * from offset 20.
     */
    private void startPageLoad() {
        int count = adapter.getCount();
        new NsManagerActivity.PageLoadTask(this, count).execute();
    }

    /**
     * Reads one page from the given offset; getRows decides the page size. Each row becomes a
     * NotificationItem carrying its app icon. A null or empty row list gives an empty list, never
     * null.
     */
    private List<NotificationItem> queryPage(int offset) {
        List<NotificationItem> result = new ArrayList<>();
        List<NotificationRecord> rows = database.getRows("tbl_notification", offset);
        if (rows != null && rows.size() > 0) {
            Iterator<NotificationRecord> it = rows.iterator();
            while (it.hasNext()) {
                NotificationRecord row = it.next();
                result.add(new NotificationItem(row.getTitle(), row.getText(), row.getPackageName(),
                        row.getPostTime(), row.getId(),
                        AppUtils
                                .getAppIcon(this, row.getPackageName()), row.getSubText()));
            }
        }
        return result;
    }

    /**
     * Must run after notifications has been filled. Later removals show through
     * notifyDataSetChanged, and PageLoadTask appends rows through addAll.
     */
    private void initAdapter() {
        adapter = new NotificationAdapter(this,
                R.layout.activity_notification_row, notifications);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                   int totalItemCount) {
                startPageLoad();
            }
        });
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != REQUEST_CODE_SETTINGS) return;
        if (resultCode == Activity.RESULT_OK) {
            // Throws when the result has no "nsmanager" extra. Values other than "1" and "0"
            // change nothing.
            switch (Objects.requireNonNull(intent.getStringExtra("nsmanager"))) {
                case "1":
                    // When the list was off, loads the first page as onCreate does. Then shows it.
                    if (!listEnabled) {
                        cancelLoadTask();
                        pageOffset = 0;
                        loadTask = new NsManagerActivity.LoadNotificationsTask(this);
                        loadTask.execute();
                    }
                    listView.setVisibility(View.VISIBLE);
                    listEnabled = true;
                    break;
                // Hides the list but keeps the loaded items and the adapter. Because listEnabled
                // becomes false, a later "1" result starts a fresh load from offset 0.
                case "0":
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    listEnabled = false;
                    break;
            }
        }
    }

    /**
     * Loads the first page. onPreExecute gives the activity a new empty list on the UI thread,
     * doInBackground fills it, and onPostExecute chooses between the adapter and the empty state.
     */
    private static class LoadNotificationsTask extends AsyncTask {
        private final WeakReference<NsManagerActivity> activityRef;

        LoadNotificationsTask(NsManagerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            NsManagerActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            activity.notifications = new ArrayList<>();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            NsManagerActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return null;
            // The table count is narrowed to int before it is stored.
            activity.totalCount = (int) activity.database
                    .count("tbl_notification");
            List<NotificationRecord> rows = activity.database
                    .getRows("tbl_notification",
                            activity.pageOffset);
            if (rows != null && rows.size() > 0) {
                Iterator<NotificationRecord> it = rows.iterator();
                while (it.hasNext()) {
                    // If the task is cancelled mid-page, it stops here. AsyncTask then calls
                    // onCancelled instead of onPostExecute, so no adapter is built.
                    if (isCancelled()) return null;
                    NotificationRecord row = it.next();
                    activity.notifications.add(
                            new NotificationItem(row.getTitle(), row.getText(),
                                    row.getPackageName(), row.getPostTime(), row.getId(),
                                    AppUtils
                                            .getAppIcon(activity, row.getPackageName()),
                                    row.getSubText()));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            NsManagerActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            if (activity.notifications != null
                    && activity.notifications.size() > 0) {
                activity.initAdapter();
            } else {
                activity.progressBar.setVisibility(View.GONE);
                activity.mainLayout.setVisibility(View.GONE);
                activity.animationLayout.setVisibility(View.GONE);
                activity.noNotificationsLayout.setVisibility(View.VISIBLE);
                activity.checkView.check();
                activity.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.noNotificationsLayout.setVisibility(View.GONE);
                        activity.resultLayout.setVisibility(View.VISIBLE);
                        activity.totalText.setText(String.valueOf(activity.totalCount));
                        activity.statusText.setText(R.string.notification_not_found);
                    }
                }, 3000);
                // Runs immediately rather than after the delay. With no entries listed, no stored
                // pending intent can be opened from this screen.
                NLService.pendingIntents.clear();
            }
        }
    }

    /**
     * Loads the page that follows the items already shown. doInBackground stores the count
     * captured when the list end was reached into pageOffset and returns that page. onPostExecute
     * appends it to the adapter.
     */
    private static class PageLoadTask extends AsyncTask {
        private final WeakReference<NsManagerActivity> activityRef;
        /**
         * Adapter size at the moment scrolling reached the end, captured on the UI thread before
         * the task starts.
         */
        private final int count;

        PageLoadTask(NsManagerActivity activity, int count) {
            this.count = count;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            NsManagerActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return null;
            activity.queryPage(activity.pageOffset);
            // Example: with 50 items shown, the offset becomes 50.
            activity.pageOffset = count;
            return activity.queryPage(activity.pageOffset);
        }

        @Override
        protected void onPostExecute(Object o) {
            NsManagerActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;
            // Casts the raw task result back to the page list returned by doInBackground.
            activity.adapter.addAll((List) o);
        }
    }
}
