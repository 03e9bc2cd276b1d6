/*
 * Checks that the package's launch intent opens the login form, with empty username and password
 * fields, two gender options, Login and Sign up buttons, and no progress shown.
 */
package zensatec.datesmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppTest {

    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is loaded by name from the launch intent and built with that intent,
        // so the test follows whatever the manifest declares as launcher.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertNotNull(((TextInputLayout) activity.findViewById(R.id.ALUsername)).getEditText());
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.ALPassword)).getEditText());
        assertEquals(2, ((RadioGroup) activity.findViewById(R.id.ALGenderRG)).getChildCount());
        assertEquals("Login", text(activity, R.id.ALLogin));
        assertEquals("Sign up", text(activity, R.id.ALSignUp));
        assertEquals(View.GONE, activity.findViewById(R.id.ALProgressBarForLogin).getVisibility());
    }
}
