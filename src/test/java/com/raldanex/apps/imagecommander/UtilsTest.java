/*
 * Exercises ImageCommanderUtils and StorageUtils by setting, just before each call, the static
 * fields of main that the call reads: selection, current folder, screen size, density, column
 * count and volume data. Files go into a TemporaryFolder or the app's files folder. The expected
 * values pin down the naming, sample-size, grid and storage arithmetic that the rest of the
 * program relies on. Tests do not reset those statics, so each one sets every field it depends on
 * itself.
 */
package com.raldanex.apps.imagecommander;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The public calls that the rest of the program uses: clipboard and scanner files, names,
 * sharing, sample sizes, grid arithmetic and storage.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void clipboardHoldsTheSelectedNamesOrTheOneGiven() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		String storage = context.getFilesDir().getPath();
		// With no clipboard file yet, the result is null rather than an empty array.
		assertNull(ImageCommanderUtils.readClipboardFile(storage));
		// An empty file, as a failed write leaves it, holds no clipboard either.
		new File(storage, "copy_cut.txt").createNewFile();
		assertNull(ImageCommanderUtils.readClipboardFile(storage));
		main.currentPath = "/pics";
		main.cachedImageArray = new ImageEntry[3];
		for (int i = 0; i < 3; i++) {
			main.cachedImageArray[i] = new ImageEntry();
			main.cachedImageArray[i].name = "abc".charAt(i) + ".jpg";
			main.cachedImageArray[i].selected = i != 1;
		}
		// Entries 0 and 2 are selected, so the count is 2.
		assertEquals(2, ImageCommanderUtils.countSelected());

		main.selectMode = true;
		// In select mode a null item stores the current folder followed by every selected name, in
		// array order.
		ImageCommanderUtils.storeClipboardItems(context, null);
		assertArrayEquals(new String[] {"/pics", "a.jpg", "c.jpg"}, ImageCommanderUtils.readClipboardFile(storage));
		main.selectMode = false;
		// Outside select mode the given full path is split into its folder and its name.
		ImageCommanderUtils.storeClipboardItems(context, "/pics/b.jpg");
		assertArrayEquals(new String[] {"/pics", "b.jpg"}, ImageCommanderUtils.readClipboardFile(storage));
	}

	@Test
	public void scannerFileListsAFolderTreeDepthFirst() throws IOException {
		String cache = tmp.newFolder("cache").getPath();
		// A missing scanner file reads as null, while a reset one reads as an empty array.
		assertNull(ImageCommanderUtils.readScannerFile(cache));
		File root = tmp.newFolder("root");
		File deeper = new File(root, "a/b");
		deeper.mkdirs();
		new File(deeper, "x.jpg").createNewFile();

		ImageCommanderUtils.resetScannerFile(cache);
		assertEquals(0, ImageCommanderUtils.readScannerFile(cache).length);
		// The root itself is not listed; each folder comes before what it contains.
		ImageCommanderUtils.recordFilesRecursive(cache, root);
		assertArrayEquals(new String[] {root + "/a", root + "/a/b", root + "/a/b/x.jpg"},
				ImageCommanderUtils.readScannerFile(cache));
	}

	@Test
	public void newNamesAvoidTakenOnes() throws IOException {
		File dir = tmp.newFolder("names");
		String path = dir.getPath();
		new File(dir, "a.jpg").createNewFile();
		new File(dir, "copy_of_a.jpg").createNewFile();
		// The "copy_of_" prefix is added again while the name is taken: a.jpg and copy_of_a.jpg
		// exist, so the result gets it twice.
		assertEquals("copy_of_copy_of_a.jpg", ImageCommanderUtils.uniqueFileName(path, "a.jpg"));

		assertEquals("New Folder", ImageCommanderUtils.newFolderName(path));
		new File(dir, "New Folder").mkdir();
		new File(dir, "New Folder(0)").mkdir();
		// Numbering starts at (0), and the bare name counts as taken too, so (1) is the first free
		// name here.
		assertEquals("New Folder(1)", ImageCommanderUtils.newFolderName(path));
		for (int i = 1; i <= 500; i++) {
			new File(dir, "New Folder(" + i + ")").mkdir();
		}
		// With (0) through (500) all taken, the search gives up and returns null.
		assertNull(ImageCommanderUtils.newFolderName(path));
	}

	@Test
	public void sharingManyLeavesMissingFilesOut() throws IOException {
		File dir = tmp.newFolder("share");
		new File(dir, "a.jpg").createNewFile();
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		ImageCommanderUtils.shareMultipleImages(activity, dir.getPath(), new String[] {"a.jpg", "gone.jpg"});
		// The SEND_MULTIPLE intent arrives wrapped in a chooser, under EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// gone.jpg does not exist, so only a.jpg's URI is sent.
		assertEquals(Arrays.asList(Uri.fromFile(new File(dir, "a.jpg"))), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void networkCountsOnlyWhenConnected() {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric starts with a connected active network; clearing it makes the check fail.
		assertTrue(ImageCommanderUtils.isNetworkAvailable(context));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(ImageCommanderUtils.isNetworkAvailable(context));
	}

	@Test
	public void sampleSizesAndScaledThumbs() throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 4000;
		options.outHeight = 3000;
		// Both calls give 8 for this 4000×3000 image, one for a 400×400 request and one for a
		// 200×200 request; an image already smaller than the request keeps factor 1.
		assertEquals(8, ImageCommanderUtils.calculateInSampleSize(options, 400, 400));
		assertEquals(8, ImageCommanderUtils.calculateSampleSize(4000, 3000, 200, 200));
		assertEquals(1, ImageCommanderUtils.calculateSampleSize(100, 100, 200, 200));

		// The shorter side meets the cell: (540 - 4) / 3 = 178 at factor 1.
		main.screenHalfWidth = 540;
		main.thumbCols = 3;
		main.density = 1.0f;
		File image = tmp.newFile("p.jpg");
		AppTest.image(image, 400, 300);
		Bitmap thumb = ImageCommanderUtils.decodeScaledBitmap(image.getPath(), 1.0f);
		// 400×300 is scaled so that the height is 178; the width becomes 400 × 178 / 300 = 237.33,
		// truncated to 237.
		assertEquals(237, thumb.getWidth());
		assertEquals(178, thumb.getHeight());
		// A missing file gives null instead of throwing.
		assertNull(ImageCommanderUtils.decodeScaledBitmap(image.getPath() + ".gone", 1.0f));
	}

	@Test
	public void gridArithmetic() {
		main.screenHalfWidth = 540;
		main.density = 2.5f;
		// 40 dp at density 2.5: 100 px columns, of which 5 fit the half width.
		assertEquals(5, ImageCommanderUtils.computeColumnCount());
		assertEquals(6, ImageCommanderUtils.countItemsFit(1080, 3));

		main.screenWidth = 1080;
		main.screenHeight = 1920;
		main.thumbCols = 3;
		ImageCommanderUtils.updateGridDimensions();
		// Worked figures: 1073 / 6 = 178 for the upright width and 1909 / 10 = 190 for the rotated
		// one.
		assertEquals((1080 - 7) / 6, main.thumbWidth);
		assertEquals((1920 - 11) / 10, main.thumbWidthRotated);
	}

	@Test
	public void storagePathsAndFolderFigures() throws IOException {
		main.volumeCount = 2;
		// With volumeCount 2, only the first two paths yield parents; the trailing "/dcim" entry
		// is left out.
		String parents[] = StorageUtils.getParentPaths(new String[] {"/storage/emulated/0", "/storage/sdcard1", "/dcim"});
		assertArrayEquals(new String[] {"/storage/emulated", "/storage"}, parents);
		assertNull(StorageUtils.getParentPaths(new String[0]));
		main.storagePaths = parents;
		// The root and the listed parent paths are excluded, but a volume path itself is not.
		assertTrue(StorageUtils.isExcludedPath("/"));
		assertTrue(StorageUtils.isExcludedPath("/storage"));
		assertFalse(StorageUtils.isExcludedPath("/storage/emulated/0"));

		String volumes[] = StorageUtils.getStorageVolumes(RuntimeEnvironment.getApplication());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), volumes[volumes.length - 1]);
		// The last entry is the public DCIM folder and is not counted as a volume, so volumeCount
		// is one less than the array length.
		assertEquals(volumes.length - 1, main.volumeCount);
		// A volume right under the root, as older phones have it, leaves no base folder to list.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		assertTrue(Arrays.asList(StorageUtils.getStorageVolumes(RuntimeEnvironment.getApplication())).contains("/sdcard"));

		File root = tmp.newFolder("stats");
		File sub = new File(root, "sub");
		sub.mkdir();
		File a = new File(root, "a");
		FileUtils.writeByteArrayToFile(a, new byte[10]);
		FileUtils.writeByteArrayToFile(new File(sub, "b"), new byte[20]);
		StorageUtils.DirStats stats = StorageUtils.getDirStats(root);
		assertEquals(2, stats.fileCount);
		assertEquals(1, stats.dirCount);
		// The total includes the subfolder's own length as well as its file: 10 + 20 +
		// sub.length().
		assertEquals(30 + sub.length(), stats.totalSize);
		assertEquals(stats.totalSize, StorageUtils.getTotalSize(root));
		// A plain file gives just its own size.
		assertEquals(10, StorageUtils.getTotalSize(a));

		File missing = new File(root, "missing");
		assertTrue(StorageUtils.fileExists(a.getPath()));
		assertFalse(StorageUtils.fileExists(null));
		assertTrue(StorageUtils.isDirectory(sub.getPath()));
		assertFalse(StorageUtils.isDirectory(missing.getPath()));
		assertEquals(root.getPath(), StorageUtils.getParentPath(sub.getPath()));
		// A path that does not exist gives an empty parent rather than its textual parent.
		assertEquals("", StorageUtils.getParentPath(missing.getPath()));
		ShadowStatFs.registerStats(root, 100, 20, 10);
		// The stats register 100 blocks in total, 20 free and 10 available; the result is the 10
		// available blocks times the block size.
		assertEquals(10L * ShadowStatFs.BLOCK_SIZE, StorageUtils.getAvailableSpace(root.getPath()));
	}
}
