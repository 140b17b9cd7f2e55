/*
 * Lets the user pick apps for custom shortcuts, up to a limit, from a grid of every launchable
 * app. The limit comes from the maxIcons intent extra, and the selections start from those saved
 * in preferences. Each tap recounts the selected apps before toggling one. A package receiver
 * reloads the list when apps change, and onPause saves the chosen package names and broadcasts a
 * change action so other components can refresh.
 */
package net.selrovex.home;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class CustomAppsActivity extends Activity {

    private List<CustomApp> mApps;
    private CustomAppAdapter mAdapter;
    private GridView mAppGrid = null;
    private PreferencesUtils mPreferencesUtils;
    private int maxIcons;
    private int shortcut_count = 0;

    /**
     * Refills the same list object instead of replacing it, then notifies the adapter. The null
     * check skips events that arrive after onDestroy has set mApps to null.
     */
    private PackageReceiver mPackageReceiver = new PackageReceiver(this) {
        @Override
        public void onAppChange() {
            if (mApps != null) {
                mApps.clear();
                mApps.addAll(loadApps());
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Marks each launchable app as selected if its package name is among the saved selections, so
     * the selection state always comes from preferences.
     */
    private List<CustomApp> loadApps() {
        Log.e("SanDroidHome", "Loading apps...");
        
        final List<ResolveInfo> infos = LauncherUtils.loadApps(this);
        final List<String> selections = mPreferencesUtils.loadSelections();
        final List<CustomApp> apps = new ArrayList<CustomApp>();

        for (ResolveInfo info : infos) {
            CustomApp app = new CustomApp(info, selections.contains(info.activityInfo.packageName));
            apps.add(app);
        }

        return apps;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, and with a limit of 0 the click handler only allows
        // deselecting.
        maxIcons = getIntent().getIntExtra("maxIcons", 0);
        setContentView(R.layout.activity_custom_apps);

        mPreferencesUtils = new PreferencesUtils(this);

        mApps = loadApps();
        mAdapter = new CustomAppAdapter(this, mApps);

        mAppGrid = (GridView)findViewById(R.id.grid_add_apps);

        mAppGrid.setAdapter(mAdapter);
        mAppGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));

        mAppGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Counts the current selections again on every tap. Example with maxIcons 4: with
                // three selected, any tap toggles, so a fourth app can be added. With four
                // selected, tapping a selected app turns it off, and tapping any other app shows
                // the limit toast.
                shortcut_count = 0;
                for (int i = 0; i < mApps.size(); i++) {
                    if (mApps.get(i).isSelected()) {
                        shortcut_count++;
                    }
                }
                if (shortcut_count < maxIcons) {
                    final CustomApp app = mApps.get(position);
                    app.toggleSelected();
                    mAdapter.notifyDataSetChanged();
                }
                else {
                    // at or above the limit only deselecting is allowed
                    if (shortcut_count >= maxIcons && 
                            mApps.get(position).isSelected()) {
                        final CustomApp app = mApps.get(position);
                        app.toggleSelected();
                        mAdapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(CustomAppsActivity.this, 
                                getString(R.string.shortcut_max), Toast.LENGTH_SHORT).show();                                
                    }                  
                }
            }
        });

        // Registered here and unregistered in onDestroy, so app-change updates arrive for the
        // whole life of the activity.
        mPackageReceiver.register();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (mApps != null) {
            mApps.clear();
            mApps = null;
        }
        
        mPackageReceiver.unregister();
    }

    /**
     * Saves on every pause, so leaving by back or by switching away both keep the picks. The
     * broadcast action lets listeners refresh, and the result is always RESULT_OK.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveSelections();
        Intent updateIntent = new Intent("net.selrovex.home.action.CUSTOM_APPS_CHANGE");
        sendBroadcast(updateIntent);
        setResult(RESULT_OK);
    }

    /**
     * Collects the package names of the selected apps in list order and passes them to
     * PreferencesUtils; it always returns true.
     */
    public boolean saveSelections() {
        ArrayList<String> pkgs = new ArrayList<String>();

        for (CustomApp app : mApps) {
            if (app.isSelected()) {
                pkgs.add(app.getPackageName());
            }
        }

        Log.d("SanDroidHome", "Saving selected apps: " + pkgs);
        mPreferencesUtils.saveSelections(pkgs);
        return true;
    }

}
