/*
 * Feeds a RecyclerView from a list of Item pairs. setItems swaps the whole list and redraws it.
 * Each bind shows the game's icon and label, with its seconds passed through TimeFormatter.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.gamebooster.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the usage screen: a game's icon, name and foreground time.
 */
public class UsageAdapter extends RecyclerView.Adapter<UsageAdapter.Holder> {

    public Context context;
    /**
     * Starts empty, so getItemCount is 0 before the first setItems.
     */
    public List<Item> items = new ArrayList<>();

    public UsageAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the rows; the list holds Item (UsageTracker builds it).
     */
    public void setItems(List items) {
        // The list is kept by reference, so changes the caller makes later show up at the next
        // bind.
        this.items = items;
        // Redraws every row, since no per-row change is tracked.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the stored context and not attached, so the RecyclerView can add the row
        // itself.
        View view = LayoutInflater.from(context).inflate(R.layout.row_game_usage, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Item item = items.get(position);
        holder.icon.setImageDrawable(item.game.getIcon());
        holder.name.setText(item.game.getLabel());
        // For example, 750 seconds shows as "12m 30s".
        holder.time.setText(TimeFormatter.format(item.seconds));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * One game and its foreground time in seconds.
     */
    public static class Item {
        public GameEntry game;
        public long seconds;

        public Item(GameEntry game, long seconds) {
            this.game = game;
            this.seconds = seconds;
        }
    }

    /**
     * Looks up the three row views once per inflated row, so binds skip findViewById.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView time;

        public Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.ivUsageIcon);
            name = view.findViewById(R.id.tvUsageName);
            time = view.findViewById(R.id.tvUsageTime);
        }
    }
}
