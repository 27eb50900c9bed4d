/*
 * Loads the stored games into a three-column grid when the view is created and again on each
 * BooleanEvent; tapping a cell launches that game. Event registration lasts from onCreate to
 * onDestroy, longer than the views. For that reason onDestroyView nulls the view fields, and the
 * handler skips reloading while they are null. loadGames reads package names from GameStore, drops
 * any that no longer resolve to an installed app, builds selected GameEntry objects, publishes
 * them to UsageCache.usageList and swaps in a new GamesAdapter.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsalix.gamebooster.pro.R;
import com.valsalix.gamebooster.pro.ui.AddGameActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The games tab: the stored games in a grid (a tap launches the game) and a button to the Add game
 * screen. Reloads when that screen posts a BooleanEvent on leaving.
 */
public class GamesFragment extends Fragment {

    public RecyclerView recyclerView;
    public TextView emptyText;

    public static GamesFragment newInstance() {
        return new GamesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment stays registered for its whole life, so an event posted while Add game
        // covers this screen still reaches it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering pairs with the register call in onCreate; without it EventBus would keep a
        // reference to this fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_games, container, false);
        recyclerView = view.findViewById(R.id.gamesRecycler);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        emptyText = view.findViewById(R.id.gamesEmpty);
        view.findViewById(R.id.fabAddGame).setOnClickListener(this::onAddClicked);
        // The views are assigned before loadGames runs, because loadGames writes into recyclerView
        // and emptyText.
        loadGames();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The event handler reloads only while the views exist.
        recyclerView = null;
        emptyText = null;
        super.onDestroyView();
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, which loadGames needs because it
     * touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamesChanged(BooleanEvent event) {
        // A null view field means the view is gone, so there is nothing to refresh; the next
        // onCreateView loads the games anyway.
        if (recyclerView != null) {
            loadGames();
        }
    }

    /**
     * Reads the stored packages, skips those no longer installed, shows the rest and leaves them
     * in UsageCache.usageList for the usage screen.
     */
    public void loadGames() {
        Context context = requireContext();
        PackageManager pm = context.getPackageManager();
        GameStore store = new GameStore(context);
        ArrayList<String> packages = store.getSelected();
        // The store is closed right after the read, and a new GameStore is made on each load.
        store.close();

        List<GameEntry> games = new ArrayList<>();
        for (String packageName : packages) {
            ApplicationInfo info = AppUtils.getApplicationInfo(context, packageName);
            // null means the package was uninstalled. For example, three stored packages with one
            // removed leave two cells.
            if (info != null) {
                GameEntry game = new GameEntry(pm.getApplicationLabel(info).toString(),
                        packageName, info, pm);
                // Every entry here comes from the stored picks, so each one is marked selected.
                game.setSelected(true);
                games.add(game);
            }
        }
        // UsageCache receives this same list object, not a copy.
        UsageCache.usageList = games;
        // Each load installs a new adapter, replacing the old one instead of updating it in place.
        recyclerView.setAdapter(new GamesAdapter(games));
        emptyText.setVisibility(games.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onAddClicked(View view) {
        startActivity(new Intent(requireContext(), AddGameActivity.class));
    }

    /**
     * Opens the game's launcher activity, when it still has one.
     */
    public void launchGame(GameEntry game) {
        Intent intent = requireContext().getPackageManager()
                .getLaunchIntentForPackage(game.getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity or is
        // no longer installed; the tap then does nothing.
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Grid cells of the stored games: icon and name; a tap launches the game.
     */
    public class GamesAdapter extends RecyclerView.Adapter<GamesAdapter.Holder> {
        public List<GameEntry> games;

        public GamesAdapter(List<GameEntry> games) {
            this.games = games;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_game, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            GameEntry game = games.get(position);
            holder.icon.setImageDrawable(game.getIcon());
            holder.name.setText(game.getLabel());
            // The lambda captures this position's entry, and a later rebind replaces it with the
            // newly bound one.
            holder.itemView.setOnClickListener(v -> launchGame(game));
        }

        @Override
        public int getItemCount() {
            return games.size();
        }

        public class Holder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView name;

            public Holder(View view) {
                super(view);
                icon = view.findViewById(R.id.ivGameIcon);
                name = view.findViewById(R.id.tvGameName);
            }
        }
    }
}
