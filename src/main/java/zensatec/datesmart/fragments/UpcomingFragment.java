/*
 * Lists upcoming topics from the server and lets the user propose a new topic through a dialog.
 * refreshData, called on each resume, shows the spinner and requests BASE_URL plus
 * "GetUpcoming.php". mUpcomingResponseListener handles that response and the one from
 * "SetUpcoming.php", so after either request a successful body is parsed as the upcoming-topics
 * list and replaces what is shown. The same listener is also handed to the adapter. The topic's
 * creator comes from the "userName" entry in the "sharedPreferenceName" preferences.
 */
package zensatec.datesmart.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import zensatec.datesmart.R;
import zensatec.datesmart.activity.ApplicationClass;
import zensatec.datesmart.adapters.UpcomingTopicRecyclerAdapter;
import zensatec.datesmart.components.UpcomingTopic;
import zensatec.datesmart.helpers.Constants;
import zensatec.datesmart.helpers.JSONHelper;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class UpcomingFragment extends Fragment implements JSONHelper.URLCreator {

    private RecyclerView mUpcomingRecyclerView;
    private ProgressBar mProgressBarForUpcoming;
    /**
     * Created in onCreateView and refilled in place by showJSON, never reassigned.
     */
    private ArrayList<UpcomingTopic> mUpcomingTopics;
    private UpcomingTopicRecyclerAdapter mUpcomingTopicRecyclerAdapter;
    private TextView mNewTopic;
    private RelativeLayout mNoUpcoming;
    /**
     * Set in onCreateView and read when a new topic is submitted, which can only happen after the
     * view exists.
     */
    private SharedPreferences sp;
    private final String TAG=UpcomingFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootview = inflater.inflate(R.layout.fragment_upcoming, null);

         /* fields */

        mUpcomingRecyclerView = (RecyclerView) rootview.findViewById(R.id.FUUpcomingRecyclerView);
        mNewTopic = (TextView) rootview.findViewById(R.id.FUNewTopic);
        mNewTopic.setOnClickListener(mNewTopicClickListener);
        mProgressBarForUpcoming = (ProgressBar) rootview.findViewById(R.id.FUProgressBarForSend);
        mNoUpcoming = (RelativeLayout) rootview.findViewById(R.id.FUNoUpcomingRL);

        mUpcomingTopics = new ArrayList<>();
        mUpcomingRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives the same response listener that handles this fragment's own
        // requests.
        mUpcomingTopicRecyclerAdapter = new UpcomingTopicRecyclerAdapter(mUpcomingTopics, mUpcomingResponseListener, getContext());
        mUpcomingRecyclerView.setAdapter(mUpcomingTopicRecyclerAdapter);

        sp = getActivity().getSharedPreferences("sharedPreferenceName", Context.MODE_PRIVATE);

        return rootview;
    }

    JSONHelper.RequestResponseListener mUpcomingResponseListener = new JSONHelper.RequestResponseListener() {
        @Override
        public void successResponseListener(String stringResponse) {
            // Both callbacks do nothing unless the fragment is attached, not being removed and
            // visible, because showJSON and the error branch touch views and resources.
            if(isAdded() && !isRemoving() && isVisible()){
                showJSON(stringResponse);
            }

        }

        @Override
        public void errorResponseListener(VolleyError error) {

            if(isAdded() && !isRemoving() && isVisible()){
                mProgressBarForUpcoming.setVisibility(View.GONE);
                mNoUpcoming.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), getResources().getString(R.string.check_network_settings), Toast.LENGTH_SHORT).show();
                Log.d(TAG,"error message = "+error.getMessage()+"\nerror cause = "+error.getCause());
            }
        }
    };

    View.OnClickListener mNewTopicClickListener=new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // A new dialog is built on each tap of the new-topic view.
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            LayoutInflater adbInflater = LayoutInflater.from(getActivity());
            View dialogLayout = adbInflater.inflate(R.layout.dialog_add_topic, null);
            adb.setView(dialogLayout);

            TextView submitButton=(TextView)dialogLayout.findViewById(R.id.DATSubmit);
            final EditText addTopicEditText=(EditText)dialogLayout.findViewById(R.id.DATTopicName);

            // show() creates and shows the dialog and returns it, which lets the submit handler
            // dismiss it.
            final AlertDialog dialog=adb.show();
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing is sent unless Constants.Utils.topicTextChecker accepts the entered
                    // text; otherwise the dialog stays open.
                    if(Constants.Utils.topicTextChecker(addTopicEditText.getText().toString(),getActivity())) {
                        try {

                            mProgressBarForUpcoming.setIndeterminate(true);
                            mProgressBarForUpcoming.setVisibility(View.VISIBLE);

                            // The topic name is UTF-8 URL-encoded, so "a b" is sent as "a+b"; time
                            // is the current epoch milliseconds, which contain only digits and
                            // encode unchanged; creator falls back to "random" when no user name
                            // is stored; countType is appended unencoded.
                            JSONHelper.sendRequest(createURLWithParamters(
                                    "SetUpcoming.php",
                                    "?topic_name=" + URLEncoder.encode(addTopicEditText.getText().toString(), "utf-8") +
                                            "&time=" + URLEncoder.encode(String.valueOf(Calendar.getInstance().getTimeInMillis()), "utf-8") +
                                            "&creator=" + URLEncoder.encode(sp.getString("userName", "random")) +
                                            "&countType=" + getString(R.string.upcount)),
                                    getActivity(),
                                    mUpcomingResponseListener,
                                    mProgressBarForUpcoming);

                            // The local like count is updated as soon as sendRequest returns,
                            // before and regardless of any server response.
                            ApplicationClass.getDBInstance().updateLikeForTopic(addTopicEditText.getText().toString(), 1);

                        // Reached only when every encode call succeeds; an
                        // UnsupportedEncodingException skips the request, the local update and the
                        // dismiss.
                        dialog.dismiss();

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }}
            });
        }
    };

    /**
     * Null parameters give just the path; otherwise they are appended directly, so they must bring
     * their own "?", as in "SetUpcoming.php" plus "?topic_name=..." giving BASE_URL +
     * "SetUpcoming.php?topic_name=...".
     */
    public String createURLWithParamters(String path, String parameters) {
        return createURL((parameters != null) ? (path + parameters) : path);
    }

    /**
     * Has no lifecycle check of its own; its caller in mUpcomingResponseListener checks first.
     */
    private void showJSON(String response) {

        JSONHelper jsonHelper = new JSONHelper(response);
        mUpcomingTopics.clear();
        mUpcomingTopics.addAll(jsonHelper.parseUpcomingJSON());
        mUpcomingTopicRecyclerAdapter.notifyDataSetChanged();
        mProgressBarForUpcoming.setVisibility(View.GONE);

        // For example, an empty parsed list shows the no-upcoming layout.
        if(mUpcomingTopics.size()==0){
            mNoUpcoming.setVisibility(View.VISIBLE);
        }else{
            mNoUpcoming.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list is refreshed each time the fragment comes back.
        refreshData();
    }

    @Override
    public String createURL(String path) {
        // The path is appended with no separator between it and BASE_URL.
        return getString(R.string.BASE_URL) + path;
    }

    public void refreshData() {
        // Runs only while attached, and shows the spinner before sending; the return value of
        // sendRequest is not used here.
        if(isAdded()) {
            mProgressBarForUpcoming.setIndeterminate(true);
            mProgressBarForUpcoming.setVisibility(View.VISIBLE);
            JSONHelper.sendRequest(createURL("GetUpcoming.php"), getActivity(), mUpcomingResponseListener, mProgressBarForUpcoming);
        }
    }
}
