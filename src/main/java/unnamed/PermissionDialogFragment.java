/*
 * Builds an alert dialog from string resources. Only the positive button has a listener: it
 * launches the system screen and then broadcasts on the default EventBus. The negative button's
 * null listener leaves just the dialog's own dismissal.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valsalix.gamebooster.pro.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Explains the draw-over-other-apps permission. Allow opens the system screen for this app and
 * posts OverlayEvent(true); the other button only dismisses.
 */
public class PermissionDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.overlay_permission_title)
                .setMessage(R.string.overlay_permission_message)
                .setPositiveButton(R.string.overlay_permission_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI points the overlay-permission screen at this app's own
                        // entry rather than at the list of all apps.
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + requireContext().getPackageName())));
                        // Posted right after the settings screen is launched and before the user
                        // acts there, so true means the screen was opened, not that the permission
                        // is now held.
                        EventBus.getDefault().post(new OverlayEvent(true));
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .create();
    }
}
