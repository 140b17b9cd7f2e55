/*
 * Tests the news tile: headlines loaded by the news service rotate on a timer, and clicking opens
 * the current item. A failed load is retried a limited number of times. Service runs are driven by
 * hand through runNewsLoads and time through idle, so each step can be pinned to exact delays.
 */
package net.selrovex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsTickerTest extends HomeTestSupport {

	/** Runs the started services, counting the news loads among them. */
	private int runNewsLoads() {
		// Peeks at the next started service, counts it if its class is NewsService, then lets
		// runServices run the queue; the loop ends when nothing is queued.
		int loads = 0;
		for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null;) {
			if (intent.getComponent().getClassName().equals(NewsService.class.getName())) {
				loads++;
			}
			runServices();
		}
		return loads;
	}

	@Test
	public void tickerShowsTheDatedHeadlinesInTurnAndOpensTheCurrentOne() throws Exception {
		goOnline();
		MainActivity home = startHome();
		assertTrue(runNewsLoads() > 0);
		idle(50);

		assertEquals("Leaders meet for climate talks", text(home, R.id.news_content));
		assertEquals("Delegates from forty nations gathered on Monday to agree new emission targets.", text(home, R.id.news_description));

		// the start focuses the news tile, which holds its item; focus moves on to the app drawer
		assertTrue(home.findViewById(R.id.main_news).hasFocus());
		// While the news tile has focus, the headline does not advance, even after 8 s.
		idle(8000);
		assertEquals("Leaders meet for climate talks", text(home, R.id.news_content));
		home.contentStore.buttonMainViews.get(home.contentStore.buttonActionType.indexOf(ContentStorage.ActionType.APPDRAWER)).requestFocus();
		// The next item comes 8 s after focus leaves: 7900 ms still shows the first item, 8100 ms
		// shows the second, and the following step repeats the same 7800 + 200 split.
		idle(7900);
		assertEquals("Leaders meet for climate talks", text(home, R.id.news_content));
		idle(200);
		assertEquals("Harbour bridge reopens after repairs", text(home, R.id.news_content));
		assertEquals("Traffic returned to the bridge after eight months of work.", text(home, R.id.news_description));
		idle(7800);
		assertEquals("Harbour bridge reopens after repairs", text(home, R.id.news_content));
		idle(200);
		// the undated item is left out; an empty description asks for details
		assertEquals("Rare comet visible this week", text(home, R.id.news_content));
		assertEquals(app.getString(R.string.str_show_details), text(home, R.id.news_description));

		home.findViewById(R.id.main_news).requestFocus();
		idle(8000);
		assertEquals("Rare comet visible this week", text(home, R.id.news_content));

		home.findViewById(R.id.main_news).performClick();
		Intent view = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://feeds.bbci.co.uk/news/world-04"), view.getData());

		// With checkActivities(true), startActivity throws when nothing resolves the intent, so
		// the click takes the toast branch.
		shadowOf(app).checkActivities(true); // no browser here
		home.findViewById(R.id.main_news).performClick();
		assertEquals(app.getString(R.string.news_view_tip), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedLoadIsRetriedThreeTimesAMinuteApart() throws Exception {
		// A missing news folder makes every load fail.
		servers.newsDir = new File("no-such-news");
		goOnline();
		MainActivity home = startHome();
		assertTrue(runNewsLoads() > 0);
		idle(50);

		home.findViewById(R.id.main_news).performClick();
		assertEquals("Loading News...", ShadowToast.getTextOfLatestToast());

		int retries = 0;
		// Each minute is split in two halves: no load in the first 30 s, then the retries at the
		// minute mark are counted; five minutes leave room to show that the retries stop at three.
		for (int minute = 0; minute < 5; minute++) {
			idle(30000);
			assertEquals(0, runNewsLoads());
			idle(30000);
			retries += runNewsLoads();
			idle(50);
		}
		assertEquals(3, retries);
		// With nothing loaded, the tile keeps its default title.
		assertEquals(app.getString(R.string.news), text(home, R.id.news_content));
	}
}
