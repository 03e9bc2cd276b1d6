package zensatec.datesmart.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import zensatec.datesmart.R;
import zensatec.datesmart.adapters.TabAdapter;
import zensatec.datesmart.helpers.Constants;
import zensatec.datesmart.services.DateSmartFirebaseInstanceIdService;
import zensatec.datesmart.services.DateSmartFirebaseMessagingService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Main entry point of application.
 * Responsible for setting up the TabViewPager.
 */
public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    private int TAB_COUNT = 3;
    private TabLayout                       mTabLayout;
    private ViewPager                       mViewPager;
    private TabAdapter                      mTabAdapter;
    private SharedPreferences               sp;
    private RefreshData                     mRefreshData;
    final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        checkPlayServices();

        startService(new Intent(this, DateSmartFirebaseInstanceIdService.class));
        startService(new Intent(this, DateSmartFirebaseMessagingService.class));
        sp = getSharedPreferences("sharedPreferenceName", Context.MODE_PRIVATE);
        if (!sp.getBoolean("gotUserProfile", false)){
            /**
             * If user has not goten any profile it is sent to the settings activity.
             * So that he/she can insert his/her information.
             */
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
        }
        int launchCount = sp.getInt("launchCount", 0);
        launchCount++;
        sp.edit().putInt("launchCount", launchCount).apply();

        /**
         * This line sets the ActionBar's elevation to 0.
         */
        getSupportActionBar().setElevation(0f);

        /**
         * This line maps the ViewPager with the corresponding layout
         * in this activity.
         */
        mViewPager = (ViewPager) findViewById(R.id.AMPager);
        /**
         * This line maps the TabLayout with the corresponding layout
         * in this activity.
         */
        mTabLayout = (TabLayout) findViewById(R.id.AMTabLayout);
        /**
         * This line creates tab with title for each tab
         */
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.upcoming));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.trending));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.people));
        /**
         * This line sets the tab gravity to spread them evenly
         */
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mTabAdapter = new TabAdapter(getSupportFragmentManager(), TAB_COUNT);
        mViewPager.setAdapter(mTabAdapter);
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.colorAccent));
        // use PageChangeListener to get updates when page is changed
        mViewPager.setOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        /**
         * If the app has been launched less than two times the third (people) tab will be opened.
         * Otherwise the second (trending) tab will be opened.
         */
        if (launchCount < 2){
            mViewPager.setCurrentItem(2);
        } else {
            mViewPager.setCurrentItem(1);
        }
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                /**
                 * When a new tab is selected the ViewPager will be updated to match the
                 * selected tab.
                 */
                mViewPager.setCurrentItem(tab.getPosition());
                mTabAdapter.refreshFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refreshFragments");
        mRefreshData = new RefreshData();
        registerReceiver(mRefreshData, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mRefreshData);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        /**
         * When a new tab is selected the ViewPager will be updated to match the
         * selected tab.
         */
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    private boolean checkPlayServices() {
        if (Constants.Utils.isNetworkAvailable(this)) {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                    GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode,
                            Constants.ActivityLaunchRequestCode.PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Log.i(TAG, "This device is not supported.");
                    Toast.makeText(this, "You need to enable Google Play Services", Toast.LENGTH_SHORT).show();
                    finish();
                }
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Overridden to check if Google Play Services is up to date.
     * If not the user will be displayed a messages asking him/her to update.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkPlayServices();
    }

    /** This method inflates the menu xml document into the MenuInflater.
     * This will create the menu in the activity class.*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** This method detects if the user presses items in the menu*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_settings:
                /**
                 * Starts the SettingsActivity and expects a result from the Activity.
                 */
                startActivityForResult(new Intent(this, SettingsActivity.class), Constants.RequestCodes.SETTINGS_ACTIVITY);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    class RefreshData extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing() && !isDestroyed()){
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
                mTabAdapter.refreshFragment(mViewPager.getCurrentItem());
            }
        }
    }

}
