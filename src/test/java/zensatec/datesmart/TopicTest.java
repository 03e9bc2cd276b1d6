/*
 * Robolectric tests of the main screen, the upcoming and trending tabs, chat rooms and private
 * messages, run against BackendStandIn, which records each request and holds room pushes in an
 * outbox. A test builds state either by driving the real activities or by calling the backend's
 * scripts directly, then checks the views and the parameters the backend recorded. The app's
 * requests answer on other threads, so effects are checked through await. awaitAnswers comes
 * before any step whose list a late answer could overwrite. Pushes are delivered only when a test
 * asks for a token, after onTop sets which package counts as the foreground one.
 */
package zensatec.datesmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zensatec.datesmart.activity.ApplicationClass;
import zensatec.datesmart.activity.ChatRoomActivity;
import zensatec.datesmart.activity.MainActivity;
import zensatec.datesmart.activity.SettingsActivity;
import zensatec.datesmart.backend.BackendStandIn;
import zensatec.datesmart.components.ChatMessage;
import zensatec.datesmart.components.TrendingTopic;
import zensatec.datesmart.components.UpcomingTopic;
import zensatec.datesmart.helpers.Constants;
import zensatec.datesmart.helpers.JSONHelper;

/** The main screen, upcoming and trending topics, chat rooms and their pushes. */
public class TopicTest extends AppTest {

    /**
     * FCM token of the second user, ben, under which the backend queues the pushes meant for him.
     */
    private static final String BEN = "ben-token";

    /**
     * Registers ben and then puts his token into the room; the order matters, because
     * SetTopicNameForUser changes only users whose token matches, so a token with no user yet
     * would join nothing, and every later SendMessage to that topic would queue no push for ben.
     */
    private void benInRoom(String topic) throws Exception {
        call("RegisterUser.php?username=ben&password=x&token=" + BEN + "&gender=0");
        call("SetTopicNameForUser.php?fcm_token=" + BEN + "&topic_name=" + topic);
    }

    /**
     * Runs the room through create, start and resume with its topic in the "topicName" extra; the
     * controller is returned so a test can later pause, stop and destroy the same instance.
     */
    private ActivityController<ChatRoomActivity> openRoom(String topic) {
        return Robolectric.buildActivity(ChatRoomActivity.class, new Intent(app, ChatRoomActivity.class).putExtra("topicName", topic)).setup();
    }

    @Test
    public void mainScreenOpensOnTrendingOrPeopleAndRefreshesTabs() {
        // Counted before anything starts, so the check at the end measures only the dispatcher
        // threads this test adds.
        long dispatchers = networkDispatchers();
        MainActivity main = signUp("amy");
        TabLayout tabs = main.findViewById(R.id.AMTabLayout);
        ViewPager pager = main.findViewById(R.id.AMPager);
        assertEquals(Arrays.asList("Upcoming", "Trending", "People"), Arrays.asList(tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText(), tabs.getTabAt(2).getText()));
        // signUp leaves launchCount at 2, and with that the pager opens on Trending (index 1); a
        // count of 0 opens it on People instead, as checked further down.
        assertEquals(2, prefs().getInt("launchCount", 0));
        assertEquals(1, pager.getCurrentItem());

        // Noted before the tab is selected, so the await passes only once selecting Upcoming has
        // sent a fresh GetUpcoming.php.
        int upcoming = sent("GetUpcoming.php").size();
        tabs.getTabAt(0).select();
        await(() -> sent("GetUpcoming.php").size() > upcoming);
        assertEquals(0, pager.getCurrentItem());

        // The refresh broadcast must load the upcoming list again, which is why the count has to
        // pass upcoming + 1: the tab selection already added one. It also vibrates for 500 ms.
        app.sendBroadcast(new Intent("refreshFragments"));
        await(() -> sent("GetUpcoming.php").size() > upcoming + 1);
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // With launchCount reset to 0, as after logging in, a new main screen opens on People
        // (index 2).
        prefs().edit().putInt("launchCount", 0).commit();
        MainActivity afterLogin = Robolectric.setupActivity(MainActivity.class);
        assertEquals(2, ((ViewPager) afterLogin.findViewById(R.id.AMPager)).getCurrentItem());

        // once the screen is made anew, as when the device turns, a push refreshes the tabs that its pager restored
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup().recreate();
        assertEquals(1, ((ViewPager) turned.get().findViewById(R.id.AMPager)).getCurrentItem());
        // Lets requests still in flight be counted in trending first, so only a load caused by the
        // broadcast can raise the count.
        awaitAnswers();
        int trending = sent("GetTrending.php").size();
        app.sendBroadcast(new Intent("refreshFragments"));
        await(() -> sent("GetTrending.php").size() > trending);

        // all these requests went through one queue and its four network threads
        assertTrue(networkDispatchers() - dispatchers <= 4);
    }

    /**
     * Counts the live Volley NetworkDispatcher threads in the whole JVM. A Volley RequestQueue
     * starts four by default, so a second queue would push the growth past 4.
     */
    private static long networkDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void mainScreenShowsGooglesErrorDialogWithoutPlayServices() {
        // Robolectric provides no Google Play services here, so starting the activity is enough to
        // bring up Google's own error dialog.
        Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.app.AlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals("Date Smart won't run without Google Play services, which are not supported by your device.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void upcomingTopicsListAndCountOneVotePerUser() throws Exception {
        MainActivity main = signUp("amy");
        TabLayout tabs = main.findViewById(R.id.AMTabLayout);
        tabs.getTabAt(0).select();
        // The empty-list layout shows once the tab's first answer arrives with no topics.
        await(() -> main.findViewById(R.id.FUNoUpcomingRL).getVisibility() == View.VISIBLE);
        // a later answer of the tab's own loads would empty the list again
        awaitAnswers();

        // Chess is created by the backend directly with one upvote from ben, so the app knows no
        // local vote for it; switching the tabs away and back reloads the list.
        call("SetUpcoming.php?topic_name=Chess&time=1&countType=upcount&creator=ben");
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        View chess = row(main, R.id.FUUpcomingRecyclerView, 0);
        assertEquals(Arrays.asList("Chess", "1", "0"), Arrays.asList(text(chess, R.id.ULITopicName), text(chess, R.id.ULIUpcountTV), text(chess, R.id.ULIDowncountTV)));
        assertEquals(View.GONE, main.findViewById(R.id.FUNoUpcomingRL).getVisibility());

        // The upvote sends the second SetUpcoming.php, index 1 after the test's own call, with no
        // decrement; the backend raises upcount to 2 and the arrow gets a colour filter.
        chess.findViewById(R.id.ULIUpcount).performClick();
        await(() -> "2".equals(text(row(main, R.id.FUUpcomingRecyclerView, 0), R.id.ULIUpcountTV)));
        List<Map<String, String>> votes = sent("SetUpcoming.php");
        assertEquals(Arrays.asList("upcount", null), Arrays.asList(votes.get(1).get("countType"), votes.get(1).get("decrement")));
        assertNotNull(((ImageView) row(main, R.id.FUUpcomingRecyclerView, 0).findViewById(R.id.ULIUpcount)).getColorFilter());

        // A repeated upvote is refused locally with a toast and sends nothing, which the total of
        // 4 below confirms.
        row(main, R.id.FUUpcomingRecyclerView, 0).findViewById(R.id.ULIUpcount).performClick();
        assertEquals("Already upvoted this topic!", ShadowToast.getTextOfLatestToast());

        // Switching from up to down sends two requests, a withdrawal (upcount, decrement 1) and a
        // downvote, so the backend goes from 2/0 to 1/1.
        row(main, R.id.FUUpcomingRecyclerView, 0).findViewById(R.id.ULIDowncount).performClick();
        // the withdrawal and the new vote go out together, so either may reach the server first, and the list
        // shows whichever answer arrives last: it is loaded again once both have answered
        awaitAnswers();
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        await(() -> "1".equals(text(row(main, R.id.FUUpcomingRecyclerView, 0), R.id.ULIDowncountTV))
                && "1".equals(text(row(main, R.id.FUUpcomingRecyclerView, 0), R.id.ULIUpcountTV)));
        votes = sent("SetUpcoming.php");
        // Four requests: the test's creation, the upvote, then the withdrawal and the downvote,
        // whose order is unknown, which is why the last two are compared as a set.
        assertEquals(4, votes.size());
        Set<List<String>> lastTwo = new HashSet<>();
        for (Map<String, String> vote : votes.subList(2, 4)) {
            lastTwo.add(Arrays.asList(vote.get("countType"), vote.get("decrement")));
        }
        assertEquals(new HashSet<>(Arrays.asList(Arrays.asList("upcount", "1"), Arrays.asList("downcount", null))), lastTwo);
        View voted = row(main, R.id.FUUpcomingRecyclerView, 0);
        assertNull(((ImageView) voted.findViewById(R.id.ULIUpcount)).getColorFilter());
        assertNotNull(((ImageView) voted.findViewById(R.id.ULIDowncount)).getColorFilter());
        // The local database holds -1 for a downvote.
        assertEquals(-1, ApplicationClass.getDBInstance().getCurrentVote("Chess"));
    }

    @Test
    public void proposingATopicRefusesBadNamesAndSendsAGoodOne() {
        MainActivity main = signUp("amy");
        ((TabLayout) main.findViewById(R.id.AMTabLayout)).getTabAt(0).select();
        // waits for the tab's own loads, whose answers could otherwise come after the new topic's and empty the list
        awaitAnswers();
        main.findViewById(R.id.FUNewTopic).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.DATTopicName);
        // Each refused name is paired with the toast it should raise; the dialog has to stay open
        // after each.
        String[][] refused = {{"", app.getString(R.string.topic_cant_be_empty)}, {"Board games", app.getString(R.string.topic_name_cannot_have_space)},
                {"Chess&Go", app.getString(R.string.topic_name_cannot_have_special_characters)}};
        for (String[] c : refused) {
            name.setText(c[0]);
            dialog.findViewById(R.id.DATSubmit).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // An accepted name closes the dialog, stores the creator's vote of 1 locally and sends one
        // SetUpcoming.php with amy as creator.
        name.setText("Hiking");
        dialog.findViewById(R.id.DATSubmit).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, ApplicationClass.getDBInstance().getCurrentVote("Hiking"));
        await(() -> "Hiking".equals(text(row(main, R.id.FUUpcomingRecyclerView, 0), R.id.ULITopicName)));
        assertEquals(1, sent("SetUpcoming.php").size());
        assertEquals(Arrays.asList("amy", "upcount"), Arrays.asList(last("SetUpcoming.php").get("creator"), last("SetUpcoming.php").get("countType")));
    }

    @Test
    public void trendingTopicsShowPopularityAndOpenTheirRoom() throws Exception {
        MainActivity main = signUp("amy");
        await(() -> main.findViewById(R.id.FTNoTrendingRL).getVisibility() == View.VISIBLE);
        awaitAnswers();

        // Golf gets a score of 0 - 1 = -1 and Chess 1 - 0 = 1. GetTrending.php sorts by upcount
        // minus downcount, highest first, so Chess is row 0 and Golf row 1. Golf has no message,
        // so its last message is the backend's empty default.
        call("SetUpcoming.php?topic_name=Golf&time=1&countType=downcount");
        call("SetUpcoming.php?topic_name=Chess&time=2&countType=upcount");
        call("SendMessage.php?message=gg&topic_name=Chess&username=ben&currentTime=5&last_message=gg&profilePicture=128514");
        app.sendBroadcast(new Intent("refreshFragments"));
        View chess = row(main, R.id.FTTrendingRecyclerView, 0);
        View golf = row(main, R.id.FTTrendingRecyclerView, 1);
        assertEquals(Arrays.asList("Chess", "gg", "Golf", ""), Arrays.asList(text(chess, R.id.TLITopicName), text(chess, R.id.TLILastMessage),
                text(golf, R.id.TLITopicName), text(golf, R.id.TLILastMessage)));
        // Chess, with more up than down votes, is drawn light green; Golf, with more down votes,
        // in the accent colour.
        assertEquals(ContextCompat.getColor(app, R.color.colorLightGreen), ((ColorDrawable) chess.getBackground()).getColor());
        assertEquals(ContextCompat.getColor(app, R.color.colorAccent), ((ColorDrawable) golf.getBackground()).getColor());
        assertEquals(View.GONE, main.findViewById(R.id.FTNoTrendingRL).getVisibility());

        // Tapping a trending row opens that topic's room, titled with its name.
        chess.performClick();
        ChatRoomActivity room = next(main, ChatRoomActivity.class);
        assertEquals("Chess", room.getSupportActionBar().getTitle());
    }

    @Test
    public void chatRoomListsSendsCountsAndLeaves() throws Exception {
        signUp("amy");
        // Movies gets four messages from ben and one from amy. ben's token is in the room, so each
        // message queues a push for ben. amy's token is not in the room yet, so she gets none.
        call("SetUpcoming.php?topic_name=Movies&time=1&countType=upcount");
        benInRoom("Movies");
        for (int i = 0; i < 4; i++) {
            call("SendMessage.php?message=m" + i + "&topic_name=Movies&username=ben&currentTime=1700000000000&last_message=m&profilePicture=128514");
        }
        call("SendMessage.php?message=mine&topic_name=Movies&username=amy&currentTime=1700000000000&last_message=m&profilePicture=128513");
        // Drains the five pushes queued for ben so they don't stay in the outbox.
        backend.takePushes(BEN);
        ActivityController<ChatRoomActivity> controller = openRoom("Movies");
        ChatRoomActivity room = controller.get();
        View first = row(room, R.id.ACCardViewChatList, 0);
        // Opening the room sends SetTopicNameForUser.php with amy's token, and the answer lists
        // the five stored messages. The picture column shows the code point as text, and the time
        // is formatted in the JVM's default locale and zone.
        assertEquals(Arrays.asList("ben", "m0", new String(Character.toChars(128514)), new SimpleDateFormat("EEE hh:mm a").format(new Date(1700000000000L))),
                Arrays.asList(text(first, R.id.CCIUsername), text(first, R.id.CCIMessageText), text(first, R.id.CCIProfilePicture), text(first, R.id.CCIDateTime)));
        // Other users' messages align left and the user's own (row 4) align right.
        assertEquals(Gravity.LEFT, ((LinearLayout) first.findViewById(R.id.CCICardView)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        View mine = row(room, R.id.ACCardViewChatList, 4);
        assertEquals(Gravity.RIGHT, ((LinearLayout) mine.findViewById(R.id.CCICardView)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(token, last("SetTopicNameForUser.php").get("fcm_token"));

        int messages = sent("SendMessage.php").size();
        // The first click, with an empty field, must send nothing; the await then expects exactly
        // one new request.
        room.findViewById(R.id.ACSendMessageButton).performClick();
        ((EditText) room.findViewById(R.id.ACSendMessageET)).setText("hello room");
        room.findViewById(R.id.ACSendMessageButton).performClick();
        await(() -> sent("SendMessage.php").size() == messages + 1);
        assertEquals("", ((EditText) room.findViewById(R.id.ACSendMessageET)).getText().toString());
        // The sent text reaches the list only through the push the backend queued for amy's token,
        // now in Movies; with the app on top it becomes row 5.
        onTop(app.getPackageName());
        deliverPushes(token);
        assertEquals("hello room", text(row(room, R.id.ACCardViewChatList, 5), R.id.CCIMessageText));

        // A message from someone else arriving by push raises the "+1" counter, and tapping it
        // scrolls to the last row, position 6 of 7 (m0 to m3, mine, hello room, psst).
        call("SendMessage.php?message=psst&topic_name=Movies&username=ben&currentTime=1&last_message=psst&profilePicture=128514");
        deliverPushes(token);
        TextView counter = room.findViewById(R.id.ACNewMessageCounter);
        assertEquals("+1", counter.getText().toString());
        assertEquals(View.VISIBLE, counter.getVisibility());
        counter.performClick();
        RecyclerView list = room.findViewById(R.id.ACCardViewChatList);
        await(() -> ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() == 6);

        // With the server down, the send fails with a toast and nothing is added locally. The
        // backend is then started again on the same address with empty state, so that the leave
        // request can be answered and recorded.
        backend.stop();
        ((EditText) room.findViewById(R.id.ACSendMessageET)).setText("anyone?");
        room.findViewById(R.id.ACSendMessageButton).performClick();
        await(() -> "Sorry could not send message. Please try again in sometime.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("psst", text(row(room, R.id.ACCardViewChatList, 6), R.id.CCIMessageText));
        backend = BackendStandIn.start(app.getString(R.string.BASE_URL));

        // Destroying the room sends SetTopicNameForUser.php with the text "null" as its topic,
        // which clears amy's room on the backend. It is awaited because it is sent in the
        // background.
        controller.pause().stop().destroy();
        await(() -> "null".equals(last("SetTopicNameForUser.php").get("topic_name")));
    }

    @Test
    public void roomPushesReachTheOpenRoomAndNotifyInTheBackground() throws Exception {
        signUp("amy");
        call("SetUpcoming.php?topic_name=Movies&time=1&countType=upcount");
        ChatRoomActivity room = openRoom("Movies").get();
        // Waits until amy's token is in Movies on the backend, or ben's message would queue no
        // push for her.
        await(() -> sent("SetTopicNameForUser.php").size() == 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // ben is registered but not in the room, so the only push his message queues is amy's.
        call("RegisterUser.php?username=ben&password=x&token=" + BEN + "&gender=0");
        call("SendMessage.php?message=hi&topic_name=Movies&username=ben&currentTime=1&last_message=hi&profilePicture=128514");
        // With the app's own package on top, a push goes into the open room, shows no notification
        // and broadcasts refreshFragments.
        onTop(app.getPackageName());
        deliverPushes(token);
        View pushed = row(room, R.id.ACCardViewChatList, 0);
        assertEquals(Arrays.asList("ben", "hi"), Arrays.asList(text(pushed, R.id.CCIUsername), text(pushed, R.id.CCIMessageText)));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("refreshFragments", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        call("SendMessage.php?message=later&topic_name=Movies&username=ben&currentTime=2&last_message=later&profilePicture=128514");
        // With the launcher on top, the same kind of push becomes a notification whose text is the
        // backend's "username: message" body.
        onTop("com.android.launcher3");
        deliverPushes(token);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("ben: later", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void privateMessageFromARoomIsCheckedStoredAndSent() throws Exception {
        signUp("amy");
        call("SetUpcoming.php?topic_name=Movies&time=1&countType=upcount");
        benInRoom("Movies");
        call("SendMessage.php?message=hi&topic_name=Movies&username=ben&currentTime=1&last_message=hi&profilePicture=128514");
        ChatRoomActivity room = openRoom("Movies").get();
        // A long click on another user's row opens the private-message dialog for that user.
        row(room, R.id.ACCardViewChatList, 0).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.DPMUsername).endsWith("ben"));
        EditText message = dialog.findViewById(R.id.DPMMessage);
        dialog.findViewById(R.id.DPMSubmit).performClick();
        assertEquals(app.getString(R.string.message_cant_be_empty), ShadowToast.getTextOfLatestToast());
        // 500 characters are refused, one more than the longest accepted length tested below.
        message.setText(new String(new char[500]).replace('\0', 'a'));
        dialog.findViewById(R.id.DPMSubmit).performClick();
        assertEquals(app.getString(R.string.message_too_long), ShadowToast.getTextOfLatestToast());

        message.setText("see you");
        dialog.findViewById(R.id.DPMSubmit).performClick();
        // A sent private message appears in the room as a row labelled with its recipient, is
        // stored locally under ben with amy as author, and goes out in SendPersonalMessage.php
        // with the recipient in recipentUsername.
        assertEquals("Private Message to ben", text(row(room, R.id.ACCardViewChatList, 1), R.id.CCIUsername));
        List<ChatMessage> stored = ApplicationClass.getDBInstance().getChat("ben");
        assertEquals(Arrays.asList("see you", "amy"), Arrays.asList(stored.get(0).getMessage(), stored.get(0).getUsername()));
        await(() -> sent("SendPersonalMessage.php").size() == 1);
        Map<String, String> sent = last("SendPersonalMessage.php");
        assertEquals(Arrays.asList("see you", "amy", "ben"), Arrays.asList(sent.get("message"), sent.get("username"), sent.get("recipentUsername")));

        // Once ben is blocked locally, a long click on his row gives a toast instead of the
        // dialog.
        ApplicationClass.getDBInstance().insertOrUpdateBlockedUsername("ben");
        row(room, R.id.ACCardViewChatList, 0).performLongClick();
        assertEquals("User has been blocked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textCheckersTestInOrderWithinTheirBounds() {
        // "a b#" has both a space and a special character but gets the space toast, so spaces are
        // checked first. Hyphens, underscores and digits pass, as "Board-games_2" shows.
        Object[][] topics = {{"", R.string.topic_cant_be_empty}, {"a b#", R.string.topic_name_cannot_have_space},
                {"a|b", R.string.topic_name_cannot_have_special_characters}, {"a$", R.string.topic_name_cannot_have_special_characters}};
        for (Object[] c : topics) {
            assertFalse(Constants.Utils.topicTextChecker((String) c[0], app));
            assertEquals(app.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(Constants.Utils.topicTextChecker("Board-games_2", app));

        // Messages from 1 to 499 characters pass; 500 and the empty message are refused, each with
        // its own toast.
        String longest = new String(new char[499]).replace('\0', 'a');
        assertTrue(Constants.Utils.messageTextChecker("a", app));
        assertTrue(Constants.Utils.messageTextChecker(longest, app));
        assertFalse(Constants.Utils.messageTextChecker(longest + "a", app));
        assertEquals(app.getString(R.string.message_too_long), ShadowToast.getTextOfLatestToast());
        assertFalse(Constants.Utils.messageTextChecker("", app));
        assertEquals(app.getString(R.string.message_cant_be_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void topicAndMessageParsersKeepGoodRowsAndFillDefaults() {
        // Of the three rows only "a" is kept: "b" lacks both counts, and "c" is dropped as well. A
        // reply without "result" gives an empty list.
        List<UpcomingTopic> upcoming = new JSONHelper("{\"result\":[{\"topic_name\":\"a\",\"upcount\":3,\"downcount\":1},{\"topic_name\":\"b\"},"
                + "{\"topic_name\":\"c\",\"upcount\":1,\"downcount\":1}]}").parseUpcomingJSON();
        assertEquals(1, upcoming.size());
        assertEquals(Arrays.asList("a", 3L, 1L), Arrays.asList(upcoming.get(0).mTitle, upcoming.get(0).mUpcount, upcoming.get(0).mDowncount));
        assertTrue(new JSONHelper("{\"rows\":[]}").parseUpcomingJSON().isEmpty());

        // An upcount sent as the string "2" is read as the number 2, and an empty reply gives an
        // empty list.
        List<TrendingTopic> trending = new JSONHelper("{\"result\":[{\"topic_name\":\"a\",\"last_message\":\"hi\",\"upcount\":\"2\",\"downcount\":0}]}").parseTrendingJSON();
        assertEquals(Arrays.asList("a", "hi", 2, 0), Arrays.asList(trending.get(0).mTitle, trending.get(0).mLastMessage, trending.get(0).mUpcount, trending.get(0).mDowncount));
        assertTrue(new JSONHelper("").parseTrendingJSON().isEmpty());

        // Of the four entries two are kept. The second has an unreadable time and picture and
        // takes the shown default text, name and picture. The bare 7 and the message-only object
        // are dropped.
        List<ChatMessage> messages = new JSONHelper("{\"result\":[{\"message\":\"hi\",\"username\":\"ben\",\"currentTime\":\"1000\",\"profilePicture\":\"128514\"},"
                + "{\"currentTime\":\"soon\",\"profilePicture\":\"1f602\"},7,{\"message\":\"lost\"}]}").parseChatMessagesJSON();
        assertEquals(2, messages.size());
        assertEquals(Arrays.asList("hi", "ben", 1000L, 128514), Arrays.asList(messages.get(0).getMessage(), messages.get(0).getUsername(),
                messages.get(0).getDateTime().getTimeInMillis(), messages.get(0).getProfilePicture()));
        assertEquals(Arrays.asList("Waiting for message", "Username", Constants.DEFAULT_PROFILE_PICTURE),
                Arrays.asList(messages.get(1).getMessage(), messages.get(1).getUsername(), messages.get(1).getProfilePicture()));
    }

    /**
     * updateLikeForTopic returns the vote held before the call: 0 for a topic with none, then 1,
     * then -1. Golf's vote is kept apart from Chess's, which ends at 1.
     */
    @Test
    public void updateLikeForTopicReturnsThePreviousVote() {
        assertEquals(0, ApplicationClass.getDBInstance().updateLikeForTopic("Chess", 1));
        assertEquals(1, ApplicationClass.getDBInstance().updateLikeForTopic("Chess", -1));
        assertEquals(-1, ApplicationClass.getDBInstance().updateLikeForTopic("Chess", 1));
        assertEquals(0, ApplicationClass.getDBInstance().updateLikeForTopic("Golf", -1));
        assertEquals(1, ApplicationClass.getDBInstance().getCurrentVote("Chess"));
    }
}
