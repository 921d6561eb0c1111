/*
 * Runs the browser screen. onCreate builds a grid over cachedImageArray and a files-only pager,
 * applies the settings, counts the start for the rating prompt, then refresh starts
 * CacheRefreshTask to fill the entries for currentPath. Tapping a folder goes through openFolder
 * and refresh. Tapping a file turns its grid index into a files-only index for goBackTo, which
 * opens the pager. Back first closes the pager, then climbs to parent folders. Prefs marks changes
 * with refreshPending, which onResume applies. loadSettings needs preferences, which Splash sets
 * before main runs, and onPause saves the state.
 */
package com.raldanex.apps.imagecommander;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * The browser: a grid of the current folder with its thumbnails, and a pager that shows the
 * folder's images full screen. Its static fields hold the settings and the state that Splash,
 * Prefs, the dialogs and the caching tasks share.
 */
public class main extends AppCompatActivity {
	/**
	 * Menu item ids, also used by the tests to click the items.
	 */
	static final int MENU_PREFS = 1;
	static final int MENU_RATE = 2;

	// Set by the setup in Splash.
	public static SharedPreferences preferences = null;
	public static boolean initialized = false;
	public static int processorCount = Runtime.getRuntime().availableProcessors();
	public static String dataDir = "";
	public static String thumbsDir = "";
	public static String databaseDir = "";
	public static String storageRoots[] = null;
	public static String storagePaths[] = null;
	public static int volumeCount = 0;

	// Screen figures in pixels.
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * Half the shorter screen side; the setup test checks it as min(screenWidth, screenHeight) /
	 * 2.
	 */
	public static int screenHalfWidth = 0;
	public static int navigationBarHeight = 0;
	public static int statusBarHeight = 0;
	public static int thumbSize = 0;
	public static int thumbWidth = 0;
	public static int thumbWidthRotated = 0;
	public static float density = 1.0f;

	// In dp until the setup turns them into pixels.
	public static int gridSpacing = 1;
	public static int itemPadding = 4;
	public static int iconSize = 48;
	public static int rowHeight = 56;
	public static int headerHeight = 48;

	// Thumb sizes in dp: three columns of thumbSizeDp fit half of a 320 dp wide screen.
	public static int thumbSizeDp = 40;
	public static int maxThumbSizeDp = 200;
	public static int baseThumbSize = 40;

	// Settings, kept by saveSettings and loadSettings.
	public static String currentPath = "";
	public static String currentFileName = "";
	public static int thumbCols = 3;
	public static int thumbScale = 0;
	public static boolean showFileName = true;
	public static int cacheQuality = 2;
	/**
	 * Defaults to one caching task per available processor.
	 */
	public static int coresNum = processorCount;
	public static int cacheSize = 100;
	public static boolean showHiddenFiles = false;
	public static boolean showDeleteAlert = true;
	public static int theme = 0;
	/**
	 * applySettings adds one, so 0 still keeps one page on each side of the shown page.
	 */
	public static int offscreenPages = 0;
	public static int pageAnimation = 0;
	public static int doubleTapZoom = 0;
	public static boolean showBottomBar = true;
	public static int slideshowDelay = 2;
	/**
	 * Starts counted since the last prompt; onCreate adds one each time, and the tests show it
	 * reset to 0 with a new promoThreshold between 14 and 23 once Dialogs.showPromo shows the
	 * prompt.
	 */
	public static int promoCounter = 0;
	public static int promoThreshold = 14;
	public static boolean rated = false;

	// Set by ImageCommanderUtils.applyBackground.
	public static int actionBarColor = Color.BLACK;
	public static int backgroundColor = Color.BLACK;
	public static boolean darkTheme = true;

	// Shared with the refresh and caching tasks.
	public static ImageEntry cachedImageArray[] = null;
	/**
	 * The tests set this to null and wait for it to become non-null, as the sign that the thumb
	 * tasks have started.
	 */
	public static boolean threadActive[] = null;
	/**
	 * The click listener ignores taps while this is true.
	 */
	public static boolean clickLocked = false;
	public static boolean forceRebuild = false;
	public static Float progressDone = 0.0f;
	public static float progressStep = 0.0f;
	/**
	 * Read and cleared only in onResume, so changes made in Prefs take effect once main is back in
	 * front.
	 */
	public static boolean refreshPending = false;
	public static boolean selectMode = false;

	/**
	 * Static, so the grid is reached as main.imageGrid from outside the activity, as the tests do.
	 */
	public static GridView imageGrid;
	FrameLayout mainLayout;
	ViewPager pager;
	LinearLayout progressLayout;
	ProgressBar progressBar;
	TextView progressText;
	TextView progressPercent;
	GridAdapter gridAdapter;
	ImagePagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mainLayout = (FrameLayout) findViewById(R.id.mainLayout);
		imageGrid = (GridView) findViewById(R.id.imageGrid);
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressText = (TextView) findViewById(R.id.progressText);
		progressPercent = (TextView) findViewById(R.id.progressPercent);
		pager = (ViewPager) findViewById(R.id.pager);

		gridAdapter = new GridAdapter();
		imageGrid.setAdapter(gridAdapter);
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps wait while a refresh replaces the entries.
				if (!clickLocked) {
					// The folder path is built as currentPath plus "/" plus the name, the same way
					// showEntryMenu builds it.
					if (cachedImageArray[position].isDirectory) {
						openFolder(currentPath + "/" + cachedImageArray[position].name);
					} else {
						// The pager counts files only, as CacheRefreshTask does.
						int filePosition = position;
						for (int i = 0; i < position; i++) {
							if (cachedImageArray[i].isDirectory) {
								filePosition--;
							}
						}
						goBackTo(filePosition);
					}
				}
			}
		});
		imageGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so no item click follows it.
				showEntryMenu(cachedImageArray[position]);
				return true;
			}
		});

		pagerAdapter = new ImagePagerAdapter();
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps currentFileName on the page being shown while swiping, so saveSettings
				// stores that image.
				currentFileName = pagerAdapter.files.get(position).name;
			}
		});

		// The columns and grid sizes are set before the first refresh builds any cells.
		applySettings();

		// Every start counts towards the rating prompt.
		promoCounter++;
		Dialogs.showPromo(this, false);

		// -1 keeps whatever grid position there is.
		refresh(-1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Prefs sets refreshPending when a change concerns the browser.
		if (refreshPending) {
			// Cleared first, so a later resume with no new change does not refresh again.
			refreshPending = false;
			// Saves the changed settings before they are applied and the folder is read again.
			saveSettings();
			applySettings();
			// Passes the first visible cell, so the grid stays where the user left it.
			refresh(imageGrid.getFirstVisiblePosition());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so the folder and the open file are stored even if the process
		// ends.
		saveSettings();
	}

	/**
	 * Applies the theme, the column count, the grid sizes and the pages kept aside by the pager.
	 */
	void applySettings() {
		ImageCommanderUtils.applyBackground(this, mainLayout);
		// Runs after applyBackground, which sets actionBarColor.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(actionBarColor));
		imageGrid.setNumColumns(thumbCols);
		ImageCommanderUtils.updateGridDimensions();
		pager.setOffscreenPageLimit(offscreenPages + 1);
	}

	/**
	 * Syncs currentPath into the cache and shows it; restorePosition -1 keeps the grid position.
	 */
	void refresh(int restorePosition) {
		// The task is started with execute, so cachedImageArray and the adapters change after this
		// returns; the tests settle the looper before reading them.
		new ImageCache.CacheRefreshTask(this, currentPath, restorePosition, -1, true).execute();
	}

	void openFolder(String path) {
		currentPath = path;
		// Cleared so the stored state never names a file from the folder that was left.
		currentFileName = "";
		// 0 shows the new folder from its top.
		refresh(0);
	}

	/**
	 * Opens the pager on a files-only position, as CacheRefreshTask counts it. -1 leaves the grid
	 * as it is.
	 */
	void goBackTo(int position) {
		// The pager list is rebuilt from the current entries each time. Notify is true, so the
		// pages are made anew even when the count is unchanged.
		pagerAdapter.setImages(cachedImageArray, true);
		if (position != -1) {
			// false jumps straight to the page without a smooth scroll.
			pager.setCurrentItem(position, false);
			pager.setVisibility(View.VISIBLE);
			// For example, position 2 in the photos folder sets the name to c.png.
			currentFileName = pagerAdapter.files.get(position).name;
		}
	}

	@Override
	public void onBackPressed() {
		// With the pager open, back only closes it, and the folder stays as it is.
		if (pager.getVisibility() == View.VISIBLE) {
			pager.setVisibility(View.GONE);
			currentFileName = "";
		}
		else {
			// Going up stops at the paths StorageUtils excludes, above a storage volume.
			String parent = new File(currentPath).getParent();
			if (parent != null && !StorageUtils.isExcludedPath(parent)) {
				openFolder(parent);
			}
			else {
				// The default back handling finishes the activity; backStopsAboveStorageVolume
				// checks this.
				super.onBackPressed();
			}
		}
	}

	void showEntryMenu(final ImageEntry entry) {
		final String path = currentPath + "/" + entry.name;
		String items[];
		if (entry.isDirectory) {
			items = new String[] {getString(R.string.app_item_dir_properties)};
		}
		else {
			items = new String[] {getString(R.string.app_item_file_properties), getString(R.string.app_item_share)};
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(entry.name);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only file entries have a second item, Share. For a folder, which is always 0, so
				// folders fall through to their properties.
				if (which == 1) {
					ImageCommanderUtils.shareImage(main.this, path);
				}
				else if (entry.isDirectory) {
					Dialogs.showDirProperties(main.this, path);
				}
				else {
					Dialogs.showFileProperties(main.this, path);
				}
			}
		});
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_PREFS, Menu.NONE, R.string.app_item_prefs);
		menu.add(Menu.NONE, MENU_RATE, Menu.NONE, R.string.app_item_rateus);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_PREFS:
				Prefs.showPrefs = true;
				startActivity(new Intent(this, Prefs.class));
				return true;
			case MENU_RATE:
				Dialogs.showPromo(this, true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The rows of currentPath in the grid's order: folders first, then by name. Hidden entries
	 * come only with showHiddenFiles. CacheRefreshTask reads the columns by position: 0 _id,
	 * 2 file_name, 4 file_size, 5 isDir, 6 sort key, 9 file_thumb, 10 thumb_quality, 12 thumb_w
	 * and 13 thumb_h; 11 is not filled.
	 */
	public static Cursor queryCache() {
		// sort_key is 0 for folders and 1 for files, so folders sort first, then names sort
		// without case. The second argument is "1" or "0": "1" makes the OR true for every row,
		// and "0" keeps only rows with hidden=0.
		return CacheManager.getDatabase().rawQuery(
				"SELECT _id, file_path, file_name, file_date, file_size, isDir, 1 - isDir AS sort_key, hidden, thumb_len, "
				+ "file_thumb, thumb_quality, NULL, thumb_w, thumb_h FROM cache "
				+ "WHERE file_path=? AND (hidden=0 OR ?) ORDER BY sort_key, file_name COLLATE NOCASE",
				new String[] {currentPath, showHiddenFiles ? "1" : "0"});
	}

	public void moveCursorToFirst(Cursor cursor) {
		// Returns quietly when there is no cursor.
		if (cursor != null) {
			cursor.moveToFirst();
		}
	}

	public static void loadSettings() {
		// Each default equals the field's own starting value, so an empty preferences file leaves
		// the settings as they are, apart from currentPath.
		thumbCols = preferences.getInt("thumbCols", 3);
		thumbScale = preferences.getInt("thumbScale", 0);
		showFileName = preferences.getBoolean("showFileName", true);
		cacheQuality = preferences.getInt("cacheQuality", 2);
		coresNum = preferences.getInt("coresNum", processorCount);
		cacheSize = preferences.getInt("cacheSize", 100);
		showHiddenFiles = preferences.getBoolean("showHiddenFiles", false);
		showDeleteAlert = preferences.getBoolean("showDeleteAlert", true);
		theme = preferences.getInt("theme", 0);
		offscreenPages = preferences.getInt("offscreenPages", 0);
		pageAnimation = preferences.getInt("pageAnimation", 0);
		doubleTapZoom = preferences.getInt("doubleTapZoom", 0);
		showBottomBar = preferences.getBoolean("showBottomBar", true);
		slideshowDelay = preferences.getInt("slideshowDelay", 2);
		// The first folder is the system DCIM folder, the one getStorageVolumes puts last.
		currentPath = preferences.getString("currentPath",
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath());
		currentFileName = preferences.getString("currentFileName", "");
		promoCounter = preferences.getInt("promoCounter", 0);
		promoThreshold = preferences.getInt("promoThreshold", 14);
		rated = preferences.getBoolean("rated", false);
	}

	public static void saveSettings() {
		// apply updates the stored preferences in memory at once and writes to disk in the
		// background, so loadSettings right after this reads the new values.
		preferences.edit()
				.putInt("thumbCols", thumbCols)
				.putInt("thumbScale", thumbScale)
				.putBoolean("showFileName", showFileName)
				.putInt("cacheQuality", cacheQuality)
				.putInt("coresNum", coresNum)
				.putInt("cacheSize", cacheSize)
				.putBoolean("showHiddenFiles", showHiddenFiles)
				.putBoolean("showDeleteAlert", showDeleteAlert)
				.putInt("theme", theme)
				.putInt("offscreenPages", offscreenPages)
				.putInt("pageAnimation", pageAnimation)
				.putInt("doubleTapZoom", doubleTapZoom)
				.putBoolean("showBottomBar", showBottomBar)
				.putInt("slideshowDelay", slideshowDelay)
				.putString("currentPath", currentPath)
				.putString("currentFileName", currentFileName)
				.putInt("promoCounter", promoCounter)
				.putInt("promoThreshold", promoThreshold)
				.putBoolean("rated", rated)
				.apply();
	}

	/**
	 * A cell per entry, at the entry's index in cachedImageArray.
	 */
	class GridAdapter extends BaseAdapter {
		/**
		 * Starts empty, so getCount is 0 until the first setImages; a null array passed in also
		 * becomes an empty one.
		 */
		ImageEntry images[] = new ImageEntry[0];

		void setImages(ImageEntry images[]) {
			this.images = images != null ? images : new ImageEntry[0];
			notifyDataSetChanged();
		}

		public int getCount() {
			return images.length;
		}

		public Object getItem(int position) {
			return images[position];
		}

		public long getItemId(int position) {
			// The position doubles as the id, because entries have no other stable key here.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are inflated only when the grid has no recycled view to reuse; otherwise every
			// field below is set again.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.row_grid, parent, false);
			}
			ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
			TextView name = (TextView) view.findViewById(R.id.name);
			ImageEntry entry = images[position];

			// Square cells, as wide as the grid makes its columns.
			thumb.getLayoutParams().height = imageGrid.getColumnWidth();
			if (entry.isDirectory) {
				// -1 means the name has no special icon; in the tests the DCIM folder gets
				// folder_dcim.
				int icon = ImageCommanderUtils.getFolderIcon(entry.name);
				thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				thumb.setImageResource(icon != -1 ? icon : R.drawable.folder);
			}
			else {
				// thumbScale 0 crops the thumb to fill the square cell; any other value fits the
				// whole thumb inside it.
				thumb.setScaleType(thumbScale == 0 ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
				// flags 2: the caching tasks found or made the thumb.
				if (entry.flags == 2) {
					// The thumb file is decoded each time the cell is bound; this adapter keeps no
					// bitmaps.
					thumb.setImageBitmap(BitmapFactory.decodeFile(thumbsDir + "/" + entry.thumbName));
				}
				else {
					// Clears any image left in a recycled cell from an earlier entry.
					thumb.setImageDrawable(null);
				}
			}
			name.setText(entry.name);
			// White names on the dark theme and black ones on the light theme.
			name.setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
			name.setVisibility(showFileName ? View.VISIBLE : View.GONE);
			return view;
		}
	}

	/**
	 * A page per file; folders are left out, so a page number is a files-only position.
	 */
	class ImagePagerAdapter extends PagerAdapter {
		/**
		 * Files of cachedImageArray in the same order, so a page number is a files-only position.
		 */
		ArrayList<ImageEntry> files = new ArrayList<ImageEntry>();

		void setImages(ImageEntry images[], boolean notify) {
			// The old count is taken before clearing, for the comparison below.
			int count = files.size();
			files.clear();
			if (images != null) {
				for (ImageEntry entry : images) {
					if (!entry.isDirectory) {
						files.add(entry);
					}
				}
			}
			// ViewPager fails on a page count that changed unannounced, so that always notifies.
			if (notify || files.size() != count) {
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages are made anew on each notify, since the folder may have changed.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The image is read from currentPath, so the list must belong to the folder currently
			// shown.
			String path = currentPath + "/" + files.get(position).name;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the width and height, so the sample size is chosen
			// against the screen before any pixels load.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = ImageCommanderUtils.calculateInSampleSize(options, screenWidth, screenHeight);
			options.inJustDecodeBounds = false;

			ImageView view = new ImageView(main.this);
			view.setImageBitmap(BitmapFactory.decodeFile(path, options));
			// The page must be added to the container and returned as its own key, because
			// isViewFromObject matches the view with this object.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem returned for this page.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
