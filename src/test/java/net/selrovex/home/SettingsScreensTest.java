/*
 * Exercises the settings screens, some started directly and some opened from their home tiles: the
 * language choice, device info, the firmware update flow from check to install, the general reboot
 * and restart, and the network speed test. Custom shadows for ActivityManagerNative and the
 * connectivity manager are installed through @Config. The update tests write an XML at xmlPath
 * into the served folder, open UpdateSettings from the intent the tile started, and wait until its
 * button bar is filled, which marks the check as done. The button labels then tell which state the
 * screen reached.
 */
package net.selrovex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.selrovex.home.stubs.ShadowActiveLinkConnectivityManager;
import net.selrovex.home.stubs.ShadowActivityManagerNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowActivityManagerNative.class, ShadowActiveLinkConnectivityManager.class})
public class SettingsScreensTest extends HomeTestSupport {

	// A complete update description; its changelog holds escaped HTML that the screen is expected
	// to show as the plain text "Fixes".
	private static final String FULL_XML = "<update><version>2.0</version><description>Faster menus</description>"
			+ "<filename>fw-2.0.zip</filename><filesize>12 MB</filesize><changelog>&lt;b&gt;Fixes&lt;/b&gt;</changelog></update>";

	// Returns the labels in child order, so comparing lists also checks the order of the buttons.
	private static List<String> buttons(UpdateSettings update) {
		List<String> labels = new ArrayList<String>();
		ViewGroup bar = (ViewGroup) update.findViewById(R.id.settings_update_buttonbar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			labels.add(((Button) bar.getChildAt(i)).getText().toString());
		}
		return labels;
	}

	// Throws an AssertionError with the label as its message when no button carries that label.
	private static Button button(UpdateSettings update, String label) {
		ViewGroup bar = (ViewGroup) update.findViewById(R.id.settings_update_buttonbar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (((Button) bar.getChildAt(i)).getText().toString().equals(label)) {
				return (Button) bar.getChildAt(i);
			}
		}
		throw new AssertionError(label);
	}

	/** Opens the update screen from its tile on the home screen and waits for the check. */
	private UpdateSettings openUpdate(MainActivity home) {
		home.findViewById(R.id.settings_update_button).performClick();
		// The screen is built from the intent the tile started, so any extras the tile set reach
		// it.
		UpdateSettings update = Robolectric.buildActivity(UpdateSettings.class, nextStartedActivity()).setup().get();
		// An empty button bar means the check is still running.
		waitFor(() -> ((ViewGroup) update.findViewById(R.id.settings_update_buttonbar)).getChildCount() > 0);
		return update;
	}

	private String xmlPath() {
		// The same build-id path form as in the update test of HomeActionsTest.
		return "Wonder/" + SystemProperties.get("ro.build.id") + ".xml";
	}

	@Test
	public void languageIsAppliedAndCheckedWhenShownAgain() {
		LanguageSettings language = start(LanguageSettings.class);
		GridView grid = (GridView) language.findViewById(R.id.settings_language_gridview);
		// Three languages are listed, and the first one is checked on a fresh start.
		assertEquals(3, grid.getCount());
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.settings_gridview_item_check).getVisibility());

		// Picking item 1 changes the application's configured locale to the asserted language
		// code.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		assertEquals("iw", app.getResources().getConfiguration().getLocales().get(0).getLanguage());

		// A new screen reads the saved choice back: item 1 is checked and item 0 is not.
		LanguageSettings again = start(LanguageSettings.class);
		GridView grid2 = (GridView) again.findViewById(R.id.settings_language_gridview);
		assertEquals(View.INVISIBLE, grid2.getChildAt(0).findViewById(R.id.settings_gridview_item_check).getVisibility());
		assertEquals(View.VISIBLE, grid2.getChildAt(1).findViewById(R.id.settings_gridview_item_check).getVisibility());
	}

	@Test
	public void deviceInfoIsFilledWhenTheWindowGetsFocus() {
		goOnline();
		DeviceInfo info = Robolectric.buildActivity(DeviceInfo.class).setup().get();
		// The fields stay empty until the window gains focus.
		assertEquals("", text(info, R.id.settings_deviceinfo_androidver));
		info.onWindowFocusChanged(true);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		List<String> addresses = new ArrayList<String>();
		// The expected IP text is every address of the active link, in order, joined with a comma
		// and a space.
		for (InetAddress address : cm.getLinkProperties(cm.getActiveNetwork()).getAddresses()) {
			addresses.add(address.getHostAddress());
		}
		assertEquals(String.join(", ", addresses), text(info, R.id.settings_deviceinfo_ipaddr));
		assertEquals(Build.VERSION.RELEASE, text(info, R.id.settings_deviceinfo_androidver));
		assertEquals(SystemProperties.get("ro.build.display.id"), text(info, R.id.settings_deviceinfo_romver));
		assertFalse(text(info, R.id.settings_deviceinfo_kernelver).isEmpty());
		assertFalse(text(info, R.id.settings_deviceinfo_wifi).isEmpty());
		assertFalse(text(info, R.id.settings_deviceinfo_ethernet).isEmpty());

		// An empty ROM id is shown as "?", and any focus change refills the fields, whether focus
		// is gained or lost.
		ShadowSystemProperties.override("ro.build.display.id", "");
		info.onWindowFocusChanged(false);
		assertEquals("?", text(info, R.id.settings_deviceinfo_romver));
	}

	@Test
	public void updateIsOfferedDownloadedAndInstalled() throws Exception {
		MainActivity home = startHome();
		File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Firmware", "fw-2.0.zip");
		// Removed first, so the first open finds no downloaded firmware.
		target.delete();

		UpdateSettings update = openUpdate(home);
		// No XML has been written yet, so the screen shows its up-to-date state with only Close.
		assertEquals("Your Wonder is up to date.", text(update, R.id.settings_update_checking_text));
		assertEquals(List.of("Close"), buttons(update));
		button(update, "Close").performClick();
		assertTrue(update.isFinishing());

		writeFirmware(xmlPath(), FULL_XML);
		update = openUpdate(home);
		assertEquals("2.0", text(update, R.id.settings_update_content_version));
		assertEquals("Size: 12 MB", text(update, R.id.settings_update_content_filesize));
		assertEquals("Faster menus", text(update, R.id.settings_update_content_description));
		assertEquals("Fixes", text(update, R.id.settings_update_content_changelog));
		assertEquals(View.VISIBLE, update.findViewById(R.id.settings_update_content).getVisibility());
		assertEquals(List.of("Close", "Download"), buttons(update));

		button(update, "Download").performClick();
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(Uri.parse("http://download.firmware-host.example/Firmware/Wonder/fw-2.0.zip"),
				shadowOf(shadowOf(dm).getRequest(MainActivity.firmwareDownloadingId)).getUri());
		assertTrue(MainActivity.firmwareDownloading);
		assertEquals("Downloading firmware 2.0…", ShadowToast.getTextOfLatestToast());
		assertTrue(update.isFinishing());

		// the system reports the download complete: the screen opens again and offers Install
		Files.write(target.toPath(), "not a signed package".getBytes("UTF-8"));
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, MainActivity.firmwareDownloadingId));
		idle(50);
		// Completion clears the static flag and starts UpdateSettings again.
		assertFalse(MainActivity.firmwareDownloading);
		Intent reopen = nextStartedActivity();
		assertEquals(UpdateSettings.class.getName(), reopen.getComponent().getClassName());
		update = Robolectric.buildActivity(UpdateSettings.class, reopen).setup().get();
		// offer is an effectively final copy for the lambda, because update is reassigned.
		UpdateSettings offer = update;
		waitFor(() -> ((ViewGroup) offer.findViewById(R.id.settings_update_buttonbar)).getChildCount() > 0);
		assertEquals(List.of("Close", "Download again", "Install"), buttons(update));

		// Install copies the file to the cache and verifies it; an unsigned file is refused
		File cache = Environment.getDownloadCacheDirectory();
		// The system cache folder may not exist on the test host; it is created only if missing
		// and removed only if it was created here.
		boolean madeCache = cache.mkdirs();
		try {
			button(update, "Install").performClick();
			assertTrue(update.findViewById(R.id.splashlayout).isShown());
			waitFor(() -> app.getString(R.string.firmware_install_error_verify).equals(ShadowToast.getTextOfLatestToast()));
			// The copy to update.zip happens before the verification that fails.
			assertTrue(new File(cache, "update.zip").exists());
		} finally {
			new File(cache, "update.zip").delete();
			if (madeCache) {
				cache.delete();
			}
		}
	}

	@Test
	public void updateXmlMissingAFieldOrLeavingTheFolderIsNoUpdate() throws Exception {
		MainActivity home = startHome();
		// Without filesize, the XML counts as no update.
		writeFirmware(xmlPath(), FULL_XML.replace("<filesize>12 MB</filesize>", ""));
		UpdateSettings update = openUpdate(home);
		assertEquals("Your Wonder is up to date.", text(update, R.id.settings_update_checking_text));

		// A filename with ../ parts would lead outside the firmware folder; this is also treated
		// as no update, with only Close offered.
		writeFirmware(xmlPath(), FULL_XML.replace("fw-2.0.zip", "../../escape.zip"));
		update = openUpdate(home);
		assertEquals("Your Wonder is up to date.", text(update, R.id.settings_update_checking_text));
		assertEquals(List.of("Close"), buttons(update));
	}

	@Test
	public void generalSettingsRebootOrRestartTheHomeScreen() {
		GeneralSettings general = start(GeneralSettings.class);
		general.findViewById(R.id.settings_general_reboot).performClick();
		// The shadow PowerManager counts reboot calls.
		assertEquals(1, shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());

		general.findViewById(R.id.settings_general_restarthome).performClick();
		Intent restart = nextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// Exact equality means the restart intent carries these two flags and no others.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
		assertTrue(general.isFinishing());
	}

	@Test
	public void netspeedMeasuresTheTestFileOrSaysItFailed() throws Exception {
		NetspeedSettings netspeed = start(NetspeedSettings.class);
		// There is no speedtest.bin on the server yet, so the first automatic run ends with the
		// error text.
		waitFor(() -> !text(netspeed, R.id.settings_netspeed_result).isEmpty());
		assertEquals(app.getString(R.string.settings_netspeed_error), text(netspeed, R.id.settings_netspeed_result));

		// A 1 MiB file: 1 << 20 = 1048576 chars of 'x', each one byte in UTF-8.
		writeFirmware("speedtest.bin", new String(new char[1 << 20]).replace('\0', 'x'));
		netspeed.findViewById(R.id.settings_netspeed_actionbutton).performClick();
		// The button stays disabled while a test runs.
		assertFalse(netspeed.findViewById(R.id.settings_netspeed_actionbutton).isEnabled());
		assertEquals(app.getString(R.string.settings_netspeed_testing), text(netspeed, R.id.settings_netspeed_testing));
		waitFor(() -> !text(netspeed, R.id.settings_netspeed_result).isEmpty());
		// The result must be a number followed by KB, MB or GB per second; the message shows the
		// actual text if it does not match.
		assertTrue(text(netspeed, R.id.settings_netspeed_result), text(netspeed, R.id.settings_netspeed_result).matches("[\\d.,]+ (KB|MB|GB)/s"));
		assertEquals(app.getString(R.string.settings_netspeed_retest), ((Button) netspeed.findViewById(R.id.settings_netspeed_actionbutton)).getText().toString());
		assertEquals(View.INVISIBLE, netspeed.findViewById(R.id.settings_netspeed_progressbar).getVisibility());
	}
}
