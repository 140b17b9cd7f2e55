/*
 * Checks for, downloads and installs a firmware update. On creation it fetches an XML description
 * for the current build id from a server path chosen by a system property. It reads version,
 * description, filename, filesize and changelog from that XML, then shows either an up-to-date
 * screen or the update details with close, download and, when the file is already on storage,
 * install buttons. Download hands the file to DownloadManager and records the job in
 * MainActivity's static fields. Install copies the file to the cache partition, verifies it on a
 * worker thread and asks RecoverySystem to apply it.
 */
package net.selrovex.home;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RecoverySystem;
import android.os.SystemProperties;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateSettings extends Activity {
	/**
	 * Held so inner listeners and worker-thread runnables can reach the activity as a Context.
	 */
	private final Context mContext = this;

	private String filename;
	final private String firmwareVersion = SystemProperties.get("ro.build.id");
	private String version, filesize, description, changelog;
	/**
	 * Base URL for both the XML description and the firmware file; it ends in "/", so names are
	 * appended directly.
	 */
	private final String updatePath;

	/*
	 * splashscreen members
	 */
	public RelativeLayout splashLayout;
    public ProgressBar splashProgressBar;
    public TextView splashText;

	/**
	 * The test subfolder is used only when the property reads exactly "true"; any other value,
	 * including an empty one, picks the normal folder.
	 */
	public UpdateSettings() {

		// determine update path
		if(SystemProperties.get("sys.selrovex.updatetest").equals("true")) {
			updatePath = "http://download.firmware-host.example/Firmware/" + MainActivity.friendlyDeviceName + "/test/";
		} else {
			updatePath = "http://download.firmware-host.example/Firmware/" + MainActivity.friendlyDeviceName + "/";	
		}
	}

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_update);

		GetUpdateXml mGetUpdateXml = new GetUpdateXml(new GetUpdateXmlCallback());
		// The description is named after the build id, so a device on build X asks for
		// "<updatePath>X.xml"; the callback then gets that stream, or null.
		mGetUpdateXml.execute(updatePath + firmwareVersion + ".xml");
    }

    /**
     * Parses the returned stream into the five update fields, then picks which screen to show.
     */
    private class GetUpdateXmlCallback implements GetUpdateXml.OnGetUpdateXml {
		@Override
		public void onGetUpdateXml(InputStream result) {
			if (result == null) {
				// no stream, no update
				showUpToDate();
			} else {
				try {
					String text = null;

					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xmlPullParser = factory.newPullParser();
					xmlPullParser.setInput(result, null);

					// A flat scan: each field takes the last text seen before its closing tag and
					// other tag names are ignored, so nesting depth does not matter.
					while(xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
						switch(xmlPullParser.getEventType()) {
							case XmlPullParser.START_TAG:
								// Resetting on each start tag means an empty element such as
								// <changelog/> yields "" rather than the text of the element
								// before it.
								text = "";
								break;
							case XmlPullParser.TEXT:
								text = xmlPullParser.getText();
								break;
							// A repeated tag overwrites the value taken from its earlier
							// occurrence.
							case XmlPullParser.END_TAG: {
								if(xmlPullParser.getName().equals("version")) {
									version = text;
								} else if(xmlPullParser.getName().equals("description")) {
									description = text;
								} else if(xmlPullParser.getName().equals("filename")) {
									filename = text;
								} else if(xmlPullParser.getName().equals("filesize")) {
									filesize = text;
								} else if(xmlPullParser.getName().equals("changelog")) {
									changelog = text;
								}
								break;
							}
							default:
								break;
						}
						xmlPullParser.next();
					}
					// Every field must have been seen; a missing one throws into the catch below,
					// which falls back to the up-to-date screen as a null stream does.
					result.close();

					// verify validity
					if(version == null) { throw new RuntimeException("version field is missing or invalid"); }
					if(description == null) { throw new RuntimeException("description field is missing or invalid"); }
					if(filename == null) { throw new RuntimeException("filename field is missing or invalid"); }
					if(filesize == null) { throw new RuntimeException("filesize field is missing or invalid"); }
					if(changelog == null) { throw new RuntimeException("changelog field is missing or invalid"); }

					// now that all the fields are loaded, show the update screen
					showUpdate();
				} catch(Throwable t) {
					// Also catches the exception showUpdate throws for a filename outside the
					// download folder, so that case also ends on the up-to-date screen.
					Log.e("SanDroidHome", "Exception parsing update xml; reason: " + t.toString());
					t.printStackTrace();					
					showUpToDate();
				}
			}
		}
    }

	/**
	 * Hides the spinner, shows the latest-version text formatted with the device name, and adds
	 * one focused close button.
	 */
	private void showUpToDate() {
		findViewById(R.id.settings_update_checking_progress).setVisibility(View.INVISIBLE);
		String latestText = String.format(getResources().getString(R.string.settings_update_checking_latest), MainActivity.friendlyDeviceName);
		((TextView) findViewById(R.id.settings_update_checking_text)).setText(latestText);

		Button closeScreen = new Button(mContext);
		closeScreen.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		closeScreen.setTextColor(Color.parseColor("#FFFFFF"));
		closeScreen.setBackgroundResource(R.drawable.settings_button_small);
		closeScreen.setText(R.string.close_screen);
		closeScreen.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View view){
                finish();
            }
		});
		((LinearLayout) findViewById(R.id.settings_update_buttonbar)).addView(closeScreen);
		closeScreen.requestFocus();
	}

    private void showUpdate() {
    	// Files go under Firmware in the public Downloads directory, which is created on first
    	// use.
    	final String downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Firmware";

		if(!new File(downloadDirectory).exists()) {
			new File(downloadDirectory).mkdirs();
		}

		final File downloadTarget = new File(downloadDirectory, filename);
		// Rejects a filename such as "../x.zip" that resolves outside the folder; this runs before
		// any view is changed, so the callback's catch can still show the up-to-date screen.
		if(!isInsideDirectory(new File(downloadDirectory), downloadTarget)) {
			throw new RuntimeException("filename field is missing or invalid");
		}

		findViewById(R.id.settings_update_checking).setVisibility(View.GONE);
		((TextView) findViewById(R.id.settings_update_content_version)).setText(version);
		final String sizeText = String.format(getResources().getString(R.string.settings_update_download_size), filesize);
		((TextView) findViewById(R.id.settings_update_content_filesize)).setText(sizeText);
		((TextView)findViewById(R.id.settings_update_content_description)).setText(description);
		((TextView)findViewById(R.id.settings_update_content_changelog)).setText(Html.fromHtml(changelog));
		findViewById(R.id.settings_update_content).setVisibility(View.VISIBLE);
		findViewById(R.id.settings_update_header_container).setBackgroundColor(Color.parseColor("#99000000"));
		findViewById(R.id.settings_update_header_seperator).setVisibility(View.VISIBLE);

		// close button
		Button closeButton = new Button(mContext);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		closeButton.setTextColor(Color.parseColor("#FFFFFF"));
		closeButton.setBackgroundResource(R.drawable.settings_button_small);
		closeButton.setText(R.string.close_screen);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View view){
                finish();
            }
		});
		((LinearLayout) findViewById(R.id.settings_update_buttonbar)).addView(closeButton);

		// download button
		Button downloadButton = new Button(mContext);
		downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		downloadButton.setTextColor(Color.parseColor("#FFFFFF"));
		downloadButton.setBackgroundResource(R.drawable.settings_button_small);
		downloadButton.setText(R.string.settings_update_download_button);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v){
                // Disabled at once so a second press cannot queue a second download before the
                // activity finishes.
                v.setEnabled(false);

                // An earlier file at the target path is deleted before the download is queued.
                if(downloadTarget.exists()) {
                	downloadTarget.delete();
                }

                doDownload(filename, version, downloadTarget);
            }
        });
		((LinearLayout) findViewById(R.id.settings_update_buttonbar)).addView(downloadButton);
		downloadButton.requestFocus();

		// if file already exists, show install button
		if(downloadTarget.exists()) {
			// An existing file turns the download button into "download again" and adds an install
			// button, which takes focus because it is added last.
			downloadButton.setText(R.string.settings_update_downloadagain_button);

			Button installButton = new Button(mContext);
			installButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			installButton.setTextColor(Color.parseColor("#FFFFFF"));
			installButton.setBackgroundResource(R.drawable.settings_button_small);
			installButton.setText(R.string.settings_update_install_button);
			installButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view){
					doInstall(downloadTarget);
				}
			});
			((LinearLayout) findViewById(R.id.settings_update_buttonbar)).addView(installButton);
			installButton.requestFocus();
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator
	 * stops a sibling such as "/Download/Firmware2/a.zip" from matching base "/Download/Firmware",
	 * and makes the base itself, as with an empty filename, fail. An IOException counts as
	 * outside.
	 */
	private static boolean isInsideDirectory(File base, File target) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch(IOException e) {
			return false;
		}
	}

	/**
	 * Queues the file with DownloadManager to land at downloadTarget, stores the returned id and a
	 * downloading flag in MainActivity's static fields, and closes the screen while the system
	 * service keeps downloading.
	 */
	private void doDownload(String filename, String version, File downloadTarget) {
        Uri downloadTargetUri = Uri.fromFile(downloadTarget);

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        String zipLink = updatePath + filename;
        Request req = new Request(Uri.parse(zipLink))
                .setTitle(getResources().getString(R.string.firmware_update) + " " + version)
                .setDescription(getResources().getString(R.string.appdownloading_title))
                .setDestinationUri(downloadTargetUri)
                .setShowRunningNotification(true);
        MainActivity.firmwareDownloadingId = dm.enqueue(req);
        MainActivity.firmwareDownloading = true;
        Toast.makeText(mContext, String.format(getResources().getString(R.string.firmware_downloading), version), Toast.LENGTH_LONG).show();
        finish();
	}

	/**
	 * Swaps in the splash layout and runs copy, verify and install on a worker thread, so file I/O
	 * and the sleeps inside those steps stay off the UI thread. UI updates from that thread go
	 * through runOnUiThread.
	 */
	private void doInstall(final File downloadTarget) {
		// Show splash
		setContentView(R.layout.activity_main_splash);

		splashLayout = (RelativeLayout) findViewById(R.id.splashlayout);
		splashProgressBar = (ProgressBar) splashLayout.findViewById(R.id.splashprogress);
		splashProgressBar.setIndeterminate(true);
		splashProgressBar.setVisibility(View.VISIBLE);
		splashText = (TextView) splashLayout.findViewById(R.id.splashtext);


		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				// Copy the file into cache
				if(copyUpdateToCache(downloadTarget)) {
					// The same path copyUpdateToCache wrote to.
					File updateFile = new File(Environment.getDownloadCacheDirectory() + "/update.zip");
					// Check if its valid
					if(verifyUpdate(updateFile)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								splashText.setText("");
							}});

						try {
							// On success this reboots the device into recovery to apply the
							// package; failures are only logged.
							RecoverySystem.installPackage(mContext, updateFile);
						} catch(Exception e) {
							Log.e("SanDroidHome", "Error while requesting Recovery install: " + e);
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, getResources().getString(R.string.firmware_install_error_verify), Toast.LENGTH_LONG).show();
							}});
					}
				} else {
					// Display splashscreen error message
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, getResources().getString(R.string.firmware_install_error_copy), Toast.LENGTH_LONG).show();
						}
					});
				}
				// Reached after every outcome here, so the activity also closes after a failed
				// copy or verification, with the toast still shown.
				finish();
			}
		});
		t.start();



	}

	/**
	 * Runs on the worker thread and returns true only if the whole file was copied to update.zip
	 * in the download cache directory, replacing any earlier copy.
	 */
	private boolean copyUpdateToCache(final File downloadTarget) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				splashText.setText(R.string.firmware_install_loading);
			}});

		Log.d("SanDroidHome", "Copying " + downloadTarget.toString() + " to /cache/update.zip");
		File updateFile = new File(Environment.getDownloadCacheDirectory() + "/update.zip");

		if(updateFile.exists()) { updateFile.delete(); }

		boolean success = false;
		FileInputStream in = null;
		FileOutputStream out = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try {
			// Waits two seconds before opening the files; an interrupt here is caught below and
			// counts as a failed copy.
			Thread.sleep(2 * 1000);
			in = new FileInputStream(downloadTarget);
			out = new FileOutputStream(updateFile);

			inChannel = in.getChannel();
		    outChannel = out.getChannel();
		    long size = inChannel.size();
		    long position = 0;
		    // transferFrom may move fewer bytes than asked, so it loops from the current position
		    // until the source size is reached; a 100 MB file might go over as 60 MB and then 40
		    // MB.
		    while (position < size) {
		       position += outChannel.transferFrom(inChannel, position, size - position);
		    }

			success = true;
		}catch(Exception e) {
			Log.e("SanDroidHome", "Failed to copy update file into internal cache: " + e);
		} finally {
			// Errors while closing are only logged and do not change success, which was set once
			// the copy finished.
			try {
				if (inChannel != null) inChannel.close();
				if (outChannel != null) outChannel.close();
				if (in != null) in.close();
				if (out != null) out.close();
			} catch(Exception e) {
				Log.w("SanDroidHome", "Failed to close file channels: " + e);
			}
		}

		return success;
	}

	/**
	 * Runs on the worker thread and returns true only if verifyPackage accepts the file; any
	 * exception is logged and treated as invalid.
	 */
	private boolean verifyUpdate(final File updateFile) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				splashText.setText(R.string.firmware_install_verifying);
			}});

		Log.d("SanDroidHome", "Verifying " + updateFile.toString());
		boolean valid = false;
		try {
			Thread.sleep(2 * 1000);
			// With no progress listener and no certificate file, the platform checks the signature
			// against the device's default keys.
			RecoverySystem.verifyPackage(updateFile, null, null);
			valid = true;
		} catch (Exception e) {
	        Log.e("SanDroidHome", "Corrupted package: " + e);
	    }
	    return valid;
	}
}
