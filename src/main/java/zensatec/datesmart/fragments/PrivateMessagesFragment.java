/*
 * Shows a list of private messages read from the app's local database and opens a chat screen for
 * the tapped entry. onCreateView binds the views, creates the message list handed to the adapter
 * and starts a load, and onResume starts another through refreshData, so a first display starts
 * two loads. Each load is a FetchData task that shows the spinner when it is built, reads the
 * messages on a background thread, then on the main thread refills the list, shows or hides the
 * empty-state layout and notifies the adapter.
 */
package zensatec.datesmart.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import zensatec.datesmart.R;
import zensatec.datesmart.activity.ApplicationClass;
import zensatec.datesmart.activity.PrivateChatActivity;
import zensatec.datesmart.adapters.PrivateMessageRecyclerAdapter;
import zensatec.datesmart.components.PrivateMessage;

import java.util.ArrayList;

public class PrivateMessagesFragment extends Fragment {

    private RecyclerView mPrivateMessagingRecyclerView;
    private ProgressBar mProgressBarForPrivateMessaging;
    /**
     * Created once per view in onCreateView and then refilled in place by every load, never
     * reassigned.
     */
    private ArrayList<PrivateMessage> mPrivateMessages;
    private PrivateMessageRecyclerAdapter mPrivateMessageRecyclerAdapter;
    private RelativeLayout mNoMessagesLL;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With a null parent, the layout_ parameters on the layout's root are not applied against
        // the container.
        View rootview = inflater.inflate(R.layout.fragment_private_messages, null);

         /* fields */

        mPrivateMessagingRecyclerView = (RecyclerView) rootview.findViewById(R.id.FPPRecyclerView);
        mProgressBarForPrivateMessaging = (ProgressBar) rootview.findViewById(R.id.FPPProgressBarForSend);
        mNoMessagesLL = (RelativeLayout) rootview.findViewById(R.id.FPMNoMessagesRL);

        mPrivateMessages = new ArrayList<>();
        mPrivateMessagingRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The click listener is a field initializer, so it already exists when the adapter is
        // built here.
        mPrivateMessageRecyclerAdapter = new PrivateMessageRecyclerAdapter(getActivity(), mPrivateMessages, mPrivateMessageClickListener);

        mPrivateMessagingRecyclerView.setAdapter(mPrivateMessageRecyclerAdapter);

        getPrivateMessages();

        return rootview;
    }

    private View.OnClickListener mPrivateMessageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String username = (String) view.getTag();

            Intent startPrivateChat = new Intent(getActivity(), PrivateChatActivity.class);
            startPrivateChat.putExtra("username", username);
            getActivity().startActivity(startPrivateChat);

        }
    };

    /**
     * Loads only while attached to an activity, so the task is given a non-null context.
     */
    public void refreshData() {
        if (isAdded()) {
            getPrivateMessages();
        }
    }


    /**
     * Not guarded, and every call makes a new task; tasks are never cancelled, so when several
     * overlap the one that finishes last decides what the list shows.
     */
    public void getPrivateMessages() {
        FetchData fetchData = new FetchData(getActivity());
        fetchData.execute();
    }

    class FetchData extends AsyncTask<Void, Void, ArrayList<PrivateMessage>> {

        private Context mContext;

        /**
         * The constructor runs on the caller's thread, so the spinner is shown before execute() is
         * called.
         */
        FetchData(Context context) {
            mContext = context;

            mProgressBarForPrivateMessaging.setIndeterminate(true);
            mProgressBarForPrivateMessaging.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<PrivateMessage> doInBackground(Void... voids) {
            // Runs off the main thread; the returned list is passed to onPostExecute on the main
            // thread.
            return ApplicationClass.getDBInstance().getPrivateMessages();
        }

        @Override
        protected void onPostExecute(ArrayList<PrivateMessage> privateMessages) {
            super.onPostExecute(privateMessages);

            // If the fragment is hidden or detached when the load ends, the list and the views are
            // left as they were, including the spinner.
            if (isVisible() && isAdded()) {

                if (!isCancelled()) {
                    mProgressBarForPrivateMessaging.setVisibility(View.GONE);
                    // Clearing and refilling, here on the main thread, replaces the contents of the
                    // list the adapter already holds.
                    mPrivateMessages.clear();
                    mPrivateMessages.addAll(privateMessages);

                    // For example, an empty result from the database shows the no-messages layout
                    // and leaves the list empty.
                    if(mPrivateMessages.size()==0){
                        mNoMessagesLL.setVisibility(View.VISIBLE);
                    }else{
                        mNoMessagesLL.setVisibility(View.GONE);
                    }

                    mPrivateMessageRecyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from PrivateChatActivity shows the current
        // messages.
        refreshData();
    }
}
