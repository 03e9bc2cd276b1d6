/*
 * Holds one user's profile as JSONHelper.parseProfileJSON builds it: blocked and matched
 * usernames, the username and four int settings. Every value is set once in the constructor and
 * only read back through getters. The two lists are kept and handed out as the very objects the
 * caller passed, so a change made through one holder shows through the others.
 */
package zensatec.datesmart.components;

import java.util.ArrayList;

/**
 * POJO regarding a user's profile as GetProfileInfo.php gives it and UpdateProfileInfo.php takes it.
 */
public class ProfileInfo {

    /**
     * Parsing trims names, drops empty ones and keeps each name once, so "bob, carl,,bob " becomes
     * [bob, carl].
     */
    private ArrayList<String> mBlockedUsers;
    private ArrayList<String> mMatchedUsers;
    private String mUsername;
    private int mGender;
    private int mOrientation;
    private int mDiscoverability;
    private int mProfilePicture;

    public ProfileInfo(ArrayList<String> blockedUsers, ArrayList<String> matchedUsers, String username, int gender,
                       int orientation, int discoverability, int profilePicture) {
        mBlockedUsers = blockedUsers;
        mMatchedUsers = matchedUsers;
        mUsername = username;
        mGender = gender;
        mOrientation = orientation;
        mDiscoverability = discoverability;
        mProfilePicture = profilePicture;
    }

    public ArrayList<String> getBlockedUsers() {
        return mBlockedUsers;
    }

    public ArrayList<String> getMatchedUsers() {
        return mMatchedUsers;
    }

    public String getUsername() {
        return mUsername;
    }

    public int getGender() {
        return mGender;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public int getDiscoverability() {
        return mDiscoverability;
    }

    public int getProfilePicture() {
        return mProfilePicture;
    }
}
