package zensatec.datesmart.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import zensatec.datesmart.fragments.PrivateMessagesFragment;
import zensatec.datesmart.fragments.TrendingFragment;
import zensatec.datesmart.fragments.UpcomingFragment;

/**
 * Custom FragmentStatePagerAdapter to loads the three major screens using tabs
 */
public class TabAdapter extends FragmentStatePagerAdapter {

    int mTabCount;
    private UpcomingFragment mUpcomingFragment;
    private TrendingFragment mTrendingFragment;
    private PrivateMessagesFragment mPrivateMessagesFragment;

    /**
     * Constructer
     * @param fm: FragmentManager
     * @param NumberOfTabCount
     */
    public TabAdapter(FragmentManager fm, int NumberOfTabCount) {
        super(fm);
        this.mTabCount = NumberOfTabCount;
    }

    /**
     * Based on fragments position, the appropriate fragment will be returned
     * @param position
     * @return the fragment at the position
     */
    @Override
    public Fragment getItem(int position)
    {
        switch (position)
        {
            case 0:
                mUpcomingFragment = new UpcomingFragment();
                return mUpcomingFragment;
            case 1:
                mTrendingFragment = new TrendingFragment();
                return mTrendingFragment;
            case 2:
                mPrivateMessagesFragment = new PrivateMessagesFragment();
                return mPrivateMessagesFragment;
        }
        return null;
    }

    /**
     * Keeps the fragment that the pager shows at each position, whether getItem made it or the
     * FragmentManager restored it with the activity
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Object fragment = super.instantiateItem(container, position);
        if (fragment instanceof UpcomingFragment)
            mUpcomingFragment = (UpcomingFragment) fragment;
        else if (fragment instanceof TrendingFragment)
            mTrendingFragment = (TrendingFragment) fragment;
        else if (fragment instanceof PrivateMessagesFragment)
            mPrivateMessagesFragment = (PrivateMessagesFragment) fragment;
        return fragment;
    }

    /**
     * Refresh a fragment if the type matches
     * @param position: The tab position to refresh
     */
    public void refreshFragment(int position)
    {
        switch (position)
        {
            case 0:
                if (mUpcomingFragment != null)
                    mUpcomingFragment.refreshData();
                break;
            case 1:
                if (mTrendingFragment != null)
                    mTrendingFragment.refreshData();
                break;
            case 2:
                if (mPrivateMessagesFragment != null)
                    mPrivateMessagesFragment.refreshData();
                break;
        }
    }

    @Override
    public int getCount()
    {
        return mTabCount;
    }
}
