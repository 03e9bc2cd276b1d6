package zensatec.datesmart.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import zensatec.datesmart.R;
import zensatec.datesmart.components.ChatMessage;
import zensatec.datesmart.components.ProfileInfo;
import zensatec.datesmart.components.TrendingTopic;
import zensatec.datesmart.components.UpcomingTopic;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONHelper
 * helper class for calls to the REST interface via JSON
 */
public class JSONHelper {
    public static final String PROFILE_PICTURE = "profilePicture";
    public static final String GENDER = "gender";
    public static final String ORIENTATION = "orientation";
    public static final String DISCOVERABILITY = "discoverability";
    /**
     * The matched and blocked lists arrive as comma-separated strings under these keys, not as
     * JSON arrays.
     */
    public static final String MATCHED_USERS = "matched_users";
    public static final String BLOCKED_USERS = "blocked_users";
    private static final String TAG = JSONHelper.class.getSimpleName();
    /**
     * The one RequestQueue, and so the one set of dispatcher threads, that every request goes
     * through; made on the first request.
     */
    private static RequestQueue sRequestQueue;
    /**
     * Every response is expected to be an object whose "result" array holds the rows.
     */
    private final String JSON_ARRAY = "result";
    private final String TOPIC_NAME = "topic_name";
    private final String LAST_MESSAGE = "last_message";
    private final String UP_COUNT = "upcount";
    private final String DOWN_COUNT = "downcount";
    private final String USERNAME = "username";
    private final String DATETIME = "currentTime";
    private final String MESSAGE = "message";
    /**
     * Each parse method reassigns this field, so one instance must not run two parses at once.
     */
    private JSONArray mResultArray = null;
    private String mJson;

    /**
     * Constructor
     *
     * @param json the raw json string
     */
    public JSONHelper(String json) {
        // The string is parsed only when a parse method is called, so the constructor never fails
        // on malformed JSON.
        mJson = json;
    }

    /**
     * ArrayList<UpcomingTopic> parseUpcomingJSON
     *
     * @return an ArrayList containing UpcomingTopic objects
     */
    public ArrayList<UpcomingTopic> parseUpcomingJSON() {
        ArrayList<UpcomingTopic> upcomingTopicList = new ArrayList<>();

        // A JSONException ends the loop but keeps the rows already added. A malformed row gives a
        // partial list and a malformed document gives an empty list, never null.
        try {
            JSONObject jsonObject = new JSONObject(mJson);
            mResultArray = jsonObject.getJSONArray(JSON_ARRAY);

            for (int i = 0; i < mResultArray.length(); i++) {
                JSONObject jo = mResultArray.getJSONObject(i);

                UpcomingTopic topic = new UpcomingTopic(
                        jo.getString(TOPIC_NAME),
                        jo.getLong(UP_COUNT),
                        jo.getLong(DOWN_COUNT)
                );

                upcomingTopicList.add(topic);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return upcomingTopicList;
    }

    /**
     * Method to parse the JSON string from the REST interface GetTrending.php
     *
     * @return an ArrayList of TrendingTopics
     */
    public ArrayList<TrendingTopic> parseTrendingJSON() {
        ArrayList<TrendingTopic> trendingTopicArrayList = new ArrayList<>();

        // Same failure rule as parseUpcomingJSON. The counts here are read as int, while the
        // upcoming counts are read as long.
        try {
            JSONObject jsonObject = new JSONObject(mJson);
            mResultArray = jsonObject.getJSONArray(JSON_ARRAY);

            for (int i = 0; i < mResultArray.length(); i++) {
                JSONObject jo = mResultArray.getJSONObject(i);
                TrendingTopic topic = new TrendingTopic(
                        jo.getString(TOPIC_NAME),
                        jo.getString(LAST_MESSAGE),
                        jo.getInt(UP_COUNT),
                        jo.getInt(DOWN_COUNT)
                );

                trendingTopicArrayList.add(topic);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trendingTopicArrayList;
    }

    /**
     * ArrayList<ChatMessage> parseChatMessagesJSON
     *
     * @return an ArrayList containing ChatMessage objects
     */
    public ArrayList<ChatMessage> parseChatMessagesJSON() {
        ArrayList<ChatMessage> messageList = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(mJson);
            mResultArray = jsonObject.getJSONArray(JSON_ARRAY);

            for (int i = 0; i < mResultArray.length(); i++) {
                JSONObject jo = mResultArray.getJSONObject(i);

                // Each field below falls back to its own default, so a row with missing or
                // malformed fields is still kept. Only an entry that is not an object ends the
                // loop.
                Calendar cal = Calendar.getInstance();

                //get the currentTime field with a default value of current GMT in millis
                try {
                    // getString also returns numbers as text, so the timestamp parses whether the
                    // server sends epoch millis as a JSON number or as a string.
                    cal.setTimeInMillis(Long.parseLong(jo.getString(DATETIME)));
                } catch (Exception ignore) {
                    // android.icu.util.Calendar exists only from API level 24. Either way the
                    // value is the current instant.
                    cal.setTimeInMillis(android.icu.util.Calendar.getInstance().getTimeInMillis());
                }

                //get the message field with default msg String
                String msg = "Waiting for message";
                try {
                    msg = jo.getString(MESSAGE);
                } catch (Exception ignore) {
                }

                //get the username field with a default value of Username
                String username = "Username";
                try {
                    username = jo.getString(USERNAME);
                } catch (Exception ignore) {
                }

                //get the profile picture field with a default value of grinning face with smiling eyes
                int profilePicture = Constants.DEFAULT_PROFILE_PICTURE;
                try {
                    // Expects the code point in decimal, for example "128513" for the default
                    // emoji. A hex string such as "1f601" fails to parse and keeps the default.
                    profilePicture = Integer.parseInt(jo.getString(PROFILE_PICTURE));
                } catch (Exception ignore) {
                }

                ChatMessage m = new ChatMessage(msg, username, cal, profilePicture);

                messageList.add(m);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return messageList;
    }

    /**
     * This method parses a Profile from json string
     *
     * @return the Profile object parsed from json string, or null if something didn't work out
     */
    public ProfileInfo parseProfileJSON() {

        try {
            JSONObject jsonObject = new JSONObject(mJson);
            mResultArray = jsonObject.getJSONArray(JSON_ARRAY);

            // Only the first row is used. An empty array, or any missing or mistyped field, makes
            // the method return null.
            if (mResultArray.length() > 0) {
                JSONObject jo = mResultArray.getJSONObject(0);
                int gender = jo.getInt(GENDER);
                String blocked = jo.getString(BLOCKED_USERS);
                int discoverability = jo.getInt(DISCOVERABILITY);
                int orientation = jo.getInt(ORIENTATION);
                int profilePicture = jo.getInt(PROFILE_PICTURE);
                String username = jo.getString(USERNAME);
                String matched = jo.getString(MATCHED_USERS);
                ArrayList<String> blockedUsersArrayList = new ArrayList<>();
                ArrayList<String> matchedUsersArrayList = new ArrayList<>();

                // Splitting "bob, alice,,bob" yields [bob, alice]: entries are trimmed, blanks and
                // repeats dropped, and first-seen order kept. An empty string gives an empty list.
                String[] blockedUsers = blocked.split(",");

                for (int i = 0; i < blockedUsers.length; i++) {
                    if (!blockedUsersArrayList.contains(blockedUsers[i].trim()) && !TextUtils.isEmpty(blockedUsers[i].trim())) {
                        blockedUsersArrayList.add(blockedUsers[i].trim());
                    }
                }

                String[] matchedUsers = matched.split(",");

                for (int i = 0; i < matchedUsers.length; i++) {
                    if (!matchedUsersArrayList.contains(matchedUsers[i].trim()) && !TextUtils.isEmpty(matchedUsers[i].trim())) {
                        matchedUsersArrayList.add(matchedUsers[i].trim());
                    }
                }

                ProfileInfo profile = new ProfileInfo(
                        blockedUsersArrayList,
                        matchedUsersArrayList,
                        username,
                        gender,
                        orientation,   // 0 = male, 1 = female, 2 = both
                        discoverability,  // 0 = not discoverable, 1 = discoverable,
                        profilePicture  // just the char integer value
                );

                return profile;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * This method is used to test the network connection, if
     * a network connection is available, a response will be sent through the
     * RequestResponseListener
     *
     * @param URL                     the url to request json from
     * @param context                 the activity's context
     * @param requestResponseListener the listener that gets the response
     * @param loadingIndicator        the loadingindicator view that must be hidden if no network
     * @return 0 if network available, -1 otherwise
     */
    public static int sendRequest(String URL, final Context context, final RequestResponseListener requestResponseListener, View loadingIndicator) {

        // Returns -1 only when no network is active. A return of 0 means the request was queued,
        // not that it succeeded.
        if (!Constants.Utils.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getResources().getString(R.string.check_network_settings), Toast.LENGTH_SHORT).show();
            // The indicator is hidden only on this path. Once a request is queued, the listener is
            // responsible for hiding it.
            if (loadingIndicator != null)
                loadingIndicator.setVisibility(View.GONE);
            return -1;
        } else {

            // This constructor issues a GET, and Volley delivers both callbacks on the main
            // thread.
            StringRequest stringRequest = new StringRequest(URL,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // Logs the full response body at debug level.
                            Log.d(TAG, "Response = " + response);
                            requestResponseListener.successResponseListener(response);
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            requestResponseListener.errorResponseListener(error);
                        }

                    });

            Log.d(TAG, "URL = " + URL);

            try {
                // The catch covers only setup failures, since network errors arrive through
                // errorResponseListener.
                if (sRequestQueue == null) {
                    sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
                }
                sRequestQueue.add(stringRequest);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        return 0;
    }

    /**
     * Interface RequestResponseListener
     */
    public interface RequestResponseListener {
        /**
         * Method: successResponseListener
         * this method is fired when the response from the request is coming back
         *
         * @param response the json as a string
         */
        void successResponseListener(String response);

        /**
         * Method: errorResponseListener
         * this method is fired when something goes wrong with the call or the response
         *
         * @param error the error that was thrown
         */
        void errorResponseListener(VolleyError error);
    }

    /**
     * Interface URLCreator
     */
    public interface URLCreator {
        /**
         * Builds the request URL for the given script path.
         */
        String createURL(String path);
    }
}
