/*
 * Drives the home screen's user actions under Robolectric: D-pad keys and the mouse wheel across
 * category headers and tiles, package tiles that launch, download or offer the store, the APK
 * download, install and delete cycle, the app drawer, custom-app and settings tiles, the status
 * icons and clock, the firmware update prompt, and autorun. Each test builds the screen with
 * startHome and finds views through the parallel lists in home.contentStore. It then reads what
 * the app did from Robolectric's shadows: the next started activity, the latest dialog or toast,
 * and DownloadManager requests. Looper time advances only through idle and waitFor, so every
 * asserting step follows one of them or a synchronous click.
 */
package net.selrovex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemProperties;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import net.selrovex.home.stubs.AutoRunProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActionsTest extends HomeTestSupport {

	/**
	 * Folder under the public Downloads directory that holds the tests' APK files; the installer
	 * intent's data is asserted to be such a file, so this has to name the same folder the app
	 * downloads into.
	 */
	static final String APK_DIR = "SanDroidApps";

	/**
	 * Takes a package back out of the shadow package manager, first its launcher activity and then
	 * the package itself; the activity name has the same pkg + ".Main" form that the launch
	 * assertion in packageTilesStartDownloadOrOfferTheStore expects.
	 */
	static void uninstall(Context context, String pkg) {
		shadowOf(context.getPackageManager()).removeActivity(new ComponentName(pkg, pkg + ".Main"));
		shadowOf(context.getPackageManager()).removePackage(pkg);
	}

	/**
	 * contentStore keeps parallel lists indexed by button, so the index of pkg in
	 * buttonActionDataString picks its view from buttonMainViews; a package not on the screen
	 * gives -1 and get throws, failing the test here.
	 */
	private View tile(MainActivity home, String pkg) {
		return home.contentStore.buttonMainViews.get(home.contentStore.buttonActionDataString.indexOf(pkg));
	}

	/**
	 * Uses the same index lookup, but resolves the overlay through its stored view id, so the view
	 * is found only while it is attached under the activity.
	 */
	private View overlay(MainActivity home, String pkg) {
		int i = home.contentStore.buttonActionDataString.indexOf(pkg);
		return home.findViewById(home.contentStore.buttonDownloadOverlayId.get(i));
	}

	/**
	 * Screen-space bounds built from getLocationOnScreen plus the view's size; for example, a
	 * 100x80 view at (40,200) gives Rect(40,200,140,280), so two such rects can be compared for
	 * containment even when the views have different parents.
	 */
	private static Rect onScreen(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	/**
	 * Returns the most recently created AlertDialog after checking that it is showing and that its
	 * custom title view holds the string titleId; an older dialog still on top therefore fails on
	 * its title.
	 */
	private static AlertDialog dialog(int titleId) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(dialog.getContext().getString(titleId), ((TextView) dialog.findViewById(R.id.alertDialogXtTitle)).getText().toString());
		return dialog;
	}

	/**
	 * The 50 ms idle lets any work the click posts to the main looper run before the test asserts.
	 */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle(50);
	}

	/** A D-pad key as the system sends it; unhandled, the system moves focus that way. */
	private static boolean key(MainActivity home, int keyCode) {
		// The return value says whether the home screen consumed the down event; the up event is
		// sent only to complete the pair, and its result is ignored.
		boolean handled = home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		// The system's part: search for the next view from the innermost focused one, in the
		// direction of the key, and move focus there.
		if (!handled) {
			// Every key that is not LEFT, RIGHT or UP maps to FOCUS_DOWN, so only the four D-pad
			// keys give a meaningful search.
			int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
					: keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
					: keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : View.FOCUS_DOWN;
			View next = focused(home).focusSearch(direction);
			if (next != null) {
				next.requestFocus(direction);
			}
		}
		idle(50);
		return handled;
	}

	/**
	 * Builds a single-pointer mouse ACTION_SCROLL with only AXIS_VSCROLL set; the test below
	 * expects -1 to scroll the Apps page right and +1 to bring it back to 0.
	 */
	private static MotionEvent wheel(float vscroll) {
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll);
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
				new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
	}

	private static View focused(MainActivity home) {
		// Reads focus through layoutHelper from the main layout, which gives the deepest focused
		// descendant (a header or a tile) rather than a container.
		return home.layoutHelper.getInnermostFocused(R.id.mainlayout);
	}

	@Test
	public void dpadAndWheelMoveBetweenCategoriesAndTiles() throws Exception {
		MainActivity home = startHome();
		TextView homeHeader = home.contentStore.categoryHeaderViews.get(0);
		TextView appsHeader = home.contentStore.categoryHeaderViews.get(1);
		// Starts from a known focus, because key() searches from whatever view is focused.
		homeHeader.requestFocus();

		// RIGHT on a header switches the category: the index, the flipper page, the highlight
		// colours and the focus all move to the Apps header.
		key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, home.currentCategoryIndex);
		assertEquals(1, home.mViewFlipper.getDisplayedChild());
		assertEquals(Color.WHITE, appsHeader.getCurrentTextColor());
		assertEquals(Color.parseColor("#444444"), homeHeader.getCurrentTextColor());
		assertEquals(appsHeader, focused(home));
		key(home, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, home.currentCategoryIndex);
		assertEquals(homeHeader, focused(home));
		// At index 0 the screen consumes LEFT itself, so key returns true and no focus search
		// runs.
		assertTrue("left of the first category stays", key(home, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(0, home.currentCategoryIndex);

		// Clicking selects Apps, so DOWN lands on that page's first tile, which belongs to the
		// store's package.
		appsHeader.performClick();
		key(home, KeyEvent.KEYCODE_DPAD_DOWN);
		View playStore = tile(home, "com.android.vending");
		assertEquals(playStore, focused(home));
		key(home, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(appsHeader, focused(home));

		// the mouse wheel scrolls the Apps page, which is wider than the screen
		HorizontalScrollView scroller = (HorizontalScrollView) home.contentStore.categoryScrollViews.get(1);
		assertTrue(home.onGenericMotionEvent(wheel(-1f)));
		// The scroll is animated; 500 ms of looper time lets it finish before computeScroll
		// applies the final offset.
		idle(500);
		scroller.computeScroll(); // as the next frame's draw does
		assertTrue(scroller.getScrollX() > 0);
		assertTrue(home.onGenericMotionEvent(wheel(1f)));
		idle(500);
		scroller.computeScroll();
		assertEquals(0, scroller.getScrollX());

		// right from the last tile of Apps moves on to Featured and its first tile
		View lastApp = tile(home, "tv.ustream.ustream");
		lastApp.requestFocus();
		key(home, KeyEvent.KEYCODE_DPAD_RIGHT); // the page scrolls to its end first
		assertEquals(1, home.currentCategoryIndex);
		// The first RIGHT only scrolled the page; with the page at its end, the second one crosses
		// to category 2 and focuses its first tile.
		key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(2, home.currentCategoryIndex);
		assertEquals(tile(home, "com.mxtech.videoplayer.ad"), focused(home));
		// and left from it goes back to Apps
		key(home, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(1, home.currentCategoryIndex);
	}

	@Test
	public void packageTilesStartDownloadOrOfferTheStore() throws Exception {
		// Installed before start, so the screen builds this tile with its download overlay hidden,
		// while the overlay of the uninstalled package stays visible.
		StartRunner.install(app, "org.xbmc.kodi", "Kodi");
		MainActivity home = startHome();
		assertEquals(View.INVISIBLE, overlay(home, "org.xbmc.kodi").getVisibility());
		assertEquals(View.VISIBLE, overlay(home, "com.dropbox.android").getVisibility());
		// on the Apps page the mark of a top-row tile sits inside its tile on screen
		home.contentStore.categoryHeaderViews.get(1).performClick();
		// Lets the page switch lay out before the screen positions are compared.
		idle(50);
		assertTrue(onScreen(tile(home, "com.dropbox.android")).contains(onScreen(overlay(home, "com.dropbox.android"))));

		// A tile whose package is installed launches that package's activity instead of
		// downloading it.
		tile(home, "org.xbmc.kodi").performClick();
		assertEquals(new ComponentName("org.xbmc.kodi", "org.xbmc.kodi.Main"), nextStartedActivity().getComponent());

		// no download link: the Play Store is offered
		tile(home, "com.google.android.youtube").performClick();
		// This package has no download URL, so the positive button of the download prompt opens a
		// market details URI for the package.
		press(dialog(R.string.appdownloading_prompt_title), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=com.google.android.youtube"), nextStartedActivity().getData());

		// no package: the error toast
		int i = home.contentStore.buttonActionDataString.indexOf("com.netflix.mediaclient");
		// Blanking the stored action data makes the click take the no-package branch; the tile
		// view itself is left as it was.
		home.contentStore.buttonActionDataString.set(i, "");
		home.contentStore.buttonMainViews.get(i).performClick();
		assertEquals("Internal error - No package name specified!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadedApkIsInstalledThenOfferedForDeletion() throws Exception {
		// Deleted first, so the tile click finds no downloaded APK and offers a download rather
		// than an install.
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + APK_DIR, "Dropbox.apk");
		apk.delete();
		MainActivity home = startHome();

		tile(home, "com.dropbox.android").performClick();
		// Accepting the prompt enqueues a DownloadManager request and shows the progress dialog;
		// getRequest(0) reads the first request in this test.
		press(dialog(R.string.appdownloading_prompt_title), AlertDialog.BUTTON_POSITIVE);
		dialog(R.string.appdownloading_title);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(Uri.parse("http://download.firmware-host.example/Firmware/apps/Dropbox.apk"),
				shadowOf(shadowOf(dm).getRequest(0)).getUri());

		// A second click while the request is pending shows the downloading dialog again, with its
		// message ending in the already-downloading text.
		tile(home, "com.dropbox.android").performClick();
		assertTrue(((TextView) dialog(R.string.appdownloading_title).findViewById(R.id.alertDialogXtMessage)).getText()
				.toString().endsWith(app.getString(R.string.appdownloading_already_msg)));

		// the system reports the download complete: the installer is asked
		apk.getParentFile().mkdirs();
		// The file has to exist before the completion broadcast, because the installer intent is
		// expected to point at it.
		apk.createNewFile();
		// Id 0 is the same id passed to getRequest above, so the broadcast matches the download
		// this tile started.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		idle(50);
		Intent installer = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(apk), installer.getData());

		// installed: the overlay goes and deleting the APK is offered
		StartRunner.install(app, "com.dropbox.android", "Dropbox");
		// The shadow package manager is updated before the broadcast, so the installed state is
		// already in place when PACKAGE_ADDED arrives and the overlay is refreshed.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dropbox.android")));
		idle(50);
		assertEquals(View.INVISIBLE, overlay(home, "com.dropbox.android").getVisibility());
		// The completed install raises its own prompt, and the positive button of that prompt
		// deletes the downloaded APK.
		press(dialog(R.string.appdownloading_installed_title), AlertDialog.BUTTON_POSITIVE);
		assertFalse(apk.exists());

		// removed again: the overlay comes back
		uninstall(app, "com.dropbox.android");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.dropbox.android")));
		idle(50);
		assertEquals(View.VISIBLE, overlay(home, "com.dropbox.android").getVisibility());
	}

	@Test
	public void apkAlreadyThereOffersInstallOrDownloadAgain() throws Exception {
		// The APK exists before start, so the tile click raises the exists prompt instead of the
		// download prompt.
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + APK_DIR, "AirDroid.apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		MainActivity home = startHome();

		tile(home, "com.sand.airdroid").performClick();
		// The positive button installs the file that is already there, so the data of the started
		// intent is that file.
		press(dialog(R.string.appdownloading_exists_title), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.fromFile(apk), nextStartedActivity().getData());

		tile(home, "com.sand.airdroid").performClick();
		// The neutral button deletes the file and starts a fresh download, as the downloading
		// dialog and the first DownloadManager request show.
		press(dialog(R.string.appdownloading_exists_title), AlertDialog.BUTTON_NEUTRAL);
		assertFalse(apk.exists());
		dialog(R.string.appdownloading_title);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(Uri.parse("http://download.firmware-host.example/Firmware/apps/AirDroid.apk"), shadowOf(shadowOf(dm).getRequest(0)).getUri());
	}

	@Test
	public void appDrawerCustomSlotsAndSettingsTilesOpenTheirScreens() throws Exception {
		// Gives the custom slot a launchable package to resolve once the selection is saved.
		StartRunner.install(app, "com.example.notes", "Notes");
		MainActivity home = startHome();

		// The APPDRAWER tile is found by its action type, not by its position.
		home.contentStore.buttonMainViews.get(home.contentStore.buttonActionType.indexOf(ContentStorage.ActionType.APPDRAWER)).performClick();
		assertEquals(MyAppsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

		// customAppButtonIndex maps custom slot 0 to its index in buttonMainViews.
		View slot = home.contentStore.buttonMainViews.get(home.contentStore.customAppButtonIndex.get(0));
		slot.performClick();
		Intent pick = nextStartedActivity();
		assertEquals(CustomAppsActivity.class.getName(), pick.getComponent().getClassName());
		// The picker receives a maxIcons extra of 4; if the extra were absent, the getIntExtra
		// default of 0 would fail the assertion.
		assertEquals(4, pick.getIntExtra("maxIcons", 0));
		slot.performLongClick();
		assertEquals(CustomAppsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

		// Saving the selection and calling onResumeMain makes the screen reload the slots, so the
		// slot then shows an icon and clicking it launches the saved package.
		new PreferencesUtils(app).saveSelections(java.util.Arrays.asList("com.example.notes"));
		home.onResumeMain();
		idle(50);
		assertEquals(View.VISIBLE, home.contentStore.customApps.get(1).getVisibility());
		assertNotNull(((ImageView) slot).getDrawable());
		slot.performClick();
		assertEquals("com.example.notes", nextStartedActivity().getComponent().getPackageName());

		// Each pair is the id key of a settings tile and the activity class the tile must start;
		// ids are looked up by name as settings_<key>_button, so a key with no resource gives id 0
		// and the lookup fails in the loop.
		String[][] tiles = {
			{"language", LanguageSettings.class.getName()}, {"general", GeneralSettings.class.getName()},
			{"update", UpdateSettings.class.getName()}, {"netspeed", NetspeedSettings.class.getName()},
			{"deviceinfo", DeviceInfo.class.getName()},
			{"sound", "com.android.tv.settings.device.sound.SoundActivity"},
			{"ethernet", "com.android.tv.settings.connectivity.NetworkActivity"},
			{"wifi", "com.android.tv.settings.connectivity.NetworkActivity"},
			{"hdmi", "com.android.tv.settings.device.display.DisplayActivity"},
			{"screenscale", "com.android.tv.settings.device.display.DisplayActivity"},
			{"autorun", "com.android.tv.settings.MainSettings"},
			{"advanced", "com.android.settings.Settings"}};
		for (String[] t : tiles) {
			home.findViewById(app.getResources().getIdentifier("settings_" + t[0] + "_button", "id", app.getPackageName())).performClick();
			// t[0] is the assertion message, so a failure names the tile.
			assertEquals(t[0], t[1], nextStartedActivity().getComponent().getClassName());
		}
		// The target package is absent, so the tile shows a toast instead of starting anything.
		home.findViewById(R.id.settings_device_button).performClick();
		assertEquals("Package not found: com.mbx.settingsmbox", ShadowToast.getTextOfLatestToast());

		// The static flag marks a firmware download in progress, and the update tile then refuses
		// to open; HomeTestSupport resets the flag before each test.
		MainActivity.firmwareDownloading = true;
		home.findViewById(R.id.settings_update_button).performClick();
		assertNull(nextStartedActivity());
		assertEquals(app.getString(R.string.firmware_downloading_already), ShadowToast.getTextOfLatestToast());

		// The camera tile shows a toast while its package is missing and launches the package once
		// it is installed.
		home.findViewById(R.id.camera_button).performClick();
		assertEquals("Package not found: com.teamviewer.quicksupport.market", ShadowToast.getTextOfLatestToast());
		StartRunner.install(app, "com.teamviewer.quicksupport.market", "QuickSupport");
		home.findViewById(R.id.camera_button).performClick();
		assertEquals("com.teamviewer.quicksupport.market", nextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void statusIconsAndClockFollowTheSystem() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network at start, so the Wi-Fi icon shows off and the time server has had no
		// request yet.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity home = startHome();
		ImageView net = (ImageView) home.findViewById(R.id.net_status);
		ImageView wifi = (ImageView) home.findViewById(R.id.wifi_status);
		ImageView usb = (ImageView) home.findViewById(R.id.usb_status);
		assertEquals(R.drawable.wifi_off, shadowOf(wifi.getDrawable()).getCreatedFromResId());
		assertEquals(0, servers.sntpRequests);

		goOnline();
		// goOnline changes only the shadow's state; the connectivity broadcast is what makes the
		// screen read it again.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(50);
		assertEquals(R.drawable.wifi_on, shadowOf(wifi.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.net_off, shadowOf(net.getDrawable()).getCreatedFromResId());

		// the clock asks the time server when online
		idle(10000);
		waitFor(() -> servers.sntpRequests > 0);
		// The clock is checked only as HH:MM digits, whatever the time zone.
		waitFor(() -> ((TextView) home.findViewById(R.id.time)).getText().toString().matches("\\d\\d:\\d\\d"));

		// Ethernet becomes the active network and Wi-Fi is reported disconnected, so the net and
		// Wi-Fi icons swap.
		NetworkInfo ethernet = org.robolectric.shadows.ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(ethernet);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(50);
		assertEquals(R.drawable.net_on, shadowOf(net.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.wifi_off, shadowOf(wifi.getDrawable()).getCreatedFromResId());

		// a USB drive is mounted, then removed; pulled out without ejecting, only a bad removal comes
		for (String removal : new String[] {Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_BAD_REMOVAL}) {
			// The file on the mount point exists only during the mount step; the removal broadcast
			// is sent after the finally block has deleted it.
			withUsbDrive(() -> {
				sendMedia(Intent.ACTION_MEDIA_MOUNTED);
				// idle(1200) lets delayed work after the mount run, and waitFor then polls until
				// the USB icon turns on.
				idle(1200);
				waitFor(() -> shadowOf(usb.getDrawable()).getCreatedFromResId() == R.drawable.usb_on);
			});
			sendMedia(removal);
			idle(50);
			// removal is the message, so a failure tells which of the two broadcasts left the icon
			// on.
			assertEquals(removal, R.drawable.usb_off, shadowOf(usb.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void updateCheckAsksOnlyForACompleteXml() throws Exception {
		// The check looks for an XML named after the build id; writeFirmware puts it in the folder
		// the test server serves.
		String xml = "Wonder/" + SystemProperties.get("ro.build.id") + ".xml";
		writeFirmware(xml, "<update><version>2.0</version><description>New</description><filename>fw-2.0.zip</filename>"
				+ "<filesize>12 MB</filesize><changelog>Fixes</changelog></update>");
		// a home screen destroyed before its first check (e.g. recreated) checks no more
		MainActivity gone = startHome();
		// homeController holds only the screen built last, so this destroys gone before the second
		// startHome replaces it.
		homeController.pause().stop().destroy();
		MainActivity home = startHome();
		Thread.sleep(5000); // the first check runs 5 s after start
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		idle(500);
		// A dialog's context wraps the activity that created it, so no dialog shown here may come
		// from the destroyed screen.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertNotSame(gone, ((ContextWrapper) shown.getContext()).getBaseContext());
		}
		AlertDialog ask = dialog(R.string.firmware_update_available_title);
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(UpdateSettings.class.getName(), nextStartedActivity().getComponent().getClassName());

		// Reset so that the null checks below see only dialogs from the next two checks.
		ShadowAlertDialog.reset();
		// The same XML without the changelog field; an incomplete file must raise no prompt.
		writeFirmware(xml, "<update><version>2.0</version><description>New</description>"
				+ "<filename>fw-2.0.zip</filename><filesize>12 MB</filesize></update>");
		// checkUpdate is called directly; the sleep gives its fetch time to finish before idle
		// runs the result on the looper.
		home.checkUpdate();
		Thread.sleep(500);
		idle(500);
		assertNull("a field is missing", ShadowAlertDialog.getLatestAlertDialog());
		// Pointing the server at a missing folder makes the XML fetch fail.
		servers.firmwareDir = new File("no-such-firmware");
		home.checkUpdate();
		Thread.sleep(500);
		idle(500);
		assertNull("no xml", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void autorunStartsTheAppsSwitchedOn() throws Exception {
		// Registers the test content provider under its authority, so the home screen reads the
		// autorun rows inserted below.
		Robolectric.setupContentProvider(AutoRunProvider.class, AutoRunProvider.AUTHORITY);
		ContentValues on = new ContentValues();
		on.put("switch", "1");
		on.put("pagename", "com.example.player");
		on.put("classname", "com.example.player.Main");
		app.getContentResolver().insert(AutoRunProvider.AUTORUNS, on);
		// Copied from on, so this row differs only in switch and package name and keeps the class
		// name of the first row.
		ContentValues off = new ContentValues(on);
		off.put("switch", "0");
		off.put("pagename", "com.example.other");
		app.getContentResolver().insert(AutoRunProvider.AUTORUNS, off);

		startHome();
		idle(200);
		Intent started = nextStartedActivity();
		assertEquals(new ComponentName("com.example.player", "com.example.player.Main"), started.getComponent());
		// Only the row with switch 1 is started: one activity, then nothing more.
		assertNull(nextStartedActivity());
	}
}
