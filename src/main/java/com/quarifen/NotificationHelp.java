/*
 * Shows and updates a single download notification built from a custom layout, and makes its
 * tv_setup view send a broadcast when tapped. initNotify must run first: it gets the notification
 * manager, records the package and file names and registers a receiver for the broadcast action.
 * setNotify then builds the notification and keeps it in mNotification. showProgressNotify and
 * setIntent reuse that stored notification, switch between the progress views and the status text,
 * and post it again under notifyId, while dismissNotify removes it. Every click intent carries the
 * package, file, notification id and a status code that tells the receiver which stage was tapped.
 */
package com.quarifen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.RemoteViews;

import com.wzgame.gxmj.R;

import java.io.File;

public class NotificationHelp {

	/**
	 * All three PendingIntents share this request code and the same action, so they refer to one
	 * pending broadcast. Each call therefore changes that broadcast's extras instead of adding
	 * another one.
	 */
	public static int FOREGROUND_SERVICE_PENDINDINTENT_REQUEST_CODE = 32768;
	/**
	 * These values are sent as the notificationStatus extra: 0 comes from setNotify, 1 from
	 * setIntent and 3 from showProgressNotify.
	 */
	public static int     FOREGROUND_SERVICE_PENDING_SUCCESS = 0;
	public static int 	  FOREGROUND_SERVICE_DOWNLOAD_SUCCESS = 1;
	public static int	  FOREGROUND_SERVICE_INSTALL_SUCCESS = 2;
	public static int	  FOREGROUND_SERVICE_DOWNLOADING_SUCCESS = 3;
	
	/**
	 * The same action is used for the receiver's filter in initNotify and for every click intent,
	 * so taps on tv_setup reach that receiver.
	 */
	public String FOREGROUND_SERVICE_PACKAGE = "wzjh.widge.notificationEventReciver";
	private Context ctx;
	/**
	 * Every notify and cancel call uses this id, so each update replaces the one notification
	 * rather than stacking a new one.
	 */
	int notifyId = 1;
    
	public NotificationManager mNotificationManager;
    
    /**
     * Only setNotify assigns this, and it is null until then. Before that, showProgressNotify and
     * setIntent throw inside their try blocks and show nothing.
     */
    Notification mNotification = null;
    RemoteViews mRemoteViews;
  
    String m_packagename = "";
    String m_apkFullname = "";
    NotificationEventReciver ner;
    	public NotificationHelp(Context context)
    	{
    		this.ctx = context;
    	}
    	/**
    	 * Call this before the other methods. It stores the package and file names that every
    	 * later intent carries, and it registers the receiver on ctx. The receiver is kept in ner,
    	 * and its owner unregisters it.
    	 */
    	public void initNotify(String packagename,String apkFullname)
    	{
    		try
    		{
    			mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    			m_packagename = packagename;
    			m_apkFullname = apkFullname;
    		    ner = new NotificationEventReciver();
    			IntentFilter ifr = new IntentFilter();
    			ifr.addAction(FOREGROUND_SERVICE_PACKAGE);
    			ctx.registerReceiver(ner, ifr);
    		}catch(Exception e)
    		{
    			
    		}
    	}
    
    /**
     * Puts the layout into progress mode, with the bar and percent visible and the status text
     * hidden. For mProgress 42 the bar is drawn at 42 of a maximum of 100 and the text reads
     * "42%"; the value is not clamped.
     */
    public void showProgressNotify( int mProgress)
	{
	    	try
			{
			    mNotification.contentView.setViewVisibility(R.id.progressbar_updown, View.VISIBLE);
			    mNotification.contentView.setViewVisibility(R.id.app_percent, View.VISIBLE);
			    mNotification.contentView.setViewVisibility(R.id.app_status, View.GONE);
		    	mNotification.contentView.setProgressBar(R.id.progressbar_updown, 100, mProgress, false);
        	    mNotification.contentView.setTextViewText(R.id.app_percent, mProgress + "%" );
        	    Intent act = new Intent(FOREGROUND_SERVICE_PACKAGE);
        	    act.putExtra("package", m_packagename);
        	   	act.putExtra("file", m_apkFullname);
        	   	act.putExtra("notificationId", notifyId); 
        	   	act.putExtra("notificationStatus",FOREGROUND_SERVICE_DOWNLOADING_SUCCESS);
    	        // FLAG_UPDATE_CURRENT keeps the existing pending broadcast and overwrites its
    	        // extras, so the status becomes 3 without creating a second broadcast.
    	        PendingIntent boradcastIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(),FOREGROUND_SERVICE_PENDINDINTENT_REQUEST_CODE, act, PendingIntent.FLAG_UPDATE_CURRENT);
    	        mNotification.contentView.setOnClickPendingIntent(R.id.tv_setup,boradcastIntent);
    	        // Changes to contentView only reach the screen once the notification is posted
    	        // again under the same id.
    	        mNotificationManager.notify(notifyId, mNotification);
			}
			catch (Exception ex)
			{
			}
    	}
    	/**
    	 * Builds a fresh notification from the ticker, the status text and a fixed title, posts
    	 * it, and only then stores it in mNotification. If anything throws before that, the
    	 * previous notification object stays. The name and progress arguments are not read.
    	 */
    	public void setNotify(String name,String status,String ticker,int progress)
		{
    		try
			{
		    	Notification notification = new Notification(R.drawable.icon, ticker, System.currentTimeMillis());
		        RemoteViews mRemoteViews = new RemoteViews(ctx.getPackageName(), R.layout.common_notification);
		        mRemoteViews.setTextViewText(R.id.app_name, "风云三张牌");
		        mRemoteViews.setTextViewText(R.id.app_status, status);
		        mRemoteViews.setImageViewResource(R.id.app_icon, R.drawable.icon);
		        notification.contentView = mRemoteViews;
		        Intent act = new Intent(FOREGROUND_SERVICE_PACKAGE);
		        act.putExtra("package", m_packagename);
		       	act.putExtra("file", m_apkFullname);
		       	act.putExtra("notificationId", notifyId); 
		       	act.putExtra("notificationStatus",FOREGROUND_SERVICE_PENDING_SUCCESS);
		        // FLAG_CANCEL_CURRENT discards any earlier pending broadcast with this request
		        // code, so taps on an older notification no longer deliver its old extras.
		        PendingIntent boradcastIntent = PendingIntent.getBroadcast(ctx,FOREGROUND_SERVICE_PENDINDINTENT_REQUEST_CODE,act, PendingIntent.FLAG_CANCEL_CURRENT);
		        mRemoteViews.setOnClickPendingIntent(R.id.tv_setup,boradcastIntent);  
		        mNotificationManager.notify(notifyId, notification);
		        mNotification = notification;
			}
			catch (Exception ex)
			{
			}
		}
    /**
     * Removes the notification posted under notifyId. mNotification is kept, so a later
     * showProgressNotify or setIntent call posts it again.
     */
    public void dismissNotify()
    {
    	try
		{
    	      mNotificationManager.cancel(notifyId);
		}catch (Exception ex){}
    }
    
    /**
     * Switches the stored layout from progress back to the status text and points the tap at a
     * broadcast with status 1. The file argument is not read; the intent carries the m_apkFullname
     * given to initNotify.
     */
    public void setIntent(File file)
	{
    	try
		{
	        mNotification.contentView.setViewVisibility(R.id.progressbar_updown, View.GONE);
	        mNotification.contentView.setViewVisibility(R.id.app_percent, View.GONE);
	        mNotification.contentView.setViewVisibility(R.id.app_status, View.VISIBLE);
	        Intent act = new Intent(FOREGROUND_SERVICE_PACKAGE);
	        act.putExtra("package", m_packagename);
	       	act.putExtra("file", m_apkFullname);
	       	act.putExtra("notificationId", notifyId); 
	       	act.putExtra("notificationStatus", FOREGROUND_SERVICE_DOWNLOAD_SUCCESS);
	        PendingIntent boradcastIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(),FOREGROUND_SERVICE_PENDINDINTENT_REQUEST_CODE, act, PendingIntent.FLAG_UPDATE_CURRENT); 
	        mNotification.contentView.setOnClickPendingIntent(R.id.tv_setup, boradcastIntent);
	        mNotificationManager.notify(notifyId, mNotification);
		}catch (Exception ex){}
	}
    
}
