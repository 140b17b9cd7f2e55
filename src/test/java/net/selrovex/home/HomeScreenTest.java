/*
 * Checks the home screen right after startHome: the category headers in their order, the news
 * tile, the status icon and a non-empty clock. It also checks that clicking each header shows that
 * category's page with every tile that contentStore.buttonCategory assigns to it.
 */
package net.selrovex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends HomeTestSupport {

	@Test
	public void startsWithTheHeadersTheHomePageAndTheClock() throws Exception {
		MainActivity home = startHome();

		List<String> headers = new ArrayList<String>();
		for (TextView header : home.contentStore.categoryHeaderViews) {
			headers.add(header.getText().toString());
		}
		assertEquals(List.of("Home", "Apps", "Featured", "Movies", "Games", "Music", "Cameras", "Settings"), headers);
		assertTrue(home.findViewById(R.id.main_news).isShown());
		assertTrue(home.findViewById(R.id.net_status).isShown());
		assertFalse(((TextView) home.findViewById(R.id.time)).getText().toString().isEmpty());
	}

	@Test
	public void clickOnEachHeaderShowsThatCategorysPage() throws Exception {
		MainActivity home = startHome();

		// buttonCategory gives each tile's page index; every tile of the current category must sit
		// under the flipper's current view, and each page must have at least one tile.
		for (int category = 0; category < home.contentStore.categoryHeaderViews.size(); category++) {
			home.contentStore.categoryHeaderViews.get(category).performClick();
			idle(50);

			View page = home.mViewFlipper.getCurrentView();
			assertEquals(category, home.currentCategoryIndex);
			assertEquals(category, home.mViewFlipper.getDisplayedChild());
			int buttons = 0;
			for (int i = 0; i < home.contentStore.buttonMainViews.size(); i++) {
				if (home.contentStore.buttonCategory.get(i) == category) {
					assertTrue("button " + i + " on page " + category, isInside(home.contentStore.buttonMainViews.get(i), page));
					buttons++;
				}
			}
			assertTrue(buttons > 0);
		}
		// After the loop the last page is shown, and it holds the settings tiles.
		assertNotNull(home.mViewFlipper.getCurrentView().findViewById(R.id.settings_language_button));
	}
}
