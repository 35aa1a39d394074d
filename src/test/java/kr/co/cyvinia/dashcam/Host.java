package kr.co.cyvinia.dashcam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.DashcamStandIn;

/** What the host (the phone, its Wi-Fi and its user) does around the app in the tests. */
final class Host {
	/**
	 * This is read from a system property and is null when the property is not set.
	 */
	static final String CAMERA = System.getProperty("dashcam.camera.address");

	private Host() {
	}

	/** The camera stand-in on storage of its own, stopped after each test. */
	static final class Camera extends ExternalResource {
		private final TemporaryFolder mStorage = new TemporaryFolder();
		private DashcamStandIn mStandIn;

		DashcamStandIn start(int modelType) throws Exception {
			mStorage.create();
			mStandIn = new DashcamStandIn(mStorage.getRoot(), modelType, CAMERA);
			mStandIn.start();
			return mStandIn;
		}

		/** A file of the camera's storage. */
		File file(String path) {
			return new File(mStorage.getRoot(), path);
		}

		@Override
		protected void after() {
			// A test may never call start. Then only the storage is removed.
			if (mStandIn != null) mStandIn.stop();
			mStorage.delete();
		}
	}

	/** Runs the main looper until the condition holds. */
	static void until(String what, BooleanSupplier condition) {
		// A 30 s cap makes a missed condition fail with the last toast and dialog instead of
		// hanging.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idling runs whatever background threads have posted to the main looper. Under
			// Robolectric it runs only when told to.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " (last toast: " + toast() + ", last dialog: " + message(ShadowDialog.getLatestDialog()) + ")");
			try {
				// The short sleep gives socket and player threads time to progress between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void untilToast(Context context, int resId, Object... args) {
		// The text is built with the same format arguments, and only the latest toast is compared,
		// exactly.
		String text = context.getString(resId, args);
		until("toast " + text, () -> text.equals(toast()));
	}

	/** The newest dialog that is showing with this message. */
	static AlertDialog dialog(Context context, int resId, Object... args) {
		String text = context.getString(resId, args);
		until("dialog " + text, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// isShowing skips a dialog that was dismissed but is still the latest one.
			return d != null && d.isShowing() && text.equals(message(d));
		});
		// The cast throws ClassCastException if the matched dialog is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog d) {
		TextView msg = d == null ? null : d.findViewById(android.R.id.message);
		return msg == null ? null : msg.getText().toString();
	}

	static boolean progressShowing() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof ProgressDialog && d.isShowing();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling here means the button's handler, and anything it posted, has run before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts MainActivity and waits until the start screen's firmware server check has ended. */
	static ActivityController<MainActivity> startApp() {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		// Any toast ends the wait. This suits only a check that ends in a toast, such as an
		// unreachable server. A download offer shows a dialog instead, and the wait would time
		// out.
		until("the firmware server check", () -> toast() != null);
		return app;
	}

	static WifiManager wifi(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** The phone's scan finds these networks. */
	static void scanFinds(Context context, String... ssids) {
		// WPA2 is the default, so the app is expected to join with a pre-shared key.
		scanFindsWith(context, "[WPA2-PSK-CCMP]", ssids);
	}

	/** The phone's scan finds these networks, each with these capabilities. */
	static void scanFindsWith(Context context, String capabilities, String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			r.capabilities = capabilities;
			results.add(r);
		}
		// The results are set before the broadcast, so a receiver reading them on
		// SCAN_RESULTS_AVAILABLE sees these.
		shadowOf(wifi(context)).setScanResults(results);
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone reports that it joined this network. */
	static void joined(Context context, String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The SSID is quoted the way WifiInfo reports a network name.
		shadowOf(info).setSSID("\"" + ssid + "\"");
		shadowOf(wifi(context)).setConnectionInfo(info);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The connection info is set before the broadcast, so anything reading WifiManager on it
		// sees the joined SSID.
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Start, the camera's network found and joined: the menu shows. */
	static MainActivity connect() {
		return connect(startApp().get());
	}

	/** From the start screen: Start, the camera's network found and joined: the menu shows. */
	static MainActivity connect(MainActivity activity) {
		activity.findViewById(R.id.btn_start).performClick();
		until("the Wi-Fi dialog", () -> ShadowDialog.getLatestDialog() instanceof WifiSelectionDialog);
		scanFinds(activity, "WCBB_CAM1");
		joined(activity, "WCBB_CAM1");
		until("the menu", () -> activity.findViewById(R.id.btn_live_view) != null);
		return activity;
	}
}
