/*
 * Holds one folder entry as the grid and pager show it. CacheRefreshTask fills it; the adapters
 * and caching tasks read its cache row id, thumb file, thumb size, flags and selection.
 */
package com.raldanex.apps.imagecommander;

/**
 * One entry of the folder shown in main, filled from a cache row by CacheRefreshTask.
 */
public class ImageEntry {
	/** The row id of the entry in the cache database, handed back to CacheManager.updateThumb. */
	public long rowId;
	public String name;
	public long size;
	public boolean isDirectory;
	/** File name of the thumb inside main.thumbsDir, or null before one is made. */
	public String thumbName;
	public int width;
	public int height;
	/** The cacheQuality the thumb was made with. */
	public int thumbQuality;
	/**
	 * Column 6 of queryCache, 1 - isDir: 0 for a folder and 1 for a file.
	 */
	public int sortKey;
	/** 0 not started, 1 claimed by a caching task, 2 thumb ready. */
	public int flags;
	public boolean selected;
}
