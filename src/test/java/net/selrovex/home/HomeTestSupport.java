package net.selrovex.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.selrovex.home.stubs.OutsideServers;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: the stand-in servers, Wi-Fi online, the system's part in running started
 * services, and waiting for the app's threads and main looper.
 */
public abstract class HomeTestSupport {

	protected OutsideServers servers;
	protected Application app;
	/** The lifecycle of the home screen startHome built last. */
	protected ActivityController<MainActivity> homeController;

	@Before
	public void startServers() throws Exception {
		app = RuntimeEnvironment.getApplication();
		servers = new OutsideServers();
		// A new temp folder for each test, so firmware files written by one test never reach
		// another.
		servers.firmwareDir = Files.createTempDirectory("firmware").toFile();
		servers.start();
		// the process-wide state a new test starts without
		MainActivity.firmwareDownloading = false;
		MainActivity.onDownloadComplete = null;
	}

	@After
	public void stopServers() {
		servers.stop();
	}

	protected void goOnline() {
		StartRunner.goOnlineOnWifi(app);
	}

	protected void runServices() {
		StartRunner.runStartedServices(app);
	}

	/** Lets time pass on the main looper and the app's threads until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// At most 400 rounds of idle(50), that is 20 s of both looper time and wall time. A final
		// check then fails with "timed out".
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			idle(50);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** Lets the main looper's clock advance by millis, and the app's threads run a while. */
	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			// Real sleep is capped at 200 ms, so idle(30000) takes 30 s of looper time but only
			// 0.2 s of wall time, still giving background threads a turn.
			Thread.sleep(Math.min(millis, 200));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Runs whatever those threads posted during the sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the home screen and waits until its main view is up with its listeners. The main
	 * thread stays busy until the background build is done, as on a loaded device.
	 */
	protected MainActivity startHome() throws InterruptedException {
		homeController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = homeController.get();
		// Waits up to 200 × 50 ms = 10 s of wall time without running the looper. It goes on
		// either way, and waitFor then runs the looper until the main layout exists.
		for (int i = 0; i < 200 && !home.mainViewReady; i++) {
			Thread.sleep(50);
		}
		waitFor(() -> home.findViewById(R.id.mainlayout) != null);
		idle(300);
		return home;
	}

	/** The device's part in a USB drive's mount: its mount point holds a file while body runs. */
	protected static void withUsbDrive(Runnable body) throws IOException {
		// Same path as the URI in sendMedia.
		File usbMount = new File("/storage/external_storage/sda1");
		usbMount.mkdirs();
		File onDrive = new File(usbMount, "movie.mkv");
		try {
			onDrive.createNewFile();
			body.run();
		} finally {
			onDrive.delete();
			usbMount.delete();
			new File("/storage/external_storage").delete();
		}
	}

	protected void sendMedia(String action) {
		app.sendBroadcast(new Intent(action, Uri.parse("file:///storage/external_storage/sda1")));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected Intent nextStartedActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected static boolean isInside(View view, View ancestor) {
		// Starts from the parent, so a view does not count as inside itself. A detached view gives
		// false.
		for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
			if (p == ancestor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Relative to firmwareDir, e.g. "Wonder/<build id>.xml". Missing folders are created.
	 */
	protected File writeFirmware(String path, String text) throws Exception {
		File file = new File(servers.firmwareDir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	protected static <T extends Activity> T start(Class<T> activity) {
		// Runs create, start and resume, with none of the waiting that startHome does.
		return Robolectric.buildActivity(activity).setup().get();
	}
}
