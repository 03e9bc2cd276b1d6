/*
 * Holds one chat message: its text, sender name, time and a profile picture int. The constructor
 * routes each value through its setter. The text and name getters return placeholder strings when
 * the field is null, but the time is returned as stored.
 */
package zensatec.datesmart.components;

import java.util.Calendar;

/**
 POJO regarding a chat message
 */
public class ChatMessage {

    public ChatMessage(String message, String username, Calendar dateTime, int profilePicture) {
        setMessage(message);
        setUsername(username);
        setDateTime(dateTime);
        setProfilePicture(profilePicture);
    }

    private String mMessage;
    private String mUsername;
    private Calendar mDateTime;
    private int mProfilePicture;
    /**
     * Gives a placeholder while the text is null, so views never show null.
     */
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
    public void setDateTime(Calendar dateTime)
    {
        this.mDateTime = dateTime;
    }
    @Override
    public String toString()
    {
        String msg = "\nmessage = " + mMessage;
        String usr = "\nusername = " + mUsername;
        // Calls getTime on the stored Calendar, so this needs a non-null date time. The null
        // placeholders used by the getters are not used here.
        String dateTime = "\nDateTime = " + mDateTime.getTime();
        return msg + usr + dateTime;
    }

    public int getProfilePicture() {
        return mProfilePicture;
    }

    public void setProfilePicture(int profilePicture) {
        mProfilePicture = profilePicture;
    }
}
