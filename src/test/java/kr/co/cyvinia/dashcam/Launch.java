package kr.co.cyvinia.dashcam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.FirmwareServerStandIn;

/**
 * Starts the app in its host here (README): MainActivity under Robolectric, with the firmware
 * server stand-in that the start screen asks, then writes a screenshot of the screen it shows.
 * Not one of the tests: run it with mvn test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		// This path is relative to the working directory and sits under Maven's target folder.
		File firmware = new File("target/launch/firmware");
		firmware.mkdirs();
		// There is only one version, so the start screen is expected to offer 1.2.20260101, the
		// dialog waited for below.
		Files.write(new File(firmware, "tcc_fw_1.2.20260101.tar").toPath(), new byte[1024]);
		FirmwareServerStandIn server = new FirmwareServerStandIn(firmware, "127.0.0.3");
		server.start();
		try {
			// The qualifiers are set before the activity is built, so its layout uses the 800x480
			// landscape configuration.
			RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The test waits for the offer dialog, so the screenshot shows the screen after the
			// firmware check.
			Host.dialog(activity, R.string.fw_dlg_download_ready_msg, "1.2.20260101");
			View screen = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's size as laid out by setup. NATIVE graphics mode
			// makes draw produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png").getAbsoluteFile();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Start screen: " + png);
		} finally {
			// The server is stopped even if the screenshot fails, so later runs can use the
			// address again.
			server.stop();
		}
	}
}
