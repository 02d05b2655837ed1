/*
 * Starts the system package installer when a broadcast's notificationStatus extra equals the
 * download-success status, pointing it at the path in the file extra as a file URI with the apk
 * MIME type; without the extra the status falls back to the pending-success value.
 */
package com.quarifen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class NotificationEventReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			int status = intent.getIntExtra("notificationStatus",
					NotificationHelp.FOREGROUND_SERVICE_PENDING_SUCCESS);
			if (status == NotificationHelp.FOREGROUND_SERVICE_DOWNLOAD_SUCCESS) {
				// 安装apk
				Intent install = new Intent();
				install.setAction(Intent.ACTION_VIEW);
				install.setDataAndType(
						Uri.fromFile(new File(intent.getStringExtra("file"))),
						"application/vnd.android.package-archive");
				// The receiver's context is not an activity, so the new-task flag is needed to
				// start the installer from here.
				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(install);
			}
		} catch (Exception e) {
		}
	}
}
