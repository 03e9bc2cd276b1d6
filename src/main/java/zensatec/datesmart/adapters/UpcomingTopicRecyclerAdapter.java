/*
 * Shows a list of upcoming topics, one row each with its title and its up and down counts, and
 * lets the user vote on each topic. A vote click first records the vote through the DBHelper
 * singleton. The value that call returns decides which GET requests JSONHelper sends to
 * SetUpcoming.php: one that withdraws the opposite vote with decrement=1, then one that adds the
 * new vote. Each response goes to the listener passed to the constructor. On every bind, the
 * stored vote decides which icon is tinted blue.
 */
package zensatec.datesmart.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import zensatec.datesmart.R;
import zensatec.datesmart.activity.ApplicationClass;
import zensatec.datesmart.components.UpcomingTopic;
import zensatec.datesmart.db.DBHelper;
import zensatec.datesmart.helpers.JSONHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class UpcomingTopicRecyclerAdapter extends RecyclerView.Adapter<UpcomingTopicRecyclerAdapter.TopicItemHolder> {

    /**
     * Held by reference, not copied, so getItemCount and binding read the caller's list directly,
     * and the caller must notify the adapter after changing it.
     */
    private ArrayList<UpcomingTopic> mUpcomingTopics;
    /**
     * Receives the response of every vote request; the adapter never reads those results itself.
     */
    private JSONHelper.RequestResponseListener mUpcomingResponseListener;
    private Context mContext;
    private DBHelper mDBHelper;

    public UpcomingTopicRecyclerAdapter(ArrayList<UpcomingTopic> upcomingTopics,
                                        JSONHelper.RequestResponseListener upcomingResponseListener,
                                        Context context) {
        this.mUpcomingTopics = upcomingTopics;
        mUpcomingResponseListener = upcomingResponseListener;
        mContext = context;
        // Both vote calls in this class key on the topic title, so two rows with the same title
        // share one stored vote.
        mDBHelper = ApplicationClass.getDBInstance();
    }

    @Override
    public TopicItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upcoming_list_item, null);
        return new TopicItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final TopicItemHolder holder, final int position)
    {
        // The counts shown come from the model; the click handlers below never change them
        // locally.
        final UpcomingTopic upcomingTopic = mUpcomingTopics.get(position);
        holder.mTitleTextView.setText(upcomingTopic.mTitle);

        holder.mUpcount.setText(String.valueOf(upcomingTopic.mUpcount));
        holder.mDowncount.setText(String.valueOf(upcomingTopic.mDowncount));

        holder.mUpCountIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // The database is updated before any request goes out. The code reads a return
                    // of 1 as an existing up vote and -1 as an existing down vote; anything else
                    // means no earlier vote.
                    int currentVote = mDBHelper.updateLikeForTopic(upcomingTopic.mTitle, 1);
                    // A repeated up vote only shows a toast and sends nothing. After a down vote,
                    // two requests go out: the withdrawal first, then the new up vote.
                    if (currentVote == 1)
                        Toast.makeText(mContext, "Already upvoted this topic!", Toast.LENGTH_SHORT).show();
                    else {
                        // Withdraw the previous down vote
                        if (currentVote == -1)
                            JSONHelper.sendRequest(
                                    createURL("SetUpcoming.php",
                                            "?topic_name=" + URLEncoder.encode(upcomingTopic.mTitle, "utf-8") + "&countType=" + URLEncoder.encode(mContext.getString(R.string.downcount), "utf-8")
                                                    + "&time=" + URLEncoder.encode(String.valueOf(Calendar.getInstance().getTimeInMillis()), "utf-8"))
                                            + "&decrement=" + URLEncoder.encode("1", "utf-8"), mContext, mUpcomingResponseListener, null);

                        // Send new vote
                        JSONHelper.sendRequest(
                                createURL("SetUpcoming.php",
                                        "?topic_name=" + URLEncoder.encode(upcomingTopic.mTitle, "utf-8") + "&countType=" + URLEncoder.encode(mContext.getString(R.string.upcount), "utf-8")
                                                + "&time=" + URLEncoder.encode(String.valueOf(Calendar.getInstance().getTimeInMillis()), "utf-8")),
                                mContext, mUpcomingResponseListener, null);
                    }
                }
                catch (UnsupportedEncodingException ex)
                {ex.printStackTrace();}
            }
        });
        // Stores the up count-type string on the icon view.
        holder.mUpCountIcon.setTag(mContext.getString(R.string.upcount));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the row runs the up-vote handler, so the same duplicate
                // check and requests apply.
                holder.mUpCountIcon.callOnClick();
            }
        });

        holder.mDownCountIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // Same update with -1; the return value is read the same way as in the up
                    // handler.
                    int currentVote = mDBHelper.updateLikeForTopic(upcomingTopic.mTitle, -1);
                    // Unlike the up handler, this withdrawal branch does not end the method. It
                    // falls through and also sends the down vote below.
                    if (currentVote == 1)
                    {
                        // Withdraw the previous up vote
                        JSONHelper.sendRequest(
                                createURL("SetUpcoming.php",
                                        "?topic_name=" + URLEncoder.encode(upcomingTopic.mTitle, "utf-8") + "&countType=" + URLEncoder.encode(mContext.getString(R.string.upcount), "utf-8")
                                                + "&time=" + URLEncoder.encode(String.valueOf(Calendar.getInstance().getTimeInMillis()), "utf-8")) + "&decrement=" + URLEncoder.encode("1", "utf-8"), mContext, mUpcomingResponseListener, null);
                    }
                    else if (currentVote == -1) {
                        Toast.makeText(mContext, "Already downvoted this topic!", Toast.LENGTH_SHORT).show();
                        // Returning here skips the new down-vote request, so a repeated down vote
                        // sends nothing.
                        return;
                    }

                    // Reached when the earlier vote was 1 or none. The time parameter is the
                    // current epoch time in milliseconds at the moment of the click.
                    JSONHelper.sendRequest(
                            createURL("SetUpcoming.php",
                                    "?topic_name=" + URLEncoder.encode(upcomingTopic.mTitle, "utf-8") + "&countType=" + URLEncoder.encode(mContext.getString(R.string.downcount), "utf-8")
                                            + "&time=" + URLEncoder.encode(String.valueOf(Calendar.getInstance().getTimeInMillis()), "utf-8")),
                            mContext, mUpcomingResponseListener, null);
                }
                catch (UnsupportedEncodingException ex)
                {ex.printStackTrace();}
            }
        });
        holder.mDownCountIcon.setTag(mContext.getString(R.string.downcount));

        // Read fresh on each bind, so the tint follows the latest stored vote even after a click.
        int vote = ApplicationClass.getDBInstance().getCurrentVote(upcomingTopic.mTitle);
        if (vote == 1) {
            // Every branch sets both icons explicitly because recycled holders still carry the
            // filter from the row they showed before.
            holder.mDownCountIcon.setColorFilter(null);
            // Multiplying by blue zeroes the red and green channels, and adding blue fills the
            // blue channel. Every pixel therefore becomes pure blue while its alpha is kept.
            holder.mUpCountIcon.setColorFilter(new LightingColorFilter(Color.BLUE, Color.BLUE));
        }
        else if (vote == -1) {
            holder.mUpCountIcon.setColorFilter(null);
            holder.mDownCountIcon.setColorFilter(new LightingColorFilter(Color.BLUE, Color.BLUE));
        }
        else {
            holder.mUpCountIcon.setColorFilter(null);
            holder.mDownCountIcon.setColorFilter(null);
        }
    }

    /**
     * Plain concatenation, so params must carry its own leading "?". Example: path
     * "SetUpcoming.php" with title "Movie night" gives BASE_URL +
     * "SetUpcoming.php?topic_name=Movie+night&...", because URLEncoder turns spaces into "+".
     * Appending "&decrement=1" outside this call gives the same string.
     */
    public String createURL(String path, String params)
    {
        return mContext.getString(R.string.BASE_URL) + path + params;
    }

    @Override
    public int getItemCount() {
        return mUpcomingTopics.size();
    }

    /**
     * Looks up the title, the two count views and the two vote icons once per inflated row, so
     * each bind reuses them.
     */
    public class TopicItemHolder extends RecyclerView.ViewHolder {
        private TextView mTitleTextView, mLastMessage, mUpcount, mDowncount;
        private ImageView mUpCountIcon, mDownCountIcon;

        public TopicItemHolder(View root) {
            super(root);
            mTitleTextView = (TextView) root.findViewById(R.id.ULITopicName);
            mUpcount = (TextView)root.findViewById(R.id.ULIUpcountTV);
            mDowncount = (TextView)root.findViewById(R.id.ULIDowncountTV);
            mUpCountIcon = (ImageView)root.findViewById(R.id.ULIUpcount);
            mDownCountIcon = (ImageView)root.findViewById(R.id.ULIDowncount);
        }
    }
}
