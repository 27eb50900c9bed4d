package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.tool.gameusage.ui.GameUsageActivity;
import com.tool.nsmanager.ui.NsManagerActivity;
import com.tool.nsmanager.ui.SplashNotificationActivity;
import com.valsalix.gamebooster.pro.R;
import com.valsalix.gamebooster.pro.ui.SettingActivity;
import com.valsalix.gamebooster.pro.ui.WidgetsActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The tools tab: opens the widgets, settings, game usage and notification manager screens. The
 * notification-manager row shows whether the manager is on ("enabled").
 */
public class ToolsFragment extends Fragment {

    public TextView statusText;

    public static ToolsFragment newInstance() {
        return new ToolsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tools, container, false);
        statusText = view.findViewById(R.id.tvNotificationStatus);
        view.findViewById(R.id.llWidgets).setOnClickListener(v -> open(WidgetsActivity.class));
        view.findViewById(R.id.llSettings).setOnClickListener(v -> open(SettingActivity.class));
        view.findViewById(R.id.llGameUsage).setOnClickListener(v -> open(GameUsageActivity.class));
        view.findViewById(R.id.llNotificationManager).setOnClickListener(v -> openNotificationManager());
        // Registered while the view exists, so events always find statusText; paired with onDestroyView.
        EventBus.getDefault().register(this);
        showManagerState();
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToggleEvent(ToggleEvent event) {
        showManagerState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onManagerStateEvent(ManagerStateEvent event) {
        showManagerState();
    }

    /** Shows "On"/"Off" from the stored "enabled" flag (the events' own values are not used). */
    public void showManagerState() {
        boolean enabled = PrefsHelper.of(requireContext()).getBoolean("enabled", false);
        statusText.setText(enabled ? R.string.tools_status_on : R.string.tools_status_off);
    }

    /** The manager list once listener access is granted and "enabled" is on, else its access screen. */
    public void openNotificationManager() {
        Context context = requireContext();
        boolean accessGranted = NotificationManagerCompat.getEnabledListenerPackages(context)
                .contains(context.getPackageName());
        if (accessGranted && PrefsHelper.of(context).getBoolean("enabled", false)) {
            open(NsManagerActivity.class);
        } else {
            open(SplashNotificationActivity.class);
        }
    }

    private void open(Class<?> activity) {
        startActivity(new Intent(requireContext(), activity));
    }
}
