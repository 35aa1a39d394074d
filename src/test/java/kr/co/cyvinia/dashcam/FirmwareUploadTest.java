/*
 * Exercises the firmware update screen against a connected camera of model type 1. The screen
 * compares the camera's version with the newest file in MyApplication.FIRMWARE_PATH, and after a
 * confirmation the upload installs a newer file on the camera. The tests cover a newer file, a
 * file no newer than the camera's, no file at all, a stopped camera and a camera whose storage
 * refuses the file. Files are written after connect but before the screen opens, so the screen
 * reads them as it opens.
 */
package kr.co.cyvinia.dashcam;

import static kr.co.cyvinia.dashcam.Host.until;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DashcamStandIn;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUploadTest {
	@Rule
	public Host.Camera camera = new Host.Camera();
	private DashcamStandIn mCamera;
	private MainActivity mActivity;

	@Before
	public void connect() throws Exception {
		// The version the camera reports, 1.2 as the first test checks, goes with this model type.
		mCamera = camera.start(1);
		mActivity = Host.connect();
	}

	private File holdFirmware(String name) throws Exception {
		File f = new File(MyApplication.FIRMWARE_PATH, name);
		// The contents are just the name, because only the name carries the version.
		Files.write(f.toPath(), name.getBytes());
		return f;
	}

	private void openFirmwareUpdate() {
		mActivity.findViewById(R.id.btn_fw_update).performClick();
		until("the firmware screen", () -> mActivity.findViewById(R.id.btn_upload) != null);
	}

	@Test
	public void newerFirmwareGoesToTheCamera() throws Exception {
		File firmware = holdFirmware("tcc_fw_1.3.20260601.tar");
		openFirmwareUpdate();
		assertEquals("1.2.20260101", ((TextView) mActivity.findViewById(R.id.tv_blackbox_version)).getText().toString());
		assertEquals("1.3.20260601", ((TextView) mActivity.findViewById(R.id.tv_new_fw_version)).getText().toString());
		mActivity.findViewById(R.id.btn_upload).performClick();
		Host.click(Host.dialog(mActivity, R.string.fw_upload_confirm), AlertDialog.BUTTON_POSITIVE);
		Host.untilToast(mActivity, R.string.fw_upload_succeed);
		// The toast alone does not show the camera is done, so the test also waits on the camera's
		// record of the installed file.
		until("the firmware installed", () -> mCamera.getFirmware().equals(firmware.getName()));
		// A new CommandSocket asks the camera afresh, and the version it returns must now match
		// the uploaded file's name.
		assertEquals("1.3.20260601", new CommandSocket().sendTimeCmd().toString());
		// After a successful upload the app leaves the firmware screen by itself.
		until("the menu", () -> mActivity.findViewById(R.id.btn_upload) == null);
	}

	@Test
	public void firmwareAsOldAsTheCamerasIsRefused() throws Exception {
		// A file of the camera's own version is refused with a toast, with no confirmation dialog
		// first.
		holdFirmware("tcc_fw_1.2.20260101.tar");
		openFirmwareUpdate();
		mActivity.findViewById(R.id.btn_upload).performClick();
		Host.untilToast(mActivity, R.string.fw_already_last_version);
	}

	@Test
	public void noDownloadedFirmwareIsSaid() {
		openFirmwareUpdate();
		// With no file held, the new-version field shows the not-exist text itself.
		assertEquals(mActivity.getString(R.string.fw_not_exist), ((TextView) mActivity.findViewById(R.id.tv_new_fw_version)).getText().toString());
		mActivity.findViewById(R.id.btn_upload).performClick();
		Host.untilToast(mActivity, R.string.fw_not_exist);
	}

	@Test
	public void aFailedUploadIsSaid() throws Exception {
		holdFirmware("tcc_fw_1.3.20260601.tar");
		openFirmwareUpdate();
		// The camera stops after the screen has read its version, so only the upload step fails.
		mCamera.stop();
		mActivity.findViewById(R.id.btn_upload).performClick();
		Host.click(Host.dialog(mActivity, R.string.fw_upload_confirm), AlertDialog.BUTTON_POSITIVE);
		Host.untilToast(mActivity, R.string.fw_upload_failed);
	}

	@Test
	public void anUploadTheCameraRefusesIsSaid() throws Exception {
		File firmware = holdFirmware("tcc_fw_1.3.20260601.tar");
		// A directory under the file's name on the camera's storage blocks writing the file, so
		// the camera rejects the upload while still answering.
		camera.file(firmware.getName()).mkdir(); // the camera can't store the file
		openFirmwareUpdate();
		mActivity.findViewById(R.id.btn_upload).performClick();
		Host.click(Host.dialog(mActivity, R.string.fw_upload_confirm), AlertDialog.BUTTON_POSITIVE);
		Host.untilToast(mActivity, R.string.fw_upload_failed);
	}
}
