/*
 * Exercises choosing games from installed apps and seeing them on the home screen's games tab,
 * with apps installed through Robolectric's package manager. setUp makes AsyncTask work run inline
 * on the calling thread, so idle() only has to run the results posted to the main looper. tearDown
 * clears UsageCache's static list so no test sees another's cache. The static helpers build
 * activities from the intents actually started, tap rows, read row texts and close each controller
 * in lifecycle order.
 */
package com.valsalix.gamebooster.pro.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.gamebooster.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import unnamed.GameStore;
import unnamed.UsageCache;

/** Add game and the games tab (GamesFragment), with apps in Robolectric's package manager. */
@RunWith(RobolectricTestRunner.class)
public class AddGameActivityTest {

    @Before
    public void setUp() {
        // With the executor running each task inline, background loading finishes before execute
        // returns; the results posted back still need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // usageList is static, so a cached list would otherwise show in the next test.
        UsageCache.usageList = null;
    }

    @Test
    public void pickedGamesShowInGamesTabAndSurviveRestart() {
        install("a.alpha", "Alpha");
        install("b.beta", "Beta");
        install("c.gamma", "Gamma");
        ActivityController<HomeActivity> home = openHome();
        home.get().findViewById(R.id.fabAddGame).performClick();
        ActivityController<AddGameActivity> add = next(home.get(), AddGameActivity.class);
        // With nothing selected yet, rows are by name, so rows 0 and 2 are Alpha and Gamma.
        tap(add.get().recyclerView, 0);
        tap(add.get().recyclerView, 2);
        // Selections are stored as package names in tap order.
        assertEquals(asList("a.alpha", "c.gamma"), new GameStore(add.get()).getSelected());
        add.get().onBackPressed();
        idle();
        assertTrue(add.get().isFinishing());
        RecyclerView grid = home.get().findViewById(R.id.gamesRecycler);
        assertEquals(asList("Alpha", "Gamma"), texts(grid, R.id.tvGameName));
        // One cache entry per selected game.
        assertEquals(2, UsageCache.usageList.size());
        // Row 1 of the grid is Gamma, so the launch intent targets c.gamma.
        tap(grid, 1);
        assertEquals("c.gamma",
                shadowOf(home.get()).getNextStartedActivity().getComponent().getPackageName());
        close(add);
        close(home);

        // A new home screen still lists both games, so the selection survives the closed
        // activities.
        home = openHome();
        grid = home.get().findViewById(R.id.gamesRecycler);
        assertEquals(asList("Alpha", "Gamma"), texts(grid, R.id.tvGameName));
        home.get().findViewById(R.id.fabAddGame).performClick();
        add = next(home.get(), AddGameActivity.class);
        // Selected games now come first, so row 0 is Alpha and tapping it deselects it.
        tap(add.get().recyclerView, 0);
        clickNavigation(add.get());
        idle();
        assertTrue(add.get().isFinishing());
        // grid belongs to the second home screen, which refreshed once the add screen finished.
        assertEquals(asList("Gamma"), texts(grid, R.id.tvGameName));
        close(add);
        close(home);
    }

    @Test
    public void listsLaunchableAppsSelectedFirstByNameAndSearchNarrows() {
        install("z.zed", "Zed");
        install("a.apex", "apex");
        install("b.bolt", "Bolt");
        install("c.cyan", "cyan");
        PackageInfo noLauncher = new PackageInfo();
        noLauncher.packageName = "n.nolauncher";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(noLauncher);
        new GameStore(RuntimeEnvironment.getApplication()).select("z.zed");
        new GameStore(RuntimeEnvironment.getApplication()).select("c.cyan");

        ActivityController<AddGameActivity> add = Robolectric.buildActivity(AddGameActivity.class).setup();
        idle();
        AddGameActivity activity = add.get();
        // This app and the app without a launcher entry are left out.
        assertEquals(asList("cyan", "Zed", "apex", "Bolt"), texts(activity.recyclerView, R.id.tvGameName));
        assertEquals(View.GONE, activity.emptyText.getVisibility());
        assertEquals(View.GONE, activity.progressLayout.getVisibility());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Submitting "E" keeps labels containing e in either case, still selected first.
        search.setQuery("E", true);
        idle();
        assertEquals(asList("Zed", "apex"), texts(activity.recyclerView, R.id.tvGameName));
        close(add);
    }

    @Test
    public void showsEmptyWhenNoOtherAppIsLaunchable() {
        // Nothing is installed, so the only launchable app is this one, which is left out.
        ActivityController<AddGameActivity> add = Robolectric.buildActivity(AddGameActivity.class).setup();
        idle();
        assertEquals(View.VISIBLE, add.get().emptyText.getVisibility());
        assertEquals(View.GONE, add.get().progressLayout.getVisibility());
        close(add);
    }

    /** Installs an app with a launcher activity. */
    public static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is the text the rows show.
        info.applicationInfo.nonLocalizedLabel = label;
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // Without an activity holding a MAIN/LAUNCHER filter the app is left out, as n.nolauncher
        // is.
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, filter);
    }

    public static ActivityController<HomeActivity> openHome() {
        // Granting first keeps the home screen from requesting the permission and starting the
        // permission screen, which next() would otherwise read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return home;
    }

    /** Builds the activity the given one started last, checking its class. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // The intent is consumed, so a second call would not see it again.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    public static void close(ActivityController<?> controller) {
        // From a resumed activity the controller needs pause, stop and destroy in that order.
        controller.pause().stop().destroy();
    }

    public static void idle() {
        // Runs every task already due without moving the clock, so delayed work is not reached.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(RecyclerView list, int position) {
        // Fails with a NullPointerException if that row is not laid out; idle then runs what the
        // click posted.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The text of view id in each row. */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Every row counted by the adapter must be laid out for findViewHolderForAdapterPosition
        // to return it.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static void clickNavigation(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicks each ImageButton child, the navigation arrow among them.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
    }
}
