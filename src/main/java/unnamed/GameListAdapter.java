/*
 * Keeps two lists: games holds every app, and shown holds the filtered subset that adapter
 * positions refer to. filter rebuilds shown from games and redraws everything. Binding reads shown
 * to set the icon, the label and a checked or unchecked radio mark. A tap flips the GameEntry's
 * selected flag, which both lists share, redraws that row and passes the package and its new state
 * to AddGameActivity.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.gamebooster.pro.R;
import com.valsalix.gamebooster.pro.ui.AddGameActivity;

import java.util.ArrayList;

/**
 * The installed apps on the Add game screen. A row tap toggles that app's selection and stores it
 * through the activity; filter narrows the rows by label.
 */
public class GameListAdapter extends RecyclerView.Adapter<GameListAdapter.Holder> {

    public AddGameActivity activity;
    /** Every app, in the order given. */
    public ArrayList<GameEntry> games;
    /** The rows shown: the apps matching the last filter. */
    public ArrayList<GameEntry> shown;

    public GameListAdapter(AddGameActivity activity, ArrayList<GameEntry> games) {
        this.activity = activity;
        this.games = games;
        // shown starts as a copy holding every app, which matches an empty filter.
        this.shown = new ArrayList<>(games);
    }

    /**
     * Shows the apps whose label contains the query, ignoring case; "" shows all.
     */
    public void filter(String query) {
        // Example: the query "Ra" becomes "ra", which keeps "Car Racing" and drops "Chess".
        String lower = query.toLowerCase();
        shown = new ArrayList<>();
        for (GameEntry game : games) {
            if (game.getLabel().toLowerCase().contains(lower)) {
                shown.add(game);
            }
        }
        // The whole list is redrawn because rows may both appear and vanish.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_add_game, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        GameEntry game = shown.get(position);
        // getIcon loads the drawable through the package manager on every bind.
        holder.icon.setImageDrawable(game.getIcon());
        holder.name.setText(game.getLabel());
        holder.mark.setImageResource(game.isSelected()
                ? R.drawable.ic_radio_checked : R.drawable.ic_radio_unchecked);
        // The holder, not the position, is captured, so the click resolves the row's current
        // position at the moment of the tap.
        holder.itemView.setOnClickListener(v -> onRowClicked(holder));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    private void onRowClicked(Holder holder) {
        int position = holder.getBindingAdapterPosition();
        // NO_POSITION comes back while the row is being removed or the data changed before the
        // next layout; the tap is then dropped.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        GameEntry game = shown.get(position);
        game.setSelected(!game.isSelected());
        notifyItemChanged(position);
        // The state is read after the flip, so the activity receives the value the row now shows.
        activity.setGameSelected(game.getPackageName(), game.isSelected());
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public ImageView mark;

        public Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.ivGameIcon);
            name = view.findViewById(R.id.tvGameName);
            mark = view.findViewById(R.id.ivGameSelected);
        }
    }
}
