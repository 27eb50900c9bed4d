package unnamed;

import java.util.List;

/**
 * Receives a finished usage load: the per-game items, their total in seconds and the period index.
 */
public interface UsageListener {
    void showUsage(List usageStats, long totalSec, int period);
}
