/*
 * Static string store backed by one private preferences file named by mName. initContext must be
 * called first, because every method opens the file through mContext. Failures, including a
 * missing context, are swallowed and give false or an empty string.
 */
package com.quarifen;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {

	public final static int MODE_PRIVATE = Context.MODE_PRIVATE;
	private static Context mContext;
	private static String mName = "wzjhupdateversion";

	private static SharedPreferences mSharedPreferences;
	
	public static void initContext(Context ct)
	{
		mContext = ct;
	}
	
	/**
	 * commit writes synchronously and returns whether the write succeeded.
	 */
	public static boolean putSrting(String skey,String value)
	{
		try
		{
			mSharedPreferences = mContext.getSharedPreferences(mName, MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.putString(skey, value);
			return mEditor.commit();
		}catch(Exception ex){}
		return false;
	}
	
	/**
	 * Returns "" both for a missing key and on any exception, so callers cannot tell the two cases
	 * apart.
	 */
	public static String getValue(String skey)
	{
		
		try
		{
			mSharedPreferences = mContext.getSharedPreferences(mName, MODE_PRIVATE);
			String val = mSharedPreferences.getString(skey, ""); 
			return val;
		}catch(Exception ex){}
		return "";
	}
	
	
	public static boolean  removeString(String skey)
	{
		try
		{
			mSharedPreferences = mContext.getSharedPreferences(mName, MODE_PRIVATE);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.remove(skey);
			return mEditor.commit();
		}catch(Exception ex){}
		return false;
	}
}
