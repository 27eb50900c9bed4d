/*
 * Immutable value for one stored notification. The constructor's order is id, title, text,
 * subText, package, post time, which differs from the argument order of NotificationItem's
 * constructor.
 */
package unnamed;

/**
 * One row of tbl_notification.
 */
public class NotificationRecord {
    private final int id;
    private final String title;
    /** subtitle column */
    private final String text;
    /** datetime column (formatted post time) */
    private final String subText;
    private final String packageName;
    /**
     * Raw post time, kept next to the already formatted subText so both can be read.
     */
    private final long postTime;

    public NotificationRecord(int id, String title, String text, String subText, String packageName, long postTime) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.subText = subText;
        this.packageName = packageName;
        this.postTime = postTime;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getSubText() {
        return subText;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getPostTime() {
        return postTime;
    }
}
