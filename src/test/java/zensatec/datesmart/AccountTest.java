/*
 * Drives sign-up, log-in, the settings screen, the block list and token refresh as a user would.
 * Each test fills and clicks real views and lets answers arrive through await. It then checks the
 * requests the backend recorded, the shared preferences and the activity started next. Other
 * clients' actions, such as taking a name or blocking someone, go straight to the backend with
 * call first. The last two tests use JSONHelper and MCrypt without screens.
 */
package zensatec.datesmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import zensatec.datesmart.activity.ApplicationClass;
import zensatec.datesmart.activity.LoginActivity;
import zensatec.datesmart.activity.MainActivity;
import zensatec.datesmart.activity.SettingsActivity;
import zensatec.datesmart.components.MCrypt;
import zensatec.datesmart.components.ProfileInfo;
import zensatec.datesmart.helpers.JSONHelper;
import zensatec.datesmart.services.DateSmartFirebaseInstanceIdService;

/** Sign up, log in, profile settings, blocked users and token refresh. */
public class AccountTest extends AppTest {

    /**
     * The password as the app sends it: MCrypt's cipher bytes as lower-case hex, two characters
     * per byte.
     */
    private static String hex(String password) throws Exception {
        return MCrypt.bytesToHex(new MCrypt().encrypt(password));
    }

    /**
     * Builds a new LoginActivity on every call, so one submit's toast or finishing state can't
     * leak into the next; genderId 0 leaves both gender buttons unchecked.
     */
    private LoginActivity submit(String username, String password, int genderId, int buttonId) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        fillLogin(login, username, password, genderId);
        login.findViewById(buttonId).performClick();
        return login;
    }

    @Test
    public void signUpRegistersTheEncryptedPasswordAndOpensTheMainScreen() throws Exception {
        // Another client takes the name first, so the app's sign-up with it must be refused with a
        // toast while the login screen stays open.
        call("RegisterUser.php?username=taken&password=x&token=t&gender=0");
        LoginActivity refused = submit("taken", "other1", R.id.ALRadioButtonFemale, R.id.ALSignUp);
        await(() -> "The username taken is already taken".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());

        LoginActivity login = submit("alice", "secret", R.id.ALRadioButtonMale, R.id.ALSignUp);
        await(login::isFinishing);

        Map<String, String> sent = last("RegisterUser.php");
        // The backend must receive the encrypted hex, not the typed password, along with the
        // current Firebase token and gender 0 for the male button.
        assertEquals(Arrays.asList("alice", hex("secret"), token, "0"),
                Arrays.asList(sent.get("username"), sent.get("password"), sent.get("token"), sent.get("gender")));
        assertTrue(prefs().getBoolean("loginDone", false));
        assertEquals("alice", prefs().getString("userName", null));
        assertEquals(token, prefs().getString("token", null));
        // launchCount starts at 0 after sign-up.
        assertEquals(0, prefs().getInt("launchCount", -1));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logInRefusesAWrongPasswordThenLetsTheUserInForGood() throws Exception {
        // Bob is registered with the hex of "secret" and an older token, so only the matching
        // password gets in, and that log-in must report the current token.
        call("RegisterUser.php?username=bob&password=" + hex("secret") + "&token=old&gender=0");

        LoginActivity login = submit("bob", "wrong1", R.id.ALRadioButtonMale, R.id.ALLogin);
        await(() -> "The username or the password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        login = submit("bob", "secret", R.id.ALRadioButtonMale, R.id.ALLogin);
        await(login::isFinishing);
        assertEquals(token, last("AuthenticateUser.php").get("token"));

        // A later launch of the login screen finishes at once and starts MainActivity, because the
        // earlier log-in was remembered.
        LoginActivity restarted = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(restarted.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checksRefuseEachBadFormWithItsToastAndSendNothing() throws Exception {
        // Each row holds username, password, gender button id (0 for none) and the expected toast.
        // "ALICE" shows that the username-equals-password check ignores case, and "al ce" shows
        // that a space counts as a special character.
        Object[][] cases = {
                {"", "secret", R.id.ALRadioButtonMale, app.getString(R.string.username_empty)},
                {"al", "secret", R.id.ALRadioButtonMale, app.getString(R.string.username_3_characters)},
                {"alice", "", R.id.ALRadioButtonMale, app.getString(R.string.password_empty)},
                {"alice", "se", R.id.ALRadioButtonMale, app.getString(R.string.password_3_characters)},
                {"alice", "ALICE", R.id.ALRadioButtonMale, app.getString(R.string.same_username_password_error)},
                {"al ce", "secret", R.id.ALRadioButtonMale, "Username cannot contain special characters"},
                {"alice", "secret", 0, app.getString(R.string.gender_must_be_selected)},
        };
        for (Object[] c : cases) {
            LoginActivity login = submit((String) c[0], (String) c[1], (Integer) c[2], R.id.ALSignUp);
            // The toast is read without await, so each refusal must happen within the click, and
            // the progress bar stays hidden.
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, login.findViewById(R.id.ALProgressBarForLogin).getVisibility());
        }
        // A valid log-in gives the backend a request to wait for, so RegisterUser is checked only
        // after the app has had its chance to send; none of the refused sign-ups may appear there.
        submit("alice", "secret", R.id.ALRadioButtonMale, R.id.ALLogin);
        await(() -> last("AuthenticateUser.php") != null);
        assertTrue(sent("RegisterUser.php").isEmpty());
    }

    @Test
    public void firstSettingsLoadTheProfileAndSaveItThenLaterOnesReadThePreferences() {
        LoginActivity login = submit("carol", "secret", R.id.ALRadioButtonFemale, R.id.ALSignUp);
        await(login::isFinishing);
        // Right after sign-up, MainActivity finishes at once and hands over to SettingsActivity.
        MainActivity main = next(login, MainActivity.class);
        assertTrue(main.isFinishing());
        SettingsActivity settings;
        // the backend answers once the test lets go of it: till then the loading panel hides the form
        synchronized (backend) {
            settings = next(main, SettingsActivity.class);
            assertEquals(View.VISIBLE, settings.findViewById(R.id.ASDataLoading).getVisibility());
            assertEquals(View.GONE, settings.findViewById(R.id.ASDataAvailable).getVisibility());
        }
        // Carol signed up with the female button, so the loaded profile shows Female, her name and
        // code point 128513 as the picture.
        await(() -> "Female".equals(text(settings, R.id.ASGender)));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ASDataAvailable).getVisibility());
        assertEquals("carol", text(settings, R.id.ASUsername));
        assertEquals(new String(Character.toChars(128513)), text(settings, R.id.ASProfilePic));

        // Clicking the third entry of the first row in the latest dialog's smiley list sets the
        // picture to code point 0x1F603.
        ViewGroup picker = ShadowDialog.getLatestDialog().findViewById(R.id.SLSmileyListLL);
        ((ViewGroup) picker.getChildAt(0)).getChildAt(2).performClick();
        assertEquals(new String(Character.toChars(0x1F603)), text(settings, R.id.ASProfilePic));

        // Saving with no orientation ticked is refused with a toast. After ticking Women and
        // unticking Discoverable, the save goes through.
        settings.findViewById(R.id.ASSave).performClick();
        assertEquals(app.getString(R.string.select_orientation), ShadowToast.getTextOfLatestToast());
        ((CheckBox) settings.findViewById(R.id.ASWomenRB)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.ASDiscoverableRB)).setChecked(false);
        settings.findViewById(R.id.ASSave).performClick();
        await(settings::isFinishing);

        // Gender 1 is female, Women alone gives orientation 1, the unticked box gives
        // discoverability 0, and the picture is sent in decimal as 128515.
        Map<String, String> sent = last("UpdateProfileInfo.php");
        assertEquals(Arrays.asList("carol", "1", "1", "0", String.valueOf(0x1F603)),
                Arrays.asList(sent.get("username"), sent.get("gender"), sent.get("orientation"), sent.get("discoverability"), sent.get("profilePicture")));
        assertTrue(prefs().getBoolean("gotUserProfile", false));
        assertEquals(0x1F603, prefs().getInt("profilePicture", 0));
        next(settings, MainActivity.class);

        // A second settings screen must show the saved choices from preferences, so the number of
        // GetProfileInfo requests must not change.
        int loads = sent("GetProfileInfo.php").size();
        SettingsActivity later = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(((CheckBox) later.findViewById(R.id.ASWomenRB)).isChecked());
        assertFalse(((CheckBox) later.findViewById(R.id.ASMenRB)).isChecked());
        assertFalse(((CheckBox) later.findViewById(R.id.ASDiscoverableRB)).isChecked());
        assertEquals(new String(Character.toChars(0x1F603)), text(later, R.id.ASProfilePic));
        assertEquals(loads, sent("GetProfileInfo.php").size());
    }

    @Test
    public void aFailedProfileLoadShowsTheFailedPanelAndRefreshLoadsAgain() throws Exception {
        // Dave exists only in preferences, not on the backend, so the first load fails and the
        // failed panel replaces the form.
        prefs().edit().putString("userName", "dave").commit();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        await(() -> settings.findViewById(R.id.ASDataLoadingFailed).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, settings.findViewById(R.id.ASDataAvailable).getVisibility());

        // Once dave is registered with gender 0, the refresh button loads again and shows Male
        // with the form back.
        call("RegisterUser.php?username=dave&password=x&token=t&gender=0");
        settings.findViewById(R.id.ASRefreshData).performClick();
        await(() -> "Male".equals(text(settings, R.id.ASGender)));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ASDataAvailable).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.ASDataLoadingFailed).getVisibility());
    }

    @Test
    public void blockedUsersFromTheServerAreListedAndCanBeUnblocked() throws Exception {
        // Erin's block of frank is made on the backend before she logs in, so her first settings
        // load lists him and writes him to the local database.
        call("RegisterUser.php?username=erin&password=" + hex("secret") + "&token=t1&gender=1");
        call("RegisterUser.php?username=frank&password=x&token=t2&gender=0");
        call("BlockUser.php?username=erin&blocked_user=frank");
        LoginActivity login = submit("erin", "secret", R.id.ALRadioButtonFemale, R.id.ALLogin);
        await(login::isFinishing);
        SettingsActivity settings = next(next(login, MainActivity.class), SettingsActivity.class);
        ListView list = settings.findViewById(R.id.ASBlockList);
        await(() -> list.getAdapter() != null);
        assertEquals("frank", list.getAdapter().getItem(0));
        assertTrue(ApplicationClass.getDBInstance().isUsernameBlocked("frank"));

        // The click asks for confirmation. The positive button sends UnblockUser, removes frank
        // locally and hides the panel, since he was its only entry.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> settings.findViewById(R.id.ASBlockListLL).getVisibility() == View.GONE);
        assertEquals("frank", last("UnblockUser.php").get("blocked_user"));
        assertFalse(ApplicationClass.getDBInstance().isUsernameBlocked("frank"));
    }

    @Test
    public void tokenRefreshSendsTheTokenAndStoresItOnceConfirmed() {
        MainActivity main = signUp("gina");
        // Removing the stored token means that finding it stored again proves the service wrote
        // it.
        prefs().edit().remove("token").commit();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(DateSmartFirebaseInstanceIdService.class.getName(), started.getComponent().getClassName());
        // Runs the service with the same intent MainActivity started it with, then waits for the
        // token and for UpdateFCMToken to carry gina's name.
        Robolectric.buildService(DateSmartFirebaseInstanceIdService.class, started).create().startCommand(0, 1);
        await(() -> token.equals(prefs().getString("token", null)));
        Map<String, String> sent = last("UpdateFCMToken.php");
        assertEquals("gina", sent.get("username"));
        assertEquals(token, sent.get("token"));
    }

    @Test
    public void parseProfileJSONTrimsAndDeduplicatesListsAndGivesNullWhenIncomplete() {
        // An empty matched_users string gives an empty list, not null.
        ProfileInfo profile = new JSONHelper("{\"result\":[{\"username\":\"ann\",\"gender\":1,\"orientation\":2,\"discoverability\":0,"
                + "\"profilePicture\":128514,\"blocked_users\":\"bob, carl,,bob \",\"matched_users\":\"\"}]}").parseProfileJSON();
        assertEquals(Arrays.asList("bob", "carl"), profile.getBlockedUsers());
        assertTrue(profile.getMatchedUsers().isEmpty());
        assertEquals(Arrays.asList("ann", 1, 2, 0, 128514), Arrays.asList(profile.getUsername(), profile.getGender(),
                profile.getOrientation(), profile.getDiscoverability(), profile.getProfilePicture()));

        // An empty result array, an entry missing fields, or text that is not JSON each give null
        // instead of a profile.
        assertNull(new JSONHelper("{\"result\":[]}").parseProfileJSON());
        assertNull(new JSONHelper("{\"result\":[{\"username\":\"ann\",\"gender\":1}]}").parseProfileJSON());
        assertNull(new JSONHelper("not json").parseProfileJSON());
    }

    @Test
    public void mcryptGivesOnePasswordOneHexInWholeBlocks() throws Exception {
        // A fixed key and IV make the output repeatable. "secret" plus two NULs pads to the same
        // 16 zero-filled bytes as "secret".
        assertEquals(hex("secret"), hex("secret"));
        assertFalse(hex("secret").equals(hex("secret2")));
        assertEquals(hex("secret"), hex("secret\0\0"));
        // 16 bytes make (16+15)/16 = 1 block, so 16 cipher bytes and 32 hex digits; 17 bytes make
        // (17+15)/16 = 2 blocks, so 64.
        assertEquals(32, hex("0123456789abcdef").length());
        assertEquals(64, hex("0123456789abcdefg").length());
    }
}
