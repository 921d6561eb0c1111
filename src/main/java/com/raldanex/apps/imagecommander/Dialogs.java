/*
 * Builds and shows three AlertDialogs from inflated layouts: a rating prompt, a folder property
 * sheet and an image file property sheet. The rating prompt reads and resets counters shared
 * through main (promoCounter, promoThreshold and rated). The property sheets read the file system,
 * StorageUtils.getDirStats and image headers, and show nothing when the path doesn't exist.
 */
package com.raldanex.apps.imagecommander;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Random;

public class Dialogs {

	/**
	 * Returns true only when the prompt is shown. showInstant skips both the rated flag and the
	 * counter check, and leaves the counters untouched. Otherwise the prompt appears once
	 * promoCounter reaches promoThreshold.
	 */
	public static boolean showPromo(final Context context, boolean showInstant) {
		String promoText = "";
		int nextThreshold = 0;
		if (!main.rated || showInstant) {
			if (main.promoCounter >= main.promoThreshold || showInstant){

				Random random = new Random();
				// nextInt(10) gives 0 to 9, so the next threshold falls between 14 and 23.
				nextThreshold = 14 + (random.nextInt(10));
				// templNum is 0, 1 or 2, so one of the three templates is always chosen and the
				// default case is never reached.
				int templNum = random.nextInt(3);
				switch (templNum) {
					case 0:
						promoText = context.getResources().getString(R.string.app_html_promotext1);
						break;
					case 1:
						promoText = context.getResources().getString(R.string.app_html_promotext2);
						break;
					case 2:
						promoText = context.getResources().getString(R.string.app_html_promotext3);
						break;
					default:
						promoText = "";
						break;
				}

				if (!showInstant)
				{
					// Only a prompt reached through the counter resets it and sets the new
					// threshold.
					main.promoCounter = 0;
					main.promoThreshold = nextThreshold;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.alerts_promo, null);
				builder.setView(view);
				builder.setCancelable(true);
				builder.setTitle(context.getResources().getString(R.string.app_item_rateus));
				builder.setInverseBackgroundForced(true);
				// The two-argument fromHtml exists from API 24; older versions use the
				// one-argument form.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					((TextView) view.findViewById(R.id.promo_text)).setText(Html.fromHtml(promoText, Html.FROM_HTML_MODE_LEGACY));
				}
				else {
					((TextView) view.findViewById(R.id.promo_text)).setText(Html.fromHtml(promoText));
				}
				((TextView) view.findViewById(R.id.promo_text)).setMovementMethod(LinkMovementMethod.getInstance());
				((TextView) view.findViewById(R.id.promo_text)).setLinksClickable(true);

				builder.setPositiveButton(R.string.app_item_rateus, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// rated is set before the link opens. Later calls without showInstant then
						// take the reset branch instead of prompting.
						main.rated = true;
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.app_product_link)));
						context.startActivity(i);
					}
				});
				builder.setNegativeButton(R.string.app_item_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
			else {
				return false;
			}
		}
		else {
				// Once a rated user's promoCounter passes 40, all three values are reset. The next
				// call without showInstant then shows the prompt, since 0 >= 0.
				if (main.promoCounter > 40) {
					main.promoCounter = 0;
					main.promoThreshold = 0;
					main.rated = false;
				}
			return false;
		}

	}


    /**
     * Shows the path, name, date, file and folder counts, and total size of an existing folder.
     * For a missing path no dialog appears.
     */
    public static void showDirProperties(Context context, String filePath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.alerts_dir_properties, null);
		builder.setView(view);
        builder.setTitle(context.getString(R.string.app_item_dir_properties));
		builder.setInverseBackgroundForced(true);

        File dir = new File(filePath);
        if (dir.exists()) {
        	TextView tvPath = (TextView) view.findViewById(R.id.file_path);
            TextView tvName = (TextView) view.findViewById(R.id.file_name);
            TextView tvDate = (TextView) view.findViewById(R.id.file_modified);
            TextView tvFolders = (TextView) view.findViewById(R.id.file_folders);
            TextView tvFiles = (TextView) view.findViewById(R.id.file_files);
            TextView tvSize = (TextView) view.findViewById(R.id.file_size);

			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMinimumFractionDigits(2);
			format.setMaximumFractionDigits(2);

            String fileDate = DateFormat.getDateInstance().format(dir.lastModified());
            tvPath.setText(dir.getPath());
            tvName.setText(dir.getName());
            tvDate.setText(fileDate);

            StorageUtils.DirStats stats = StorageUtils.getDirStats(dir);
            tvFiles.setText(Long.toString(stats.fileCount));
            tvFolders.setText(Long.toString(stats.dirCount));
            // Bytes are converted to megabytes with two decimals in the default locale, e.g.
            // 3,670,016 / 1,048,576 gives "3.50".
            tvSize.setText(format.format(((float)stats.totalSize / (1024 * 1024))) + " " + context.getResources().getString(R.string.app_item_file_mb));

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shows the name, size, date, MIME type, pixel size and selected EXIF tags of an existing
     * file. For a missing path no dialog appears.
     */
    public static void showFileProperties(Context context, String filePath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.alerts_properties, null);
		builder.setView(view);
		builder.setTitle(context.getString(R.string.app_item_file_properties));
		builder.setInverseBackgroundForced(true);

		File file = new File(filePath);
		if (file.exists()) {
			TextView tvName = (TextView) view.findViewById(R.id.file_name);
			TextView tvSize = (TextView) view.findViewById(R.id.file_size);
			TextView tvDate = (TextView) view.findViewById(R.id.file_modified);
			TextView tvMime = (TextView) view.findViewById(R.id.file_type);
			TextView tvDim = (TextView) view.findViewById(R.id.file_dim);

			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMinimumFractionDigits(2);
			format.setMaximumFractionDigits(2);

			String fileSize = format.format((float) file.length() / (1024 * 1024));
			String fileDate = DateFormat.getDateInstance().format(file.lastModified());

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = 0;
			// With inJustDecodeBounds set, only the header is read: outWidth, outHeight and
			// outMimeType are filled and no pixels are allocated. An undecodable file gives -1 X
			// -1 and a null type.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);

			tvName.setText(file.getName());
			tvSize.setText(fileSize + " " + context.getResources().getString(R.string.app_item_file_mb));
			tvDate.setText(fileDate);
			tvMime.setText(options.outMimeType);
			tvDim.setText(Integer.toString(options.outWidth) + " X " + Integer.toString(options.outHeight));

        String exifCreated = "";
        String exifCamera = "";
        String exifModel = "";
        String exifFl = "";
        String exifET = "";
        String exifISO = "";
        String exifWB = "";

				try {
				    // If opening the file throws an IOException, every value stays "".
				    // getAttribute gives null for an absent tag, and the checks below then leave
				    // that view's layout text in place.
				    ExifInterface exif = new ExifInterface(filePath);
          		exifCreated = exif.getAttribute(ExifInterface.TAG_DATETIME);
          		exifCamera = exif.getAttribute(ExifInterface.TAG_MAKE);
          		exifModel = exif.getAttribute(ExifInterface.TAG_MODEL);
          		exifFl = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
          		exifET = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
          		exifISO = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
          		exifWB = exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
				}
        catch (IOException e) {
        }

        if (exifCreated != null) {
        	((TextView) view.findViewById(R.id.exif_created)).setText(exifCreated);
        }
        if (exifCamera != null) {
        	((TextView) view.findViewById(R.id.exif_camera)).setText(exifCamera);
        }
        if (exifModel != null) {
        	((TextView) view.findViewById(R.id.exif_model)).setText(exifModel);
        }
        if (exifFl != null) {
        	((TextView) view.findViewById(R.id.exif_focal_length)).setText(exifFl);
        }
        if (exifET != null) {
        	((TextView) view.findViewById(R.id.exif_exposure_time)).setText(exifET);
        }
        if (exifISO != null) {
        	((TextView) view.findViewById(R.id.exif_iso)).setText(exifISO);
        }
        if (exifWB != null) {
        	((TextView) view.findViewById(R.id.exif_whitebalance)).setText(exifWB);
        }
		    AlertDialog dialog = builder.create();
		    dialog.show();
        }
    }
}
