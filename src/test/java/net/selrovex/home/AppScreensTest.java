/*
 * Robolectric tests that drive the app drawer and the shortcut picker through their views. Apps
 * are installed with StartRunner.install, and screens are started and the main looper run through
 * helpers inherited from HomeTestSupport. Results are checked on views, on started intents and on
 * the selections PreferencesUtils saves.
 */
package net.selrovex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ViewFlipper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest extends HomeTestSupport {

	private void installApps(int count) {
		// Installs in descending order, so a sorted drawer shows the screen sorts by label rather
		// than keeping install order.
		for (int i = count; i > 0; i--) {
			StartRunner.install(app, String.format("com.example.app%02d", i), String.format("App %02d", i));
		}
	}

	/**
	 * The grid of the page the flipper shows now.
	 */
	private static GridView page(MyAppsActivity apps) {
		return (GridView) ((ViewFlipper) apps.findViewById(R.id.flipper)).getCurrentView();
	}

	/**
	 * Expects the dot's view to be laid out as a child of the indicator grid.
	 */
	private static boolean dotChecked(MyAppsActivity apps, int dot) {
		GridView dots = (GridView) apps.findViewById(R.id.page_indicator);
		return ((CompoundButton) dots.getChildAt(dot).findViewById(R.id.indicator)).isChecked();
	}

	private static String label(GridView grid, int position) {
		return ((App) grid.getItemAtPosition(position)).loadLabel(grid.getContext().getPackageManager()).toString();
	}

	@Test
	public void appDrawerPagesTheAppsByNameWithDots() throws Exception {
		// Twenty apps at eighteen per page, as asserted below, make two pages: 18 apps on the
		// first, and App 19 and App 20 on the second.
		installApps(20);
		MyAppsActivity apps = start(MyAppsActivity.class);
		idle(300);
		ViewFlipper flipper = (ViewFlipper) apps.findViewById(R.id.flipper);
		assertEquals(2, flipper.getChildCount());
		assertEquals(18, page(apps).getCount());
		assertEquals("App 01", label(page(apps), 0));
		assertEquals("App 18", label(page(apps), 17));
		GridView dots = (GridView) apps.findViewById(R.id.page_indicator);
		assertEquals(View.VISIBLE, dots.getVisibility());
		assertEquals(2, dots.getChildCount());
		assertTrue(dotChecked(apps, 0));

		// DPAD right moves to the next page and checks its dot.
		apps.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("App 19", label(page(apps), 0));
		assertTrue(dotChecked(apps, 1));
		assertFalse(dotChecked(apps, 0));

		// a fling to the right shows the previous page
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0);
		// Three events at constant y, with x going from 100 to 700 px over 40 ms.
		MotionEvent move = MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 400, 300, 0);
		MotionEvent up = MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 700, 300, 0);
		apps.onTouch(flipper, down);
		apps.onTouch(flipper, move);
		apps.onTouch(flipper, up);
		assertEquals(0, flipper.getDisplayedChild());
		assertTrue(dotChecked(apps, 0));

		// Position 2 of the sorted first page is App 03, whose launcher activity should start.
		page(apps).performItemClick(null, 2, 2);
		assertEquals("com.example.app03", nextStartedActivity().getComponent().getPackageName());

		// removing two apps leaves one page, and the dots go
		HomeActionsTest.uninstall(app, "com.example.app20");
		HomeActionsTest.uninstall(app, "com.example.app19");
		// One broadcast after both removals is enough, because the receiver reloads the whole list
		// whatever package it names.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.app19")));
		idle(300);
		// Eighteen apps fit on one page.
		assertEquals(1, flipper.getChildCount());
		assertEquals(View.INVISIBLE, dots.getVisibility());

		goOnline();
		// After goOnline changes the connection state, this broadcast makes the screen read it
		// again.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(50);
		assertTrue(((CompoundButton) apps.findViewById(R.id.wifi)).isChecked());
		assertFalse(((CompoundButton) apps.findViewById(R.id.network)).isChecked());
		assertFalse(((CompoundButton) apps.findViewById(R.id.usb)).isChecked());

		// a USB drive pulled out without ejecting: only a bad removal comes
		withUsbDrive(() -> {
			// Sent inside withUsbDrive, so the USB mark turns on.
			sendMedia(Intent.ACTION_MEDIA_MOUNTED);
			idle(50);
			assertTrue(((CompoundButton) apps.findViewById(R.id.usb)).isChecked());
		});
		// Sent after withUsbDrive returns, with no unmount before it; the mark must still clear.
		sendMedia(Intent.ACTION_MEDIA_BAD_REMOVAL);
		idle(50);
		assertFalse(((CompoundButton) apps.findViewById(R.id.usb)).isChecked());
	}

	@Test
	public void pickedShortcutsAreSavedAndShownOnTheHomeScreen() throws Exception {
		installApps(5);
		// maxIcons 2 caps the picks at two, which is all this test makes.
		ActivityController<CustomAppsActivity> picker = Robolectric.buildActivity(CustomAppsActivity.class,
				new Intent(app, CustomAppsActivity.class).putExtra("maxIcons", 2)).setup();
		GridView grid = (GridView) picker.get().findViewById(R.id.grid_add_apps);
		idle(100);
		assertEquals(5, grid.getCount());
		// Picks App 04, then App 02; the saved order checked below follows list position, not
		// click order.
		grid.performItemClick(null, 3, 3);
		grid.performItemClick(null, 1, 1);
		idle(100);
		// Child 3 is App 04, which is picked; child 0 is App 01, which is not.
		assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.mark).getVisibility());
		assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.mark).getVisibility());
		// The selections are saved during this teardown, without an explicit saveSelections call.
		picker.pause().stop().destroy();
		assertEquals(List.of("com.example.app02", "com.example.app04"), new PreferencesUtils(app).loadSelections());

		MainActivity home = startHome();
		// The first custom button should launch the first saved pick.
		View first = home.contentStore.buttonMainViews.get(home.contentStore.customAppButtonIndex.get(0));
		assertEquals(View.VISIBLE, home.contentStore.customApps.get(2).getVisibility());
		assertEquals(View.INVISIBLE, home.contentStore.customApps.get(3).getVisibility());
		first.performClick();
		assertEquals("com.example.app02", nextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void atTheLimitAPickCanOnlyBeUndone() throws Exception {
		installApps(3);
		// Starts already at the limit of two.
		new PreferencesUtils(app).saveSelections(List.of("com.example.app01", "com.example.app02"));
		CustomAppsActivity picker = Robolectric.buildActivity(CustomAppsActivity.class,
				new Intent(app, CustomAppsActivity.class).putExtra("maxIcons", 2)).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.grid_add_apps);

		// A third pick is refused with a toast and leaves the saved list unchanged.
		grid.performItemClick(null, 2, 2);
		assertEquals(app.getString(R.string.shortcut_max), ShadowToast.getTextOfLatestToast());
		picker.saveSelections();
		assertEquals(List.of("com.example.app01", "com.example.app02"), new PreferencesUtils(app).loadSelections());

		// Undoing App 01 frees a slot, so App 03 can then be picked.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 2, 2);
		picker.saveSelections();
		assertEquals(List.of("com.example.app02", "com.example.app03"), new PreferencesUtils(app).loadSelections());

		// started without the limit (0), a saved pick can still be undone
		picker = Robolectric.buildActivity(CustomAppsActivity.class).setup().get();
		grid = (GridView) picker.findViewById(R.id.grid_add_apps);
		// Position 1 is App 02, saved earlier; clicking it removes the pick and leaves App 03.
		grid.performItemClick(null, 1, 1);
		picker.saveSelections();
		assertEquals(List.of("com.example.app03"), new PreferencesUtils(app).loadSelections());
	}
}
