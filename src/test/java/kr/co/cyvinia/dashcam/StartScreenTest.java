/*
 * Builds MainActivity with no camera connected and checks the start screen: the version text, the
 * Start label, a visible firmware download button, and that the folder at
 * MyApplication.FIRMWARE_PATH exists once setup has run.
 */
package kr.co.cyvinia.dashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
	@Test
	public void mainActivityShowsTheStartScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView version = activity.findViewById(R.id.tv_version);
		assertEquals("Version : 1.0.0", version.getText().toString());
		assertEquals("Start", ((Button) activity.findViewById(R.id.btn_start)).getText().toString());
		// isShown is true only if the button and all its parents are visible.
		assertTrue(activity.findViewById(R.id.btn_fw_download).isShown());
		assertTrue(new File(MyApplication.FIRMWARE_PATH).isDirectory());
	}
}
