package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The packages the user picked as games, kept in their own SQLite file (one table of package
 * names) so the choice survives restarts.
 */
public class GameStore extends SQLiteOpenHelper {

    public static final String DB_NAME = "games.db";
    public static final String TABLE = "tbl_games";
    public static final String COLUMN_PACKAGE = "packagename";

    public GameStore(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_PACKAGE + " TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version so far.
    }

    /**
     * The stored package names, in the order they were picked.
     */
    public ArrayList<String> getSelected() {
        ArrayList<String> packages = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COLUMN_PACKAGE}, null,
                null, null, null, "rowid");
        while (cursor.moveToNext()) {
            packages.add(cursor.getString(0));
        }
        cursor.close();
        return packages;
    }

    /**
     * Stores the package; a package already stored is left as it is.
     */
    public void select(String packageName) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE, packageName);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deselect(String packageName) {
        getWritableDatabase().delete(TABLE, COLUMN_PACKAGE + " = ?", new String[]{packageName});
    }
}
