/*
 * Shows trending topics, one row each with the title and last message, with a background colour
 * chosen from the topic's votes. A tap puts the topic's title on the view as its tag and passes
 * the view to the listener supplied by the caller.
 */
package zensatec.datesmart.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import zensatec.datesmart.R;
import zensatec.datesmart.components.TrendingTopic;

import java.util.ArrayList;

/**
 * Binds the trending topics to the RecyclerView
 */
public class TrendingTopicRecyclerAdapter extends RecyclerView.Adapter<TrendingTopicRecyclerAdapter.TopicItemHolder>
{
	/**
	 * Holds a topic item
	 */
	public class TopicItemHolder extends RecyclerView.ViewHolder
	{
		private TextView mTitleTextView;
        private TextView mLastMessage;
		
		/**
		 * Finds the title and last-message views once per inflated row.
		 */
		public TopicItemHolder(View root)
		{
			super(root);
			
			mTitleTextView = (TextView)root.findViewById(R.id.TLITopicName);
            mLastMessage = (TextView) root.findViewById(R.id.TLILastMessage);
		}
	}
	
	/**
	 * The caller's list, read in place by every bind and count.
	 */
	private ArrayList<TrendingTopic> mTrendingTopics;
	private View.OnClickListener mTrendingTopicClickListener;
	
	/**
	 * Constructor
	 * @param trendingTopics
	 */
	public TrendingTopicRecyclerAdapter(ArrayList<TrendingTopic> trendingTopics, View.OnClickListener trendingTopicClickListener)
	{
		mTrendingTopics = trendingTopics;
		mTrendingTopicClickListener = trendingTopicClickListener;
	}

	@Override
	public TopicItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_list_item, null);
		return new TopicItemHolder(view);
	}

	@Override
	public void onBindViewHolder(TopicItemHolder holder, int position)
	{
		final TrendingTopic trendingTopic = mTrendingTopics.get(position);
		// The background is green only when upvotes strictly exceed downvotes; a tie such as 4 to
		// 4 gets the accent colour. Both branches set it, so a recycled row never keeps an old
		// colour.
		holder.mTitleTextView.setText(trendingTopic.mTitle);

        // If the topic has more upvotes, show it as green
        // As popular
        if(trendingTopic.mUpcount > trendingTopic.mDowncount)
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorLightGreen));
        else
            holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorAccent));

        // String.valueOf turns the last message into text for setText.
        holder.mLastMessage.setText(String.valueOf(trendingTopic.mLastMessage));

		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Pass the title as tag to the click listener
				view.setTag(trendingTopic.mTitle);
				// The receiver reads the title from the tag, so it is set just before this call.
				mTrendingTopicClickListener.onClick(view);
			}
		});
	}

	@Override
	public int getItemCount()
	{
		return mTrendingTopics.size();
	}
	
}
