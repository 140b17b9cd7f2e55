/*
 * Stand-in for the system's activity manager as LanguageSettings.updateLocale reaches it through
 * ActivityManagerNative.getDefault(): Robolectric's answers null to getConfiguration(). This one
 * gives the running configuration and applies an updated locale to the app. Other calls answer
 * nothing. Used with @Config(shadows = ShadowActivityManagerNative.class).
 */
package net.selrovex.home.stubs;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.res.Configuration;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ShadowActivityManagerNative {

	@Implementation
	protected static IActivityManager getDefault() {
		return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
				new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getConfiguration":
							return new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
						case "updateConfiguration":
							// Only the first locale is applied, whereas the real activity manager
							// applies the whole configuration.
							RuntimeEnvironment.setQualifiers("+" + ((Configuration) args[0]).getLocales().get(0).toLanguageTag());
							return true;
						default:
							return method.getReturnType() == boolean.class ? false
									: method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null;
					}
				});
	}
}
