/*
 * Shows and edits the signed-in user's dating profile: gender, which genders they want to see,
 * whether others can discover them, an emoji profile picture, and the list of users they have
 * blocked. On start it fills the form from cached shared preferences and the local blocked-user
 * database if a profile was stored before; otherwise it sends a profile request to the server and
 * fills the form when the answer arrives. Saving writes the form values to shared preferences,
 * sends them to the server, and on success marks the profile as stored, opens the main screen and
 * closes this one. Unblocking a user sends a request and, once the server answers, removes that
 * name from both the on-screen list and the local database. Request results come back through
 * three listener fields that share the same list and view fields.
 */
package zensatec.datesmart.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import zensatec.datesmart.R;
import zensatec.datesmart.components.ProfileInfo;
import zensatec.datesmart.helpers.Constants;
import zensatec.datesmart.helpers.JSONHelper;
import zensatec.datesmart.helpers.JSONHelper.RequestResponseListener;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity implements JSONHelper.URLCreator {

    /**
     * The two orientation boxes can both be checked at once, which is read as both genders; at
     * least one must be checked before saving.
     */
    private CheckBox mOrientationMaleCB, mOrientationFemaleCB, mDiscoverabilityCB;
    private TextView mUsernameTV, mGenderTV, mProfilePictureTV;
    private ProgressBar mProgressBar;
    private LinearLayout mDataAvailableLL, mLoadingDataLL, mLoadingDataFailedLL;
    private SharedPreferences sp;
    private String mUsername;
    /**
     * Code point of the chosen emoji; it is saved as an int and turned back into text by
     * Constants.Utils.convertIntToEmoticon.
     */
    private int mProfilePictureUnicode;
    private ListView mBlockedListView;
    /**
     * Backs the blocked-user list view; the list adapter is built straight on this list, so a new
     * adapter must be set after the list changes.
     */
    private ArrayList<String> mBlockedUsers = new ArrayList<>();
    private ArrayList<String> mMatchedUsers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Caches the profile under the keys gender, orientation, discoverability, profilePicture
        // and gotUserProfile, and reads the username stored under userName.
        sp = getSharedPreferences("sharedPreferenceName", MODE_PRIVATE);
        mOrientationMaleCB = findViewById(R.id.ASMenRB);
        mOrientationFemaleCB = findViewById(R.id.ASWomenRB);
        mProfilePictureTV = findViewById(R.id.ASProfilePic);
        mUsernameTV = findViewById(R.id.ASUsername);
        mGenderTV = findViewById(R.id.ASGender);
        mDiscoverabilityCB = findViewById(R.id.ASDiscoverableRB);
        // Starts checked, so the user stays discoverable unless a stored or fetched value says
        // otherwise.
        mDiscoverabilityCB.setChecked(true);
        TextView saveBtn = findViewById(R.id.ASSave);
        mProgressBar = findViewById(R.id.ASProgressBar);
        mLoadingDataLL = findViewById(R.id.ASDataLoading);
        mDataAvailableLL = findViewById(R.id.ASDataAvailable);
        mLoadingDataFailedLL = findViewById(R.id.ASDataLoadingFailed);
        mBlockedListView = findViewById(R.id.ASBlockList);
        // Tapping a blocked name asks for confirmation before sending the unblock request.
        mBlockedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long l) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle("Un-block user")
                        .setMessage("Are you sure you want to un-block " + mBlockedUsers.get(position) + "?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    // Both names are UTF-8 URL-encoded so spaces or '&' in a
                                    // username cannot break the query string; the list position is
                                    // captured when the item is tapped.
                                    JSONHelper.sendRequest(createURL("UnblockUser.php?username=" + URLEncoder.encode(mUsername, "utf-8") + "&blocked_user=" + URLEncoder.encode(mBlockedUsers.get(position), "utf-8")),
                                            SettingsActivity.this, mUnblockRequestResponseListener, mProgressBar);
                                    mProgressBar.setVisibility(View.VISIBLE);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Choosing No only closes the dialog, and no request is sent.
                                return;
                            }
                        });
                builder.show();
            }
        });
        // Builds an emoji picker: one tappable text view for each code point from 0x1F601 to
        // 0x1F64F, in rows of seven.
        mProfilePictureTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

                // The dialog is created before its content exists, so each emoji's click handler
                // can close this exact dialog.
                final AlertDialog alertDialog = builder.create();
                LinearLayout smileyLayout = (LinearLayout) LayoutInflater.from(SettingsActivity.this).inflate(R.layout.smiley_layout, null);

                alertDialog.setView(smileyLayout);
                LinearLayout smileyList = smileyLayout.findViewById(R.id.SLSmileyListLL);

                int min = Integer.parseInt("1F601", 16);
                int max = Integer.parseInt("1F64F", 16);

                final ArrayList<TextView> textViews = new ArrayList<>();
                int iterator = 0;
                LinearLayout linearLayoutRow = new LinearLayout(SettingsActivity.this);
                linearLayoutRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayoutRow.setOrientation(LinearLayout.HORIZONTAL);
                int dp_16 = Constants.Utils.dpToPx(16, SettingsActivity.this);
                linearLayoutRow.setPadding(dp_16, dp_16 / 2, dp_16, dp_16 / 2);

                smileyList.addView(linearLayoutRow);
                final int maxWidth = 7;
                // The range holds 79 code points, giving 11 full rows of seven and a last row of
                // 2.
                for (int unicode = min; unicode <= max; unicode++) {
                    final TextView tv = new TextView(SettingsActivity.this);
                    final String text = Constants.Utils.convertIntToEmoticon(unicode);
                    // A final copy is needed because the listener below cannot capture the
                    // changing loop variable.
                    final int profilePictureUnicode = unicode;
                    tv.setText(text);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    tv.setPadding(5, 5, 5, 5);
                    tv.setBackground(getResources().getDrawable(R.drawable.ripple));
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mProfilePictureTV.setText(tv.getText());
                            mProfilePictureUnicode = profilePictureUnicode;
                            alertDialog.dismiss();
                        }
                    });
                    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    textViews.add(tv);
                    linearLayoutRow.addView(tv);
                    iterator += 1;
                    // After every seventh emoji a new empty row is added, and the following emojis
                    // go into that row.
                    if (iterator >= maxWidth) {
                        linearLayoutRow = new LinearLayout(SettingsActivity.this);
                        linearLayoutRow.setOrientation(LinearLayout.HORIZONTAL);
                        linearLayoutRow.setPadding(dp_16, dp_16 / 2, dp_16, dp_16 / 2);

                        smileyList.addView(linearLayoutRow);
                        iterator = 0;
                    }
                }
                alertDialog.show();
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is saved or sent unless at least one orientation box is checked.
                if (checkDetails()) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    // Writes the preferences first, then builds the request from the returned
                    // values; the preferences are written again if the server accepts them.
                    ProfileInfo profileInfo = saveAndGetValues();
                    try {
                        JSONHelper.sendRequest(createURL("UpdateProfileInfo.php?username=" + URLEncoder.encode(profileInfo.getUsername(), "utf-8") +
                                        "&gender=" + URLEncoder.encode(String.valueOf(profileInfo.getGender()), "utf-8") + "&orientation=" + URLEncoder.encode(String.valueOf(profileInfo.getOrientation()), "utf-8") +
                                        "&discoverability=" + URLEncoder.encode(String.valueOf(profileInfo.getDiscoverability()), "utf-8") + "&profilePicture=" + URLEncoder.encode(String.valueOf(profileInfo.getProfilePicture()), "utf-8")),
                                SettingsActivity.this, mUpdateProfileResponseListener, mProgressBar);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Falls back to "user" when no username was stored.
        mUsername = sp.getString("userName", "user");
        mUsernameTV.setText(mUsername);
        // Shows the spinner and loading panel and hides the form until fetchData finishes one way
        // or the other.
        loadingDone(false);
        fetchData();
    }

    /**
     * Two paths. If a profile was stored before, everything is read from local storage and the
     * form shows at once. Otherwise a server request goes out. The refresh button on the failure
     * panel calls this method again.
     */
    private void fetchData() {
        if (sp.getBoolean("gotUserProfile", false)) {
            // A default of -1 matches none of the constants, so setValues leaves that checkbox as
            // it is.
            int gender = sp.getInt("gender", Constants.MALE_USER),
                    discoverability = sp.getInt("discoverability", -1),
                    orientation = sp.getInt("orientation", -1);
            mProfilePictureUnicode = sp.getInt("profilePicture", Constants.DEFAULT_PROFILE_PICTURE);
            // On the cached path the blocked list comes from the local database, which
            // mGetProfileListener filled on an earlier fetch.
            mBlockedUsers = ApplicationClass.getDBInstance().getBlockedUsers();
            resetBlockedUserList();
            setValues(gender, discoverability, orientation, Constants.Utils.convertIntToEmoticon(mProfilePictureUnicode));
            loadingDone(true);
        } else {
            // Opens the emoji picker right away so a new user can pick a picture while the profile
            // loads; if the server profile then arrives, its picture replaces the chosen one.
            mProfilePictureTV.callOnClick();
            // The form shows once the profile arrives; -1: no request went out, so no answer comes
            if (JSONHelper.sendRequest(createURL("GetProfileInfo.php?username=" + URLEncoder.encode(mUsername)), this, mGetProfileListener, null) == -1) {
                loadingFailed();
            }
        }
    }

    /**
     * Any value that matches no known constant leaves its view unchanged. For example, orientation
     * -1 leaves both orientation boxes as they were, and the box states are only ever set to
     * checked here.
     */
    private void setValues(int s_gender, int s_discoverability, int s_orientation, String profilePictureUnicode) throws NumberFormatException {
        if (s_gender == Constants.MALE_USER) {
            mGenderTV.setText("Male");
        } else if (s_gender == Constants.FEMALE_USER) {
            mGenderTV.setText("Female");
        }
        if (s_discoverability == Constants.NOT_DISCOVERABLE) {
            mDiscoverabilityCB.setChecked(false);
        } else if (s_discoverability == Constants.DISCOVERABLE) {
            mDiscoverabilityCB.setChecked(true);
        }
        if (s_orientation == Constants.ORIENTATION_MALE) {
            mOrientationMaleCB.setChecked(true);
        } else if (s_orientation == Constants.ORIENTATION_FEMALE) {
            mOrientationFemaleCB.setChecked(true);
        } else if (s_orientation == Constants.ORIENTATION_BOTH) {
            mOrientationFemaleCB.setChecked(true);
            mOrientationMaleCB.setChecked(true);
        }

        mProfilePictureTV.setText(profilePictureUnicode);
    }

    /**
     * Returns true only when at least one orientation box is checked; otherwise it shows a toast
     * asking the user to pick one.
     */
    private boolean checkDetails() {
        boolean valid = false;
        if (!mOrientationFemaleCB.isChecked() && !mOrientationMaleCB.isChecked()) {
            Toast.makeText(this, getString(R.string.select_orientation), Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }

        return valid;
    }

    @Override
    public String createURL(String path) {
        // The path already carries its query string, so the base URL resource must end where the
        // script name begins.
        return getString(R.string.BASE_URL) + path;
    }

    private RequestResponseListener mUpdateProfileResponseListener = new RequestResponseListener() {
        @Override
        public void successResponseListener(String response) {
            mProgressBar.setVisibility(View.GONE);
            // From now on fetchData takes the cached path and makes no server request.
            if (!sp.getBoolean("gotUserProfile", false)) {
                sp.edit().putBoolean("gotUserProfile", true).apply();
            }
            // Stores the form values again before opening the main screen, which replaces this
            // activity.
            saveAndGetValues();
            startActivity(new Intent(SettingsActivity.this, MainActivity.class));
            SettingsActivity.this.finish();
        }

        @Override
        public void errorResponseListener(VolleyError error) {
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(SettingsActivity.this, getString(R.string.check_network_settings), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Always hides the failure panel first, so calling this after loadingFailed returns to a
     * normal state.
     */
    private void loadingDone(boolean done) {
        mLoadingDataFailedLL.setVisibility(View.GONE);
        if (done) {
            mProgressBar.setVisibility(View.GONE);
            mLoadingDataLL.setVisibility(View.GONE);
            mDataAvailableLL.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mLoadingDataLL.setVisibility(View.VISIBLE);
            mDataAvailableLL.setVisibility(View.GONE);
        }
    }

    private RequestResponseListener mGetProfileListener = new RequestResponseListener() {
        @Override
        public void successResponseListener(String response) {
            JSONHelper jsonHelper = new JSONHelper(response);
            ProfileInfo profileInfo = jsonHelper.parseProfileJSON();
            // A null parse result is treated the same as a network error.
            if (profileInfo == null) {
                Toast.makeText(SettingsActivity.this, getString(R.string.check_network_settings), Toast.LENGTH_SHORT).show();
                loadingFailed();
            } else {
                mBlockedUsers = profileInfo.getBlockedUsers();
                mMatchedUsers = profileInfo.getMatchedUsers();
                // Copies each server-side blocked name into the local database so later cached
                // loads can show the list without a request.
                for (int i = 0; i < mBlockedUsers.size(); i++) {
                    ApplicationClass.getDBInstance().insertOrUpdateBlockedUsername(mBlockedUsers.get(i));
                }
                resetBlockedUserList();
                int db_gender = profileInfo.getGender(),
                        db_discoverability = profileInfo.getDiscoverability(),
                        db_orientation = profileInfo.getOrientation();
                mProfilePictureUnicode = profileInfo.getProfilePicture();

                setValues(db_gender, db_discoverability, db_orientation, Constants.Utils.convertIntToEmoticon(mProfilePictureUnicode));
                loadingDone(true);
            }
        }

        @Override
        public void errorResponseListener(VolleyError error) {
            Toast.makeText(SettingsActivity.this, getString(R.string.check_network_settings), Toast.LENGTH_SHORT).show();
            loadingFailed();
        }
    };

    private RequestResponseListener mUnblockRequestResponseListener = new RequestResponseListener() {
        @Override
        public void successResponseListener(String response) {
            mProgressBar.setVisibility(View.GONE);
            try {
                // The server is expected to answer with the unblocked username. If the text is not
                // in the list, indexOf gives -1, remove throws, and the catch shows the network
                // toast and leaves the list as it is.
                String removedUser = mBlockedUsers.remove(mBlockedUsers.indexOf(response));
                ApplicationClass.getDBInstance().removeFromBlockedList(removedUser);
                resetBlockedUserList();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(SettingsActivity.this, getString(R.string.check_network_settings), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void errorResponseListener(VolleyError error) {
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(SettingsActivity.this, getString(R.string.check_network_settings), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Leaves only the failure panel visible and wires its refresh button to start fetchData again.
     */
    private void loadingFailed() {
        mProgressBar.setVisibility(View.GONE);
        mLoadingDataFailedLL.setVisibility(View.VISIBLE);
        mLoadingDataLL.setVisibility(View.GONE);
        mDataAvailableLL.setVisibility(View.GONE);

        findViewById(R.id.ASRefreshData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchData();
            }
        });
    }

    /**
     * Reads the form back into constants, saves each one to shared preferences, and returns a
     * ProfileInfo that also carries the current blocked and matched lists.
     */
    private ProfileInfo saveAndGetValues() {
        int gender = -1, orientation = -1, discoverability;
        // Gender comes from the label text written by setValues; if the label is neither Male nor
        // Female, -1 is stored.
        if ("Female".equalsIgnoreCase(mGenderTV.getText().toString())) {
            gender = Constants.FEMALE_USER;
        } else if ("Male".equalsIgnoreCase(mGenderTV.getText().toString())) {
            gender = Constants.MALE_USER;
        }

        // Female only gives ORIENTATION_FEMALE, male only gives ORIENTATION_MALE, and both give
        // ORIENTATION_BOTH; with neither checked the value stays -1.
        if (mOrientationFemaleCB.isChecked() && !mOrientationMaleCB.isChecked()) {
            orientation = Constants.ORIENTATION_FEMALE;
        } else if (!mOrientationFemaleCB.isChecked() && mOrientationMaleCB.isChecked()) {
            orientation = Constants.ORIENTATION_MALE;
        } else if (mOrientationFemaleCB.isChecked() && mOrientationMaleCB.isChecked()) {
            orientation = Constants.ORIENTATION_BOTH;
        }
        if (mDiscoverabilityCB.isChecked()) {
            discoverability = Constants.DISCOVERABLE;
        } else {
            discoverability = Constants.NOT_DISCOVERABLE;
        }

        sp.edit().putInt("gender", gender).apply();
        sp.edit().putInt("orientation", orientation).apply();
        sp.edit().putInt("discoverability", discoverability).apply();
        sp.edit().putInt("profilePicture", mProfilePictureUnicode).apply();

        return new ProfileInfo(mBlockedUsers, mMatchedUsers, mUsername, gender, orientation, discoverability, mProfilePictureUnicode);
    }

    /**
     * Shows the block-list section only when it has entries and sizes the list to fit them.
     */
    private void resetBlockedUserList() {
        if (mBlockedUsers.size() > 0) {
            findViewById(R.id.ASBlockListLL).setVisibility(View.VISIBLE);
            ArrayAdapter blockedUserAdapter = new ArrayAdapter(this, R.layout.blocked_list_item, mBlockedUsers);
            mBlockedListView.setAdapter(blockedUserAdapter);
            // Each row gets 60dp, capped at two rows, so the list scrolls past that: 1 user gives
            // 60dp, while 2 or 5 users give 120dp.
            int height = mBlockedUsers.size() > 2 ? 120 : 60 * mBlockedUsers.size();
            mBlockedListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Constants.Utils.dpToPx(height, this)));
        } else {
            findViewById(R.id.ASBlockListLL).setVisibility(View.GONE);
        }
    }
}
