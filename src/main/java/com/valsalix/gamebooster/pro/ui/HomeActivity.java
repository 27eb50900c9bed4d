/*
 * Main screen: a navigation drawer plus a ViewPager with two tabs, GamesFragment and
 * ToolsFragment, each given an icon. onCreate registers with EventBus and builds the views. On
 * Android 13 and above it also asks for notification permission until the "notification"
 * preference is set; showNotificationDialog handles the answer. An OverlayEvent marked granted
 * opens PermissionGuideActivity, and onDestroy unregisters from EventBus and calls
 * DisposableHelper.clear. The back key must be pressed twice within two seconds to close the
 * screen.
 */
package com.valsalix.gamebooster.pro.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valsalix.gamebooster.pro.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.DisposableHelper;
import unnamed.GamesFragment;
import unnamed.OverlayEvent;
import unnamed.PrefsHelper;
import unnamed.ToolsFragment;

public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Filled by setupViews and read by FragmentAdapter; its order matches the tab indexes that get
     * icons.
     */
    public final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Starts at 0, so the first back press falls far outside the two-second window.
     */
    public long lastBackPressTime;
    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started; the granted flag goes to showNotificationDialog.
     */
    public final ActivityResultLauncher<String> permissionRequest = registerForActivityResult(
            new RequestPermission(),
            this::showNotificationDialog
    );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Done before the try block, so the matching unregister in onDestroy has a registration
        // even if setup throws.
        EventBus.getDefault().register(this);
        try {
            setupViews();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The preference is set once the user answers (grant, settings or cancel), so the
                // request is not repeated on later launches.
                if (!PrefsHelper.of(this).getBoolean("notification", false)) {
                    if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED) {
                        permissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
            }
        } catch (Exception e) {
            // Setup failures are ignored.
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        DisposableHelper.clear();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDrawOverEvent(OverlayEvent overlayEvent) {
        // Only a granted overlay event moves on to the guide screen; any other is ignored.
        if (overlayEvent.granted) {
            startActivity(new Intent(asContext(), PermissionGuideActivity.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = new Date().getTime();
            // Example: a press at 10000 ms shows the toast and records that time. A second press
            // at 11500 ms is 1500 ms later, within 2000, so the activity finishes. A press at
            // 12500 ms instead would show the toast again and reset the time.
            if (currentTime - lastBackPressTime <= 2000) {
                finish();
            } else {
                Toast.makeText(this,
                        getString(R.string.press_again_to_exit),
                        Toast.LENGTH_SHORT).show();
                this.lastBackPressTime = currentTime;
            }
            // Returning true consumes the back key so the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.nav_share) {
            AppUtils.shareApp(asContext());
        } else if (itemId == R.id.nav_more) {
            AppUtils.openLink(asContext(), getString(R.string.link_more_app));
        } else if (itemId == R.id.nav_policy) {
            AppUtils.openLink(asContext(), getString(R.string.link_policy));
        } else if (itemId == R.id.nav_about) {
            startActivity(new Intent(asContext(), AboutActivity.class));
        }
        // The drawer is closed whichever item was chosen, including ids matched by no branch.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private Context asContext() {
        return this;
    }

    public final void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps the menu icons in their own colors instead of one shared tint.
        navigationView.setItemIconTintList(null);

        navigationView.setNavigationItemSelectedListener(this);
        fragments.add(GamesFragment.newInstance());
        fragments.add(ToolsFragment.newInstance());

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
        // A limit of 2 covers both pages, so neither fragment's view is torn down when swiping
        // between tabs.
        viewPager.setOffscreenPageLimit(2);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // requireNonNull throws if a tab is missing, and onCreate's catch swallows that.
        Objects.requireNonNull(tabLayout.getTabAt(0)).setIcon(R.drawable.ic_game_controller_full);
        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(R.drawable.ic_tools_white);
    }

    public final void showNotificationDialog(Boolean isGranted) {
        // A grant is recorded directly. A refusal shows a dialog explaining notifications, and
        // both of its buttons also set the preference.
        if (isGranted) {
            PrefsHelper
                    .of(this)
                    .putBoolean("notification", true);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(getString(R.string.if_you_enable));
            builder.setPositiveButton(getString(R.string.ok), this::onNotificationSettingsClick);
            builder.setNegativeButton(getString(R.string.cancel), this::onNotificationCancelClick);
            Dialog dialog = builder.create();
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    public final void onNotificationSettingsClick(DialogInterface dialog, int which) {
        PrefsHelper
                .of(this)
                .putBoolean("notification", true);
        // Opens this app's notification settings page in a new task.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
        dialog.dismiss();
    }

    public final void onNotificationCancelClick(DialogInterface dialog, int which) {
        PrefsHelper
                .of(this)
                .putBoolean("notification", true);
        dialog.dismiss();
    }

    public class FragmentAdapter extends FragmentPagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            // Only the visible fragment reaches the resumed state; the other page stays started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // Both methods read the activity's fragments list, so it must be filled before the
            // adapter is set.
            return fragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }
    }
}
