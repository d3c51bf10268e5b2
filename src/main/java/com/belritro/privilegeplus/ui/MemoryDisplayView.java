/*
 * Fills a progress bar with usage of the storage volume that holds the download directory. The
 * primary progress covers all used space and the secondary progress covers used space other than
 * counted downloads, so the gap between them shows the downloads. A layout attribute can turn the
 * display off, in which case updateMemory does nothing. The downloads total only includes files
 * whose names parse into numeric item and flavour ids.
 */
package com.belritro.privilegeplus.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.StatFs;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.download.ContentManager;

import java.io.File;

public class MemoryDisplayView extends LinearLayout {

	private ProgressBar mProgressBar = null;
	/**
	 * Read from the first MemoryDisplayView attribute, and true when that attribute is unset.
	 */
	private boolean mIsDeviceMemory = true;
	
	public MemoryDisplayView(Context context) {
		super(context);
	}
	
	public MemoryDisplayView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_memory_display, this, true);
		
		mProgressBar = (ProgressBar)findViewById(R.id.memory_progress);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet , R.styleable.MemoryDisplayView, 0, 0);

		try {
			mIsDeviceMemory = a.getBoolean(0, true);
		}
		finally {
			a.recycle();
		}
	}
	
	public MemoryDisplayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The constructors never call this. Under the one- or three-argument constructors mProgressBar
	 * stays null, and the call ends quietly in the catch.
	 */
	public void updateMemory() {
		
		if (!mIsDeviceMemory) {
			return;
		}
		
		try {
			StatFs iStat = new StatFs(ContentManager.getInstance().getDownloadDirectory(getContext()).getPath());
			
			// One factor is widened to long so the block product does not overflow int on large
			// volumes.
			long availableSpace = iStat.getBlockSize() * ((long) iStat.getAvailableBlocks());
			long totalSpace = iStat.getBlockSize() * ((long) iStat.getBlockCount());

			long downloads = internalMemoryDownloads();
			
			// Example: 100 GB total, 40 GB free and 10 GB of downloads give downloadsPercent 10, a
			// free share of 40 and usedPercent 100-(40+10)=50. The bar then shows 60 as primary
			// and 50 as secondary progress. Integer truncation can leave the values a point off.
			int downloadsPercent = (int)(downloads/(float)totalSpace*100);
			int usedPercent = (int)(availableSpace/(float)totalSpace*100);
			usedPercent = 100-(usedPercent + downloadsPercent);
			
			mProgressBar.setProgress(usedPercent+downloadsPercent);
			mProgressBar.setSecondaryProgress(usedPercent);
		} catch (Exception e) { }
	}
	
	private long internalMemoryDownloads() {
		File dir = ContentManager.getInstance().getDownloadDirectory(getContext());
		// Only the subdirectory with this literal name is scanned. If the directory is missing,
		// listFiles returns null and the total is 0.
		dir = new File(dir, "DOWNLOADS_DIRECTORY");
		File[] files = dir.listFiles();

		long downloadSize = 0;

		if (files != null) {
			for (File file : files) {

				// Only files whose names parse as downloaded items are counted.
				try {

					String movieItemId = null, flavourId = null, fileName = file.getName();

					int authStart = fileName.indexOf('_');
					int itemStart = fileName.indexOf('-');
					int flavourStart = fileName.indexOf('+');
					int audioStart = fileName.indexOf('.');

					// A name with '-' takes the item id from before it, and the flavour id up to
					// the first '_' or, when there is no '_', up to the first '.'. A name without
					// '-' gets flavour -1, and its item id ends at '+' if present, else at '_' or
					// '.'.
					if (itemStart != -1) {
						if (authStart != -1) {
							movieItemId = fileName.substring(0, itemStart);
							flavourId = fileName.substring(itemStart + 1, authStart);
							audioStart = fileName.indexOf('.');
							authStart++;
							fileName.substring(authStart, audioStart);

							String extension = fileName.substring(audioStart);

							int otherIndex = fileName.indexOf('_', authStart);

							String auth;

							if (otherIndex != -1) {
								auth = fileName.substring(authStart, otherIndex);
							}
						} else {

							audioStart = fileName.indexOf('.');
							movieItemId = fileName.substring(0, itemStart);
							flavourId = fileName.substring(itemStart + 1, audioStart);
							String extension = fileName.substring(audioStart);
						}
					} else {
						if (authStart != -1) {
							authStart++;
							fileName.substring(0, authStart-1);

							if (flavourStart == -1) {
								movieItemId = fileName.substring(0, authStart - 1);
							} else {
								movieItemId = fileName.substring(0, flavourStart);
							}

							audioStart = fileName.indexOf('.');
							fileName.substring(authStart, audioStart);

							String extension = fileName.substring(audioStart);

							int otherIndex = fileName.indexOf("_F", authStart);

							String auth;

							if (otherIndex != -1) {
								auth = fileName.substring(authStart, otherIndex);
							}

							flavourId = "-1";

						} else {
							int extensionStart = fileName.indexOf('.');

							if (flavourStart == -1) {
								movieItemId = fileName.substring(0, extensionStart);
							} else {
								movieItemId = fileName.substring(0, flavourStart);
							}

							String extension = fileName.substring(extensionStart);

							flavourId = "-1";
						}
					}

					if (flavourStart != -1) {
						flavourStart++;
						fileName.substring(flavourStart, fileName.indexOf('.'));
					}

					// These parses decide whether a file counts. For example, 123-4.mp4 counts,
					// while a non-numeric id or a name with no '.' throws and the file is skipped.
					int itemId = Integer.parseInt(movieItemId);
					int flavId = Integer.parseInt(flavourId);

					downloadSize += file.length();

				} catch (Exception e) {
					// Ignored. Skip files that do not match the expected
					// pattern.
				}
			}
		}

		return downloadSize;
	}
	
	private long externalMemoryDownloads() {
		
		return 0;
	}
}
