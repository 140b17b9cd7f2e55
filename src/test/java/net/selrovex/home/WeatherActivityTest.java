package net.selrovex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest extends HomeTestSupport {

	/** Looks the city up as the user would: open the city field, type, press OK. */
	private void lookUp(WeatherActivity weather, String city) {
		weather.findViewById(R.id.region_layout).performClick();
		((EditText) weather.findViewById(R.id.city_input)).setText(city);
		weather.findViewById(R.id.btn_ok).performClick();
		// Either a started service or a toast ends the wait; the toast count is not reset between
		// lookups, so once one toast has shown, later waits return at once.
		waitFor(() -> ShadowToast.shownToastCount() > 0 || shadowOf(app).peekNextStartedService() != null);
		runServices();
		idle(100);
	}

	@Test
	public void forecastOfThisMachinesPlaceIsShown() throws Exception {
		goOnline();
		WeatherActivity weather = start(WeatherActivity.class);
		runServices();
		idle(100);

		assertEquals("2459115", new PreferencesUtils(app).getWoeid());
		assertEquals("Weather for New York, New York", text(weather, R.id.city_current_item));
		assertEquals("New York, New York", text(weather, R.id.city_input));
		assertEquals("3° ~ 11°", text(weather, R.id.today_weather_temperature));
		assertEquals("4° ~ 12°", text(weather, R.id.tomorrow_weather_temperature));
		assertEquals("5° ~ 13°", text(weather, R.id.after_tomorrow_weather_temperature));
		assertEquals("Showers", text(weather, R.id.today_weather_info));
		assertEquals(app.getResources().getIdentifier("w_11", "drawable", app.getPackageName()),
				shadowOf(((ImageView) weather.findViewById(R.id.today_weather_icon)).getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, weather.findViewById(R.id.arrow).getVisibility());
	}

	@Test
	public void manualLookupTakesTheFirstMatchOrSaysItFailed() throws Exception {
		goOnline();
		WeatherActivity weather = start(WeatherActivity.class);
		runServices();
		CompoundButton automatic = (CompoundButton) weather.findViewById(R.id.positioning_switcher);
		automatic.setChecked(false);
		assertEquals(View.VISIBLE, weather.findViewById(R.id.arrow).getVisibility());

		lookUp(weather, "Springfield"); // two places
		assertEquals("2503863", new PreferencesUtils(app).getWoeid());
		assertEquals("Weather for Springfield, Illinois", text(weather, R.id.city_current_item));

		lookUp(weather, "Paris"); // one place
		assertEquals("615702", new PreferencesUtils(app).getWoeid());
		assertEquals("4° ~ 10°", text(weather, R.id.today_weather_temperature));

		lookUp(weather, "Atlantis"); // none
		assertEquals(app.getString(R.string.location_failed), ShadowToast.getTextOfLatestToast());
		// A failed lookup keeps the WOEID saved before it.
		assertEquals("615702", new PreferencesUtils(app).getWoeid());

		((EditText) weather.findViewById(R.id.city_input)).setText("");
		weather.findViewById(R.id.btn_ok).performClick();
		idle(300);
		assertNull(shadowOf(app).peekNextStartedService());

		// back to automatic: the saved place goes and this machine's place is looked up again
		automatic.setChecked(true);
		// Switching to automatic clears the WOEID at once, before any service runs.
		assertEquals("", new PreferencesUtils(app).getWoeid());
		runServices();
		idle(100);
		assertEquals("2459115", new PreferencesUtils(app).getWoeid());
		assertEquals("Weather for New York, New York", text(weather, R.id.city_current_item));
	}
}
