/*
 * Builds the launcher's category pages and keeps the data for each button in a set of parallel
 * public lists, where the same index in every button list describes one button. addCategory adds a
 * header text to the activity's category container and a matching page to its view flipper, and
 * for pages inflated from fixed layouts it registers their buttons through addButtonStatic. The
 * constructor takes the container and the flipper from the MainActivity passed as context, so it
 * must be created after those views exist. The lookup methods search these lists linearly by view
 * id and return -1 when nothing matches.
 */
package net.selrovex.home;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

public class ContentStorage {
	public static enum ActionType {
		LAUNCHPACKAGE, CUSTOMAPP, SETTINGS, APPDRAWER, NEWS
	}

	public static enum Categories {
		CAMERA, SETTINGS, HOME, APPS, FEATURED, MOVIES, GAMES, MUSIC
	}

	public static enum ContentType {
		NONE, TEXT
	}

	private final Context mContext;
	private final MainActivity mainActivity;
	private LayoutInflater layoutInflater;
	// main container for categories
	private final LinearLayout categoryContainer;
	// flipper-viewlayout with layouts containing buttons


	private final ViewFlipper categoryFlipper;
	/**
	 * In this code only addButtonStatic appends to the button lists, one entry each per button,
	 * which keeps them the same length so an index from getButtonIndex is valid in all of them.
	 */
	public List<ActionType> buttonActionType = new ArrayList<ActionType>();


	public List<String> buttonActionDataString = new ArrayList<String>();
	/**
	 * Holds the index of the category each button belongs to, copied from currentCategoryIndex
	 * when the button is added.
	 */
	public List<Integer> buttonCategory = new ArrayList<Integer>();

	public List<Integer> buttonContentIds = new ArrayList<Integer>();
	public List<String> buttonContentData = new ArrayList<String>();
	public List<ContentType> buttonContentType = new ArrayList<ContentType>();
	public List<Integer> buttonDownloadOverlayId = new ArrayList<Integer>();

	public List<Integer> buttonFrameIds = new ArrayList<Integer>();
	public List<Integer> buttonImageIds = new ArrayList<Integer>();
	public List<Boolean> buttonIsDoubleHeight = new ArrayList<Boolean>();
	public List<String> buttonLabels = new ArrayList<String>();

	public List<View> buttonMainViews = new ArrayList<View>();

	/**
	 * Buttons added through addButtonStatic are stored with row -1.
	 */
	public List<Integer> buttonRow = new ArrayList<Integer>();
	public List<Integer> buttonShadowIds = new ArrayList<Integer>();
	public List<Integer> categoryHeaderIds = new ArrayList<Integer>();
	public List<TextView> categoryHeaderViews = new ArrayList<TextView>();
	public List<Integer> categoryInfotextIds = new ArrayList<Integer>();
	public List<View> categoryScrollViews = new ArrayList<View>();

	public List<FrameLayout> customApps = new ArrayList<FrameLayout>();

	public List<Integer> customAppsButtonIds = new ArrayList<Integer>();
	public List<Integer> customAppButtonIndex = new ArrayList<Integer>();


	private TextView newCategory;
	public TextView newsDescription;
	public View newsMain;


	public TextView newsTitle;

	//new item id's
	private int newId;
	/**
	 * Holds the layout resource id that is inflated when the page is static.
	 */
	private int nextViewId;
	// misc internals
	private int nextName;
	private boolean isStatic = false;
	private View nextView;

	/**
	 * Counts the categories added so far. While a category is being added, it equals that
	 * category's position in categoryHeaderIds, and it is stored with each of that category's
	 * buttons.
	 */
	private int currentCategoryIndex = 0;

	public ContentStorage(Context context) {
		mContext = context;
		mainActivity = (MainActivity) mContext;
		layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		categoryContainer = (LinearLayout) mainActivity.categoryContainer;
		categoryFlipper = mainActivity.mViewFlipper;
	}

	/**
	 * Returns the position of a header id in categoryHeaderIds. For example, the header made by
	 * the third addCategory call gives 2.
	 */
	public int getCategoryIndex(int id) {
		for (int i = 0; i < categoryHeaderIds.size(); i++) {
			if (id == categoryHeaderIds.get(i))
				return i;
		}
		return -1;
	}

	/**
	 * Matches the id against the button image ids and returns that button's stored category index,
	 * not its list position.
	 */
	public int getCategoryIndexForButton(int id) {
		for (int i = 0; i < buttonImageIds.size(); i++) {
			if (id == buttonImageIds.get(i))
				return buttonCategory.get(i).intValue();
		}
		return -1;
	}

	public int getButtonIndex(int id) {
		for (int i = 0; i < buttonImageIds.size(); i++) {
			if (id == buttonImageIds.get(i))
				return i;
		}
		return -1;
	}

	/**
	 * Generates a fresh id for the header text, then picks where the page comes from. CAMERA
	 * always inflates a fixed layout, and so does SETTINGS when deviceBasecam or deviceSw4 is set;
	 * these pages are static. Every other category is built by the activity's layoutHelper for the
	 * current index. The header is appended before the page and currentCategoryIndex rises by one
	 * at the end, so headers and pages appear in the order of the calls.
	 */
	public void addCategory(Categories requestedCategory){
		newId = View.generateViewId();

		isStatic = false;
		Categories dynamicCategory = null;
		switch (requestedCategory) {
			case CAMERA:
				nextName = R.string.category_cameras;
				nextViewId = R.layout.page_cameras;
				isStatic = true;
				break;
			case SETTINGS:
				nextName = R.string.category_settings;
				if( mainActivity.deviceBasecam || mainActivity.deviceSw4 ) {
					nextViewId = R.layout.page_settings_g18;
					isStatic = true;
				} else {
					nextViewId = View.generateViewId();
					dynamicCategory = Categories.SETTINGS;
				}
				break;
			case HOME:
				nextName = R.string.category_home;
				nextViewId = View.generateViewId();
				dynamicCategory = Categories.HOME;
				break;
			case APPS:
				nextName = R.string.category_apps;
				nextViewId = View.generateViewId();
				dynamicCategory = Categories.APPS;
				break;
			case FEATURED:
				nextName = R.string.category_featured;
				nextViewId = View.generateViewId();
				dynamicCategory = Categories.FEATURED;
				break;
			case MOVIES:
				nextName = R.string.category_movies;
				nextViewId = View.generateViewId();
				dynamicCategory = Categories.MOVIES;
				break;
			case GAMES:
				nextName = R.string.category_games;
				nextViewId = View.generateViewId();
				dynamicCategory = Categories.GAMES;
				break;
			case MUSIC:
				nextName = R.string.category_music;
				nextViewId = View.generateViewId();
				dynamicCategory = Categories.MUSIC;
				break;
			// Every current enum constant has a case above, so this is reached only by a constant
			// that has no case.
			default:
				Log.e("SanDroidHome", "Requested category unknown!");
				throw new RuntimeException("Requested category unknown!");
		}
		newCategory = new TextView(mContext);
		mainActivity.layoutHelper.formatCategoryText(newCategory);
		newCategory.setId(newId);
		newCategory.setText(nextName);
		categoryContainer.addView(newCategory);
		categoryHeaderIds.add(Integer.valueOf(newId));
		categoryHeaderViews.add(newCategory);
		// A static page gets a null scroll-view entry. Its layout is inflated with the flipper as
		// parent, which supplies the layout params without attaching it, and is then attached by
		// addView.
		if (isStatic) {
			categoryScrollViews.add(null);
			categoryFlipper.addView(layoutInflater.inflate(nextViewId, categoryFlipper, false));
		} else {
			final View newViewToAdd = mainActivity.layoutHelper.buildView(dynamicCategory, currentCategoryIndex);
			// Added at once, like static pages, so the flipper's pages stand in header order.
			categoryFlipper.addView(newViewToAdd);
		}
		// Static layouts already contain their buttons, so only their ids are registered here.
		// addButtonStatic finds each button through mainActivity.mainView, so the inflated page
		// must already be reachable from there.
		if( isStatic ) {
			switch( requestedCategory ) {
				case CAMERA:
					addButtonStatic( R.id.camera_frame, R.id.camera_button, R.id.camera_shadow );
					break;
				case SETTINGS:
					addButtonStatic( R.id.settings_language_frame, R.id.settings_language_button, R.id.settings_language_shadow );
					addButtonStatic( R.id.settings_update_frame, R.id.settings_update_button, R.id.settings_update_shadow );
					addButtonStatic( R.id.settings_device_frame, R.id.settings_device_button, R.id.settings_device_shadow );
					addButtonStatic( R.id.settings_netspeed_frame, R.id.settings_netspeed_button, R.id.settings_netspeed_shadow );
					addButtonStatic( R.id.settings_deviceinfo_frame, R.id.settings_deviceinfo_button, R.id.settings_deviceinfo_shadow );
					addButtonStatic( R.id.settings_other_frame, R.id.settings_other_button, R.id.settings_other_shadow );
					break;
				// Only CAMERA and SETTINGS can be static, so this branch is reached only by a
				// static case that has no button list here.
				default:
					Log.e("SanDroidHome", "Unhandled static page content!");
					throw new RuntimeException("Unhandled static page content!");
			}

			// Advances the splash progress bar by one for each static page, posted to the UI
			// thread because views must be changed there.
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainActivity.splashProgressBar.setProgress(mainActivity.splashProgressBar.getProgress() + 1);
				}
			});

			// Stores 0 as the info text id for this static page.
			mainActivity.contentStore.categoryInfotextIds.add( Integer.valueOf( 0 ) );
		}
		currentCategoryIndex += 1;
	}

	/**
	 * Shorthand for a button with no content: content id 0 and content type NONE.
	 */
	private void addButtonStatic( int frameID, int imageID, int shadowID ) {
		addButtonStatic( frameID, imageID, shadowID, 0, ContentType.NONE );	
	}

	/**
	 * Appends one entry to each of the fourteen button lists, so they all stay the same length.
	 * The image view gets the activity's shared focus and click listeners. The text fields start
	 * empty, the overlay id is 0, the height is single and the row is -1.
	 */
	private void addButtonStatic( int frameID, int imageID, int shadowID, int contentID, ContentType contentType ) {
		buttonFrameIds.add( Integer.valueOf( frameID ) );
		buttonImageIds.add( Integer.valueOf( imageID ) );
		// If imageID is not in mainView's hierarchy, this returns null and the next line throws a
		// NullPointerException.
		nextView = mainActivity.mainView.findViewById( imageID );
		nextView.setOnFocusChangeListener( mainActivity.buttonFocusChangeListener );
		nextView.setOnClickListener( mainActivity.buttonClickListener );
		buttonMainViews.add( nextView );
		buttonShadowIds.add( Integer.valueOf( shadowID ) );
		buttonContentIds.add( Integer.valueOf( contentID ) );
		buttonContentType.add( contentType );
		buttonContentData.add( "" );
		buttonLabels.add( "" );
		buttonDownloadOverlayId.add( Integer.valueOf( 0 ) );
		buttonIsDoubleHeight.add( Boolean.valueOf( false ) );
		buttonCategory.add( Integer.valueOf( currentCategoryIndex ) );
		buttonRow.add( Integer.valueOf( -1 ) );
		buttonActionType.add( null );// null means no action
		buttonActionDataString.add( null );// null means no action
	}
}
