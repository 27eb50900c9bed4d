package unnamed;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Loads how long each game was in the foreground during a period of R.array.duration (0 today,
 * 1 last 7 days, 2 last 30 days, 3 last year) and hands the result to a UsageListener.
 */
public class UsageTracker {

    private static UsageTracker instance;
    public UsageListener listener;

    public static UsageTracker getInstance() {
        if (instance == null) {
            instance = new UsageTracker();
        }
        return instance;
    }

    /**
     * The listener of the next load. It is an Activity, so it also gives the Context.
     */
    public UsageTracker with(UsageListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Loads the usage of the games in the background; the listener gets it on the main thread.
     */
    public void setPeriod(int period, List<GameEntry> games) {
        new LoadTask(listener, period, new ArrayList<>(games)).execute();
    }

    /**
     * Start of the period in milliseconds: midnight today, or 7 days, 30 days or a year back.
     */
    public static long periodStart(int period, long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        if (period == 0) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else if (period == 1) {
            calendar.add(Calendar.DAY_OF_YEAR, -7);
        } else if (period == 2) {
            calendar.add(Calendar.DAY_OF_YEAR, -30);
        } else {
            calendar.add(Calendar.YEAR, -1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Foreground seconds per game for the period, longest first. Games with no usage are left out.
     */
    public static List<UsageAdapter.Item> load(Context context, int period, List<GameEntry> games) {
        UsageStatsManager manager =
                (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        Map<String, UsageStats> stats =
                manager.queryAndAggregateUsageStats(periodStart(period, now), now);

        List<UsageAdapter.Item> items = new ArrayList<>();
        for (GameEntry game : games) {
            UsageStats usage = stats.get(game.getPackageName());
            long seconds = usage == null ? 0 : usage.getTotalTimeInForeground() / 1000;
            if (seconds > 0) {
                items.add(new UsageAdapter.Item(game, seconds));
            }
        }
        Collections.sort(items, (a, b) -> Long.compare(b.seconds, a.seconds));
        return items;
    }

    /**
     * Runs load off the main thread and tells the listener, and a LifecycleListener also when the
     * load starts and ends.
     */
    public static class LoadTask extends AsyncTask<Void, Void, List<UsageAdapter.Item>> {
        public UsageListener listener;
        public int period;
        public List<GameEntry> games;

        public LoadTask(UsageListener listener, int period, List<GameEntry> games) {
            this.listener = listener;
            this.period = period;
            this.games = games;
        }

        @Override
        public void onPreExecute() {
            if (listener instanceof LifecycleListener) {
                ((LifecycleListener) listener).onLoadStart();
            }
        }

        @Override
        public List<UsageAdapter.Item> doInBackground(Void... params) {
            return load((Context) listener, period, games);
        }

        @Override
        public void onPostExecute(List<UsageAdapter.Item> items) {
            long totalSec = 0;
            for (UsageAdapter.Item item : items) {
                totalSec += item.seconds;
            }
            listener.showUsage(items, totalSec, period);
            if (listener instanceof LifecycleListener) {
                ((LifecycleListener) listener).onLoadEnd();
            }
        }
    }
}
