/*
 * Static helpers for an image browser: recognizing image files, picking folder icons, sizing the
 * thumbnail grid from screen metrics kept in static fields of main, decoding square-fitted
 * thumbnails, and keeping two small text files. init must run after main.screenWidth and
 * main.screenHeight are set, because it derives density and screenHalfWidth, which the grid
 * arithmetic and decodeScaledBitmap read. scanner.txt in a cache folder is cleared by
 * resetScannerFile, filled line by line through appendScannerLine (as recordFilesRecursive does)
 * and read back whole by readScannerFile. copy_cut.txt holds the copy/cut list, written by
 * storeClipboardItems through writeClipboardFile and read by readClipboardFile.
 */
package com.raldanex.apps.imagecommander;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class ImageCommanderUtils
{
    private static int maxFileBytes = 10 * 1024*1024;

    /**
     * Written after every scanner.txt path, so readScannerFile's readLine splits the file back
     * into one path per line.
     */
    private static final String lineSeparator = System.getProperty ("line.separator");

    public static class ImageFileFilter
    {
        private static final String [] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };

        /**
         * Matches when the lowercased name ends with any listed extension, so "IMG_01.JPG" matches
         * "jpg"; the name is never opened or inspected.
         */
        public static boolean isImageFile (File file)
        {
            boolean result = false;

            for (String ext : IMAGE_EXTENSIONS)
            {
                if (file.getName ().toLowerCase ().endsWith (ext))
                {
                    result = true;
                    break;
                }
            }

            return result;
        }
    }
	


	/**
	 * Compares the lowercased name exactly, so "DCIM" and "Downloads" match but "Downloads2" does
	 * not; -1 means no special icon, and null gives -1 too.
	 */
	public static int getFolderIcon (String name)
	{
		int icon = -1;
		
		
		if (name != null)
		{
			String sName = name.toLowerCase ();
			
			if (sName.equals ("android"))
				icon = R.drawable.folder_android;
			else if (sName.equals ("book") || sName.equals ("books"))
				icon = R.drawable.folder_books;
			else if (sName.equals ("documents") || sName.equals ("my documents"))
				icon = R.drawable.folder_documents;
			else if (sName.equals ("dcim"))
				icon = R.drawable.folder_dcim;
			else if (sName.equals ("lost.dir"))
				icon = R.drawable.folder_system;
			else if (sName.equals ("download") || sName.equals ("downloads"))
				icon = R.drawable.folder_download;
			else if (sName.equals ("music") || sName.equals ("audio") || sName.equals ("mp3"))
				icon = R.drawable.folder_music;
			else if (sName.equals ("ringtones") || sName.equals ("ringtone"))
				icon = R.drawable.folder_ringtone;
			else if (sName.equals ("photo") || sName.equals ("photos") ||sName.equals ("pictures") || sName.equals ("images"))
				icon = R.drawable.folder_photo;
			else if (sName.equals ("movies") || sName.equals ("video") || sName.equals ("videos"))
				icon = R.drawable.folder_video;
		}
		
		return icon;
	}
	
	
	
	/**
	 * Only null and "" count as empty; a string of spaces returns true.
	 */
	public static boolean isNotEmpty (String s)
	{
		boolean result;
		
		
		if ((s == null) || (s.length () <= 0))
			result = false;
		else
			result = true;
		
		
		return result;
	}

	
	
	/**
	 * Cell widths for both orientations: fit as many cells as countItemsFit allows, then share the
	 * space left after one-pixel gaps. With screenHalfWidth 540 and thumbCols 3, a 1080-wide side
	 * fits 6 cells of (1080 - 6 - 1) / 6 = 178, and a 1920 side fits 10 of 190.
	 */
	static void updateGridDimensions ()
	{
		int itemCount = countItemsFit (main.screenWidth, main.thumbCols);
		main.thumbWidth = (main.screenWidth - itemCount - 1) / itemCount;

		
        itemCount = countItemsFit (main.screenHeight, main.thumbCols);
        main.thumbWidthRotated = (main.screenHeight - itemCount - 1) / itemCount;
	}
	
	
	
	/**
	 * Counts thumbnails of thumbSizeDp * density pixels, each with a one-pixel gap plus one edge
	 * pixel, inside screenHalfWidth. At 100 dp and density 2 each is 200 px, and i * 201 + 1 <=
	 * 540 holds for i = 1 and 2, so 2. The test only grows with i, so the count equals the largest
	 * fitting i.
	 */
	static int computeColumnCount ()
	{
		int result = 0;
		
		
		int desiredWidth = (int) (main.thumbSizeDp * main.density);
		
		for (int i = 1; i < 1000; i++)
			if (i * desiredWidth + i + 1 <= main.screenHalfWidth)
				result++;
		
		
		return result;
	}
	
	
	
	/**
	 * The cell width comes from splitting screenHalfWidth into itemCount cells, so the same cell
	 * size is reused across the full containerDimension; e.g. 540 and 3 give 178 px, and a 1080
	 * side fits 6 because 6 * 179 + 1 <= 1080 but 7 * 179 + 1 does not.
	 */
	static int countItemsFit (int containerDimension, int itemCount)
	{
		int result = 0;
		
		
		int desiredWidth = (main.screenHalfWidth - itemCount - 1) / itemCount;
		
		for (int i = 1; i < 1000; i++)
			if (i * desiredWidth + i + 1 <= containerDimension)
				result ++;
		
		
		return result;
	}
	

	
	/**
	 * Prefixes "copy_of_" until no file of that name exists in folder, e.g. "a.jpg" becomes
	 * "copy_of_a.jpg", then "copy_of_copy_of_a.jpg". After 502 prefixes it returns the last name
	 * built without checking it.
	 */
	static String uniqueFileName (String folder, String name)
	{
		String result = name;
		
		
		int ic = 0;
		File f = new File (folder + "/" + result);
		
		while (f.exists ())
		{
			result = "copy_of_" + result;
			f = new File (folder + "/" + result);
			
			if (ic > 500)
				break;
			ic++;
		}
		
		
		return result;
	}
	
	
	
	/**
	 * Tries "New Folder", then "New Folder(0)", "New Folder(1)" and so on; returns null when "New
	 * Folder" and "New Folder(0)" through "New Folder(500)" all exist, so callers must handle
	 * null.
	 */
	static String newFolderName (String folder)
	{
		String result = "New Folder";
		
		
		int ic = 0;
		File f = new File (folder + "/" + result);
		
		while (f.exists ())
		{
			result = "New Folder" + "(" + Integer.toString (ic) + ")";
			f = new File (folder + "/" + result);
			
			if (ic > 500)
			{
				result = null;
				break;
			}
			ic++;
		}
		
		
		return result;
	}
	
	
	static int countSelected ()
	{
		// A null cachedImageArray counts as nothing selected.
		int result = 0;
		
		
		if (main.cachedImageArray != null)
		{
			// Every entry in main.cachedImageArray must be non-null.
			for (int i = 0; i < main.cachedImageArray.length; i++)
			{
				if (main.cachedImageArray [i].selected)
					result++;
			}
		}

		
		return result;
	}
	
	
	
	/*
	 * If external storage is mounted, determine the app's external files folder.
	 */
	static String getAppFilesPath (Context context)
	{
		// Stays "" when storage is not mounted, context or its external files folder is null, or
		// any call throws; a found path ends in "/" so names can be appended directly.
		String currentDir = "";
		
		
		try
		{
			if (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ()))
			{
				if ((context != null) && (context.getExternalFilesDir (null) != null))
				{
					currentDir = context.getExternalFilesDir (null).getPath() + "/";
				}
			}
		}
		catch (Exception ex) {}
		
		return currentDir;
	}

	
	
	/**
	 * Reads the default display's metrics and returns the shorter side, e.g. 1080 for 1080 x 1920
	 * in either orientation.
	 */
	public static int getSmallerScreenDimension (Splash context)
	{
		int result;
		
		
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = context.getWindowManager ();
		
		
		wm.getDefaultDisplay ().getMetrics (dm);
		
		if (dm.heightPixels < dm.widthPixels)
			result = dm.heightPixels;
		else
			result = dm.widthPixels;
		
		
		return result;
	}
	

	
	/**
	 * Same metrics as getSmallerScreenDimension, returning the longer side.
	 */
	public static int getLargerScreenDimension (Splash context)
	{
		int result;
		
		
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = context.getWindowManager ();
		
		
		wm.getDefaultDisplay ().getMetrics (dm);
		
		if (dm.heightPixels > dm.widthPixels)
			result = dm.heightPixels;
		else
			result = dm.widthPixels;
		
		
		return result;
	}
	

	
	public static int getScreenWidth (Splash context)
	{
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = context.getWindowManager ();
		
		wm.getDefaultDisplay ().getMetrics (dm);
		
		return dm.widthPixels;
	}
	

	
	public static int getScreenWidth (main context)
	{
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = context.getWindowManager ();
		
		wm.getDefaultDisplay ().getMetrics (dm);
		
		return dm.widthPixels;
	}
	

	
	public static int getScreenHeight (Splash context)
	{
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = context.getWindowManager ();
		
		wm.getDefaultDisplay ().getMetrics (dm);
		
		return dm.heightPixels;
	}
	

	
	public static int getNavigationBarHeight (Splash context)
	{
		return getSystemDimension (context, "navigation_bar_height");
	}
	

	
	public static int getStatusBarHeight (Splash context)
	{
		return getSystemDimension (context, "status_bar_height");
	}
	

	
	/**
	 * The system's own dimension of that name in pixels, or 0 where the system has none.
	 */
	private static int getSystemDimension (Context context, String name)
	{
		int result = 0;
		// getIdentifier returns 0 when the "android" package has no dimen of that name, which is
		// why only ids above 0 are read.
		int id = context.getResources ().getIdentifier (name, "dimen", "android");
		
		if (id > 0)
			result = context.getResources ().getDimensionPixelSize (id);
		
		return result;
	}
	

	
	/**
	 * Sets what the grid arithmetic reads, once screenWidth and screenHeight are known: the
	 * density and half the shorter screen side, e.g. 540 for a 1080 x 1920 screen.
	 */
	static void init ()
	{
		main.density = Resources.getSystem ().getDisplayMetrics ().density;
		main.screenHalfWidth = Math.min (main.screenWidth, main.screenHeight) / 2;
		
		// Called last because it reads the screenHalfWidth just computed above.
		updateGridDimensions ();
	}
	

	
	public static float getScreenDensity (Splash context)
	{
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = context.getWindowManager ();
		
		wm.getDefaultDisplay ().getMetrics (dm);
		
		return dm.density;
	}
	
	
	

	/**
	 * Uses outWidth and outHeight from a bounds-only decode and picks the smaller rounded ratio.
	 * For 4000 x 3000 against 1000 x 1000 the ratios are 4 and 3, giving 3; when both sides
	 * already fit it stays 1.
	 */
	public static int calculateInSampleSize (BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth)
	    {
	        final int heightRatio = Math.round((float) height / reqHeight);
	        final int widthRatio = Math.round((float) width / reqWidth);
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    
	    return inSampleSize;
	}
	
	
	
	/**
	 * Doubles from 1 while both halved sides, divided by the current size, still exceed the
	 * request, so both decoded sides stay at least the request. For 4000 x 3000 against 200 x 200
	 * it goes 2, 4, 8 and stops, since 1500 / 8 = 187 is not above 200; the decode is 500 x 375.
	 */
	public static int calculateSampleSize (int width, int height, int reqWidth, int reqHeight)
	{     
	    int inSampleSize = 1;
	
	    if (height > reqHeight || width > reqWidth) 
	    {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	

	        while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth))
	        {
	            inSampleSize *= 2;
	        }
	    }
	    
	    return inSampleSize;
	}

	

	/**
	 * Decodes in three steps: bounds only, then a power-of-two subsampled decode, then an exact
	 * rescale so the image covers a square thumbnail side. Returns null when the bounds decode
	 * finds no image, the file is missing or reading fails.
	 */
	public static Bitmap decodeScaledBitmap (String filePath, float factor)
	{
		Bitmap result = null;
		
		
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inDensity = 0;
	    options.inJustDecodeBounds = true;
    	  
	    BitmapFactory.decodeFile (filePath, options);
	    // BitmapFactory sets outHeight to -1 when the bounds decode cannot read an image.
	    if (options.outHeight == -1)
	    {
	    	// no image
	    }
	    else
	    {
			// Target side: one grid cell of the half width, capped by maxThumbSizeDp in pixels,
			// scaled by factor, then both forced equal. With 540, 3 columns, 120 dp at density 2
			// and factor 1.5: cell 178, cap 240 gives 178, times 1.5 gives 267 for both.
			int maxThumbWidth = ((main.screenHalfWidth) - (main.thumbCols + 1)) / main.thumbCols;
			
			
			int maxThumbHeight = (int)((main.maxThumbSizeDp) * main.density);
			if (maxThumbWidth < maxThumbHeight)
				maxThumbHeight = maxThumbWidth;
			
			maxThumbWidth = (int) (maxThumbWidth * factor);
			maxThumbHeight = (int) (maxThumbHeight * factor);
			
			if (maxThumbWidth > maxThumbHeight)
				maxThumbWidth = maxThumbHeight;
			else
				maxThumbHeight = maxThumbWidth;

	
			// Must be cleared here or the second decode would again return bounds only; the same
			// options also carry the sample size into that decode.
			options.inJustDecodeBounds = false;
			options.inSampleSize = calculateSampleSize (options.outWidth, options.outHeight, maxThumbWidth, maxThumbHeight);
			
			
			File image = new File (filePath);
			if (image.exists ())
			{
				// Files under maxFileBytes (10 * 1024 * 1024 = 10485760 bytes) are read into
				// memory and decoded from the byte array. Larger ones are decoded straight from
				// the path. The array is each call's own, as the caching tasks decode in parallel,
				// and a file that fails to read gives no bitmap.
				if (image.length () < maxFileBytes)
				{
					try
					{
						byte [] buffer = FileUtils.readFileToByteArray (image);
						result = BitmapFactory.decodeByteArray (buffer, 0, buffer.length, options);
					}
					catch (IOException e) {}
				}
				else
				{
					result = BitmapFactory.decodeFile (filePath, options);
				}
			}
			else
				result = null;
			
			
			if (result != null)
			{
				// Dividing by the smaller ratio makes the shorter side equal the target and the
				// other at least as large. A 500 x 375 decode against 267 gives ratios 1.87 and
				// 1.40, so about 356 x 267.
				float scale_width = ((float)result.getWidth ()) / maxThumbWidth;
				float scale_height = ((float)result.getHeight()) / maxThumbHeight;
				
				float factorAdjust = Math.min (scale_width, scale_height);
				result = Bitmap.createScaledBitmap (result, Math.round (result.getWidth () / factorAdjust), 
						Math.round (result.getHeight () / factorAdjust), true);
			}
	    }
	    
	    return result;
	}
	
	
	
	/**
	 * main.theme indexes both colour arrays, so it must lie inside each; Color.parseColor throws
	 * IllegalArgumentException on a string it cannot parse. Themes 1 and 3 count as light and
	 * every other value as dark.
	 */
	public static void applyBackground (Context context, FrameLayout layout)
	{
		// actionbar color
		String s1 = context.getResources ().getStringArray (R.array.array_bk_ab) [main.theme];
		main.actionBarColor = Color.parseColor (s1);
		
		
		// background color
		s1 = context.getResources ().getStringArray (R.array.array_bk) [main.theme];
		
		main.backgroundColor = Color.parseColor (s1);
		layout.setBackgroundColor (main.backgroundColor);
		
		
		// whether dark or light
		main.darkTheme = true;
		if ((main.theme == 1) || (main.theme == 3))
			main.darkTheme = false;
	}
	
	

	/**
	 * Depth-first walk that records each folder's path before its contents; the starting folder
	 * itself is not recorded. list() returning null, for an unreadable or non-folder path, records
	 * nothing, and each line reopens scanner.txt.
	 */
	public static void recordFilesRecursive (String cacheFolder, File folder)
	{
		String [] children = folder.list ();
		
		if (children != null)
			for (int i = 0; i < children.length; i++)
			{
				File child = new File (folder.getPath () + "/" + children [i]);
				
				if (child.isDirectory ())
				{
					appendScannerLine (cacheFolder, child.getPath ());
					recordFilesRecursive (cacheFolder, child);
				}
				else
				{
					appendScannerLine (cacheFolder, child.getPath ());
				}
			}
	}
	
	
	/**
	 * Leaves an empty scanner.txt ready for appends; failures to delete or create are ignored.
	 */
	public static void resetScannerFile (String cacheFolder)
	{
		File file = new File (cacheFolder, "scanner.txt");
	
		try
		{
			file.delete ();
		}
		catch (Exception ex) {}
		
		try
		{
			file.createNewFile ();
		}
		catch (IOException ex) {}
	}
	
	
	
	/**
	 * Synchronized on the class so appends from several threads do not interleave; the file is
	 * opened in append mode per call, and on an IOException that line is lost.
	 */
	public synchronized static void appendScannerLine (String cacheFolder, String filePath)
	{
		File file = new File (cacheFolder, "scanner.txt");
		PrintWriter writer = null;
		
		try
		{
			if (!file.exists ())
				file.createNewFile ();
			
			writer = new PrintWriter (new FileOutputStream (file.getPath (), true));
			writer.write (filePath + lineSeparator);
		}
		catch (IOException ex)
		{
			ex.printStackTrace ();
		}
		finally
		{
			if (writer != null)
			{
				writer.flush ();
				writer.close ();
			}
		}
	}
	
	
	
	/**
	 * Reads the file twice: once to count lines and size the array, then to fill it. The fill
	 * stops at the counted length, so lines appended in between are dropped, and a read failure
	 * leaves trailing entries null. Null means no file; an empty file gives an empty array.
	 */
	public static String [] readScannerFile (String cacheFolder)
	{
		String [] result = null;
		
		File file = new File (cacheFolder, "scanner.txt");
		
		
		if (file.exists ())
		{
			int lines = 0;
			
			try
			{
				InputStream instream = new FileInputStream (file);
				BufferedReader bufferedReader = new BufferedReader (new InputStreamReader (instream));
	
				while (bufferedReader.readLine () != null) 
					lines++;
	
				bufferedReader.close ();
				instream.close ();
			}
			catch (IOException e)
			{
				e.printStackTrace ();
			}
			
			
			result = new String [lines];
			
			
			try
			{
				int i = 0;
				InputStream instream = new FileInputStream (file);
				BufferedReader bufferedReader = new BufferedReader (new InputStreamReader (instream));
	
				while (true)
				{
					String line = bufferedReader.readLine ();
					
					if (line == null)
						break;
					
					if (i < result.length)
					{
						result [i] = line;
						i++;
					}
					else
						break;
				}
	
				bufferedReader.close ();
				instream.close ();
			}
			catch (IOException e)
			{
				e.printStackTrace ();
			}
		}
		
		return result;
	}
	
	

	/**
	 * In select mode the list is every selected entry's name; otherwise it is the last path
	 * segment of dir. Both cases record main.currentPath as the source folder in the app's
	 * internal files folder.
	 */
	public static void storeClipboardItems (Context mContext, String dir)
	{
		if (main.selectMode)
		{
			if (main.cachedImageArray != null)
			{
				int i, i2 = 0;
				
				
				i2 = countSelected ();
				String [] files = new String [i2];
				
				i2 = 0;
				
				for (i = 0; i < main.cachedImageArray.length; i++)
				{
					if (main.cachedImageArray [i].selected)
					{
						files [i2] = main.cachedImageArray [i].name;
						i2++;
					}
					
					// Stops once the array is full; with nothing selected the array has length 0,
					// so the loop ends on its first entry and a count of 0 is written.
					if (i2 == files.length)
						break;
				}
				
			
				writeClipboardFile (mContext.getFilesDir ().getPath (), main.currentPath, files);
			}
		}
		else
		{
			// not in select mode, just this one
			String [] files = new String [1];
			
			File file = new File (dir);
			files [0] = file.getName ();
			
			writeClipboardFile (mContext.getFilesDir ().getPath (), main.currentPath, files);
		}
	}

	
	
	public static void writeClipboardFile (String storage, String sourceDir, String [] files)
	{
		File file = new File (storage, "copy_cut.txt");
		FileOutputStream os;
		File folder = new File (storage);
		
		
		// create the folder if needed
		if (!folder.exists ())
		{
			folder.mkdir ();
		}
		
		
		// now try to write the file
		try
		{
			file.delete ();
		}
		catch (Exception ex) {}
		
		try
		{
			file.createNewFile ();
		}
		catch (IOException ex) {}
	    
	    
		try
		{
			os = new FileOutputStream (file);
			BufferedWriter bos = new BufferedWriter (new OutputStreamWriter (os));
			
			
			bos.write (sourceDir);
			bos.newLine ();
			bos.write (Integer.toString (files.length));
			bos.newLine ();

			for (int i = 0; i < files.length; i++)
			{
				bos.write (files [i]);
				bos.newLine ();
			}

			
			bos.close ();
			os.close ();
		}
		catch (IOException ex)
		{
			// A partial list is no clipboard: readClipboardFile then finds none.
			file.delete ();
		}
	}
	

	
	/**
	 * Returns [0] = source directory followed by the names, with length count + 1. Returns null
	 * when copy_cut.txt is missing or has no count line.
	 */
	public static String [] readClipboardFile (String storage)
	{
		String [] files;
		String line, sCount;
		int lineCount;
		
	
		File file = new File (storage, "copy_cut.txt");
		
		
		if (file.exists ())
		{
			files = null;
			
			
			try
			{
				InputStream fis = new FileInputStream (file);
				BufferedReader bufferedReader = new BufferedReader (new InputStreamReader (fis));
				
				
				// source directory
				line = bufferedReader.readLine ();
				sCount = bufferedReader.readLine ();
				lineCount = Integer.valueOf (sCount);
				
				
				// files
				files = new String [lineCount + 1];
				
				files [0] = line;

				int i = 1;
				// Names fill indexes 1 onward in file order; fewer names than the count leaves
				// trailing entries null.
				while ((line = bufferedReader.readLine ()) != null) 
				{
					files [i] = line;
					i++;
				}

				bufferedReader.close ();
				fis.close ();
			}
			catch (IOException | NumberFormatException e)
			{
				// An empty or cut file has no count line: files stays null.
				e.printStackTrace ();
			}

			
			return files;
		}
		else
			return null;
	}

	
	
	/**
	 * Names whose file is missing are skipped, and the rest are sent as file Uris under one
	 * image/jpeg type through a chooser.
	 */
	public static void shareMultipleImages (Context context, String path, String [] selectedItems)
	{
		ArrayList<Uri> uris = new ArrayList<Uri> ();
		
		for (String item : selectedItems)
		{
			File file = new File (path + "/" + item);
		
			if (file.exists ())
			{
				Uri uri = Uri.fromFile (file);
				uris.add (uri);
			}
		}
		
		
		Intent shareIntent = new Intent (Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType ("image/jpeg");
		shareIntent.putParcelableArrayListExtra (Intent.EXTRA_STREAM, uris);	
		context.startActivity (Intent.createChooser (shareIntent, context.getString (R.string.app_item_share)));
	}
	
	

	/**
	 * Single-file share as a file Uri, with read permission granted to the receiving app.
	 */
	public static void shareImage (Context context, String path)
	{
		File file = new File (path);
		Intent share = new Intent ();
		
		share.setAction (Intent.ACTION_SEND);
		share.putExtra (Intent.EXTRA_STREAM, Uri.fromFile (file));
		share.setType ("image/jpeg");
		share.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		context.startActivity (Intent.createChooser (share, context.getString (R.string.app_item_share)));
	}
	
	

    /**
     * True only when an active network exists and reports both available and connected.
     */
    static boolean isNetworkAvailable (Context context)
    {
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);

    	return (cm.getActiveNetworkInfo () != null && cm.getActiveNetworkInfo ().isAvailable () && 
    			cm.getActiveNetworkInfo ().isConnected ()); 
    }	
}
