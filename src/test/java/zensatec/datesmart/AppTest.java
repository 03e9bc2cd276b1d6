package zensatec.datesmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.design.widget.TextInputLayout;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import zensatec.datesmart.activity.ApplicationClass;
import zensatec.datesmart.activity.LoginActivity;
import zensatec.datesmart.activity.MainActivity;
import zensatec.datesmart.activity.SettingsActivity;
import zensatec.datesmart.backend.BackendStandIn;
import zensatec.datesmart.db.DBHelper;
import zensatec.datesmart.services.DateSmartFirebaseMessagingService;

/** Runs each test as a fresh install of the app, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final String token = FirebaseInstanceId.getInstance().getToken();
    protected BackendStandIn backend;

    @Before
    public void freshInstall() throws Exception {
        // Robolectric keeps static fields from test to test; a new install starts without them
        for (Field field : new Field[]{DBHelper.class.getDeclaredField("sInstance"), ApplicationClass.class.getDeclaredField("mDBHelper")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        backend = BackendStandIn.start(app.getString(R.string.BASE_URL));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper, as Android does while answers arrive, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until each request that the app logged has had its answer logged. */
    protected static void awaitAnswers() {
        await(() -> ShadowLog.getLogsForTag("JSONHelper").stream().filter(log -> log.msg.startsWith("URL = ")).count()
                == ShadowLog.getLogsForTag("JSONHelper").stream().filter(log -> log.msg.startsWith("Response = ")).count());
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("sharedPreferenceName", Context.MODE_PRIVATE);
    }

    /** A request of another client to the backend. */
    protected String call(String path) throws IOException {
        try (InputStream in = new URL(app.getString(R.string.BASE_URL) + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The host's part: starts the activity that the given one asked for. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The parameters of each request to the script, oldest first. */
    protected List<Map<String, String>> sent(String script) {
        List<Map<String, String>> sent = new ArrayList<>();
        for (BackendStandIn.Request request : backend.requests()) {
            if (request.script.equals(script)) {
                sent.add(request.params);
            }
        }
        return sent;
    }

    protected Map<String, String> last(String script) {
        List<Map<String, String>> sent = sent(script);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    protected static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // scrolls again until the row is laid out: rows that arrive later can lay the list out from its end
        await(() -> {
            boolean laidOut = list.findViewHolderForAdapterPosition(position) != null;
            if (!laidOut) {
                list.scrollToPosition(position);
            }
            return laidOut;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void fillLogin(LoginActivity login, String username, String password, int genderId) {
        ((TextInputLayout) login.findViewById(R.id.ALUsername)).getEditText().setText(username);
        ((TextInputLayout) login.findViewById(R.id.ALPassword)).getEditText().setText(password);
        if (genderId != 0) {
            ((RadioButton) login.findViewById(genderId)).setChecked(true);
        }
    }

    /** Signs up through the login screen and saves a profile on the settings screen it leads to. */
    protected MainActivity signUp(String username) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        fillLogin(login, username, "secret", R.id.ALRadioButtonFemale);
        login.findViewById(R.id.ALSignUp).performClick();
        await(login::isFinishing);
        SettingsActivity settings = next(next(login, MainActivity.class), SettingsActivity.class);
        await(() -> !text(settings, R.id.ASGender).isEmpty());
        ((CheckBox) settings.findViewById(R.id.ASMenRB)).setChecked(true);
        settings.findViewById(R.id.ASSave).performClick();
        await(settings::isFinishing);
        return next(settings, MainActivity.class);
    }

    /** Tells Android's task list which package is on top, as it is while the user looks at it. */
    protected void onTop(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, "Top");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Google's part: hands each push waiting for the token to the app's messaging service. */
    protected void deliverPushes(String to) {
        DateSmartFirebaseMessagingService service = Robolectric.setupService(DateSmartFirebaseMessagingService.class);
        for (BackendStandIn.Push push : backend.takePushes(to)) {
            service.onMessageReceived(new RemoteMessage("backend", push.data));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
