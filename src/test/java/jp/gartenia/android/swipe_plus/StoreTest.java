/*
 * Checks ClipDbHelper and MemoDbHelper against real SQLite files under Robolectric. Each helper's
 * table holds only the row written through that helper. A version-1 file is upgraded to version 2
 * with its rows gone. The helpers are reached only through getWritableDatabase, which creates or
 * upgrades the file. The two private helpers read the results back with raw queries on the table
 * name mytable, which both stores share.
 */
package jp.gartenia.android.swipe_plus;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The clipboard and memo stores: separate files, their columns, and the upgrade that starts them afresh. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void clipAndMemoTablesLiveInSeparateFiles() {
        // Both helpers use the table name mytable, so only the separate database files keep the
        // two rows apart.
        SQLiteDatabase clip = new ClipDbHelper(context).getWritableDatabase();
        SQLiteDatabase memo = new MemoDbHelper(context).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("data", "copied text");
        v.put("data2", 1);
        v.put("data3", 0);
        clip.insert("mytable", null, v);
        // The memo insert carries only data and data2. The same ContentValues is reused, with data
        // overwritten.
        v.remove("data3");
        v.put("data", "a memo");
        memo.insert("mytable", null, v);
        assertEquals("copied text", only(clip));
        assertEquals("a memo", only(memo));
        clip.close();
        memo.close();
    }

    @Test
    public void upgradeFromVersionOneDropsOldRows() {
        for (String name : new String[] {"clipboard.db", "memo.db"}) {
            // Each file is built by hand at version 1 with only _id and data, so
            // getWritableDatabase finds an older version and runs the helper's upgrade.
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
            old.execSQL("create table mytable ( _id integer primary key autoincrement, data text not null);");
            old.execSQL("insert into mytable (data) values ('old')");
            old.setVersion(1);
            old.close();
        }
        SQLiteDatabase clip = new ClipDbHelper(context).getWritableDatabase();
        SQLiteDatabase memo = new MemoDbHelper(context).getWritableDatabase();
        assertEquals(2, clip.getVersion());
        // Zero rows: the upgrade starts the tables afresh instead of keeping 'old'.
        assertEquals(0, count(clip));
        assertEquals(0, count(memo));
        // the recreated clip table has the integer columns again
        Cursor c = clip.rawQuery("select data, data2, data3 from mytable", null);
        assertEquals(3, c.getColumnCount());
        c.close();
        clip.close();
        memo.close();
    }

    /**
     * Fails unless the table holds exactly one row, then returns its data column. The finally
     * block closes the cursor even when the assertion throws.
     */
    private static String only(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select data from mytable", null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * count(*) always yields exactly one row, so moveToFirst needs no check.
     */
    private static int count(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select count(*) from mytable", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
