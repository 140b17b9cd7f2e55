/*
 * Shows a three-day weather forecast and lets the user choose between automatic positioning and a
 * typed city. Weather is fetched by starting WeatherService, which stores the feed in the
 * application object and broadcasts. The anonymous WeatherReceiver created in onCreate then hands
 * that feed to showWeather. A typed city goes through LoadLocationTask, which resolves it to a
 * woeid in the background, saves it in preferences and starts the service again. Focus and click
 * listeners swap the region row between the current-city label and the city input box, and the
 * saved positioning preference decides whether that row can be edited.
 */
package net.selrovex.home;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.selrovex.home.rss.Forecast;
import net.selrovex.home.rss.Location;
import net.selrovex.home.rss.RSSFeed;
import net.selrovex.home.rss.RSSItem;

public class WeatherActivity extends Activity {
  private static final String TAG = "WeatherActivity";
  private PreferencesUtils mPreferencesUtil;

  private ConnectivityReceiver mConnectivityReceiver;
  private UsbReceiver mUsbReceiver;

  private WeatherReceiver mWeatherReceiver;
  private View mCityInputLayout;
  private Button mBtnOK;
  private TextView mCurrentCityText;
  private CompoundButton mPositioningSwitcher;
  private TextView mPositioningText;
  private CompoundButton mPositioningSwitcherTextOff;
  private CompoundButton mPositioningSwitcherTextOn;
  private View mArrow;
  private View mRegionLayout;
  private EditText mCityInput;
  private ConnectivityFragment mConnectivityFragment;
  private ImageView mWeatherIcon1;
  private ImageView mWeatherIcon2;
  private ImageView mWeatherIcon3;
  private TextView mWeatherTemp1;
  private TextView mWeatherTemp2;
  private TextView mWeatherTemp3;
  private TextView mWeatherInfo1;
  private TextView mWeatherInfo2;
  private TextView mWeatherInfo3;

  /**
   * Appends the localized unit suffix from R.string.str_tem to the number without converting it,
   * so 21 becomes "21" followed by that suffix.
   */
  private String getTempCelsius(final int t) {
    return t + getString(R.string.str_tem);
  }

  /**
   * Maps a forecast condition code to a drawable named "w_" plus the code, so code 32 looks up
   * w_32; getIdentifier returns 0 when no such drawable exists.
   */
  private int getWeatherIconId(final int code) {
    return getResources().getIdentifier("w_" + code, "drawable", getPackageName());
  }

  /**
   * Only starts the service; the result arrives later through mWeatherReceiver, not as a return
   * value.
   */
  private void loadWeather() {
    Log.d(TAG, "loadWeather");
    WeatherService.startAction(this);
  }
  
  /**
   * Syncs the two label toggles and the region row with the mode. In automatic mode the row cannot
   * take focus and the arrow is INVISIBLE, so its space in the layout is kept. In manual mode the
   * row is focusable and the arrow is shown.
   */
  private void setPositioningState(final boolean automatic) {
    mPositioningText.setEnabled(automatic);
    mPositioningSwitcherTextOff.setChecked(!automatic);
    mPositioningSwitcherTextOn.setChecked(automatic);
    mRegionLayout.setFocusable(!automatic);
    if (automatic) {
      mArrow.setVisibility(View.INVISIBLE);
    } else {
      mArrow.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Resolves a typed city to a woeid off the UI thread while a cancelable progress dialog is up;
   * onPreExecute shows the dialog and onPostExecute dismisses it and reports failure.
   */
  private class LoadLocationTask extends AsyncTask<Void, Void, Boolean> {
    private ProgressDialog mProgress;
    private String mCity;
    private Context mContext;

    public LoadLocationTask(final Context context, final String city) {
      this.mContext = context;
      this.mCity = city;
      mProgress = new ProgressDialog(context);
      mProgress.setMessage(getString(R.string.location_progress));
      mProgress.setIndeterminate(true);
      mProgress.setCancelable(true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // Stays false when the lookup throws or yields no woeid, which makes onPostExecute show the
      // failure toast.
      Boolean result = false;
      try {
        final ArrayList<String> woeids = WeatherUtils.queryWOEID(mCity);
        if (woeids != null && !woeids.isEmpty()) {
          // Only the first match is used; when a name matches several places, the others are
          // ignored.
          String woeid = woeids.get(0);
          // Saved before loadWeather so the service, which reads the woeid from preferences,
          // fetches weather for the new place.
          mPreferencesUtil.saveWoeid(woeid);

          loadWeather();
          result = true;
        }
      } catch (Exception e) {
        Log.e(TAG, "error to set location", e);
      }
      return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
      mProgress.dismiss();

      if (!result) {
        Toast.makeText(mContext, getString(R.string.location_failed), Toast.LENGTH_SHORT)
            .show();
      }
    }

    @Override
    protected void onPreExecute() {
      mProgress.show();
    }
  }
  
  /**
   * Expects at least one item holding at least three forecasts, since indices 0, 1 and 2 are read
   * without bounds checks; they fill today, tomorrow and the day after.
   */
  private void showWeather(final RSSFeed weatherFeed) {
    final RSSItem weatherItem = weatherFeed.getItems().get(0);
    final List<Forecast> forecasts = weatherItem.getForecasts();
    if (forecasts != null) {
      Forecast forecast = forecasts.get(0);
      mWeatherIcon1.setImageResource(getWeatherIconId(forecast.getCode()));
      mWeatherTemp1.setText(getTempCelsius(forecast.getLow()) + " ~ " + getTempCelsius(forecast.getHigh()));
      mWeatherInfo1.setText(forecast.getText());
      
      forecast = forecasts.get(1);
      mWeatherIcon2.setImageResource(getWeatherIconId(forecast.getCode()));
      mWeatherTemp2.setText(getTempCelsius(forecast.getLow()) + " ~ " + getTempCelsius(forecast.getHigh()));
      mWeatherInfo2.setText(forecast.getText());
      
      forecast = forecasts.get(2);
      mWeatherIcon3.setImageResource(getWeatherIconId(forecast.getCode()));
      mWeatherTemp3.setText(getTempCelsius(forecast.getLow()) + " ~ " + getTempCelsius(forecast.getHigh()));
      mWeatherInfo3.setText(forecast.getText());
      
      // The input box gets "city, region", or just the city when the region is empty, while the
      // label shows the feed description.
      final Location location = weatherFeed.getLocation();
      String city = location.getCity();
      if (!TextUtils.isEmpty(location.getRegion())) {
        city += ", " + location.getRegion();
      }
      mCurrentCityText.setText(weatherFeed.getDescription());
      mCityInput.setText(city);
    }
  }

  /**
   * When the automatic-positioning switch gains focus, the city input is hidden in favor of the
   * read-only label; the positioning text and arrow are enabled only while the switch holds focus.
   */
  private View.OnFocusChangeListener mSwitcherFocusChangeListener = new View.OnFocusChangeListener() {

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      Log.d(TAG, "onFocusChange: Switcher has focus? " + hasFocus);
      if (hasFocus) {
        mCurrentCityText.setVisibility(View.VISIBLE);
        mCityInputLayout.setVisibility(View.INVISIBLE);
      }
      mPositioningText.setEnabled(hasFocus);
      mArrow.setEnabled(hasFocus);
    }
  };

  /**
   * Opening the region row swaps the label for the city input, moves focus into it and selects all
   * its text, so typing replaces the previous city; losing focus changes nothing.
   */
  private View.OnFocusChangeListener mRegionLayoutFocusChangedListener = new View.OnFocusChangeListener() {

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      Log.d(TAG, "onFocusChange: Region Layout has focus? " + hasFocus);
      if (hasFocus) {
        mCurrentCityText.setVisibility(View.INVISIBLE);
        mCityInputLayout.setVisibility(View.VISIBLE);
        mCityInput.requestFocus();
        mCityInput.setSelection(0, mCityInput.getText().length());
      }
    }
  };

  /**
   * Must run after mPreferencesUtil is set, because it reads the saved positioning mode to set the
   * initial switch state.
   */
  public void initView() {
    mCityInputLayout = findViewById(R.id.city_input_layout);
    mCurrentCityText = (TextView) findViewById(R.id.city_current_item);
    mPositioningSwitcher = (CompoundButton) findViewById(R.id.positioning_switcher);
    mPositioningText = (TextView) findViewById(R.id.positioning_text);
    mPositioningSwitcherTextOff = (CompoundButton) findViewById(R.id.positioning_switcher_text_off);
    mPositioningSwitcherTextOn = (CompoundButton) findViewById(R.id.positioning_switcher_text_on);
    mArrow = findViewById(R.id.arrow);
    mRegionLayout = findViewById(R.id.region_layout);

    // Starts in display mode: the label is visible and the input stays hidden until the region row
    // gains focus.
    mCityInputLayout.setVisibility(View.INVISIBLE);
    mCurrentCityText.setVisibility(View.VISIBLE);

    setPositioningState(mPreferencesUtil.isAutomaticPositioning());
    // setChecked runs before the listener is attached, so restoring the saved state does not write
    // it back, clear the woeid or reload weather.
    mPositioningSwitcher.setChecked(mPreferencesUtil.isAutomaticPositioning());
    mPositioningSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(final CompoundButton buttonView, final boolean check) {
        setPositioningState(check);
        mPreferencesUtil.setAutomaticPositioning(check);

        // Turning automatic mode on clears the saved woeid, so the service's empty check resolves
        // the location by IP again; turning it off keeps the old woeid until a city is confirmed.
        if (check) {
          mPreferencesUtil.saveWoeid("");
          loadWeather();
        }
      }
    });

    mCityInput = (EditText) findViewById(R.id.city_input);
    mCityInput.setHint(R.string.location_autosuggest_hint);

    mCityInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Log.d(TAG, "onEditorAction");
        // Moves focus to the OK button and hides the keyboard so the user can confirm. Returning
        // false leaves the editor's default action handling in place.
        mBtnOK.requestFocus();

        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCityInput.getWindowToken(), 0);
        return false;
      }
    });

    mBtnOK = (Button) findViewById(R.id.btn_ok);
    mBtnOK.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        String text = mCityInput.getText().toString();

        // Empty input is ignored; any other text is looked up in the background.
        if (!TextUtils.isEmpty(text)) {
          new LoadLocationTask(WeatherActivity.this, text).execute();
        }
      }
    });

    mPositioningSwitcher.setOnFocusChangeListener(mSwitcherFocusChangeListener);

    mRegionLayout.setOnFocusChangeListener(mRegionLayoutFocusChangedListener);

    mRegionLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        Log.d(TAG, "clicked");
        // A click on a row that is already focused causes no focus change, so the listener is
        // called directly; in automatic mode the click does nothing.
        if (!mPreferencesUtil.isAutomaticPositioning()) {
          mRegionLayoutFocusChangedListener.onFocusChange(view, true);
        }
      }
    });
    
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
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.i(TAG, "onCreate");
    setContentView(R.layout.activity_weather);
    mPreferencesUtil = new PreferencesUtils(this);

    FragmentManager fm = getFragmentManager();
    mConnectivityFragment = (ConnectivityFragment) fm.findFragmentById(R.id.fragment_connectivity);
    
    // The receivers are registered before initView and the first loadWeather, so the service's
    // broadcast cannot arrive before anyone listens; each one is unregistered in onDestroy.
    mWeatherReceiver = new WeatherReceiver(this) {
      
      @Override
      public void onWeatherRetrieved(RSSFeed weatherFeed) {
        Log.d(TAG, "onWeatherRetrieved, weather is null=" + (weatherFeed == null));
        // A null feed means the service reported failure, and the views keep their previous
        // contents.
        if (weatherFeed != null) {
          showWeather(weatherFeed);
        } else if (TextUtils.isEmpty(mPreferencesUtil.getWoeid()) &&
            mPreferencesUtil.isAutomaticPositioning()) {
        }        
      }
    };
    mWeatherReceiver.register();
    
    mConnectivityReceiver = new ConnectivityReceiver(this) {
      
      @Override
      public void onNetworkConnectivityChange(final boolean connected) {
        // Delegates to the connectivity fragment; the connected flag itself is not used here.
        mConnectivityFragment.handleNetworkChange();
      }
    };
    mConnectivityReceiver.register();
    
    mUsbReceiver = new UsbReceiver(this) {
      
      @Override
      public void onUsbConnectivityChange(final boolean mounted) {
        mConnectivityFragment.handleUsbChange(mounted);
      }
    };
    mUsbReceiver.register();

    initView();

    // A feed already cached in the application object is shown at once; otherwise the service is
    // started and the receiver shows the result.
    MainApp app = (MainApp) getApplication();
    RSSFeed weather = app.getWeatherFeed();
    if (weather != null) {
      Log.d(TAG, "weather feed is not null, load region and show weather");
      showWeather(weather);
    } else {
      loadWeather();
    }
  }

  @Override
  protected void onDestroy() {
    Log.i(TAG, "onDestroy");
    // Pairs with the three register calls in onCreate. Unregistering a receiver that was never
    // registered throws, so these calls must stay matched.
    mWeatherReceiver.unregister();
    mConnectivityReceiver.unregister();
    mUsbReceiver.unregister();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Log.d(TAG, "keyCode=" + keyCode);
    
    // The menu key is consumed so it has no effect on this screen; all other keys get default
    // handling.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
