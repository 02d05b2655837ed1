/*
 * Drives the real UpdateService under Robolectric against a loopback HTTP server that runs on its
 * own daemon thread. Each test sets Server fields (status, cutAt, hold, ignoreRange) to shape the
 * responses, starts the service with start(), and lets the main looper run through await() while
 * the download thread fetches from the server. It then checks the apk written to external storage,
 * the resume and version keys in shared preferences, the text of notification 1, toasts and the
 * installer intent. setUp clears UpdateService's static myThread and re-inits preferences so that
 * one test's download state does not carry into the next.
 */
package com.quarifen;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wzgame.gxmj.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

	/**
	 * Sent as the ver extra; it also forms the expected file name <package>_2.0.apk.
	 */
	static final String VER = "2.0";

	Application app;
	Server server;
	String url;
	File apk;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// myThread is static, so it outlives a test; tests that start a second service clear it
		// again between starts.
		ReflectionHelpers.setStaticField(UpdateService.class, "myThread", null);
		SharedPreferencesHelper.initContext(app);
		// Serves 200,000 bytes; the socket binds port 0, and the port the system picks is read
		// back to build the url.
		server = new Server(200_000);
		url = "http://127.0.0.1:" + server.ss.getLocalPort() + "/new.apk";
		apk = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "_" + VER + ".apk");
	}

	@After
	public void tearDown() throws IOException {
		// Closing the socket makes accept throw, which ends the server's loop.
		server.ss.close();
	}

	@Test
	public void downloadsTheUpdateAndOpensTheInstaller() throws Exception {
		UpdateService service = startHeldMidway();
		assertTrue(status(), status().matches("下载进度:\\d+%"));
		// Notification id 1 is the one notificationView() reads.
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(shadowOf(service).getLastForegroundNotification() != null);
		// Releases the server, which sends the rest of the body after the first 50,000 bytes.
		server.hold.countDown();
		await(() -> service.m_bTaskFinished);

		assertArrayEquals(server.body, Files.readAllBytes(apk.toPath()));
		assertEquals("应用下载完成", ShadowToast.getTextOfLatestToast());
		assertEquals("点击安装", status());
		assertInstaller();
		// The finished version and an install count of 1 are what reusesAFinishedDownload and
		// cleansUpAnEarlierDownload seed by hand.
		assertEquals(VER, SharedPreferencesHelper.getValue("suc_downloaded_ver"));
		assertEquals("1", SharedPreferencesHelper.getValue("suc_downloadver_installcount"));
	}

	@Test
	public void notificationTapInstallsOnlyAfterTheDownload() throws Exception {
		UpdateService service = startHeldMidway();
		tapSetup();
		// A tap while the download is still held must not start any activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		server.hold.countDown();
		await(() -> service.m_bTaskFinished);
		assertInstaller();
		// A second tap after the download finishes opens the installer again.
		tapSetup();
		assertInstaller();
	}

	@Test
	public void resumesABrokenDownloadFromTheSavedLength() throws Exception {
		// Leaves the first 120,000 bytes on disk and records this url with length 120000 of
		// 200000, so the service must ask for bytes=120000-200000; the end of the range is the
		// full length, not length - 1.
		saveResumeInfo(url, 120_000, server.body.length);
		UpdateService service = start(VER, url);
		await(() -> service.m_bTaskFinished);
		assertEquals(Arrays.asList("bytes=120000-200000"), server.ranges);
		assertArrayEquals(server.body, Files.readAllBytes(apk.toPath()));

		// a server that ignores Range answers 200 with the whole file
		ReflectionHelpers.setStaticField(UpdateService.class, "myThread", null);
		// The server still records the Range header but replies 200 with the whole body; the file
		// must equal the body, not the partial file with the whole body appended.
		server.ignoreRange = true;
		saveResumeInfo(url, 120_000, server.body.length);
		UpdateService again = start(VER, url);
		await(() -> again.m_bTaskFinished);
		assertArrayEquals(server.body, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void savedLengthForAnotherUrlOrSizeIsDroppedAndDownloadStartsOver() throws Exception {
		// First the saved url differs, then the saved full length differs by one; each time the
		// saved length is dropped, so both requests ask for bytes=0-200000.
		saveResumeInfo(url + "?old", 120_000, server.body.length);
		UpdateService service = start(VER, url);
		await(() -> service.m_bTaskFinished);
		ReflectionHelpers.setStaticField(UpdateService.class, "myThread", null);
		saveResumeInfo(url, 120_000, server.body.length + 1);
		UpdateService again = start(VER, url);
		await(() -> again.m_bTaskFinished);
		assertEquals(Arrays.asList("bytes=0-200000", "bytes=0-200000"), server.ranges);
		assertArrayEquals(server.body, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void savedLengthThatIsTheWholeFileFinishesWithoutDownloading() throws Exception {
		// The saved length already equals the full length, so no ranged request is made and the
		// installer opens at once.
		saveResumeInfo(url, server.body.length, server.body.length);
		UpdateService service = start(VER, url);
		await(() -> service.m_bTaskFinished);
		assertTrue(server.ranges.isEmpty());
		assertInstaller();
	}

	@Test
	public void reusesAFinishedDownload() throws Exception {
		// Seeds a complete apk recorded as the downloaded version with one install attempt; the
		// service must reuse it without any request and raise the count to 2.
		Files.write(apk.toPath(), server.body);
		SharedPreferencesHelper.putSrting("suc_downloaded_ver", VER);
		SharedPreferencesHelper.putSrting("suc_downloadver_installcount", "1");
		SharedPreferencesHelper.putSrting("download_fulllen", server.body.length + "");
		UpdateService service = start(VER, url);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.m_bTaskFinished);
		assertEquals(0, server.requests.get());
		assertInstaller();
		assertEquals("2", SharedPreferencesHelper.getValue("suc_downloadver_installcount"));
	}

	@Test
	public void cleansUpAnEarlierDownload() throws Exception {
		// running version, same version tried more than 3 times, any other version
		String[][] cases = { { "1.0", "2" }, { VER, "4" }, { "0.9", "1" } };
		for (String[] c : cases) {
			ReflectionHelpers.setStaticField(UpdateService.class, "myThread", null);
			File old = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "_" + c[0] + ".apk");
			Files.write(old.toPath(), server.body);
			SharedPreferencesHelper.putSrting("suc_downloaded_ver", c[0]);
			SharedPreferencesHelper.putSrting("suc_downloadver_installcount", c[1]);
			SharedPreferencesHelper.putSrting("download_fulllen", server.body.length + "");
			int before = server.requests.get();
			UpdateService service = start(VER, url);
			await(() -> service.m_bTaskFinished);
			// Every case forces a fresh download and resets the install count to 1.
			assertTrue(c[0], server.requests.get() > before);
			assertEquals(c[0], "1", SharedPreferencesHelper.getValue("suc_downloadver_installcount"));
			// For VER the fresh download rewrites the same file name, so only the other versions
			// can be checked for deletion.
			if (!c[0].equals(VER)) {
				assertFalse(c[0], old.exists());
			}
		}
	}

	@Test
	public void serverRefusalStopsTheService() throws Exception {
		// A 404 must stop the service with a toast, leaving no notification and no file.
		server.status = 404;
		UpdateService service = start(VER, url);
		await(() -> shadowOf(service).isStoppedBySelf());
		assertEquals("连接服务器错误", ShadowToast.getTextOfLatestToast());
		assertEquals(0, notifications().getActiveNotifications().length);
		assertFalse(apk.exists());

		// The second start is made without clearing myThread, so a refused download must still let
		// the service start again.
		server.status = 200;
		UpdateService again = start(VER, url);
		await(() -> again.m_bTaskFinished);
		assertArrayEquals(server.body, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void brokenDownloadShowsErrorAndResumesWhenNetworkReturns() throws Exception {
		// With no hold set, the server sends 80,000 bytes and then resets the connection.
		server.cutAt = 80_000;
		UpdateService service = start(VER, url);
		await(() -> "应用下载出错".equals(ShadowToast.getTextOfLatestToast()));
		// Waits for the failed download thread to end, so its final status and saved length are
		// settled before they are read.
		Thread first = ReflectionHelpers.getStaticField(UpdateService.class, "myThread");
		first.join(5000);
		assertEquals("下载进度", status());
		String saved = SharedPreferencesHelper.getValue("download_length");
		// The saved length is only checked to be positive, because the exact number of bytes that
		// arrived before the reset can vary.
		assertTrue(saved, Integer.parseInt(saved) > 0);

		// A connectivity broadcast must resume the download; ranges.get(1) is the second ranged
		// request and has to start at the saved length.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> service.m_bTaskFinished);
		assertEquals("bytes=" + saved + "-200000", server.ranges.get(1));
		assertArrayEquals(server.body, Files.readAllBytes(apk.toPath()));
		assertEquals("点击安装", status());
	}

	@Test
	public void installedUpdateDismissesAndUnregisters() throws Exception {
		UpdateService service = start(VER, url);
		await(() -> service.m_bTaskFinished);
		// A package-replaced broadcast for this app's own package must clear the notification,
		// show a toast and stop the service.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED,
				Uri.parse("package:" + app.getPackageName())));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, notifications().getActiveNotifications().length);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The service controller does not destroy the service on its own, so onDestroy is called
		// here before checking that neither receiver is still registered.
		service.onDestroy();
		for (Object r : shadowOf(app).getRegisteredReceivers()) {
			// Each registered entry wraps its receiver in a field named broadcastReceiver, which
			// is read by reflection.
			String name = ReflectionHelpers.getField(r, "broadcastReceiver").getClass().getSimpleName();
			assertFalse(name, name.equals("PkgInstallDoneReceiver") || name.equals("NetworkConnectChangedReceiver"));
		}
	}

	@Test
	public void emptyOrMissingUrlDoesNothing() {
		// Both an empty and a null url must cause no request, toast or notification.
		start(VER, "");
		start(VER, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, server.requests.get());
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(0, notifications().getActiveNotifications().length);
	}

	UpdateService start(String ver, String url) {
		Intent intent = new Intent(app, UpdateService.class).putExtra("ver", ver).putExtra("url", url);
		// Runs onCreate and then onStartCommand with flags 0 and startId 1, and returns the live
		// service.
		return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
	}

	/** Starts a download whose body the server holds halfway until server.hold is counted down. */
	UpdateService startHeldMidway() throws InterruptedException {
		server.hold = new CountDownLatch(1);
		// The first ranged request writes 50,000 bytes and then blocks on hold.
		server.cutAt = 50_000;
		UpdateService service = start(VER, url);
		// Progress text appears only after some bytes have arrived, so the service is known to be
		// mid-download.
		await(() -> status().startsWith("下载进度:"));
		return service;
	}

	void saveResumeInfo(String url, int length, int full) throws IOException {
		// Arrays.copyOf truncates the body to length, or copies all of it when length equals the
		// body size.
		Files.write(apk.toPath(), Arrays.copyOf(server.body, length));
		SharedPreferencesHelper.putSrting("version_urlPath", url);
		SharedPreferencesHelper.putSrting("download_length", length + "");
		SharedPreferencesHelper.putSrting("download_fulllen", full + "");
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 15 s of wall time, moving the main looper 200 ms forward between checks.
		long end = System.currentTimeMillis() + 15_000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		// A further second of looper time lets toasts and notification updates that were posted
		// after the condition became true run before the asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	View notificationView() {
		Notification n = shadowOf(notifications()).getNotification(1);
		// Inflates the notification's RemoteViews into a throwaway FrameLayout so its text views
		// can be read.
		return n == null ? null : n.contentView.apply(app, new FrameLayout(app));
	}

	String status() {
		View v = notificationView();
		// Returns an empty string when there is no notification, so status checks fail by value
		// rather than by NullPointerException.
		return v == null ? "" : ((TextView) v.findViewById(R.id.app_status)).getText().toString();
	}

	void tapSetup() {
		notificationView().findViewById(R.id.tv_setup).performClick();
		// Idling delivers whatever the click on tv_setup sent before the caller checks for a
		// started activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void assertInstaller() {
		// getNextStartedActivity consumes the intent, so each call needs a new start; a null here
		// fails with NullPointerException.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.fromFile(apk), i.getData());
		assertEquals("application/vnd.android.package-archive", i.getType());
	}

	/** The update server on loopback: answers Range with 206, and can hold or reset one ranged body at cutAt. */
	static class Server implements Runnable {
		final ServerSocket ss;
		final byte[] body;
		final List<String> ranges = new CopyOnWriteArrayList<>();
		final AtomicInteger requests = new AtomicInteger();
		/**
		 * These flags are volatile because the test thread writes them while the server thread
		 * reads them.
		 */
		volatile int status = 200;
		volatile int cutAt = -1;
		volatile CountDownLatch hold;
		volatile boolean ignoreRange;

		Server(int size) throws IOException {
			body = new byte[size];
			// A fixed seed gives the same body on every run.
			new Random(7).nextBytes(body);
			// Port 0 picks a free port, the backlog is 50, and only loopback can connect.
			ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread t = new Thread(this);
			t.setDaemon(true);
			t.start();
		}

		public void run() {
			// Any error on one connection is swallowed and the loop accepts the next one, until
			// the socket is closed.
			while (!ss.isClosed()) {
				try (Socket s = ss.accept()) {
					serve(s);
				} catch (Exception e) {
				}
			}
		}

		void serve(Socket s) throws Exception {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
			// The request line is read and discarded; only the headers matter.
			String line = in.readLine();
			String range = null;
			// Headers end at the first blank line.
			while ((line = in.readLine()) != null && !line.isEmpty()) {
				if (line.toLowerCase().startsWith("range:")) {
					range = line.substring(6).trim();
				}
			}
			// Every request is counted, including refused ones.
			requests.incrementAndGet();
			OutputStream out = s.getOutputStream();
			if (status != 200) {
				out.write(("HTTP/1.1 " + status + " Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
				return;
			}
			int from = 0;
			String head = "HTTP/1.1 200 OK\r\n";
			if (range != null) {
				ranges.add(range);
			}
			if (range != null && !ignoreRange) {
				// Takes only the start of the range, so bytes=120000-200000 gives 120000; the
				// server always sends through to the end of the body.
				from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
				// For example, from 120000 the header is bytes 120000-199999/200000.
				head = "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (body.length - 1) + "/" + body.length + "\r\n";
			}
			out.write((head + "Content-Length: " + (body.length - from) + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
			// Only ranged requests are cut, and a cut applies only when it lies beyond the start,
			// so a resume from 120000 with cutAt 80000 is sent whole.
			int cut = range == null ? -1 : cutAt;
			if (cut > from) {
				// The cut fires once; the next request gets the full remainder.
				cutAt = -1;
				out.write(body, from, cut - from);
				out.flush();
				if (hold == null) {
					Thread.sleep(300);
					// The 300 ms pause lets the partial bytes reach the client, and linger 0 makes
					// close reset the connection instead of ending the stream cleanly.
					s.setSoLinger(true, 0);
					return;
				}
				hold.await();
				// After the latch is released, the rest is sent from the cut point on the same
				// connection.
				from = cut;
			}
			out.write(body, from, body.length - from);
		}
	}
}
