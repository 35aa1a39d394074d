package kr.co.cyvinia.dashcam;

import static kr.co.cyvinia.dashcam.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.DashcamStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public Host.Camera camera = new Host.Camera();
	private DashcamStandIn mCamera;
	private MainActivity mActivity;

	/**
	 * The camera is started first so that Host.connect finds it when it brings up the activity.
	 */
	private void connect(int modelType) throws Exception {
		mCamera = camera.start(modelType);
		mActivity = Host.connect();
	}

	private ListView list(int id) {
		return mActivity.findViewById(id);
	}

	private ConfigListAdapter adapter(int id) {
		return (ConfigListAdapter) list(id).getAdapter();
	}

	private void tap(int listId, int position) {
		list(listId).performItemClick(null, position, position);
		// The condition is always true, so this wait ends at its first check.
		Host.until("the tap", () -> true);
	}

	private void openSettings() {
		mActivity.findViewById(R.id.btn_config_view).performClick();
		// The third list exists and has rows only once the camera's settings have loaded, so later
		// reads never see an empty list.
		until("the settings", () -> mActivity.findViewById(R.id.lv_menu3) != null && adapter(R.id.lv_menu3).getCount() > 0);
	}

	/** The selected row of each basic setting. */
	private int[] basicSelections() {
		// Row 0 of menu1 is the basic group. Each of its menu2 rows is tapped in turn and menu3's
		// selected index is recorded, so index 8 of the result belongs to the ninth basic setting.
		tap(R.id.lv_menu1, 0);
		int[] selected = new int[adapter(R.id.lv_menu2).getCount()];
		for (int i = 0; i < selected.length; i++) {
			tap(R.id.lv_menu2, i);
			selected[i] = adapter(R.id.lv_menu3).getSelectedIdx();
		}
		return selected;
	}

	/** The rows of a system setting. */
	private List<String> system(int item) {
		tap(R.id.lv_menu1, 1);
		tap(R.id.lv_menu2, item);
		List<String> rows = new ArrayList<String>();
		// Row names carry their value, as in "Contrast : 40", so the comparisons check labels and
		// values together.
		for (int i = 0; i < adapter(R.id.lv_menu3).getCount(); i++) rows.add(((ConfigListAdapter.Item) adapter(R.id.lv_menu3).getItem(i)).name);
		return rows;
	}

	private void pick(int value) {
		// The newest dialog is the number picker that tapping a numeric row has just opened.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.np_number_picker)).setValue(value);
		Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private void send() {
		mActivity.findViewById(R.id.btn_send).performClick();
		Host.click(Host.dialog(mActivity, R.string.cfg_dlg_send_msg), AlertDialog.BUTTON_POSITIVE);
	}

	private int word(String file, int index) throws Exception {
		// Settings files are arrays of little-endian 32-bit words, so for example word 11 is read
		// from bytes 44 to 47.
		return ByteBuffer.wrap(Files.readAllBytes(camera.file(file).toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(4 * index);
	}

	@Test
	public void typeOneSettingsShowTheCamerasValuesAndChangesReachIt() throws Exception {
		connect(1);
		openSettings();
		assertArrayEquals(new int[] { 1, 1, 3, 4, 2, 5, 3, 4, 7, 0, 0, 0 }, basicSelections());
		assertEquals(Arrays.asList("Time zone : -05:00"), system(0));
		assertEquals(2, system(1).size());
		assertEquals(1, adapter(R.id.lv_menu3).getSelectedIdx());
		assertEquals(Arrays.asList("Brightness : 60", "Contrast : 40", "Sharpness : 70", "Default"), system(2));
		assertEquals(Arrays.asList("Manual event ratio : 40", "Auto event ratio : 30", "Parking event ratio : 30"), system(3));

		// Basic row 8 starts at selection 7, which matches word 11 of config.dat, so picking its
		// row 2 should store 2 in that word.
		tap(R.id.lv_menu1, 0);
		tap(R.id.lv_menu2, 8);
		tap(R.id.lv_menu3, 2); // input voltage
		system(2);
		tap(R.id.lv_menu3, 1); // contrast
		pick(90);
		send();
		Host.untilToast(mActivity, R.string.cfg_save_ok);
		// The camera moves config.update onto config.dat when it applies it, so once the upload
		// file is gone the change is stored.
		until("config.dat applied", () -> !camera.file("config.update").exists());
		assertEquals(2, word("config.dat", 11));
		// Reconnecting reads the settings from the camera again, so the checks below see stored
		// values rather than what the screen held.
		Host.connect(mActivity);
		openSettings();
		assertEquals(2, basicSelections()[8]);
		assertEquals("Contrast : 90", system(2).get(1));
	}

	@Test
	public void otherModelsShowTheirValuesIncludingStoreTimeAndLcdScreen() throws Exception {
		connect(2);
		openSettings();
		assertArrayEquals(new int[] { 1, 2, 1, 2, 3, 1, 2, 3, 2, 4, 2, 1, 1, 1, 1 }, basicSelections());
		// On this model the picture group has no contrast row.
		assertEquals(Arrays.asList("Brightness : 55", "Sharpness : 65", "Default"), system(2));

		tap(R.id.lv_menu1, 0);
		tap(R.id.lv_menu2, 10);
		// Basic row 10 starts at 2, as word 14 of setup.cfg does, so picking its row 0 should
		// store 0 in that word.
		tap(R.id.lv_menu3, 0); // LCD screen always on
		tap(R.id.lv_menu2, 3);
		tap(R.id.lv_menu3, 1); // store time
		system(3);
		tap(R.id.lv_menu3, 1); // auto event ratio
		pick(40);
		send();
		Host.untilToast(mActivity, R.string.cfg_save_ok);
		until("setup.cfg applied", () -> !camera.file("setup.update").exists());
		assertEquals(0, word("setup.cfg", 14));
		assertEquals(0, word("setup.cfg", 31));
		Host.connect(mActivity);
		openSettings();
		int[] selected = basicSelections();
		assertEquals(0, selected[10]);
		assertEquals(1, selected[3]);
		// Raising the auto ratio from 30 to 40 leaves manual at 40, down from 50, so the three
		// ratios still add up to 100.
		assertEquals(Arrays.asList("Manual event ratio : 40", "Auto event ratio : 40", "Parking event ratio : 20"), system(3));
	}

	@Test
	public void resetShowsTheModelsDefaults() throws Exception {
		connect(2);
		openSettings();
		tap(R.id.lv_menu1, 2);
		Host.click(Host.dialog(mActivity, R.string.cfg_dlg_reset_msg), AlertDialog.BUTTON_POSITIVE);
		// The expected rows differ from what the camera stores, so reset fills in the model's
		// defaults on screen without reading the camera.
		assertArrayEquals(new int[] { 0, 2, 2, 1, 3, 3, 3, 2, 2, 5, 1, 0, 1, 1, 1 }, basicSelections());
		assertEquals(Arrays.asList("Time zone : +00:00"), system(0));
	}

	@Test
	public void sendingToACameraThatRefusesTheFileOrIsGoneGivesTheErrorCode() throws Exception {
		connect(1);
		openSettings();
		// A directory named config.update keeps the upload from being written, which gives error
		// -11; once the camera is stopped, the same send fails with -12.
		camera.file("config.update").mkdir(); // the camera can't store the upload
		send();
		until("the refusal toast", () -> (mActivity.getString(R.string.cfg_save_err) + " (err = -11)").equals(Host.toast()));
		mCamera.stop();
		send();
		until("the error toast", () -> (mActivity.getString(R.string.cfg_save_err) + " (err = -12)").equals(Host.toast()));
	}

	@Test
	public void formattingTheSdCardEmptiesTheRecordings() throws Exception {
		connect(1);
		// A 10-byte file in normal stands in as one recording for the format to delete.
		File recording = camera.file("normal/REC_20260101_100000.avi");
		Files.write(recording.toPath(), new byte[10]);
		openSettings();
		tap(R.id.lv_menu1, 3);
		Host.click(Host.dialog(mActivity, R.string.cfg_dlg_sdfmt_msg), AlertDialog.BUTTON_POSITIVE);
		Host.untilToast(mActivity, R.string.cfg_dlg_sdfmt_complete);
		assertEquals(0, camera.file("normal").list().length);

		// With the camera stopped the second format cannot finish, and leaving settings while it
		// runs must still end with the failure toast.
		mCamera.stop();
		tap(R.id.lv_menu1, 3);
		Host.click(Host.dialog(mActivity, R.string.cfg_dlg_sdfmt_msg), AlertDialog.BUTTON_POSITIVE);
		mActivity.findViewById(R.id.btn_cancel).performClick(); // the user leaves while it runs
		Host.untilToast(mActivity, R.string.cfg_dlg_sdfmt_fail);
	}
}
