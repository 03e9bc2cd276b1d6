/*
 * Signs a user up or logs them in against the server, or goes straight to MainActivity when a
 * previous login is recorded in shared preferences. Both buttons show the progress bar, validate
 * the form with checkDetails, then send a request whose URL createURL builds from the username,
 * encrypted password, Firebase token and gender. One response listener serves both requests: a
 * "Confirmed" reply stores the login state and user details and opens MainActivity, and every
 * successful reply is shown as a toast. The form views are only looked up when no login is
 * recorded, so the listeners and createURL depend on that branch having run.
 */
package zensatec.datesmart.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import zensatec.datesmart.R;
import zensatec.datesmart.components.MCrypt;
import zensatec.datesmart.helpers.Constants;
import zensatec.datesmart.helpers.JSONHelper;

import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Class to sign up or login user
 */
public class LoginActivity extends AppCompatActivity implements JSONHelper.URLCreator
{
	private TextInputLayout mUserNameTIL;
	private Button mLogin, mSignUp;
	private TextInputLayout mPasswordTIL;
	private SharedPreferences sp;
	private RadioButton mMaleRB, mFemaleRB;
	private RadioGroup mGenderRG;
	private ProgressBar mProgressBarForLogin;

	// Request parameter names
	private final String mParameterUsername = "username=";
	/**
	 * Each later parameter carries its own leading ampersand, so createURL appends them directly
	 * after the first one that follows the question mark.
	 */
	private final String mParameterPassword = "&password=";
	private final String mParameterToken = "&token=";
	private final String mParameterGender = "&gender=";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivty_login);

		sp = getSharedPreferences("sharedPreferenceName", MODE_PRIVATE);

		mProgressBarForLogin = (ProgressBar) findViewById(R.id.ALProgressBarForLogin);

		// If login is done once then sending to MainActivity
		if(sp.getBoolean("loginDone", false))
		{
			// Calling finish drops this activity from the back stack, so Back from MainActivity
			// does not return here; the form views stay unset in this branch.
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
			finish();
		}
		else
		{
			// UI components initialisation
			mUserNameTIL = (TextInputLayout) findViewById(R.id.ALUsername);
			mPasswordTIL = (TextInputLayout) findViewById(R.id.ALPassword);
			mLogin = (Button) findViewById(R.id.ALLogin);
			mSignUp = (Button) findViewById(R.id.ALSignUp);
			mMaleRB = (RadioButton) findViewById(R.id.ALRadioButtonMale);
			mFemaleRB = (RadioButton) findViewById(R.id.ALRadioButtonFemale);
			mGenderRG = (RadioGroup) findViewById(R.id.ALGenderRG);

			mLogin.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The bar is shown before validation; checkDetails hides it when a check
					// fails, and the response listener hides it after a reply.
					mProgressBarForLogin.setVisibility(View.VISIBLE);
					if (checkDetails())
						JSONHelper.sendRequest(createURL("AuthenticateUser.php"), LoginActivity.this, mLoginResponseListener, null);
				}
			});

			mSignUp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					mProgressBarForLogin.setVisibility(View.VISIBLE);
					// Sign-up sends the same parameters, gender included, to a different server
					// script and shares the login response listener.
					if (checkDetails())
						JSONHelper.sendRequest(createURL("RegisterUser.php"), LoginActivity.this, mLoginResponseListener, null);
				}
			});
		}
	}

	JSONHelper.RequestResponseListener mLoginResponseListener = new JSONHelper.RequestResponseListener()
	{
		@Override
		public void successResponseListener(String response)
		{
			// When login has done successfully setting login done true and storing the username and token in shared preferences for future reference.
			if(response.equalsIgnoreCase("Confirmed"))
			{
				// The stored userName and token are the values ChatRoomActivity later sends with
				// messages and topic updates and compares against message senders.
				sp.edit().putBoolean("loginDone", true).apply();
				sp.edit().putString("userName", mUserNameTIL.getEditText().getText().toString()).apply();
				sp.edit().putString("token", FirebaseInstanceId.getInstance().getToken()).apply();
				sp.edit().putInt("launchCount", 0).apply(); // resetting launch count

				// Starting MainActivity
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
			}

			// Runs for every successful reply, so a server rejection text, or "Confirmed" itself,
			// is shown as a toast, even after finish has been called.
			mProgressBarForLogin.setVisibility(View.GONE);
			Toast.makeText(LoginActivity.this, response, Toast.LENGTH_SHORT).show(); // showing response to the user
		}

		@Override
		public void errorResponseListener(VolleyError error)
		{
			// Skips the UI updates when the activity is already closing, since the reply can
			// arrive after the user has left.
			if(!isFinishing())
			{
				mProgressBarForLogin.setVisibility(View.GONE);
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.check_network_settings), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public String createURL(String fileName)
	{
		// Password encryption
		try
		{
			MCrypt mcrypt = new MCrypt();
			// The password is encrypted by MCrypt and hex encoded before URL encoding, so the
			// query carries only the hex string.
			String encrypted = MCrypt.bytesToHex(mcrypt.encrypt(mPasswordTIL.getEditText().getText().toString()));
			int gender;
			// Any checked id other than the male button's yields FEMALE_USER; when checkDetails
			// passes, a gender button is always checked.
			if(mGenderRG.getCheckedRadioButtonId() == mMaleRB.getId()) gender = Constants.MALE_USER; else gender = Constants.FEMALE_USER;
			// Example: username "bob" with the female button checked gives BASE_URL + fileName +
			// "?username=bob&password=" + hex + "&token=" + encoded token + "&gender=" +
			// FEMALE_USER.
			return getString(R.string.BASE_URL) + fileName
					+ "?" + mParameterUsername + URLEncoder.encode(mUserNameTIL.getEditText().getText().toString(), "utf-8")
					+ mParameterPassword + URLEncoder.encode(encrypted, "utf-8")
					+ mParameterToken + URLEncoder.encode(FirebaseInstanceId.getInstance().getToken(), "utf-8")
					+ mParameterGender + URLEncoder.encode(String.valueOf(gender), "utf-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}
		catch (NullPointerException ex)
		{
			// A null Firebase token makes URLEncoder.encode throw a NullPointerException, which
			// lands here.
			ex.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// After any failure above, the user sees the network-settings toast and the caller
		// receives an empty string as the URL.
		Toast.makeText(this, getResources().getString(R.string.check_network_settings), Toast.LENGTH_SHORT).show();
		return "";
	}

	private boolean checkDetails()
	{
		boolean flag = true;

		// The network check stands apart from the field checks, so its toast can appear together
		// with a field error.
		if (!Constants.Utils.isNetworkAvailable(this))
		{
			Toast.makeText(this, getResources().getString(R.string.check_network_settings), Toast.LENGTH_SHORT).show();
			flag = false;
		}

		// Username and password are checked separately, so one toast may appear for each; for
		// example, username "ab" with an empty password shows both the 3-character and the
		// empty-password toasts.
		if (mUserNameTIL.getEditText().getText().toString().length() == 0)
		{
			Toast.makeText(this, R.string.username_empty, Toast.LENGTH_SHORT).show();
			flag = false;
		}
		else if (mUserNameTIL.getEditText().getText().toString().length() < 3)
		{
			Toast.makeText(this, R.string.username_3_characters, Toast.LENGTH_SHORT).show();
			flag = false;
		}
		if (mPasswordTIL.getEditText().getText().toString().length() == 0)
		{
			Toast.makeText(this, R.string.password_empty, Toast.LENGTH_SHORT).show();
			flag = false;
		}
		else if (mPasswordTIL.getEditText().getText().toString().length() < 3)
		{
			Toast.makeText(this, R.string.password_3_characters, Toast.LENGTH_SHORT).show();
			flag = false;
		}
		else if(mPasswordTIL.getEditText().getText().toString().equalsIgnoreCase(mUserNameTIL.getEditText().getText().toString()))
		{
			// The comparison ignores case, so a password "Bob1" with username "bob1" is rejected.
			Toast.makeText(this, R.string.same_username_password_error, Toast.LENGTH_SHORT).show();
			flag = false;
		}
		else if(!isAlphaNumeric(mUserNameTIL.getEditText().getText().toString()))
		{
			// The alphanumeric and gender checks continue the password chain, so they run only
			// after the password has passed its own checks.
			Toast.makeText(this, "Username cannot contain special characters", Toast.LENGTH_SHORT).show();
			flag = false;
		}
		else if(mGenderRG.getCheckedRadioButtonId() == -1)
		{
			Toast.makeText(this, getString(R.string.gender_must_be_selected), Toast.LENGTH_SHORT).show();
			flag = false;
		}
		// Hiding the bar here pairs with the click handlers that showed it before calling this
		// method.
		if(!flag) mProgressBarForLogin.setVisibility(View.GONE);
		return flag;
	}

	public boolean isAlphaNumeric(String s){
		// The star also matches an empty string, which checkDetails already rejects through its
		// length check.
		String pattern = "^[a-zA-Z0-9]*$";
		return s.matches(pattern);
	}
}
