/*
 * Keeps a single-column SQLite table of blocked usernames and offers add, lookup, list and remove
 * on it. Every method trims the username before touching the table, so " bob " and "bob" reach the
 * same row. The static onCreate builds the table during schema creation, while instances wrap an
 * already-open database handed in by DBHelper.
 */
package zensatec.datesmart.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class BlockListTable {

    public static final String TABLE_BLOCK_LIST = "blockList";
    private static final String COLUMN_USERNAME = "username";
    /**
     * "if not exists" lets this statement run both on fresh creation and when upgrading a schema
     * that lacked the table.
     */
    private static final String CREATE_TABLE_BLOCK_LIST = "create table if not exists "+TABLE_BLOCK_LIST+" ( "+COLUMN_USERNAME+" text not null)";
    private static String TAG = BlockListTable.class.getSimpleName();

    private SQLiteDatabase mDatabase;
    private static final String[] allColumns = {COLUMN_USERNAME};

    public BlockListTable(SQLiteDatabase database) {
        mDatabase = database;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_BLOCK_LIST);
    }

    public static void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Each call builds a new wrapper; the handle comes from getWritableDatabase, so opening it can
     * run DBHelper's onCreate or onUpgrade first.
     */
    public static BlockListTable getInstance(DBHelper dbHelper){
        return new BlockListTable(dbHelper.getWritableDatabase());
    }

    /**
     * Check-then-write: an existing row is overwritten with the same trimmed value and a missing
     * one is inserted, so rows added only through this method stay one per name.
     */
    public void insertOrUpdateBlockedUsername(String username) {
        username = username.trim();
        Log.d(TAG, "insertOrUpdateBlockedUsername");
        String whereClause = COLUMN_USERNAME+" =?";
        String[] whereArgs = new String[] {username};

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_USERNAME, username);

        Cursor cursor = mDatabase.query(TABLE_BLOCK_LIST, allColumns, whereClause, whereArgs, null, null, null, null);

        if(cursor != null && cursor.getCount() > 0) {
            mDatabase.update(TABLE_BLOCK_LIST, cv, whereClause, whereArgs);
        } else {
            mDatabase.insert(TABLE_BLOCK_LIST, null, cv);
        }

        if(cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns true when at least one row matches the trimmed name exactly; an empty table or no
     * match gives false.
     */
    public boolean isUsernameBlocked(String username) {
        boolean usernameIsBlocked = false;
        Cursor cursor = mDatabase.query(TABLE_BLOCK_LIST, allColumns,COLUMN_USERNAME+" = ?" , new String[] {username.trim()}, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                usernameIsBlocked = true;
            }
        }
        if(cursor != null) {
            cursor.close();
        }
        Log.d(TAG, "isUsernameBlocked = "+usernameIsBlocked);
        return usernameIsBlocked;
    }

    /**
     * Returns every stored name in query order; with no rows the list is empty, never null.
     */
    public ArrayList<String> getBlockedUsers() {
        ArrayList<String> blockedUsers = new ArrayList<>();
        Cursor cursor = mDatabase.query(TABLE_BLOCK_LIST, allColumns, null, null, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                String username = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USERNAME));
                blockedUsers.add(username);
                cursor.moveToNext();
            }
        }
        if(cursor != null) {
            cursor.close();
        }
        return blockedUsers;
    }

    /**
     * Deletes every row equal to the trimmed name; an absent name leaves the table unchanged.
     */
    public void removeFromBlockedList(String username) {
        mDatabase.delete(TABLE_BLOCK_LIST, COLUMN_USERNAME+" = ?", new String[] {username.trim()});
    }
}
