package com.raldanex.apps.imagecommander;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

/**
 * Launch activity. It passes an image opened from another app on to main and, on the first start,
 * runs the setup in StartupTask before opening main.
 */
public class Splash extends AppCompatActivity {
	final int storagePermissionRequest = 56;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
		setContentView(R.layout.activity_splash);

		String targetDirPath = null;
		String targetFileName = null;

		Intent launchIntent = getIntent();

		if(launchIntent != null) {
      String action = launchIntent.getAction();
      String type = launchIntent.getType();


      // Only a VIEW intent with an image MIME type supplies a target. Any other launch, or a
      // content URI that the provider maps to no file, leaves both target values null, so the
      // stored path and file name stay as they were.
      if (Intent.ACTION_VIEW.equals(action) && type != null) {
		  	if (type.startsWith("image/")) {
				  Uri path = launchIntent.getData();
					if (path != null) {
						String filePath = path.getPath();
						// A content URI's path names no file: the provider's _data column gives it.
						if ("content".equals(path.getScheme())) {
							filePath = null;
							Cursor cursor = getContentResolver().query(path, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
							if (cursor != null) {
								int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
								if (column != -1 && cursor.moveToFirst()) {
									filePath = cursor.getString(column);
								}
								cursor.close();
							}
						}
						File fl = filePath != null ? new File(filePath) : null;
						if (fl != null) {
							// Splits the file path into folder and name, e.g. "/sdcard/DCIM/a.jpg"
							// gives "/sdcard/DCIM" and "a.jpg".
							targetDirPath = fl.getParentFile().getPath();
							targetFileName = fl.getName();
						}
					}
			  }
			}
		}

		// Setup has already run in this process, so only the target is copied into main before it
		// is started.
		if (main.initialized) {
			if (targetDirPath != null && targetFileName != null) {
				main.currentPath = targetDirPath;
				main.currentFileName = targetFileName;
			}
			Intent intent = new Intent(this, main.class);
			startActivity(intent);
			finish();
		}
    else {
		  // Setup creates folders and files under the data directory, so it waits for storage
		  // permission. When a request is made here, onRequestPermissionsResult recreates the
		  // screen once it is granted, so that the setup starts below with the target saved.
		  if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    ActivityCompat.requestPermissions(this,
			          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			          storagePermissionRequest);
			}
			else {

				if (targetDirPath != null && targetFileName != null) {
					// The target has to be saved because StartupTask calls main.loadSettings
					// again, which would otherwise replace it with the stored value. Loading first
					// keeps the other stored settings in the save.
					// StartupTask has not set the preferences yet on this path.
					main.preferences = getSharedPreferences("photoCommanderPrefs", MODE_PRIVATE);
					main.loadSettings();
					main.currentPath = targetDirPath;
					main.currentFileName = targetFileName;
					main.saveSettings();
				}

        new StartupTask(this).execute();
			}
		}
	}

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	  switch (requestCode) {
		  // Matches the request code passed above. An empty result (cancelled request) or a denial
		  // closes the splash without running setup.
		  case storagePermissionRequest: {
		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					recreate();
				}
		    else {
		      finish();
				}
			  break;
		  }
	  }
  }

/**
 * Runs the setup off the UI thread, then opens main and closes the owning activity.
 */
public class StartupTask extends AsyncTask<Void, Integer, Integer> {

    protected Splash owner =null;

    StartupTask(Splash activity) {
        this.owner = activity;
    }

        @Override
        protected void onPreExecute() {}


        @Override
        protected Integer doInBackground(Void...voids) {
            return initApp(voids);
        }

        @Override
        protected void onProgressUpdate(Integer...progress) {
            reportProgress(progress);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onLoaded(result);
        }

    protected Integer initApp(Void...voids) {
        try {
            main.processorCount = Runtime.getRuntime().availableProcessors();
        } catch (Exception e) {
        }

        main.storageRoots = StorageUtils.getStorageVolumes(Splash.this);
        main.storagePaths = StorageUtils.getParentPaths(main.storageRoots);
				main.dataDir = ImageCommanderUtils.getAppFilesPath(Splash.this);
				main.databaseDir = Splash.this.getDatabasePath("cache").getParent() + "/";

        main.preferences = Splash.this.getSharedPreferences ("photoCommanderPrefs", MODE_PRIVATE);

        main.loadSettings();
				File file = new File(main.dataDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // dataDir is joined with no separator, so it has to end with "/".
        main.thumbsDir = main.dataDir + "thumbs";
        File thumbsDir = new File (main.thumbsDir);
        if (!thumbsDir.exists()) {
          thumbsDir.mkdir();
        }

				File pathDir = new File (main.databaseDir);
				if (!pathDir.exists()) {
					pathDir.mkdir();
				}

        // The bundled database is copied in when the file is missing or the four bytes read by
        // readVersion form a negative number.
        if (CacheManager.readVersion(main.databaseDir)<0 || !CacheManager.cacheFileExists()) {
          CacheManager.copyRawResource(Splash.this.getApplicationContext(), Splash.this.getPackageName(), "cache", "cache");
        }

      // Strips one trailing slash, e.g. "/sdcard/DCIM/" becomes "/sdcard/DCIM".
      if (main.currentPath.lastIndexOf("/") == main.currentPath.length()-1) {
        main.currentPath = main.currentPath.substring(0, main.currentPath.length()-1);
      }

			main.screenWidth = ImageCommanderUtils.getScreenWidth(Splash.this);
			main.screenHeight = ImageCommanderUtils.getScreenHeight(Splash.this);
      main.navigationBarHeight = ImageCommanderUtils.getNavigationBarHeight(Splash.this);
			main.statusBarHeight = ImageCommanderUtils.getStatusBarHeight(Splash.this);
      // Three thumbnails fit across the screen, e.g. 1080 px wide gives 360.
      main.thumbSize = main.screenWidth/3;

			float density = Splash.this.getResources().getDisplayMetrics().density;

			// Turns the dp values held in main into pixels, e.g. 8 at density 2.0 gives 16.
			// Running this twice in one process would scale them twice. main.initialized, set in
			// onLoaded, keeps Splash from starting the task again, and the manifest keeps a
			// rotation from recreating Splash while the task runs.
			main.gridSpacing = (int) (main.gridSpacing * density);
			main.itemPadding = (int) (main.itemPadding * density);
			main.iconSize = (int) (main.iconSize * density);
			main.rowHeight = (int) (main.rowHeight * density);
			main.headerHeight = (int) (main.headerHeight * density);
			ImageCommanderUtils.init();
      CacheManager.ensureOpen();
        return 100500;
    }

    protected void reportProgress(Integer...data) {
        super.onProgressUpdate();
    }

    protected void onLoaded(Integer result) {
        super.onPostExecute(result);

        // Set before main opens, so later launches skip setup and go straight to main.
        main.initialized = true;

        Intent intent = new Intent(Splash.this, main.class);
				owner.startActivity(intent);
				owner.finish();
    }
    }
}
