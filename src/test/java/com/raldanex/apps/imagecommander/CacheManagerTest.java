/*
 * Tests the cache database's bookkeeping against real folders under a temporary directory. The
 * setup resets main's statics through StartApp.newProcess and points main.databaseDir and
 * main.thumbsDir at fresh temporary folders. It then copies the bundled "cache" database in and
 * makes an empty photos folder that each test fills. The helpers rows and id query the cache table
 * through AppTest.count. The helper thumb writes a thumb file and records it against a row, so
 * each test can check rows and thumb files side by side after a sync, rename, delete or trim.
 */
package com.raldanex.apps.imagecommander;

import static com.raldanex.apps.imagecommander.AppTest.count;
import static com.raldanex.apps.imagecommander.AppTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cache database's rules, on the bundled database that the setup copies in.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File dir;

	@Before
	public void copyBundledDatabase() throws IOException {
		// Runs first, so that no database handle or static left by an earlier test in this JVM
		// carries into this one.
		StartApp.newProcess();
		Application app = RuntimeEnvironment.getApplication();
		main.databaseDir = tmp.newFolder("databases").getPath() + "/";
		main.thumbsDir = tmp.newFolder("thumbs").getPath();
		// Both folders are set just above, before this copy and before any test touches
		// CacheManager.
		CacheManager.copyRawResource(app, app.getPackageName(), "cache", "cache");
		dir = tmp.newFolder("photos");
	}

	static long rows(File folder, String name) {
		return count("SELECT count(*) FROM cache WHERE file_path=? AND file_name=?", folder.getPath(), name);
	}

	static long id(File folder, String name) {
		// Reads the row's _id through the same single-value helper as rows; the tests call it only
		// where exactly one row matches.
		return count("SELECT _id FROM cache WHERE file_path=? AND file_name=?", folder.getPath(), name);
	}

	/** Records a thumb for a row and writes its file; names start with digits, as the app makes them. */
	static File thumb(long rowId, String name, int length) throws IOException {
		// The file gets exactly length bytes, the same length recorded for the row, so the file
		// size and the recorded size agree when totalThumbSize adds them up.
		File file = new File(main.thumbsDir, name);
		FileUtils.writeByteArrayToFile(file, new byte[length]);
		CacheManager.updateThumb(name, 10, 10, 2, length, rowId);
		return file;
	}

	@Test
	public void syncKeepsRowsInLineWithTheFolder() throws Exception {
		File sub = new File(dir, "Sub");
		File sibling = new File(dir, "Sub_2");
		sub.mkdir();
		sibling.mkdir();
		image(new File(dir, "a.jpg"), 40, 30);
		image(new File(dir, "b.jpg"), 40, 30);
		image(new File(sub, "x.jpg"), 40, 30);
		image(new File(sibling, "z.jpg"), 40, 30);
		FileUtils.writeStringToFile(new File(dir, "notes.txt"), "text", "UTF-8");
		CacheManager.syncDirectory(dir);
		CacheManager.syncDirectory(sub);
		CacheManager.syncDirectory(sibling);
		// Four rows sit directly under dir: a.jpg, b.jpg, Sub and Sub_2; the text file gets none.
		assertEquals(4, count("SELECT count(*) FROM cache WHERE file_path=?", dir.getPath()));
		assertEquals(0, rows(dir, "notes.txt"));
		assertEquals(1, count("SELECT isDir FROM cache WHERE file_name='Sub'"));

		// An unchanged folder keeps its rows.
		long a = id(dir, "a.jpg");
		// Thumbs are made in three folders so that the later steps can show which ones a sync
		// removes and which ones it keeps.
		File aThumb = thumb(a, "1_a", 10);
		File xThumb = thumb(id(sub, "x.jpg"), "2_x", 10);
		File zThumb = thumb(id(sibling, "z.jpg"), "3_z", 10);
		CacheManager.syncDirectory(dir);
		assertEquals(a, id(dir, "a.jpg"));
		assertTrue(aThumb.exists());

		// A changed file gets a new row, and its old thumb goes.
		new File(dir, "a.jpg").setLastModified(1000000L);
		// Only the modification time changes here, and that alone makes the sync replace the row.
		CacheManager.syncDirectory(dir);
		assertNotEquals(a, id(dir, "a.jpg"));
		assertFalse(aThumb.exists());

		// A vanished folder takes the rows and thumbs beneath it along, but not those of a sibling
		// whose name it begins; a vanished file takes its own.
		FileUtils.deleteDirectory(sub);
		new File(dir, "b.jpg").delete();
		// Only the parent is synced. Sub_2's rows must survive, so a plain string-prefix match on
		// ".../Sub" would fail this check.
		CacheManager.syncDirectory(dir);
		assertEquals(0, count("SELECT count(*) FROM cache WHERE file_path=?", sub.getPath()));
		assertFalse(xThumb.exists());
		assertEquals(1, rows(sibling, "z.jpg"));
		assertTrue(zThumb.exists());
		assertEquals(0, rows(dir, "Sub"));
		assertEquals(0, rows(dir, "b.jpg"));

		// A folder that can no longer be listed counts as empty.
		FileUtils.deleteDirectory(dir);
		CacheManager.syncDirectory(dir);
		// The whole table ends up empty, since Sub_2 and z.jpg lie under dir as well and go with
		// it.
		assertEquals(0, count("SELECT count(*) FROM cache"));
	}

	@Test
	public void namesMatchExactly() {
		assertTrue(CacheManager.namesEqual("a.jpg", "a.jpg"));
		// Case counts, and so does every character of the extension.
		assertFalse(CacheManager.namesEqual("a.jpg", "A.jpg"));
		assertFalse(CacheManager.namesEqual("a.jpg", "a.jpeg"));
	}

	@Test
	public void renameMovesAFoldersRowsAndDeleteTakesOneRow() throws Exception {
		// The names hold apostrophes. The sibling "it's also" begins with the old name, so the
		// rename must touch only "it's" and the rows beneath it.
		File old = new File(dir, "it's");
		File deeper = new File(old, "deeper");
		File sibling = new File(dir, "it's also");
		deeper.mkdirs();
		sibling.mkdir();
		image(new File(old, "o'b.jpg"), 40, 30);
		image(new File(deeper, "y.jpg"), 40, 30);
		image(new File(sibling, "z.jpg"), 40, 30);
		CacheManager.syncDirectory(dir);
		CacheManager.syncDirectory(sibling);
		// Each level is synced so that rows exist for the folder, its file, the nested folder and
		// that folder's file.
		CacheManager.syncDirectory(old);
		CacheManager.syncDirectory(deeper);

		CacheManager.renameEntry(dir.getPath(), "it's", "new");
		File renamed = new File(dir, "new");
		assertEquals(1, rows(dir, "new"));
		assertEquals(0, rows(dir, "it's"));
		assertEquals(1, rows(renamed, "o'b.jpg"));
		assertEquals(1, rows(new File(renamed, "deeper"), "y.jpg"));
		assertEquals(1, rows(sibling, "z.jpg"));

		CacheManager.deleteEntry(renamed.getPath(), "o'b.jpg");
		assertEquals(0, rows(renamed, "o'b.jpg"));
		// deleteEntry removes the named row only; the nested folder's row stays.
		assertEquals(1, rows(renamed, "deeper"));
	}

	@Test
	public void trimDeletesThumbsOverTheLimitInNameOrder() throws Exception {
		File thumbs[] = new File[4];
		for (int i = 0; i < 4; i++) {
			image(new File(dir, i + ".jpg"), 40, 30);
		}
		CacheManager.syncDirectory(dir);
		for (int i = 0; i < 4; i++) {
			thumbs[i] = thumb(id(dir, i + ".jpg"), i + "_t", 600 * 1024);
		}
		// 4 × 614400 = 2457600 bytes, about 2.4 MB.
		assertEquals(4 * 600 * 1024, CacheManager.totalThumbSize());

		// A 100 MB limit is well above 2.4 MB, so all four thumb files stay.
		main.cacheSize = 100;
		CacheManager.trimCache();
		assertEquals(4, new File(main.thumbsDir).list().length);

		// 2.4 MB over a 2 MB limit: thumbs go until the excess plus 1 MB is cleared.
		main.cacheSize = 2;
		// Worked case: 2457600 − 2097152 = 360448 bytes over the limit, plus 1048576 makes 1409024
		// bytes to clear. Two thumbs free 1228800, which falls short, and three free 1843200, so
		// 0_t, 1_t and 2_t go and 3_t stays.
		CacheManager.trimCache();
		for (int i = 0; i < 3; i++) {
			assertFalse(thumbs[i].exists());
		}
		assertTrue(thumbs[3].exists());
		// The trimmed rows keep their place in the table but lose all three thumb columns.
		assertEquals(3, count("SELECT count(*) FROM cache WHERE file_thumb IS NULL AND thumb_quality IS NULL AND thumb_len IS NULL"));
		assertEquals(600 * 1024, CacheManager.totalThumbSize());
	}

	@Test
	public void missingDatabaseIsNotOpened() throws Exception {
		// The bundled copy reads as version 1, while a folder without the database reads as 0.
		assertEquals(1, CacheManager.readVersion(main.databaseDir));
		CacheManager.close();
		main.databaseDir = tmp.newFolder("empty").getPath() + "/";
		assertFalse(CacheManager.cacheFileExists());
		assertFalse(CacheManager.ensureOpen());
		assertEquals(0, CacheManager.readVersion(main.databaseDir));
	}
}
