/*
 * Builds the on-screen page for each category from an XML resource named page_data_<category>,
 * laying out icon buttons in stacked rows and registering each button's view ids, labels, actions
 * and flags in parallel lists on mainActivity.contentStore. countIconsForProgress only tallies
 * icon tags into totalIcons, while buildView creates the views and advances the splash progress
 * bar by one for each non-news icon. buildView, setLayoutParamsForButton and
 * getDownloadOverlayTopMargin share mutable layout state: the current row, running per-row left
 * margins, the running top margin and four scratch margin fields. setLayoutParamsForButton must
 * run before the scratch margins are read, and a page tag must precede its icons because it sizes
 * the per-row lists.
 */
package net.selrovex.home;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.selrovex.home.ContentStorage.ActionType;
import net.selrovex.home.ContentStorage.Categories;
import net.selrovex.home.ContentStorage.ContentType;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds per-page layout state between calls, so one instance should build one page at a time; each
 * buildView call appends to the shared contentStore lists in the same order.
 */
public class LayoutHelper {
	
    public Context mContext;
    public MainActivity mainActivity;
    public Resources res;
    /**
     * Last view found by getInnermostFocused, kept as a field rather than a local.
     */
    private View view;

    /**
     * Screen metrics read by every density conversion below; taken once in the constructor.
     */
    public DisplayMetrics displayMetrics;

    /**
     * Selector passed to getLayoutParams for category title text.
     */
    private static final int CATEGORY_TEXT = 0;

    /**
     * Selectors for setLayoutParamsForButton, one per part of a button frame; each part gets its
     * own margin rules.
     */
    private static final int BUTTON_FRAME = 0;
    private static final int BUTTON_IMAGE = 1;
    private static final int BUTTON_SHADOW = 2;
    private static final int BUTTON_CONTENT_TEXTVIEW = 3;

    /**
     * Top offset of the scroll view inside the root layout, fixed at 40dp converted to pixels.
     */
    private final int marginTopForRootLayout;

    /**
     * Overlay size subtracted in getDownloadOverlayTopMargin; realPx(40) gives 60 on density 1.0
     * and 40 elsewhere.
     */
    private int dlOverlaySize;
    
    /**
     * Scratch margins written by setLayoutParamsForButton and read straight after by the caller;
     * every call first zeroes all four.
     */
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;

    /**
     * Index of the last row, not a count: max_rows="3" stores 2, so rows run 0 to 2.
     */
    private int maxRowsForThisPage;
    /**
     * Row the next icon goes into; wraps to 0 after the last row.
     */
    private int currentRow;
    /**
     * Spacing for the current icon: the page's raw spacing, plus 5 for 141px-wide icons.
     */
    private int iconSpacing;
    private int iconSpacingRaw;
    /**
     * Running top offset within the current column, grown by each frame's height plus spacing and
     * reset to 0 when a column starts.
     */
    private int rowTopMargin;
    /**
     * Intrinsic size of the current icon drawable, reduced by a reflection crop when one applies.
     */
    private int buttonImageHeight;
    private int buttonImageWidth;

    /**
     * Per-row lists with maxRowsForThisPage + 1 entries, refilled by each page tag: next left
     * margin, width left to skip, and the top margin recorded for that row.
     */
    private List<Integer> rowLeftMargins = new ArrayList<Integer>();
    private List<Integer> rowSkipX = new ArrayList<Integer>();
    private List<Integer> rowSkipY = new ArrayList<Integer>();

    private RelativeLayout splashLayout;
    
    /**
     * Running icon count across all countIconsForProgress calls; never reset here.
     */
    public int totalIcons = 0;

    /**
     * The context must be a MainActivity, because the cast throws ClassCastException otherwise.
     */
    public LayoutHelper(Context context, RelativeLayout mainLayout) {
    	this.mContext = context;
    	this.mainActivity = (MainActivity) context;
    	this.splashLayout = mainLayout;
    	this.res = context.getResources();
        displayMetrics = res.getDisplayMetrics();
    	// Both offsets need displayMetrics, which is why they are assigned after it.
    	this.marginTopForRootLayout = dpToPx(40);
    	this.dlOverlaySize = realPx(40);

    }

    /**
     * Changes and returns the same TextView. It takes focus from keys but not from touch, and gets
     * LinearLayout params with a 30dp left margin.
     */
    public TextView formatCategoryText(TextView categoryText) {
    	categoryText.setAllCaps(true);
    	categoryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
    	categoryText.setFocusable(true);
    	categoryText.setFocusableInTouchMode(false);
        categoryText.setLayoutParams(getLayoutParams(CATEGORY_TEXT));

    	return categoryText;
    }

    /**
     * Starts at the view with the given id and follows getFocusedChild down until a view has no
     * focused child or is not a ViewGroup. It returns the deepest focused view, the start view
     * itself when nothing inside has focus, or null when the id is not found.
     */
    public View getInnermostFocused(int viewId) {
    	view = mainActivity.mainView.findViewById(viewId);
        while (view instanceof ViewGroup &&
        		(((ViewGroup)view).getFocusedChild() != null)) {
        	view = ((ViewGroup)view).getFocusedChild();
        }
    	return view;
    }
    
    /**
     * Walks the whole page XML for the category and adds one to totalIcons per icon start tag,
     * whatever its type. A missing resource or any parse error ends in a RuntimeException.
     */
    public void countIconsForProgress(Categories category) {
        int rid = 0;

        String catString = getCatString(category);

        // This is the name of the xml page data file to reference for the page contents
        rid = res.getIdentifier("net.selrovex.home:xml/page_data_" + catString, null, null);
        
        // Did we find the page xml?
        if (rid == 0) {
            Log.e("SanDroidHome", "Page data 'page_data_" +catString+ ".xml' was not found");
            throw new RuntimeException("Page data " +"'page_data_" +catString+ ".xml' was not found");
        } else {
            // Yes - load the information into a parser so we can loop through it
            XmlResourceParser xpp = res.getXml(rid);
            try {
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {

                	// Page items are ignored here and only icons are counted
                	
                    if (xpp.getEventType() == XmlPullParser.START_TAG) {

                    	// getName is only meaningful on START_TAG events here, hence the enclosing
                    	// event-type check.
                    	if (xpp.getName().equals("icon")) {
                    		totalIcons++;
                    	}
                    }
                    xpp.next();
                }
            } catch (Throwable t) {
                Log.e("SanDroidHome", "Exception parsing page_data_" +catString+ "; reason: " + t.toString());
                t.printStackTrace();
                throw new RuntimeException("Exception parsing page_data_" +catString+ "; reason: " + t.toString());
            } finally {
                // Runs on success and on failure, so the parser is always released.
                xpp.close();
            }
        }
    }
    
    /**
     * Builds one category page and returns its root layout. It creates the container, parses the
     * page XML to add button frames in row order, then adds a hidden info TextView at the bottom.
     * Each call appends one entry to categoryScrollViews and one to categoryInfotextIds, and
     * per-button entries to the other contentStore lists.
     */
    public View buildView(Categories category, int catIndex) {
    	
        RelativeLayout rootLayout = new RelativeLayout(mContext);
        // Settings pages get a fixed 4000px width; every other page wraps its content.
        int rootWidth = category != Categories.SETTINGS ? ViewGroup.LayoutParams.WRAP_CONTENT : 4000;
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
        		rootWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rlp);

        FrameLayout containerLayout = new FrameLayout(mContext);
        // Non-settings pages put the container inside a HorizontalScrollView with both scroll bars
        // hidden, so wide rows can scroll sideways.
        if (category != Categories.SETTINGS) {

        	HorizontalScrollView scrollLayout = new HorizontalScrollView(mContext);

        	scrollLayout.setVerticalScrollBarEnabled(false);
        	scrollLayout.setHorizontalScrollBarEnabled(false);
        	FrameLayout.LayoutParams flp;
        	RelativeLayout.LayoutParams rllp;
        	rllp = new RelativeLayout.LayoutParams(
            		FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            rllp.setMargins(0, marginTopForRootLayout, 0, 0);
            scrollLayout.setLayoutParams(rllp);
            rootLayout.addView(scrollLayout);
        	// set size of the container to WRAP_CONTENT
            flp = new FrameLayout.LayoutParams(
            		FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            containerLayout.setLayoutParams(flp);
	        scrollLayout.addView(containerLayout);
	        mainActivity.contentStore.categoryScrollViews.add(scrollLayout);
        } else {
        	RelativeLayout.LayoutParams rllp;
        	rllp = new RelativeLayout.LayoutParams(
            		RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Raw 120px top margin, not converted from dp.
            rllp.setMargins(0, 120 , 0, 0);
            containerLayout.setLayoutParams(rllp);
        	rootLayout.addView(containerLayout);
	        // Settings page has no scroll view
	        mainActivity.contentStore.categoryScrollViews.add(null);
        }
        
        int rid = 0;
        int tmpId = 0;
        String catString = getCatString(category);

        // This is the name of the xml page data file to reference for the page contents
        rid = res.getIdentifier("net.selrovex.home:xml/page_data_" + catString, null, null);
        
        // Did we find the page xml?
        if (rid == 0) {
            Log.e("SanDroidHome", "Page data 'page_data_" +catString+ ".xml' was not found");
            throw new RuntimeException("Page data " +"'page_data_" +catString+ ".xml' was not found");
        } else {
            // Yes - load the information into a parser so we can loop through it
        	String iconName = "";
            XmlResourceParser xpp = res.getXml(rid);
            try {
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (xpp.getEventType() == XmlPullParser.START_TAG) {

                        //----------------------------------------------
                        // Parse data for the current page being created
                        //----------------------------------------------
                        if (xpp.getName().equals("page")) {
                        	// A page tag sets up the row state; icon tags read later rely on it.
                        	mainActivity.dLog("Loading page_data_" +catString);
                        	float initialLeftMargin;
                        	String tmpVar;
                            tmpVar = xpp.getAttributeValue(null, "max_rows");
                            if (tmpVar != null) {
                            	// A non-numeric value throws NumberFormatException here, which the
                            	// outer catch rewraps with the page name.
                            	maxRowsForThisPage = Integer.parseInt(tmpVar) - 1;
                            } else {
                                throw new RuntimeException("Error parsing page_data_" +catString+
                                    						"; reason: max_rows page attribute not found or invalid integer");
                            }

                            // Gather initial left margin from page data
                            tmpVar = xpp.getAttributeValue(null, "initial_left_margin");
                            if (tmpVar != null) {
                                initialLeftMargin = Float.parseFloat(tmpVar);
                            } else {
                                throw new RuntimeException("Error parsing page_data_" +catString+
                                    						"; reason: initial_left_margin page attribute not found or invalid float");
                            }

                            // Set initial values
                            currentRow = rowTopMargin = 0;
                            rowLeftMargins.clear();
                            rowSkipX.clear();
                            rowSkipY.clear();
                            // Creates maxRowsForThisPage + 1 entries; with max_rows="3" and
                            // initial_left_margin="30" that is three rows, each starting at
                            // dpToPx(30).
                            for (int row = 0; row <= maxRowsForThisPage; row++) {
                            	rowLeftMargins.add(dpToPx(initialLeftMargin));
                            	rowSkipX.add(0);
                            	rowSkipY.add(0);
                            }

                            // Gather icon spacing from page data
                            tmpVar = xpp.getAttributeValue(null, "icon_spacing");
                            if (tmpVar != null) {
                            	iconSpacingRaw = Integer.parseInt(tmpVar);
                            } else {
                                throw new RuntimeException("Error parsing page_data_" +catString+
                                    						"; reason: icon_spacing page attribute not found or invalid integer");
                            }

                        //----------------------------------------------
                        // Parse data for the icon item being created
                        //----------------------------------------------
                        } else if (xpp.getName().equals("icon")) {

                    		// Get resource id xml
                        	int newId = View.generateViewId();
                            iconName = xpp.getAttributeValue(null, "name");

                            String currentLabel = xpp.getAttributeValue(null, "label");

                            // Checking for hasBottomReflection value
                            boolean hasBottomReflection = false;
                            // Only the value "true", in any case, turns the reflection on; a
                            // missing attribute leaves it off.
                            if (xpp.getAttributeValue(null, "hasBottomReflection") != null) {
                            	hasBottomReflection =  (xpp.getAttributeValue(null, "hasBottomReflection")).equalsIgnoreCase("true");
                            }
                            String currentActionData = xpp.getAttributeValue(null, "action");
                            // Missing action and content become empty strings, so the lists never
                            // hold null for them.
                            currentActionData = currentActionData != null ? currentActionData : "";
                            String currentContentData = xpp.getAttributeValue(null, "content");
                            currentContentData = currentContentData != null ? currentContentData : "";

                            // Get type 
                            String type = xpp.getAttributeValue(null, "type");
                            int currentIconId = 0;
                            if (type != null) {
                                if (type.equals("customapp")) {
                                    currentIconId = res.getIdentifier("net.selrovex.home:drawable/customapp_add", null, null);
                                } else if (type.equals("settings")) {
                                    currentIconId = res.getIdentifier("net.selrovex.home:drawable/settings_" + iconName, null, null);
                                } else if (type.equals("news")) {
                                	// The news tile is sized from the news_unfocus drawable, and
                                	// its layout comes from page_item_news rather than from built
                                	// views.
                                	buttonImageWidth = res.getDrawable(R.drawable.news_unfocus).getIntrinsicWidth();
                                	buttonImageHeight = res.getDrawable(R.drawable.news_unfocus).getIntrinsicHeight();

                                	// Add the "all news" button
                                	View newsLayoutRoot;
                                	newsLayoutRoot = LayoutInflater.from(mContext).inflate(R.layout.page_item_news, null);

                                	FrameLayout.LayoutParams lp = 
                                    		new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    // Calling BUTTON_FRAME advances this row's left margin and the
                                    // top margin, so the news tile takes up space like any other
                                    // frame.
                                    setLayoutParamsForButton(BUTTON_FRAME);
                                    lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                                    newsLayoutRoot.setLayoutParams(lp);
                                    
                                    containerLayout.addView(newsLayoutRoot);

                                    // Set the up dimensions of the news to correct size
                                    lp = new FrameLayout.LayoutParams(buttonImageWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    setLayoutParamsForButton(BUTTON_IMAGE);
	                                lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);

	                                // Looked up in the container after the inflated layout is
	                                // added, so the first view with this id in the container is
	                                // used.
	                                View newsMain = containerLayout.findViewById(R.id.main_news);
	                                newsMain.setLayoutParams(lp);
	                                // Save pertinant view items to allow them to be handled/animated 
	                                mainActivity.contentStore.buttonFrameIds.add(R.id.all_news);
	                                mainActivity.contentStore.buttonImageIds.add(R.id.main_news);
	                                mainActivity.contentStore.newsMain = newsMain;
	                                mainActivity.contentStore.newsTitle = (TextView) containerLayout.findViewById(R.id.news_content);
	                                mainActivity.contentStore.newsDescription = (TextView) containerLayout.findViewById(R.id.news_description);
	                                mainActivity.contentStore.buttonMainViews.add(newsMain);
	                                mainActivity.contentStore.buttonShadowIds.add(R.id.shadow_news);
	                                mainActivity.contentStore.buttonContentIds.add(0);
	                                mainActivity.contentStore.buttonContentType.add(ContentType.NONE);
	                                mainActivity.contentStore.buttonContentData.add("");
	                                mainActivity.contentStore.buttonLabels.add("News");
	                                mainActivity.contentStore.buttonCategory.add(catIndex);
	                                mainActivity.contentStore.buttonRow.add(currentRow);
	                                // Save action type
	                                mainActivity.contentStore.buttonActionType.add(ActionType.NEWS);
	                                mainActivity.contentStore.buttonActionDataString.add("");
	                                mainActivity.contentStore.buttonDownloadOverlayId.add(0);
	                                // The news tile is always recorded as double height.
	                                mainActivity.contentStore.buttonIsDoubleHeight.add(true);
	                                // Hook up the buttons onto the view

	                                newsMain.setOnFocusChangeListener(mainActivity.mNewsFocusListener);
	                                newsMain.setOnClickListener(mainActivity.mNewsClickListener);
	                                
	                                // Reset row counters to top and continue with the next tag
	                                currentRow = 0;
	                                rowTopMargin = 0;
	                                // Advances the parser itself, because continue skips the
	                                // next() at the loop end and also skips the progress update.
	                                xpp.next();
	                                continue;
                                } else {
                                    Log.e("SanDroidHome", "Unhandled icon type '" +type+ "' for icon '" +iconName+ "' in page_data_" +catString);
                                    throw new RuntimeException("Unhandled icon type '" +type+ "' for icon '" +iconName+ "' in page_data_" +catString);
                                }
                            } else {
                                // Default icons are all named with their row
                                currentIconId = res.getIdentifier("net.selrovex.home:drawable/appicon_" + iconName + "_" + currentRow, null, null);
                                // If there is no resource defined use the highest supported resource defined for the page
                                if (currentIconId == 0 && currentRow == maxRowsForThisPage) {
                                    currentIconId = res.getIdentifier("net.selrovex.home:drawable/appicon_" + iconName + "_99", null, null);
                                }
                                if (currentIconId == 0) {                                                                                                 // if no resource has been defined for this row according the rowcount of the page
                                    currentIconId = res.getIdentifier("net.selrovex.home:drawable/appicon_" + iconName, null, null);      // try using the rowless resource id
                                }
                                if (currentIconId == 0) {
                                    Log.e("SanDroidHome", "Could not find drawable for " +iconName+ "(appicon_" +iconName+ "[_" +currentRow+ "])");
                                    throw new RuntimeException("Could not find drawable for " +iconName+ "(appicon_" +iconName+ "[_" +currentRow+ "])");
                                }
                            }
                            //Loading icon for current row from app
                            Drawable currentIcon = res.getDrawable(currentIconId);
                            buttonImageWidth = currentIcon.getIntrinsicWidth();
                            buttonImageHeight = currentIcon.getIntrinsicHeight();
                            
                            // Logic to crop image if "hasBottomReflection" is true
                            boolean doReflectionCrop = false;
                            
                            // A crop applies only to icons that are not on the last row and are
                            // under 500px tall.
                            if (hasBottomReflection && currentRow != maxRowsForThisPage && buttonImageHeight < 500) {
                            	doReflectionCrop = true;
                            	// realDp(300) is 200 on density 1.0 and 300 otherwise, so only
                            	// that width is croppable. A 200x306 drawable at density 1.0 loses
                            	// realDp(153) = 102 and becomes 204 tall.
                            	if(buttonImageWidth == realDp(300)) {
                            		
                            		// Cut off the bottom 153dp holding the reflection
                            		buttonImageHeight = (int) (buttonImageHeight - realDp(153));
                            	} else {  // Image cannot be cropped

                            		Log.e("SanDroidHome", "Unhandled height for reflectionCrop: " + buttonImageHeight + "dp " +
                  							"(" +realPx(buttonImageHeight) + "px for this resource density)");
                            		throw new RuntimeException("Unhandled height for reflectionCrop: " + buttonImageHeight + "dp " +
                  							"(" +realPx(buttonImageHeight) + "px for this resource density)");
                            	}
                            }
                            
                            // Add 5 to the spacing of 141px wide icons
                            if (realPx(buttonImageWidth) == 141) {
                            	iconSpacing = iconSpacingRaw +5;
                            } else {
                            	iconSpacing = iconSpacingRaw; 
                            }
                            
                            // Create a button frame for item
                            FrameLayout newButtonFrame = new FrameLayout(mContext);
                            // Set the id of the frame
                            newButtonFrame.setId(newId);
                            mainActivity.contentStore.buttonFrameIds.add(newId);

                            // Set layout params for the frame
                            FrameLayout.LayoutParams lp = 
                            		new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            // For a frame, the margins place it at this row's running left margin
                            // and the current top, and both running values advance.
                            setLayoutParamsForButton(BUTTON_FRAME);
                            lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                            newButtonFrame.setLayoutParams(lp);

                            // Create an image button and add it to the frame
                            ImageButton newButtonImage = new ImageButton(mContext);
                            // A settings button takes its id from a resource named
                            // settings_<name>_button so other code can find it by a fixed id;
                            // other buttons get a generated id.
                            if ((type != null && type.equals("settings"))) {
                            	// Get resource id for settings icons
                            	newId = res.getIdentifier("net.selrovex.home:id/settings_" + iconName + "_button", null, null);
                            } else {
                            	// Get resource id
                            	newId = View.generateViewId();
                            }
                            newButtonImage.setId(newId);
                            mainActivity.contentStore.buttonImageIds.add(newId);
                            // Crop image if needed
                            if (doReflectionCrop) {
                            	// Decodes the full bitmap and keeps a top-left region of the
                            	// cropped height, which drops the bottom rows.
                            	Bitmap mBitmap = BitmapFactory.decodeResource(res, currentIconId);
                            	mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, buttonImageWidth, buttonImageHeight);
                            	currentIcon = new BitmapDrawable(mBitmap);
                            }
                            newButtonImage.setBackground(currentIcon);

                            // Set the up dimensions of the button to correct size
                            lp = new FrameLayout.LayoutParams(buttonImageWidth, buttonImageHeight);

                            // Inside the frame, the image is offset by fixed 162dp and 98dp
                            // margins.
                            setLayoutParamsForButton(BUTTON_IMAGE);
                            lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                            newButtonImage.setLayoutParams(lp);
                            newButtonImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            newButtonImage.setFocusable(true);
                            newButtonImage.setFocusableInTouchMode(true);
                            newButtonFrame.addView(newButtonImage);
                            mainActivity.contentStore.buttonMainViews.add(newButtonImage);

                            // Create an shadow image and add it to the frame
                            ImageView newButtonShadow = new ImageView(mContext);
                            newId = View.generateViewId();
                            // Get resource id
                            newButtonShadow.setId(newId);
                            mainActivity.contentStore.buttonShadowIds.add(newId);

                            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                            // The shadow gets a nonzero top margin only for a top-row icon whose
                            // realPx height is 300 to 599.
                            setLayoutParamsForButton(BUTTON_SHADOW);
                            lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                            newButtonShadow.setLayoutParams(lp);

                            // Shadow lookup follows the icon pattern using realPx sizes. A 300x411
                            // icon on row 0 tries shadow_300x411_0, then shadow_300x411_99 (last
                            // row only), then shadow_300x411.
                            int currentShadowDrawableId = res.getIdentifier("net.selrovex.home:drawable/shadow_" + realPx(buttonImageWidth) + "x" + realPx(buttonImageHeight) + "_" + currentRow, null, null);
                            // If there is no resource defined use the highest supported resource defined for the page
                            if (currentShadowDrawableId == 0 && currentRow == maxRowsForThisPage) {
                            	currentShadowDrawableId = res.getIdentifier("net.selrovex.home:drawable/shadow_" + realPx(buttonImageWidth) + "x" + realPx(buttonImageHeight) + "_99", null, null);
                            }
                            if (currentShadowDrawableId == 0) {                                                  // if no resource has been defined for this row according the rowcount of the page
                            	currentShadowDrawableId = res.getIdentifier("net.selrovex.home:drawable/shadow_" + realPx(buttonImageWidth) + "x" + realPx(buttonImageHeight), null, null);      // try using the rowless resource id
                            }
                            if (currentShadowDrawableId == 0) {
                                Log.e("SanDroidHome", "Could not find drawable shadow_" + realPx(buttonImageWidth) + "x" + realPx(buttonImageHeight) + "[_" +currentRow+ "] for icon " +iconName);
                                throw new RuntimeException("Could not find drawable shadow_" + realPx(buttonImageWidth) + "x" + realPx(buttonImageHeight) + "[_" +currentRow+ "] for icon " +iconName);
                            }
                            newButtonShadow.setBackgroundResource(currentShadowDrawableId);

                            newButtonShadow.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Hidden at first; it is only shown if code elsewhere changes its
                            // visibility.
                            newButtonShadow.setVisibility(View.INVISIBLE);
                            newButtonFrame.addView(newButtonShadow);

                            // Add any special types to the button if needed 
                            if (type != null) {                      // if the button is a special type
                        		// Special types never get a download overlay, so 0 is recorded for
                        		// them first.
                        		mainActivity.contentStore.buttonDownloadOverlayId.add(0);

                                if (type.equals("customapp")) {
                                    mainActivity.contentStore.customApps.add(newButtonFrame);
                                    mainActivity.contentStore.customAppsButtonIds.add(newButtonImage.getId());
                                    // Save customapp button index into arraylist to allow tracking of the correct buttons for each page
                                    mainActivity.contentStore.customAppButtonIndex.add(mainActivity.contentStore.buttonContentIds.size());
                                    mainActivity.contentStore.buttonContentIds.add(0);
                                    // Add the type of content to the arraylist
                                    mainActivity.contentStore.buttonContentType.add(ContentType.TEXT);
                                    mainActivity.contentStore.buttonContentData.add("");
                                    mainActivity.contentStore.buttonLabels.add("");
                                    mainActivity.contentStore.buttonActionType.add(ActionType.CUSTOMAPP);
                                    mainActivity.contentStore.buttonActionDataString.add(currentActionData);

                                    // Custom app slots start hidden.
                                    newButtonFrame.setVisibility(View.INVISIBLE);
                                } else if (type.equals("settings")) {
                                    // Add buttontext to button
                                    TextView settingsText = new TextView(mContext);
                                    settingsText.setTextSize(22);
                                    settingsText.setTextColor(Color.WHITE);
                                    settingsText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    settingsText.setGravity(Gravity.CENTER);
                                    settingsText.setSingleLine(true);
                                    settingsText.setMarqueeRepeatLimit(-1);
                                    settingsText.setText(res.getIdentifier("net.selrovex.home:string/settings_" + iconName, null, null));      
                                    lp = new FrameLayout.LayoutParams(buttonImageWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    setLayoutParamsForButton(BUTTON_IMAGE);
                                    // Adds 5% of the image height to the top margin; a 300px
                                    // button gives 15px.
                                    lp.setMargins(marginLeft, marginTop + buttonImageHeight / 20, marginRight, marginBottom);   // 5% extra top margin
                                    settingsText.setLayoutParams(lp);
                                    //Add settingstext view to frame 
                                    newButtonFrame.addView(settingsText);
                                    // Add content type to the arraylist
                                    mainActivity.contentStore.buttonContentIds.add(0);
                                    mainActivity.contentStore.buttonContentType.add(ContentType.TEXT);
                                    mainActivity.contentStore.buttonContentData.add("");
                                    mainActivity.contentStore.buttonLabels.add("");
                                    mainActivity.contentStore.buttonActionType.add(ActionType.SETTINGS);
                                    mainActivity.contentStore.buttonActionDataString.add(iconName);
                                } else {
                                    Log.e("SanDroidHome", "Button '" +iconName+ "' has a custom type of '" +type+
                                    						"', but the content is not recognized");
                                    throw new RuntimeException("Button '" +iconName+ "' has a custom type of '" +type+
                                								"', but the content is not recognized");
                                }
                            } else {        // button is not a special type of button (AKA; any other app icon)
                                // Add content type to the arraylist
                                mainActivity.contentStore.buttonContentIds.add(0);
                                // The app drawer item gets no download overlay and no action data.
                                if (iconName.equals("appdrawer")) {        // if appdrawer item, don't make download overlay
                                    mainActivity.contentStore.buttonActionType.add(ActionType.APPDRAWER);
                                    mainActivity.contentStore.buttonActionDataString.add("");
                                    mainActivity.contentStore.buttonContentType.add(ContentType.NONE);
                            		mainActivity.contentStore.buttonContentData.add("");
                            		mainActivity.contentStore.buttonLabels.add(currentLabel);
                            		mainActivity.contentStore.buttonDownloadOverlayId.add(0);
                                } else {        // default icon
                                    mainActivity.contentStore.buttonActionType.add(ActionType.LAUNCHPACKAGE);
                                    mainActivity.contentStore.buttonActionDataString.add(currentActionData);
                                    mainActivity.contentStore.buttonContentType.add(ContentType.TEXT);
                            		mainActivity.contentStore.buttonContentData.add(currentContentData);
                            		mainActivity.contentStore.buttonLabels.add(currentLabel);

                                    // Create a download overlay and add it to the frame
                                    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    setLayoutParamsForButton(BUTTON_IMAGE);
                                    // Must come after setLayoutParamsForButton(BUTTON_IMAGE),
                                    // because it adds to that call's 98dp top margin.
                                    marginTop = getDownloadOverlayTopMargin();
                                    lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                                    //Get id for the overlay
                                    newId = View.generateViewId();
                                    // Save the id into the content arraylist
                                    mainActivity.contentStore.buttonDownloadOverlayId.add(newId);
                                    // Create a new overlay image
                                    ImageView dlOverlay = new ImageView(mContext);
                                    dlOverlay.setId(newId);
                                    // Set the image for the overlay
                                    dlOverlay.setImageResource(R.drawable.download_overlay);
                                    // Add the layout params to the overlay
                                    dlOverlay.setLayoutParams(lp);
                                    // Add the overlay image to the frame
                                    newButtonFrame.addView(dlOverlay);

                                    // Hide the overlay if the app is installed
                                    if (mainActivity.packageExists(currentActionData)) {
                                		dlOverlay.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                            // Every icon except news records its row and category here, keeping
                            // these lists in step with the ones filled above.
                            mainActivity.contentStore.buttonRow.add(currentRow);
                            mainActivity.contentStore.buttonCategory.add(catIndex);
                            newButtonImage.setOnFocusChangeListener(mainActivity.buttonFocusChangeListener);
                            newButtonImage.setOnLongClickListener(mainActivity.buttonLongClickListener);
                            newButtonImage.setOnClickListener(mainActivity.buttonClickListener);
                            // Add frame to page layout
                            containerLayout.addView(newButtonFrame);

                            // Moves to the next row, or starts a new column at row 0 with its top
                            // margin reset.
                            if (currentRow < maxRowsForThisPage) {
                            	currentRow++;
                            } else {
                            	currentRow = 0;
                            	rowTopMargin = 0;
                            }

                            // rowSkipX of the new row holds the width of the icon last placed
                            // there, minus this icon's width and spacing. For example, 300 − 141 −
                            // 10 = 149 is positive, so the earlier icon still covers that row.
                            rowSkipX.set(currentRow, rowSkipX.get(currentRow) - buttonImageWidth - (int)(realDp(iconSpacing)));

                            // A covered row is skipped once: the top jumps to the offset recorded
                            // for that row and the next row is used, or the column wraps to row 0.
                            if (rowSkipX.get(currentRow) > 0) {
                                // still an icon left at this skip point, skip it on the current row
                                if (currentRow < maxRowsForThisPage) {
                                	rowTopMargin = rowSkipY.get(currentRow);
                                	currentRow++;
                                } else {
                                	currentRow = 0;
                                	rowTopMargin = 0;
                                }
                            } else {
                                // no icon left at this skip point
                            	rowSkipX.set(currentRow, 0);
                            	rowSkipY.set(currentRow, 0);
                            }
                            
                            // Icons over 500px tall fill the column, so the next icon starts a new
                            // column at row 0 with row 0's skip height cleared.
                            if (buttonImageHeight > 500) {
                            	mainActivity.contentStore.buttonIsDoubleHeight.add(true);
                            	// Reset row counters to top
                            	currentRow = rowTopMargin = 0;
                            	// Clear the skip y point of the top row if the button is double height
                            	rowSkipY.set(currentRow, 0);
                            } else {
                            	mainActivity.contentStore.buttonIsDoubleHeight.add(false);
                            }

                            // Update loading progress
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                	mainActivity.splashProgressBar.setProgress(mainActivity.splashProgressBar.getProgress() + 1);
                                }
                            });
                        }
                    }
                    xpp.next();
                }

            } catch (Throwable t) {
            	// iconName holds the last icon read, so the message names the icon that failed, or
            	// [Unknown] if none had been read.
            	if (iconName.equals("")) {
            		iconName = "[Unknown]";
            	}
                Log.e("SanDroidHome", "Exception parsing page_data_" +catString+ " for icon " +iconName+ "; reason: " + t.toString());
                t.printStackTrace();
                throw new RuntimeException("Exception parsing page_data_" +catString+ " for icon " +iconName+ "; reason: " + t.toString());
            } finally {
                xpp.close();
            }
        }
        
        // Info only category fields
        TextView pageInfo = new TextView(mContext);
        tmpId = View.generateViewId();
        pageInfo.setId(tmpId);
        pageInfo.setTextSize(22);
        pageInfo.setTextColor(Color.parseColor("#FFFFFF"));
        pageInfo.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        pageInfo.setSingleLine(true);
        pageInfo.setMarqueeRepeatLimit(-1);
        pageInfo.setText("SOME TEXT");
        pageInfo.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // Add 'shadow' layer
        pageInfo.setShadowLayer(4, 2, 2, Color.BLACK);
        
        pageInfo.setPadding(0, 0, 0, 10);
        
        pageInfo.setTypeface(null, Typeface.BOLD_ITALIC);
        
        RelativeLayout.LayoutParams rllp;
        rllp = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        pageInfo.setVisibility(View.INVISIBLE);
        rootLayout.addView(pageInfo, rllp);
        mainActivity.contentStore.categoryInfotextIds.add(tmpId);
        
        return rootLayout;
    }

    /**
     * Adds a height-dependent offset to the current marginTop, stores the result in the field and
     * returns it. Heights are scaled by realPx: under 300 throws, 411 uses 411, other heights
     * under 600 use 300, and 600 or more use 609. At density 1.0 a 274px icon scales to 411, so
     * marginTop grows by 411 − 60.
     */
    private int getDownloadOverlayTopMargin() {
        
        /*
         *  This method must be called AFTER the marginTop has been set for the current element
         *  NOTE - this method won't work for button height <300px
         */
        
        int buttonImageHeightPx = realPx(buttonImageHeight);
        if(buttonImageHeightPx < 300) {
        	Log.e("SanDroidHome", "getDownloadOverlayTopMargin failed, height of" +buttonImageHeightPx + "px is unhandled");
        	throw new RuntimeException("getDownloadOverlayTopMargin failed, height of" +buttonImageHeightPx + "px is unhandled");
        } else if(buttonImageHeightPx < 600) {
            if (buttonImageHeightPx == 411) {
                marginTop = marginTop + 411 - dlOverlaySize;
            } else {
                // Default Double Height button
                marginTop = marginTop + 300 - dlOverlaySize;
            }
        } else {
            // Must be a full height button
            marginTop = marginTop + 609 - dlOverlaySize;
        }
		
        return marginTop;
    }
    
    /**
     * Maps the category to the lowercase suffix of its page_data resource; any other constant
     * throws. A null category fails in the switch itself with NullPointerException.
     */
    private String getCatString(Categories category) {

        String catString = "";

        switch (category) {
        case HOME:
            catString = "home";
            break;
        case APPS:
            catString = "apps";
            break;
        case FEATURED:
            catString = "featured";
            break;
        case MOVIES:
            catString = "movies";
            break;
        case GAMES:
            catString = "games";
            break;
        case MUSIC:
        	catString = "music";
        	break;
        case SETTINGS:
        	catString = "settings";
        	break;
        default:
            Log.e("SanDroidHome", "Requested dynamic category not recognized! (" + category.toString() + ")");
            throw new RuntimeException("Requested dynamic category not recognized! (" + category.toString() + ")");
        }
        
        return catString;

    }

    /**
     * Sets the four scratch margins for one button part. All four start at zero, so any margin a
     * case does not set stays zero. Only BUTTON_FRAME also updates the running row state.
     */
    private void setLayoutParamsForButton(int buttonPart) {
    	marginLeft = 0;
    	marginTop = 0;
    	marginRight = 0;
    	marginBottom = 0;
        switch (buttonPart) {
        	case BUTTON_FRAME:
                // Takes this row's left margin, then advances it by the width plus spacing for the
                // next icon in the row.
                marginLeft = rowLeftMargins.get(currentRow);
            	// Update margins
                rowLeftMargins.set(currentRow, marginLeft + buttonImageWidth + (int)(realDp(iconSpacing)));
            	// Takes the current top, then advances the running top by the height plus spacing.
            	marginTop = rowTopMargin;
            	// Update margins
            	rowTopMargin = rowTopMargin + buttonImageHeight + (int)(realDp(iconSpacing));

            	// Handle double size buttons
            	if (currentRow == 0 && (realPx(buttonImageHeight) >= 300)) {
            		if (realPx(buttonImageHeight) < 600) {
                    	marginTop = marginTop - buttonImageHeight + (int)realDp(300);
                    	rowTopMargin = rowTopMargin - buttonImageHeight + (int)realDp(300);
            		} else if (currentRow == 0) {
                		// Full height button on the top row:
                		// set all row's left margins beyond this one to be the correct offsets
                		for (int row = 1; row < maxRowsForThisPage + 1; row++ ) {
                			rowLeftMargins.set(row, marginLeft + buttonImageWidth + (int)(realDp(iconSpacing)));
                		}
                	}
            	}
            	
            	// Add the chosen width of the button to the skip variable so when we reset back to the top of the stack we can
            	// readjust the x margin accordingly
            	rowSkipX.set(currentRow, buttonImageWidth);
            	// Add the top margin into a skip variable so we know if any icons have skipped this height
            	rowSkipY.set(currentRow, rowTopMargin);
            	break;
        	// Fixed offsets applied to every image, text and overlay placed inside a frame.
        	case BUTTON_IMAGE:
        		marginLeft = dpToPx(162);
        		marginTop = dpToPx(98);
            	break;
        	case BUTTON_SHADOW:
        		// Handle double size buttons
            	if (currentRow == 0 && (realPx(buttonImageHeight) >= 300)) {
            		if (realPx(buttonImageHeight) < 600) {
            			// At density 2.0 a 411px top-row icon gets a 111px shadow top margin.
            			marginTop = buttonImageHeight - (int)realDp(300);
            		}
            	}
            	break;
        	case BUTTON_CONTENT_TEXTVIEW:
        		// Uses a lower 280dp top margin for tall icons and 98dp otherwise.
        		marginLeft = dpToPx(162);
        		// Handle double size buttons
            	if (realPx(buttonImageHeight) >= 300) {
            		marginTop = dpToPx(280);
            	} else {
            		marginTop = dpToPx(98);
            	}
            	
            	break;
        }
    }

    /**
     * Returns new params on each call, so callers can change them without affecting other views.
     */
    private LinearLayout.LayoutParams getLayoutParams(int viewType) {
    	
    	LinearLayout.LayoutParams returnValue = null;
    	
    	switch (viewType) {
    		case CATEGORY_TEXT :
    			returnValue = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                returnValue.setMargins(dpToPx(30), 0, 0, 0);
                break;
    		default :
    			returnValue = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    			break;
    	}
    	return returnValue;
    }

    // Resources are treated as 1.5x density when the display reports density 1.0
    public int realPx(int originalDp) {
    	float myDensity = 1.0f;
    	if (displayMetrics.density == 1.0f) {
    		myDensity = 1.5f;
    	}
    	return (int) (originalDp * myDensity);
    }
    
    /**
     * Inverse of realPx without truncation: 300 becomes 200.0 at density 1.0 and stays 300.0
     * otherwise.
     */
    public float realDp(int originalPx) {
    	float myDensity = 1.0f;
    	if (displayMetrics.density == 1.0f) {
    		myDensity = 1.5f;
    	}
    	return originalPx / myDensity;
    }
    
    /**
     * Multiplies by the real display density and truncates: 40dp at density 1.5 gives 60.
     */
    public int dpToPx(float dp) {
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Divides by the real display density, unlike realDp, which only special-cases density 1.0.
     */
    public float pxToDp(float px) {
    	return px / displayMetrics.density;
    }

}
