/*
 * Lists private conversations, one row per PrivateMessage, with the other user, the last message
 * and its sender, a weekday and time, an emoticon avatar and an unread badge. A tap puts the
 * conversation's username on the view as its tag and hands the view to the click listener supplied
 * by the caller. A long press opens a menu to delete the conversation or block the user. Both
 * choices drop the user's messages from the local database, remove the row from the shared list
 * and, when the list becomes empty, broadcast "refreshFragments". Blocking also records the name
 * as blocked locally and reports it to the server through BlockUser.php, using createURL.
 */
package zensatec.datesmart.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zensatec.datesmart.R;
import zensatec.datesmart.activity.ApplicationClass;
import zensatec.datesmart.components.PrivateMessage;
import zensatec.datesmart.helpers.Constants;
import zensatec.datesmart.helpers.JSONHelper;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Binds the private message chats to the RecyclerView
 */
public class PrivateMessageRecyclerAdapter extends RecyclerView.Adapter<PrivateMessageRecyclerAdapter.PersonalChatItemHolder> implements JSONHelper.URLCreator
{
    /**
     * Holds a personal chat item
     */
    public class PersonalChatItemHolder extends RecyclerView.ViewHolder
    {
        private TextView mUsername;
        private TextView mLastMessage;
        private TextView mDateTime;
        private TextView mUnreadCount;
        /**
         * Container of the unread badge; its visibility is toggled rather than the count text's.
         */
        private RelativeLayout mUnreadCountRL;
        private RelativeLayout mUserBox;
        private TextView mProfilePicture;

        /**
         * Looks up every row view once per inflated layout, so binding only sets text and
         * visibility.
         */
        public PersonalChatItemHolder(View root)
        {
            super(root);

            mUsername = (TextView)root.findViewById(R.id.PMLIUsername);
            mLastMessage = (TextView)root.findViewById(R.id.PMLILastMessage);
            mDateTime = (TextView)root.findViewById(R.id.PMLIDateTime);
            mUnreadCount = (TextView)root.findViewById(R.id.PMLIUnreadCount);
            mUnreadCountRL = (RelativeLayout)root.findViewById(R.id.PMLIUnreadCountRL);
            mUserBox = (RelativeLayout)root.findViewById(R.id.PMLIMessageBox);
            mProfilePicture = (TextView)root.findViewById(R.id.PMLIProfilePicture);
        }
    }

    private static String TAG = PrivateMessageRecyclerAdapter.class.getSimpleName();

    private View.OnClickListener mPrivateChatClickListener;
    /**
     * Replaced by the caller's list in the constructor, so deletions here change that list too.
     */
    private ArrayList<PrivateMessage> mPrivateMessages = new ArrayList<PrivateMessage>();
    private Context mContext;

    /**
     * Only logs the server's reply to BlockUser.php; the error callback is empty.
     */
    private JSONHelper.RequestResponseListener blockuserResponseListener = new JSONHelper.RequestResponseListener()
    {

        @Override
        public void successResponseListener(String str)
        {
            Log.d(TAG, "Blocked user "+ str);
        }

        @Override
        public void errorResponseListener(VolleyError error)
        {

        }
    };

    /**
     * Constructor
     * @param privateMessages
     */
    public PrivateMessageRecyclerAdapter(Context context, ArrayList<PrivateMessage> privateMessages, View.OnClickListener privateChatCLickListener)
    {
        mPrivateMessages = privateMessages;
        mPrivateChatClickListener = privateChatCLickListener;
        mContext = context;
    }

    @Override
    public PersonalChatItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.private_message_list_item, null);
        return new PersonalChatItemHolder(view);
    }

    @Override
    public void onBindViewHolder(PersonalChatItemHolder holder, int position)
    {
        final PrivateMessage personalChat = mPrivateMessages.get(position);

        holder.mUsername.setText(personalChat.getUsername());
        // Shows the sender of the last message before its text, for example "alice:see you".
        holder.mLastMessage.setText(personalChat.getLastMessageFrom() + ":" + personalChat.getMessage());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The receiver reads the username from the view's tag, so it is set before the
                // call.
                view.setTag(personalChat.getUsername());
                mPrivateChatClickListener.onClick(view);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // show() builds and displays the dialog at once; setContentView then replaces its
                // whole content with the option menu layout.
                AlertDialog.Builder listBuilder = new AlertDialog.Builder(mContext);
                final AlertDialog listAlertDialog = listBuilder.show();
                View list = LayoutInflater.from(mContext).inflate(R.layout.user_option_menu, null);

                listAlertDialog.setContentView(list);

                TextView deleteTV = (TextView)list.findViewById(R.id.UOMDeleteChat);
                deleteTV.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        // Deletion waits for the user to confirm in a second dialog.
                        builder.setTitle(R.string.delete_chat).setMessage(R.string.confirm_delte).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Drop the user and update the UI accordingly
                                ApplicationClass.getDBInstance().dropUsername(personalChat.getUsername().trim());
                                // Removes the row at the position this bind received, then redraws
                                // the whole list.
                                mPrivateMessages.remove(position);
                                notifyDataSetChanged();
                                // An empty list sends the "refreshFragments" broadcast so whatever
                                // listens for it can update the screens.
                                if (mPrivateMessages.size() == 0) {
                                    Intent refreshFragments = new Intent();
                                    refreshFragments.setAction("refreshFragments");
                                    mContext.sendBroadcast(refreshFragments);
                                }
                                // Closes the option menu; the confirmation dialog closes itself
                                // when its button is clicked.
                                listAlertDialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });

                TextView blockTV = (TextView)list.findViewById(R.id.UOMBlockUser);
                blockTV.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.block_user).setMessage(R.string.confirm_block).setPositiveButton(R.string.block, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {

                                // Recorded as blocked in the local database before the
                                // conversation is dropped.
                                ApplicationClass.getDBInstance().insertOrUpdateBlockedUsername(personalChat.getUsername().trim());
                                ApplicationClass.getDBInstance().dropUsername(personalChat.getUsername().trim());
                                mPrivateMessages.remove(position);
                                notifyDataSetChanged();
                                if (mPrivateMessages.size() == 0) {
                                    Intent refreshFragments = new Intent();
                                    refreshFragments.setAction("refreshFragments");
                                    mContext.sendBroadcast(refreshFragments);
                                }
                                // The server is told only after the local changes and the list
                                // update; both the current user's name and the blocked name are
                                // URL-encoded.
                                try{
                                    SharedPreferences sp = mContext.getSharedPreferences("sharedPreferenceName", Context.MODE_PRIVATE);
                                    JSONHelper.sendRequest(createURL("BlockUser.php?username=" + URLEncoder.encode(sp.getString("userName", "user"), "utf-8") + "&blocked_user=" + URLEncoder.encode(personalChat.getUsername().trim(), "utf-8")), mContext, blockuserResponseListener, null);                                }
                                catch (UnsupportedEncodingException ex)
                                {
                                    ex.printStackTrace();
                                }
                                listAlertDialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });

                listAlertDialog.show();
                // Returning true consumes the long press so no click follows it.
                return true;
            }
        });


        // Get the Date and Time
        Calendar cal = personalChat.getDateTime();
        // Same format as the chatroom cards, for example "Sat 11:30 AM".
        DateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        String time = dateFormat.format(cal.getTime());

        holder.mDateTime.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + " " + time);
        holder.mProfilePicture.setText(Constants.Utils.convertIntToEmoticon(personalChat.getProfilePicture()));
        // Show the unread count if > 0
        if(personalChat.getUnreadCount() > 0)
        {
            // A count of 3 shows as "+3"; zero or less hides the badge with INVISIBLE, which keeps
            // its space in the row.
            holder.mUnreadCountRL.setVisibility(View.VISIBLE);
            holder.mUnreadCount.setText("+" + personalChat.getUnreadCount());
        }
        else
            holder.mUnreadCountRL.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount()
    {
        return mPrivateMessages.size();
    }

    @Override
    public String createURL(String file)
    {
        // Appends file straight to BASE_URL, so file must already include any query string, as the
        // block request does.
        return mContext.getString(R.string.BASE_URL) + file;
    }
}
