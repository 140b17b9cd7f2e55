/*
 * Stand-in for the system's connectivity service as DeviceInfo reaches it through the hidden
 * ConnectivityManager.getActiveLinkProperties(): Robolectric's answers null. This one answers the
 * link properties set for the active network (ShadowConnectivityManager.setLinkProperties).
 * Used with @Config(shadows = ShadowActiveLinkConnectivityManager.class).
 */
package net.selrovex.home.stubs;

import android.net.ConnectivityManager;
import android.net.LinkProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowActiveLinkConnectivityManager extends ShadowConnectivityManager {

	@Implementation
	protected LinkProperties getActiveLinkProperties() {
		return getLinkProperties(getActiveNetwork());
	}
}
