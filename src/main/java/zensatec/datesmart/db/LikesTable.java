/*
 * Stores one vote integer per topic name and reports or replaces it. updateLikeForTopic and
 * getCurrentVote both look the topic up by exact name and read the vote column, treating an absent
 * topic as vote 0. The table itself is created by the static onCreate, called from DBHelper.
 */
package zensatec.datesmart.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LikesTable {

    public static final String TABLE_LIKES = "likes";
    private static String DB_CREATE_LIKES_TABLE = "Create table if not exists likes(topicName varchar(200), vote int )";
    private static final String COLUMN_TOPIC_NAME = "topicName";
    private static final String COLUMN_VOTE = "vote";

    private SQLiteDatabase mDatabase;

    public LikesTable(SQLiteDatabase database) {
        mDatabase = database;
    }

    public static LikesTable getInstance(DBHelper dbHelper) {
        return new LikesTable(dbHelper.getWritableDatabase());
    }

    static void onCreate(SQLiteDatabase database) {
        database.execSQL(DB_CREATE_LIKES_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Returns the vote stored before this call and writes the new one: if "news" holds 1 and vote
     * is 2, the result is 1 and the row becomes 2; an unknown topic returns 0 and gets a new row
     * with vote 2.
     */
    public int updateLikeForTopic(String topicName, int vote)  {
        int currentVote = 0;
        String where =  COLUMN_TOPIC_NAME+" =?";
        String[] columnsToSelect = {COLUMN_TOPIC_NAME, COLUMN_VOTE};
        String[] selectionArgs = {topicName};
        Cursor cursor = mDatabase.query(TABLE_LIKES, columnsToSelect, where, selectionArgs, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                currentVote = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_VOTE));
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_VOTE, vote);
                // The update uses the same where clause, so every row with this topic name
                // receives the new vote, while the returned value comes only from the first.
                mDatabase.update(TABLE_LIKES, cv, where, selectionArgs);
            }
        } else {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_VOTE, vote);
            cv.put(COLUMN_TOPIC_NAME, topicName);
            mDatabase.insert(TABLE_LIKES, null, cv);
        }
        if(cursor != null) {
            cursor.close();
        }
        return currentVote;
    }

    /**
     * Read-only counterpart: the first matching row's vote, or 0 when no row exists.
     */
    public int getCurrentVote(String topicName) {
        int currentVote = 0;
        String where =  COLUMN_TOPIC_NAME+" =?";
        String[] columnsToSelect = {COLUMN_TOPIC_NAME, COLUMN_VOTE};
        String[] selectionArgs = {topicName};
        Cursor cursor = mDatabase.query(TABLE_LIKES, columnsToSelect, where, selectionArgs, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                currentVote = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_VOTE));
            }
        }
        if(cursor != null) {
            cursor.close();
        }
        return currentVote;
    }
}
