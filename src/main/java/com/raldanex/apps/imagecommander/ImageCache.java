/*
 * Builds the in-memory entry list for a directory from the thumbnail cache database, then creates
 * missing or outdated JPEG thumbnails with several background tasks running in parallel.
 * CacheRefreshTask first sets the activity's clickLocked flag, which makes any running
 * ImageCacheTask leave its loop. It then reloads the rows into cachedImageArray, polls
 * hasPendingWork until the earlier tasks have cleared their threadActive slots, and only then
 * unlocks. Its onPostExecute resets the shared static counters and starts activity.coresNum
 * ImageCacheTasks, which claim entries through nextUncachedIndex and record new thumbs via
 * CacheManager. The last task to finish hides the progress UI.
 */
package com.raldanex.apps.imagecommander;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;

public class ImageCache {
	
	/**
	 * Set when a refresh starts and again when caching starts. Once the last caching task
	 * finishes, it holds that run's elapsed milliseconds instead.
	 */
	private static long startTime = 0;
	/**
	 * Stays null until the first CacheRefreshTask.onPostExecute. It must be set before any
	 * ImageCacheTask runs, because the tasks unbox it in a subtraction.
	 */
	private static Long lastProgressTime = null;
	/**
	 * Index where the sequential scan in nextUncachedIndex resumes. Each caching run resets it to
	 * 0.
	 */
	private static Integer scanStart = 0;
	private static Integer doneCount = 0;
	/**
	 * Entries handled so far and the total entries of the current run, shown as "done / total".
	 */
	private static Integer totalCount = 0;

	/**
	 * Reads the directory entries from the cache and starts the thumb caching tasks.
	 */
	public static class CacheRefreshTask extends AsyncTask<Void, Integer, Integer> {

		protected main activity = null;
		protected Cursor cursor;
		protected ProgressDialog progressDialog;
		/**
		 * -1 means the position is derived from activity.currentFileName while the rows are read.
		 */
		private int selectedPosition = -1;

		protected boolean running = false;
		protected String directory;
		protected boolean clearExisting;
		
		/**
		 * -1 means the grid scroll position is not restored.
		 */
		private int restorePosition;
		
		
		CacheRefreshTask(main parentActivity, String dirPath, int restorePosition,
		int selectedPosition, boolean clear) {
			activity = parentActivity;
			directory = dirPath;
			this.restorePosition = restorePosition;
			this.selectedPosition = selectedPosition;
			this.clearExisting = clear;
		}
		
		boolean isRunning() {
			return this.running;
		}
		
		@Override
		protected void onPreExecute() {
			activity.progressDone = 0.0f;
			// Locking here makes caching tasks from a previous run stop at their next check,
			// before this task replaces the entry array.
			activity.clickLocked = true;
			running = true;
			progressDialog = null;
						
			//TEMP, change ProgressDialog to dialog with ProgressBar
			File dir = new File(directory);
			// A non-cancelable spinner is shown only for directories with more than 512 entries.
			if (dir != null && dir.listFiles() != null && dir.listFiles().length > 512) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(activity.getResources().getString(R.string.app_message_many_files));
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}			
		}
		
		@Override
		protected Integer doInBackground(Void... args) {
			
			// The cache database must be open before the sync, query and trim calls below.
			CacheManager.ensureOpen();
			
			ImageEntry[] tempArray = null;
			
			startTime = System.currentTimeMillis();
			File dir = new File(directory);
			if (dir == null) {
				activity.currentPath = activity.currentPath.substring(0, activity.currentPath.lastIndexOf("/"));
				
			} else {
				File cacheDir = new File(activity.thumbsDir);
				if (!cacheDir.exists()) {
					// mkdir creates only the last path element, so the parent of thumbsDir must
					// already exist.
					cacheDir.mkdir();
				}
				
				long refreshTime = System.currentTimeMillis();
				if (dir.exists() && clearExisting) {
					// Syncs database rows with the directory only when a clear was requested and
					// the directory exists.
					CacheManager.syncDirectory(dir);
				}
	
				Log.e("100500", "*** *** *** ");
				Log.e("100500", "Cache.refreshFilesInDir(dir): " + (System.currentTimeMillis() - refreshTime) + "ms");
				long createTime = System.currentTimeMillis();
				
				//Fill the cursor
				cursor = activity.queryCache();
				
				//Start at the first position
				activity.moveCursorToFirst(cursor);
				
				Log.e("100500", "CreateCursor: " + (System.currentTimeMillis() - createTime) + "ms");
				createTime = System.currentTimeMillis();
				
				//Assign to cachedImageArray
				if (cursor != null && cursor.getCount() > 0) {
					activity.progressDone = 0.0f;
					activity.progressStep = 100.0f / cursor.getCount();
					tempArray = new ImageEntry[cursor.getCount()];
	
					int directoryCount = 0;
					for (int i = 0; i < cursor.getCount(); i++) {
						tempArray[i] = new ImageEntry();
						
						// Column indexes are fixed positions in the row returned by
						// activity.queryCache(). Reordering that query's columns means updating
						// every index here.
						tempArray[i].rowId = cursor.getInt(0);
						tempArray[i].name = cursor.getString(2);
						tempArray[i].size = cursor.getLong(4);
						
						// Any non-zero value marks a directory.
						if (cursor.getInt(5) == 0) {
							tempArray[i].isDirectory = false;
						} else {
							tempArray[i].isDirectory = true;
						}
	
						tempArray[i].thumbName = cursor.getString(9);
						tempArray[i].width = cursor.getInt(12);
						tempArray[i].height = cursor.getInt(13);
						tempArray[i].thumbQuality = cursor.getInt(10);
	
						tempArray[i].sortKey = cursor.getInt(6);
						// Every entry starts at flags 0 (unclaimed), which nextUncachedIndex looks
						// for.
						tempArray[i].flags = 0;
						tempArray[i].selected = false;
						
						if (selectedPosition == -1) {
							if (tempArray[i].isDirectory) {
								directoryCount++;
							} else {
								if (activity.currentFileName.equals(tempArray[i].name)) {
									// Stores the file's index among non-directories seen so far.
									// For example, with rows [dirA, dirB, x.jpg, y.jpg] and
									// currentFileName "y.jpg", i is 3 and directoryCount is 2, so
									// selectedPosition becomes 1.
									selectedPosition = i - directoryCount;
								}
							}
						}
						
						// Fields are read from the current row, so the loop depends on the cursor
						// having been moved to the first row before it.
						cursor.moveToNext();
					}	
				}
				Log.e("100500", "Create tempArray: " + (System.currentTimeMillis() - createTime) + "ms");
				createTime = System.currentTimeMillis();
				
				// Assigned before publishProgress so the UI update below shows the new entries
				// before any thumb is made.
				activity.cachedImageArray = tempArray;
				Log.e("100500", "activity.cachedImageArray = tempArray; " + (System.currentTimeMillis() - createTime) + "ms");
				createTime = System.currentTimeMillis();
	
				publishProgress(0);
				
				//Wait until the previous caching tasks have finished
				while(hasPendingWork()) {
					try {
						// Polls every 10 ms. An interrupt is only printed and the wait goes on.
						Thread.sleep(10);
					} catch (InterruptedException ite) {
						ite.printStackTrace();
					}
				}
				
				//Allow the caching tasks to run again
				activity.clickLocked = false;

				Log.e("100500", "WAIT: " + (System.currentTimeMillis() - createTime) + "ms");
				createTime = System.currentTimeMillis();
				
				
				// Trimming runs after the unlock, so it can overlap with the next caching tasks.
				CacheManager.trimCache();
				
				Log.e("100500", "Time to Clear Old Cache: " + (System.currentTimeMillis() - createTime) + "ms");
			}
			
			// onPostExecute does not inspect this value.
			return 100500;
		}
		
		@Override
		protected void onProgressUpdate(Integer... args) {
			super.onProgressUpdate();
			// Runs on the UI thread and hands the freshly read entries to the grid.
			activity.gridAdapter.setImages(activity.cachedImageArray);
		}
		
		@Override
		protected void onPostExecute(Integer success) {
			super.onPostExecute(success);
			activity.goBackTo(selectedPosition);
			activity.progressBar.setProgress(0);
			activity.progressText.setText("");
			activity.progressPercent.setText("");
			
			//Restore the grid position
			if (restorePosition != -1) {
				if (activity.imageGrid.getCount() > 0) {
					// The adapter is set again before the selection is applied to the restored
					// position.
					activity.imageGrid.setAdapter(activity.gridAdapter);
					activity.imageGrid.setSelection(restorePosition);
				}
			}
			
			// Both times are reset here, before the tasks start, so the tasks' 70 ms throttle and
			// the 750 ms delay of the progress bar count from this moment.
			lastProgressTime = System.currentTimeMillis();
			startTime = System.currentTimeMillis();
			
			if (activity.cachedImageArray != null && activity.cachedImageArray.length > 0) {
				scanStart = 0;
				doneCount = 0;
				totalCount = activity.cachedImageArray.length;
				
				// A new array per run. Each task clears only the slot matching its index when it
				// finishes.
				activity.threadActive = new boolean[activity.coresNum];
				for (int i = 0; i < activity.coresNum; i++) {
					activity.threadActive[i] = true;
					ImageCacheTask task = new ImageCacheTask(activity, i, directory);
					// executeParallel runs the tasks on the thread pool, so they work on the array
					// at the same time instead of one after another.
					AsyncTaskCompat.executeParallel(task);
				}
			} else {
				activity.progressLayout.setVisibility(View.GONE);
			}
			
			//Release heavy resource
			this.running = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
	
	
	
	
	
	/**
	 * This task will cache all the images in the current directory.
	 */
	public static class ImageCacheTask extends AsyncTask<Void, Integer, Integer> {

		protected main activity = null;
		protected int index;
		protected String directory;

		protected int jpegQuality;
		protected float scale;

		ImageCacheTask(main parentActivity, int index, String dirPath) {
			activity = parentActivity;
			this.index = index;
			directory = dirPath;
			
			// Maps cacheQuality 0..4 to a JPEG quality and a decode scale. Any other value leaves
			// both at their Java defaults of 0.
			switch (activity.cacheQuality) {
				case 0:
					jpegQuality = 50;
					scale = 0.65f;
					break;
					
				case 1:
					jpegQuality = 50;
					scale = 0.75f;
					break;
					
				case 2:
					jpegQuality = 60;
					scale = 0.85f;
					break;
					
				case 3:
					jpegQuality = 70;
					scale = 1.0f;
					break;
					
				case 4:
					jpegQuality = 80;
					scale = 1.0f;
					break;
			}
		}

		@Override
		protected Integer doInBackground(Void... args) {
			
			int cachingCount = 0;
			File dir = new File(directory);
			
			if (dir == null) {
				//ERROR
				return 100500;
			} else {
				if (dir.exists()) {
					// The loop ends when a refresh locks clicks or when no unclaimed entry is
					// left.
					while (!activity.clickLocked) {
						synchronized(ImageCache.class) {
							Long current = System.currentTimeMillis();
							// lastProgressTime is refreshed on every check, not only after a
							// publish. A publish therefore happens only when more than 70 ms
							// passed since the previous check by any task.
							if (current - lastProgressTime > 70L) {
								publishProgress(activity.progressDone.intValue());
							}
							lastProgressTime = current;
						}
						boolean resize = false;
						
						ImageEntry imageEntry = new ImageEntry();
						int position = -1;
						
						if (activity.cachedImageArray != null) {
							// Claims an entry by marking it 1 under the class lock, so no two
							// tasks process the same position.
							position = nextUncachedIndex();
							if (position == -1) {
								break;
							}
							
							// Uses the same array lock as the write-back below.
							synchronized(activity.cachedImageArray) {
								imageEntry = activity.cachedImageArray[position];
							}
							
							//Check if file thumb exists in cache
							if (ImageCommanderUtils.isNotEmpty(imageEntry.thumbName)) {
								File entryFile = new File(activity.thumbsDir + "/" + imageEntry.thumbName);
								
								if (!entryFile.exists()) {
									resize = true;
									
								} else {
									// Directories skip the quality comparison. Files keep their
									// thumb only if it was made at the current cacheQuality.
									if (imageEntry.isDirectory || imageEntry.thumbQuality == activity.cacheQuality) {
										//Quality is ok
										//Check for settings change (column width change)
										//Also check for manual 'Rebuild cache'
										if (activity.forceRebuild) {
											resize = true;
											entryFile.delete();	
											
										} else {
											//Check if scale factor has changed, eg, column width change
											if (!imageEntry.isDirectory) {
												int minSize = Math.min(imageEntry.width, imageEntry.height);
												
												//FIXME const
												//FIXME calculate once !!!
												//FIXME how to deal with image 1:9 (vertical panoramic)
												
												boolean minBase = 
														((activity.screenHalfWidth - (activity.thumbCols + 1)) / activity.thumbCols) * scale >= (activity.baseThumbSize * activity.density) * scale
														&&
														Math.abs(minSize - (activity.baseThumbSize * activity.density) * scale) < 5.0f;
												
												// Compares the scaled column width with the thumb's
												// smaller side. For example, a scaled column width
												// of 152 and a stored smaller side of 120 give a gap
												// of 32, which is over 10, so the thumb is rebuilt
												// unless minBase holds.
												if (Math.abs((((activity.screenHalfWidth - (activity.thumbCols + 1)) / activity.thumbCols) * scale) - minSize) > 10.0f
														&& !minBase) {
													
													//Different column count than last time, make new thumb
													resize = true;
													entryFile.delete();
													
												} else {
													//Entry image width matches
													imageEntry.flags = 2;
												}
												
											} else {
												//Thumb exists folder image
												imageEntry.flags = 2;
											}
										}
										
									} else {
										//Wrong quality setting (quality changed on options)
										resize = true;
										entryFile.delete();
									}
								}
							} else {
								// A directory without a thumb name keeps flags at 1 and gets no
								// thumb.
								if (!imageEntry.isDirectory) {
									//Create thumb
									resize = true;
								}
							}
						}
						
						//2 = thumb created
						if (!imageEntry.isDirectory && imageEntry.flags != 2) {
							// forceRebuild forces a new thumb for every file that is not yet
							// marked ready.
							if (activity.forceRebuild) {
								resize = true;	
							}
		
							if (resize) {
								// Clicks are checked before and after the slow decode so that a
								// refresh stops this task quickly.
								if (activity.clickLocked) {
									break;
								}						
								
								Bitmap bitmap = ImageCommanderUtils.decodeScaledBitmap(this.directory + "/" + imageEntry.name, scale);
								
								if (activity.clickLocked) {
									break;
								}
								
								if (bitmap != null) {
									//Set the thumb name, without extension
									imageEntry.thumbName = System.currentTimeMillis() + "_" + Long.toString(position);
									imageEntry.width = bitmap.getWidth();
									imageEntry.height = bitmap.getHeight();
									
									//Save resized file
									boolean saveFailed = true;
									try {
										
										//Only begin creation of new thumb if not canceled
										//before loading bitmap
										if (activity.clickLocked == true) {
											break;
										}
										
										String path = activity.thumbsDir + "/" + imageEntry.thumbName;
										FileOutputStream fos = new FileOutputStream(path);
										bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
										
										//Before writing and synchronizing to file,
										//check if canceled
										if (activity.clickLocked == true) {
											try {
												fos.close();
											} catch (IOException ioe) {
												//noop
											}
											bitmap.recycle();
											break;
										}
										
										try {
											fos.flush();
											// Syncing to disk before the database update below
											// means a recorded thumb always points to a complete
											// file.
											fos.getFD().sync();
											fos.close();
											saveFailed = false;
										} catch (IOException ioe) {
											// The unrecorded partial thumb is closed and removed.
											try {
												fos.close();
											} catch (IOException closeFailed) {
												//noop
											}
											new File(path).delete();
										}
										
										bitmap.recycle();
										
									} catch (FileNotFoundException fnfe) {
										//noop
									}
									
									if (!saveFailed) {
										String path = activity.thumbsDir + "/" + imageEntry.thumbName;
										File file = new File(path);
										
										// A refresh that started during the save leaves the new
										// file unrecorded, so the file is deleted.
										if (activity.clickLocked) {
											if (file.exists()) {
												file.delete();	
											}
											break;
										}
										
										//Record the new thumb
										CacheManager.updateThumb(imageEntry.thumbName, imageEntry.width, imageEntry.height, activity.cacheQuality,
												file.length(), imageEntry.rowId);
										
										cachingCount++;
										
										imageEntry.flags = 2;
									}
								}
							}
						}

						if (activity.clickLocked) {
							break;
						}
						
						//Update entry / record
						if (activity.cachedImageArray != null) {
							synchronized (activity.cachedImageArray) {
								if (!activity.clickLocked) {
									// A refresh assigns a new, possibly shorter array while
									// clickLocked is set, so the lock check and the bound check
									// keep a stale position from being written.
									if (position < activity.cachedImageArray.length) {
										activity.cachedImageArray[position] = imageEntry;
									}
								}
							}
						}
						
						//Progress update
						// The counters are boxed values that each update replaces, so the class is
						// the lock that every task shares.
						synchronized (ImageCache.class) {
							// progressStep is 100 divided by the entry count. For example, with 40
							// entries each step adds 2.5, so after 10 entries the bar shows 25.
							activity.progressDone += activity.progressStep;
						}
						
						synchronized (ImageCache.class) {
							doneCount++;
						}
						
						synchronized(ImageCache.class) {
							Long current = System.currentTimeMillis();
							if (current - lastProgressTime > 70L) {
								publishProgress(activity.progressDone.intValue());
							}
							lastProgressTime = current;
						}
					}
				}
			}
			
			return 100500;
		}
		
		/**
		 * Will be run on UI thread
		 */
		@Override
		protected void onProgressUpdate(Integer... args) {
			super.onProgressUpdate();
			
			if (!activity.clickLocked) {
				// The progress layout appears only if caching runs longer than 750 ms, so short
				// runs never show it.
				if (System.currentTimeMillis() - startTime > 750L
					&& activity.progressLayout.getVisibility() == View.GONE) {
					activity.progressLayout.setVisibility(View.VISIBLE);
				}
				activity.progressBar.setProgress(args[0].intValue());
				// Uses the static counters shared by all tasks of the current run.
				activity.progressText.setText(String.valueOf(doneCount) + " / " + String.valueOf(totalCount));
				activity.progressPercent.setText(args[0] + " %");
				
				//Changes made during scroll should be seen as new icons arrive also
				activity.gridAdapter.setImages(activity.cachedImageArray);
				activity.pagerAdapter.setImages(activity.cachedImageArray, false);
			}
		}
		
		@Override
		protected void onPostExecute(Integer res) {
			super.onPostExecute(res);
			
			synchronized (activity.threadActive) {
				activity.threadActive[index] = false;
			}
			// onPostExecute runs on the UI thread, so the tasks finish one after another here.
			// Only the last one sees no active slot and performs the cleanup.
			boolean processFinished = !(hasPendingWork());
			
			if (processFinished) {
				activity.forceRebuild = false;
				activity.progressLayout.setVisibility(View.GONE);
				activity.progressBar.setProgress(0);
				activity.progressText.setText("");
				activity.progressPercent.setText("");
				
				// From here on startTime holds the elapsed milliseconds of the whole caching run.
				startTime = System.currentTimeMillis() - startTime;
				// The toast appears only when work was done and the run took over two seconds. For
				// example, 3456 ms is shown as 3.5 with one fraction digit.
				if (doneCount > 0 && startTime > 2000L) {								
					NumberFormat nf = NumberFormat.getNumberInstance();
					nf.setMinimumFractionDigits(1);
					nf.setMaximumFractionDigits(1);
					float seconds = startTime / 1000f;
					
					Toast.makeText(activity, activity.getResources().getString(R.string.app_message_dir_cached) + " " + nf.format(seconds) + " " + activity.getResources().getString(R.string.app_item_seconds),
															Toast.LENGTH_SHORT).show(); 
				}
		
				if (!activity.clickLocked) {				
					//Notify images data changed
					new Handler().postDelayed(new Runnable() {
						public void run() {
							activity.gridAdapter.setImages(activity.cachedImageArray);
							activity.pagerAdapter.setImages(activity.cachedImageArray, true);
						}
					}, 600);
				}			
			}
		}
	}
	
	/**
	 * @return The index of the next uncached entry (marked as in progress), or -1
	 */
	private static synchronized int nextUncachedIndex() {
		// cachedImageArray and threadActive are read through the class name, so they are the same
		// static fields that the tasks reach through activity.
		int first = main.imageGrid.getFirstVisiblePosition();
		int last = main.imageGrid.getLastVisiblePosition();
		int index = -1;
		
		//Prefer the entries currently visible in the grid
		if (main.cachedImageArray != null
				&& last < main.cachedImageArray.length
				&& first <= last) {
			
			// Visible entries are claimed first, for example entry 10 in a visible range of 8 to
			// 15, even if scanStart is 3. A claim here does not move scanStart.
			for (int i = first; i <= last; i++) {
				if (main.cachedImageArray[i].flags == 0) {
					index = i;
					break;
				}
			}
		}
		
		//Otherwise continue scanning from the last found position
		if (index == -1 && main.cachedImageArray != null) {
			for (int i = scanStart; i < main.cachedImageArray.length; i++) {
				if (main.cachedImageArray[i].flags == 0) {
					index = i;
					// Resuming after the found index avoids rescanning the entries already
					// claimed.
					scanStart = i + 1;
					break;
				}
			}
		}
		
		if (index != -1)	{
			//1 = thumb in progress
			main.cachedImageArray[index].flags = 1;
		}
		
		return index;
	}	
	
	/**
	 * @return True while any caching task is still active
	 */
	private static synchronized boolean hasPendingWork() {
		// Returns true if any slot is still true, and false when threadActive is null. It uses the
		// class lock like nextUncachedIndex, plus the array lock used by the tasks' onPostExecute.
		boolean pending = false;
		if (main.threadActive != null) {
			synchronized (main.threadActive) {
				if (main.threadActive != null) {
					for (int i = 0; i < main.threadActive.length; i++) {
						if (main.threadActive[i]) {
							pending = true;
						}
					}
				}
			}
		}
		return pending;
	}
}
