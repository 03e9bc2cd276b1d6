package zensatec.datesmart.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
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
 * Class to display messages along with send feature.
 */

public class ChatRoomActivity extends AppCompatActivity implements JSONHelper.URLCreator
{
	private RecyclerView mChatMessagesRecyclerView;
	private ChatroomCardviewAdapter mChatMessagesAdapter;
	private ArrayList<ChatMessage> mChatMessages;
	private ImageView mSendButton;
	private EditText mSendMessageET;
	private ProgressBar mProgressbarForSend, mLoadingMessagesPB;
	private int mNewMessageCounter;
	private TextView mNewMessageCountTV;
	private MessageReceiver mMessageReceiver;
	private String mTopicName, TAG = ChatRoomActivity.class.getSimpleName();
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatroom);

		mChatMessages = new ArrayList<>();

		// Initialize UI components
		mChatMessagesRecyclerView = (RecyclerView) findViewById(R.id.ACCardViewChatList);
		mSendButton = (ImageView) findViewById(R.id.ACSendMessageButton);
		mSendMessageET = (EditText) findViewById(R.id.ACSendMessageET);
		mNewMessageCountTV = (TextView) findViewById(R.id.ACNewMessageCounter);
		mProgressbarForSend = (ProgressBar) findViewById(R.id.ACProgressBarForSend);
		mLoadingMessagesPB = (ProgressBar) findViewById(R.id.ACProgressBar);

		final LinearLayoutManager llm = new LinearLayoutManager(ChatRoomActivity.this);
		llm.setStackFromEnd(true);

		// Set RecyclerView
		mChatMessagesRecyclerView.setLayoutManager(llm);
		mChatMessagesAdapter = new ChatroomCardviewAdapter(this, mChatMessages, mChatMessagesRecyclerView);
		mChatMessagesRecyclerView.setAdapter(mChatMessagesAdapter);

		sp = getSharedPreferences("sharedPreferenceName", MODE_PRIVATE);

		if (savedInstanceState != null)
			mTopicName = savedInstanceState.getString("topicName");
		else
			mTopicName = getIntent().getStringExtra("topicName");


		// Network Call to show that current Chatroom is open
		try
		{
			JSONHelper.sendRequest(
					createURL("SetTopicNameForUser.php?" + "fcm_token=" + URLEncoder.encode(sp.getString("token", ""), "utf-8") +
							"&topic_name=" + URLEncoder.encode(mTopicName, "utf-8")),
					this, mSetTopicNameListener, null);
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
			mLoadingMessagesPB.setVisibility(View.GONE);
		}

		mChatMessagesRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
		{
			private int mCurrent = 0;
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				int current = llm.findLastVisibleItemPosition() + 1;

				if (mCurrent < current)
				{
					mNewMessageCounter = mChatMessages.size() - current;
					mNewMessageCountTV.setText("+" + mNewMessageCounter);

					if (mNewMessageCounter == 0) mNewMessageCountTV.setVisibility(View.GONE);

					mCurrent = current;
				}
			}
		});

		mNewMessageCountTV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mChatMessagesRecyclerView.scrollToPosition(mChatMessages.size() - 1);
			}
		});

		// On clicking the send button
		mSendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// Sending message to server if it is not empty
				if (!TextUtils.isEmpty(mSendMessageET.getText().toString()))
				{
					mProgressbarForSend.setIndeterminate(true);
					mProgressbarForSend.setVisibility(View.VISIBLE);
					try
					{
						// Sending the current user's username and profile picture along with the message
						// so that the message can be shown to all the users of the chatroom with its sender.
						JSONHelper.sendRequest(createURL("SendMessage.php?"
											+ "message=" + URLEncoder.encode(mSendMessageET.getText().toString(), "utf-8")
											+ "&topic_name=" + URLEncoder.encode(mTopicName, "utf-8")
											+ "&username=" + URLEncoder.encode(sp.getString("userName", "random user"), "utf-8")
											+ "&currentTime=" + Calendar.getInstance().getTimeInMillis()
											+ "&last_message=" + URLEncoder.encode(mSendMessageET.getText().toString(), "utf-8")
											+ "&profilePicture=" + URLEncoder.encode(String.valueOf(sp.getInt("profilePicture", Constants.DEFAULT_PROFILE_PICTURE)), "utf-8")),
									ChatRoomActivity.this, mSendMessageListener, mProgressbarForSend
						);
					}
					catch (UnsupportedEncodingException ex)
					{
						ex.printStackTrace();
					}

					mSendMessageET.clearComposingText();
					mSendMessageET.setText("");
				}
			}
		});


		// Setting the title of the action bar as the name of the topic joined.
		getSupportActionBar().setTitle(mTopicName);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Broadcast receiver to receive message from server
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("messageReceived");
		mMessageReceiver = new MessageReceiver();
		// Only senders that hold the app's signature permission, the app itself, reach the receiver
		registerReceiver(mMessageReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
	}

	private JSONHelper.RequestResponseListener mSetTopicNameListener = new JSONHelper.RequestResponseListener()
	{
		@Override
		public void successResponseListener(String response)
		{
			// Showing the messages of the topic returned by the server
			showJSON(response);
		}

		@Override
		public void errorResponseListener(VolleyError error)
		{
			if(!isFinishing())
			{
				mLoadingMessagesPB.setVisibility(View.GONE);
				Toast.makeText(ChatRoomActivity.this, getResources().getString(R.string.check_network_settings), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private JSONHelper.RequestResponseListener mSendMessageListener = new JSONHelper.RequestResponseListener()
	{
		@Override
		public void successResponseListener(String response)
		{
			// If total messages in the chatroom are greater than 0 then
			// scrolling the RecyclerView to the last message
			if(mChatMessages.size() > 0)
				mChatMessagesRecyclerView.scrollToPosition(mChatMessages.size() - 1);
		}

		@Override
		public void errorResponseListener(VolleyError error)
		{
			if(!isFinishing())
			{
				mProgressbarForSend.setVisibility(View.GONE);
				Toast.makeText(ChatRoomActivity.this, "Sorry could not send message. Please try again in sometime.", Toast.LENGTH_SHORT).show();
			}
		}
	};


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("topicName", mTopicName);
	}

	/**
	 * Broadcast Receiver to receive messages from the server
	 */
	private class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String message = intent.getStringExtra("messageReceived");
			String fromUser = intent.getStringExtra("messageFrom");
			int profilePicture = intent.getIntExtra("profilePicture", Constants.DEFAULT_PROFILE_PICTURE);

			// Getting the message data along with the sender details
			ChatMessage chatMessage = new ChatMessage(message, fromUser, Calendar.getInstance(), profilePicture);
			mChatMessages.add(chatMessage);

			mChatMessagesAdapter.notifyDataSetChanged();

			// Increasing the counter for new messages.
			if(!fromUser.trim().equalsIgnoreCase(sp.getString("userName", "user")))
			{
				mNewMessageCounter ++;
				mNewMessageCountTV.setText("+" + mNewMessageCounter);
				mNewMessageCountTV.setVisibility(View.VISIBLE);
			}

			mProgressbarForSend.setVisibility(View.GONE);
		}
	}

	/**
	 * Updating the messages list with data from the server
	 *
	 * @param json JSON response from the server
	 */
	private void showJSON(String json)
	{
		JSONHelper jsonHelper = new JSONHelper(json);
		mChatMessages.clear();
		mChatMessages.addAll(jsonHelper.parseChatMessagesJSON());
		mChatMessagesAdapter.notifyDataSetChanged();
		mLoadingMessagesPB.setVisibility(View.GONE);
	}

	@Override
	public String createURL(String extraPath)
	{
		Log.d(TAG, "getString(R.string.BASE_URL) = " + getString(R.string.BASE_URL));
		return getString(R.string.BASE_URL) + extraPath;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mMessageReceiver);

		// Network Call to show that the user has left the chatroom
		try
		{
			JSONHelper.sendRequest(
					createURL("SetTopicNameForUser.php?" + "fcm_token=" + URLEncoder.encode(sp.getString("token", ""), "utf-8") +
							"&topic_name=" + URLEncoder.encode("null", "utf-8")),
					this, mSetTopicNameListener, null);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}
}
