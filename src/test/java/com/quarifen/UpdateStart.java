/*
 * Plays the embedding app's part under Robolectric: it starts the service, idles the main looper
 * until the download finishes, the service stops itself or 60 seconds pass, and then prints the
 * latest toast, the apk path and size, and any installer intent.
 */
package com.quarifen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The start: plays the embedding app's part under Robolectric. It starts the real UpdateService
 * with the ver and url given as -Dupdate.ver and -Dupdate.url, and prints what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(app, UpdateService.class)
				.putExtra("ver", System.getProperty("update.ver", ""))
				.putExtra("url", System.getProperty("update.url", ""));
		UpdateService service = Robolectric.buildService(UpdateService.class, intent)
				.create().startCommand(0, 1).get();
		long end = System.currentTimeMillis() + 60_000;
		while (!service.m_bTaskFinished && !shadowOf(service).isStoppedBySelf()
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// The short sleep gives the download thread real time between looper steps.
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The file may not exist, for example after a refused or failed download, so its size
		// prints as 0.
		File file = new File(service.GetDownloadApkFileName());
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("file: " + file + " (" + (file.exists() ? file.length() : 0) + " bytes)");
		Intent installer = shadowOf(app).getNextStartedActivity();
		// Prints none when no activity was started.
		System.out.println("installer: " + (installer == null ? "none" : installer.getAction()
				+ " " + installer.getData() + " " + installer.getType()));
	}
}
