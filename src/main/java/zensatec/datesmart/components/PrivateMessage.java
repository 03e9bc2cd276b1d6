/*
 * Holds one private conversation entry: its latest message text, the username, the time, who sent
 * the last message, an unread count and a profile picture int. The getters for message, username
 * and last sender return placeholder strings when the field is null. The time and the counts are
 * returned as stored. toString reports only the message, username and time.
 */
package zensatec.datesmart.components;

import java.util.Calendar;

/**
 * POJO regarding the private messages.
 * Include unread messages
 */
public class PrivateMessage
{
    private String mMessage;
    private String mUsername;
    private Calendar mDateTime;

    public String getLastMessageFrom() {
        // A null sender reads as "Unknown user", the same placeholder used for a null username.
        return mLastMessageFrom != null ? mLastMessageFrom : "Unknown user";
    }

    private String mLastMessageFrom;
    /**
     * Stored and returned as given; no code here checks it for negative values or changes it.
     */
    private int mUnreadCount;
    private int mProfilePicture;

    /**
     * Assigns the fields directly rather than through the setters.
     */
    public PrivateMessage(String message, String username, Calendar dateTime, String lastMessageFrom, int unreadCount, int profilePicture)
    {
        mMessage = message;
        mUsername = username;
        mDateTime = dateTime;
        mLastMessageFrom = lastMessageFrom;
        mUnreadCount = unreadCount;
        mProfilePicture = profilePicture;
    }

    public void setLastMessageFrom(String lastMessageFrom) {
        this.mLastMessageFrom = lastMessageFrom;
    }

    public String getMessage() {
        return mMessage != null ? mMessage : "Waiting for message...";
    }

    public String getUsername() {
        return mUsername != null ? mUsername : "Unknown user";
    }

    public Calendar getDateTime() {
        return mDateTime;
    }
    public void setMessage(String message)
    {
        this.mMessage = message;
    }
    public void setUsername(String username)
    {
        this.mUsername = username;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.mUnreadCount = unreadCount;
    }

    public void setDateTime(Calendar dateTime)
    {
        this.mDateTime = dateTime;
    }
    @Override
    public String toString()
    {
        String msg = "\nmessage = " + mMessage;
        String usr = "\nusername = " + mUsername;
        // Calls getTime on the stored Calendar, so toString needs a non-null date time. The last
        // sender and the unread count are left out of this string.
        String dateTime = "\nDateTime = " + mDateTime.getTime();
        return msg + usr + dateTime;
    }

    public int getProfilePicture() {
        return mProfilePicture;
    }

    public void setProfilePicture(int profilePicture) {
        this.mProfilePicture = profilePicture;
    }
}
