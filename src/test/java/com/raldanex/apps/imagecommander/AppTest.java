/*
 * Drives the whole app under Robolectric, starting it through Splash the way a user does, then
 * main, then Prefs from main's menu. StartApp.startApp opens a folder or file in a temporary
 * photos fixture, and StartApp.settle runs the pending work before the results are read. main
 * keeps its state in static fields, so tests read main.cachedImageArray, main.currentPath and the
 * cache database directly. The helpers click Prefs rows, pick options in dialogs, press buttons
 * and long-press grid cells. Tests call StartApp.newProcess when they need a start with no setup
 * done yet.
 */
package com.raldanex.apps.imagecommander;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the screens, each started the way the app starts it: Splash, then main, then Prefs
 * from main's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Three images, a hidden one, a text file and two folders, one holding an image. */
	File photos() throws IOException {
		// Each entry checks one rule: DCIM gets its own icon, Sub is a folder to open and count,
		// .hidden.jpg shows only with hidden files, and notes.txt never appears.
		File dir = tmp.newFolder("photos");
		image(new File(dir, "a.jpg"), 400, 300);
		image(new File(dir, "b.jpg"), 500, 300);
		image(new File(dir, "c.png"), 600, 300);
		image(new File(dir, ".hidden.jpg"), 100, 100);
		new File(dir, "DCIM").mkdir();
		new File(dir, "Sub").mkdir();
		image(new File(dir, "Sub/d.jpg"), 300, 300);
		FileUtils.writeStringToFile(new File(dir, "notes.txt"), "not an image", "UTF-8");
		return dir;
	}

	static void image(File file, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xFF0000);
		// The format follows the extension, so c.png is a real PNG and the others are JPEGs.
		ImageIO.write(image, file.getName().endsWith(".png") ? "png" : "jpg", file);
	}

	static String[] names() {
		// Reads the static entries directly, so a refresh must have finished first.
		String names[] = new String[main.cachedImageArray.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = main.cachedImageArray[i].name;
		}
		return names;
	}

	static long count(String sql, String... args) {
		Cursor cursor = CacheManager.getDatabase().rawQuery(sql, args);
		// A count query always returns exactly one row.
		cursor.moveToFirst();
		long result = cursor.getLong(0);
		cursor.close();
		return result;
	}

	/** The thumb of each image in the grid, checked against its file and its cache row. */
	static List<String> recordedThumbs() {
		List<String> thumbs = new ArrayList<String>();
		for (ImageEntry entry : main.cachedImageArray) {
			if (!entry.isDirectory) {
				// Every image must have a finished thumb, and a failure message names the file.
				assertEquals(entry.name, 2, entry.flags);
				File thumb = new File(main.thumbsDir, entry.thumbName);
				String id = Long.toString(entry.rowId);
				// The entry's row must hold the same thumb name, the current cacheQuality and the
				// thumb file's real length.
				assertEquals(1, count("SELECT count(*) FROM cache WHERE _id=? AND file_thumb=? AND thumb_quality=? AND thumb_len=?",
						id, entry.thumbName, Integer.toString(main.cacheQuality), Long.toString(thumb.length())));
				assertTrue(thumb.length() > 0);
				thumbs.add(entry.thumbName);
			}
		}
		return thumbs;
	}

	static Prefs openPrefs(main activity) {
		// Clicking the menu item records the Prefs intent. Building the activity from that intent
		// starts Prefs as main would; setup runs its create, start and resume.
		shadowOf(activity).clickMenuItem(main.MENU_PREFS);
		return Robolectric.buildActivity(Prefs.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	static void click(Prefs prefs, int row) {
		ListView list = (ListView) prefs.findViewById(R.id.prefsList);
		// A fresh row view from the adapter is handed to the click, as a real tap would pass it.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Picks an option in the chooser that a row opens. */
	static void choose(Prefs prefs, int row, int option) {
		click(prefs, row);
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menuView);
		// The option list of the chooser dialog gets the click; the view argument is not needed.
		options.performItemClick(null, option, option);
	}

	/** Sets the seek bar of the dialog that a row opens, then presses OK. */
	static void seek(Prefs prefs, int row, int progress) {
		click(prefs, row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(progress);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs whatever the button posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog longPress(int position) {
		// Calls the grid's listener directly with no view, as a long press on that cell would.
		main.imageGrid.getOnItemLongClickListener().onItemLongClick(main.imageGrid, null, position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static int iconOf(int position) {
		ImageView thumb = (ImageView) main.imageGrid.getChildAt(position).findViewById(R.id.thumb);
		// Tells which drawable resource the cell's icon was made from.
		return shadowOf(thumb.getDrawable()).getCreatedFromResId();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void setupPreparesFoldersDatabaseAndScreenThenOpensMain() throws Exception {
		// A database whose version bytes read negative is replaced by the bundled one.
		File db = RuntimeEnvironment.getApplication().getDatabasePath("cache");
		byte broken[] = new byte[100];
		Arrays.fill(broken, 60, 64, (byte) 0xFF);
		FileUtils.writeByteArrayToFile(db, broken);

		// Setup has to notice the broken file and replace it, after which readVersion gives 1.
		StartApp.startApp(photos());

		assertTrue(main.initialized);
		assertTrue(new File(main.thumbsDir).isDirectory());
		// databaseDir keeps a trailing slash.
		assertEquals(db.getParent() + "/", main.databaseDir);
		assertEquals(1, CacheManager.readVersion(main.databaseDir));
		assertEquals(640, main.screenWidth);
		assertEquals(Math.min(main.screenWidth, main.screenHeight) / 2, main.screenHalfWidth);
		assertEquals(2.0f, main.density, 0.0f);
		// The dp sizes are now pixels.
		assertEquals(2, main.gridSpacing);
		assertEquals(96, main.iconSize);
	}

	@Test
	public void deniedStorageClosesSplashWithoutSetup() throws Exception {
		// Starts with no setup done, so Splash has to ask for storage.
		StartApp.newProcess();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		// The request code read here is passed back in the answer below.
		assertEquals(56, request.requestCode);

		// Answers the storage request as denied.
		splash.onRequestPermissionsResult(56, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

		StartApp.settle();
		assertTrue(splash.isFinishing());
		assertFalse(main.initialized);
	}

	@Test
	public void viewIntentHandsImageToMainBeforeAndAfterSetup() throws Exception {
		File dir = photos();
		// No setup in this process yet: the target is stored first, then shown full screen.
		main activity = StartApp.startApp(new File(dir, "b.jpg")).get();
		assertEquals(dir.getPath(), main.preferences.getString("currentPath", null));
		assertEquals("b.jpg", main.preferences.getString("currentFileName", null));
		assertEquals(View.VISIBLE, activity.pager.getVisibility());
		// b.jpg is the second file, after a.jpg; the two folders do not count, so the pager shows
		// page 1.
		assertEquals(1, activity.pager.getCurrentItem());

		// Setup already ran: Splash hands the target to main and opens it at once.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dir, "Sub/d.jpg")), "image/jpeg");
		Splash splash = Robolectric.buildActivity(Splash.class, view).setup().get();
		assertEquals(main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertEquals(new File(dir, "Sub").getPath(), main.currentPath);
		assertEquals("d.jpg", main.currentFileName);

		// A content URI, as most apps hand an image over, names its file in the provider's _data.
		Uri content = Uri.parse("content://gallery/images/7");
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		row.setResults(new Object[][] {{new File(dir, "a.jpg").getPath()}});
		// The content resolver now returns this row for the content URI, so Splash can read the
		// file path from its _data column.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(content, row);
		Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_VIEW).setDataAndType(content, "image/jpeg")).setup();
		assertEquals(dir.getPath(), main.currentPath);
		assertEquals("a.jpg", main.currentFileName);

		// A first start that has to ask for storage keeps the target through the prompt.
		StartApp.newProcess();
		// Denied at start, so Splash has to prompt; access is granted before the answer arrives.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		splash = Robolectric.buildActivity(Splash.class, view).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		splash.onRequestPermissionsResult(56, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		StartApp.settle();
		assertTrue(main.initialized);
		assertEquals(new File(dir, "Sub").getPath(), main.currentPath);
		assertEquals("d.jpg", main.currentFileName);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void rotationDuringSetupRunsItOnce() throws Exception {
		StartApp.newProcess();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		// A landscape change recreates Splash while setup is still running.
		Configuration landscape = new Configuration(splash.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		splash.configurationChange(landscape);
		StartApp.settle();
		assertTrue(main.initialized);
		// 96 is 48 dp at density 2 converted only once.
		assertEquals(96, main.iconSize);
	}

	@Test
	public void folderListsEntriesOpensFoldersAndGoesBackUp() throws Exception {
		File dir = photos();
		main activity = StartApp.startApp(dir).get();
		// Folders first, then images; the text file and the hidden image stay out.
		assertArrayEquals(new String[] {"DCIM", "Sub", "a.jpg", "b.jpg", "c.png"}, names());
		assertEquals(5, activity.gridAdapter.getCount());
		// DCIM gets its own folder icon, and Sub gets the plain one.
		assertEquals(R.drawable.folder_dcim, iconOf(0));
		assertEquals(R.drawable.folder, iconOf(1));
		// Cell 2 is a.jpg, which must show its thumb.
		assertNotNull(((ImageView) main.imageGrid.getChildAt(2).findViewById(R.id.thumb)).getDrawable());

		// Taps Sub at grid position 1.
		main.imageGrid.performItemClick(null, 1, 1);
		StartApp.settle();
		assertEquals(new File(dir, "Sub").getPath(), main.currentPath);
		assertArrayEquals(new String[] {"d.jpg"}, names());

		// Set before going back, so the parent folder is read with hidden files. The "." sorts
		// before "a", which puts .hidden.jpg first among the files.
		main.showHiddenFiles = true;
		activity.onBackPressed();
		StartApp.settle();
		assertEquals(dir.getPath(), main.currentPath);
		assertArrayEquals(new String[] {"DCIM", "Sub", ".hidden.jpg", "a.jpg", "b.jpg", "c.png"}, names());
	}

	@Test
	public void backStopsAboveStorageVolume() throws Exception {
		// Robolectric's external storage directory stands as the storage volume.
		File volume = Environment.getExternalStorageDirectory();
		File pictures = new File(volume, "Pictures");
		pictures.mkdirs();
		main activity = StartApp.startApp(pictures).get();

		activity.onBackPressed();
		StartApp.settle();
		assertEquals(volume.getPath(), main.currentPath);
		assertFalse(activity.isFinishing());
		// The volume's parent is a path that StorageUtils excludes, so back leaves instead.
		activity.onBackPressed();
		assertEquals(volume.getPath(), main.currentPath);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thumbsAreMadeRecordedAndRebuiltWhenQualityOrColumnsChange() throws Exception {
		ActivityController<main> controller = StartApp.startApp(photos());
		List<String> first = recordedThumbs();
		assertEquals(3, first.size());
		// The progress layout is hidden once caching ends.
		assertEquals(View.GONE, controller.get().progressLayout.getVisibility());

		controller.pause();
		Prefs prefs = openPrefs(controller.get());
		// Row 5 picks a different thumb quality, so every thumb has to be made again when main
		// resumes.
		choose(prefs, 5, 4);
		prefs.finish();
		// Cleared so the loop below can tell when the new thumb tasks start.
		main.threadActive = null;
		controller.resume();
		// One message at a time until the thumb tasks start; they end more than 2 s later,
		// which the toast tells.
		while (main.threadActive == null) {
			// Runs one main-thread message at a time and sleeps briefly between them, so the
			// background tasks can make progress.
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(10);
		}
		Thread.sleep(2100);
		StartApp.settle();
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith(prefs.getString(R.string.app_message_dir_cached) + " "));
		assertTrue(toast, toast.endsWith(" " + prefs.getString(R.string.app_item_seconds)));
		List<String> second = recordedThumbs();
		for (int i = 0; i < first.size(); i++) {
			// Each rebuilt thumb gets a new file name, and the old file is gone from thumbsDir.
			assertNotEquals(first.get(i), second.get(i));
			assertFalse(new File(main.thumbsDir, first.get(i)).exists());
		}

		// One column: the thumbs are made anew at the wider cell, scale 1.0 at quality 4.
		main.thumbCols = 1;
		// Marks the change the same way Prefs does, so onResume refreshes.
		main.refreshPending = true;
		controller.pause().resume();
		StartApp.settle();
		List<String> third = recordedThumbs();
		for (int i = 0; i < third.size(); i++) {
			assertNotEquals(second.get(i), third.get(i));
			// Entries from index 2 on are the three images, after DCIM and Sub.
			ImageEntry entry = main.cachedImageArray[i + 2];
			assertEquals(main.screenHalfWidth - 2, Math.min(entry.width, entry.height));
		}
	}

	@Test
	public void pagerOpensOnFilesOnlyPositionAndBackClosesIt() throws Exception {
		File dir = photos();
		main activity = StartApp.startApp(dir).get();

		// Grid cell 4 is c.png; two folders come before it, so it is page 2 of 3.
		main.imageGrid.performItemClick(null, 4, 4);
		assertEquals(View.VISIBLE, activity.pager.getVisibility());
		assertEquals(3, activity.pagerAdapter.getCount());
		assertEquals(2, activity.pager.getCurrentItem());
		assertEquals("c.png", main.currentFileName);
		// Changing the page fires onPageSelected, which updates currentFileName.
		activity.pager.setCurrentItem(0);
		assertEquals("a.jpg", main.currentFileName);

		activity.onBackPressed();
		assertEquals(View.GONE, activity.pager.getVisibility());
		assertEquals("", main.currentFileName);
		assertEquals(dir.getPath(), main.currentPath);
	}

	@Test
	public void settingsChangedInPrefsAreKeptAndApplied() throws Exception {
		ActivityController<main> controller = StartApp.startApp(photos());
		main activity = controller.get();
		controller.pause();
		Prefs prefs = openPrefs(activity);
		// Prefs lists 19 rows and uses the prefs title in its action bar.
		assertEquals(19, ((ListView) prefs.findViewById(R.id.prefsList)).getAdapter().getCount());
		assertEquals(prefs.getString(R.string.app_item_prefs), prefs.getSupportActionBar().getTitle());

		// These five changes are read back below as hidden file names, the light theme, two
		// columns, a cache size of 50 and a slideshow delay of 10.
		click(prefs, 3);
		choose(prefs, 13, 1);
		seek(prefs, 1, 1);
		seek(prefs, 7, 4);
		seek(prefs, 18, 9);
		// The changes concern the browser, so Prefs sets refreshPending for main's onResume.
		assertTrue(main.refreshPending);
		prefs.finish();
		controller.resume();
		StartApp.settle();

		// main applies the file names, the theme and the columns, and saves them all.
		assertEquals(2, activity.imageGrid.getNumColumns());
		// The light theme's background colour on the main layout.
		assertEquals(Color.parseColor("#E0E0E0"), ((ColorDrawable) activity.mainLayout.getBackground()).getColor());
		assertFalse(main.darkTheme);
		assertEquals(View.GONE, main.imageGrid.getChildAt(0).findViewById(R.id.name).getVisibility());
		// The fields are reset in memory first, so loadSettings can only bring these values back
		// from the saved preferences.
		main.showFileName = true;
		main.theme = 0;
		main.thumbCols = 3;
		main.cacheSize = 100;
		main.slideshowDelay = 2;
		main.loadSettings();
		assertFalse(main.showFileName);
		assertEquals(1, main.theme);
		assertEquals(2, main.thumbCols);
		assertEquals(50, main.cacheSize);
		assertEquals(10, main.slideshowDelay);
	}

	@Test
	public void prefsBeforeSetupStartsSplash() {
		StartApp.newProcess();
		// Opened before any setup, Prefs sends the user to Splash and closes itself.
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		assertEquals(Splash.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
		assertTrue(prefs.isFinishing());
	}

	@Test
	public void clearCacheDeletesThumbsAndRowsUnlessCancelled() throws Exception {
		Prefs prefs = openPrefs(StartApp.startApp(photos()).get());
		File thumbs = new File(main.thumbsDir);

		click(prefs, 8);
		// Cancelling leaves all three thumbs in place and shows no toast.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		StartApp.settle();
		assertEquals(3, thumbs.list().length);
		assertNull(ShadowToast.getTextOfLatestToast());

		// Not cancelled this time, so the clear runs: every thumb file and cache row goes, a toast
		// confirms it, and main is marked to refresh.
		click(prefs, 8);
		StartApp.settle();
		assertEquals(0, thumbs.list().length);
		assertEquals(0, count("SELECT count(*) FROM cache"));
		assertEquals(prefs.getString(R.string.app_message_clear_cache), ShadowToast.getTextOfLatestToast());
		assertTrue(main.refreshPending);
	}

	@Test
	public void ratingPromptCountsShowsRatesAndResets() throws Exception {
		main activity = StartApp.startApp(photos()).get();
		// The one start so far has been counted.
		assertEquals(1, main.promoCounter);
		// 1 is below the threshold of 14, so the counted prompt does not show.
		assertFalse(Dialogs.showPromo(activity, false));

		main.promoCounter = 14;
		// Reaching the threshold shows the prompt, resets the count and picks the next threshold.
		assertTrue(Dialogs.showPromo(activity, false));
		assertEquals(0, main.promoCounter);
		assertTrue(main.promoThreshold >= 14 && main.promoThreshold <= 23);
		// The positive button marks the app rated and opens the rating link.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.rated);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(activity.getString(R.string.app_product_link), rate.getDataString());

		// Once rated no counted prompt shows; past 40 starts the counting begins anew.
		main.promoCounter = 40;
		assertFalse(Dialogs.showPromo(activity, false));
		assertTrue(main.rated);
		main.promoCounter = 41;
		assertFalse(Dialogs.showPromo(activity, false));
		assertFalse(main.rated);
		assertEquals(0, main.promoThreshold);

		// Rate us in the menu shows it at once and leaves the counting alone.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.promoCounter = 5;
		main.promoThreshold = 20;
		shadowOf(activity).clickMenuItem(main.MENU_RATE);
		assertNotEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(5, main.promoCounter);
		assertEquals(20, main.promoThreshold);
	}

	@Test
	public void longPressShowsPropertiesAndShares() throws Exception {
		File dir = photos();
		main activity = StartApp.startApp(dir).get();

		// Cell 2 is a.jpg; item 0 is Properties.
		shadowOf(longPress(2)).clickOnItem(0);
		View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("a.jpg", text(view, R.id.file_name));
		// The size comes from the 400 by 300 fixture image.
		assertEquals("400 X 300", text(view, R.id.file_dim));
		// No EXIF tag: the layout's own text stays.
		assertEquals("-", text(view, R.id.exif_camera));

		// A folder's menu has only the properties item.
		assertEquals(1, shadowOf(longPress(1)).getItems().length);
		shadowOf(longPress(1)).clickOnItem(0);
		view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Sub", text(view, R.id.file_name));
		// Sub holds the single file d.jpg and no folders.
		assertEquals("1", text(view, R.id.file_files));
		assertEquals("0", text(view, R.id.file_folders));

		// Cell 3 is b.jpg; item 1 is Share.
		shadowOf(longPress(3)).clickOnItem(1);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared stream is a file URI for b.jpg inside a chooser intent.
		assertEquals(Uri.fromFile(new File(dir, "b.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
