/*
 * Formats byte counts as readable sizes and checks whether either of two USB mount directories
 * holds any entries.
 */
package net.selrovex.home;

import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FileUtils
{
	/**
	 * Chooses the unit by binary thresholds and keeps at most two fraction digits. For example,
	 * 1536 gives "1.5 KB" and 512 gives "0.5 KB", while zero or a negative count is printed
	 * unchanged, such as "0 bytes".
	 */
	public static String bytes2String(final long sizeInBytes) 
	{ 
		NumberFormat nf = new DecimalFormat(); 
		nf.setMaximumFractionDigits(2); 
		if( sizeInBytes > 0 ) 
		{ 
			if( sizeInBytes < 1048576L )                 // KB
				return nf.format(sizeInBytes / 1024.0 ) + " KB"; 
			else if( sizeInBytes < 1073741824L )         // MB
				return nf.format(sizeInBytes / 1048576.0 ) + " MB"; 
			else if( sizeInBytes < 1099511627776L )      // GB
				return nf.format(sizeInBytes / 1073741824.0 ) + " GB"; 
			else                                    // TB
				return nf.format(sizeInBytes / 1099511627776.0 ) + " TB"; 
		} 
		else 
		{ 
			return sizeInBytes + " bytes"; 
		} 
	}

	/**
	 * Checks both directories separately and returns true if either one exists and lists at least
	 * one entry.
	 */
	public static boolean usbStorageExists() {
		boolean fileFlag = false;
		File file = new File("/mnt/usb_storage/USB_DISK0");
		File file2 = new File("/storage/external_storage/sda1");

		/* rockchip */
		if(file.isDirectory()) {
			try {
				// listFiles returns null on an I/O error. The length access then throws, and the
				// catch logs it and leaves the flag unchanged.
				File[] files = file.listFiles();
				if (files.length > 0) {
					fileFlag = true;
				}
			} catch(Exception e) {
				Log.e("FileUtils", "detect Rockchip usb storage error", e);
			}
		}
		
		/* amlogic */
		if(file2.isDirectory()) {
			try {
				File[] files = file2.listFiles();
				if (files.length > 0) {
					fileFlag = true;
				}
			} catch(Exception e) {
				Log.e("FileUtils", "detect Amlogic usb storage error", e);
			}
		}

		return fileFlag; 
	}
}
