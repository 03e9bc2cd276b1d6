package zensatec.datesmart.activity;

import android.app.Application;
import android.content.Context;

import zensatec.datesmart.db.DBHelper;

/**
 * Class to dynamically create and pass the database instance for the entire app
 */
public class ApplicationClass extends Application
{
	private static DBHelper mDBHelper;
	private static Context mContext;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mContext = this;
		mDBHelper = DBHelper.getInstance(mContext);
	}

	/***
	 * Get instance of database
	 *
	 * @return DBHelper instance
	 */
	public static synchronized DBHelper getDBInstance()
	{
		if (mDBHelper != null)
		{
			return mDBHelper;
		}
		else
		{
			return DBHelper.getInstance(mContext);
		}
	}
}
