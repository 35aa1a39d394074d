/*
 * Holds the app-wide constants and prepares storage at start-up. The camera URLs are built from
 * CommandSocket.IP, and each recording category (normal, mmc, event, parking) gets its own list
 * query, playback path, FTP path and local download folder. onCreate creates the firmware folder
 * on external storage the first time and registers it in MediaStore so it is listed before any
 * media scan.
 */
package kr.co.cyvinia.dashcam;

import android.app.Application;
import android.content.ContentValues;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class MyApplication extends Application {
	public static final String FW_DOWNLOAD_URI_PREFIX = "http://firmware.example/download/wifi/";
	public static final String FW_DOWNLOAD_URI_PREFIX_WBF20 = "http://firmware.example/download/oem/wbf20/";
	public static final String FW_VER_CHECK_HTML = "last_fw_info.html";
	public static final String MODEL_NAME = "ModelName";
	public static final String PROJECT_NAME = "ProjectName";
	public static final String MODEL_TYPE = "ModelType";
	/**
	 * Model type codes; 0 means no model was identified.
	 */
	public static final int MODEL_NONE = 0;
	public static final int MODEL_TYPE1 = 1;
	public static final int MODEL_TYPE2 = 2;
	public static final int MODEL_TYPE3 = 3;
	public static final String CONFIG_DAT = "config.dat";
	public static final String CONFIG_UPDATE = "config.update";
	public static final String SETUP_UPDATE = "setup.update";
	public static final String SETUP_CFG = "setup.cfg";
	/**
	 * The list query suffix picks the category, for example "?event" lists event recordings, while
	 * VOD_PLAY_E_URL plays them from the "/event" path.
	 */
	public static final String VOD_LIST_URL = "http://" + CommandSocket.IP + "/filelist.cgi";
	public static final String VOD_LIST_N_URL = VOD_LIST_URL + "?normal";
	public static final String VOD_LIST_M_URL = VOD_LIST_URL + "?mmc";
	public static final String VOD_LIST_E_URL = VOD_LIST_URL + "?event";
	public static final String VOD_LIST_P_URL = VOD_LIST_URL + "?parking";
	public static final String VOD_PLAY_URL = "http://" + CommandSocket.IP;
	public static final String VOD_PLAY_N_URL = VOD_PLAY_URL + "/normal";
	public static final String VOD_PLAY_M_URL = VOD_PLAY_URL + "/mmc";
	public static final String VOD_PLAY_E_URL = VOD_PLAY_URL + "/event";
	public static final String VOD_PLAY_P_URL = VOD_PLAY_URL + "/parking";
	public static final String PREFIX_WBF20 = "bb-wbf20_";
	public static final String PREFIX_WBE60 = "tcc_fw_";
	public static final String VOD_DOWNLOAD_N_FTP_PATH = "/normal";
	/**
	 * mmc recordings are fetched from the FTP root, not from a "/mmc" folder.
	 */
	public static final String VOD_DOWNLOAD_M_FTP_PATH = "/";
	public static final String VOD_DOWNLOAD_E_FTP_PATH = "/event";
	public static final String VOD_DOWNLOAD_P_FTP_PATH = "/parking";
	public static final String FW_DEFAULT_LANGUAGE_CODE = "en";
	/**
	 * Resolved once, when the class is loaded, from the external storage root at that moment.
	 */
	public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + "/winyblackbox/download";
	public static final String DOWNLOAD_N_PATH = DOWNLOAD_PATH + "/normal";
	public static final String DOWNLOAD_E_PATH = DOWNLOAD_PATH + "/event";
	public static final String DOWNLOAD_P_PATH = DOWNLOAD_PATH + "/parking";
	public static final String DOWNLOAD_T_PATH = DOWNLOAD_PATH + "/temp";
	public static final String DOWNLOAD_M_PATH = DOWNLOAD_PATH + "/mmc";
	public static final String FIRMWARE_PATH = Environment.getExternalStorageDirectory() + "/winyblackbox/firmware";

	@Override
	public void onCreate() {
		super.onCreate();

		File dir = new File(FIRMWARE_PATH);
		// Registration happens only when the folder was missing, so an existing folder is not
		// inserted again.
		if (dir.exists() == false) {
			dir.mkdirs();

			// -- Add MediaStore for directory
			Uri MediaUri = MediaStore.Files.getContentUri("external");
			ContentValues values = new ContentValues();
			values.put(MediaStore.Files.FileColumns.DATA, dir.getAbsolutePath());
			values.put("format", MtpConstants.FORMAT_ASSOCIATION); // an MTP association is a directory
			// MediaStore stores DATE_MODIFIED in seconds, so the milliseconds are divided by 1000.
			values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
			getContentResolver().insert(MediaUri, values);
		}
	}
}
