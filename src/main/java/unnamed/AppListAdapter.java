/*
 * Binds AppInfo items to rows of the given layout, reusing convertView when one is offered. Each
 * bind sets the icon, label and switch state from the item. It then attaches a listener that
 * updates the item's flag and writes packagename and allowed into tbl_allow_notification through
 * the shared DatabaseHelper.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.valsalix.gamebooster.pro.R;

import java.util.List;

/**
 * Rows of installed apps, each with a switch that stores allowed 1/0 for its package.
 */
public class AppListAdapter extends ArrayAdapter<AppInfo> {
    private final int resource;
    private final DatabaseHelper database;

    public AppListAdapter(Context context, int resource, List<AppInfo> apps, DatabaseHelper database) {
        super(context, resource, apps);
        this.resource = resource;
        this.database = database;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // The item is captured final, so the listener attached below acts on the app bound now;
        // the next bind of this row replaces that listener.
        final AppInfo app = getItem(position);
        ((ImageView) row.findViewById(R.id.ivIcon)).setImageDrawable(app.getIcon());
        ((TextView) row.findViewById(R.id.tvLabel)).setText(app.getLabel());
        SwitchCompat swAllowed = row.findViewById(R.id.swAllowed);
        // Detached first, so showing a recycled row's state writes nothing.
        swAllowed.setOnCheckedChangeListener(null);
        swAllowed.setChecked(app.isAllowed());
        swAllowed.setOnCheckedChangeListener((buttonView, isChecked) -> {
            app.setAllowed(isChecked);
            ContentValues values = new ContentValues();
            values.put("packagename", app.getPackageName());
            // Switching on stores 1 and switching off stores 0. DatabaseHelper.insert replaces any
            // earlier row for the same primary-key packagename, so the table keeps one row per
            // app.
            values.put("allowed", isChecked ? 1 : 0);
            database.insert("tbl_allow_notification", values);
        });
        return row;
    }
}
