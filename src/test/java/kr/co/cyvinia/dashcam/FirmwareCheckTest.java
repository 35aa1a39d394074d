/*
 * Checks the start screen's firmware lookup against a FirmwareServerStandIn serving a temporary
 * folder. MainActivity offers the newest file on the server, downloads it in place of what the
 * phone holds, says when it already has it, and says when the server has no files or cannot be
 * reached. Each test writes its phone-side files to MyApplication.FIRMWARE_PATH before setup(),
 * because the check runs as the activity starts. The server is stopped after each test.
 */
package kr.co.cyvinia.dashcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FirmwareServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckTest {
	@Rule
	public TemporaryFolder serverFolder = new TemporaryFolder();
	private FirmwareServerStandIn mServer;
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final byte[] mNewFirmware = new byte[40000];

	@Before
	public void startServer() throws Exception {
		// A fixed seed gives the same 40000 bytes on every run, so a content mismatch is
		// reproducible.
		new Random(4).nextBytes(mNewFirmware);
		// The server holds an older 1.1 file and a newer 1.2 file; only the newest by version is
		// offered.
		Files.write(new File(serverFolder.getRoot(), "tcc_fw_1.1.20250101.tar").toPath(), new byte[100]);
		Files.write(new File(serverFolder.getRoot(), "tcc_fw_1.2.20260101.tar").toPath(), mNewFirmware);
		mServer = new FirmwareServerStandIn(serverFolder.getRoot(), "127.0.0.3");
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/**
	 * Phone-side files are ten zero bytes; only their names carry a version.
	 */
	private static void holdFirmware(String name) throws Exception {
		Files.write(new File(MyApplication.FIRMWARE_PATH, name).toPath(), new byte[10]);
	}

	@Test
	public void newerFirmwareIsDownloadedInPlaceOfTheOld() throws Exception {
		// Two older files are held, and after the download both must be gone, leaving only the new
		// one.
		holdFirmware("tcc_fw_1.1.20250101.tar");
		holdFirmware("tcc_fw_1.0.20240101.tar");
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog offer = Host.dialog(mContext, R.string.fw_dlg_download_ready_msg, "1.2.20260101");
		Host.click(offer, AlertDialog.BUTTON_POSITIVE);
		Host.untilToast(mContext, R.string.fw_download_succeed);
		File[] held = new File(MyApplication.FIRMWARE_PATH).listFiles();
		// The name is checked before the count so that a failure shows which file is there.
		assertEquals(Arrays.asList("tcc_fw_1.2.20260101.tar"), Arrays.asList(held[0].getName()));
		assertEquals(1, held.length);
		// The bytes must equal the server's random ones, which shows the file was downloaded and
		// not one of the held files kept.
		assertArrayEquals(mNewFirmware, Files.readAllBytes(held[0].toPath()));
	}

	@Test
	public void theServersVersionAlreadyHeldIsSaid() throws Exception {
		// Holding exactly the server's newest version gives a toast instead of the offer.
		holdFirmware("tcc_fw_1.2.20260101.tar");
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.untilToast(mContext, R.string.fw_last_version_exist);
	}

	@Test
	public void aServerWithoutFirmwareInfoFailsTheCheck() throws Exception {
		// The server keeps running but has nothing to report.
		for (File f : serverFolder.getRoot().listFiles()) f.delete();
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.untilToast(mContext, R.string.fw_chk_ver_fail);
	}

	@Test
	public void anUnreachableServerIsSaid() {
		// Stopping the server before the activity starts makes the connection itself fail, which
		// is a different toast from an empty server.
		mServer.stop();
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.untilToast(mContext, R.string.fw_server_notconnect);
	}
}
