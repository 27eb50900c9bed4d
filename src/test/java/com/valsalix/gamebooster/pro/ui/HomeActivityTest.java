/*
 * Tests the home screen's notification-permission flow, back-to-exit, drawer items and overlay
 * event, then the About and terms screens. Every activity built through start is kept in started
 * and taken down after the test, and UsageCache's static list is cleared. Permission answers are
 * fed to onRequestPermissionsResult by hand, after which any refusal dialog button is pressed.
 * Started intents are read, and consumed, through the activity shadows.
 */
package com.valsalix.gamebooster.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.valsalix.gamebooster.pro.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.OverlayEvent;
import unnamed.PrefsHelper;
import unnamed.UsageCache;

/** The home screen: notification permission, back to exit, drawer, overlay event, About and terms. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Controllers built by start, so tearDown can take each through pause, stop and destroy.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
        // The static list would otherwise carry over into the next test.
        UsageCache.usageList = null;
    }

    private <T extends android.app.Activity> T start(Class<T> type) {
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        started.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** A home screen whose notification permission is already granted, so nothing is asked. */
    private HomeActivity home() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        return start(HomeActivity.class);
    }

    /** Answers a new home screen's permission request; a refusal then presses a dialog button. */
    private HomeActivity answer(boolean granted, int button) {
        HomeActivity home = start(HomeActivity.class);
        // With the permission not granted, starting the screen must have requested exactly this
        // one.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Consumed so later checks of started activities see only what the answer caused.
        shadowOf(home).getNextStartedActivity(); // the system's permission screen
        // Robolectric delivers no result here, so the answer is passed to the activity directly
        // with the request's own code.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{
                granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // Only a refusal shows the dialog; the button argument is unused when granted.
        if (!granted) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A grant and a refusal with either button all store true; the shadow never grants the
        // permission, so only this flag stops the next screen asking.
        assertTrue(PrefsHelper.of(home).getBoolean("notification", false));
        // Not asked again once stored.
        assertNull(shadowOf(start(HomeActivity.class)).getLastRequestedPermission());
        return home;
    }

    @Test
    public void notificationPermissionGrantStoredAndNotAskedAgain() {
        answer(true, 0);
    }

    @Test
    public void refusalDialogOkOpensAppNotificationSettings() {
        HomeActivity home = answer(false, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(home).getNextStartedActivity();
        // OK opens the system's notification settings for this app, named by package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(home.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void refusalDialogCancelAlsoStored() {
        HomeActivity home = answer(false, DialogInterface.BUTTON_NEGATIVE);
        // Cancel starts nothing, yet answer has already checked the flag was stored.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    private void pressBack(HomeActivity home) {
        // Only the key-down event is sent; the screen must react without a key-up.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        // As on a phone; out of touch mode the focused TabLayout takes the first key.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        HomeActivity home = home();
        pressBack(home);
        assertFalse(home.isFinishing());
        assertEquals(home.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        // A second press after more than 2 s only shows the hint again.
        home.lastBackPressTime -= 2500;
        // Clears the count so the next assertion counts only the second press's hint.
        ShadowToast.reset();
        pressBack(home);
        assertFalse(home.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        // The previous press stored its own time; 1500 ms back leaves a gap under 2 s, so this
        // press exits.
        home.lastBackPressTime -= 1500;
        pressBack(home);
        assertTrue(home.isFinishing());
    }

    /** Picks the item in the open drawer and returns what it started; the drawer must close. */
    private Intent pick(HomeActivity home, int itemId) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opened without animation so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Runs the item's handler as a tap would, without the menu view.
        nav.getMenu().performIdentifierAction(itemId, 0);
        // Gives posted and delayed work a second of looper time before the drawer is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric draws no frames: run a frame's drawer step.
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Consumes the intent the item started; null if it started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void drawerItemsShareOpenLinksAndAbout() {
        HomeActivity home = home();
        Intent share = pick(home, R.id.nav_share);
        // Share wraps an ACTION_SEND intent in a chooser, read through EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND,
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        Intent more = pick(home, R.id.nav_more);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // More apps and policy open their link strings as VIEW data.
        assertEquals(home.getString(R.string.link_more_app), more.getDataString());
        assertEquals(home.getString(R.string.link_policy), pick(home, R.id.nav_policy).getDataString());
        assertEquals(AboutActivity.class.getName(),
                pick(home, R.id.nav_about).getComponent().getClassName());
    }

    @Test
    public void overlayEventOpensClosablePermissionGuide() {
        HomeActivity home = home();
        EventBus.getDefault().post(new OverlayEvent(false));
        // false asks for no guide, so nothing starts.
        assertNull(shadowOf(home).getNextStartedActivity());
        EventBus.getDefault().post(new OverlayEvent(true));
        assertEquals(PermissionGuideActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Built on its own rather than from the started intent; Got it must finish it.
        PermissionGuideActivity guide = start(PermissionGuideActivity.class);
        guide.findViewById(R.id.btnGotIt).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndOpensClosableTerms() {
        AboutActivity about = start(AboutActivity.class);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        // The terms row starts TermsConditionsActivity, which is then built separately.
        about.findViewById(R.id.llTerms).performClick();
        assertEquals(TermsConditionsActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        TermsConditionsActivity terms = start(TermsConditionsActivity.class);
        Toolbar toolbar = terms.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the navigation arrow
            }
        }
        assertTrue(terms.isFinishing());
    }
}
