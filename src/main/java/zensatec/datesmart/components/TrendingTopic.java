package zensatec.datesmart.components;

/**
 * POJO for trending topics
 */
public class TrendingTopic {

    public String mTitle;
    public String mLastMessage;
    /**
     * These counts are int, while UpcomingTopic uses long.
     */
    public int mUpcount, mDowncount;
    /**
     * Constructor
     * @param title Name of topic
     * @param lastMessage Last sent/received message regarding this topic
     * @param upcount Number of votes up
     * @param downcount Number of votes down
     */
    public TrendingTopic(String title, String lastMessage, int upcount, int downcount)
    {
        this.mTitle = title;
        this.mLastMessage = lastMessage;
        mUpcount = upcount;
        mDowncount = downcount;
    }

    /**
     * Output starts with three line breaks, e.g. "\n\n\n[UpcomingTopic name = x, Last message = y,
     * Upcount = 2, downcount = 1]".
     */
    @Override
    public String toString()
    {
        super.toString();
        StringBuilder sb = new StringBuilder();
        sb.append("\n\n").append("\n[UpcomingTopic name = " + mTitle)
                .append(", Last message = " + mLastMessage)
                .append(", Upcount = " + mUpcount)
                .append(", downcount = " + mDowncount + "]");
        return sb.toString();
    }

}
