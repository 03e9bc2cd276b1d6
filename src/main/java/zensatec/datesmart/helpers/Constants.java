package zensatec.datesmart.helpers;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.widget.Toast;

import zensatec.datesmart.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Constants
 * Contains all the constants needed to be accessed by any part of the app
 */
public class Constants {
    /**
     * Orientation codes are the integers sent to and read from the server's orientation field. 2
     * means interested in both.
     */
    public static final int ORIENTATION_MALE = 0;
    public static final int ORIENTATION_FEMALE = 1;
    public static final int ORIENTATION_BOTH = 2;
    public static final String MALE_STRING = "Male";
    public static final String FEMALE_STRING = "Female";
    /**
     * Gender codes use the same numbers as the orientation codes, so MALE_USER equals
     * ORIENTATION_MALE and FEMALE_USER equals ORIENTATION_FEMALE.
     */
    public static final int MALE_USER = 0;
    public static final int FEMALE_USER = 1;
    public static final int DISCOVERABLE = 1;
    public static final int NOT_DISCOVERABLE = 0;

    /**
     * Stored as a Unicode code point, not a char. It lies above 0xFFFF (128513 in decimal), so
     * turning it into text needs a surrogate pair, which convertIntToEmoticon produces.
     */
    public static final int DEFAULT_PROFILE_PICTURE = 0x1f601; // grinning face with smiling eyes

    /**
     * IntentExtras
     * these are the bundle codes used to pass extra information in intents and bundles
     */
    public static class IntentExtras {
        public static final String REFRESH_FRAGMENTS = "refreshFragments";
        public static final String MESSAGE_RECEIVED = "messageReceived";
        public static final String MESSAGE_FROM = "messageFrom";
        public static final String TOPIC_NAME = "topicName";
        public static final String USERNAME = "username";
        public static final String PROFILE_PICTURE = "profilePicture";
        /**
         * These two keys hold the same strings as MESSAGE_RECEIVED and MESSAGE_FROM. An Intent or
         * Bundle therefore keeps only one value per pair, and putting both overwrites the first.
         */
        public static final String PRIVATE_MESSAGE_RECEIVED = "messageReceived";
        public static final String PRIVATE_MESSAGE_FROM = "messageFrom";
    }

    /**
     * RequestCode
     * defines the request code for calling an activity to get a result back
     */
    public static class RequestCodes {
        /**
         * Same value as PLAY_SERVICES_RESOLUTION_REQUEST, so a result handler that can receive
         * both cannot tell them apart by request code alone.
         */
        public static final int SETTINGS_ACTIVITY = 1001;
    }

    /**
     * ActivityLaunchRequestCode
     * This constant is used when starting up an activity that will get a result
     * back, basically when launching an activity for a result
     */
    public static class ActivityLaunchRequestCode {
        public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1001;
    }

    /**
     * Preference
     * These are the constants used in calls to SharedPreferences
     */
    public static class Preferences {
        public static final String SHARED_PREFERENCE_NAME = "sharedPreferenceName";
        public static final String ORIENTATION = "orientation";
        public static final String PROFILE_PICTURE = "profilePicture";
        public static final String LOGIN_DONE = "loginDone";
        public static final String LAUNCH_COUNT = "launchCount";
        public static final String USERNAME = "userName";
        public static final String GENDER = "gender";
        public static final String DISCOVERABILITY = "discoverability";
        public static final String GOT_USER_PROFILE = "gotUserProfile";
        public static final String TOKEN = "token";
    }

    /**
     * GoogleRelated
     * contains constants that are related to calls to different Google API Services
     */
    public static class GoogleRelated {
        //The sender ID of the server, the FCM sender ID, every FCM message
        // include this ID to identify indicate who is allowed to send messages
        // to your app client
        public static final String SENDER_ID = "YOUR_FCM_SENDER_ID";
    }

    /**
     * Script names relative to the server, not complete URLs by themselves.
     */
    public static class URLs {
        public static final String AUTHENTICATE_USER = "AuthenticateUser.php";
        public static final String REGISTER_USER = "RegisterUser.php";
        public static final String BLOCK_USER = "BlockUser.php";
        public static final String UNBLOCK_USER = "UnblockUser.php";
        public static final String UPDATE_FCM_TOKEN = "UpdateFCMToken.php";
        public static final String GET_PROFILE_INFO = "GetProfileInfo.php";
        public static final String UPDATE_PROFILE_INFO = "UpdateProfileInfo.php";
        public static final String GET_MATCHED_USERS = "GetMatchedUsers.php";
        public static final String GET_BLOCKED_USERS = "GetBlockedUsers.php";
        public static final String GET_TRENDING_TOPICS = "GetTrending.php";
        public static final String GET_UPCOMING_TOPICS = "GetUpcoming.php";
        public static final String SET_UPCOMING_TOPICS = "SetUpcoming.php";
        public static final String SET_TOPIC_NAME_FOR_USER = "SetTopicNameForUser.php";
        public static final String SEND_MESSAGE = "SendMessage.php";
        public static final String SEND_PERSONAL_MESSAGE = "SendPersonalMessage.php";
    }

    /**
     * Utils
     * this class defines some utility methods used throughout the project
     */
    public static class Utils {

        /**
         * Looks only at the single top task and compares its package with myPackage. True means an
         * activity of that package is on top right now.
         */
        public static boolean isForeground(String myPackage, Context context) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
            ComponentName componentInfo = runningTaskInfo.get(0).topActivity;

            return componentInfo.getPackageName().equals(myPackage);
        }

        public static boolean isNetworkAvailable(Context context) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network means no connection at all, which reports false rather than
            // throwing.
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        /**
         * This method checks whether the topic name a valid String, i.e. non-empty
         * and doesn't contain illegal characters
         *
         * @param stringToCheck the stringToCheck to check
         * @return true if okay, false otherwise
         */
        public static boolean topicTextChecker(String stringToCheck, Context context) {
            boolean returnValue = false;
            // Any one of $ & + , : ; = ? @ # | fails the topic. Inside the brackets these are
            // literal characters, not regex operators.
            Pattern pattern = Pattern.compile("[$&+,:;=?@#|]");
            Matcher matcher = pattern.matcher(stringToCheck);

            // Checks run in this order and stop at the first failure, so one call shows only one
            // toast: empty, then space, then special characters. For example "a b#" reports the
            // space, not the '#'.
            if (stringToCheck.length() <= 0)
                Toast.makeText(context, R.string.topic_cant_be_empty, Toast.LENGTH_SHORT).show();
            else if (stringToCheck.contains(" "))
                Toast.makeText(context, R.string.topic_name_cannot_have_space, Toast.LENGTH_SHORT).show();
            else if (matcher.find())
                Toast.makeText(context, R.string.topic_name_cannot_have_special_characters, Toast.LENGTH_SHORT).show();
            else returnValue = true;

            return returnValue;
        }

        /**
         * This method checks whether the message text is ok, not empty, and not too long
         *
         * @param stringToCheck the String to check
         * @return true for ok String, false otherwise
         */
        public static boolean messageTextChecker(String stringToCheck, Context context) {
            boolean returnValue = false;

            // Accepts lengths 1 to 499, and exactly 500 is already too long. Length counts UTF-16
            // units, so each emoji above 0xFFFF uses two.
            if (stringToCheck.length() <= 0)
                Toast.makeText(context, R.string.message_cant_be_empty, Toast.LENGTH_SHORT).show();
            else if (stringToCheck.length() >= 500)
                Toast.makeText(context, R.string.message_too_long, Toast.LENGTH_SHORT).show();
            else returnValue = true;

            return returnValue;
        }


        /**
         * This helper function converts dp unit to equivalent pixels, depending on device density.
         *
         * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
         * @param context Context to get resources and device specific display metrics
         * @return An int value to represent px equivalent to dp depending on device density
         */
        public static int dpToPx(int dp, Context context) {
            Resources r = context.getResources();
            DisplayMetrics metrics = r.getDisplayMetrics();
            // Scales by the physical horizontal dpi rather than the density bucket. For example,
            // 10 dp with xdpi 320 gives round(10 * 320 / 160) = 20 px.
            return Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        }

        public static String convertIntToEmoticon(int unicode) {
            // toChars yields one char for code points up to 0xFFFF and a surrogate pair above
            // that. An invalid code point throws IllegalArgumentException.
            return new String(Character.toChars(unicode));
        }
    }
}
