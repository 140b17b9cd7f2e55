/*
 * The start: Robolectric hosts the app here, and this runner does the host's part. It starts the
 * stand-ins of stubs/, installs the device's apps of stubs/installed-apps.tsv, reports the device
 * online on Wi-Fi with this machine's addresses, builds the activity that the property start.activity
 * names (MainActivity when none) on a 1920x1080 TV at density 1.5 (hdpi), runs each service
 * the app starts as the system would, lets the app's threads and main looper run for a few seconds,
 * then prints the texts on screen and writes a screenshot to target/<activity>.png.
 * Run with: mvn -Pstart test
 */
package net.selrovex.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Collections;

import net.selrovex.home.stubs.AutoRunProvider;
import net.selrovex.home.stubs.OutsideServers;
import net.selrovex.home.stubs.ShadowActiveLinkConnectivityManager;
import net.selrovex.home.stubs.ShadowActivityManagerNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowActivityManagerNative.class, ShadowActiveLinkConnectivityManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	@Test
	public void start() throws Exception {
		OutsideServers servers = new OutsideServers().start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			// The provider is registered before any activity starts, so the first query finds it.
			Robolectric.setupContentProvider(AutoRunProvider.class, AutoRunProvider.AUTHORITY);
			for (String[] row : OutsideServers.rows("installed-apps.tsv")) {
				install(app, row[0], row[1]);
			}
			goOnlineOnWifi(app);

			// The name is a simple class name inside net.selrovex.home.
			String name = System.getProperty("start.activity", "MainActivity");
			@SuppressWarnings("unchecked")
			Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName("net.selrovex.home." + name);
			// setup() runs the activity through onResume. Focus then arrives as it would on a
			// device.
			Activity activity = Robolectric.buildActivity(activityClass).setup().windowFocusChanged(true).get();

			View screen = activity.getWindow().getDecorView();
			// The default is 8 seconds.
			long seconds = Long.getLong("start.seconds", 8);
			// Each step advances the looper's clock by 100 ms. The real sleep lets the app's
			// threads and the local servers move on in that time.
			for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end;) {
				runStartedServices(app);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
			// A last pass catches services and messages posted during the final step.
			runStartedServices(app);
			shadowOf(Looper.getMainLooper()).idle();

			System.out.println("=== " + name + " on screen ===");
			printTexts(screen);
			// Peeking leaves the started activity in the queue.
			Intent next = shadowOf(app).peekNextStartedActivity();
			if (next != null) {
				System.out.println("=== started activity: " + next + " ===");
			}
			File png = new File("target", name + ".png");
			writeScreenshot(screen, png);
			System.out.println("=== screenshot: " + png.getAbsolutePath() + " ===");
		} finally {
			// The servers stop even when the run fails.
			servers.stop();
		}
	}

	/** Installs a package with a launcher activity, as the package manager holds an installed app. */
	static void install(Context context, String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(context.getPackageManager()).installPackage(info);
		// Every installed app gets one activity named <package>.Main.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		ActivityInfo activity = shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
		activity.nonLocalizedLabel = label;
		// MAIN and LAUNCHER make the activity show up in a query for launchable apps.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/** Reports Wi-Fi connected, its link holding the addresses of this machine's network interfaces. */
	static void goOnlineOnWifi(Context context) {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is set both as active and by type, so both kinds of lookup see it online.
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		LinkProperties link = new LinkProperties();
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Loopback and interfaces that are down are left out, as a device's Wi-Fi link
				// would not hold them.
				if (nic.isUp() && !nic.isLoopback()) {
					for (InterfaceAddress address : nic.getInterfaceAddresses()) {
						// as a device's link holds it: without the host's interface scope
						InetAddress unscoped = InetAddress.getByAddress(address.getAddress().getAddress());
						link.addLinkAddress(new LinkAddress(unscoped, address.getNetworkPrefixLength()));
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The link is set on the active network, which the setActiveNetworkInfo call above made
		// Wi-Fi.
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
	}

	/** Runs each IntentService the app has started, as the system would. */
	static void runStartedServices(Application app) {
		// This drains the queue, including services started while earlier ones were handled.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
				IntentService instance = Robolectric.buildIntentService(service, intent).create().get();
				// onHandleIntent is protected, so it is called by reflection. It runs on this
				// thread, not on a worker.
				ReflectionHelpers.callInstanceMethod(IntentService.class, instance, "onHandleIntent", ClassParameter.from(Intent.class, intent));
			} catch (ClassNotFoundException e) {
				System.out.println("Not a service of the app: " + intent);
			}
		}
	}

	static void printTexts(View view) {
		// isShown() also checks the ancestors, so a hidden subtree is skipped whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Robolectric runs view animations to their end but leaves exiting views drawn: drop them. */
	static void endExitAnimations(View view) {
		if (view instanceof ViewGroup) {
			((ViewGroup) view).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				endExitAnimations(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	static Bitmap draw(View view) {
		endExitAnimations(view);
		// Measure and layout run at the current size, so the drawing matches the last layout.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getWidth(), view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void writeScreenshot(View view, File png) throws Exception {
		Bitmap bitmap = draw(view);
		// The target directory may not exist before the first run.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
