/*
 * Runs the launcher's home screen. onCreate shows a splash screen while a worker thread builds
 * every category page through ContentStorage, then swaps in the main view and wires focus, click
 * and key handling. Buttons are addressed by one index into ContentStorage's parallel lists, and a
 * category's index doubles as its ViewFlipper child, which is how paginate and onKeyDown move
 * between pages. Alongside this it refreshes the network, Wi-Fi and USB icons, a clock checked
 * against NTP, a rotating RSS news ticker and a firmware update check every twelve hours. It also
 * runs app downloads whose progress is tracked in two delimiter-joined strings.
 */
package net.selrovex.home;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.selrovex.home.rss.RSSFeed;
import net.selrovex.home.rss.RSSItem;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends Activity {

    /**
     * Local clock pattern of 24-hour hours and minutes, formatted with Locale.US so the digits do
     * not depend on the device language.
     */
    private static final String DEFAULT_TIME_FORMAT = "HH:mm";

    private WeatherReceiver mWeatherReceiver;
    
    private PendingIntent mWeatherAlarmSender;
    /**
     * Created once in onCreate; startRepeatingServices and stopRepeatingServices schedule and
     * cancel this same PendingIntent, so both need it set first.
     */
    private PendingIntent mNewsAlarmSender;
	
	private WifiManager mWiFiManager;
	private NetworkInfo mNetworkInfo;
	/**
	 * Wi-Fi network state read by testNetwork, kept apart from the active network so a connected
	 * Wi-Fi link can be told from any other connection.
	 */
	private NetworkInfo mWifiInfo;
	
	private PreferencesUtils mPreferencesUtil;
	private PreferencesUtils mPreferencesUtils;
    /**
     * Apps chosen for the custom app slots; entry i fills slot i in shortcutsLoad, and
     * shortcutsLaunch reads the same position.
     */
    private List<App> mShortcuts;
	
	private TextView time_text;
	/**
	 * Last clock text. setTime_text writes it on the main thread and syncSNTP writes it on a
	 * worker thread; it is left empty when NTP fails or returns a rejected year.
	 */
	private String time;
	
	/**
	 * Retry counters for weather and news reloads; testNetwork resets both to zero on every
	 * connectivity check, and news stops retrying once its counter reaches 3.
	 */
	private int weatherRetryCount = 0;
	private int newsRetryCount = 0;
	
	// Weather and news vars
	public Handler handler = new Handler();
	/**
	 * Message 1 reloads weather and message 2 reloads news; the news receiver posts a delayed 2 on
	 * failure and removes any pending 2 once a feed arrives.
	 */
	private NewsWeatherHandler handlerNewsWeather = new NewsWeatherHandler();
	private NewsHandler mNewsHandler;
	private ImageView mWeatherIcon1;
    private ImageView mWeatherIcon2;
    private ImageView mWeatherIcon3;
    private TextView mWeatherTemp1;
    private TextView mWeatherTemp2;
    private TextView mWeatherTemp3;
    private TextView mWeatherInfo1;
    private TextView mWeatherInfo2;
    private TextView mWeatherInfo3;
	
	// Other defines
	public boolean mainViewReady = false;
	
	// Housekeeping
	public Context mContext;
	private ConnectivityManager serviceConnectivityManager;
	private PackageManager pm;
	public View mainView;
	public RelativeLayout splashLayout;
	public ProgressBar splashProgressBar;
	
	// ContentStorage
	final List<ContentStorage.Categories> pendingCategories = new ArrayList<ContentStorage.Categories>();
	public ContentStorage contentStore;
	
	// App downloads
	BroadcastReceiver onAppDownloadComplete;
	/**
	 * Each record has the form pkg&&title&&dir&&file&&&; contains and replace on the whole record
	 * treat the string as a set. A record moves from pendingDownloads to pendingInstalls when its
	 * download completes.
	 */
	private String pendingDownloads = "";
	private String pendingInstalls = "";
	
	// SNTP
	SNTPtask sntpTask;
	
	// status icon views
	ImageView statusiconNetwork;
	ImageView statusiconWifi;
	ImageView statusiconUsb;
	
	// SETUP
	public String xtDevice;
	/**
	 * Static so that it survives recreate; checkUpdate puts it into the update path.
	 */
	public static String friendlyDeviceName;
	public boolean deviceWonder = false;
	public boolean deviceBasecam = false;
	public boolean deviceSw4 = false;
	
	// BROADCAST RECEIVERS
	BroadcastReceiver packageReceiver;
	
	// VIEWS
	public View categoryContainer;
	
	// ViewFlipper for scrolling views
	public ViewFlipper mViewFlipper;
	private Animation mLeftInAnimation;
	private Animation mRightInAnimation;
	private Animation mLeftOutAnimation;
	private Animation mRightOutAnimation;
	// Layout Assistant
	public LayoutHelper layoutHelper;
	
	// RTL flag & current category
	public boolean isRtl;
	/**
	 * Page currently shown; only paginate and the worker thread's start-up set it, and mouse-wheel
	 * scrolling reads it.
	 */
	public int currentCategoryIndex;
	
// UPDATE CHECK
	public static boolean firmwareDownloading = false;
	public static long firmwareDownloadingId;
	/**
	 * Static and registered on the application context, so one receiver outlives activity
	 * recreation; both registration points check for null first so it is never registered twice.
	 */
	static BroadcastReceiver onDownloadComplete;
	Timer updateTimer = new Timer();
	/**
	 * Timer callbacks run on the timer's own thread, so the task posts to handler to run
	 * checkUpdate on the main thread, and it skips the check while a firmware download is running.
	 */
	TimerTask updateTimerTask = new TimerTask() {
		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!firmwareDownloading) checkUpdate();
				}
			});
		}
	};

// STORAGE
	private File usbdevfsRockchip = new File("/mnt/usb_storage/USB_DISK0");
	private File usbdevfsAmlogic = new File("/storage/external_storage/sda1");
	
// BROADCAST INTENT NAME
	String timeBroadcastId = "net.selrovex.timebroadcast";
	
// FOCUS ELEMENT TRACKING
	private View focusedView;
	/**
	 * Scratch values for onKeyDown; the DPAD_DOWN branch declares its own local categoryIndex that
	 * hides this field.
	 */
	private View nextView;
	private int categoryIndex;
	
// FOCUS/HIGHLIGHT ELEMENTS
	private ImageView category_highlight;
	/**
	 * Width in pixels (333 dp) that categoryHeaderFocusSlide divides a header's width by to get
	 * the highlight's scaleX.
	 */
	private int category_highlight_width;
	private float category_scalefactor;
	
	View.OnFocusChangeListener categoryHeaderFocusChangeListener = new View.OnFocusChangeListener() {
	    // Any focus change on a header grows or shrinks the highlight bar vertically; only a view
	    // gaining focus whose id is in categoryHeaderIds also moves the bar under it.
	    public void onFocusChange(View v, boolean hasFocus) {
	    	categoryHeaderFocusResize(hasFocus);
	    	int v_id = v.getId();
			for (int temp_id : contentStore.categoryHeaderIds) {
				if (temp_id == v_id && hasFocus) {
					categoryHeaderFocusSlide(v);
				}
			}
	    }
	};
	
	View.OnClickListener categoryHeaderClickListener = new View.OnClickListener() {
		// A header's position in categoryHeaderIds equals its page index, so clicking header 3
		// while page 1 is shown calls paginate(1, 3).
		public void onClick(View v) {
			v.requestFocusFromTouch();
			paginate(currentCategoryIndex, contentStore.categoryHeaderIds.indexOf(v.getId()));
		}
	};
	
	View.OnFocusChangeListener buttonFocusChangeListener = new View.OnFocusChangeListener() {
	    // The view id is looked up in buttonImageIds to get the index into ContentStorage's
	    // parallel lists; views not in that list are ignored. Focus in enlarges the frame, shows
	    // the label for a filled custom-app slot and scrolls the row; focus out reverses all
	    // three.
	    public void onFocusChange(View v, boolean hasFocus) {
	    	int bid = v.getId();
	    	int index = contentStore.buttonImageIds.indexOf(bid);
	    	if (index >= 0) {
	    		// category descriptions
	    		int cat = contentStore.getCategoryIndexForButton(bid);
	    		int infotextId = contentStore.categoryInfotextIds.get(cat);
	    		if (hasFocus == true) {
		    		// Focus IN
		    		// Scale
	    			scaleFocus(
	    				mainView.findViewById(contentStore.buttonFrameIds.get(index)), 
	    				mainView.findViewById(contentStore.buttonShadowIds.get(index))
	    			);
	    			// Text (for Apps button)
	    			if (infotextId > 0 && contentStore.buttonActionType.get(index) == ContentStorage.ActionType.CUSTOMAPP) {
	    				TextView infotext = (TextView) findViewById(infotextId);
	    				infotext.setText(contentStore.buttonLabels.get(index));
	    				infotext.setVisibility(View.VISIBLE);
	    			}
	    			// Keyed by category index; null for categories without a horizontal scroll
	    			// row, which then do not scroll.
	    			View scrollView = contentStore.categoryScrollViews.get(contentStore.buttonCategory.get(index));
	    			if (scrollView != null) {
	    				View tempButton = mainView.findViewById(contentStore.buttonFrameIds.get(index));
	    				// Scrolls so that one button width of the previous content stays visible:
	    				// a frame at left 900 px with a 300 px button scrolls to x = 600.
	    				int scrollPosition = tempButton.getLeft();
	    				scrollPosition -= v.getWidth();
		    			((HorizontalScrollView) scrollView).smoothScrollTo(scrollPosition, 0);
	    			}
	    		} else {
	    			// Focus OUT
	    			// Revert Scale
		    		scaleUnfocus(
		    			mainView.findViewById(contentStore.buttonFrameIds.get(index)), 
						mainView.findViewById(contentStore.buttonShadowIds.get(index))
					);
	    			// Revert Text
		    		if (infotextId > 0) {
		    			TextView infotext = (TextView) findViewById(infotextId);
	    				infotext.setText("");
	    				infotext.setVisibility(View.INVISIBLE);
		    		}
	    		}
	    	}
	    }
	};
	
	View.OnLongClickListener buttonLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			boolean lResult = false;
			int index = contentStore.getButtonIndex(v.getId());
			
			// Long-click doesn't need a category split right now...
			switch (contentStore.buttonActionType.get(index)) {
				case CUSTOMAPP:
					Intent intent = new Intent(mContext, CustomAppsActivity.class);
					intent.putExtra("maxIcons", contentStore.customApps.size());
					startActivity(intent);
					lResult = true;
					break;
			}
			
			return lResult;
		}
	};
	
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
	
	    public void onClick(View v) {
	    	// Check special button IDs that do not correspond to ImageButtons in ContentStorage
	    	// These all launch hard-coded packages or activities
	    	switch (v.getId()) {
	    		case R.id.camera_button:
	    			// Start Team Viewer QuickSupport
	    			startPackage("com.teamviewer.quicksupport.market");
	    			return;	// Not break!
	    		case R.id.settings_language_button:
	    			startActivity(new Intent().setClass(mContext, LanguageSettings.class));
	    			break;
	    		case R.id.settings_general_button:
	    			startActivity(new Intent().setClass(mContext, GeneralSettings.class));
	    			break;
	    		case R.id.settings_update_button:
	    			// On BaseCam a separate upgrade package is launched. Elsewhere a running
	    			// firmware download only gets a toast; otherwise the shared download-complete
	    			// receiver is registered once and the update screen opens.
	    			if (deviceBasecam) {
	    				startPackage("com.example.Upgrade");
	    			} else {
	    				if (firmwareDownloading) {
	    					Toast.makeText(mContext, R.string.firmware_downloading_already, Toast.LENGTH_LONG).show();
	    				} else {
	    					if (onDownloadComplete == null) {
		    					onDownloadComplete = new UpdateDownloadedReceiver();
		    					getApplicationContext().registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		    				}
		    				startActivity(new Intent().setClass(mContext, UpdateSettings.class));
	    				}
	    			}
	    			break;
	    		case R.id.settings_netspeed_button:
    				startActivity(new Intent().setClass(mContext, NetspeedSettings.class));
    				break;
	    		case R.id.settings_sound_button:
    				startActivity(new Intent().setComponent(new ComponentName(
						"com.android.tv.settings",
						"com.android.tv.settings.device.sound.SoundActivity"
					)));
	    			break;
	    		case R.id.settings_device_button:
         			startPackage("com.mbx.settingsmbox");
         			break;
	    		case R.id.settings_deviceinfo_button:
	    			startActivity(new Intent().setClass(mContext, DeviceInfo.class));
	    			break;
	    		case R.id.settings_other_button:
         			startPackage("com.android.settings");
         			break;
         		case R.id.settings_ethernet_button:
         			// The network, display and autorun entries open TV settings only on Wonder; on
         			// other devices these clicks do nothing.
         			if (deviceWonder) {
    					startActivity(new Intent().setComponent(new ComponentName(
         					"com.android.tv.settings",
         					"com.android.tv.settings.connectivity.NetworkActivity"
         				)));
    				}
         			break;
         		case R.id.settings_wifi_button:
    				if (deviceWonder) {
    					startActivity(new Intent().setComponent(new ComponentName(
         					"com.android.tv.settings",
         					"com.android.tv.settings.connectivity.NetworkActivity"
         				)));
    				}
    				break;
         		case R.id.settings_hdmi_button:
    				if (deviceWonder) {
    					startActivity(new Intent().setComponent(new ComponentName(
         					"com.android.tv.settings",
         					"com.android.tv.settings.device.display.DisplayActivity"
         				)));
    				}
    				break;
    			case R.id.settings_screenscale_button:
    				if (deviceWonder) {
    					startActivity(new Intent().setComponent(new ComponentName(
         					"com.android.tv.settings",
         					"com.android.tv.settings.device.display.DisplayActivity"
         				)));
    				}
         			break;
         		case R.id.settings_autorun_button:
         			if (deviceWonder) {
	         			startActivity(new Intent().setComponent(new ComponentName(
	         				"com.android.tv.settings",
	         				"com.android.tv.settings.MainSettings"
	         			)));
	         		}
         			break;
         		case R.id.settings_advanced_button:
         			startActivity(new Intent().setComponent(new ComponentName(
         				"com.android.settings",
         				"com.android.settings.Settings"
         			)));
         			break;
    			default:
    				// No hard-coding - check category and action and set up tasks
					int bid = v.getId();
					int index = contentStore.getButtonIndex(v.getId());
					switch (contentStore.buttonActionType.get(index)) {
						case CUSTOMAPP:
							// Launch Custom Apps from storage
							int aid = contentStore.customAppsButtonIds.indexOf(bid);
							// shortcutsLoad clears a slot's label to empty and sets it only for
							// stored apps, so an empty label marks an unfilled slot and opens the
							// picker instead.
							if (contentStore.buttonLabels.get(index).equals("")) {
								Intent intent = new Intent(mContext, CustomAppsActivity.class);
								intent.putExtra("maxIcons", contentStore.customApps.size());
								startActivity(intent);
							} else {
								shortcutsLaunch(aid);
							}
							break;
						case LAUNCHPACKAGE:
							// Launch regular package from ContentStore but do checks etc.
							String packname = contentStore.buttonActionDataString.get(index);
							String packtitle = contentStore.buttonLabels.get(index);
							String downloadLink = contentStore.buttonContentData.get(index);
							if (packname.equals("")) {
								Toast.makeText(mContext, "Internal error - No package name specified!", Toast.LENGTH_SHORT).show();
							} else if (packageExists(packname) == true) {
								startActivity(pm.getLaunchIntentForPackage(packname));
							} else {
								doAppDownload(packtitle, packname, downloadLink);
							}
							break;
						case APPDRAWER:
							Intent intent = new Intent();
							intent.setClass(mContext, MyAppsActivity.class);
							startActivity(intent);
							break;
						default:
							Toast.makeText(mContext, "Error - No action specified for this button!", Toast.LENGTH_LONG).show();
							break;
					}
					break;
			}
	    }
	};
	
	public View.OnClickListener mNewsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the link of the news item currently shown, or reloads news when no ticker
			// exists yet.
			startNews();
		}
	};
	
	public View.OnFocusChangeListener mNewsFocusListener = new View.OnFocusChangeListener() {
	    // While the news button has focus the ticker stops, so the item on screen is the one the
	    // click opens; losing focus restarts the rotation from the same item.
	    public void onFocusChange(View v, boolean hasFocus) {
	    	int bid = v.getId();
	    	int index = contentStore.buttonImageIds.indexOf(bid);
	    	if (index >= 0) {
	    		if (hasFocus) {
	    			scaleFocus(
	    				mainView.findViewById(contentStore.buttonFrameIds.get(index)), 
	    				mainView.findViewById(contentStore.buttonShadowIds.get(index))
	    			);
	    			// Keep the current news item while the news button is focused
	    			if (mNewsHandler != null) {
	    				mNewsHandler.stop();
	    			}
	    		} else {
		    		scaleUnfocus(
		    			mainView.findViewById(contentStore.buttonFrameIds.get(index)), 
						mainView.findViewById(contentStore.buttonShadowIds.get(index))
					);
		    		if (mNewsHandler != null) {
		    			mNewsHandler.start();
		    		}
	    		}
	    	}
	    }
	};
	
// MISC
	private class GetUpdateXmlCallback implements GetUpdateXml.OnGetUpdateXml {

		/**
		 * A null stream means the fetch failed, and nothing happens. The XML is only checked for a
		 * closing tag of each required element; their values are never read. Missing fields are
		 * tested in a fixed order and only the first missing one is logged; the dialog is offered
		 * only when all five exist.
		 */
		@Override
		public void onGetUpdateXml(InputStream stream) {
			if (stream != null) {
				boolean hasVersion = false;
				boolean hasDescription = false;
				boolean hasFilename = false;
				boolean hasFilesize = false;
				boolean hasChangelog = false;
				try {
					XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
					XmlPullParser myparser = xmlFactoryObject.newPullParser();

					myparser.setInput(stream, null);

					int event = myparser.getEventType();
					while (event != XmlPullParser.END_DOCUMENT) {
						switch (event) {
						// Only END_TAG events are counted, so an element found at any depth of the
						// document counts as present.
						case XmlPullParser.END_TAG:
							if (myparser.getName().equals("version")) {
								hasVersion = true;
							} else if (myparser.getName().equals("description")) {
								hasDescription = true;
							} else if (myparser.getName().equals("filename")) {
								hasFilename = true;
							} else if (myparser.getName().equals("filesize")) {
								hasFilesize = true;
							} else if (myparser.getName().equals("changelog")) {
								hasChangelog = true;
							}
							break;
						}
						event = myparser.next();
					}
					stream.close();
					if (!hasVersion) {
						Log.e("SanDroidHome", "Update check: version field is missing or invalid");
					} else if (!hasDescription) {
						Log.e("SanDroidHome", "Update check: description field is missing or invalid");
					} else if (!hasFilename) {
						Log.e("SanDroidHome", "Update check: filename field is missing or invalid");
					} else if (!hasFilesize) {
						Log.e("SanDroidHome", "Update check: filesize field is missing or invalid");
					} else if (!hasChangelog) {
						Log.e("SanDroidHome", "Update check: changelog field is missing or invalid");
					} else {
						askUpdate();
					}
				} catch (Throwable t) {
					Log.e("SanDroidHome", "Exception parsing update xml; reason: " + t.toString());
				    t.printStackTrace();
				}
			}
		}
	}
	
	private void loadNews() {
		// Starts the news service; its result reaches mNewsReceiver.onNewsRetrieved.
		NewsService.startAction(this);
	}
	
	private void loadRemoteData() {
		loadNews();
	}

	private void shortcutsLoad() {
		// Rebuilds the custom-app slots from the stored selection. Example: with two stored apps
		// and five slots, slots 0 and 1 are filled, slot 2 shows as an empty add button and slots
		// 3 and 4 stay hidden. Needs contentStore built and at least one slot, since slot 0 is
		// always shown.
		ArrayList<ResolveInfo> activities = LauncherUtils.loadApps(this);
        mPreferencesUtils = new PreferencesUtils(mContext);
        // read to know if user has already configured myApps widget
        List<String> selectionsStored = mPreferencesUtils.loadSelections();
        mShortcuts = new ArrayList<App>();
        for (ResolveInfo resolveInfo : activities) {
            // Shortcuts follow the order of the launcher activity list, not the order the
            // selection was stored in; a package with two launcher activities is added once for
            // each.
            if (selectionsStored.contains(resolveInfo.activityInfo.packageName)) {
                mShortcuts.add(new App(resolveInfo, true));
            }
        }
        Resources res = getResources(); 
        // Reset the apps and their labels
        for (int i = 0; i < contentStore.customAppButtonIndex.size(); i++) {
        	// Every slot first gets an empty label, no icon and the add background, so slots whose
        	// app was unselected do not keep stale content.
        	int index = contentStore.customAppButtonIndex.get(i);
        	contentStore.buttonLabels.set(index, "");
        	((ImageButton) contentStore.buttonMainViews.get(index)).setImageDrawable(null);
        	// getIdentifier with a fully qualified name resolves the drawable in this package at
        	// run time and returns 0 if it does not exist.
        	contentStore.buttonMainViews.get(index).setBackgroundResource(
        		res.getIdentifier("net.selrovex.home:drawable/customapp_add", null, null)
			);
        }
        
        // Hide all custom apps
        for (FrameLayout customApp : contentStore.customApps) {
        	customApp.setVisibility(View.INVISIBLE);
        }
        // Show the first one by default
        contentStore.customApps.get(0).setVisibility(View.VISIBLE);
        
        // Re-populate stored apps
        for (int i = 0; i < mShortcuts.size(); i++) {
        	int index = contentStore.customAppButtonIndex.get(i);
	    	App aShortcut = mShortcuts.get(i);
	    	contentStore.buttonLabels.set(index, aShortcut.loadLabel(pm).toString());

	    	((ImageButton) contentStore.buttonMainViews.get(index)).setImageDrawable(aShortcut.loadIcon(pm));
	    	contentStore.buttonMainViews.get(index).setBackgroundResource(
	        	res.getIdentifier("net.selrovex.home:drawable/customapp", null, null)
	        );
	    	// Show this custom app & the next empty one (if it exists)
	    	contentStore.customApps.get(i).setVisibility(View.VISIBLE);
	    	// Showing the next slot after each filled one leaves exactly one empty slot visible
	    	// for adding another app, if any slots remain.
	    	if (i + 1 < contentStore.customApps.size()) {
	    		contentStore.customApps.get(i+1).setVisibility(View.VISIBLE);
	    	}
        }
	}
	
	private void shortcutsLaunch(int pos) {
		// Positions past the end of the shortcut list are ignored, and only runnable entries are
		// started, through their package's launch intent.
		if (mShortcuts.size() > pos) {
			App aShortcut = mShortcuts.get(pos);
			if (aShortcut.isRunnable()) {
				LauncherUtils.startApplication(this, pm.getLaunchIntentForPackage(aShortcut.getPackageName()));
			}
		}
	}

	private String getTempCelsius(int temperature) {
		// Appends the unit resource to the number, so 21 becomes "21" followed by str_tem.
		return temperature + getString(R.string.str_tem);
	}

	private int getWeatherIconId(int icon) {
		// Maps a weather code to a drawable named w_<code>, for example w_3; getIdentifier returns
		// 0 when no such drawable exists.
		return this.getResources().getIdentifier("w_" + icon, "drawable",this.getPackageName());
    }
	
	private void loadWeather() {
		WeatherService.startAction(this);
	}

	private void setTime_text() {
        // The local time is shown and broadcast at once. When a connected network exists an
        // SNTPtask also starts, and it replaces the text with network time if that succeeds.
        // updateClock calls this every ten seconds, so each tick starts a new task while online.
        SimpleDateFormat time_format = new SimpleDateFormat(DEFAULT_TIME_FORMAT, Locale.US);
        time = time_format.format(Calendar.getInstance().getTime());
        try {
            mNetworkInfo = serviceConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                if(mNetworkInfo.isAvailable() && mNetworkInfo.isConnected()){
                   sntpTask = new SNTPtask();
                   sntpTask.execute();
                }
            }
            SendTimeBroadcast(MainActivity.this);
            time_text.setText(time);
        } catch (Exception e) {
            e.printStackTrace();            
        }
    }
	
	private void startNews() {
		if (mNewsHandler != null) {
			// The intent gets FLAG_ACTIVITY_NEW_TASK and opens the current item's link; a toast
			// appears when no app can open it.
			final Intent intent = new Intent(Intent.ACTION_VIEW, mNewsHandler.getCurrentNews().getLink());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (!LauncherUtils.startApplication(this, intent)) {
				Toast.makeText(this, getString(R.string.news_view_tip), Toast.LENGTH_SHORT).show();
			}
		} else {
			// Without a ticker, the news receiver is unregistered and registered again to start a
			// fresh load.
			eLog("News is inactive, attempting to reload...");
			if (mNewsHandler != null) {
				mNewsHandler.stop();
				mNewsHandler = null;
			}
			mNewsReceiver.unregister();
			mNewsReceiver.register();
			Toast.makeText(mContext, "Loading News...", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private void startRepeatingServices(long firstTrigger, long timeInterval) {
		// ELAPSED_REALTIME_WAKEUP makes firstTrigger an elapsedRealtime value, which is why
		// onCreate passes now plus 1500 ms, with a half-hour interval.
		final AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTrigger, timeInterval, mNewsAlarmSender);
		 
	}
	
	private void stopRepeatingServices() {
		final AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mNewsAlarmSender);
	}
	
// Network reachability check
	public boolean CheckNet() {
        // Blocking HTTP GET on the calling thread; it returns true only for status 200 and false
        // for any other status or exception.
        boolean result = false;
		HttpGet request = new HttpGet("http://203.0.113.10/data_center/api/vod/android/ifv2/cata.php");
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        try {
          	   response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                String strResult = EntityUtils.toString(response.getEntity());
                Log.v("SanDroidHome", "CheckNet ok strResult" + strResult);
                result = true;
            } else {
            	Log.v("SanDroidHome", "CheckNet ng");
            }
        } catch (ClientProtocolException e) {
        	Log.v("SanDroidHome", "ClientProtocolException ng");
        } catch (IOException e) {
        	Log.v("SanDroidHome", "IOException ng");
        } catch(Exception e) {
        	Log.v("SanDroidHome", "Exception ng");
        }
        return result;
    }
	
// News ticker
	private static class NewsHandler extends Handler {
		
		/**
		 * Rotates the news items on the handler's looper. Message 0 shows the current item;
		 * message 1 advances one item unless the parent view has focus. Each handled message
		 * schedules the next 1 after 8 seconds, so a single chain of messages keeps running while
		 * mRunning is true. Example: three items at position 2 wrap to (2 + 1) % 3 = 0.
		 */
		private ArrayList<RSSItem> mNewsList;
		private int mCurrentPosition = 0;
		private View mParentview;
		private boolean mRunning = false;
		private String mDefaultDesc = "";
		
		public NewsHandler(Context context, View parentView, ArrayList<RSSItem> newsList) {
			mNewsList = newsList;
			mDefaultDesc = context.getString(R.string.str_show_details);
			mParentview = parentView;
			Log.d("SanDroidHome", "News handler created");
		}
		
		private CharSequence formatDescription(CharSequence description) {
			// Empty descriptions get the default details text; img tags are removed before the
			// HTML is converted, so only text remains.
			if (TextUtils.isEmpty(description)) {
				description = mDefaultDesc;
			}
			return removeWhitespaces(description.toString().replaceAll("<img.+?>", ""));
		}
		
		private CharSequence removeWhitespaces(CharSequence input) {
			// Converts HTML markup to styled text, which collapses runs of whitespace; null
			// becomes an empty string.
			return input != null ? Html.fromHtml(input.toString()) : "";
		}
		
		private void showContent(int position) {
			RSSItem item = mNewsList.get(position);
			CharSequence title = removeWhitespaces(item.getTitle());
			CharSequence description = formatDescription(item.getDescription());
			setContent(title, description);
		}
		
		
		public RSSItem getCurrentNews() {
			// The list is never empty, because showNews creates a handler only for a non-empty
			// list.
			return mNewsList.get(mCurrentPosition);
		}
		
		// override this method to set UI elements
		public void setContent(CharSequence title, CharSequence description) {
			
		}

		@Override
		public void handleMessage(Message msg) {
			if (!mRunning) {
				return;
			}
			if (msg.what == 0) {
				showContent(mCurrentPosition);
			} else {
				if (!mParentview.hasFocus()) {
					mCurrentPosition++;
					mCurrentPosition = mCurrentPosition % mNewsList.size();
					showContent(mCurrentPosition);
				}

			}
			// Rescheduled after every handled message, including message 0, so start() by itself
			// begins the periodic rotation.
			sendEmptyMessageDelayed(1, 8000);
		}
		
		public void start() {
			mRunning = true;
			// one rotation at a time: a restart drops the pending step
			removeMessages(1);
			sendEmptyMessage(0);
		}
		
		public void stop() {
			// Removing both message types makes sure no pending step fires after stop, even if
			// start is called again later.
			mRunning = false;
			removeMessages(0);
			removeMessages(1);
		}
	}
	
	private NewsReceiver mNewsReceiver = new NewsReceiver(this) {
		// A feed is shown and any pending retry is cancelled. A null feed schedules another load
		// after one minute, at most three times, until testNetwork resets the counter.
		@Override
		public void onNewsRetrieved(RSSFeed rssFeed) {
			if (rssFeed != null) {
				showNews(rssFeed);
				// When news show up, stop retry.
				handlerNewsWeather.removeMessages(2);
			} else {
				if (newsRetryCount < 3) {
					newsRetryCount++;
	    			Log.d("M8Launcher", "newsList is null, retrieve it again after 1 minutes");
	    			handlerNewsWeather.sendEmptyMessageDelayed(2, 60000);
	    		}
			}
		}
	};
	
	public void showNews(RSSFeed rssFeed) {
		// Only items with a publication date are kept; the feed title is set even when none
		// remain, but the ticker is replaced only for a non-empty list.
		if (rssFeed != null && rssFeed.getItems().size() > 0) {
			// Only items with a publication date are shown
			ArrayList<RSSItem> newsList = new ArrayList<RSSItem>();
			for (RSSItem item : rssFeed.getItems()) {
				if (item.getPubDate() != null) {
					newsList.add(item);
				}
			}
			contentStore.newsTitle.setText(rssFeed.getTitle());
			if (newsList.size() != 0) {
				if (mNewsHandler != null) {
					// The old ticker is stopped first so that two message chains never write to
					// the same views.
					mNewsHandler.stop();
				}
				mNewsHandler = new NewsHandler(this, contentStore.newsMain, newsList) {
					@Override
					public void setContent(CharSequence title, CharSequence description) {
						contentStore.newsDescription.setText(description);
						contentStore.newsTitle.setText(title);
					}
				};
				mNewsHandler.start();
			}
		}
	}
	
	public void startPackage(String packagetag) {
		// Shows a toast naming the package when it has no launch intent, for example because it is
		// not installed.
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packagetag);
		if (launchIntent != null) {
			LauncherUtils.startApplication(this, launchIntent);
		} else {
			Toast.makeText(mContext, "Package not found: " + packagetag, Toast.LENGTH_SHORT).show();
		}
	}
    
    public class SNTPtask extends AsyncTask<Void, Void, Void> {
    	 /**
    	  * Runs the blocking NTP request on a worker thread, then shows and broadcasts the result
    	  * on the main thread when it is not empty.
    	  */
    	 @Override
         protected Void doInBackground(Void... params) {
    		 syncSNTP();
          return null;
         }
       @Override
         protected void onPostExecute(Void result) {
         if (!time.equals("") && time != null && time != "") {
                time_text.setText(time);
                SendTimeBroadcast(MainActivity.this);
             }
        }
    }
 
    private void SendTimeBroadcast(Activity act) {
        // Sends the current time text as the "message" extra of the clock broadcast.
        Intent intent = new Intent(timeBroadcastId);
        intent.putExtra("message", time);
        act.sendBroadcast(intent);
    }

    private class NewsWeatherHandler extends Handler {
		 @Override
	    public void handleMessage(Message msg) {
	    	// Handles only messages 1 and 2; any other code is ignored.
	    	switch (msg.what) {
	    		case 1:
	    			loadWeather();
	    			break;
	    		case 2:
	                loadNews();
	                break;
	    	}
	    }
	 }

    private class CleanTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Worker-thread cleanup: it sums cache sizes reported through the package stats observer,
    	 * kills background processes of packages outside the whitelist, then asks the package
    	 * manager to free storage. onPostExecute shows the kill count and the cache size formatted
    	 * by FileUtils.
    	 */
    	private int mProcessCount = 0;
    	private long mCacheSize = 0;
    	
    	private IPackageStatsObserver mPackageStatsObserver= new IPackageStatsObserver.Stub() {
			@Override
			public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
					throws RemoteException {
				mCacheSize += pStats.cacheSize;
			}
		};
		
		private IPackageDataObserver mPackageDataObserver = new IPackageDataObserver.Stub() {
			@Override
			public void onRemoveCompleted(String packageName, boolean succeeded)
					throws RemoteException {
			}
		};
		
    	
    	private void cleanCache() {
    		// freeStorageAndNotify is not part of the public PackageManager API, so it is found
    		// and called by reflection; any failure is only logged.
    		try {
				PackageManager packageManager = getPackageManager();
				Method method = packageManager.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
				method.invoke(packageManager, 42949672940L, mPackageDataObserver);
			} catch (Exception e) {
				Log.e("SanDroidHome", e.getMessage(), e);
			}
    	}
    	
    	private void killRunningProcesses() {
    		// The whitelist from resources plus this launcher's own package is never killed.
    		// Packages of all running processes go into a set, so a package shared by several
    		// processes is killed and counted once.
    		String[] whitelistedApps = getResources().getStringArray(R.array.package_whitelist);
    		ArrayList<String> whitelistedAppsArray = new ArrayList<String>(Arrays.asList(whitelistedApps));
    		whitelistedAppsArray.add(getPackageName());
    		
    		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    		HashSet<String> packagesSet = new HashSet<String>();
    		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
    		
    		for (ActivityManager.RunningAppProcessInfo info : processes) {
    			packagesSet.addAll(Arrays.asList(info.pkgList));
			}
    		
    		
    		packagesSet.removeAll(whitelistedAppsArray);
    		for (String packagename : packagesSet) {
    			Log.d("SanDroidHome", "----- kill processes associated with package " + packagename);
    			activityManager.killBackgroundProcesses(packagename);
    			mProcessCount++;
			}
    	}
    	
    	private void retrievePackageInfo() {
    		// Tries the two-argument getPackageSizeInfo signature first and the three-argument one
    		// with an int if that is not found; every installed package, including uninstalled
    		// ones still known to the system, is then queried.
    		List<PackageInfo> packages = getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
    		
    		Method method = null;
			try {
				method = getPackageManager().getClass().getDeclaredMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
				method.setAccessible(true);
			} catch (Exception e) {
				try {
					method = getPackageManager().getClass().getDeclaredMethod("getPackageSizeInfo", String.class, int.class, IPackageStatsObserver.class);
				} catch (Exception exception) {
					Log.e("SanDroidHome", exception.getMessage(), exception);
				}
				try {
					method.setAccessible(true);
				} catch (Exception exception) {
				}
			}
			
			if (method != null) {
				try {
					Iterator<?> iterator = packages.iterator();
					while (iterator.hasNext()) {
						method.invoke(getPackageManager(), ((PackageItemInfo)iterator.next()).packageName, 0, mPackageStatsObserver);
					}
				} catch (Exception ex) {
					Log.e("SanDroidHome", ex.getMessage(), ex);
				}
				
			}
    	}
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		retrievePackageInfo();
    		killRunningProcesses();
    		cleanCache();
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		Toast.makeText(MainActivity.this, getString(R.string.speedup_finished, mProcessCount, FileUtils.bytes2String(mCacheSize)), Toast.LENGTH_SHORT).show();
    	}
    	
    }
    
// USB filesystem checker

    private boolean getUSB(File devfsDir)
    {
    	// True only when the path is a directory holding at least one entry; any exception while
    	// listing counts as no USB.
    	boolean usb = false;
    	
        if(!devfsDir.isDirectory())
        {
        	usb = false;
        } 
        else 
        {
    		try
    		{
    			File[] files = devfsDir.listFiles();
    			usb = files.length > 0;
    		}
    		catch(Exception e)
    		{
                usb = false;
            }        			
        }
        
        return usb;
    }
    
// Category Focus
    
    public void setCateTextColor(View v) {
    }
    
    public void categoryHeaderFocusSlide(final View v) {
    	// Runs on the UI thread. The bar is scaled to twice the header width relative to its base
    	// width and moved to the header's x minus half its width. Example: a 222 px header at x
    	// 500 with a 333 px base gives scaleX 1.33 and translationX 389.
    	runOnUiThread(new Runnable() {
		    public void run() {
		    	ViewPropertyAnimator catAnim = category_highlight.animate();
				catAnim.setDuration(150);
				category_scalefactor = ((float)v.getWidth() / category_highlight_width) * 2;
				catAnim.scaleX(category_scalefactor);
				catAnim.translationX(v.getX() - (v.getWidth() / 2));
				catAnim.translationY(0);
				catAnim.start();
		    }
		});
    }
    
    public void categoryHeaderFocusResize(boolean grow) {
    	// Focus gives the bar full height; losing it shrinks the bar to 15 % height, both over 150
    	// ms.
    	ViewPropertyAnimator catAnim = category_highlight.animate();
		catAnim.setDuration(150);
		if (grow) {
			catAnim.scaleY(1);
		} else {
			catAnim.scaleY(0.15f);
		}
		catAnim.start();
    }

// Background animations
	public void transfer_and_scale_animation(View view, boolean big,
			int fromXDelta, int toXDelta, int fromYDelta, int toYDelta) {
		
		// Plays a scale animation from resources together with a translation; toXDelta is
		// relative, so fromXDelta 10 with toXDelta 30 moves from 10 to 40. The enlarging variant
		// starts 200 ms later, fill-after keeps the end state, and setAnimation attaches it to
		// start on the view's next draw.
		Animation scale_animation = big ? android.view.animation.AnimationUtils
				.loadAnimation(mContext, R.anim.image_scale_big)
				: android.view.animation.AnimationUtils.loadAnimation(mContext,
						R.anim.image_scale_small);
		Animation transfer_animation = new TranslateAnimation(fromXDelta,
				fromXDelta + toXDelta, fromYDelta, fromYDelta + toYDelta);
		transfer_animation.setDuration(500);
		AnimationSet animset = new AnimationSet(false);
		animset.addAnimation(scale_animation);
		animset.addAnimation(transfer_animation);
		animset.setFillAfter(true);
		if (big) {
			animset.setStartOffset(200);
		} else {
			animset.setStartOffset(0);
		}
		view.bringToFront();
		view.setAnimation(animset);
	}

	public void transfer_and_rotate_animation(View view, boolean isFocused) {
		// Focused views tilt to -4 degrees, grow to 1.1 and shift 25 px left and 10 px up after a
		// 200 ms delay; unfocused views rotate to +4 degrees and return to normal scale and
		// position at once.
		ViewPropertyAnimator anim = view.animate();
		anim.setDuration(500);
		if (isFocused) {
			anim.rotation(-4);
			anim.scaleX(1.1f);
			anim.scaleY(1.1f);
			anim.translationX(-25);
			anim.translationY(-10);
			anim.setStartDelay(200);
		} else {
			anim.rotation(4);
			anim.scaleX(1f);
			anim.scaleY(1f);
			anim.translationX(0);
			anim.translationY(0);
			anim.setStartDelay(0);
		}
		anim.start();
	}
	
	/**
	 * The frame is brought to the front so that it draws over its neighbours while scaled, and its
	 * shadow appears only when the enlarge animation ends.
	 */
	public void scaleFocus(final View _scaleView, final View _shadowView, final Boolean _raiseShadow){
		Animation scaleAnim = AnimationUtils.loadAnimation(mContext, R.anim.image_scale_big);
		scaleAnim.setFillAfter(true);
		_scaleView.bringToFront();
		
		scaleAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				_shadowView.setVisibility(View.VISIBLE);
			}
		});
		_scaleView.startAnimation(scaleAnim);
	}
	public void scaleFocus(final View _scaleView, final View _shadowView){
		scaleFocus(_scaleView, _shadowView, false);
	}
	
	public void scaleUnfocus(final View _scaleView, final View _shadowView){
		// The shadow is hidden at once rather than after the shrink animation, the reverse of
		// scaleFocus.
		Animation scaleAnim = AnimationUtils.loadAnimation(mContext, R.anim.image_scale_small);
		scaleAnim.setFillAfter(true);
		_scaleView.startAnimation(scaleAnim);
		_shadowView.setVisibility(View.INVISIBLE);
	}

	public void syncSNTP() {
		 // Network time is the NTP value plus the time elapsed since its reference, with a 3000 ms
		 // timeout. Years 1970 and 2013 or an empty year leave time empty. If formatting returns
		 // the pattern "HH" unchanged, the 12-hour hh:mm form is used, otherwise 24-hour HH:mm.
		 SntpClient sntpClient = new SntpClient();
	     if (sntpClient.requestTime("pool.ntp.org", 3000)) {
	         long now =
	             sntpClient.getNtpTime() + SystemClock.elapsedRealtime() - sntpClient.getNtpTimeReference(); 
	       CharSequence format_year = DateFormat.format("yyyy", now);
	       CharSequence format_time = DateFormat.format("HH", now);
	      if (!format_year.equals("1970") && !format_year.equals("2013") && !format_year.equals("")) {
	      if (format_time.toString().equals("HH")) {
	          time = DateFormat.format("hh:mm", now).toString();
	      }
	      else {
	          time = DateFormat.format("HH:mm", now).toString();
	      }
	      }
	     else {
	    	 time = "";
	     }
	     }
	     else {
	    	 time = "";
	     }
	}
	
	protected void testNetwork(){
		// Both icons start in the off state. A connected active network turns the network icon on;
		// a connected Wi-Fi network turns Wi-Fi on and the network icon off again and reloads
		// remote data. A null network throws inside the try, leaving both icons off.
		weatherRetryCount = 0;
		newsRetryCount = 0;
		mNetworkInfo = serviceConnectivityManager.getActiveNetworkInfo();
		mWifiInfo = serviceConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);			
		
		try{
			
			statusiconNetwork.setImageResource(R.drawable.net_off);
			statusiconWifi.setImageResource(R.drawable.wifi_off);
			
			// Remote data is reloaded only on the Wi-Fi path, not for other connection types.
			if(mNetworkInfo.isAvailable() && mNetworkInfo.isConnected()){
				statusiconNetwork.setImageResource(R.drawable.net_on);
				
				//determine if network is WiFi or not
				
				if (mWiFiManager.isWifiEnabled() && mWifiInfo.isConnected()) {
					
					statusiconWifi.setImageResource(R.drawable.wifi_on);
					statusiconNetwork.setImageResource(R.drawable.net_off);

					// Load stuff again
					loadRemoteData();
				} 
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
					
	}
	
	public boolean isNetworkConnected(final Context context) {
		// Returns true for any available active network; otherwise the result falls back to the
		// blocking HTTP probe in CheckNet, and an exception gives false.
		boolean hasConnected = false;
		try {
			final NetworkInfo network = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (network != null && network.isAvailable()) {
				return true;
			} else {
				Log.v("SanDroidHome", "network == null || !network.isAvailable()");
				hasConnected = CheckNet();
			}
		} catch (Exception e) {
		}
		return hasConnected;
	}
	
	public void checkUpdate() {
		// The file name is the build id plus ".xml" under a folder named after the device, with an
		// extra "test/" folder when sys.selrovex.updatetest is exactly "true".
		final String currentVersion = SystemProperties.get("ro.build.id");
		String updateUrl = "http://updates.vendor.example/Firmware/" + friendlyDeviceName + "/";
		final String updateTest =  SystemProperties.get("sys.selrovex.updatetest");
		// Testing flag for Update Check System property
		if (updateTest.equals("true")) {
			// Get the test subfolder
			updateUrl += "test/";
		}
		(new GetUpdateXml(new GetUpdateXmlCallback())).execute(updateUrl + currentVersion + ".xml");
	}
	
	private void askUpdate() {
		// Yes registers the shared download-complete receiver if needed and opens the update
		// screen; No only dismisses the dialog.
		AlertDialogBuilderXT hasUpdate = new AlertDialogBuilderXT(this);
		hasUpdate.setTitle(R.string.firmware_update_available_title);
		hasUpdate.setMessage(R.string.firmware_update_available_text);
		hasUpdate.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	if (onDownloadComplete == null) {
	    			onDownloadComplete = new UpdateDownloadedReceiver();
	    			getApplicationContext().registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	    		}
	    		startActivity(new Intent().setClass(mContext, UpdateSettings.class));
	        }
		});
		hasUpdate.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
	        	dialog.dismiss();
	        }
		});
		hasUpdate.setIcon(R.drawable.alert_dialog_icon_download);
		displayAlertXt(hasUpdate);
	}

	/**
	 * Overridden methods
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs on the main thread: it picks the device type and categories, shows the splash
		// screen and inflates the main view without attaching it, then hands the slow content
		// build to a worker thread.
		super.onCreate(savedInstanceState);
		dLog("App startup");
		// A constant false switch, so the StrictMode policies apply only if it is changed here.
		Boolean dev_mode = false;
		if (dev_mode) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads()
				.detectDiskWrites()
				.detectAll()
				.penaltyLog()
				.build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects()
				.detectLeakedClosableObjects()
				.penaltyLog()
				.penaltyDeath()
				.build());
		}
		mContext = this;
		pm = getPackageManager();
		// The splash layout is shown first; mainView is swapped in only after the worker thread
		// finishes.
		setContentView(R.layout.activity_main_splash);
		splashLayout = (RelativeLayout) findViewById(R.id.splashlayout);
		splashProgressBar = (ProgressBar) splashLayout.findViewById(R.id.splashprogress);
		layoutHelper = new LayoutHelper(mContext, splashLayout);
		
		// Device detection - the codename is currently forced to the Wonder model
		xtDevice = LauncherUtils.getProp("ro.selrovex.codename");
		xtDevice = "wonder";
		// The first match wins, in the order basecam, sw4, wonder; any other codename ends the
		// process at once.
		if (LauncherUtils.containsIgnoreCase(xtDevice, "basecam")) {
			deviceBasecam = true;
			friendlyDeviceName = "BaseCam";
		} else if (LauncherUtils.containsIgnoreCase(xtDevice, "sw4")) {
			deviceSw4 = true;
			friendlyDeviceName = "SideWinder4";
		} else if (LauncherUtils.containsIgnoreCase(xtDevice, "wonder")) {
			deviceWonder = true;
			friendlyDeviceName = "Wonder";
		} else {
			dLog("This device is not authorized");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		// Categories to build for this device
		if (!deviceBasecam) {
			pendingCategories.add(ContentStorage.Categories.HOME);
			pendingCategories.add(ContentStorage.Categories.APPS);
			pendingCategories.add(ContentStorage.Categories.FEATURED);
			pendingCategories.add(ContentStorage.Categories.MOVIES);
			pendingCategories.add(ContentStorage.Categories.GAMES);
			pendingCategories.add(ContentStorage.Categories.MUSIC);
			if (deviceWonder) {
				pendingCategories.add(ContentStorage.Categories.CAMERA);
			}
		} else {
			pendingCategories.add(ContentStorage.Categories.CAMERA);
			layoutHelper.totalIcons++;
		}
		pendingCategories.add(ContentStorage.Categories.SETTINGS);
		// Settings, and Camera on the BaseCam path, add one progress unit each; Camera and
		// Settings are never passed to countIconsForProgress.
		layoutHelper.totalIcons++;
		for (ContentStorage.Categories cat : pendingCategories) {
			if (cat != ContentStorage.Categories.CAMERA && cat != ContentStorage.Categories.SETTINGS) {
				layoutHelper.countIconsForProgress(cat);
			}
		}
		
		serviceConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mWiFiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mPreferencesUtil = new PreferencesUtils(mContext);
		
		LayoutInflater coreInflator = LayoutInflater.from(mContext);
		// Inflating with the splash layout as parent but attachToRoot false gives the views the
		// right layout params without adding them to the screen.
		mainView = coreInflator.inflate(R.layout.activity_main, splashLayout, false);
		statusiconNetwork = (ImageView) mainView.findViewById(R.id.net_status);
		statusiconWifi = (ImageView) mainView.findViewById(R.id.wifi_status);
		statusiconUsb = (ImageView) mainView.findViewById(R.id.usb_status);
		time_text = (TextView) mainView.findViewById(R.id.time);
		category_highlight = (ImageView) mainView.findViewById(R.id.category_highlight);
		category_highlight_width = (int) layoutHelper.realDp(333);
		mViewFlipper = (ViewFlipper) mainView.findViewById(R.id.viewFlipper);
		categoryContainer = mainView.findViewById(R.id.category_container);
		
		mRightInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_right_in);
		mRightOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_right_out);
		mLeftInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
		mLeftOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
		// Forward paging in left-to-right layouts uses the left-push animations; paginate swaps
		// the pair for each move.
		mViewFlipper.setInAnimation(mLeftInAnimation);
		mViewFlipper.setOutAnimation(mLeftOutAnimation);
		
		try {
            // Sets the USB icon at start-up; onResumeMain and the storage receiver keep it current
            // later.
            if (!getUSB(usbdevfsRockchip) && !getUSB(usbdevfsAmlogic)) {
                statusiconUsb.setImageResource(R.drawable.usb_off);
            } else {
                statusiconUsb.setImageResource(R.drawable.usb_on);
            }
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		mNewsAlarmSender = PendingIntent.getService(mContext, 1, new Intent(mContext, NewsService.class), 0);
		// News loads for the first time 1.5 seconds after start-up and then every half hour.
		startRepeatingServices(SystemClock.elapsedRealtime() + 1500, AlarmManager.INTERVAL_HALF_HOUR);
		
		// Build the main view in the background while the splash screen shows
		Thread doMainViewThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Receivers are registered before contentStore exists, so testNetwork must not
				// rely on it; storage events are matched by the file data scheme.
				IntentFilter netFilter = new IntentFilter();
				netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				netFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				netFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
				registerReceiver(connectivityListener, netFilter);
				
				IntentFilter storageFilter = new IntentFilter();
				storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
				storageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
				storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
				storageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
				storageFilter.addAction("android.intent.action.UMS_CONNECTED");
				storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
				storageFilter.addDataScheme("file");
				registerReceiver(storageListener, storageFilter);
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						splashProgressBar.setIndeterminate(false);
						splashProgressBar.setVisibility(View.VISIBLE);
						// The progress bar's maximum is the icon total counted in onCreate.
						splashProgressBar.setMax(layoutHelper.totalIcons);
					}
				});
				
				// All categories are built on this worker thread in pendingCategories order.
				contentStore = new ContentStorage(mContext);
				for (ContentStorage.Categories cat : pendingCategories) {
					contentStore.addCategory(cat);
				}
				
				// A non-null news title means one of the categories built a news widget.
				if (contentStore.newsTitle != null) {
					dLog("News is enabled, registering...");
					mNewsReceiver.register();
				} else {
					dLog("News is not enabled");
				}
				
				// Double-height buttons: point left/right focus at the top-row neighbours of the same category
				for (int i = 0; i < contentStore.buttonMainViews.size(); i++) {
					// Example: a double-height button at index 4 in category 1 gets as right
					// neighbour the first later button in row 0 of category 1, say index 5, and as
					// left neighbour the nearest earlier one, say index 3. Where no such button
					// exists the default focus search stays.
					if (contentStore.buttonIsDoubleHeight.get(i)) {
						int candidateCategory = contentStore.buttonCategory.get(i);
						if (i < contentStore.buttonMainViews.size() - 1) {
							for (int j = i + 1; j < contentStore.buttonMainViews.size(); j++) {
								if (contentStore.buttonRow.get(j) == 0
									&& contentStore.buttonCategory.get(j) == candidateCategory) {
									contentStore.buttonMainViews.get(i).setNextFocusRightId(contentStore.buttonImageIds.get(j));
									break;
								}
							}
						}
						if (i > 0) {
							for (int j = i - 1; j >= 0; j--) {
								if (contentStore.buttonRow.get(j) == 0
									&& contentStore.buttonCategory.get(j) == candidateCategory) {
									contentStore.buttonMainViews.get(i).setNextFocusLeftId(contentStore.buttonImageIds.get(j));
									break;
								}
							}
						}
					}
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The first header is white and all others grey, matching page 0; paginate
						// swaps the colours on each page change.
						int tempCounter = 0;
						for (TextView textView : contentStore.categoryHeaderViews) {
							if (tempCounter == 0) {
								textView.setTextColor(Color.parseColor("#FFFFFF"));
							} else {
								textView.setTextColor(Color.parseColor("#444444"));
							}
							textView.bringToFront();
							tempCounter++;
						}
					}
				});
				
				// mainViewReady must be set before onResumeMain so that later onResume calls also
				// refresh; onResumeMain posts its work to the UI thread.
				mainViewReady = true;
				onResumeMain();
				currentCategoryIndex = 0;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The splash fades out, mainView becomes the content, and the ten-second
						// clock loop starts.
						splashLayout.startAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));
						setContentView(mainView);
						handler.post(updateClock);
						// Listeners are attached 100 ms after the swap. If anything throws, button
						// listeners are removed, the splash returns and the activity recreates
						// after three seconds.
						mainView.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									for (TextView categoryView : contentStore.categoryHeaderViews) {
										categoryView.setOnFocusChangeListener(categoryHeaderFocusChangeListener);
										categoryView.setOnClickListener(categoryHeaderClickListener);
									}
									IntentFilter filter = new IntentFilter();
									filter.addAction(Intent.ACTION_PACKAGE_ADDED);
									filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
									filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
									filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
									filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
									filter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
									filter.addDataScheme("package");
									packageReceiver = new PackageActionReceiver(MainActivity.this);
									registerReceiver(packageReceiver, filter);
									// The first update check runs 5 seconds later, then every 12
									// hours.
									updateTimer.schedule(updateTimerTask, 5000, 12 * 60 * 60 * 1000);
									category_highlight.setVisibility(View.VISIBLE);
									// Clicking header 0 runs the header listener, which takes
									// focus from touch and pages to 0 (no change here); then the
									// first button takes focus.
									mainView.findViewById(contentStore.categoryHeaderIds.get(0)).performClick();
									mainView.findViewById(contentStore.buttonImageIds.get(0)).requestFocus();
								} catch (Exception e) {
									eLog("Exception on loading Launcher...");
									e.printStackTrace();
									eLog("System is too busy? Sleeping and restarting...");
									for (int i = 0; i < contentStore.buttonMainViews.size(); i++) {
										contentStore.buttonMainViews.get(i).setOnClickListener(null);
										contentStore.buttonMainViews.get(i).setOnFocusChangeListener(null);
										contentStore.buttonMainViews.get(i).setOnLongClickListener(null);
									}
									setContentView(R.layout.activity_main_splash);
									mainView.postDelayed(new Runnable() {
										@Override
										public void run() {
											recreate();
										}
									}, 3000);
								}
							}
						}, 100);
					}
				});
				
				// Start the apps enabled in the autorun settings
				new Thread() {
					@Override
					public void run() {
						// Starts every autorun row whose switch is "1" with a non-empty package
						// and class name. If the provider does not exist the query fails and the
						// exception is only logged; the cursor is always closed.
						Uri autorunUri = Uri.parse("content://com.giec.settings.util.AutoRunProvider/autoruns");
						Cursor cursor = null;
						try {
							cursor = getContentResolver().query(autorunUri,
								new String[] {"_id", "switch", "pagename", "classname"}, null, null, null);
							int switchColumn = cursor.getColumnIndex("switch");
							int packageColumn = cursor.getColumnIndex("pagename");
							int classColumn = cursor.getColumnIndex("classname");
							while (cursor != null && cursor.moveToNext()) {
								String enabled = cursor.getString(switchColumn);
								String packageName = cursor.getString(packageColumn);
								String className = cursor.getString(classColumn);
								if ("1".equals(enabled) && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
									Intent intent = new Intent();
									intent.setClassName(packageName, className);
									LauncherUtils.startApplication(MainActivity.this, intent);
								}
							}
						} catch (Exception ex) {
							Log.d("SanDroidHome", ex.getMessage(), ex);
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}.start();
			}
		});
		doMainViewThread.start();
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		dLog("App destroyed");
		for (TextView category : contentStore.categoryHeaderViews) {
			category.setOnClickListener(null);
			category.setOnFocusChangeListener(null);
			((ViewGroup) category.getParent()).removeView(category);
		}
		// Frames are looked up by id in mainView and removed from their parents.
		for (int buttonFrameId : contentStore.buttonFrameIds) {
			FrameLayout buttonFrame = (FrameLayout) mainView.findViewById(buttonFrameId);
			buttonFrame.setOnClickListener(null);
			buttonFrame.setOnFocusChangeListener(null);
			((ViewGroup) buttonFrame.getParent()).removeView(buttonFrame);
		}
		mViewFlipper.removeAllViews();
		splashLayout.removeAllViews();
		((ViewGroup) mainView.findViewById(R.id.category_container)).removeAllViews();
		((ViewGroup) mainView).removeAllViews();
		unregisterReceiver(connectivityListener);
		unregisterReceiver(storageListener);
		if (mNewsHandler != null) {
			mNewsHandler.stop();
			mNewsHandler = null;
		}
		// The news receiver is registered only when a news title exists, so it is unregistered
		// under the same condition.
		if (contentStore.newsTitle != null) mNewsReceiver.unregister();
		if (packageReceiver != null) unregisterReceiver(packageReceiver);
		updateTimer.cancel();
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Before the main view exists the worker thread calls onResumeMain itself.
		if (mainViewReady) onResumeMain();
	}
	
	public void onResumeMain() {
		// Posted to the UI thread because the worker thread also calls it; it refreshes network
		// and USB icons and reloads the custom slots.
		runOnUiThread(new Runnable() {
		    public void run() {
				// reload network/wifi - at least ensures icons are correct
				testNetwork();
				try {
		            if (getUSB(usbdevfsRockchip) || getUSB(usbdevfsAmlogic)) {
		                statusiconUsb.setImageResource(R.drawable.usb_on);
		            } else {
		                statusiconUsb.setImageResource(R.drawable.usb_off);
		            }
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				// Reload the custom app shortcuts
				shortcutsLoad();
			}
		});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	private BroadcastReceiver connectivityListener = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			testNetwork();
		}
	};
	
	private BroadcastReceiver storageListener = new BroadcastReceiver(){  
		// On mount, a worker thread waits one second and then sends message 5 so the USB check
		// runs on the main thread; any other storage event clears the icon only if both mount
		// points are empty.
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("android.intent.action.MEDIA_MOUNTED")){  

				Thread usb_thread = new Thread(){
					@Override
					public void run() {
						try{
							Thread.sleep(1000);
							usb_handler.sendEmptyMessage(5);
						}catch (InterruptedException e){
							e.printStackTrace();
						}
					}
				};
				usb_thread.start();
			} else {
				if(!getUSB(usbdevfsRockchip) && !getUSB(usbdevfsAmlogic)){
					statusiconUsb.setImageResource(R.drawable.usb_off);	
				}
			}  
		}
	};
	
	Handler usb_handler = new Handler(){  
		// Message 5 can only turn the USB icon on; turning it off is left to the storage receiver
		// and onResumeMain.
		@Override
		public void handleMessage(Message msg){  
			switch(msg.what){
				case 5:
					try{
						if(getUSB(usbdevfsRockchip) || getUSB(usbdevfsAmlogic)){
							statusiconUsb.setImageResource(R.drawable.usb_on);
						}
					} catch (Exception e){
						e.printStackTrace();
					}
					break;
			}
		}
	};
	
	Runnable updateClock = new Runnable() {
		
		@Override
		public void run() {
			handler.postDelayed(updateClock, 10000);
			setTime_text();
		}
	};
	
	public boolean packageExists(String packageName) {
		// Check if App exists in app list
		boolean hasApp = false;
		final List<ApplicationInfo> packages = pm.getInstalledApplications(0);	
		for (ApplicationInfo appInfo : packages) {
			if (appInfo.packageName.equals(packageName)) {
				hasApp = true;
				break;
			}
		}
		
		return hasApp;
	}
	
	private void doAppDownload(final String title, final String pkg, final String link) {
		// Example record: package com.a.b titled Foo gives com.a.b&&Foo&&<download
		// dir>/SanDroidApps&&Foo.apk&&&. A record already in pendingDownloads only shows a notice.
		// An empty link offers the store, first by market URI and then by web page if no app
		// handles that; a link leads to the download dialogs.
		final String exDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/SanDroidApps";
		// The file name comes from the title alone, so two packages with the same title share one
		// file.
		final String filename = title + ".apk";
		final String uid = pkg + "&&" + title + "&&" + exDirPath + "&&" + filename + "&&&";
		
		// Check if we have already downloaded this package
		if (pendingDownloads.contains(uid)) {
			// If we have, show warning dialog to user
			AlertDialogBuilderXT noticeDialog = new AlertDialogBuilderXT(this);
			noticeDialog.setTitle(R.string.appdownloading_title)
			.setMessage(title + " " + getResources().getString(R.string.appdownloading_already_msg))
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, null);
			
			displayAlertXt(noticeDialog);
		} else {
			// Check if download link is available
			if ("".equals(link)) {
				// If not, tell user and then redirect to PlayStore if needed
				AlertDialogBuilderXT downloadPromptDialog = new AlertDialogBuilderXT(this);
				downloadPromptDialog.setTitle(R.string.appdownloading_prompt_title);
				downloadPromptDialog.setMessage(title + " " + getResources().getString(R.string.appdownloading_playstore));
				downloadPromptDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
		    			try {
		    				startActivity(new Intent(Intent.ACTION_VIEW, 
		    					Uri.parse("market://details?id=" + pkg)));
		    			} catch (ActivityNotFoundException anfe) {
		    				startActivity(new Intent(Intent.ACTION_VIEW, 
		    					Uri.parse("http://play.google.com/store/apps/details?id=" + pkg)));
		    			}
		            }
				});
				downloadPromptDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	dialog.dismiss();
		            }
				});
				downloadPromptDialog.setIcon(R.drawable.alert_dialog_icon_downloadplaystore);
				displayAlertXt(downloadPromptDialog);
			} else {
				// We have a link - initiate download process
					// Check if SanDroidApps dir exists
					if (!new File(exDirPath).exists()) {
						new File(exDirPath).mkdirs();
					}
					final File target = new File(exDirPath, filename);
					// Check if this APK already exists
					if (target.exists()) {
						final Uri download_uri = Uri.fromFile(target);
						// Prompt user to either install it or re-download
						AlertDialogBuilderXT downloadPartDialog = new AlertDialogBuilderXT(this, R.style.AlertDialogTheme);
						downloadPartDialog.setTitle(R.string.appdownloading_exists_title);
						downloadPartDialog.setMessage(title + " " + getResources().getString(R.string.appdownloading_exists_msg));
						downloadPartDialog.setPositiveButton(R.string.appdownloading_exists_install_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								final Intent install = new Intent(Intent.ACTION_VIEW)
				            		.setDataAndType(download_uri, "application/vnd.android.package-archive");
				            			startActivity(install);
							}
						});
						downloadPartDialog.setNeutralButton(R.string.appdownloading_exists_download_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								target.delete();
								dialog.dismiss();
								doAppDownloadForReal(target, pkg, title, exDirPath, filename, link);
							}
						});
						downloadPartDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
						downloadPartDialog.setIcon(R.drawable.alert_dialog_icon_downloadexists);
						displayAlertXt(downloadPartDialog);
					} else {
						// New APK to download
						// Confirm download from user
						AlertDialogBuilderXT dialogDownloadConfirm = new AlertDialogBuilderXT(this);
						dialogDownloadConfirm.setTitle(R.string.appdownloading_prompt_title);
						dialogDownloadConfirm.setMessage(title + " " + getResources().getString(R.string.appdownloading_prompt_msg));
						dialogDownloadConfirm.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								doAppDownloadForReal(target, pkg, title, exDirPath, filename, link);
							}
						});
						dialogDownloadConfirm.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
						dialogDownloadConfirm.setIcon(R.drawable.alert_dialog_icon_download);
						displayAlertXt(dialogDownloadConfirm);
					}
				}
			}
	}

	public void displayAlertXt(AlertDialogBuilderXT xtDialog) {
		// After the dialog shows, the negative, neutral and positive buttons are removed and added
		// again in that order, behind a weighted spacer inserted at index 0, so they sit at the
		// right with the positive button last and focused. It reads the positive button's parent,
		// so the positive button must exist.
		final AlertDialog alert = xtDialog.create();
        final LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            LinearLayout parent;

            @Override
            public void onShow(DialogInterface dialog) {
                 Button button1 = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                 Button button2 = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                 Button button3 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);

                 parent = (LinearLayout) button1.getParent();

                 if(button3 != null) doButton(button3);
                 if(button2 != null) doButton(button2);
                 if(button1 != null) doButton(button1);

                 View spacer = new View(mContext);
                 spacer.setLayoutParams(new LinearLayout.LayoutParams(1, 0, 1f)); 
                 parent.addView(spacer, 0);

                 parent.setPadding(50, 20, 0, 0);

                 button1.setFocusable(true);
                 button1.setFocusableInTouchMode(true);
                 button1.requestFocus();
             }
             private void doButton(Button b){
                 parent.removeView(b);
                 b.setLayoutParams(lp);
                 b.setPadding(50, 0, 50, 0);
                 b.setMinHeight(layoutHelper.dpToPx(40));
                 parent.addView(b);
             }
        });
        alert.show();
	}
	
	private void doAppDownloadForReal(final File target, final String pkg, final String title, final String exDirPath, final String filename, final String link) {
		// Adds the record to pendingDownloads and queues the download to the target file. The
		// receiver reacts only to its own download id; it then unregisters itself, opens the
		// installer and moves the record from pendingDownloads to pendingInstalls.
		final Uri download_uri = Uri.fromFile(target);
		AlertDialogBuilderXT dialogDownloadStarted = new AlertDialogBuilderXT(this);
		final String uid = pkg + "&&" + title + "&&" + exDirPath + "&&" + filename + "&&&";
		
		pendingDownloads += uid;
		DownloadManager dm = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
		DownloadManager.Request req = (new DownloadManager.Request(Uri.parse(link)))
			.setTitle(title)
			.setDescription(getResources().getString(R.string.appdownloading_title))
			.setDestinationUri(download_uri)
			.setShowRunningNotification(true);
		final long enqueue = dm.enqueue(req);
		// The field is replaced by each new download, but each receiver unregisters itself, so
		// earlier downloads still complete normally.
		onAppDownloadComplete = new BroadcastReceiver() {
			public void onReceive(Context ctx, Intent intent) {
				long dlId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
				if(enqueue == dlId) {
		            unregisterReceiver(this);
		            final Intent install = new Intent(Intent.ACTION_VIEW);
		            install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            install.setDataAndType(download_uri, "application/vnd.android.package-archive");
		            startActivity(install);
		            pendingDownloads = pendingDownloads.replace(uid, "");
		            pendingInstalls += uid;
		    	}
		    }
		};
			registerReceiver(onAppDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			dialogDownloadStarted.setTitle(R.string.appdownloading_title)
			.setMessage(title + " " + getResources().getString(R.string.appdownloading_started_msg))
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, null);
			dialogDownloadStarted.setIcon(R.drawable.alert_dialog_icon_downloadexists);
			displayAlertXt(dialogDownloadStarted);
	}
	
	public void packageInstalled(String package_added, boolean action_was_add) {
		// Loop through all packages that have custom button data
		for (int i = 0; i < contentStore.buttonActionDataString.size(); i++) {
			// Check if this is the added package
			if (package_added.equals(contentStore.buttonActionDataString.get(i))) {
				// remove the shade
				if (packageExists(package_added)) {
					mainView.findViewById(contentStore.buttonDownloadOverlayId.get(i)).setVisibility(View.INVISIBLE);
				} else {
					mainView.findViewById(contentStore.buttonDownloadOverlayId.get(i)).setVisibility(View.VISIBLE);
				}
				// re-highlight the button
				if(contentStore.buttonMainViews.get(i).hasFocus()){
					contentStore.buttonMainViews.get(i).clearFocus();
					contentStore.buttonMainViews.get(i).requestFocus();
				}
			}
		}
		// Offer to delete the downloaded APK once its package is installed
		if ((action_was_add) && pendingInstalls.contains(package_added)) {
			String[] parts = new String[4];
			final String[] activePendingInstalls = this.pendingInstalls.split("&&&");
			for (String result : activePendingInstalls) {
				if (result.contains(package_added)) {
					this.pendingInstalls = this.pendingInstalls.replace(result + "&&&", "");
					parts = result.split("&&");
				}
			}
			final String exAppName = parts[1];
			final String exDirPath = parts[2];
			final String exFileName = parts[3];
			AlertDialogBuilderXT dialogDownloadDeleteConfirm = new AlertDialogBuilderXT(this);
			dialogDownloadDeleteConfirm.setTitle(R.string.appdownloading_installed_title);
			dialogDownloadDeleteConfirm.setMessage(exAppName + " " + getResources().getString(R.string.appdownloading_installed_msg));
			dialogDownloadDeleteConfirm.setPositiveButton(R.string.appdownloading_installed_delete_button, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	final File del = new File(exDirPath, exFileName);
		        	if (del.exists()) {
		        		if (del.delete()) {
		        			Toast.makeText(mContext, 
		        				exAppName + ".apk " + getResources().getString(R.string.appdownloading_delete_success), 
		        				Toast.LENGTH_SHORT).show();
		        		} else {
		        			Toast.makeText(mContext, 
		        				exAppName + ".apk " + getResources().getString(R.string.appdownloading_delete_failure), 
		        				Toast.LENGTH_SHORT).show();
		        		}
		        	}
		        }
			});
			dialogDownloadDeleteConfirm.setNegativeButton(R.string.appdownloading_installed_keep_button, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	dialog.dismiss();
		        }
			});
			dialogDownloadDeleteConfirm.setIcon(R.drawable.alert_dialog_icon_delete);
			displayAlertXt(dialogDownloadDeleteConfirm);
		}
	}

	public void eLog(String msg) {
		Log.e("SanDroidHome", msg);
	}
	
	public void dLog(String msg) {
		Log.d("SanDroidHome", msg);
	}

// Shift focus when moving between views
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The innermost focused view decides the move. Down on a header focuses the category's
		// first button; up from a button jumps to its own header; left and right page between
		// categories at the ends of a row. Back returns false without calling super, so the
		// launcher never closes on back.
		focusedView = layoutHelper.getInnermostFocused(R.id.mainlayout);
		boolean result = false;
		// variables initiated above
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			// tell Launcher to shift focus if moved from category
			if (focusedView instanceof TextView) {
				// The first button in list order with this category index gets focus.
				int categoryIndex = contentStore.getCategoryIndex(focusedView.getId());
				if (categoryIndex >= 0) {
					// DOWN on categories: focus the first button of that category
					for(int i = 0; i < contentStore.buttonMainViews.size(); i++) {
						if (contentStore.buttonCategory.get(i) == categoryIndex) {
							contentStore.buttonMainViews.get(i).requestFocus();
							return true;
						}
					}
				}
			}
			result = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (focusedView instanceof ImageButton || focusedView instanceof FrameLayout) {
				View nextFocusUp = focusedView.focusSearch(View.FOCUS_UP);
				// UP on buttons - if result is category heading, go there directly
				if (nextFocusUp instanceof TextView) {
					int index = contentStore.getButtonIndex(focusedView.getId());
					if (index >= 0) {
						int headerIndex = contentStore.getCategoryIndex(nextFocusUp.getId());
						if (headerIndex >= 0) {
							// We are on a valid button - jump directly to category
							contentStore.categoryHeaderViews.get(contentStore.buttonCategory.get(index)).requestFocus();
							return true;
						}
					}
				}
			}
			result = super.onKeyDown(keyCode, event);
		} else if ((!isRtl && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) || 
				(isRtl && keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
			if (focusedView instanceof TextView) {
				categoryIndex = contentStore.getCategoryIndex(focusedView.getId());
				if (categoryIndex >= 0) {
					// Example: with 8 headers, right on header 7 is consumed and nothing moves.
					if (categoryIndex >= contentStore.categoryHeaderIds.size() - 1) {
						return true;
					} else {
						paginate(categoryIndex, categoryIndex + 1);
					}
				}
			} else if (focusedView instanceof ImageButton || focusedView instanceof FrameLayout) {
				int index = contentStore.getButtonIndex(focusedView.getId());
				if (index >= 0) {
					if (isRtl) {
						nextView = focusedView.focusSearch(View.FOCUS_LEFT);
					} else {
						nextView = focusedView.focusSearch(View.FOCUS_RIGHT);
					}
					// Only when focus would leave the row, with nothing beyond or a header, does
					// the move change category.
					if (nextView == null || nextView instanceof TextView) {
						categoryIndex = contentStore.getCategoryIndexForButton(focusedView.getId());
						if (categoryIndex >= 0) {
							if (categoryIndex < contentStore.categoryHeaderIds.size() - 1) {
								// Paginate & change to next category
								paginate(categoryIndex, categoryIndex + 1);
								// Move the highlight and focus the first visible button of the next category
								categoryHeaderFocusSlide(contentStore.categoryHeaderViews.get(categoryIndex + 1));
								// The scan starts at the current index, which relies on the lists
								// holding buttons grouped in category order.
								for(int i = index; i < contentStore.buttonCategory.size(); i++) {
									if (contentStore.buttonCategory.get(i).intValue() == categoryIndex + 1 
										&& contentStore.buttonMainViews.get(i).isShown()) {
										contentStore.buttonMainViews.get(i).requestFocus();
										break;
									}
								}
								return true;
							} else {
								// Do not allow focus shift from last button in widget category
								return true;
							}
						} else {
							// Do not allow focus shift from last button in widget category
							return true;
						}
					}
				}	
			}
			result = super.onKeyDown(keyCode, event);
		} else if ((!isRtl && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || 
				(isRtl && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
				if (focusedView instanceof TextView) {
					categoryIndex = contentStore.getCategoryIndex(focusedView.getId());
					if (categoryIndex >= 0) {
						if (categoryIndex <= 0) {
							return true;
						} else {
							paginate(categoryIndex, categoryIndex - 1);	
						}
					}
				} else if (focusedView instanceof ImageButton || focusedView instanceof FrameLayout) {
					int index = contentStore.getButtonIndex(focusedView.getId());
					if (index >= 0) {
						if (isRtl) {
							nextView = focusedView.focusSearch(View.FOCUS_RIGHT);
						} else {
						nextView = focusedView.focusSearch(View.FOCUS_LEFT);
						}
						if (nextView == null || nextView instanceof TextView) {
							categoryIndex = contentStore.getCategoryIndexForButton(focusedView.getId());
							if (categoryIndex > 0) {
								// Paginate & change to previous category
								paginate(categoryIndex, categoryIndex - 1);	
								// Move the highlight and focus the nearest visible button of the previous category
								categoryHeaderFocusSlide(contentStore.categoryHeaderViews.get(categoryIndex - 1));
								for(int i = index; i >= 0; i--) {
									if (contentStore.buttonCategory.get(i).intValue() == categoryIndex - 1
										&& contentStore.buttonMainViews.get(i).isShown()) {
										contentStore.buttonMainViews.get(i).requestFocus();
										break;
									}
								}
								return true;
							} else {
								// Do not allow focus shift from first button in widget category
								return true;
							}
						}
					}
				}
			result = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Only mouse wheel scrolling is handled here
	    if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
	        // For mouse sources only: wheel down scrolls the current category's row 128 px right,
	        // wheel up 128 px left; categories without a scroll row and all other events go to the
	        // default handling.
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_SCROLL:
	            	if (contentStore.categoryScrollViews.get(currentCategoryIndex) != null) {
	            		float vDelta = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
	    	            if (vDelta < 0) {
	        	        	((HorizontalScrollView) contentStore.
	        	        		categoryScrollViews.get(currentCategoryIndex)).
	        	        		smoothScrollBy(128, 0);
	        	        } else {
	        	        	((HorizontalScrollView) contentStore.
	        	        		categoryScrollViews.get(currentCategoryIndex)).
	        	        		smoothScrollBy(-128, 0);
	        	        }
	        	        return true;
	            	}
	        }
	    }
	    return super.onGenericMotionEvent(event);
	}
	
	private void paginate(int currCat, int newCat) {
		// Does nothing when both indexes match. Moving forward uses the left-push animations, or
		// the right-push ones in RTL, and moving back uses the opposite pair. The headers are
		// recoloured and the flipper shows child newCat, which relies on category index equalling
		// child index.
		if (currCat != newCat) {
			if (newCat > currCat) {
				if (isRtl) {
					mViewFlipper.setInAnimation(mRightInAnimation);
					mViewFlipper.setOutAnimation(mRightOutAnimation);
				} else {
					mViewFlipper.setInAnimation(mLeftInAnimation);
					mViewFlipper.setOutAnimation(mLeftOutAnimation);
				}
			} else {
				if (isRtl) {
					mViewFlipper.setInAnimation(mLeftInAnimation);
					mViewFlipper.setOutAnimation(mLeftOutAnimation);
				} else {
					mViewFlipper.setInAnimation(mRightInAnimation);
					mViewFlipper.setOutAnimation(mRightOutAnimation);
				}
			}
			// added for text colour change
			contentStore.categoryHeaderViews.get(currCat).setTextColor(Color.parseColor("#444444"));
			contentStore.categoryHeaderViews.get(newCat).setTextColor(Color.parseColor("#FFFFFF"));
			
			currentCategoryIndex = newCat;
			
			// MANUALLY CHANGE THE DISPLAYED VIEW
			mViewFlipper.setDisplayedChild(newCat);
		}
	}

// LAYOUT

	public void initWeatherView() {
		// Looks up the three days of weather icons, temperatures and texts in the current content
		// view; the result of the preference call on the first line is not used.
		mPreferencesUtil.isAutomaticPositioning();

		mWeatherIcon1 = (ImageView) findViewById(R.id.today_weather_icon);
		mWeatherIcon2 = (ImageView) findViewById(R.id.tomorrow_weather_icon);
		mWeatherIcon3 = (ImageView) findViewById(R.id.after_tomorrow_weather_icon);

		mWeatherTemp1 = (TextView) findViewById(R.id.today_weather_temperature);
		mWeatherTemp2 = (TextView) findViewById(R.id.tomorrow_weather_temperature);
		mWeatherTemp3 = (TextView) findViewById(R.id.after_tomorrow_weather_temperature);

		mWeatherInfo1 = (TextView) findViewById(R.id.today_weather_info);
		mWeatherInfo2 = (TextView) findViewById(R.id.tomorrow_weather_info);
		mWeatherInfo3 = (TextView) findViewById(R.id.after_tomorrow_weather_info);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		// Any configuration change rebuilds the whole activity, including the splash screen and
		// the worker-thread build.
		super.onConfigurationChanged(config);
		recreate();
	}
}
