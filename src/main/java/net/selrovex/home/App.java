/*
 * Wraps one resolved launcher entry, with a runnable flag fixed at construction. Label and icon
 * are loaded lazily through the given PackageManager. The label is cached for the object's
 * lifetime, while the icon is cached only weakly and is reloaded after it has been collected.
 */
package net.selrovex.home;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

public class App implements IApplication {
    private WeakReference<Drawable> mIcon;
    private CharSequence mLabel;
    private ResolveInfo mResolveInfo;

    private boolean mRunnable;

    public App(ResolveInfo resolveInfo, boolean runnable) {
        mResolveInfo = resolveInfo;

        mRunnable = runnable;
    }

    /**
     * Reads the package name from the resolved activity's info, so the ResolveInfo given to the
     * constructor must not be null.
     */
    public String getPackageName() {
        return mResolveInfo.activityInfo.packageName;
    }

    @Override
    public boolean isRunnable() {
        return mRunnable;
    }

    @Override
    public Drawable loadIcon(PackageManager pm) {
        // The icon is held weakly, so it may be collected and reloaded; a fresh load is returned
        // through a strong reference.
        Drawable icon = mIcon == null ? null : mIcon.get();
        if (icon == null) {
            icon = mResolveInfo.loadIcon(pm);
            mIcon = new WeakReference<Drawable>(icon);
        }
        return icon;
    }

    @Override
    public CharSequence loadLabel(PackageManager pm) {
        if (mLabel == null) {
            mLabel = mResolveInfo.loadLabel(pm);
        }
        return mLabel;
    }
}
