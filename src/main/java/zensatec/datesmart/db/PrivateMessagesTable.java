/*
 * Stores private chats as one SQLite table per conversation partner, named after that partner, and
 * builds inbox summaries and chat histories from them. receivedPersonalMessage creates the
 * partner's table on demand and appends a row; getPrivateMessages finds every partner table by
 * listing sqlite_master minus the three non-chat tables named in DBHelper, then reads each one's
 * newest row and unread count. getChat, markAllMsgsAsRead and dropUsername address one partner
 * table by name, which quoteIdentifier turns into a quoted SQL identifier because the name is user
 * data. Status 0 marks a row unread and 1 read.
 */
package zensatec.datesmart.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import zensatec.datesmart.components.ChatMessage;
import zensatec.datesmart.components.PrivateMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class PrivateMessagesTable {

    private static String TAG = PrivateMessagesTable.class.getSimpleName();

    /**
     * Column of sqlite_master that holds each table's name.
     */
    private static String COLUMN_TABLENAME = "name";
    public static final String TABLE_METADATA = "android_metadata";
    public static final String PM_COLUMN_MESSAGE = "message";
    public static final String PM_COLUMN_TIMESTAMP = "timeStamp";
    public static final String PM_COLUMN_USERNAME = "username";
    public static final String PM_COLUMN_STATUS = "status";

    public static final String PM_COLUMN_PROFILE_PICTURE = "profilePicture";

    /**
     * Column set used by every query here; reads go through getColumnIndexOrThrow, so the order
     * itself does not matter to them.
     */
    private static String[] privateMessagingTableAllColumns = { PM_COLUMN_MESSAGE, PM_COLUMN_TIMESTAMP, PM_COLUMN_USERNAME, PM_COLUMN_STATUS, PM_COLUMN_PROFILE_PICTURE};

    SQLiteDatabase mDatabase;

    /**
     * Nothing to create here; a table per chat partner is created when the first message arrives.
     */
    public static void onCreate(SQLiteDatabase database) {
    }

    /**
     * Only an old version of exactly 2 has work: each existing chat table gets the profile-picture
     * column with the same default the create statement uses, so later reads of that column find a
     * value in old rows.
     */
    public static void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        switch (oldVersion) {
            case 2:
                Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM sqlite_master where type='table' " +
                                "and name !=? and name!=? and name!=? " +
                                "order by rootpage desc",
                        DBHelper.allTablesExcludingUsernames);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String tableName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TABLENAME));
                        // The name is quoted because chat tables are named after usernames, which
                        // may contain spaces or quotes.
                        sqLiteDatabase.execSQL("alter table " + quoteIdentifier(tableName) + " add column " + PrivateMessagesTable.PM_COLUMN_PROFILE_PICTURE + " integer not null default 128513");
                        cursor.moveToNext();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
        }
    }

    public PrivateMessagesTable(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside, so a"b becomes "a""b" and SQLite
     * reads it as one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public static PrivateMessagesTable getInstance(DBHelper dbHelper) {
        return new PrivateMessagesTable(dbHelper.getWritableDatabase());
    }

    /**
     * The table is named after the chat message's trimmed username, while the row's username
     * column stores usernameOfSender, so the stored sender may differ from the table name.
     */
    public void receivedPersonalMessage(ChatMessage chatMessage, String usernameOfSender, int status) {
        Log.d(TAG, "receivedPersonalMessage");
        ContentValues cv = new ContentValues();
        cv.put(PM_COLUMN_MESSAGE, chatMessage.getMessage());
        cv.put(PM_COLUMN_TIMESTAMP, chatMessage.getDateTime().getTimeInMillis());
        cv.put(PM_COLUMN_USERNAME, usernameOfSender);
        cv.put(PM_COLUMN_STATUS, status);
        cv.put(PM_COLUMN_PROFILE_PICTURE, chatMessage.getProfilePicture());
        // Creating the table before every insert lets the first message for a partner set up that
        // conversation; later calls skip it through "if not exists".
        mDatabase.execSQL("Create table if not exists " + quoteIdentifier(chatMessage.getUsername().trim()) + " ( " + PM_COLUMN_USERNAME + " varchar(200), "
                + PM_COLUMN_MESSAGE + " varchar(5000), " + PM_COLUMN_TIMESTAMP + " varchar(200), "+PM_COLUMN_STATUS+" int default 0  , "+PM_COLUMN_PROFILE_PICTURE+" integer not null default 128513) ");
        mDatabase.insert(quoteIdentifier(chatMessage.getUsername().trim()), null, cv);
    }

    public ArrayList<PrivateMessage> getPrivateMessages() {
        ArrayList<PrivateMessage> privateMessage = new ArrayList<>();
        // Lists every table except the three named in DBHelper; the rest are chat tables.
        Cursor cursor = mDatabase.rawQuery("SELECT * FROM sqlite_master where type='table' " +
                        "and name !=? and name!=? and name!=? " +
                        "order by rootpage desc",
                DBHelper.allTablesExcludingUsernames);


        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            String sortOrder = PM_COLUMN_TIMESTAMP + " DESC";
            while (!cursor.isAfterLast()) {
                String tableName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TABLENAME));
                // Sorting by timestamp descending puts the newest message first, which supplies
                // the summary's text, sender and picture.
                Cursor latestMessages = mDatabase.query(quoteIdentifier(tableName), privateMessagingTableAllColumns, null, null, null, null, sortOrder);

                if (latestMessages != null && latestMessages.getCount() > 0) {
                    latestMessages.moveToFirst();
                    String message = latestMessages.getString(latestMessages.getColumnIndexOrThrow(PM_COLUMN_MESSAGE));
                    String timestamp = latestMessages.getString(latestMessages.getColumnIndexOrThrow(PM_COLUMN_TIMESTAMP));
                    String username = latestMessages.getString(latestMessages.getColumnIndexOrThrow(PM_COLUMN_USERNAME));
                    int profilePicture = latestMessages.getInt(latestMessages.getColumnIndexOrThrow(PM_COLUMN_PROFILE_PICTURE));
                    Calendar cal = Calendar.getInstance();
                    Cursor unreadMessages;
                    try {
                        // Rows still at status 0 give the unread count passed to PrivateMessage;
                        // this cursor is opened only to be counted.
                        unreadMessages = mDatabase.query(quoteIdentifier(tableName), privateMessagingTableAllColumns, PM_COLUMN_STATUS + "=0", null, null, null, sortOrder);
                        cal.setTimeInMillis(Long.parseLong(timestamp));
                    } catch (Exception e) {
                        return null;
                    }
                    if (unreadMessages != null && tableName != null && username != null && message != null && timestamp != null &&
                            cal != null) {
                        unreadMessages.moveToFirst();
                        PrivateMessage msg = new PrivateMessage(message, tableName, cal, username, unreadMessages.getCount(), profilePicture);
                        // If the previous summary is older than this one, the new one is placed
                        // ahead of it; the full sort below settles the final order regardless.
                        if (privateMessage.size() > 0 && privateMessage.get(privateMessage.size() - 1).getDateTime().before(cal)) {
                            PrivateMessage tmp = privateMessage.remove(privateMessage.size() - 1);
                            privateMessage.add(msg);
                            privateMessage.add(tmp);
                        } else {
                            privateMessage.add(msg);
                        }
                    }
                    unreadMessages.close();
                    latestMessages.close();
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Orders summaries newest first: with times 100 and 200, comparing the 100 entry against
        // the 200 entry gives Long.compare(200, 100) = 1, so the 200 entry comes first.
        Collections.sort(privateMessage, new Comparator<PrivateMessage>() {
            @Override
            public int compare(PrivateMessage lhs, PrivateMessage rhs) {
                int compInt = -1;
                try {
                    compInt = Long.compare(rhs.getDateTime().getTimeInMillis(), lhs.getDateTime().getTimeInMillis());
                } catch (Exception e) {
                }
                return compInt;
            }
        });
        return privateMessage;
    }


    /**
     * Reads one partner's table oldest first into ChatMessage objects; rows with a null field or a
     * non-numeric timestamp are skipped, and a failure such as a missing table is printed and
     * yields the list built so far, possibly empty.
     */
    public ArrayList<ChatMessage> getChat(String username) {
        ArrayList<ChatMessage> chatMessages = new ArrayList<>();
        try {
            String sortOrder = PM_COLUMN_TIMESTAMP + " ASC";
            Cursor cursor = mDatabase.query(quoteIdentifier(username), privateMessagingTableAllColumns, null, null, null, null, sortOrder);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String user = cursor.getString(cursor.getColumnIndexOrThrow(PM_COLUMN_USERNAME));
                    String message = cursor.getString(cursor.getColumnIndexOrThrow(PM_COLUMN_MESSAGE));
                    String timestamp = cursor.getString(cursor.getColumnIndexOrThrow(PM_COLUMN_TIMESTAMP));
                    int profilePicture = cursor.getInt(cursor.getColumnIndexOrThrow(PM_COLUMN_PROFILE_PICTURE));
                    if (user != null && message != null && timestamp != null) {
                        try {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(Long.parseLong(timestamp));
                            ChatMessage chatMsg = new ChatMessage(message, user, cal, profilePicture);
                            chatMessages.add(chatMsg);
                        } catch (NumberFormatException n) {
                        }
                    }
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return chatMessages;
    }

    /**
     * Sets every unread row (status 0) in the partner's table to 1; rows already read are
     * untouched.
     */
    public void markAllMsgsAsRead(String username) {
        ContentValues cv = new ContentValues();
        cv.put(PM_COLUMN_STATUS, 1);
        mDatabase.update(quoteIdentifier(username), cv, PM_COLUMN_STATUS + "=0", null);
    }

    /**
     * Removes the whole conversation by dropping the partner's table, so it no longer appears in
     * getPrivateMessages.
     */
    public void dropUsername(String username) {
        mDatabase.execSQL("Drop table " + quoteIdentifier(username));
    }
}
