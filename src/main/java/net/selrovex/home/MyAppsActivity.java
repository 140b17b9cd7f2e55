/*
 * Shows the installed apps as pages of a ViewFlipper, each page a GridView of up to 18 apps, with
 * a PageIndicatorFragment marking the current page. A fling or a DPAD left/right press flips the
 * page and then syncs the indicator to the flipper's displayed child. When the package receiver
 * reports a change, the app list is reloaded and both the pages and the indicator are rebuilt.
 * Both page building and the indicator read their page count from mApps, so mApps must be loaded
 * before either is set up. The three receivers are registered in onCreate and unregistered in
 * onDestroy.
 */
package net.selrovex.home;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MyAppsActivity extends Activity implements View.OnTouchListener {

    /**
     * Full app list; each flipper page shows a subList view of it, and handleAppChange replaces it
     * before rebuilding the pages.
     */
    private ArrayList<App> mApps;
    private ConnectivityFragment mConnectivityFragment;
    private ConnectivityReceiver mConnectivityReceiver;
    private ViewFlipper mFlipper;
    private GestureDetector mGestureDetector;
    private Animation mInFromLeftAnimation;
    private Animation mInFromRightAnimation;
    private Animation mOutToLeftAnimation;
    private Animation mOutToRightAnimation;
    private PackageReceiver mPackageReceiver;
    private PageIndicatorFragment mPageIndicatorFragment;
    private UsbReceiver mUsbReceiver;
    /**
     * Created in onCreate on the main thread, so handleMessage runs on the UI thread even when the
     * Timer thread sends the message.
     */
    Handler default_focus_Handler = null;

    /**
     * Builds one GridView per page, each taking an 18-app slice of mApps; with 40 apps the slices
     * are [0,18), [18,36) and [36,40).
     */
    private void addFlipperPages() {
        final int pageCount = getAppPageCount();
        for (int i = 0; i < pageCount; i++) {
            final GridView appPage = (GridView) LayoutInflater.from(this).inflate(R.layout.page_grid, null, false);

            int start = i * 18;
            int end = start + 18;

            // Clamps the end so the last page holds only the leftover apps instead of indexing
            // past the list.
            if (end > mApps.size()) {
                end = mApps.size();
            }

            final MyAppsAdapter adapter = new MyAppsAdapter(this, mApps.subList(start, end), 0, R.layout.list_item_app, R.id.icon_layout, R.id.icon, R.id.text);

            appPage.setAdapter(adapter);
            appPage.setOnItemClickListener(mAppClickListener);
            appPage.setSelection(0);
            // The default selector is drawn transparent, so any visible highlight comes from the
            // adapter, which mAppSelectedListener tells about the selected position.
            appPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
            appPage.setOnItemSelectedListener(mAppSelectedListener);
            appPage.setOnFocusChangeListener(mAppPageFocusChangeListener);
            // Touches on a page go to onTouch and the gesture detector, so a fling works over the
            // grid as well as over the flipper.
            appPage.setOnTouchListener(this);
            appPage.setLongClickable(true);
            appPage.setVerticalScrollBarEnabled(false);

            mFlipper.addView(appPage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Looks up the launch intent for the clicked app's package and hands it to
     * LauncherUtils.startApplication.
     */
    private AdapterView.OnItemClickListener mAppClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            App app = (App) parent.getItemAtPosition(position);
            Intent mainIntent = getPackageManager().getLaunchIntentForPackage(app.getPackageName());


            Log.v("SanDroidHome", "Launching main intent for package " + app.getPackageName());

            LauncherUtils.startApplication(MyAppsActivity.this, mainIntent);
        }
    };

    /**
     * Ceiling division by the page size: 36 apps give 2 pages, 37 give 3, and 0 give 0.
     */
    private int getAppPageCount() {
        return mApps.size() / 18 +
                (mApps.size() % 18 != 0 ? 1 : 0);
    }

    /**
     * Runs in this order because refreshFlipper and refreshPageIndicator both derive the page
     * count from the reloaded mApps.
     */
    private void handleAppChange() {
        mApps = loadApps();
        refreshFlipper();
        refreshPageIndicator();
        mFlipper.requestFocus();
    }

    /**
     * Being long-clickable makes the flipper claim the touch stream, so the later move and up
     * events of a fling still reach onTouch.
     */
    private void initFlipper() {
        mFlipper = (ViewFlipper) findViewById(R.id.flipper);
        mFlipper.setOnTouchListener(this);
        mFlipper.setLongClickable(true);

        addFlipperPages();

        mFlipper.setDisplayedChild(0);
    }

    /**
     * Flips only when there is more than one page; a leftward swipe (e1.x 500, e2.x 200, at speed
     * above 2) shows the next page, and ViewFlipper wraps from the last page back to the first. It
     * always returns true.
     */
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (getAppPageCount() > 1) {
                mFlipper.requestFocus();
                if (e1.getX() - e2.getX() > 1 && Math.abs(velocityX) > 2) {
                    mFlipper.setInAnimation(mInFromRightAnimation);
                    mFlipper.setOutAnimation(mOutToLeftAnimation);
                    mFlipper.showNext();
                } else if (e2.getX() - e1.getX() > 1 && Math.abs(velocityX) > 2) {
                    mFlipper.setInAnimation(mInFromLeftAnimation);
                    mFlipper.setOutAnimation(mOutToRightAnimation);
                    mFlipper.showPrevious();
                }

                // Syncs the indicator even when neither direction matched.
                mPageIndicatorFragment.setSelection(mFlipper.getDisplayedChild());
            }

            return true;
        }
    };

    /**
     * The container is made unfocusable so that DPAD focus does not land on it; the fragment
     * starts with the page count taken at this point.
     */
    private void initPageIndicator() {
        findViewById(R.id.page_indicator_container).setFocusable(false);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.page_indicator_container,
                mPageIndicatorFragment = PageIndicatorFragment.newInstance(getAppPageCount()));
        ft.commit();
    }

    /**
     * Wraps each ResolveInfo from LauncherUtils in an App, keeping the returned order.
     */
    private ArrayList<App> loadApps() {
        ArrayList<App> apps = new ArrayList<App>();

        ArrayList<ResolveInfo> infos = LauncherUtils.loadApps(this);
        for (ResolveInfo info : infos) {
            App app = new App(info, true);
            apps.add(app);
        }
        return apps;
    }

    /**
     * Discards every page before adding the new ones, so pages are never duplicated.
     */
    private void refreshFlipper() {
        mFlipper.removeAllViews();
        addFlipperPages();
    }

    private void refreshPageIndicator() {
        mPageIndicatorFragment.refresh(getAppPageCount());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * mApps and the animations must exist before initFlipper and any page flip, and
     * mConnectivityFragment is looked up before the receivers whose callbacks use it are
     * registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_apps);
        mApps = loadApps();

        mGestureDetector = new GestureDetector(this, mGestureListener);

        mInFromRightAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        mOutToLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        mInFromLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        mOutToRightAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);

        mConnectivityFragment = (ConnectivityFragment) getFragmentManager().findFragmentById(R.id.fragment_connectivity);



        // Each receiver callback either forwards to handleAppChange or to the connectivity
        // fragment.
        mPackageReceiver = new PackageReceiver(this) {
            @Override
            public void onAppChange() {
                handleAppChange();
            }
        };
        mPackageReceiver.register();

        mConnectivityReceiver = new ConnectivityReceiver(this) {
            @Override
            public void onNetworkConnectivityChange(boolean connected) {
                mConnectivityFragment.handleNetworkChange();
            }
        };
        mConnectivityReceiver.register();

        mUsbReceiver = new UsbReceiver(this) {
            @Override
            public void onUsbConnectivityChange(boolean connected) {
                mConnectivityFragment.handleUsbChange(connected);
            }
        };
        mUsbReceiver.register();

        initFlipper();
        initPageIndicator();
        // Give the flipper focus shortly after start-up
       default_focus_Handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mFlipper.requestFocus();
            }
        };
        // Fires once, 200 ms after start-up, on the Timer's own thread; it only sends a message,
        // so the focus request itself runs on the UI thread.
        Timer default_focus_Timer=new Timer();
        default_focus_Timer.schedule(new TimerTask(){
            @Override
            public void run() {
                default_focus_Handler.sendMessage(default_focus_Handler.obtainMessage());
            }
        }, 200);
    }

    /**
     * Releases the app list and unregisters the three receivers registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mApps != null) {
            mApps.clear();
            mApps = null;
        }

        mPackageReceiver.unregister();
        mConnectivityReceiver.unregister();
        mUsbReceiver.unregister();
    }

    /**
     * DPAD left and right flip pages with matching animations when there is more than one page,
     * and always count as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (getAppPageCount() > 1) {
                    mFlipper.setInAnimation(mInFromRightAnimation);
                    mFlipper.setOutAnimation(mOutToLeftAnimation);
                    mFlipper.showNext();
                    mPageIndicatorFragment.setSelection(mFlipper.getDisplayedChild());
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (getAppPageCount() > 1) {
                    mFlipper.setInAnimation(mInFromLeftAnimation);
                    mFlipper.setOutAnimation(mOutToRightAnimation);
                    mFlipper.showPrevious();
                    mPageIndicatorFragment.setSelection(mFlipper.getDisplayedChild());
                }
                break;

            // Up and down are reported handled without action, so they never reach the default key
            // handling.
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

    /**
     * Passes the selected position to the adapter's notifyDataSetChanged(int) overload on each
     * selection change.
     */
    private AdapterView.OnItemSelectedListener mAppSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((MyAppsAdapter) parent.getAdapter()).notifyDataSetChanged(position);
        }

        public void onNothingSelected(AdapterView<?> parent) {	}
    };

    /**
     * Each time a page gains focus (for example after a flip), its selection is reset to the first
     * app.
     */
    private View.OnFocusChangeListener mAppPageFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            GridView grid = (GridView) v;
            if (hasFocus && grid.getSelectedItemPosition() != 0) {
                grid.setSelection(0);
            }
        }
    };

    /**
     * Every touch on the flipper or a page goes to the gesture detector, whose result decides
     * whether the event is consumed.
     */
    @Override
    // 触屏左右滑动事件
    public boolean onTouch(View view, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }
}
