/*
 * Runs PlayerActivity with its native player on media that the camera serves or the phone holds.
 * It checks live view switching from front to rear, checked recordings played in turn, a
 * downloaded file seeking and pausing, and a URL that cannot be opened. The player is built from
 * the intent MainActivity asked to start. Its state is read by reflection from private fields and
 * private native getters, since the views do not show it. The player thread is named gplayer, and
 * stopPlayer waits for it to end so that no thread runs into the next test.
 */
package kr.co.cyvinia.dashcam;

import static kr.co.cyvinia.dashcam.Host.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.landavia.winycam.PlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	@Rule
	public Host.Camera camera = new Host.Camera();
	private MainActivity mActivity;
	private ActivityController<PlayerActivity> mPlayerController;
	private PlayerActivity mPlayer;

	@Before
	public void startCamera() throws Exception {
		// Every test here uses model type 1; the camera's storage starts empty and the recording
		// tests fill it.
		camera.start(1);
	}

	@After
	public void stopPlayer() {
		// Only tests that built a player tear it down, ending the activity in pause, stop, destroy
		// order before waiting for the native thread.
		if (mPlayer != null) {
			mPlayer.finish();
			mPlayerController.pause().stop().destroy();
			until("the player thread to end", () -> !playerThreadRunning());
		}
	}

	/** Two video streams of 320x240 and 160x120 and a 22050 Hz sound, made by Debian's ffmpeg. */
	private static void makeMedia(File out, double seconds) throws Exception {
		// The parent folder has to exist before ffmpeg writes the file.
		out.getParentFile().mkdirs();
		String d = ":duration=" + seconds;
		// Three lavfi inputs are mapped into one file: 0 and 1 become the two video streams and 2
		// the PCM sound. The -g 5 option puts a keyframe every 5 frames, 0.2 s at 25 fps, so a
		// seek lands close to its target.
		Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25" + d,
				"-f", "lavfi", "-i", "testsrc=size=160x120:rate=25" + d, "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=22050" + d,
				"-map", "0", "-map", "1", "-map", "2", "-c:v", "mpeg4", "-g", "5", "-c:a", "pcm_s16le", out.getPath()).inheritIO().start();
		// Exit code 0 is required; if ffmpeg is not on the PATH, start() throws before this line.
		assertEquals(0, p.waitFor());
	}

	private static boolean playerThreadRunning() {
		// Names are matched exactly, and any live thread called gplayer counts.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("gplayer")) return true;
		}
		return false;
	}

	private static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only at the object's own class, so a field inherited from a
			// superclass is not found and fails the test.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private int nativeGet(String name) {
		try {
			// A private no-argument method whose Integer result is unboxed; it is used for the
			// native width and time getters.
			Method m = PlayerActivity.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return (Integer) m.invoke(mPlayer);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private String text(int id) {
		return ((TextView) mPlayer.findViewById(id)).getText().toString();
	}

	/** The player that the screen started, once its stream is open. */
	private void startPlayer() {
		// Robolectric records the intent MainActivity passed to startActivityForResult instead of
		// starting the activity, so the test takes it and builds the player itself.
		Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		startPlayer(intent);
		untilOpen();
	}

	private void startPlayer(Intent intent) {
		// setup() runs create, start and resume, so the player begins opening its source at once.
		mPlayerController = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		mPlayer = mPlayerController.get();
	}

	private void untilOpen() {
		// Open means the progress dialog is gone and the main surface is visible.
		until("the stream open", () -> !Host.progressShowing() && mPlayer.findViewById(R.id.main_surface_view).getVisibility() == View.VISIBLE);
	}

	private AudioTrack track() {
		// The AudioTrack inside the player's audio wrapper; it is null until sound starts, and
		// sampleRate turns that into 0.
		return (AudioTrack) field(field(mPlayer, "mPlayerAudioTrack"), "mAudioTrack");
	}

	private int sampleRate() {
		AudioTrack track = track();
		return track == null ? 0 : track.getSampleRate();
	}

	@Test
	public void liveViewPlaysTheFrontThenTheRearCamera() throws Exception {
		mActivity = Host.connect();
		mActivity.findViewById(R.id.btn_live_view).performClick();
		startPlayer();
		// Live sound is expected at 32000 Hz, and the front track is kept so the test can check
		// later that switching released it.
		until("the sound", () -> sampleRate() == 32000);
		AudioTrack front = track();
		// The main surface takes the front stream's width, 640.
		assertEquals(640, field(mPlayer.findViewById(R.id.main_surface_view), "mnWidth"));
		mPlayer.findViewById(R.id.btn_rear).performClick();
		// The native width reaching 320 shows that the rear stream is open.
		until("the rear camera", () -> nativeGet("nativeGetVideoWidth") == 320);
		untilOpen();
		assertEquals(320, field(mPlayer.findViewById(R.id.main_surface_view), "mnWidth"));
		// Switching must release the front track, leaving it uninitialized.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, front.getState());

		// leaving the app stops the player; coming back shows the rear camera again
		mPlayerController.pause().stop();
		// Stopping must both end the player thread and hide the surface.
		until("the player stopped", () -> !playerThreadRunning() && mPlayer.findViewById(R.id.main_surface_view).getVisibility() == View.INVISIBLE);
		// Coming back reopens the last camera chosen, the rear one, not the front.
		mPlayerController.restart().resume();
		until("the rear camera again", () -> nativeGet("nativeGetVideoWidth") == 320);
		untilOpen();
	}

	@Test
	public void checkedRecordingsPlayOneAfterTheOther() throws Exception {
		// Two 4.5 s recordings sit in the normal folder, which the list shows by default.
		makeMedia(camera.file("normal/REC_20260101_100000.avi"), 4.5);
		makeMedia(camera.file("normal/REC_20260101_110000.avi"), 4.5);
		mActivity = Host.connect();
		mActivity.findViewById(R.id.btn_vod_view).performClick();
		until("the recordings", () -> mActivity.findViewById(R.id.lv_vodlist) != null
				&& ((ListView) mActivity.findViewById(R.id.lv_vodlist)).getAdapter().getCount() == 2);
		ListView list = mActivity.findViewById(R.id.lv_vodlist);
		// Clicking both rows checks them, so Play queues both.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		mActivity.findViewById(R.id.btn_play).performClick();
		startPlayer();
		// The sub surface takes the second video stream, 160 pixels wide.
		assertEquals(160, field(mPlayer.findViewById(R.id.sub_surface_view), "mnWidth"));
		Set<String> seen = new HashSet<String>();
		until("both recordings played", () -> {
			// Each turn of the looper records the play index with both times, so the assertions
			// can see which file showed which times.
			seen.add(field(mPlayer, "mnPlayIdx") + " " + text(R.id.tv_total_time) + " " + text(R.id.tv_time));
			// The player finishes itself after the last file, and that ends the wait.
			return mPlayer.isFinishing();
		});
		// the first ends at 3 s or later; the second, once its own time shows, starts again below 2 s
		assertTrue(seen.toString(), seen.contains("0 00:00:04 00:00:02") || seen.contains("0 00:00:04 00:00:01"));
		assertTrue(seen.toString(), seen.contains("1 00:00:04 00:00:01") || seen.contains("1 00:00:04 00:00:00"));
	}

	@Test
	public void aDownloadedFileSeeksAndPauses() throws Exception {
		// A 12.5 s file is placed in the phone's normal download folder before connecting, so the
		// download list finds it.
		makeMedia(new File(MyApplication.DOWNLOAD_N_PATH, "REC_20260101_120000.avi"), 12.5);
		mActivity = Host.connect();
		mActivity.findViewById(R.id.btn_download_view).performClick();
		until("the downloads", () -> mActivity.findViewById(R.id.lv_downloadlist) != null
				&& ((ListView) mActivity.findViewById(R.id.lv_downloadlist)).getAdapter().getCount() == 1);
		((ListView) mActivity.findViewById(R.id.lv_downloadlist)).performItemClick(null, 0, 0);
		mActivity.findViewById(R.id.btn_play).performClick();
		startPlayer();
		until("the sound", () -> sampleRate() == 22050);
		// 12.5 s shows as 00:00:12.
		until("the total time", () -> text(R.id.tv_total_time).equals("00:00:12"));

		SeekBar bar = mPlayer.findViewById(R.id.sb_time_line);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		long start = System.currentTimeMillis();
		// The listener is called in the order a drag delivers: start tracking, set the progress,
		// stop tracking.
		drag.onStartTrackingTouch(bar);
		bar.setProgress(8);
		drag.onStopTrackingTouch(bar);
		// Reaching 8 s within 4 s of the drag is only possible by seeking, not by playing on.
		until("the position after 8 s", () -> nativeGet("nativeGetCurTime") >= 8);
		assertTrue(System.currentTimeMillis() - start < 4000);

		mPlayer.findViewById(R.id.btn_pause).performClick();
		// While paused the native time must not move for 1.5 s, and Play must then advance it past
		// the held value.
		int held = nativeGet("nativeGetCurTime");
		Thread.sleep(1500);
		assertEquals(held, nativeGet("nativeGetCurTime"));
		mPlayer.findViewById(R.id.btn_play).performClick();
		until("playing on", () -> nativeGet("nativeGetCurTime") > held);
	}

	@Test
	public void aUrlThatCannotBeOpenedEndsThePlayerThread() throws Exception {
		// A path the camera does not hold, opened in VOD mode.
		Intent intent = new Intent().putExtra(PlayerActivity.EXTRA_SRC, new String[] { "http://" + Host.CAMERA + "/normal/missing.avi" })
				.putExtra(PlayerActivity.EXTRA_MODE, PlayerActivity.EXTRA_MODE_VOD);
		startPlayer(intent);
		// the views are laid out and shown, the url tried, then the views hidden again
		until("the player to stop", () -> field(mPlayer, "mLp1ChMainVideo") != null
				&& mPlayer.findViewById(R.id.main_surface_view).getVisibility() == View.INVISIBLE);
		// The thread has to end by itself, before @After finishes or destroys anything.
		until("no player thread", () -> !playerThreadRunning());
	}
}
