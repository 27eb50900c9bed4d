package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The notification manager's SQLite store: tbl_notification (collected notifications) and
 * tbl_allow_notification (packagename -> allowed 0/1). One shared instance per Application.
 * open() and close() are counted, so the database is only closed when its last user closes it.
 * Table and column names come from the code; every value is bound as a parameter.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "nsmanager.db";
    private static final int DB_VERSION = 1;
    /** Rows per page returned by getRows. */
    public static final int PAGE_SIZE = 50;

    private static DatabaseHelper instance;

    private final Context appContext;
    private int openCount = 0;

    private DatabaseHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /** The shared instance, made anew when the Application object has changed. */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new DatabaseHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tbl_notification (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "packagename TEXT, title TEXT, subtitle TEXT, datetime TEXT, nkey TEXT, posttime INTEGER)");
        db.execSQL("CREATE TABLE tbl_allow_notification (packagename TEXT PRIMARY KEY, allowed INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Registers one more user and opens the database. */
    public synchronized void open() {
        openCount++;
        getWritableDatabase();
    }

    /** Unregisters one user; the database is really closed when the last one closes. */
    @Override
    public synchronized void close() {
        if (openCount == 0) return;
        openCount--;
        if (openCount == 0) {
            super.close();
        }
    }

    /** Inserts a row, replacing a row with the same unique packagename. */
    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Deletes the rows whose column equals value. */
    public int delete(String table, String column, String value) {
        return getWritableDatabase().delete(table, column + " = ?", new String[]{value});
    }

    public void clearTable(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    public boolean exists(String table, String column, String value) {
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), table, column + " = ?", new String[]{value}) > 0;
    }

    /** The number in column of the first row where whereColumn equals whereValue, or -1 if none. */
    public long getValue(String table, String column, String whereColumn, String whereValue) {
        Cursor c = getWritableDatabase().query(table, new String[]{column}, whereColumn + " = ?",
                new String[]{whereValue}, null, null, null, "1");
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Every row of the allow table as packagename -> allowed. */
    public Map<String, Long> getAll(String table) {
        Map<String, Long> result = new HashMap<>();
        Cursor c = getWritableDatabase().query(table, new String[]{"packagename", "allowed"},
                null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                result.put(c.getString(0), c.getLong(1));
            }
        } finally {
            c.close();
        }
        return result;
    }

    public long count(String table) {
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), table);
    }

    /** One page of PAGE_SIZE notification rows from offset, in id order. */
    public List<NotificationRecord> getRows(String table, int offset) {
        List<NotificationRecord> rows = new ArrayList<>();
        Cursor c = getWritableDatabase().rawQuery("SELECT id, title, subtitle, datetime, packagename, posttime FROM "
                + table + " ORDER BY id LIMIT " + PAGE_SIZE + " OFFSET ?", new String[]{String.valueOf(offset)});
        try {
            while (c.moveToNext()) {
                rows.add(new NotificationRecord(c.getInt(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getLong(5)));
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /** True when the package has allowed = 1 in tbl_allow_notification. */
    public boolean isAllowed(String packageName) {
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), "tbl_allow_notification",
                "packagename = ? AND allowed = 1", new String[]{packageName}) > 0;
    }
}
