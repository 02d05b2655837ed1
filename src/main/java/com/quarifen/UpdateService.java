/*
 * Downloads an updated APK in a background service, resumes partial downloads from progress saved
 * in preferences, and then opens the system installer. onStartCommand reads the target version and
 * URL, cleans up records left by earlier downloads, and then does one of two things: it goes
 * straight to install if the file is already complete, or it starts a DownLoadApk thread. That
 * thread runs getFileFromServer, which sends a Range request, writes at the resume offset and
 * posts messages to the handler. MyhandleMessage runs on the main thread: it refreshes the
 * notification, records the finished version and launches the installer, or after an error waits
 * for a connectivity broadcast to start a new thread. The code shares downloadfile, progress,
 * m_bTaskFinished, the static myThread and the preference keys.
 */
package com.quarifen;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.wzgame.gxmj.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("HandlerLeak")
public class UpdateService extends Service {

	/**
	 * Set from the "url" extra in onStartCommand and read by the download thread.
	 */
	private String url;
	/**
	 * Content length from getConnectSize, or -10 when the server answered with a status other than
	 * 200; it is both the Range end and the divisor for the progress percentage.
	 */
	private int endPos;
	/**
	 * Message codes handled by MyhandleMessage.
	 */
	private final int DOWN = 1;
	private final int FLUSHNOTI = 2;
	private final int ERROR = 3;
	private final int CONNETERROR = 4;
	/**
	 * Stays null until NewCreateDownloadFile runs.
	 */
	private File downloadfile = null;

	/**
	 * Snapshot of the values saved in preferences; a numeric field that fails to parse keeps its
	 * default of 0.
	 */
	class UpdateDownloadInfo {
		public boolean bHasDownloadInfo = false;
		public String url = "";
		public long download_total_len = 0;
		public long download_length = 0;
		public String sucdownload_version = "";
		public int suc_down_version_installed_count = 0;
	}

	/**
	 * Returns "" if the package lookup fails.
	 */
	public String getVersionName() {
		String versionName = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo packInfo = pm.getPackageInfo(getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}

	/**
	 * Builds the file name the same way as NewCreateDownloadFile, so both must keep the same
	 * naming pattern.
	 */
	void DeletePrevDownloadVersionApk(String ver) {
		try {
			File pfile = new File(Environment.getExternalStorageDirectory(),
					getPackageName() + "_" + ver + ".apk");
			pfile.delete();
		} catch (Exception e) {
		}
	}

	/**
	 * Blank values later fail parseInt in ReadUpdateDownloadInfo, so they read back as 0.
	 */
	void ClearPrevUpdateDownloadInfo() {
		try {
			SharedPreferencesHelper.putSrting("suc_downloaded_ver", "");
			SharedPreferencesHelper.putSrting("suc_downloadver_installcount",
					"");
			SharedPreferencesHelper.putSrting("version_urlPath", "");
			SharedPreferencesHelper.putSrting("download_length", "");
			SharedPreferencesHelper.putSrting("download_fulllen", "");
		} catch (Exception e) {
		}
	}

	/**
	 * Without bmust, an existing reference is kept even if server_ver has changed; the name uses
	 * server_ver, so it must be set first.
	 */
	void NewCreateDownloadFile(boolean bmust) {
		try {
			if (downloadfile == null || bmust) {
				downloadfile = new File(
						Environment.getExternalStorageDirectory(),
						getPackageName() + "_" + server_ver + ".apk");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each number is parsed in its own try, so one bad value zeroes only that field; the result is
	 * null only if the outer reads throw.
	 */
	UpdateDownloadInfo ReadUpdateDownloadInfo() {
		UpdateDownloadInfo download_info = new UpdateDownloadInfo();
		try {
			String suc_downloadver = SharedPreferencesHelper
					.getValue("suc_downloaded_ver");
			download_info.sucdownload_version = suc_downloadver;
			try {
				String suc_downloadver_installcount = SharedPreferencesHelper
						.getValue("suc_downloadver_installcount");
				int installcount = Integer
						.parseInt(suc_downloadver_installcount);
				download_info.suc_down_version_installed_count = installcount;
			} catch (Exception e) {
			}
			String version_urlPath = SharedPreferencesHelper
					.getValue("version_urlPath");
			download_info.url = version_urlPath;

			try {
				String download_length = SharedPreferencesHelper
						.getValue("download_length");
				int iDownloadLength = Integer.parseInt(download_length);
				download_info.download_length = iDownloadLength;
			} catch (Exception e) {
			}
			try {
				String download_fulllen = SharedPreferencesHelper
						.getValue("download_fulllen");
				int iDownloadFullLen = Integer.parseInt(download_fulllen);
				download_info.download_total_len = iDownloadFullLen;
			} catch (Exception e) {
			}
			download_info.bHasDownloadInfo = true;
		} catch (Exception e) {
			download_info = null;
		}
		return download_info;
	}

	// 检测当前版本的apk文件是否已完整下载
	boolean CheckDownloadSuccessed(UpdateDownloadInfo update_downloadinfo) {
		// Requires downloadfile to be non-null. Example: a recorded version equal to the server
		// version, a total of 5000 and a file of 5000 bytes gives true.
		return update_downloadinfo != null
				&& update_downloadinfo.sucdownload_version
						.compareTo(server_ver) == 0
				&& update_downloadinfo.download_total_len > 0
				&& downloadfile.length() >= update_downloadinfo.download_total_len;
	}

	// 检测上一次下载更新包的情况
	void CheckPrevDownloadFileNeedDelete(String server_ver,
			UpdateDownloadInfo update_downloadinfo) {
		// There are three cases. If the recorded version equals the running version, the update
		// was installed, so the file and records are removed. If it equals the server version,
		// they are kept until the install count passes 3. Any other version is stale and removed.
		try {
			if (update_downloadinfo != null) {
				String sucdownload_version = update_downloadinfo.sucdownload_version;
				// An empty string means no finished download was recorded.
				if (sucdownload_version.compareTo("") != 0) {
					String curver = getVersionName();
					if (sucdownload_version.compareTo(curver) == 0) {// 如果正常安装
																		// 即当前apk中维护的sucdownload_version与当前运行版本相同
						DeletePrevDownloadVersionApk(sucdownload_version);
						ClearPrevUpdateDownloadInfo();
					} else if (sucdownload_version.compareTo(server_ver) == 0) {
						String suc_downloadver_installcount = SharedPreferencesHelper
								.getValue("suc_downloadver_installcount");
						// A blank count throws here; the outer catch then leaves the file in
						// place.
						if (Integer.parseInt(suc_downloadver_installcount) > 3) {
							DeletePrevDownloadVersionApk(sucdownload_version);
							ClearPrevUpdateDownloadInfo();
						}
					} else {

						if (sucdownload_version.compareTo("") != 0) {
							// 安装异常 删除旧版本
							DeletePrevDownloadVersionApk(sucdownload_version);
							ClearPrevUpdateDownloadInfo();
						}
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Static, so it outlives a single service instance in the process; it is checked to avoid
	 * running two downloads at once.
	 */
	DownLoadApk loadThread;
	private PkgInstallDoneReceiver receiverIns;
	private NetworkConnectChangedReceiver receiverNet;
	private static Thread myThread = null;
	private String appName = "";
	String server_ver = "";
	/**
	 * Percentage from 0 to 100, written by the download thread and read by the handler.
	 */
	private int progress = 0;
	NotificationHelp notificationHelp;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Returns "" while downloadfile is null.
	 */
	public String GetDownloadApkFileName() {
		String fileName = "";
		try {
			fileName = downloadfile.getPath();
		} catch (Exception e) {

		}
		return fileName;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// The preference helper needs its context before any read; the network receiver lets a
			// download restart when connectivity returns.
			SharedPreferencesHelper.initContext(getApplicationContext());
			registerNetworkBroadcast();
		} catch (Exception e) {

		}
	}

	/**
	 * Stops FLUSHNOTI from rescheduling itself and stops network broadcasts from restarting the
	 * download.
	 */
	boolean m_bTaskFinished = false;

	/* 更新UI */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				MyhandleMessage(msg);
			} catch (Exception e) {
			}
		}
	};

	void MyhandleMessage(Message msg) {
		switch (msg.what) {
		case DOWN:
			// Stops the periodic refresh before showing the final state.
			handler.removeMessages(FLUSHNOTI);
			m_bTaskFinished = true;
			Toast.makeText(this, appName + "下载完成", Toast.LENGTH_SHORT).show();
			notificationHelp.setNotify(appName + "下载完成", "点击安装", appName
					+ "下载完成", 100);

			// Records the finished version and increments the install count that
			// CheckPrevDownloadFileNeedDelete checks; the first completion stores "1".
			try {
				SharedPreferencesHelper.putSrting("suc_downloaded_ver",
						server_ver);
				int precount = 0;
				try {
					String sprevcount = SharedPreferencesHelper
							.getValue("suc_downloadver_installcount");
					precount = Integer.parseInt(sprevcount);
				} catch (Exception e1) {

				}
				precount++;
				SharedPreferencesHelper.putSrting(
						"suc_downloadver_installcount", precount + "");
			} catch (Exception exception) {
			}

			notificationHelp.setIntent(downloadfile);
			// The package-replaced receiver is registered before the installer starts so it can
			// catch the result.
			if (downloadfile.length() > 0) {
				registerInstallBroadcast();
				installApk(downloadfile);
			}
			break;

		case FLUSHNOTI:
			notificationHelp.setNotify(appName + "下载中", "下载进度:" + progress
					+ "%", appName + "下载中", progress);
			// Reschedules itself every 200 ms until the task is finished.
			if (!m_bTaskFinished)
				handler.sendEmptyMessageDelayed(FLUSHNOTI, 200);
			break;
		case ERROR:
			handler.removeMessages(FLUSHNOTI);
			Toast.makeText(this,
					getString(R.string.app_name) + "下载出错", Toast.LENGTH_SHORT)
					.show();
			notificationHelp.setNotify("下载出错", "下载进度", appName + "下载出错", progress);
			// Interrupts the dead or dying thread; the static reference stays non-null, which
			// NetworkConnectChangedReceiver needs before it will restart the download.
			if (myThread != null) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				myThread.interrupt();
			}
			registerNetworkBroadcast();
			break;

		// Posted when the size probe gets a status other than 200; the service stops.
		case CONNETERROR:
			Toast.makeText(this, "连接服务器错误", Toast.LENGTH_SHORT).show();
			if (notificationHelp != null) {
				notificationHelp.dismissNotify();
			}

			this.stopSelf();
			break;
		default:
			break;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// server_ver must be set before NewCreateDownloadFile, because the file name contains
			// it.
			this.server_ver = intent.getStringExtra("ver");
			appName = getString(R.string.app_name);
			this.url = intent.getStringExtra("url");
			if (url != null && url.compareTo("") != 0) {

				UpdateDownloadInfo update_downloadinfo = ReadUpdateDownloadInfo();
				CheckPrevDownloadFileNeedDelete(this.server_ver,
						update_downloadinfo);
				NewCreateDownloadFile(false);
				// 初始化
				initNotify();
				// A complete file skips the network; with m_bTaskFinished already true, FLUSHNOTI
				// shows 100% once and DOWN installs.
				boolean bCheckHasDownloadSuc = CheckDownloadSuccessed(update_downloadinfo);
				if (bCheckHasDownloadSuc) {
					progress = 100;
					m_bTaskFinished = true;
					handler.sendEmptyMessage(FLUSHNOTI);
					handler.sendEmptyMessage(DOWN);
				} else {
					// If a thread is still running, only the progress display resumes, and DOWN is
					// posted again if that thread already reached 100%.
					if (myThread == null || !myThread.isAlive()) {
						// 定义线程下载
						loadThread = new DownLoadApk();
						myThread = new Thread(loadThread);
						myThread.start();
					} else {
						handler.sendEmptyMessage(FLUSHNOTI);
						if (progress == 100) {
							handler.sendEmptyMessage(DOWN);
						}
					}
					notificationHelp.setNotify(appName + "下载中", "下载进度:" + progress
							+ "%", appName + "下载中", progress);
					startForeground(notificationHelp.notifyId, notificationHelp.mNotification);
				}
			}
		} catch (Exception e) {
		}
		// With START_STICKY the system may restart the service with a null intent; the catch then
		// skips all work.
		return Service.START_STICKY;
	}

	/**
	 * A length of 0 or less, such as when the server sends no length, makes getFileFromServer
	 * return before requesting any data.
	 */
	private int getConnectSize(String urlPath) throws Exception {
		URL url = new URL(urlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		if (conn.getResponseCode() != 200) {
			conn.disconnect();
			return -10;
		}
		int filesize = conn.getContentLength();
		conn.disconnect();
		return filesize;
	}

	// 从服务器端获取文件
	private void getFileFromServer(String urlPath) throws Exception {
		// If storage is not mounted, the method returns without posting any message.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) { // 判断sdcard是否已挂载
			try {
				endPos = getConnectSize(urlPath);
			} catch (Exception e) {
				e.printStackTrace();
				// Rethrown so DownLoadApk posts ERROR.
				throw e;
			}
			if (endPos == -10) {
				handler.sendEmptyMessage(CONNETERROR);
				return;
			}
			long startPos = 0;
			UpdateDownloadInfo update_downloadinfo = ReadUpdateDownloadInfo();
			if (update_downloadinfo != null) {
				long idownloadlen = update_downloadinfo.download_length;
				// Example: saved length 3000, file 3200 bytes, same URL and same total 10000, so
				// the download resumes at 3000 and overwrites the extra 200 bytes.
				if (idownloadlen <= downloadfile.length()
						&& update_downloadinfo.url.compareTo(urlPath) == 0
						&& endPos == update_downloadinfo.download_total_len
						&& idownloadlen > 0)// 判断文件是否已经部分下载了
				{
					startPos = idownloadlen;
				} else {
					ClearPrevUpdateDownloadInfo();
				}
			}
			if (endPos == 0) {
				ClearPrevUpdateDownloadInfo();
			} else if (startPos == endPos) {
				handler.sendEmptyMessage(DOWN);
				return;
			} else if (startPos > endPos) {
				downloadfile.delete();
				startPos = 0;
				NewCreateDownloadFile(true);
			}
			if (startPos == 0) {

				ClearPrevUpdateDownloadInfo();
			}
			if (endPos <= 0) {
				return;
			}

			URL url = new URL(urlPath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			// Example: "bytes=3000-10000".
			conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
			// 请求部分数据
			int istatuscode = conn.getResponseCode();
			// Any status outside 200 to 300 ends the thread without posting a message.
			if (istatuscode < 200 || istatuscode > 300) {
				return;
			}
			// A 206 response keeps the resume offset.
			if (istatuscode == 200) {// 服务器不支持断点续传，从头写入
				startPos = 0;
			}

			// Mode "rwd" writes content synchronously to storage on each write.
			RandomAccessFile randomAccessFile = new RandomAccessFile(
					downloadfile, "rwd");
			randomAccessFile.seek(startPos);
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			int len = 0;
			byte[] buffer = new byte[1024 * 4];
			handler.sendEmptyMessage(FLUSHNOTI);
			// The URL and total are saved before the loop, so the resume check in a later run can
			// match them.
			SharedPreferencesHelper.putSrting("version_urlPath", urlPath);
			SharedPreferencesHelper.putSrting("download_length", startPos + "");
			SharedPreferencesHelper.putSrting("download_fulllen", endPos + "");
			// startPos is a long, so multiplying by 100 cannot overflow. Example: 2500 of 10000
			// gives 25. Saving only when the percent changes limits writes to about 100.
			int iprevprogress = (int) (startPos * 100 / endPos);
			while ((len = bis.read(buffer)) != -1) {
				startPos += len;
				randomAccessFile.write(buffer, 0, len);
				progress = (int) (startPos * 100 / endPos);
				if (progress != iprevprogress) {
					SharedPreferencesHelper.putSrting("download_length",
							startPos + "");
					iprevprogress = progress;

				}

			}

			// Saves the final length so CheckDownloadSuccessed and the resume check see the whole
			// file.
			if (startPos >= endPos) {
				SharedPreferencesHelper.putSrting("download_length",
						startPos + "");
			}

			randomAccessFile.close();
			bis.close();
			is.close();
			handler.removeMessages(FLUSHNOTI);
			handler.sendEmptyMessage(DOWN);
		}
	}

	// 安装apk
	private void installApk(File file) {

		try {
			// ACTION_VIEW with the APK MIME type opens the system package installer;
			// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service context.
			Intent intent = new Intent();
			// 执行动作
			intent.setAction(Intent.ACTION_VIEW);
			// 执行的数据类型
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			// 在新任务中启动
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {

		}
	}

	// 初始化通知栏
	private void initNotify() {
		try {

			// Removes the receiver from an earlier call; on the first call notificationHelp is
			// null and the exception is swallowed.
			try {
				unregisterReceiver(notificationHelp.ner);
			} catch (Exception e) {
			}
			notificationHelp = new NotificationHelp(this);
			notificationHelp.initNotify(getPackageName(),
					GetDownloadApkFileName());
			notificationHelp.showProgressNotify(0);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Any exception from the download reaches this catch, which posts ERROR.
	 */
	public class DownLoadApk implements Runnable {
		@Override
		public void run() {
			// 下载
			try {
				getFileFromServer(url);
			} catch (Exception e) {
				e.printStackTrace();
				handler.removeMessages(FLUSHNOTI);
				handler.sendEmptyMessage(ERROR);
			}
		}
	}

	/**
	 * Unregisters the previous receiver first so only one network receiver stays registered.
	 */
	private void registerNetworkBroadcast() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			if (receiverNet != null) {
				unregisterReceiver(receiverNet);
			}
			receiverNet = new NetworkConnectChangedReceiver();
			registerReceiver(receiverNet, filter);
		} catch (Exception e) {

		}
	}

	private void registerInstallBroadcast() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			// Package broadcasts carry package: URIs, so the filter needs this scheme to match
			// them.
			filter.addDataScheme("package");
			if (receiverIns != null) {
				unregisterReceiver(receiverIns);
			}
			receiverIns = new PkgInstallDoneReceiver();
			registerReceiver(receiverIns, filter);
		} catch (Exception e) {

		}
	}

	/**
	 * Restarts only a thread that was started before, has ended, and has not finished its task;
	 * the new run resumes from the saved offset.
	 */
	public class NetworkConnectChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (isNetworkConnected(context)) {
					if (myThread != null && !myThread.isAlive()
							&& !m_bTaskFinished) {
						myThread = new Thread(new DownLoadApk());
						myThread.start();
					}
				}
			} catch (Exception e) {
			}

		}
	}

	public class PkgInstallDoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
					String packageName = intent.getData()
							.getSchemeSpecificPart();
					// Reacts only when this app's own package was replaced.
					if (packageName.equals(getPackageName())) {
						notificationHelp.dismissNotify();
						if (downloadfile != null && downloadfile.exists()) {
							downloadfile.delete();
						}
						Toast.makeText(context, "更新成功", Toast.LENGTH_LONG).show();
						stopSelf();
					}
				}
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Returns false for a null context, a missing service or no active network.
	 */
	public boolean isNetworkConnected(Context context) {
		if (context != null) {
			try {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mNetworkInfo = mConnectivityManager
						.getActiveNetworkInfo();
				if (mNetworkInfo != null) {
					return mNetworkInfo.isAvailable();
				}
			} catch (Exception e) {

			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		try {
			if (receiverIns != null) {
				unregisterReceiver(receiverIns);
			}
			if (receiverNet != null) {
				unregisterReceiver(receiverNet);
			}
			if (notificationHelp != null) {
				unregisterReceiver(notificationHelp.ner);
			}
		} catch (Exception ee) {

		}
		super.onDestroy();
	}

}
