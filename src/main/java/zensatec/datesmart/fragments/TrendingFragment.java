/*
 * Shows trending topics fetched from the server and opens a chat room for the tapped topic.
 * Loading starts only from onResume, through refreshData, which sends a request for BASE_URL plus
 * "GetTrending.php" through JSONHelper.sendRequest with trendingResponseListener. On success the
 * response is parsed into the list the adapter was built with; on error the spinner is hidden and
 * the empty-state layout is shown. createURL is this fragment's JSONHelper.URLCreator
 * implementation.
 */
package zensatec.datesmart.fragments;

import android.content.Intent;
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
import android.widget.Toast;

import zensatec.datesmart.R;
import zensatec.datesmart.activity.ChatRoomActivity;
import zensatec.datesmart.adapters.TrendingTopicRecyclerAdapter;
import zensatec.datesmart.components.TrendingTopic;
import zensatec.datesmart.helpers.JSONHelper;

import com.android.volley.VolleyError;

import java.util.ArrayList;

public class TrendingFragment extends Fragment implements JSONHelper.URLCreator {

    private RecyclerView mTrendingRecyclerView;
    private ProgressBar mProgressBarForTrending;
    /**
     * Created in onCreateView and refilled in place by showJSON, never reassigned.
     */
    private ArrayList<TrendingTopic> mTrendingTopics;
    private TrendingTopicRecyclerAdapter mTrendingTopicRecyclerAdapter;
    private final String TAG=TrendingFragment.class.getSimpleName();
    private RelativeLayout mNoTrending;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootview = inflater.inflate(R.layout.fragment_trending, null);

         /* fields */

        mTrendingRecyclerView = (RecyclerView) rootview.findViewById(R.id.FTTrendingRecyclerView);
        mProgressBarForTrending = (ProgressBar) rootview.findViewById(R.id.FTProgressBarForSend);
        mNoTrending = (RelativeLayout) rootview.findViewById(R.id.FTNoTrendingRL);

        mTrendingTopics = new ArrayList<>();
        mTrendingRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // mTrendingTopicClickListener is a field initializer, so it exists before onCreateView
        // runs even though it is declared further down.
        mTrendingTopicRecyclerAdapter = new TrendingTopicRecyclerAdapter(mTrendingTopics, mTrendingTopicClickListener);
        mTrendingRecyclerView.setAdapter(mTrendingTopicRecyclerAdapter);

        return rootview;
    }

    private JSONHelper.RequestResponseListener trendingResponseListener = new JSONHelper.RequestResponseListener() {
        @Override
        public void successResponseListener(String stringResponse) {
            showJSON(stringResponse);
        }

        @Override
        public void errorResponseListener(VolleyError error) {

            // Acts only while the fragment is attached, not being removed and visible, because
            // getActivity() and getResources() need an attached fragment.
            if(isAdded() && !isRemoving() && isVisible()) {
                mProgressBarForTrending.setVisibility(View.GONE);
                mNoTrending.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), getResources().getString(R.string.check_network_settings), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Replaces the list contents with the parsed topics, tells the adapter, then sets the
     * empty-state layout and hides the spinner.
     */
    private void showJSON(String response) {

        JSONHelper jsonHelper = new JSONHelper(response);
        mTrendingTopics.clear();
        mTrendingTopics.addAll(jsonHelper.parseTrendingJSON());
        mTrendingTopicRecyclerAdapter.notifyDataSetChanged();

        // For example, a response that parses to no topics shows the no-trending layout.
        if(mTrendingTopics.size()==0){
            mNoTrending.setVisibility(View.VISIBLE);
        }else{
            mNoTrending.setVisibility(View.GONE);
        }

        mProgressBarForTrending.setVisibility(View.GONE);

    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public String createURL(String path) {
        // The path is appended with no separator, so "GetTrending.php" becomes BASE_URL followed
        // directly by that name.
        return getString(R.string.BASE_URL) + path;

    }

    View.OnClickListener mTrendingTopicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The topic name is read from the tapped view's tag and sent on as the "topicName"
            // extra.
            String topicName = (String) view.getTag();
            Intent chatRoom = new Intent(getActivity(), ChatRoomActivity.class);
            chatRoom.putExtra("topicName", topicName);
            getActivity().startActivity(chatRoom);
        }
    };

    public void refreshData() {
        if (isAdded()) {
         // The progress bar is also passed to sendRequest along with the response listener.
         int res= JSONHelper.sendRequest(createURL("GetTrending.php"), getActivity(), trendingResponseListener, mProgressBarForTrending);
            // -1 means the request could not be sent
            if(res==-1){
                mProgressBarForTrending.setVisibility(View.GONE);
            }else{
                // Any other return value means the request went out, so the spinner stays until a
                // callback hides it.
                mProgressBarForTrending.setIndeterminate(true);
                mProgressBarForTrending.setVisibility(View.VISIBLE);
            }
        }
    }
}
