/*
 * Robolectric test that installs and selects two games, opens the home screen and taps the
 * game-usage row. It then checks the usage list, each game's time, the total, and the progress and
 * empty views. AsyncTasks run inline so each load has finished before the asserts. Usage records
 * are fed to the shadow UsageStatsManager with timestamps chosen so each period picks up different
 * ones.
 */
package com.tool.gameusage.ui;

import static com.valsalix.gamebooster.pro.ui.AddGameActivityTest.close;
import static com.valsalix.gamebooster.pro.ui.AddGameActivityTest.idle;
import static com.valsalix.gamebooster.pro.ui.AddGameActivityTest.install;
import static com.valsalix.gamebooster.pro.ui.AddGameActivityTest.next;
import static com.valsalix.gamebooster.pro.ui.AddGameActivityTest.openHome;
import static com.valsalix.gamebooster.pro.ui.AddGameActivityTest.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.valsalix.gamebooster.pro.R;
import com.valsalix.gamebooster.pro.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import unnamed.GameStore;
import unnamed.UsageCache;

/** Game usage opened from the tools tab, for the two games the games tab loaded. */
@RunWith(RobolectricTestRunner.class)
public class GameUsageActivityTest {

    /**
     * One day in milliseconds, used to place records 3 and 20 days back.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() {
        // AsyncTask background work runs at once on the calling thread, so the usage load finishes
        // inside the click or selection that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Else Robolectric's spinner calls the listener itself as well as the real one.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        install("a.alpha", "Alpha");
        install("b.beta", "Beta");
        // Selects both packages as games, so the usage screen has two to list.
        new GameStore(RuntimeEnvironment.getApplication()).select("a.alpha");
        new GameStore(RuntimeEnvironment.getApplication()).select("b.beta");
    }

    @After
    public void tearDown() {
        close(home);
        // Clears the static game list so one test's games don't carry into the next.
        UsageCache.usageList = null;
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void listsEachGamesTimeAndTotalForThePickedPeriod() {
        long now = System.currentTimeMillis();
        // For today, only the last-minute records count: Alpha 750 s ("12m 30s") leads Beta 45 s,
        // and the total of 795 s reads "13m 15s".
        usage("b.beta", now - 60_000, now, 45_000);
        usage("a.alpha", now - 60_000, now, 750_000);
        usage("a.alpha", now - 3 * DAY, now - 3 * DAY + 1000, 3_600_000);
        usage("b.beta", now - 20 * DAY, now - 20 * DAY + 1000, 7_200_000);

        ActivityController<GameUsageActivity> usage = openUsage();
        GameUsageActivity activity = usage.get();
        assertEquals(asList("Alpha", "Beta"), texts(activity.recyclerView, R.id.tvUsageName));
        assertEquals(asList("12m 30s", "45s"), texts(activity.recyclerView, R.id.tvUsageTime));
        assertEquals("13m 15s", total(activity));
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(View.GONE, activity.emptyView.getVisibility());

        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        // For the last 7 days, Alpha adds its 3-day-old hour (750 + 3600 = 4350 s, "1h 12m").
        // Beta's 20-day record stays outside, so the total is 4395 s ("1h 13m"). idle lets the
        // reload reach the views.
        idle();
        assertEquals(asList("1h 12m", "45s"), texts(activity.recyclerView, R.id.tvUsageTime));
        assertEquals("1h 13m", total(activity));
        close(usage);
    }

    @Test
    public void showsEmptyWhenNoGameHasUsage() {
        // With no records every game has zero seconds and is dropped, so the empty view shows and
        // a total of 0 reads "0s".
        ActivityController<GameUsageActivity> usage = openUsage();
        assertEquals(View.VISIBLE, usage.get().emptyView.getVisibility());
        assertEquals(View.GONE, usage.get().progressBar.getVisibility());
        assertEquals("0s", total(usage.get()));
        close(usage);
    }

    private ActivityController<GameUsageActivity> openUsage() {
        home = openHome();
        // Reaches the usage screen the way a user does, through the tools row on the home screen.
        home.get().findViewById(R.id.llGameUsage).performClick();
        return next(home.get(), GameUsageActivity.class);
    }

    /**
     * Adds one record for pkg spanning first to last with the given foreground milliseconds;
     * records for the same package add up when the period covers both.
     */
    private static void usage(String pkg, long first, long last, long foregroundMs) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class))
                .addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                        .setPackageName(pkg).setFirstTimeStamp(first).setLastTimeStamp(last)
                        .setTotalTimeInForeground(foregroundMs).build());
    }

    private static String total(GameUsageActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvTotalUsage)).getText().toString();
    }
}
