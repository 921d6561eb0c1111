/*
 * Keeps a SQLite table named cache, with one row per folder entry (path, name, folder flag, date,
 * size, hidden flag) and its thumbnail data, in step with the folders on disk and the thumbnail
 * files in main.thumbsDir. All methods share one static database handle, which ensureOpen opens on
 * demand from main.databaseDir and close releases. syncDirectory reconciles one folder's rows with
 * a fresh listing. renameEntry, deleteEntry and updateThumb adjust rows after single changes, and
 * trimCache deletes thumbnail files until the folder fits main.cacheSize megabytes.
 * copyRawResource writes the database file that ensureOpen later opens.
 */
package com.raldanex.apps.imagecommander;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class CacheManager {
	/**
	 * Shared handle. It is null until ensureOpen succeeds, and again after close or a failed open.
	 */
	private static SQLiteDatabase database = null;
	/**
	 * Rows of folder ?1 and of the paths below it, ?2 being ?1 with "/" added: "/a/b" and
	 * "/a/b/c", not "/a/bc".
	 */
	private static final String FOLDER_AND_BELOW = "file_path=?1 OR substr(file_path, 1, length(?2))=?2";

	/**
	 * Returns false when the cache file is absent, or when opening it read-write throws; in that
	 * case database is set to null. When the handle is already open, it returns true and leaves
	 * the handle as it is.
	 */
	public static boolean ensureOpen() {
		boolean result = true;
		if (!cacheFileExists()) {
			result = false;
		}
		else {
			if (database == null || !database.isOpen()) {
				try {
					// main.databaseDir ends with "/", as Splash builds it, so "cache" is appended
					// without a separator.
					database = SQLiteDatabase.openDatabase(main.databaseDir + "cache", null, SQLiteDatabase.OPEN_READWRITE);
				} catch (SQLiteException e) {
					database = null;
					result = false;
				}
			}
		}
		return result;
	}

    /**
     * Opens on demand, but the result of ensureOpen is not checked, so this returns null when
     * opening fails.
     */
    static SQLiteDatabase getDatabase() {
        ensureOpen();
        return database;
    }


	/**
	 * database is set to null even when it was already closed, so the next ensureOpen opens a
	 * fresh handle.
	 */
	public static void close() {
		if (database != null && database.isOpen()) {
			database.close();
		}
		database = null;
	}

	public static void deleteEntry(String filePath, String fileName) {
        ensureOpen();
        // Single quotes are doubled because both values are spliced into the SQL text as string
        // literals, e.g. "it's.jpg" becomes "it''s.jpg".
        fileName = fileName.replaceAll("'", "''");
        filePath = filePath.replaceAll("'", "''");

        try {
          // Removes only the row for this exact folder and name; rows stored below a folder of
          // that name stay. SQLite errors are swallowed.
          database.execSQL("DELETE FROM cache WHERE file_path='" + filePath + "' and file_name='" + fileName + "'");
        } catch (SQLiteException e) {

		}
    }

    public static void clearAll() {
		ensureOpen();
      try {
        // Removes every row with a positive _id, then empties main.thumbsDir while keeping the
        // folder itself.
        database.execSQL("DELETE FROM cache WHERE _id>0");
      } catch (SQLiteException e) {

      }
		File fl = new File(main.thumbsDir);
		try {
            FileUtils.cleanDirectory(fl);
		} catch (IOException e) {

		}
    }

    /**
     * Returns true only when the lengths match and compareTo gives 0, which is exact,
     * case-sensitive equality. A null argument throws.
     */
    public static boolean namesEqual(String orig, String compare) {
        if (!(orig.length() == compare.length())) {
			return false;
		}
		else {
			int value = orig.compareTo(compare);
			if (value == 0) {
				return true;
			}
			else {
				return false;
			}
		}
    }

    /**
     * Runs in three phases: pair stored rows with listing entries, delete the unpaired rows in one
     * transaction, then insert rows for the unpaired entries in a second one. A file pairs only
     * when its name, kind, modified time and length all agree, so a changed file loses its old row
     * and its thumbnail, and gets a new row.
     */
    public static void syncDirectory(File dir) {
		ensureOpen();

		// One stored row. matched marks a row already paired with a listing entry, so two entries
		// can never claim the same row.
		class ListItem{
			String name;
			long modified;
            long size;
            int isDir;
			boolean matched;

			long rowId;
            String thumbName;
		}

		ListItem listItems[] = null;

		String path = dir.getPath();
        if (path != null) {
            path = path.replaceAll("'", "''");
        }

		File dirListing[] = null;
		int listingLength = 0;
		// listFiles returns null for a non-folder or an unreadable folder. The listing is then
		// empty, so every stored row for this path counts as gone.
		if (dir != null && dir.listFiles() != null) {
			dirListing = dir.listFiles();
			listingLength = dirListing.length;
		}

		// needsRow[i] is set for listing entries that found no matching row and so need an insert.
		boolean needsRow[] = new boolean[listingLength];
        Cursor cursor = getDatabase().rawQuery(
                "SELECT _id, file_name, isDir, file_date, file_size, file_thumb FROM cache WHERE file_path='" + path + "'",
                null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				listItems = new ListItem[cursor.getCount()];
				for (int i=0; i<cursor.getCount(); i++) {
					listItems[i] = new ListItem();
					listItems[i].rowId = cursor.getLong(0);
					listItems[i].name = cursor.getString(1);
					listItems[i].isDir = cursor.getInt(2);
					listItems[i].modified = cursor.getLong(3);
					listItems[i].size = cursor.getLong(4);
					listItems[i].thumbName = cursor.getString(5);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		for (int i=0; i<listingLength; i++) {
			boolean itemFound = false;
			if (listItems != null) {
				for (int y=0; y<listItems.length; y++) {
					if (listItems[y].matched != true) {
						if (namesEqual(listItems[y].name, dirListing[i].getName()) &&
							((dirListing[i].isDirectory() && listItems[y].isDir==1) || (!dirListing[i].isDirectory() && listItems[y].isDir==0))	) {
								if (listItems[y].isDir == 0) {
									long fileDate = dirListing[i].lastModified();
									long fileSize = dirListing[i].length();
									// A date or size mismatch ends the search for this entry,
									// leaving both the entry and the row unpaired. The row is
									// therefore deleted and a new one is inserted.
									if (fileDate != listItems[y].modified) {
										break;
									}
									if (fileSize != listItems[y].size) {
										break;
									}
                  listItems[y].matched = true;
                  itemFound = true;
                  break;
								}
								else {
									listItems[y].matched = true;
									itemFound = true;
									break;
								}
							}
					}
				}
			}
			if (itemFound != true) {
				needsRow[i] = true;
			}
		}

		database.beginTransaction();
		if (listItems != null) {
			for (int i=0; i<listItems.length; i++) {
				if (listItems[i].matched != true) {
					if (listItems[i].isDir == 1) {
						String parentFolder = dir.getPath().replaceAll("'", "''");
						String listItemName = listItems[i].name.replaceAll("'", "''");
						// Bind values for FOLDER_AND_BELOW: the folder's full path and the same
						// path with "/" added, e.g. "/a/b" and "/a/b/".
						String folderPaths[] = {dir.getPath() + "/" + listItems[i].name, dir.getPath() + "/" + listItems[i].name + "/"};
                        cursor = getDatabase().rawQuery(
                                "SELECT file_thumb FROM cache WHERE " + FOLDER_AND_BELOW,
                                folderPaths);
						if (cursor != null) {
							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								for (int y=0; y<cursor.getCount(); y++) {
									// A null file_thumb reads as 0 here, so rows without a
									// thumbnail are skipped.
									if (cursor.getLong(0) > 0) {
										File fl = new File(main.thumbsDir + "/" + cursor.getString(0));
										if (fl.exists())
                      fl.delete();
									}
									cursor.moveToNext();
								}
							}
							cursor.close();
						}
                    Log.e("100500", "DELETE PATH: " + parentFolder + "/" + listItemName);
                    // Deletes the rows of everything inside the removed folder; the next statement
                    // deletes the folder's own row in its parent.
                    database.execSQL("DELETE FROM cache WHERE " + FOLDER_AND_BELOW, folderPaths);

						database.execSQL("DELETE FROM cache WHERE file_path='" + parentFolder + "' and file_name='" + listItemName + "';");
					}
					else { //listItems[i].isDir == 0
						File fl = new File(main.thumbsDir + "/" + listItems[i].thumbName);
						if (fl.exists())
              fl.delete();
						Log.e("100500", "DELETE FILE: " + dir.getPath() + "/" + listItems[i].name);
						// File rows are deleted by rowId, which stays exact even when two rows
						// share a name.
						database.execSQL("DELETE FROM cache WHERE _id=" + Long.toString(listItems[i].rowId));
					}
				}
			}
		}
		database.setTransactionSuccessful();
		database.endTransaction();

//Insert new file in db
		ContentValues values = new ContentValues();
		// values is reused for every insert. Only file_path stays fixed; the other keys are
		// overwritten on each pass.
		values.put("file_path", dir.getAbsolutePath());
		database.beginTransaction();
		for (int i=0; i<listingLength; i++) {
			if (needsRow[i]) {
				String type = "0";
				boolean notImage = false;
				if (dirListing[i].isDirectory()) {
					type = "1";
				}
				else if (!ImageCommanderUtils.ImageFileFilter.isImageFile(dirListing[i])) {
					notImage = true;
				}
				if (!notImage) {
					values.put("file_name", dirListing[i].getName());
					values.put("file_date", dirListing[i].lastModified());
					values.put("file_size", Long.toString(dirListing[i].length()));
					values.put("isDir", type);
					values.put("hidden", dirListing[i].isHidden());
					// With CONFLICT_IGNORE, a row that breaks a table constraint is skipped
					// instead of raising an error.
					database.insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
		}
		database.setTransactionSuccessful();
		database.endTransaction();
    }
    /**
     * First updates the entry's own file_name, then rewrites file_path in the rows at or below the
     * old full path, replacing the first occurrence of the old prefix. E.g. filePath "/a", "b"
     * renamed to "c": a row with file_path "/a/b/x" becomes "/a/c/x".
     */
    public static void renameEntry(String filePath, String fileOldName, String fileNewName) {
        ensureOpen();
        // unescaped prefixes, compared against the stored paths
        String oldPrefix = filePath + "/" + fileOldName;
        String newPrefix = filePath + "/" + fileNewName;
        fileOldName = fileOldName.replaceAll("'", "''");
        filePath = filePath.replaceAll("'", "''");
        fileNewName = fileNewName.replaceAll("'", "''");
        String dirQuery = "SELECT _id, file_path FROM cache WHERE " + FOLDER_AND_BELOW;
        database.beginTransaction();
        getDatabase().execSQL("UPDATE cache SET file_name='" + fileNewName + "' WHERE file_path='" + filePath + "' and file_name='" + fileOldName + "';");
        database.setTransactionSuccessful();
        database.endTransaction();
        Cursor cursor = getDatabase().rawQuery(dirQuery, new String[] {oldPrefix, oldPrefix + "/"});
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				database.beginTransaction();
				for (int i=0; i<cursor.getCount(); i++) {
					long rowId = cursor.getLong(0);
					// Pattern.quote and Matcher.quoteReplacement make characters such as "." or
					// "$" in names match and replace literally.
					String newFilePath = cursor.getString(1).replaceFirst(Pattern.quote(oldPrefix), Matcher.quoteReplacement(newPrefix));
          getDatabase().execSQL("UPDATE cache SET file_path='" + newFilePath.replaceAll("'", "''") + "' WHERE _id=" + Long.toString(rowId));
					cursor.moveToNext();
				}
				database.setTransactionSuccessful();
				database.endTransaction();
			}
			cursor.close();
		}
  }

    /**
     * Writes the thumbnail file name, size, byte length and quality to the row whose _id is rowId.
     * SQLite errors are logged and ignored.
     */
    public static void updateThumb(String fileThumb, int thumbW, int thumbH, int quality, long fileThumbLen, long rowId) {
		ensureOpen();
		ContentValues newValues = new ContentValues();
        newValues.put("file_thumb", fileThumb);
		newValues.put("thumb_w", thumbW);
		newValues.put("thumb_h", thumbH);
		newValues.put("thumb_len", fileThumbLen);
		newValues.put("thumb_quality", quality);

        if (database != null)
        try {
            database.update("cache", newValues, "_id=" + String.valueOf(rowId), null);
        } catch (SQLiteException e) {
            Log.e("100500", "update image exception");
		}
    }

	/**
	 * Reads a big-endian 4-byte integer at offset 60 of the cache file under path. Any failure,
	 * including a missing file, gives 0. Splash copies in a fresh file when the result is
	 * negative.
	 */
	public static int readVersion(String path) {
		int result = 0;
		File fl = new File(path + "cache");
		try {
			RandomAccessFile raf = new RandomAccessFile(fl, "r");
			raf.seek(60);
			byte[] readChars = new byte[4];
			raf.read(readChars, 0, 4);
			result = ByteBuffer.wrap(readChars).getInt();
			raf.close();
        } catch (Exception e) {
        }
        return result;
    }

	/**
	 * Checks only that the file exists; a file that is not a valid database still gives true.
	 */
	public static boolean cacheFileExists() {
		File fl = new File(main.databaseDir, "cache");
		return fl.exists();
    }

    /**
     * sum() over no rows, or over rows that are all null, returns NULL, which getLong reads as 0.
     */
    public static long totalThumbSize() {
		ensureOpen();
        long result = 0;
        Cursor cursor = getDatabase().rawQuery("SELECT sum(thumb_len) FROM cache", null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = cursor.getLong(0);
			}
			cursor.close();
		}
        return result;
    }

    /**
     * The stored sum of thumb_len is a cheap first check; only when it exceeds the limit is the
     * real folder size measured. Files are deleted in pathname order while cleared is at most the
     * excess plus 1 MB. E.g. a limit of 50 MB and a folder of 52 MB: the excess is 2 MB, deletion
     * runs while cleared is at most 3 MB, and the last file deleted takes it past that.
     */
    public static void trimCache() {
		ensureOpen();
	    File fd = new File(main.thumbsDir);
        long totalSize = totalThumbSize();
        if (totalSize > main.cacheSize * 1024 * 1024) {

			try {
				totalSize = FileUtils.sizeOfDirectory(fd);
			} catch (IllegalArgumentException e) {};
        }
        if (totalSize > main.cacheSize * 1024 * 1024) {
            Log.e("100500", "Clearing Cache");
            long freeSpace = totalSize-main.cacheSize * 1024 * 1024;
            long cleared = 0;
            File[] listFilesInCache = fd.listFiles();
            Arrays.sort(listFilesInCache);
			ContentValues newValues = new ContentValues();
            // The matching rows stay, but with every thumbnail column set to null.
            newValues.putNull("file_thumb");
            newValues.putNull("thumb_w");
            newValues.putNull("thumb_h");
            newValues.putNull("thumb_len");
            newValues.putNull("thumb_quality");

			database.beginTransaction();
            for (int i = 0; i < listFilesInCache.length; i++) {
                if (!listFilesInCache[i].isDirectory()) {
                    if (cleared <= freeSpace+1024 * 1024) {
                        cleared += listFilesInCache[i].length();
						listFilesInCache[i].delete();

						if (database != null)
                        try {
							// Rows are matched by thumbnail file name, so every row that shares
							// the name is cleared.
							database.update("cache", newValues, "file_thumb='" + listFilesInCache[i].getName().replaceAll("'", "''") + "'", null);
						} catch (SQLiteException e) {
                            Log.e("100500", e.getMessage());
						}
                    } else {
                        break;
                    }
                }
            }
			database.setTransactionSuccessful();
			database.endTransaction();
        }
    }

	/**
	 * Replaces main.databaseDir/path with the raw resource "type:raw/name". The old file is
	 * deleted first, the directory is created if missing, and IO errors are ignored.
	 */
	public static void copyRawResource(Context context, String type, String name, String path) {
		File dir = new File(main.databaseDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(main.databaseDir, path);
		try {
			file.delete();
		} catch (Exception e) {

		}

		try {
			file.createNewFile();
		} catch (IOException e) {

		}

		try {
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
			String resName = type + ":raw/" + name;

			int id = context.getResources().getIdentifier(resName, null, null);
			BufferedInputStream isCopyDb = new BufferedInputStream(context.getResources().openRawResource(id));
			// Copies in chunks sized by available(); the loop stops as soon as available() reports
			// 0.
			while (isCopyDb.available() > 0) {
				byte[] bb = new byte[isCopyDb.available()];
				isCopyDb.read(bb);
				os.write(bb);
			}
			isCopyDb.close();
			os.close();
		} catch (IOException e) {

		}
	}
}
