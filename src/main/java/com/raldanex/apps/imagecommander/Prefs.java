/*
 * Shows the app's settings as one list of 19 rows and writes each change straight into static
 * fields of main. loadItems fills the static items array from main's current values, and
 * PrefsListAdapter draws one row per entry. The click listener picks an action from the row
 * position: it toggles a checkbox, opens a choice list, opens a seek-bar dialog, or starts the
 * cache-clearing task. Every editor writes main first, then calls refreshItems and
 * notifyDataSetChanged so the list shows the new value. Some edits also set main.refreshPending;
 * the cache task coordinates with its progress dialog through the static cancelled flag.
 */
package com.raldanex.apps.imagecommander;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class Prefs extends AppCompatActivity
{
	/**
	 * Gate checked in onCreate; while false the activity closes as soon as it is created instead
	 * of building the list.
	 */
	public static boolean showPrefs = false;
	/**
	 * Shared between the progress dialog's cancel button, which sets it, and ClearCacheTask, which
	 * reads it between files; clearCache resets it to false before each run.
	 */
	public static boolean cancelled;
	
	/**
	 * Static, so the dialog callbacks can reach the adapter created in onCreate to redraw the list
	 * after a change.
	 */
	private static PrefsListAdapter prefsAdapter;
	/**
	 * One list row; header rows have an empty summary, and checkable rows show checked instead of
	 * a summary.
	 */
	private static class PrefItem
	{
		long id;
		String title;
		String summary;
		boolean isSection;
		boolean isHeader;
		boolean checkable; 
		boolean checked;
	}
	/**
	 * The array index is the list position, and the click listener's switch statements use these
	 * same hard-coded numbers, so moving or adding a row means changing the array size, loadItems,
	 * refreshItems and every switch together.
	 */
	private static PrefItem items[] = new PrefItem[19];
	
	/**
	 * Makes fresh items with every flag false; title and summary stay null until loadItems fills
	 * them.
	 */
	void initItems()
	{
		for(int i = 0; i < items.length; i++)
		{
			items[i] = new PrefItem();
			items[i].id = i;
			items[i].isSection = false;
			items[i].checkable = false;
			items[i].isHeader = false;
			items[i].checked = false;
		}
	}
	
	/**
	 * Headers are at positions 0, 4, 9 and 12; every other row's summary or checked state is read
	 * from main, with indexed settings turned into labels by the get...Name helpers.
	 */
	void loadItems()
	{
		initItems();
		
		//THUMBNAILS
		items[0].isSection = true;
		items[0].isHeader = true;
		items[0].title = getResources().getString(R.string.app_prefs_thumbs);
		items[0].summary = "";
		
		items[1].title = getResources().getString(R.string.app_prefs_thumbs_thumb_size);
		items[1].summary = Integer.toString(main.thumbCols);
		
		items[2].title = getResources().getString(R.string.app_prefs_thumbs_thumb_scale_type);
		items[2].summary = getThumbScaleName(main.thumbScale);
		
		items[3].title = getResources().getString(R.string.app_prefs_thumbs_show_file_name);
		items[3].summary = getResources().getString(R.string.app_prefs_thumbs_show_file_name_summary);
		items[3].checkable = true;
		items[3].checked = main.showFileName;
		
		//CACHE
		items[4].isSection = true;
		items[4].isHeader = true;
		items[4].title = getResources().getString(R.string.app_prefs_cache);
		items[4].summary = "";
		
		items[5].title = getResources().getString(R.string.app_prefs_cache_quality);
		items[5].summary = getQualityName(main.cacheQuality);
		
		items[6].title = getResources().getString(R.string.app_prefs_cache_cores_num);
		items[6].summary = Integer.toString(main.coresNum);
		
		items[7].title = getResources().getString(R.string.app_prefs_cache_max_size);
		items[7].summary = Integer.toString(main.cacheSize) + " " + getResources().getString(R.string.app_item_file_mb);

		items[8].title = getResources().getString(R.string.app_prefs_cache_clear);
		items[8].summary = getResources().getString(R.string.app_prefs_cache_clear_summary);
		
		//FILE OPERATIONS
		items[9].isSection = true;
		items[9].isHeader = true;
		items[9].title = getResources().getString(R.string.app_prefs_foperations);
		items[9].summary = "";
		
		items[10].title = getResources().getString(R.string.app_prefs_foperations_show_hidden_files);
		items[10].summary = getResources().getString(R.string.app_prefs_foperations_show_hidden_files_summary);
		items[10].checkable = true;
		items[10].checked = main.showHiddenFiles;
		
		items[11].title = getResources().getString(R.string.app_prefs_foperations_delete_promt);
		items[11].summary = getResources().getString(R.string.app_prefs_foperations_delete_promt_summary);
		items[11].checkable = true;
		items[11].checked = main.showDeleteAlert;
		
		//INTERFACE
		items[12].isSection = true;
		items[12].isHeader = true;
		items[12].title = getResources().getString(R.string.app_prefs_interface);
		items[12].summary = "";
		
		items[13].title = getResources().getString(R.string.app_prefs_interface_theme);
		items[13].summary = getThemeName(main.theme);
		
		items[14].title = getResources().getString(R.string.app_prefs_interface_offscreen);
		items[14].summary = getOffscreenName(main.offscreenPages);
				
		items[15].title = getResources().getString(R.string.app_prefs_interface_animation_paging);
		items[15].summary = getAnimationName(main.pageAnimation);
		
		items[16].title = getResources().getString(R.string.app_prefs_interface_zoom_double_tap);
		items[16].summary = getZoomName(main.doubleTapZoom);
		
		items[17].title = getResources().getString(R.string.app_prefs_interface_show_bottom_controls);
		items[17].summary = getResources().getString(R.string.app_prefs_interface_show_bottom_controls_summary);
		items[17].checkable = true;
		items[17].checked = main.showBottomBar;
		
		items[18].title = getResources().getString(R.string.app_prefs_interface_slideshow_timeout);
		items[18].summary = Integer.toString(main.slideshowDelay) + " " + getResources().getString(R.string.app_item_seconds);
	}
	
	/**
	 * Re-reads only the values that can change from main into the existing items and leaves titles
	 * and headers alone, so loadItems must have run first.
	 */
	private void refreshItems()
	{
		items[1].summary = Integer.toString(main.thumbCols);
		items[2].summary = getThumbScaleName(main.thumbScale);
		items[3].checked = main.showFileName;
		items[5].summary = getQualityName(main.cacheQuality);
		items[6].summary = Integer.toString(main.coresNum);
		items[7].summary = main.cacheSize + " " + getResources().getString(R.string.app_item_file_mb);
		
		items[10].checked = main.showHiddenFiles;
		items[11].checked = main.showDeleteAlert;
		items[13].summary = getThemeName(main.theme);
		items[14].summary = getOffscreenName(main.offscreenPages);
		items[15].summary = getAnimationName(main.pageAnimation);
		items[16].summary = getZoomName(main.doubleTapZoom);
		items[17].checked = main.showBottomBar;
		items[18].summary = Integer.toString(main.slideshowDelay) + " " + getResources().getString(R.string.app_item_seconds);
	}
	
	/**
	 * The screen is built only when showPrefs is set. Otherwise it closes at once, first starting
	 * Splash if main.initialized is still false.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(!showPrefs)
		{
			if(!main.initialized)
			{
				try
				{
					Intent intent = new Intent(this, Splash.class);
					// Result code 1001 is set on the intent given to Splash before it is started;
					// any exception here is ignored and the activity still finishes below.
					setResult(1001, intent);
					startActivity(intent);
				}
				catch(Exception e) { }
			}
			
			finish();
		}
		else
		{		
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getResources().getString(R.string.app_item_prefs));
			setContentView(R.layout.activity_prefs);
			// Cleared on entry so that only changes made on this screen leave it set for main to
			// see.
			main.refreshPending = false;
			// Items must be loaded before the adapter is attached, because the adapter reads the
			// static array directly.
			loadItems();
				
			ListView preferencesList = (ListView)findViewById(R.id.prefsList);
			prefsAdapter = new PrefsListAdapter(this);
			preferencesList.setAdapter(prefsAdapter);
			prefsAdapter.notifyDataSetChanged();
			preferencesList.setOnItemClickListener(itemClickListener);
		}
	}
	
	/**
	 * Each of these helpers looks up a string array resource and returns the entry at the stored
	 * setting, so the value must be a valid index into that array, from 0 to the array length
	 * minus one.
	 */
	String getThumbScaleName(int scale)
	{
		String scales[] = getResources().getStringArray(R.array.array_thumb_scale_type);
		return scales[scale];
	}
	
	String getQualityName(int quality)
	{
		String qualities[] = getResources().getStringArray(R.array.array_quality);
		return qualities[quality];
	}
	
	String getThemeName(int theme)
	{
		String themes[] = getResources().getStringArray(R.array.array_theme);
		return themes[theme];
	}
	
	String getOffscreenName(int pages)
	{
		String preloadings[] = getResources().getStringArray(R.array.array_offscreen);
		return preloadings[pages];
	}
	
	String getAnimationName(int animation)
	{
		String animations[] = getResources().getStringArray(R.array.array_animation);
		return animations[animation];
	}
	
	String getZoomName(int zoom)
	{
		String zooms[] = getResources().getStringArray(R.array.array_zoom);
		return zooms[zoom];
	}
	
	/**
	 * Back closes the screen directly and reports the key as handled; other keys go to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	/**
	 * The action-bar Up arrow, enabled in onCreate, closes the screen the same way Back does.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	/**
	 * The row position alone selects what happens; header rows never reach here because the
	 * adapter reports them as disabled.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id)
		{
			// The CheckBox is looked up in the clicked row view and set directly, so it changes at
			// once without redrawing the whole list.
			if(items[position].checkable)
			{
				CheckBox check = (CheckBox)view.findViewById(R.id.checkbox);
				items[position].checked = !items[position].checked;
				check.setChecked(items[position].checked);
				
				// Only position 3, the file-name toggle, also sets main.refreshPending; the other
				// toggles only update their field in main.
				switch(position)
				{
				case 3:
					main.showFileName = items[position].checked;
					main.refreshPending = true;
					break;
				case 10:
					main.showHiddenFiles = items[position].checked;
					break;
				case 11:
					main.showDeleteAlert = items[position].checked;
					break;
				case 17:
					main.showBottomBar = items[position].checked;
					break;
				}
			}
			else
			{	
				// Options and title stay null and empty for positions 1, 7, 8 and 18, which use
				// their own dialogs in the else branch below.
				String options[] = null;
				String title = "";
				
				switch(position)
				{
				case 2:
					options = getResources().getStringArray(R.array.array_thumb_scale_type);
					title = getResources().getString(R.string.app_prefs_thumbs_thumb_scale_type);
					break;
				case 5:
					options = getResources().getStringArray(R.array.array_quality);
					title = getResources().getString(R.string.app_prefs_cache_quality);
					break;
				case 6:
					// Core choices are built at runtime as "1" up to processorCount; for example, 4
					// gives "1", "2", "3", "4".
					options = new String[main.processorCount];
					
					for(int i = 0; i < main.processorCount; options[i] = Integer.toString(i + 1), i++);
					title = getResources().getString(R.string.app_prefs_cache_cores_num);
					break;
				case 13:
					options = getResources().getStringArray(R.array.array_theme);
					title = getResources().getString(R.string.app_prefs_interface_theme);
					break;
				case 14:
					options = getResources().getStringArray(R.array.array_offscreen);
					title = getResources().getString(R.string.app_prefs_interface_offscreen);
					break;
				case 15:
					options = getResources().getStringArray(R.array.array_animation);
					title = getResources().getString(R.string.app_prefs_interface_animation_paging);
					break;
				case 16:
					options = getResources().getStringArray(R.array.array_zoom);
					title = getResources().getString(R.string.app_prefs_interface_zoom_double_tap);
					break;
				}
				
				// The Dialog is built for every non-checkable row but is only shown in the
				// choice-list branch.
				final Dialog dialog = new Dialog(Prefs.this);
				dialog.setContentView(R.layout.menu_list);
				dialog.setTitle(title);
				final ListView optionsView = (ListView)dialog.findViewById(R.id.menuView);
				
				// Rows with a fixed option list get a single-choice list; thumbnail size, maximum
				// cache size, cache clearing and slideshow delay are handled by separate methods.
				if(position != 1 && position != 7 && position != 8 && position != 18)
				{
					// The current choice is passed to MenuListAdapter so it can mark it; -1 marks
					// nothing.
					int index = -1;
					
					switch(position)
					{
					case 2:
						index = main.thumbScale;
						break;
					case 5:
						index = main.cacheQuality;
						break;
					case 6:
						// Options start at "1", so the index is one less than the core count:
						// coresNum 2 marks index 1, the entry "2".
						index = main.coresNum - 1;
						break;
					case 13:
						index = main.theme;
						break;
					case 14:
						index = main.offscreenPages;
						break;
					case 15:
						index = main.pageAnimation;
						break;
					case 16:
						index = main.doubleTapZoom;
						break;
					}
										
					optionsView.setAdapter(new MenuListAdapter(Prefs.this, options, optionsView, index));
					// The position captured from the outer click tells this listener which field
					// of main receives the chosen index.
					optionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
					{
						public void onItemClick(AdapterView<?> adapterView, View view, int selected, long id)
						{
							// Whenever a choice is picked, the list is redrawn, refreshPending is
							// set and the dialog is dismissed.
							if(selected != -1)
							{
								switch(position)
								{
								case 2:
									main.thumbScale = selected;
									break;
								case 5:
									main.cacheQuality = selected;
									break;
								case 6:
									// Adds one back so the chosen index maps to a core count:
									// index 0 gives 1 core.
									main.coresNum = selected + 1;
									break;
								case 13:
									main.theme = selected;
									break;
								case 14:
									main.offscreenPages = selected;
									break;
								case 15:
									main.pageAnimation = selected;
									break;
								case 16:
									main.doubleTapZoom = selected;
									break;
								}
							}
							
							refreshItems();
							prefsAdapter.notifyDataSetChanged();
							main.refreshPending = true;
							dialog.dismiss();
						}
					});		
					
					dialog.show();
				}
				else
				{
					if(position == 1)
					{
						showThumbSizeDialog();
					}
					
					if(position == 7)
					{
						showMaxSizeDialog();
					}
					
					if(position == 8)
					{
						clearCache();
					}
					
					if(position == 18)
					{
						showTimeoutDialog();
					}
				}
			}
		}
	};
	
	/**
	 * Builds rows for the static items array and keeps each row's views in a ViewHolder so
	 * recycled rows don't search their layout again.
	 */
	public class PrefsListAdapter extends BaseAdapter
	{
		Context context;
		
		LayoutInflater inflater;
		private class ViewHolder 
		{
			TextView nameView;
			TextView summaryView;
			CheckBox checkBox;
		}
		
		PrefsListAdapter(Context context)
		{
			this.context = context;
			inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount()
		{
			return items.length;
		}
		
		public Object getItem(int position)
		{
			return items[position];
		}
		
		public long getItemId(int position)
		{
			return items[position].id;
		}
		
		/**
		 * Returns 0 for a plain row, 1 for a header and 2 for a checkbox row; a checkable item
		 * gets 2 even when it is also a header.
		 */
		@Override
		public int getItemViewType(int position) 
		{
			PrefItem item = (PrefItem)getItem(position);
			
			int type = item.isHeader ? 1 : 0;
			type = item.checkable ? 2 : type;
			
			return type;
		}
		
		/**
		 * Must match the three values getItemViewType can return, or the list cannot recycle rows
		 * by type.
		 */
		@Override
		public int getViewTypeCount() 
		{
			return 3;
		}  
		
		/**
		 * Header rows report as disabled, so the ListView ignores taps on them and the click
		 * listener never sees their positions.
		 */
		@Override
		public boolean isEnabled(int position)
		{
		    PrefItem item = (PrefItem)getItem(position);
		    return !item.isHeader;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			ViewHolder holder;
			final PrefItem item = (PrefItem)getItem(position);
			
			// A recycled view always matches this position's view type, so its holder can be
			// reused without checking.
			if(view == null)
			{
				if (getItemViewType(position) == 0)
				{
					view = inflater.inflate(R.layout.row_prefs_default, null);
				}
				else if (getItemViewType(position) == 1)
				{
					view = inflater.inflate(R.layout.row_prefs_title, null);
				}
				else if (getItemViewType(position) == 2)
				{
					view = inflater.inflate(R.layout.row_prefs_checkbox, null);
				}
				
				holder = new ViewHolder();
				holder.nameView = (TextView)view.findViewById(R.id.name);
				
				// Headers have no summary or checkbox; the holder keeps null for those views, and
				// the null checks below skip them.
				if(getItemViewType(position) != 1)
				{
					holder.summaryView = (TextView)view.findViewById(R.id.summary);
				}
				else
				{
					holder.summaryView = null;
				}
				
				if(getItemViewType(position) == 2)
				{
					holder.checkBox = (CheckBox)view.findViewById(R.id.checkbox);
				}
				else
				{
					holder.checkBox = null;
				}
				
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)view.getTag();
			}
		
			holder.nameView.setText(item.title);
			
			if(holder.summaryView != null) holder.summaryView.setText(item.summary);
			if(holder.checkBox != null) holder.checkBox.setChecked(item.checked);
			
			return view;
		}
	}
	
	/**
	 * Shows one option per row and marks the entry at selected with a bullet; the same index is
	 * also set as checked on the ListView.
	 */
	public class MenuListAdapter extends ArrayAdapter<String>
	{
		private final Context context;
		private String names[];
		private ListView listView;
		private int selected;
		
		public MenuListAdapter(Context context, String names[], ListView listView, int selected)
		{
			super(context, R.layout.row_menu, names);
			this.context = context;
			this.names = names;
			this.listView = listView;
			this.selected = selected;
		}
		
		/**
		 * A new row is inflated on every call, and the checked state is reset for each position as
		 * it is drawn.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.row_menu, parent, false);
			TextView nameView = (TextView)rowView.findViewById(R.id.name);
			TextView iconView = (TextView)rowView.findViewById(R.id.icon);
			
			nameView.setText(names[position]);
			
			if(selected == position)
			{
				iconView.setText("\u2022");
				listView.setItemChecked(position, true);
			}
			else
			{
				iconView.setText("");
				listView.setItemChecked(position, false);
			}
			
			return rowView;
		}
	}
	
	/**
	 * The seek bar runs from 0 to columnCount - 1 and stands for 1 to columnCount thumbnail
	 * columns. OK saves the value, Default sets 3 columns, and Cancel changes nothing; OK and
	 * Default also set refreshPending.
	 */
	public boolean showThumbSizeDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View messageView = inflater.inflate(R.layout.alerts_thumbsize, null);
		builder.setView(messageView);
		final int columnCount = ImageCommanderUtils.computeColumnCount();
		final SeekBar seekBar = (SeekBar)messageView.findViewById(R.id.seekbar);
		// For example, a columnCount of 5 gives a maximum of 4; a thumbCols of 3 starts the bar at
		// 2 and shows "3".
		seekBar.setMax(columnCount - 1);
		seekBar.setProgress(main.thumbCols - 1);
		final TextView columnsText = (TextView)messageView.findViewById(R.id.columns_num);
		columnsText.setText(Integer.toString(main.thumbCols));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// The label follows the bar as it moves, but main changes only when OK is pressed.
				columnsText.setText(Integer.toString(progress + 1));
			}
		});
		
		builder.setCancelable(true);
		builder.setTitle(getString(R.string.app_item_thumb_size));
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(R.string.app_item_ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				main.thumbCols = seekBar.getProgress() + 1;
				refreshItems();
				prefsAdapter.notifyDataSetChanged();
				main.refreshPending = true;
			}
		})
		.setNegativeButton(R.string.app_item_cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				//Do nothing here
			}
		})
		.setNeutralButton(R.string.app_item_default, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				main.thumbCols = 3;
				refreshItems();
				prefsAdapter.notifyDataSetChanged();
				main.refreshPending = true;
			}
		});
		
		builder.create();
		builder.show();
		
		return true;
	}
	
	/**
	 * Reuses the thumbnail-size layout to pick a cache size from 10 to 500 MB in steps of 10.
	 * Unlike the thumbnail dialog, saving here leaves refreshPending unchanged.
	 */
	public boolean showMaxSizeDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View messageView = inflater.inflate(R.layout.alerts_thumbsize, null);
		builder.setView(messageView);
		final SeekBar seekBar = (SeekBar)messageView.findViewById(R.id.seekbar);
		// Progress 0 to 49 maps to (progress + 1) * 10, that is 10 MB to 500 MB.
		seekBar.setMax(49);
		// For example, a cacheSize of 100 gives progress 9; integer division puts a value such as
		// 105 on the same step as 100.
		seekBar.setProgress(main.cacheSize / 10 - 1);
		final TextView valueText = (TextView)messageView.findViewById(R.id.columns_num);
		valueText.setText(Integer.toString(main.cacheSize) + " " + getResources().getString(R.string.app_item_file_mb));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				valueText.setText(Integer.toString((progress + 1) * 10) + " " + getResources().getString(R.string.app_item_file_mb));
			}
		});
		
		builder.setCancelable(true);
		builder.setTitle(getString(R.string.app_prefs_cache_max_size));
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(R.string.app_item_ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				main.cacheSize = (seekBar.getProgress() + 1) * 10;
				refreshItems();
				prefsAdapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton(R.string.app_item_cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				//Do nothing here
			}
		})
		.setNeutralButton(R.string.app_item_default, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Resets the cache size to 100 MB.
				main.cacheSize = 100;
				refreshItems();
				prefsAdapter.notifyDataSetChanged();
			}
		});
		
		builder.create();
		builder.show();
		
		return true;
	}
	
	/**
	 * Picks a slideshow delay in whole seconds: progress 0 to 19 maps to 1 to 20 seconds, and
	 * Default sets 2 seconds.
	 */
	public boolean showTimeoutDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View messageView = inflater.inflate(R.layout.alerts_thumbsize, null);
		builder.setView(messageView);
		final SeekBar seekBar = (SeekBar)messageView.findViewById(R.id.seekbar);
		seekBar.setMax(19);
		seekBar.setProgress(main.slideshowDelay - 1);
		final TextView valueText = (TextView)messageView.findViewById(R.id.columns_num);
		valueText.setText(Integer.toString(main.slideshowDelay) + " " + getResources().getString(R.string.app_item_seconds));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				valueText.setText(Integer.toString(progress + 1) + " " + getResources().getString(R.string.app_item_seconds));
			}
		});
		
		builder.setCancelable(true);
		builder.setTitle(getString(R.string.app_prefs_interface_slideshow_timeout));
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(R.string.app_item_ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				main.slideshowDelay = seekBar.getProgress() + 1;
				refreshItems();
				prefsAdapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton(R.string.app_item_cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				//Do nothing here
			}
		})
		.setNeutralButton(R.string.app_item_default, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				main.slideshowDelay = 2;
				refreshItems();
				prefsAdapter.notifyDataSetChanged();
			}
		});
			
		builder.create();
		builder.show();
		
		return true;
	}
	
	/**
	 * Builds the progress dialog and hands it to ClearCacheTask, which shows it in onPreExecute
	 * and dismisses it in finishClear.
	 */
	public void clearCache()
	{
		final PrefsProgressDialog progressDialog = new PrefsProgressDialog(this);
		progressDialog.setMax(100);
		progressDialog.setTitle(getResources().getString(R.string.app_prefs_clear_cache));
		// The dialog can't be dismissed by Back; stopping early is done through its cancel button,
		// which sets cancelled.
		progressDialog.setCancelable(false);
		
		// Reset here because the flag is static and may still be true from an earlier cancelled
		// run.
		cancelled = false;
		new ClearCacheTask(this, progressDialog).execute(new Void[0]);
	}
	
	/**
	 * Writes progress to views in the custom alerts_progress layout set in its onCreate, so
	 * setPercent, setMessage and setProgress only work once the dialog has been shown.
	 */
	public class PrefsProgressDialog extends ProgressDialog
	{
		public PrefsProgressDialog(Context context)
		{
			super(context);
		}
		
		public void setPercent(int percent)
		{
			TextView percentView = (TextView)findViewById(R.id.percent);
			percentView.setText(Integer.toString(percent) + "%");
		}
		
		public void setMessage(String message)
		{
			TextView messageView = (TextView)findViewById(R.id.text);
			messageView.setText(message);
		}
		
		public void setProgress(int progress)
		{
			ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
			progressBar.setProgress(progress);
		}
		
		protected void onCreate(Bundle savedInstanceState)
		{
			setContentView(R.layout.alerts_progress);
			
			Button cancelButton = (Button)findViewById(R.id.cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					// Only sets the shared flag; the task stops deleting at the next file check,
					// and the dialog is still closed by finishClear.
					cancelled = true;
				}
			});
		}
	}
	
	/**
	 * Raw AsyncTask whose three callbacks pass straight on to clearFiles in the background,
	 * updateProgress for progress, and finishClear on completion.
	 */
	public class ClearCacheTask extends AsyncTask
	{
		PrefsProgressDialog dialog;
		Prefs prefs;
		String message = "";
		
		protected ClearCacheTask(Prefs prefs, PrefsProgressDialog dialog)
		{
			this.prefs = prefs;
			this.dialog = dialog;
		}
		
		protected void onPreExecute()
		{
			dialog.show();
			// Set when the task starts; no code in this class sets it back to false.
			main.clickLocked = true;
		}
		
		/**
		 * Deletes the plain files directly inside main.thumbsDir and reports progress after each
		 * one. Subdirectories are skipped and add nothing to the percentage, so the bar can stop
		 * below 100.
		 */
		protected Integer clearFiles(Void... v)
		{
			try 
			{
				// Short pause so the dialog appears before any deletion begins.
				Thread.sleep(100);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			
			File directory = new File(main.thumbsDir);
			
			if(directory.exists())
			{
				// Returns early when listFiles is null, which it is for a path that is not a
				// readable directory.
				if(directory.listFiles() != null && directory.listFiles().length > 0)
				{
					// Every entry in the folder, subdirectories included, counts toward the share:
					// four plain files give 25 each, published as 25, 50, 75 and 100.
					float filePercent = 100.0f / directory.listFiles().length;
					float totalPercent = 0.0f;
					File files[] = directory.listFiles();
					
					for(int i = 0; i < files.length; i++)
					{
						// After cancelling, the loop still runs to the end but deletes nothing
						// more.
						if(!cancelled)
						{
							if(!files[i].isDirectory())
							{
								files[i].delete();
								totalPercent += filePercent;
								publishProgress(new Integer[]{(int)totalPercent});
							}
						}
					}
				}
				
				// CacheManager.clearAll is skipped after a cancel, and also when the thumbnail
				// folder does not exist.
				if(!cancelled)
				{
					CacheManager.clearAll();
				}
			}
			
			// The returned number is passed to finishClear, which does not use it.
			return 100500;
		}
		
		protected void updateProgress(Integer... progress)
		{
			// The base onProgressUpdate is called with an empty array; the dialog views are then
			// updated from the first value only.
			super.onProgressUpdate(new Integer[0]);
			
			dialog.setPercent(progress[0]);
			// The message field starts as an empty string and nothing in this class changes it.
			dialog.setMessage(message);
			dialog.setProgress(progress[0]);
		}
		
		/**
		 * Runs on completion whether or not the user cancelled; refreshPending is set either way,
		 * but the confirmation toast appears only when the run was not cancelled.
		 */
		protected void finishClear(Integer result)
		{
			dialog.dismiss();
			main.refreshPending = true;
			
			if(!cancelled)
			{
				Toast.makeText(Prefs.this, getResources().getString(R.string.app_message_clear_cache), Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * The generic array from execute is cast to Void[] for clearFiles; clearCache passes an
		 * empty Void array.
		 */
		protected Object doInBackground(Object[] arg0) 
		{
			return clearFiles((Void[])arg0);
		}
		
		/**
		 * The result is the Integer returned by clearFiles, so this cast matches.
		 */
		protected void onPostExecute(Object result) 
		{
			finishClear((Integer)result);
		}

		/**
		 * The values come from publishProgress calls in clearFiles, each an Integer array, so this
		 * cast matches.
		 */
		protected void onProgressUpdate(Object[] values) 
		{
			updateProgress((Integer[])values);
		}
	}
}
