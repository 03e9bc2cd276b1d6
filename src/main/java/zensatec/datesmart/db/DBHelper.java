/*
 * Opens the app's SQLite database and routes reads and writes to three table wrappers for likes,
 * private messages and the block list. getInstance builds a single shared helper and hands each
 * wrapper the writable database. Schema work is delegated to each wrapper's static onCreate and
 * onUpgrade, and the public forwarding methods add no logic of their own.
 */
package zensatec.datesmart.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import zensatec.datesmart.components.ChatMessage;
import zensatec.datesmart.components.PrivateMessage;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

	private String TAG = DBHelper.class.getSimpleName();
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
	 * next open.
	 */
	private static int DB_VERSION = 3;

	private static String DB_NAME = "DateSmart";

	/**
	 * Bound in order to the three "name !=?" placeholders in PrivateMessagesTable's sqlite_master
	 * queries, so every table left over is a per-user chat table; the array length must match the
	 * placeholder count.
	 */
	public static final String[] allTablesExcludingUsernames = { PrivateMessagesTable.TABLE_METADATA, LikesTable.TABLE_LIKES, BlockListTable.TABLE_BLOCK_LIST };
	private static DBHelper sInstance;

	private BlockListTable mBlockListTable;
	private LikesTable mLikesTable;
	private PrivateMessagesTable mPrivateMessagesTable;


	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Lazily creates the shared helper; the wrappers' getWritableDatabase calls open the file and
	 * run onCreate or onUpgrade before any wrapper is used.
	 */
	public static DBHelper getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new DBHelper(context);
			sInstance.mLikesTable = LikesTable.getInstance(sInstance);
			sInstance.mPrivateMessagesTable = PrivateMessagesTable.getInstance(sInstance);
			sInstance.mBlockListTable = BlockListTable.getInstance(sInstance);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		Log.d(TAG, "onCreate");

		LikesTable.onCreate(sqLiteDatabase);
		PrivateMessagesTable.onCreate(sqLiteDatabase);
		BlockListTable.onCreate(sqLiteDatabase);

	}
	
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade");
		// A database at version 1 lacks the block-list table, so it is created here; the per-table
		// hooks below then handle their own steps, such as the profile-picture column for version
		// 2.
		switch (oldVersion) {
			case 1:
				BlockListTable.onCreate(sqLiteDatabase);
				break;
		}

		BlockListTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
		LikesTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
		PrivateMessagesTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
	}

	public int updateLikeForTopic(String topicName, int vote) {
		return mLikesTable.updateLikeForTopic(topicName, vote);
	}

	public int getCurrentVote(String topicName) {
		return mLikesTable.getCurrentVote(topicName);
	}

	public void receivedPersonalMessage(ChatMessage chatMessage, String usernameOfSender, int status) {
		mPrivateMessagesTable.receivedPersonalMessage(chatMessage, usernameOfSender, status);
	}

	public ArrayList<PrivateMessage> getPrivateMessages() {
		return mPrivateMessagesTable.getPrivateMessages();
	}

	public ArrayList<ChatMessage> getChat(String username) {
		return mPrivateMessagesTable.getChat(username);
	}

	public void markAllMsgsAsRead(String username) {
		mPrivateMessagesTable.markAllMsgsAsRead(username);
	}

	public void dropUsername(String username) {
		mPrivateMessagesTable.dropUsername(username);
	}


	public void insertOrUpdateBlockedUsername(String username) {
		mBlockListTable.insertOrUpdateBlockedUsername(username);
	}


	public boolean isUsernameBlocked(String username) {
		return mBlockListTable.isUsernameBlocked(username);
	}

	public ArrayList<String> getBlockedUsers() {
		return mBlockListTable.getBlockedUsers();
	}


	public void removeFromBlockedList(String username) {
		mBlockListTable.removeFromBlockedList(username);
	}
}
