/*
 * Lists the installed apps that can be launched so the user can mark which ones count as games,
 * and saves those choices through GameStore. onCreate builds the toolbar and views, then starts
 * LoadAppsTask. That task resets the list, scans installed packages off the main thread and sorts
 * them with selected entries first. Back on the main thread it shows either the RecyclerView or
 * the empty text, then hides the progress layout. The search box filters the adapter only on
 * submit. onDestroy closes the store and cancels the task, and leaving by back or toolbar
 * navigation posts a BooleanEvent(true) on the default EventBus.
 */
package com.valsalix.gamebooster.pro.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.gamebooster.pro.App;
import com.valsalix.gamebooster.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import unnamed.BaseActivity;
import unnamed.BooleanEvent;
import unnamed.GameEntry;
import unnamed.GameListAdapter;
import unnamed.GameStore;

public class AddGameActivity extends BaseActivity {

    /**
     * Filled by LoadAppsTask; it is written on the background thread during the scan and read on
     * the main thread when the list is shown.
     */
    public ArrayList<GameEntry> games;
    public RecyclerView recyclerView;
    /**
     * Stays null until a scan finds at least one app, so search submits before then do nothing.
     */
    public GameListAdapter adapter;
    public GameStore gameStore;
    public TextView emptyText;
    public RelativeLayout progressLayout;
    /**
     * Kept so onDestroy can cancel a scan that is still running.
     */
    public AsyncTask<Void, Void, Void> loadTask;

    /**
     * Holds the activity only weakly so a running scan does not keep a finished activity in
     * memory; each phase re-reads the reference and stops if the activity is gone or finishing.
     */
    public static class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<AddGameActivity> activityRef;

        public LoadAppsTask(AddGameActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPreExecute() {
            AddGameActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Clears any earlier results so the scan starts from an empty list and a fresh
            // adapter.
            activity.games = new ArrayList<>();
            activity.adapter = null;
        }

        @Override
        public Void doInBackground(Void... params) {
            AddGameActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            // Package names chosen before; when this is null, every entry is marked unselected.
            ArrayList<String> selectedPackages = activity.gameStore.getSelected();
            List<ApplicationInfo> apps = activity.getPackageManager().getInstalledApplications(
                    0);
            PackageManager pm = activity.getPackageManager();

            for (ApplicationInfo app : apps) {
                if (isCancelled()) {
                    break;
                }

                try {
                    // Skips null entries, this app itself and any package with no launcher intent,
                    // so only apps the user could start are listed.
                    if (app == null || app.packageName.equals(App.getContext().getPackageName()) ||
                            activity.getPackageManager()
                                    .getLaunchIntentForPackage(app.packageName) == null) {
                        continue;
                    }
                    GameEntry game = new GameEntry(pm.getApplicationLabel(app).toString(),
                            app.packageName,
                            app,
                            pm);
                    if (selectedPackages != null && selectedPackages.contains(
                            game.getPackageName())) {
                        game.setSelected(true);
                    } else {
                        game.setSelected(false);
                    }

                    // Relies on GameEntry equality to keep one entry per app.
                    if (!activity.games.contains(game)) {
                        activity.games.add(game);
                    }
                } catch (Exception e) {
                    // A failure on one package is printed and skipped, so the rest of the scan
                    // goes on.
                    e.printStackTrace();
                }
            }

            if (activity.games.size() > 0) {
                // Collections.sort is stable, so sorting by name and then by selection puts
                // selected apps on top with each group in alphabetical order. Example: b
                // (selected), A, c (selected) becomes A, b, c, then b, c, A.
                Collections.sort(activity.games,
                        (GameEntry o1, GameEntry o2) -> compareByName(o1, o2));
                Collections.sort(activity.games,
                        (GameEntry o1, GameEntry o2) -> compareBySelected(o1, o2));
                // The adapter is created only for a non-empty list; onPostExecute attaches it.
                activity.adapter = new GameListAdapter(activity, activity.games);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            AddGameActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (activity.games.size() > 0) {
                activity.emptyText.setVisibility(View.GONE);
                LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                activity.recyclerView.setLayoutManager(layoutManager);
                activity.recyclerView.setHasFixedSize(true);
                activity.recyclerView.setAdapter(activity.adapter);
            } else {
                activity.emptyText.setVisibility(View.VISIBLE);
            }
            // The progress layout is hidden in both outcomes.
            activity.progressLayout.setVisibility(View.GONE);
        }

        public static int compareByName(GameEntry lhs, GameEntry rhs) {
            // Lower-cases both labels so case does not affect order, e.g. "apex" sorts before
            // "Zoo".
            return lhs.getLabel().toLowerCase().compareTo(rhs.getLabel().toLowerCase());
        }

        public static int compareBySelected(GameEntry left, GameEntry right) {
            // The arguments are swapped so true ranks before false. A selected left against an
            // unselected right gives compare(false, true) = -1, which puts left first.
            return Boolean.compare(right.isSelected(), left.isSelected());
        }
    }

    @Override
    public void onBackPressed() {
        // Posted before the activity finishes; this runs for both the hardware back key and
        // toolbar navigation, since onNavigationClicked calls here.
        EventBus.getDefault().post(new BooleanEvent(true));
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addgame);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        gameStore = new GameStore(this);
        progressLayout = findViewById(R.id.rlProgress);
        emptyText = findViewById(R.id.empty);
        recyclerView = findViewById(R.id.recyclerView);
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadAppsTask(this);
        // The scan starts on every onCreate, including when the activity is recreated.
        loadTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_addgame, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (adapter != null) {
                    // A null or empty query is passed on as an empty string, so filter never
                    // receives null.
                    if (TextUtils.isEmpty(query)) {
                        adapter.filter("");
                    } else {
                        adapter.filter(query);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's default handling;
                // filtering happens only on submit.
                return false;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(AddGameActivity::onQueryFocusChanged);

        return true;
    }

    public static void onQueryFocusChanged(View view, boolean hasFocus) {
        // Focus changes of the search field need no handling.
    }

    @Override
    public void onDestroy() {
        // Guarded because these fields are still null if onCreate did not reach their assignment.
        if (gameStore != null) {
            gameStore.close();
        }
        if (loadTask != null) {
            // cancel(true) makes isCancelled return true, which ends the scan loop at its next
            // package, and may also interrupt the background thread.
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes one selection change straight to GameStore; the in-memory games list is left
     * unchanged here.
     */
    public void setGameSelected(String packageName, boolean selected) {
        if (selected) {
            gameStore.select(packageName);
        } else {
            gameStore.deselect(packageName);
        }
    }

    private void onNavigationClicked(View v) {
        onBackPressed();
    }
}
