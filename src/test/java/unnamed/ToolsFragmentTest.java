/*
 * Robolectric tests on the tools tab inside HomeActivity check which screen each entry opens and
 * what the notification manager status line shows. start() grants the notification permission,
 * builds the activity and idles the main looper before the tab's view is used. The "enabled"
 * preference and the secure list of notification listeners together decide between the manager
 * list and its splash screen, and tearDown destroys the activity and clears the static
 * UsageCache.usageList so the next test starts clean.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.tool.gameusage.ui.GameUsageActivity;
import com.tool.nsmanager.service.NLService;
import com.tool.nsmanager.ui.NsManagerActivity;
import com.tool.nsmanager.ui.SplashNotificationActivity;
import com.valsalix.gamebooster.pro.R;
import com.valsalix.gamebooster.pro.ui.HomeActivity;
import com.valsalix.gamebooster.pro.ui.SettingActivity;
import com.valsalix.gamebooster.pro.ui.WidgetsActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The tools tab, as HomeActivity's ViewPager shows it. */
@RunWith(RobolectricTestRunner.class)
public class ToolsFragmentTest {

    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    private void start() {
        // Granted before setup so HomeActivity starts with notification permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Idling runs the work HomeActivity posts while it sets up, so the fragment's view exists
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        home = controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // UsageCache.usageList is static and would otherwise carry over into the next test.
        UsageCache.usageList = null;
    }

    /** Clicks the tab's entry and returns the class name of the screen it opened. */
    private String open(int entryId) {
        // Index 1 of home.fragments is the tools tab.
        home.fragments.get(1).requireView().findViewById(entryId).performClick();
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    private void setListenerAccess(String listeners) {
        // The secure setting that lists which notification listener components have access; an
        // empty string means none.
        Settings.Secure.putString(home.getContentResolver(), "enabled_notification_listeners", listeners);
    }

    private void setEnabled(boolean enabled) {
        PrefsHelper.of(RuntimeEnvironment.getApplication()).putBoolean("enabled", enabled);
    }

    @Test
    public void entriesOpenWidgetsSettingsAndGameUsage() {
        start();
        assertEquals(WidgetsActivity.class.getName(), open(R.id.llWidgets));
        assertEquals(SettingActivity.class.getName(), open(R.id.llSettings));
        assertEquals(GameUsageActivity.class.getName(), open(R.id.llGameUsage));
    }

    @Test
    public void managerOpensListOnlyWithAccessAndEnabled() {
        start();
        setEnabled(true);
        // Set even when empty: NotificationManagerCompat keeps its last answer while it is unset.
        setListenerAccess("");
        // With the preference on but no listener access, the entry opens the splash screen.
        assertEquals(SplashNotificationActivity.class.getName(), open(R.id.llNotificationManager));
        setListenerAccess(new ComponentName(home, NLService.class).flattenToString());
        setEnabled(false);
        // Having access is not enough while the preference is off.
        assertEquals(SplashNotificationActivity.class.getName(), open(R.id.llNotificationManager));
        setEnabled(true);
        assertEquals(NsManagerActivity.class.getName(), open(R.id.llNotificationManager));
    }

    @Test
    public void managerStateShownAndReReadOnEvents() {
        // Set before start() so the first text the tab shows is read from it.
        setEnabled(true);
        start();
        TextView status = home.fragments.get(1).requireView().findViewById(R.id.tvNotificationStatus);
        assertEquals("On", status.getText().toString());
        setEnabled(false);
        // Both events make the tab read the preference again: the text follows the stored value,
        // not the value carried by the event.
        EventBus.getDefault().post(new ToggleEvent(true));
        assertEquals("Off", status.getText().toString());
        setEnabled(true);
        EventBus.getDefault().post(new ManagerStateEvent(false));
        assertEquals("On", status.getText().toString());
    }
}
