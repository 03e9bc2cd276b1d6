/*
 * Keeps the app server up to date with this device's Firebase messaging token. When the token
 * changes, onTokenRefresh keeps it in a field, opens the private preferences and sends
 * UpdateFCMToken.php a request that createURL builds from the stored user name and the new token.
 * The listener saves the token to preferences only when the server replies "Confirmed". createURL
 * depends on onTokenRefresh having set both refreshedToken and sp first.
 */
package zensatec.datesmart.services;

import android.content.SharedPreferences;
import android.util.Log;

import zensatec.datesmart.R;
import zensatec.datesmart.helpers.JSONHelper;

import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DateSmartFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private final String TAG = DateSmartFirebaseInstanceIdService.class.getSimpleName();
    private String refreshedToken;
    private SharedPreferences sp;



    @Override
    public void onTokenRefresh() {

        refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Refreshed token: " + refreshedToken);
        // This has to be assigned before createURL runs, because createURL reads "userName" from
        // it.
        sp = getSharedPreferences("sharedPreferenceName", MODE_PRIVATE);
        JSONHelper.sendRequest(createURL("UpdateFCMToken.php"), getBaseContext(), mSendRefreshedTokenListener, null);
    }
    JSONHelper.RequestResponseListener mSendRefreshedTokenListener = new JSONHelper.RequestResponseListener() {
        @Override
        public void successResponseListener(String response)  {

            // Any other reply, compared without regard to case, leaves the saved "token" as it
            // was.
            if (response.equalsIgnoreCase("Confirmed")){
                sp = getSharedPreferences("sharedPreferenceName", MODE_PRIVATE);
                // The token is fetched again from FirebaseInstanceId here instead of being taken
                // from refreshedToken.
                sp.edit().putString("token",
                        FirebaseInstanceId.getInstance().getToken())
                        .apply();
            }

        }



        @Override
        public void errorResponseListener(VolleyError error) {
            Log.d(TAG, "error = "+error.getMessage() + "error cause = "+ error.getCause());
        }
    };
    /**
     * Builds BASE_URL + path with username and token as UTF-8 query parameters, e.g.
     * "UpdateFCMToken.php?username=...&token=...". Returns "" when no token was obtained or
     * building fails.
     */
    public String createURL(String path) {
        String url = "";
        if (refreshedToken == null)
            return url;
        try {
            // If no "userName" is stored, the literal "user" is sent as the username.
            url =  getString(R.string.BASE_URL) + path +
                    "?username=" + URLEncoder.encode(sp.getString("userName", "user"), "utf-8") +
                    "&token="+URLEncoder.encode(refreshedToken, "utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return url;
    }


}
