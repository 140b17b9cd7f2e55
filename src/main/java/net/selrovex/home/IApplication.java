package net.selrovex.home;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Represents a launchable application with a label and an icon.
 */
public interface IApplication {
    /**
     * The application name.
     */
    public CharSequence loadLabel(PackageManager pm);

    /**
     * The application icon.
     */
    public Drawable loadIcon(PackageManager pm);

    /**
     * Whether the application can be started.
     */
    public boolean isRunnable();
}
