/*
 * Starts the app from its launch intent under Robolectric, lets the splash screen hand over, then
 * builds the activity it started and checks the home screen. The launch intent comes from the
 * manifest's MAIN/LAUNCHER entry, so the test follows whatever activity is declared there. Two
 * seconds of looper time let the splash's delayed steps run; tabs and drawer items are printed
 * before their counts are asserted.
 */
package com.valsalix.gamebooster.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as the launcher does (README's start command): the manifest's launcher activity,
 * the splash's hand-over, and what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherReachesHomeWithTabsAndDrawer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Its component carries the fully qualified class name that Class.forName needs.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getSimpleName());

        // 500 ms to the preparation, 1200 ms from its subscription to the hand-over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The activity the splash started, built below with that same intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        Activity home = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        System.out.println("Reached " + home.getClass().getSimpleName());

        TabLayout tabs = home.findViewById(R.id.tab_layout);
        ViewPager pager = home.findViewById(R.id.viewPager);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each page is instantiated only to print its class.
            Object page = pager.getAdapter().instantiateItem(pager, i);
            System.out.println("  tab " + i + ": " + page.getClass().getSimpleName()
                    + (tabs.getTabAt(i).getIcon() != null ? " (with its icon)" : ""));
        }
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("  drawer: " + drawer.getItem(i).getTitle());
        }
        assertEquals("HomeActivity", home.getClass().getSimpleName());
        // On failure the printout above shows which tabs and drawer items were found.
        assertEquals(2, tabs.getTabCount());
        assertEquals(4, drawer.size());
    }
}
