package unnamed;

import java.util.List;

/**
 * The games last loaded by the games tab, read by the usage screen.
 */
public class UsageCache {
    public static List<GameEntry> usageList;
}
