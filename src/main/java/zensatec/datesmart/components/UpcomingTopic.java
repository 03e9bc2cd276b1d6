package zensatec.datesmart.components;

/**
 * POJO for upcoming topics
 */
public class UpcomingTopic {

    public String mTitle;
    /**
     * Counts are long values; the adapter displays them with String.valueOf.
     */
    public long mUpcount, mDowncount;
    /**
     * Constructor
     * @param title Name of topic
     * @param upcount Number of votes up
     * @param downcount Number of votes down
     */
    public UpcomingTopic(String title, long upcount, long downcount)
    {
        this.mTitle = title;
        mUpcount = upcount;
        mDowncount = downcount;
    }

    /**
     * Lists the down count before the up count, e.g. "\n\n\n[UpcomingTopic name = x, Thumbs down =
     * 1, Thumbs up = 2]".
     */
    @Override
    public String toString()
    {
        super.toString();
        StringBuilder sb = new StringBuilder();
        sb.append("\n\n").append("\n[UpcomingTopic name = " + mTitle)
                .append(", Thumbs down = " + mDowncount)
                .append(", Thumbs up = " + mUpcount + "]");
        return sb.toString();
    }

}
