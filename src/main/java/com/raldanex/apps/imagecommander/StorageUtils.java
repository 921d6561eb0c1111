/*
 * Finds storage volume roots and answers file-system questions for the browser. getStorageVolumes
 * gathers candidate roots from the app's external files folders, environment variables and the
 * folder holding default external storage. It drops paths whose free-space figure repeats an
 * earlier one, sets main.volumeCount, and appends the public DCIM folder. isExcludedPath and
 * getParentPaths read main.storagePaths and main.volumeCount. The remaining methods total sizes by
 * a breadth-first walk or check paths, returning false, 0 or "" on exceptions.
 */
package com.raldanex.apps.imagecommander;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StorageUtils
{
	/**
	 * True for "/" or for a path equal to any entry of main.storagePaths, i.e. the top of a
	 * browsable tree.
	 */
	public static boolean isExcludedPath (String mPath)
	{
		boolean result = false;
		
		
		// Special case
		
		if ((mPath != null) && mPath.equals ("/")) 
			result = true;
		else
		{			
			// General case 
			
			if ((main.storagePaths != null) && (main.storagePaths.length > 0))
				for ( int i = 0 ; i < main.storagePaths.length ; i++)
				{
					if (mPath.equals (main.storagePaths [i]))
					{
						result = true;
						break;
					}
				}
		}
		
		return result;
	}
	
	
	
	/**
	 * For the first main.volumeCount paths only, cuts the last segment and prefixes "/", then
	 * collapses "//". E.g. "/storage/sdcard1" gives "//storage" and then "/storage"; paths must
	 * hold at least volumeCount entries.
	 */
	public static String [] getParentPaths (String [] paths)
	{
		String [] parentPaths; 
		
		
		if ((paths != null) && (paths.length > 0) && (main.volumeCount > 0))
		{
			parentPaths = new String [main.volumeCount];
			
			for (int i = 0; i < main.volumeCount ; i++)
			{
				parentPaths [i] = "/" + paths [i].substring (0, paths [i].lastIndexOf ("/"));
				parentPaths [i] = parentPaths [i].replaceAll ("//", "/");
			}

		}
		else
			parentPaths = null;
		
		
		return parentPaths;
	}



	/**
	 * Exact equals match; null or empty values and a null list always give false.
	 */
	public static boolean listContains (String sValue, ArrayList<String> arrayList)
	{
		boolean result = false;
		
		
		if ((sValue != null) && (sValue.length () > 0) && (arrayList != null))
		{
			for (int i = 0; i < arrayList.size (); i++)
			{
				if (sValue.equals (arrayList.get (i)))
				{
					result = true;
					break;
				}
			}
		}
		
		
		return result;
	}
	
	
	
	public static String [] getStorageVolumes (Context mContext)
	{
		ArrayList<String> sPaths = new ArrayList<String> ();
		String [] result;
		String sValue;
		File [] f;
		
		
		
		// *** Get volumes from file system
		
		f = android.support.v4.content.ContextCompat.getExternalFilesDirs (mContext, null);
		
		if ((f != null) && (f.length > 0))
			for (int i = 0; i < f.length; i++)
			{
				if (f [i] != null)
				{
					sValue = f [i].getAbsolutePath ();
					
					// Cuts the app-specific suffix to reach the volume root, e.g.
					// "/storage/emulated/0/Android/data/" plus package plus "/files" becomes
					// "/storage/emulated/0".
					if (sValue.indexOf ("/Android/data/" + mContext.getPackageName () + "/files") != -1)
					{
						sValue = sValue.substring (0, sValue.indexOf ("/Android/data/" + mContext.getPackageName () + "/files"));

						if (!listContains (sValue, sPaths))
							sPaths.add (sValue);
					}
				}
			}
		
		
		
		// *** Get volumes from system environment
		
		sValue = System.getenv ("EXTERNAL_STORAGE");
		
		String sValueSecondary = System.getenv ("SECONDARY_STORAGE");
		
		// A null or empty SECONDARY_STORAGE falls back to EXTERNAL_SDCARD_STORAGE.
		if (sValueSecondary == null)
			sValueSecondary = System.getenv ("EXTERNAL_SDCARD_STORAGE");
		else if (sValueSecondary.length() == 0)
			sValueSecondary = System.getenv ("EXTERNAL_SDCARD_STORAGE");			
		
		if ((sValue != null) && (sValue.length () > 0) && (!listContains (sValue, sPaths)))
			sPaths.add (sValue);
		
		
		if ((sValueSecondary != null) && (sValueSecondary.length () > 0) && (!listContains (sValueSecondary, sPaths)))
			sPaths.add (sValueSecondary);

		
		
		// *** Get ext. storage based on the default device
		
		File extDir = Environment.getExternalStorageDirectory ();
		
		if (extDir != null)
		{
			String defaultPath = extDir.getAbsolutePath ();
			
			if (!listContains (extDir.getAbsolutePath (), sPaths))
				sPaths.add (extDir.getAbsolutePath ());


			// Keeps only the first path segment: "/storage/emulated/0" has its next "/" at index 7
			// after the leading one, so the substring up to 8 is "/storage".
			defaultPath = defaultPath.substring (0, defaultPath.substring (1, defaultPath.length ()).indexOf ("/") + 1);
			File baseDir = new File (defaultPath);

			// listFiles is null for an unreadable folder, and for the empty path that a volume right
			// under the root, such as "/sdcard", gives.
			if ((baseDir != null) && (baseDir.listFiles () != null) && (baseDir.listFiles ().length > 0))
				for (int i = 0; i < baseDir.listFiles().length; i++)
				{
					// Adds each child of that folder unless its lowercased path contains one of
					// the listed system segments or tmpfs, or it is already listed.
					if ( !((baseDir.listFiles ()[i].getAbsolutePath ().toLowerCase ().contains ("/mnt/secure")) ||
						(baseDir.listFiles ()[i].getAbsolutePath ().toLowerCase ().contains ("/storage/secure")) ||
						(baseDir.listFiles ()[i].getAbsolutePath ().toLowerCase ().contains ("/mnt/asec")) ||
						(baseDir.listFiles ()[i].getAbsolutePath ().toLowerCase ().contains ("/storage/asec")) ||
						(baseDir.listFiles ()[i].getAbsolutePath ().toLowerCase ().contains ("/mnt/obb")) ||
						(baseDir.listFiles ()[i].getAbsolutePath ().toLowerCase ().contains ("/storage/obb")) ||
						(baseDir.listFiles ()[i].getAbsolutePath ().toLowerCase ().contains ("/mnt/emulated")) ||
						(baseDir.listFiles ()[i].getAbsolutePath ().toLowerCase ().contains ("/storage/emulated")) ||
						(baseDir.listFiles ()[i].getAbsolutePath ().toLowerCase ().contains ("/mnt/shared")) ||
						(baseDir.listFiles ()[i].getAbsolutePath ().toLowerCase ().contains ("/storage/shared")) ||
						(baseDir.listFiles ()[i].getAbsolutePath ().toLowerCase ().contains ("/dev/mapper")) ||
						(baseDir.listFiles ()[i].getAbsolutePath ().toLowerCase ().contains ("/storage/self")) ||
						(baseDir.listFiles ()[i].getAbsolutePath ().toLowerCase ().contains ("/mnt/self")) ||
						(baseDir.listFiles ()[i].getAbsolutePath ().toLowerCase ().contains ("tmpfs"))) 
						&&
						!listContains (baseDir.listFiles ()[i].getAbsolutePath (), sPaths))
					{
						sPaths.add (baseDir.listFiles()[i].getAbsolutePath());
					}
				}
		}
		
		
		
		
		// *** Store the free space information of each volume
		
		long spaceInformation [] = new long [sPaths.size ()];
		
		for (int i = 0; i < sPaths.size (); i++)
		{
			long blockSize = 0;
			long availableBlocks = 0;
			long freeBlocks = 0;
			
			
			// StatFs throws for a path that does not exist, which then counts as 0 bytes.
			try 
			{
				StatFs stats = new StatFs (sPaths.get (i));
				
				// The long-returning StatFs getters exist only from API 18.
				if (android.os.Build.VERSION.SDK_INT < 18) 
				{
					blockSize = stats.getBlockSize ();
					availableBlocks = stats.getAvailableBlocks (); 
					freeBlocks = stats.getFreeBlocks ();
				} 
				else
				{
					blockSize = stats.getBlockSizeLong ();
					availableBlocks = stats.getAvailableBlocksLong ();
					freeBlocks = stats.getFreeBlocksLong ();
				}
			} 
			catch (Exception ex) {}

			// Available plus free bytes serve only as a fingerprint for one volume seen under two
			// paths. Paths whose StatFs failed all score 0, so only the first of them survives.
			spaceInformation [i] = (availableBlocks * blockSize) + (freeBlocks * blockSize);
		}
		
		
		
		// *** Now eliminate duplicates (checking for same free space)
		
		boolean isDupe [] = new boolean [sPaths.size ()];
		
		// Each later path equal to an earlier one is marked; removal runs from the end so indexes
		// still to remove stay valid.
		for (int i = 0; i < spaceInformation.length; i++)
			for (int j = i + 1; j < spaceInformation.length; j++)
				if (spaceInformation [i] == spaceInformation [j])
				{
					isDupe [j] = true;
				}
		
		
		for (int i = isDupe.length - 1; i >= 0; i--)
			if (isDupe [i])
			{
				sPaths.remove (i);
			}
		
		
		
		
		// *** Write the volume paths to array and return
		// *** In addition to the storage volumes, add the system DCIM folder
		
		main.volumeCount = sPaths.size ();
		
		// The DCIM path is appended after the volumes and is not counted in main.volumeCount, so
		// the result has volumeCount + 1 entries when it is non-empty.
		String mDCIMPath = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DCIM).toString ();
		
		int arrSize = main.volumeCount;
		
		if ((mDCIMPath != null) && (mDCIMPath.length () > 0))
			arrSize++;
		
		result = new String [arrSize];

		for (int i = 0; i < sPaths.size (); i++)
			result [i] = sPaths.get (i);
			
		if ((mDCIMPath != null) && (mDCIMPath.length () > 0))
			result [arrSize - 1] = mDCIMPath;
		
		
		
		
		// *** Return 

		return result;
	}
	

	
	/**
	 * Breadth-first walk summing length() of every entry, folders included; a null or missing file
	 * gives 0 and a plain file gives its own length.
	 */
	public static long getTotalSize (File f)
	{
		long result = 0;
		
		
		if ((f == null) || (!f.exists ()))
			result = 0;
		else
		{
			if (!f.isDirectory ())
				result = f.length ();
			else
			{
				List<File> l = new LinkedList<File> ();
				
				l.add (f);
				
				while (!l.isEmpty ())
				{
					f = l.remove (0);
					
					if (f.exists ())
					{
						File [] files = f.listFiles ();
						
						if ((files != null) && (files.length != 0))
						{
							for (File file : files)
							{
								result += file.length ();
								
								if (file.isDirectory ())
									l.add (file);
							}
						}
					}
				}
			}
		}
		
		
		return result;
	}
	

	
	/**
	 * Filled only by getDirStats; the fields are package-private.
	 */
	public static class DirStats
	{
        long totalSize;
        long fileCount;
        long dirCount;
	}
	
	
	// return  total size of files within a directory recursively and number of files/dirs
	public static DirStats getDirStats (File f)
	{
		// For a plain file only totalSize is set; otherwise dirCount counts subfolders at every
		// depth but not the starting folder, fileCount counts everything else, and totalSize sums
		// length() of both.
		DirStats info = new DirStats ();
		
		 info.dirCount = 0;
		 info.totalSize = 0;
		 info.fileCount = 0;
		 
		 
		if ((f == null) || (!f.exists ()))
		    return info;
		else
		{
		    if (!f.isDirectory ())
		    	info.totalSize = f.length ();
		    else
		    {
                List<File> l = new LinkedList<File> ();
                
                l.add (f);
                
                while (!l.isEmpty ())
                {
                    f = l.remove (0);
                    
                    if (f.exists ())
                    {
                        File[] files = f.listFiles ();
                        
                        if ((files != null) && (files.length != 0)) 
                        {
                            for (File file : files) 
                            {
                            	info.totalSize += file.length ();
                                
                                if (file.isDirectory ())
                                {
                                    info.dirCount++;
                                    l.add (file);
                                }
                                else 
                                    info.fileCount++;
                            }
                        }
                    }
                }
		    }
		}
		
		return info;
	}
	

	
	/**
	 * A null path makes the File constructor throw NullPointerException, which is caught, giving
	 * false.
	 */
	public static boolean fileExists (String filePath)
	{
		boolean result = false;
		
		
        try 
        {
	        File f = new File (filePath);
			
			if (f == null)
				result = false;
			else
				result = f.exists ();
        } 
        catch (Exception e) {}

        
		return result;
	}
	
	
	
	public static boolean isDirectory (String filePath)
	{
		boolean result = false;
		
		
        try 
        {
	        File f = new File (filePath);
			
	        if ((f == null) || (!f.exists ()))
	        	result = false;
	        else
	        	result = f.isDirectory ();
			
        } 
        catch (Exception e) {}

        
		return result;
	}
	
	

	/**
	 * "" when the path is missing, has no parent or throws; otherwise the parent's absolute path.
	 */
	public static String getParentPath (String filePath)
	{
		String result = "";
		
		
        try 
        {
	        File f = new File (filePath);
			
	        if ((f == null) || (!f.exists ()))
	        	result = "";
	        else
	        {
	        	if (f.getParentFile () == null)
	        		result = "";
	        	else
	        		result = f.getParentFile ().getAbsolutePath ();
	        }
			
        } 
        catch (Exception e) {}

        
		return result;
	}
	

	
	/**
	 * Counts only available blocks, unlike getStorageVolumes, which adds free blocks. The StatFs
	 * constructor sits outside the try, so a path it rejects throws to the caller.
	 */
	public static long getAvailableSpace (String filePath)
	{
		long result = 0;
		StatFs stats = new StatFs (filePath);

		
		try 
		{
			if (android.os.Build.VERSION.SDK_INT < 18) 
			{
				long blockSize = stats.getBlockSize ();
				long availableBlocks = stats.getAvailableBlocks (); 

				result = blockSize  * availableBlocks;
			} 
			else
			{
				long blockSize = stats.getBlockSizeLong ();
				long availableBlocks = stats.getAvailableBlocksLong ();

				result = blockSize  * availableBlocks;
			}
		} 
		catch (Exception ex) {}

		
		return result;
	}
}
