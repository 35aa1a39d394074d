/*
 * Drives the app's connection flow against a camera started as model type 2 before each test. The
 * flow is the Start button, the Wi-Fi prompt, the WifiSelectionDialog, and scan and join
 * broadcasts sent through Host. The tests check what a successful join leaves behind: the camera
 * clock, the stored preferences, the firmware version read from the camera and the configured
 * network. They also cover Wi-Fi switched off, a network that is not the camera's, a camera that
 * does not answer, and leaving the app. Each test builds its own MainActivity.
 */
package kr.co.cyvinia.dashcam;

import static kr.co.cyvinia.dashcam.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.File;
import java.time.LocalDateTime;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.DashcamStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	/**
	 * The rule stops the camera and deletes its storage after each test, including a failed one.
	 */
	@Rule
	public Host.Camera camera = new Host.Camera();
	private DashcamStandIn mCamera;

	@Before
	public void startCamera() throws Exception {
		// The model type given here is what the camera reports, so theOnlyCameraNetwork expects 2
		// to be stored under ModelType.
		mCamera = camera.start(2);
	}

	@Test
	public void startWithWifiOffOffersToTurnItOn() {
		MainActivity activity = Host.startApp().get();
		// Wi-Fi is switched off only after startApp has waited out the firmware server check, so
		// that check is not part of this test.
		Host.wifi(activity).setWifiEnabled(false);
		activity.findViewById(R.id.btn_start).performClick();
		AlertDialog dialog = Host.dialog(activity, R.string.wf_dlg_enable_wifi_msg);
		Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.wifi(activity).isWifiEnabled());
		// The positive button must both enable Wi-Fi and go on to the network choice.
		assertTrue(ShadowDialog.getLatestDialog() instanceof WifiSelectionDialog);
	}

	@Test
	public void theOnlyCameraNetworkIsJoinedAndTheCameraAnswers() {
		// This is truncated to whole seconds, so a clock set within the same second does not count
		// as earlier.
		LocalDateTime before = LocalDateTime.now().withNano(0);
		MainActivity activity = Host.connect();
		LocalDateTime clock = mCamera.getClock();
		// Host.connect returns only once the menu shows, so the app has already set the camera's
		// time, and that time must fall between the moment before connecting and now.
		assertTrue(clock + " set between " + before + " and now", !clock.isBefore(before) && !clock.isAfter(LocalDateTime.now()));
		// The app stores what the camera reported about itself in this preference file.
		SharedPreferences prefs = activity.getSharedPreferences("com.landavia.winycam", 0);
		assertEquals(2, prefs.getInt("ModelType", 0));
		assertEquals("WBF-20", prefs.getString("ModelName", null));
		assertEquals("wbf20", prefs.getString("ProjectName", null));
		assertEquals("WCBB_CAM1", prefs.getString("SSID", null));
		// FWManager is reached through getInstance, so the version it read during connect is still
		// held here.
		assertEquals("2.1.20260101", FWManager.getInstance().getBlackBoxFWVersion().toString());
		WifiManager wifi = Host.wifi(activity);
		// The test adds no network itself, so the first configured network is taken as the one the
		// app added.
		WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
		// SSIDs and keys are stored in double quotes, the form WifiConfiguration uses for text
		// values.
		assertEquals("\"WCBB_CAM1\"", joined.SSID);
		assertEquals("\"00000000\"", joined.preSharedKey);
	}

	@Test
	public void anOpenCameraNetworkIsJoinedWithoutAKey() {
		MainActivity activity = Host.startApp().get();
		activity.findViewById(R.id.btn_start).performClick();
		until("the Wi-Fi dialog", () -> ShadowDialog.getLatestDialog() instanceof WifiSelectionDialog);
		// [ESS] with no WPA or WEP flag marks an open network, so the app must set KeyMgmt.NONE
		// rather than a key.
		Host.scanFindsWith(activity, "[ESS]", "WCBB_CAM1");
		WifiConfiguration joined = Host.wifi(activity).getConfiguredNetworks().get(0);
		assertEquals("\"WCBB_CAM1\"", joined.SSID);
		assertTrue(joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
	}

	@Test
	public void nextOnAnotherNetworkAsksForTheCamera() {
		MainActivity activity = Host.startApp().get();
		activity.findViewById(R.id.btn_start).performClick();
		until("the Wi-Fi dialog", () -> ShadowDialog.getLatestDialog() instanceof WifiSelectionDialog);
		WifiSelectionDialog dialog = (WifiSelectionDialog) ShadowDialog.getLatestDialog();
		Host.scanFinds(activity, "HomeWifi", "WCBB_CAM1", "WCBB_CAM2");
		// Next only shows once scan results are in.
		assertTrue(dialog.findViewById(R.id.btn_next).isShown());
		// The phone reports a network that is not the camera's, so Next must toast, keep the
		// dialog open and never build the menu.
		Host.joined(activity, "HomeWifi");
		dialog.findViewById(R.id.btn_next).performClick();
		Host.untilToast(activity, R.string.wf_choose_wcbb_wifi);
		assertNull(activity.findViewById(R.id.btn_live_view));
		assertTrue(dialog.isShowing());
	}

	@Test
	public void noCameraAnsweringOffersToTryAgain() {
		// With the camera stopped before Start, the attempt fails only after the camera network is
		// joined.
		mCamera.stop();
		MainActivity activity = Host.startApp().get();
		activity.findViewById(R.id.btn_start).performClick();
		until("the Wi-Fi dialog", () -> ShadowDialog.getLatestDialog() instanceof WifiSelectionDialog);
		Host.scanFinds(activity, "WCBB_CAM1");
		Host.joined(activity, "WCBB_CAM1");
		AlertDialog retry = Host.dialog(activity, R.string.tc_fail);
		assertNull(activity.findViewById(R.id.btn_live_view));
		// Retry tries again, and with the camera still stopped the same failure dialog must
		// return.
		Host.click(retry, AlertDialog.BUTTON_POSITIVE);
		Host.dialog(activity, R.string.tc_fail);
	}

	@Test
	public void leavingTheAppDisablesTheCameraNetworks() {
		ActivityController<MainActivity> app = Host.startApp();
		WifiManager wifi = Host.wifi(app.get());
		// The network is added straight through WifiManager, so only the app's pause handling, not
		// its join, can disable it.
		WifiConfiguration camera = new WifiConfiguration();
		camera.SSID = "\"WCBB_CAM1\"";
		int id = wifi.addNetwork(camera);
		wifi.enableNetwork(id, false);
		// finish() comes before pause() so the activity is already finishing when its pause runs.
		app.get().finish();
		app.pause();
		assertFalse(shadowOf(wifi).isNetworkEnabled(id));
	}
}
