/*
 * Exercises private messaging from the backend to the screen. Most tests sign amy up through the
 * app and register ben or cat straight on the backend. Their messages are sent with call, then
 * handed to the app's messaging service by deliverPushes after onTop puts the app in front. The
 * checks read the People tab rows, PrivateChatActivity, the broadcasts sent and the local
 * database. The last four tests work DBHelper and BlockListTable directly, including databases of
 * older versions.
 */
package zensatec.datesmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import zensatec.datesmart.activity.ApplicationClass;
import zensatec.datesmart.activity.MainActivity;
import zensatec.datesmart.activity.PrivateChatActivity;
import zensatec.datesmart.components.ChatMessage;
import zensatec.datesmart.components.PrivateMessage;
import zensatec.datesmart.db.BlockListTable;
import zensatec.datesmart.db.DBHelper;
import zensatec.datesmart.services.DateSmartFirebaseMessagingService;

/** The People tab, private chats, private pushes, blocking and the local database upgrade. */
public class PrivateTest extends AppTest {

    /**
     * Sends each message as ben's client would, addressed to amy with picture 128514. Messages go
     * into the query string as given, so callers use plain words.
     */
    private void fromBen(String... messages) throws Exception {
        for (String message : messages) {
            call("SendPersonalMessage.php?message=" + message + "&username=ben&recipentUsername=amy&profilePicture=128514");
        }
    }

    /**
     * Amy signs up and saves a profile through the app; ben gets his own token, so pushes meant
     * for amy reach only the app's token.
     */
    private MainActivity amyAndBen() throws Exception {
        MainActivity main = signUp("amy");
        call("RegisterUser.php?username=ben&password=x&token=ben-token&gender=0");
        return main;
    }

    /** Amy, signed up with the app open, has got these private messages from Ben. */
    private MainActivity pushedFromBen(String... messages) throws Exception {
        // Marks the app as on top before delivery, so the pushes arrive as they would while the
        // user looks at it.
        MainActivity main = amyAndBen();
        fromBen(messages);
        onTop(app.getPackageName());
        deliverPushes(token);
        return main;
    }

    /**
     * Selects the third tab, People, and waits until its first row is laid out.
     */
    private View people(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.AMTabLayout)).getTabAt(2).select();
        return row(main, R.id.FPPRecyclerView, 0);
    }

    /**
     * Actions of every broadcast the app has sent so far, in order, so tests can check what was
     * sent or count it.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Clicks an option in the latest dialog, then a button of the dialog that is latest after that
     * click. It then idles the main looper so that the choice's effects have run before any
     * asserts.
     */
    private static void choose(int optionId, int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(optionId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void peopleTabListsConversationsNewestFirstAndOpensTheChat() throws Exception {
        MainActivity main = amyAndBen();
        ((TabLayout) main.findViewById(R.id.AMTabLayout)).getTabAt(2).select();
        // With no conversation yet, the People tab shows its no-messages panel.
        await(() -> main.findViewById(R.id.FPMNoMessagesRL).getVisibility() == View.VISIBLE);

        call("RegisterUser.php?username=cat&password=x&token=cat-token&gender=1");
        fromBen("first", "second");
        onTop(app.getPackageName());
        deliverPushes(token);
        // Keeps cat's message later in time than ben's, so cat's conversation must come first.
        Thread.sleep(5);
        call("SendPersonalMessage.php?message=hey&username=cat&recipentUsername=amy&profilePicture=128515");
        deliverPushes(token);
        ((TabLayout) main.findViewById(R.id.AMTabLayout)).getTabAt(1).select();
        people(main);
        // each push reloads the list, which can bind its rows anew, so they are read once it shows both conversations
        await(() -> "cat".equals(text(row(main, R.id.FPPRecyclerView, 0), R.id.PMLIUsername))
                && "ben".equals(text(row(main, R.id.FPPRecyclerView, 1), R.id.PMLIUsername)));
        // Cat has one unread message with picture 128515. Ben has two unread, with his last one
        // shown and a time like "Mon 09:05 PM".
        View cat = row(main, R.id.FPPRecyclerView, 0);
        View ben = row(main, R.id.FPPRecyclerView, 1);
        assertEquals(Arrays.asList("cat", "cat:hey", new String(Character.toChars(128515)), "+1"),
                Arrays.asList(text(cat, R.id.PMLIUsername), text(cat, R.id.PMLILastMessage), text(cat, R.id.PMLIProfilePicture), text(cat, R.id.PMLIUnreadCount)));
        assertEquals(Arrays.asList("ben", "ben:second", "+2"), Arrays.asList(text(ben, R.id.PMLIUsername), text(ben, R.id.PMLILastMessage), text(ben, R.id.PMLIUnreadCount)));
        assertTrue(text(ben, R.id.PMLIDateTime).matches("\\w{3} \\d\\d:\\d\\d [AP]M"));
        assertEquals(View.GONE, main.findViewById(R.id.FPMNoMessagesRL).getVisibility());

        // Opening a row starts the chat with that partner's name as title.
        ben.performClick();
        PrivateChatActivity chat = next(main, PrivateChatActivity.class);
        assertEquals("ben", chat.getSupportActionBar().getTitle());
    }

    @Test
    public void deletingAChatDropsItsTableAndRow() throws Exception {
        MainActivity main = pushedFromBen("hello");
        people(main).performLongClick();
        // The long click opens the options dialog; delete and confirm must empty ben's stored chat
        // and the list.
        choose(R.id.UOMDeleteChat, DialogInterface.BUTTON_POSITIVE);

        assertTrue(ApplicationClass.getDBInstance().getChat("ben").isEmpty());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.FPPRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void blockingAUserDropsTheChatAndTellsTheServer() throws Exception {
        MainActivity main = pushedFromBen("hello");
        people(main).performLongClick();
        // Blocking must store ben as blocked, drop his chat and row, and send BlockUser with amy
        // as blocker.
        choose(R.id.UOMBlockUser, DialogInterface.BUTTON_POSITIVE);

        assertTrue(ApplicationClass.getDBInstance().isUsernameBlocked("ben"));
        assertTrue(ApplicationClass.getDBInstance().getChat("ben").isEmpty());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.FPPRecyclerView)).getAdapter().getItemCount());
        await(() -> last("BlockUser.php") != null);
        assertEquals(Arrays.asList("amy", "ben"), Arrays.asList(last("BlockUser.php").get("username"), last("BlockUser.php").get("blocked_user")));
    }

    @Test
    public void privateChatShowsTheHistorySendsAndAppendsPushes() throws Exception {
        pushedFromBen("first", "second");
        // The chat is opened with the partner's name in the "username" extra, as a click on a
        // People row does.
        ActivityController<PrivateChatActivity> controller = Robolectric.buildActivity(PrivateChatActivity.class, new Intent(app, PrivateChatActivity.class).putExtra("username", "ben")).setup();
        PrivateChatActivity chat = controller.get();
        assertEquals("first", text(row(chat, R.id.APCCardViewChatList, 0), R.id.CCIMessageText));
        assertEquals("second", text(row(chat, R.id.APCCardViewChatList, 1), R.id.CCIMessageText));
        // Opening the chat brings ben's unread count from 2 to 0.
        assertEquals(0, ApplicationClass.getDBInstance().getPrivateMessages().get(0).getUnreadCount());

        // Tapping send with an empty box sends nothing. The count of 3 below is two messages from
        // ben plus amy's one.
        chat.findViewById(R.id.APCSendMessageButton).performClick();
        ((EditText) chat.findViewById(R.id.APCSendMessageET)).setText("hi ben");
        chat.findViewById(R.id.APCSendMessageButton).performClick();
        View sent = row(chat, R.id.APCCardViewChatList, 2);
        assertEquals(Arrays.asList("hi ben", "amy"), Arrays.asList(text(sent, R.id.CCIMessageText), text(sent, R.id.CCIUsername)));
        assertEquals(3, sent("SendPersonalMessage.php").size());
        List<ChatMessage> stored = ApplicationClass.getDBInstance().getChat("ben");
        assertEquals(Arrays.asList("hi ben", "amy"), Arrays.asList(stored.get(2).getMessage(), stored.get(2).getUsername()));

        fromBen("third");
        deliverPushes(token);
        // A push for the open chat appears as the fourth row.
        assertEquals("third", text(row(chat, R.id.APCCardViewChatList, 3), R.id.CCIMessageText));

        // With the backend stopped, sending fails with a toast and the chat keeps its four rows,
        // so a failed message is never shown.
        backend.stop();
        ((EditText) chat.findViewById(R.id.APCSendMessageET)).setText("hear me?");
        chat.findViewById(R.id.APCSendMessageButton).performClick();
        await(() -> "Sorry could not send message. Please try again in sometime.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, ((RecyclerView) chat.findViewById(R.id.APCCardViewChatList)).getAdapter().getItemCount());
        assertEquals("third", text(row(chat, R.id.APCCardViewChatList, 3), R.id.CCIMessageText));

        // a closed chat hears no more of Ben's messages
        controller.destroy();
        // The broadcast's action is the sender's name, like the "ben" action a push for ben
        // causes.
        app.sendBroadcast(new Intent("ben").putExtra("messageReceived", "late").putExtra("messageFrom", "ben"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((RecyclerView) chat.findViewById(R.id.APCCardViewChatList)).getAdapter().getItemCount());
    }

    @Test
    public void privatePushesAreStoredUnreadUnlessTheSenderIsBlocked() throws Exception {
        pushedFromBen("hello");
        List<ChatMessage> stored = ApplicationClass.getDBInstance().getChat("ben");
        // A push is stored under the sender with its text and picture, counts as one unread
        // message, and broadcasts messageReceived, the sender's name and refreshFragments.
        assertEquals(Arrays.asList("hello", "ben", 128514), Arrays.asList(stored.get(0).getMessage(), stored.get(0).getUsername(), stored.get(0).getProfilePicture()));
        assertEquals(1, ApplicationClass.getDBInstance().getPrivateMessages().get(0).getUnreadCount());
        assertTrue(actions().containsAll(Arrays.asList("messageReceived", "ben", "refreshFragments")));

        call("RegisterUser.php?username=cat&password=x&token=cat-token&gender=1");
        // Cat is blocked only locally, so his push still arrives but must neither be stored nor
        // cause any broadcast.
        ApplicationClass.getDBInstance().insertOrUpdateBlockedUsername("cat");
        int broadcasts = actions().size();
        call("SendPersonalMessage.php?message=spam&username=cat&recipentUsername=amy&profilePicture=128515");
        deliverPushes(token);
        assertTrue(ApplicationClass.getDBInstance().getChat("cat").isEmpty());
        assertEquals(broadcasts, actions().size());

        // a message without the "notification" data entry, such as a notification-only one
        Robolectric.setupService(DateSmartFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("google", new HashMap<>()));
        assertEquals(broadcasts, actions().size());
    }

    @Test
    public void databasesOfVersionsOneAndTwoAreUpgraded() {
        // Builds a version 2 database by hand, whose chat table has no picture column. Opening it
        // through DBHelper must keep the old row and give it picture 128513.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("DateSmart"), null);
        old.execSQL("create table likes(topicName varchar(200), vote int)");
        old.execSQL("create table blockList(username text not null)");
        old.execSQL("create table ben(username varchar(200), message varchar(5000), timeStamp varchar(200), status int default 0)");
        old.execSQL("insert into ben values ('ben', 'from version 2', '1000', 0)");
        old.setVersion(2);
        old.close();
        List<ChatMessage> chat = ApplicationClass.getDBInstance().getChat("ben");
        assertEquals(Arrays.asList("from version 2", 128513), Arrays.asList(chat.get(0).getMessage(), chat.get(0).getProfilePicture()));

        // The shared helper is closed before the file is deleted; a new DBHelper then opens a
        // version 1 file, which has only the likes table, and blocking must work afterwards.
        ApplicationClass.getDBInstance().close();
        app.deleteDatabase("DateSmart");
        old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("DateSmart"), null);
        old.execSQL("create table likes(topicName varchar(200), vote int)");
        old.setVersion(1);
        old.close();
        BlockListTable blockList = BlockListTable.getInstance(new DBHelper(app));
        blockList.insertOrUpdateBlockedUsername("ben");
        assertTrue(blockList.isUsernameBlocked("ben"));
    }

    @Test
    public void privateMessagesComeNewestConversationFirstWithUnreadCounts() {
        DBHelper db = ApplicationClass.getDBInstance();
        // The third argument 0 marks a message as unread. Ben's two unread messages give a count
        // of 2, while amy's reply and cat's message count as read.
        db.receivedPersonalMessage(message("ben", "old", 1000), "ben", 0);
        db.receivedPersonalMessage(message("ben", "newest from ben", 3000), "ben", 0);
        db.receivedPersonalMessage(message("ben", "my reply", 2000), "amy", 1);
        db.receivedPersonalMessage(message("cat", "read", 5000), "cat", 1);
        db.receivedPersonalMessage(message("dan", "middle", 4000), "amy", 1);
        List<PrivateMessage> list = db.getPrivateMessages();
        List<String> rows = new ArrayList<>();
        for (PrivateMessage m : list) {
            rows.add(m.getUsername() + "|" + m.getLastMessageFrom() + "|" + m.getMessage() + "|" + m.getUnreadCount());
        }
        // Conversations are sorted by their latest time: cat 5000, dan 4000, ben 3000. Ben's last
        // message is the one at 3000, not his reply inserted after it at 2000.
        assertEquals(Arrays.asList("cat|cat|read|0", "dan|amy|middle|0", "ben|ben|newest from ben|2"), rows);
    }

    @Test
    public void getChatComesOldestFirstSkipsBrokenRowsAndToleratesAMissingTable() {
        DBHelper db = ApplicationClass.getDBInstance();
        db.receivedPersonalMessage(message("ben", "second", 2000), "ben", 0);
        // The partner "ben " with a trailing space still lands in ben's chat, with amy as the
        // sender.
        db.receivedPersonalMessage(message("ben ", "first", 1000), "amy", 1);
        // A non-numeric time stamp and a null message are inserted straight into the table, and
        // getChat must skip both rows.
        db.getWritableDatabase().execSQL("insert into ben (username, message, timeStamp) values ('ben', 'no time', 'soon'), ('ben', null, '1500')");
        List<String> chat = new ArrayList<>();
        for (ChatMessage m : db.getChat("ben")) {
            chat.add(m.getUsername() + ":" + m.getMessage());
        }
        assertEquals(Arrays.asList("amy:first", "ben:second"), chat);
        // A partner without a table gives an empty list, not an error.
        assertTrue(db.getChat("nobody").isEmpty());
    }

    @Test
    public void blockListTrimsNamesAndKeepsOneRowEach() {
        DBHelper db = ApplicationClass.getDBInstance();
        // Names are trimmed before they are stored, so " ben " and "ben" make a single row, and
        // lookup or removal with spaces still finds it.
        db.insertOrUpdateBlockedUsername(" ben ");
        db.insertOrUpdateBlockedUsername("ben");
        assertEquals(Arrays.asList("ben"), db.getBlockedUsers());
        assertTrue(db.isUsernameBlocked("ben "));
        db.removeFromBlockedList(" ben");
        assertFalse(db.isUsernameBlocked("ben"));
    }

    /**
     * Builds a message for a partner at the given millisecond time, always with picture 128514.
     */
    private static ChatMessage message(String partner, String text, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return new ChatMessage(text, partner, calendar, 128514);
    }
}
