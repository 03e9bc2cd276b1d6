/*
 * Shows one chatroom's messages as cards and lets the user start a private message from another
 * user's card. onBindViewHolder fills each card from the shared mMessages list and puts the user's
 * own messages on the right by comparing the sender with the "userName" saved in shared
 * preferences. A long press on someone else's card opens a dialog. Sending stores the message in
 * the local database, sends it to the server through JSONHelper, and appends a "Private Message
 * to" row to the same list, which mPrivateMessageResponseListener scrolls to once the server
 * confirms. The list and RecyclerView come from the caller and are changed in place.
 */
package zensatec.datesmart.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import zensatec.datesmart.R;
import zensatec.datesmart.activity.ApplicationClass;
import zensatec.datesmart.components.ChatMessage;
import zensatec.datesmart.helpers.Constants;
import zensatec.datesmart.helpers.JSONHelper;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Binds the chat to the Chatroom Cardview items in a recycler view
 */
public class ChatroomCardviewAdapter extends RecyclerView.Adapter<ChatroomCardviewAdapter.ChatroomCardHolder>
{
    /**
     * Scrolled after a successful send so the newly appended private message row becomes visible.
     */
    private RecyclerView mChatMessagesRecyclerView;
    /**
     * The caller's own list object, so rows appended here are visible to the caller too; every
     * bind and count reads from it.
     */
    private ArrayList<ChatMessage> mMessages;
    private Context mContext;
    private static String TAG = ChatroomCardHolder.class.getSimpleName();
    /**
     * Preferences holding the current user's "userName" and "profilePicture", read on every bind
     * and on each send.
     */
    private SharedPreferences sp = null;

    /**
     * Receives the server's answer to SendPersonalMessage.php; only the send click passes it to
     * JSONHelper.
     */
    private JSONHelper.RequestResponseListener mPrivateMessageResponseListener = new JSONHelper.RequestResponseListener()
    {
        /**
         * Listener that receives a success response when a message has been sent
         * @param response
         */
        @Override
        public void successResponseListener(String response)
        {
            // The size check avoids scrolling to position -1 on an empty list; otherwise it jumps
            // to the last row, normally the one just added by the send click.
            if (mMessages.size()> 0)
                mChatMessagesRecyclerView.scrollToPosition(mMessages.size() - 1);

            Log.d(TAG, "message sent");
        }

        /**
         * Listener that receives an error response
         * @param error
         */
        @Override
        public void errorResponseListener(VolleyError error)
        {
            // Only show the error message if the activity is not finishing
            if(!((Activity) mContext).isFinishing())
            {
                // mContext must be an Activity for the cast above; no toast is shown while that
                // Activity is finishing.
                Toast.makeText(mContext, mContext.getResources().getString(R.string.check_network_settings), Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Constructor
     * @param context: The application context
     * @param messages: List of ChatMessage
     */
    public ChatroomCardviewAdapter(Context context, ArrayList<ChatMessage> messages, RecyclerView recyclerView)
    {
        mMessages = messages;
        mContext = context;
        mChatMessagesRecyclerView = recyclerView;
        // Opened once here and kept, so binds and sends reuse the same preferences object.
        sp = mContext.getSharedPreferences("sharedPreferenceName", Context.MODE_PRIVATE);
    }

    @Override
    public ChatroomCardHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated with the parent but not attached, because RecyclerView adds the view itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.chatroom_cardview_item, parent, false);
        return new ChatroomCardHolder(view);
    }

    @Override
    public int getItemCount()
    {
        return mMessages.size();
    }

    @Override
    public void onBindViewHolder(ChatroomCardHolder holder, int position)
    {
        // final so the long-click and send listeners created below can still read this row's
        // message after binding returns.
        final ChatMessage message = mMessages.get(position);

        // The sender is trimmed and compared ignoring case, so "Alice " matches a saved "alice".
        // Both branches set gravity because a recycled holder keeps the previous row's setting.
        if (message.getUsername().trim().equalsIgnoreCase(sp.getString("userName", "user")))
        	holder.mCardview.setGravity(Gravity.RIGHT);
        else 
        	holder.mCardview.setGravity(Gravity.LEFT);
        
        holder.mUsername.setText(message.getUsername());
        holder.mMessagetext.setText(message.getMessage());
        Calendar calendar = message.getDateTime();
        // Builds a short weekday plus 12-hour time, for example "Tue 09:05 PM"; the weekday name
        // follows the device locale.
        String dateTime = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + " "
            + new SimpleDateFormat("hh:mm a").format(calendar.getTime());
        holder.mDateTime.setText(dateTime);
        // The stored profile picture is an int that Constants.Utils turns into emoticon text.
        holder.mProfilePicture.setText(Constants.Utils.convertIntToEmoticon(message.getProfilePicture()));

        // Set on every bind, replacing the listener left by the row this holder showed before.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // Blocked senders cannot be messaged; returning false leaves the long press
                // unconsumed.
                if (ApplicationClass.getDBInstance().isUsernameBlocked(message.getUsername().trim())){
                    Toast.makeText(mContext, "User has been blocked", Toast.LENGTH_SHORT).show();
                    return false;
                }
                else if (!message.getUsername().trim().equalsIgnoreCase(sp.getString("userName", ""))) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                    View dialogLayout = layoutInflater.inflate(R.layout.dialog_private_message, null);

                    final TextView recipentUsername = (TextView) dialogLayout.findViewById(R.id.DPMUsername);
                    final EditText msgToSend = (EditText) dialogLayout.findViewById(R.id.DPMMessage);
                    TextView send = (TextView) dialogLayout.findViewById(R.id.DPMSubmit);

                    String uname = message.getUsername();
                    // Rows from private messages carry a prefix, which is removed to get the bare
                    // name: "(Private Message) alice" becomes "alice". The strict length check
                    // keeps substring in range and leaves a name equal to the prefix unchanged.
                    // Every space and newline is removed, not only those around the name.
                    if (uname.length() > 17 && uname.substring(0, 17).equalsIgnoreCase("(Private Message)")){
                        uname = uname.replace("(Private Message)","");
                        uname = uname.replace(" ","");
                        uname = uname.replace("\n","");
                        uname = uname.trim();
                    }
                    // Same for rows this adapter appended after a send: "Private Message to bob"
                    // becomes "bob", so a reply goes back to that user.
                    if (uname.length() > 19 && uname.substring(0, 19).equalsIgnoreCase("Private Message to ")){
                        uname = uname.replace("Private Message to ","");
                        uname = uname.replace(" ","");
                        uname = uname.replace("\n","");
                        uname = uname.trim();
                    }

                    recipentUsername.setText("Private message to: \n\t\t" + uname);

                    builder.setView(dialogLayout);

                    // Created before the send listener is attached so the click can dismiss it.
                    final AlertDialog dialog = builder.create();
                    send.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The name is stripped again from the message, giving the same value
                            // as the label above.
                            String uname = message.getUsername();
                            // If messageTextChecker rejects the text, nothing is sent and the
                            // dialog stays open.
                            if (Constants.Utils.messageTextChecker(msgToSend.getText().toString(), mContext)) {
                                try {
                                    //Send the message and update UI
                                    if (uname.length() > 17 && uname.substring(0, 17).equalsIgnoreCase("(Private Message)")){
                                        uname = uname.replace("(Private Message)","");
                                        uname = uname.replace(" ","");
                                        uname = uname.replace("\n","");
                                        uname = uname.trim();
                                    }
                                    if (uname.length() > 19 && uname.substring(0, 19).equalsIgnoreCase("Private Message to ")){
                                        uname = uname.replace("Private Message to ","");
                                        uname = uname.replace(" ","");
                                        uname = uname.replace("\n","");
                                        uname = uname.trim();
                                    }

                                    /*
                                    Add the new private message to internal db in chat format
                                     */
                                    ChatMessage chatMessage = new ChatMessage(msgToSend.getText().toString(), uname, Calendar.getInstance(), sp.getInt("profilePicture", Constants.DEFAULT_PROFILE_PICTURE));
                                    // Saved locally first under the recipient's name, with the
                                    // sender name from preferences, before the network request is
                                    // made.
                                    ApplicationClass.getDBInstance().receivedPersonalMessage(chatMessage, sp.getString("userName", "user"), 1);

                                    /*
                                    Send message to SendPersonalMessage.php
                                     */
                                    JSONHelper.sendRequest(createURL("SendPersonalMessage.php", "?" +
                                        "message=" + URLEncoder.encode(chatMessage.getMessage(), "utf-8") + "&" +
                                        "username=" + URLEncoder.encode(sp.getString("userName", "user"), "utf-8") + "&" +
                                        "recipentUsername=" + URLEncoder.encode(uname, "utf-8") + "&" +
                                        "profilePicture=" + URLEncoder.encode(String.valueOf(sp.getInt("profilePicture", Constants.DEFAULT_PROFILE_PICTURE)), "utf-8")), mContext, mPrivateMessageResponseListener, null);

                                    /*
                                    Update list of messages in chatroom
                                    **Adding a chatmessage that is in the same format/structure as viewing messages from other users
                                     */
                                    ChatMessage newPrivateMessage = new ChatMessage(chatMessage.getMessage(),"Private Message to " + uname,Calendar.getInstance(), sp.getInt("profilePicture", Constants.DEFAULT_PROFILE_PICTURE));
                                    mMessages.add(newPrivateMessage);
                                    // Redraws the whole list; scrolling to the new row waits for
                                    // the success listener.
                                    notifyDataSetChanged();

                                    //Close the dialog box
                                    dialog.dismiss();

                                } catch (UnsupportedEncodingException e) {
                                    // Reached only if encoding fails after the local save; the row
                                    // is not added and the dialog stays open.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    dialog.show();
                }
                return true;
            }
        });
        
    }
    
    /**
     * Helper method that Creates a URL for volley connection
     * @param file, parameters
     * @return the url string
     */
    private String createURL(String file, String parameters)
    {
        // Joins BASE_URL, file and parameters unchanged, so parameters must already start with "?"
        // and hold encoded values.
        return mContext.getString(R.string.BASE_URL) + file + parameters;
    }
   
    /**
     * Looks up the card's views once per inflated layout, so binding only sets text and gravity.
     */
    public class ChatroomCardHolder extends RecyclerView.ViewHolder
    {
        private TextView mUsername;
        private TextView mMessagetext;
        private TextView mDateTime;
        private LinearLayout mCardview;
        private TextView mProfilePicture;

        /**
         * Constructor
         * @param itemView
         */
        public ChatroomCardHolder(View itemView)
        {
            super(itemView);

            mUsername = (TextView) itemView.findViewById(R.id.CCIUsername);
            mMessagetext = (TextView) itemView.findViewById(R.id.CCIMessageText);
            mDateTime = (TextView) itemView.findViewById(R.id.CCIDateTime);
            // The LinearLayout whose gravity places the card on the right or left.
            mCardview = (LinearLayout) itemView.findViewById(R.id.CCICardView);
            mProfilePicture = (TextView) itemView.findViewById(R.id.CCIProfilePicture);
        }
    }

}
