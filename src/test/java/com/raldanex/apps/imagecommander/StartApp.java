/*
 * Starts the app under Robolectric the way a phone would, for the folder or image passed as
 * -Dpath, and prints main's listing. startApp clears statics with newProcess and builds a launcher
 * or VIEW intent for Splash. It answers Splash's storage prompt if one appears, takes the intent
 * Splash then started, and builds main from it. settle waits until the AsyncTask pool and the main
 * looper have both gone quiet. nextStarted and settle rely on that waiting, so background work
 * that starts an activity finishes first. newProcess is also used by CacheManagerTest's setup.
 */
package com.raldanex.apps.imagecommander;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, its host here, as a phone would: Splash on the folder or the
 * image given as -Dpath, then the main that Splash opens, and prints what main shows. It plays
 * the phone's and the user's part only; everything else comes from the app.
 * mvn -q test -Dtest=StartApp -Dpath=/some/folder
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The path is made absolute because it is stored as the last folder or turned into a file
		// URI.
		main activity = startApp(new File(System.getProperty("path")).getAbsoluteFile()).get();
		System.out.println("folder: " + main.currentPath);
		if (main.cachedImageArray != null) {
			for (ImageEntry entry : main.cachedImageArray) {
				System.out.println("  " + entry.name + (entry.isDirectory ? "  [folder]"
						: "  [image, thumb " + (entry.flags == 2 ? "made]" : "not made]")));
			}
		}
		// A visible pager means the start landed on a single image rather than a folder grid.
		if (activity.pager.getVisibility() == View.VISIBLE) {
			System.out.println("open in the pager: " + main.currentFileName);
		}
	}

	/**
	 * A launcher start for a folder (stored as the user's last folder), a VIEW start for an image.
	 * Returns main once its refresh and thumbnail tasks have finished.
	 */
	static ActivityController<main> startApp(File target) throws Exception {
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = new Intent(Intent.ACTION_MAIN);
		if (target.isDirectory()) {
			// commit writes synchronously, so the stored folder is in place before Splash reads
			// the preferences.
			app.getSharedPreferences("photoCommanderPrefs", Context.MODE_PRIVATE).edit()
					.putString("currentPath", target.getPath()).commit();
		}
		else {
			String name = target.getName();
			launch = new Intent(Intent.ACTION_VIEW);
			// The MIME subtype is whatever follows the last dot: "shot.JPG" gives "image/JPG". A
			// name without a dot gets the whole name, because lastIndexOf returns −1 and substring
			// starts at 0.
			launch.setDataAndType(Uri.fromFile(target), "image/" + name.substring(name.lastIndexOf('.') + 1));
			// Opened from another app by a user who allowed storage on an earlier start.
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// Both kinds of launch are aimed at Splash once the action and data are set.
		launch.setClass(app, Splash.class);
		Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();

		ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		if (request != null) {
			// The user allows storage at the prompt, which closes.
			shadowOf(splash).getNextStartedActivity();
			// The grant comes before the callback, so permission checks made inside it already
			// pass.
			shadowOf(app).grantPermissions(request.requestedPermissions);
			splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[] {PackageManager.PERMISSION_GRANTED});
		}
		Intent next = nextStarted(splash);
		assertEquals("Splash opens main", main.class.getName(), next.getComponent().getClassName());
		ActivityController<main> controller = Robolectric.buildActivity(main.class, next).setup();
		// The controller is returned only after main's refresh and thumbnail tasks, and anything
		// they post, have run.
		settle();
		return controller;
	}

	/**
	 * main's state as a new process has it, for the tests that start the app more than once in
	 * one JVM.
	 */
	static void newProcess() {
		CacheManager.close();
		// Statics outlive an activity. Without this reset, a second start in the same JVM would
		// begin with the first one's flags, array and preferences.
		main.initialized = false;
		main.preferences = null;
		main.cachedImageArray = null;
		main.threadActive = null;
		main.clickLocked = false;
		main.refreshPending = false;
		main.currentFileName = "";
		main.gridSpacing = 1;
		main.iconSize = 48;
		Prefs.showPrefs = false;
	}

	/**
	 * The activity that the given one started, once its background work has ended.
	 */
	static Intent nextStarted(Activity activity) throws Exception {
		// Settling first lets an activity that is started only after background work appear in the
		// shadow's record.
		settle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Runs the main looper until no AsyncTask is left running and nothing is queued, then lets
	 * the delayed messages due within a second run too.
	 */
	static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Three quiet checks in a row, 20 ms apart, are required, because a task that is ending
		// may post to the looper and that post may start another task. Any busy check resets the
		// count to zero.
		for (int quiet = 0; quiet < 3; ) {
			looper.idle();
			Thread.sleep(20);
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && looper.isIdle() ? quiet + 1 : 0;
		}
		// Advancing the clock by one second runs posts that were delayed within that window and
		// that idle() alone would leave queued.
		looper.idleFor(Duration.ofSeconds(1));
	}
}
