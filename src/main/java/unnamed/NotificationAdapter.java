/*
 * Binds each NotificationItem to a row inflated from the layout id passed in. The row shows the
 * item's icon, title and text, and its subText goes into the time field. Rows come from the shared
 * ArrayAdapter list, so adding to or clearing the adapter changes what the list shows.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsalix.gamebooster.pro.R;

import java.util.List;

/**
 * Rows of stored notifications: app icon, title, text and post time.
 */
public class NotificationAdapter extends ArrayAdapter<NotificationItem> {
    private final int resource;

    public NotificationAdapter(Context context, int resource, List<NotificationItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row from the list is reused as is; only a missing row is inflated, and it is
        // not attached here so the ListView can add it itself.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        NotificationItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.ivIcon)).setImageDrawable(item.getIcon());
        ((TextView) row.findViewById(R.id.tvTitle)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.tvText)).setText(item.getText());
        ((TextView) row.findViewById(R.id.tvTime)).setText(item.getSubText());
        return row;
    }
}
