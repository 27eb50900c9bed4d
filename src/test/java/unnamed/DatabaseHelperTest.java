/*
 * Checks that DatabaseHelper counts its users: after two opens, the first close leaves the shared
 * SQLiteDatabase open and only the second close shuts it.
 */
package unnamed;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void oneUsersCloseLeavesTheDatabaseOpenForTheOther() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        db.open();
        SQLiteDatabase shared = db.getWritableDatabase();
        db.close();
        assertTrue(shared.isOpen());
        db.close();
        assertFalse(shared.isOpen());
    }
}
