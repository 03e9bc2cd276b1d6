/*
 * Shows a one-to-one chat with the partner named by the "username" extra: stored messages are
 * loaded off the UI thread, new ones are sent to the server over HTTP, and incoming ones arrive by
 * broadcast. onCreate wires the list, a scroll-driven unread counter, the send button and a
 * receiver whose action is the partner's username. A send stores two ChatMessage copies in fields,
 * and the success listener later saves one to the local database and shows the other.
 * mChatMessages is the one list shared by the adapter, the background task, the receiver and the
 * listener.
 */
package zensatec.datesmart.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import zensatec.datesmart.Manifest;
import zensatec.datesmart.R;
import zensatec.datesmart.adapters.ChatroomCardviewAdapter;
import zensatec.datesmart.components.ChatMessage;
import zensatec.datesmart.helpers.Constants;
import zensatec.datesmart.helpers.JSONHelper;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Private Chat Activity, which provides a Chat like environment.
 * Controls the communication between two users.
 */
public class PrivateChatActivity extends AppCompatActivity implements JSONHelper.URLCreator {

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so the two must stay
     * paired.
     */
    private MessageReceiver                 mMessageReceiver;
    private String                          mUsername;
    private ArrayList<ChatMessage>          mChatMessages;
    private ChatroomCardviewAdapter         mChatMessagesAdapter;
    private RecyclerView                    mChatMessagesRecyclerView;
    private EditText                        mSendMessageET;
    private ImageView                       mSendButton;
    private TextView                        mNewMessageCountTV;
    private ProgressBar                     mProgressbarForSend;
    /**
     * Number of messages below the last visible row; recomputed when scrolling down and raised by
     * the receiver for messages from the partner.
     */
    private int                             mNewMessageCounter;
    /**
     * Copy of a sent message carrying the partner's username, kept for the local database; null
     * whenever no send is pending.
     */
    private ChatMessage                     mChatMessage = null;
    /**
     * Copy of the same message carrying the user's own name, appended to the visible list only
     * after the server accepts it.
     */
    private ChatMessage                     mChatMessageToAddToList = null;
    private SharedPreferences               sp;

    /**
     * Actives when the activity is first created.
     * This method assign all UI components to their Java representative.
     * Additionally a Broadcast Reciever is instantiated and registered for the chat partner's username.
     * An AsyncTask is executed, which fetches content for the mChatMessages variable.
     * A method to check if the RecyclerView has scrolled is instantiated for the RecyclerView.
     * Functionality to handle the current scroll position is implemented.
     * Functionality for the send button is implemented.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_chat);
        mChatMessages = new ArrayList<>();
        mChatMessagesRecyclerView = (RecyclerView) findViewById(R.id.APCCardViewChatList);
        mSendButton = (ImageView) findViewById(R.id.APCSendMessageButton);
        mSendMessageET = (EditText) findViewById(R.id.APCSendMessageET);
        mNewMessageCountTV = (TextView) findViewById(R.id.APCNewMessageCounter);
        mProgressbarForSend = (ProgressBar) findViewById(R.id.APCProgressBarForSend);
        final LinearLayoutManager llm = new LinearLayoutManager(this);
        // Anchors the list to the bottom, so the newest messages show first when the chat opens.
        llm.setStackFromEnd(true);
        mChatMessagesRecyclerView.setLayoutManager(llm);
        mChatMessagesAdapter = new ChatroomCardviewAdapter(this, mChatMessages, mChatMessagesRecyclerView);
        mChatMessagesRecyclerView.setAdapter(mChatMessagesAdapter);
        sp = getSharedPreferences("sharedPreferenceName", Context.MODE_PRIVATE);

        // After recreation the partner name comes from the saved state written in
        // onSaveInstanceState; on a fresh start it comes from the launching intent.
        if (savedInstanceState != null){
            mUsername = savedInstanceState.getString("username");
        } else {
            mUsername = getIntent().getStringExtra("username");
        }
        FetchData fetchData = new FetchData();
        fetchData.execute();
        mChatMessagesRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            // Largest count of visible rows seen so far; it only grows, so scrolling back up never
            // recomputes the counter.
            private int mCurrent = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // number of items up to the last visible one
                int current = llm.findLastVisibleItemPosition() + 1;
                // Example: with 10 messages and position 6 as the last visible row, current is 7
                // and the label shows "+3"; reaching position 9 gives 0 and hides the label.
                if (mCurrent < current) {
                    //  if scrolled further down than before
                    mNewMessageCounter = mChatMessages.size() - current;
                    mNewMessageCountTV.setText("+" + mNewMessageCounter);
                    if (mNewMessageCounter == 0){
                        mNewMessageCountTV.setVisibility(View.GONE);
                    }
                    mCurrent = current;
                }
            }
        });
        mNewMessageCountTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the counter jumps straight to the newest message.
                mChatMessagesRecyclerView.scrollToPosition(mChatMessages.size()-1);
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored, so no request or progress bar appears.
                if (!TextUtils.isEmpty(mSendMessageET.getText().toString())){
                    mProgressbarForSend.setIndeterminate(true);
                    mProgressbarForSend.setVisibility(View.VISIBLE);
                    try {
                        // The profile picture is read once and used for both message copies.
                        int profilePicture = sp.getInt("profilePicture", Constants.DEFAULT_PROFILE_PICTURE);
                        mChatMessageToAddToList = new ChatMessage(mSendMessageET.getText().toString(),
                                                    sp.getString("userName", "user"), Calendar.getInstance(), profilePicture);

                        // Each query value is URL-encoded as UTF-8, so spaces, & or = inside the
                        // text cannot break the query string; the result reaches
                        // mSendMessageListener.
                        JSONHelper.sendRequest(createURL("SendPersonalMessage.php?message="
                                + URLEncoder.encode(mChatMessageToAddToList.getMessage(), "utf-8")
                                + "&username=" + URLEncoder.encode(sp.getString("userName", "user"), "utf-8")
                                + "&recipentUsername=" + URLEncoder.encode(mUsername, "utf-8")
                                + "&profilePicture=" + URLEncoder.encode(String.valueOf(sp.getInt("profilePicture", Constants.DEFAULT_PROFILE_PICTURE)), "utf-8")),
                                PrivateChatActivity.this, mSendMessageListener, mProgressbarForSend);
                        // Built after the request is queued, with the partner's username instead
                        // of the user's own.
                        mChatMessage = new ChatMessage(mSendMessageET.getText().toString(), mUsername, Calendar.getInstance(), profilePicture);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The input is cleared as soon as the request is queued, before the server
                    // answers.
                    mSendMessageET.clearComposingText();
                    mSendMessageET.setText("");
                }
            }
        });

        getSupportActionBar().setTitle(mUsername);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Opening the chat marks this partner's stored messages as read.
        ApplicationClass.getDBInstance().markAllMsgsAsRead(mUsername);

        IntentFilter intentFilter = new IntentFilter();
        // Using the partner's username as the action means only broadcasts tagged with that name
        // reach this screen.
        intentFilter.addAction(mUsername);
        mMessageReceiver = new MessageReceiver();
        // Only senders that hold the app's signature permission, the app itself, reach the receiver
        registerReceiver(mMessageReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public String createURL(String path) {
        // Prefixes the BASE_URL string resource to a relative path such as
        // "SendPersonalMessage.php?...".
        return getString(R.string.BASE_URL) + path;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mMessageReceiver);
    }

    @Override
        protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the partner name across recreation; onCreate reads it back under the same key.
        outState.putString("username", mUsername);
    }

    /**
     * AsyncTask class which executes in the background, so the UI thread is not blocked
     * when fetching the contents of the local database.
     * Only use to get chat messages in the background and displaying
     */
    private class FetchData extends AsyncTask<Void,Void,Void>{
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread and appends the whole stored conversation with this partner
            // to the shared list.
            mChatMessages.addAll(ApplicationClass.getDBInstance().getChat(mUsername));
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The adapter is only told about the new rows if the task was not cancelled and the
            // activity is not closing.
            if (!isCancelled() && !isFinishing()){
                mChatMessagesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Volley Response listener, for sending message to the server.
     */
    private JSONHelper.RequestResponseListener mSendMessageListener = new JSONHelper.RequestResponseListener() {
        @Override
        public void successResponseListener(String response) {
            // Acts only while a send is pending; both fields are reset afterwards, so a repeated
            // success just hides the progress bar.
            if (mChatMessage != null){
                ApplicationClass.getDBInstance().receivedPersonalMessage(mChatMessage,
                        sp.getString("userName", "user"), 1);
                // The user's own copy is shown, while the partner-addressed copy went to the
                // database above.
                mChatMessages.add(mChatMessageToAddToList);
                mChatMessagesAdapter.notifyDataSetChanged();
                mChatMessage = null;
                mChatMessageToAddToList = null;
                if (mChatMessages.size() > 0){
                    // Scrolls to the message just sent.
                    mChatMessagesRecyclerView.scrollToPosition(mChatMessages.size()-1);
                }
            }
            mProgressbarForSend.setVisibility(View.GONE);
        }

        @Override
        public void errorResponseListener(VolleyError error) {
            // No toast or view change once the activity is closing.
            if (!isFinishing()){
                mProgressbarForSend.setVisibility(View.GONE);
                Toast.makeText(PrivateChatActivity.this, "Sorry could not send message. Please try again in sometime.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Private Broadcast Reciever class, which is used to register for messages.
     * Only the Chat connected to this activity is registered.
     */
    class MessageReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            /**
             * Retrieving data from the payload and instantiate a ChatMessage item
             * to display in the RecyclerView.
             */
            String message = intent.getStringExtra("messageReceived");
            String fromUser = intent.getStringExtra("messageFrom");
            // A broadcast without a picture falls back to the default profile picture.
            int profilePicture = intent.getIntExtra("profilePicture", Constants.DEFAULT_PROFILE_PICTURE);
            ChatMessage chatMessage = new ChatMessage(message, fromUser, Calendar.getInstance(), profilePicture);

            mChatMessages.add(chatMessage);

            mChatMessagesAdapter.notifyDataSetChanged();
            // Messages whose sender matches the user's own name, ignoring case and surrounding
            // spaces, do not raise the unread counter.
            if (!fromUser.trim().equalsIgnoreCase(sp.getString("userName", "user"))) {
                mNewMessageCounter++;
                mNewMessageCountTV.setText("+" + mNewMessageCounter);
                mNewMessageCountTV.setVisibility(View.VISIBLE);
            }
            // Because the chat is open, everything from this partner is marked read straight away,
            // including the message just received.
            ApplicationClass.getDBInstance().markAllMsgsAsRead(mUsername.trim());
        }
    }
}
