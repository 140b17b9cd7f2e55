/*
 * Wraps a resolved launcher entry together with a selection flag the user can toggle in the
 * custom-apps picker. The label is loaded once and cached. The icon is held through a weak
 * reference and is loaded again from the ResolveInfo when it has been collected.
 */
package net.selrovex.home;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

public class CustomApp implements IApplication {
    private WeakReference<Drawable> mIcon;
    private CharSequence mLabel;
    private ResolveInfo mResolveInfo;

    private boolean mSelected;

    public CustomApp(ResolveInfo resolveInfo, boolean selected) {
        mResolveInfo = resolveInfo;
        mSelected = selected;
    }

    public String getPackageName() {
        return mResolveInfo.activityInfo.packageName;
    }

    /**
     * Runnable here only means a ResolveInfo was supplied. getPackageName and both loaders need it
     * to be non-null.
     */
    @Override
    public boolean isRunnable() {
        return mResolveInfo != null;
    }

    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public Drawable loadIcon(PackageManager pm) {
        if (mIcon == null || mIcon.get() == null) {
            mIcon = new WeakReference<Drawable>(mResolveInfo.loadIcon(pm));
        }
        return mIcon.get();
    }

    @Override
    public CharSequence loadLabel(PackageManager pm) {
        if (mLabel == null) {
            mLabel = mResolveInfo.loadLabel(pm);
        }
        return mLabel;
    }

    public void toggleSelected() {
        mSelected = !mSelected;
    }
}
