/*
 * Checks the recordings and downloads lists of MainActivity. The camera is either model type 1
 * with four files across its normal, event and parking folders, or model type 2 with one file at
 * the root of its storage. The lists load through AsyncTask: holdLoads and runHeldLoads queue
 * those loads and run them later. That shows the rows change only on the UI thread and that a
 * later load replaces an earlier one. The tests also cover downloading checked files into
 * per-folder directories, the overwrite question, a failed download, deleting a checked download,
 * and an activity rebuilt from saved state.
 */
package kr.co.cyvinia.dashcam;

import static kr.co.cyvinia.dashcam.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
	@Rule
	public Host.Camera camera = new Host.Camera();
	private MainActivity mActivity;
	/**
	 * Loads captured while holdLoads is in force; runHeldLoads runs them in the order they were
	 * started.
	 */
	private final List<Runnable> mHeldLoads = new ArrayList<Runnable>();

	/** A model 1 camera with recordings in its normal, event and parking folders, joined. */
	private void connect() throws Exception {
		camera.start(1);
		// Sizes range from 1000 to 300000 bytes, so a cut-short or swapped download shows in the
		// byte comparisons.
		record("normal/REC_20260101_100000.avi", 1000);
		record("normal/REC_20260101_110000.avi", 300000);
		record("event/REC_20260101_105000.avi", 2000);
		record("parking/REC_20260101_103000.avi", 200000);
		mActivity = Host.connect();
	}

	private void record(String path, int size) throws Exception {
		byte[] data = new byte[size];
		// Byte i is i*31 plus the path's length, wrapped to a byte, so files of equal size still
		// differ. For the first normal path, 30 characters long, byte 0 is 30 and byte 1 is 61.
		for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + path.length());
		Files.write(camera.file(path).toPath(), data);
	}

	private List<String> names(int listId, int count) {
		ListView list = mActivity.findViewById(listId);
		// The wait is for exactly this count; the names are then read in adapter order.
		until(count + " names", () -> list.getAdapter().getCount() == count);
		List<String> names = new ArrayList<String>();
		// Rows are FileListAdapter.Item, and only the name is compared.
		for (int i = 0; i < count; i++) names.add(((FileListAdapter.Item) list.getAdapter().getItem(i)).name);
		return names;
	}

	private void check(int listId, String name) {
		ListView list = mActivity.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row whose name matches is clicked once, which checks it.
			if (((FileListAdapter.Item) list.getAdapter().getItem(i)).name.equals(name)) list.performItemClick(null, i, i);
		}
	}

	/** The app's next background loads wait until runHeldLoads, so that they can overlap. */
	private void holdLoads() {
		// Robolectric's paused AsyncTask then hands each task's runnable to the list instead of
		// running it.
		ShadowPausedAsyncTask.overrideExecutor(mHeldLoads::add);
	}

	private void runHeldLoads() {
		// The executor is reset before running, so any load a held one starts runs normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable load : mHeldLoads) load.run();
		mHeldLoads.clear();
	}

	private void openRecordings() {
		mActivity.findViewById(R.id.btn_vod_view).performClick();
		until("the recordings", () -> mActivity.findViewById(R.id.lv_vodlist) != null);
	}

	@Test
	public void recordingsAreListedNewestFirstByFolderToggle() throws Exception {
		connect();
		openRecordings();
		// At first only the normal folder is shown, the newest name first.
		assertEquals(Arrays.asList("REC_20260101_110000.avi", "REC_20260101_100000.avi"), names(R.id.lv_vodlist, 2));
		holdLoads();
		// Ticking the event box starts a load that is held.
		mActivity.findViewById(R.id.cb_e).performClick();
		runHeldLoads();
		// the list view's rows change on the UI thread only, with the load's result
		assertEquals(0, ((ListView) mActivity.findViewById(R.id.lv_vodlist)).getAdapter().getCount());
		// names() turns the looper, which delivers the result; the event file falls between the
		// two normal files by name.
		assertEquals(Arrays.asList("REC_20260101_110000.avi", "REC_20260101_105000.avi", "REC_20260101_100000.avi"), names(R.id.lv_vodlist, 3));
		// Normal off and parking on leaves the event and parking files, newest first.
		mActivity.findViewById(R.id.cb_n).performClick();
		mActivity.findViewById(R.id.cb_p).performClick();
		assertEquals(Arrays.asList("REC_20260101_105000.avi", "REC_20260101_103000.avi"), names(R.id.lv_vodlist, 2));
		mActivity.findViewById(R.id.btn_play).performClick();
		// Play with nothing checked only toasts.
		Host.untilToast(mActivity, R.string.list_not_selected);
	}

	@Test
	public void checkedRecordingsDownloadIntoTheirFoldersAndAnExistingFileAsksFirst() throws Exception {
		connect();
		openRecordings();
		mActivity.findViewById(R.id.cb_p).performClick();
		// Adding parking gives three rows, and names() waits for them before any row is checked.
		names(R.id.lv_vodlist, 3);
		check(R.id.lv_vodlist, "REC_20260101_110000.avi");
		check(R.id.lv_vodlist, "REC_20260101_103000.avi");
		mActivity.findViewById(R.id.btn_download).performClick();
		// Each download goes to the phone folder that matches its camera folder: normal to
		// DOWNLOAD_N_PATH, parking to DOWNLOAD_P_PATH.
		File normal = new File(MyApplication.DOWNLOAD_N_PATH, "REC_20260101_110000.avi");
		File parking = new File(MyApplication.DOWNLOAD_P_PATH, "REC_20260101_103000.avi");
		byte[] parkingBytes = Files.readAllBytes(camera.file("parking/REC_20260101_103000.avi").toPath());
		// The wait needs the parking file at full length with the progress closed; the normal file
		// is compared after that.
		until("both downloads", () -> parking.length() == parkingBytes.length && !Host.progressShowing());
		assertArrayEquals(Files.readAllBytes(camera.file("normal/REC_20260101_110000.avi").toPath()), Files.readAllBytes(normal.toPath()));
		assertArrayEquals(parkingBytes, Files.readAllBytes(parking.toPath()));

		// The same checked files again: the first is already on the phone, so the app asks about
		// overwriting it by name, and No cancels the download.
		mActivity.findViewById(R.id.btn_download).performClick();
		AlertDialog ask = Host.dialog(mActivity, R.string.vod_dlg_overwrite_msg, "REC_20260101_110000.avi");
		Host.click(ask, AlertDialog.BUTTON_NEGATIVE);
		Host.untilToast(mActivity, R.string.download_canceled);
	}

	@Test
	public void aFailedDownloadIsSaid() throws Exception {
		connect();
		openRecordings();
		names(R.id.lv_vodlist, 2);
		check(R.id.lv_vodlist, "REC_20260101_100000.avi");
		// The file is deleted on the camera after it is listed, so the list holds a name the
		// camera can no longer serve.
		camera.file("normal/REC_20260101_100000.avi").delete();
		mActivity.findViewById(R.id.btn_download).performClick();
		Host.untilToast(mActivity, R.string.download_failed);
	}

	@Test
	public void onModel2TheRecordingsAtTheFtpRootDownloadIntoMmc() throws Exception {
		// Model type 2 keeps its recordings at the root of the camera storage, not in the folders
		// used by model 1.
		camera.start(2);
		record("REC_20260101_120000.avi", 150000);
		mActivity = Host.connect();
		openRecordings();
		// The list's progress must close before the count is read.
		until("the list", () -> !Host.progressShowing());
		assertEquals(Arrays.asList("REC_20260101_120000.avi"), names(R.id.lv_vodlist, 1));
		check(R.id.lv_vodlist, "REC_20260101_120000.avi");
		mActivity.findViewById(R.id.btn_download).performClick();
		File mmc = new File(MyApplication.DOWNLOAD_M_PATH, "REC_20260101_120000.avi");
		// A length of 150000 with the progress closed marks the download as done.
		until("the download", () -> mmc.length() == 150000 && !Host.progressShowing());
		assertArrayEquals(Files.readAllBytes(camera.file("REC_20260101_120000.avi").toPath()), Files.readAllBytes(mmc.toPath()));
	}

	@Test
	public void downloadedFilesAreListedAndTheCheckedOneDeleted() throws Exception {
		connect();
		// Downloads placed straight on the phone: two in normal and one in parking.
		File n1 = new File(MyApplication.DOWNLOAD_N_PATH, "REC_20260101_090000.avi");
		File n2 = new File(MyApplication.DOWNLOAD_N_PATH, "REC_20260101_093000.avi");
		File p1 = new File(MyApplication.DOWNLOAD_P_PATH, "REC_20260101_091500.avi");
		for (File f : new File[] { n1, n2, p1 }) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[10]);
		}
		// A non-video file in normal; the list must still show only the two .avi files.
		Files.write(new File(MyApplication.DOWNLOAD_N_PATH, "notes.txt").toPath(), new byte[1]);
		mActivity.findViewById(R.id.btn_download_view).performClick();
		until("the downloads", () -> mActivity.findViewById(R.id.lv_downloadlist) != null);
		assertEquals(Arrays.asList(n2.getName(), n1.getName()), names(R.id.lv_downloadlist, 2));
		// Delete with nothing checked only toasts.
		mActivity.findViewById(R.id.btn_delete).performClick();
		Host.untilToast(mActivity, R.string.list_not_selected);

		// two quick toggles: the later load replaces the earlier one's rows
		holdLoads();
		// The two clicks turn event on and then off; both loads are held and then run in the order
		// they were started.
		mActivity.findViewById(R.id.cb_e).performClick();
		mActivity.findViewById(R.id.cb_e).performClick();
		runHeldLoads();
		// The rows are back to the two normal files, so the second load's result replaced the
		// first's.
		assertEquals(Arrays.asList(n2.getName(), n1.getName()), names(R.id.lv_downloadlist, 2));

		mActivity.findViewById(R.id.cb_p).performClick();
		// p1 comes last although its name falls between n2 and n1, so rows are ordered within each
		// folder, normal before parking.
		assertEquals(Arrays.asList(n2.getName(), n1.getName(), p1.getName()), names(R.id.lv_downloadlist, 3));
		check(R.id.lv_downloadlist, n1.getName());
		mActivity.findViewById(R.id.btn_delete).performClick();
		// The toast gives the number of files deleted, here 1.
		Host.untilToast(mActivity, R.string.dl_num_files_deleted, 1);
		// Only the checked file is removed.
		assertFalse(n1.exists());
		assertTrue(n2.exists() && p1.exists());
	}

	@Test
	public void theActivityRestoredOverAListFinishesCleanly() throws Exception {
		camera.start(1);
		ActivityController<MainActivity> app = Host.startApp();
		mActivity = Host.connect(app.get());
		for (int list : new int[] { R.id.btn_vod_view, R.id.btn_download_view }) {
			mActivity.findViewById(list).performClick();
			// The wait is for the Back button of the list screen and for its loading progress to
			// close.
			until("the list", () -> mActivity.findViewById(R.id.btn_back) != null && !Host.progressShowing());
			// the system saves the screens of a stopped app and, in a new process, builds them again
			Bundle state = new Bundle();
			// The first activity goes through a full save and return, and the saved bundle then
			// goes to a brand new MainActivity.
			app.pause().stop().saveInstanceState(state).restart().resume();
			// A MainActivity created from state saved over a list must finish itself during
			// create.
			assertTrue(Robolectric.buildActivity(MainActivity.class).create(state).get().isFinishing());
			// The original activity still shows the list, and Back returns it to the menu before
			// the next list is tried.
			mActivity.findViewById(R.id.btn_back).performClick();
			until("the menu", () -> mActivity.findViewById(R.id.btn_back) == null);
		}
	}
}
