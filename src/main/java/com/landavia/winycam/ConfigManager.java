/*
 * Moves the camera's configuration between the device and a ConfigData object. Loading logs in
 * anonymously over FTP to CommandSocket.IP, downloads the model's configuration file into the
 * download folder and parses it with a native call. Saving runs the model's native writer to
 * produce an update file, then uploads that file the same way. After the upload attempt, it starts
 * a thread that sends the configuration command over the command socket. Each FTP session closes
 * its stream, logs out only after a successful login, and disconnects if it is still connected.
 */
package com.landavia.winycam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import kr.co.cyvinia.dashcam.CommandSocket;
import kr.co.cyvinia.dashcam.MyApplication;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class ConfigManager {
	public static final int BCFG_USE_EVENT_MODE_DEFAULT = 0;
	public static final int BCFG_FRONT_CAMERA_QUILITY_DEFAULT = 2;
	public static final int BCFG_BACK_CAMERA_QUILITY_DEFAULT = 2;
	public static final int BCFG_MOTION_SENSITIVE_DEFAULT = 3;
	public static final int BCFG_IMPACT_SENSITIVE_PARKING_DEFAULT = 3;
	public static final int BCFG_IMPACT_SENSITIVE_DRIVING_DEFAULT = 3;
	public static final int BCFG_SPEAKER_VOLUME_DEFAULT = 2;
	public static final int BCFG_MIC_VOLUME_DEFAULT = 2;
	public static final int BCFG_VOLTAGE_DEFAULT = 6;
	public static final int BCFG_TV_OUT_DEFAULT = 1;
	public static final int BCFG_USE_OSD_DEFAULT = 0;
	public static final int BCFG_USE_LED_DEFAULT = 1;
	public static final int BCFG_USE_DUAL_CHANNEL_DEFAULT = 1;
	public static final int BCFG_SCREEN_SAVER_DEFAULT = 0;

	public static final int SCFG_TIME_ZONE_DEFAULT = 9;
	public static final int SCFG_SENSOR_DEFAULT = 50;
	public static final int SCFG_SDCARD_MANUAL_EVT_RATIO_DEFAULT = 60;
	public static final int SCFG_SDCARD_AUTO_EVT_RATIO_DEFAULT = 20;
	public static final int SCFG_SDCARD_PARK_EVT_RATIO_DEFAULT = 20;
	public static final int SCFG_IS_DSP_DEFAULT = 0;

	static {
		// The native methods below resolve against this library when the class is first
		// initialized; if the library cannot be loaded, class initialization fails.
		System.loadLibrary("configdat");
	}

	/**
	 * Both native savers take the data plus the downloaded file path and the update file path.
	 * saveConfigurationToFTP passes back a negative result unchanged and otherwise uploads the
	 * file at the update path.
	 */
	private static native int nativeSaveOemConfig(ConfigData config_data, String config_dat_path, String config_update_path);
	private static native int nativeSaveBaseConfig(ConfigData config_data, String config_dat_path, String config_update_path);

	/**
	 * Returns the parsed configuration for mtype, or null when login, the reply check, retrieval
	 * or the network fails. Any earlier local copy is deleted first, so a stale file from a
	 * previous run is never parsed.
	 */
	public static ConfigData loadConfigurationFromFTP(int mtype){
		ConfigData config_data = null;
		OutputStream output = null;
		FTPClient ftp = new FTPClient();
		File folder = new File(MyApplication.DOWNLOAD_PATH);
		boolean bLogin = false;
		// The folder must exist before FileOutputStream can create the download file inside it.
		if(!folder.exists()){
			folder.mkdirs();
		}
		File file = new File(WinySingleton.getInstance().getDownloadFullPath(mtype));
		if(file.exists()){
			file.delete();
		}
		try {
			// With no port given, the client connects on the default FTP port.
			ftp.connect(CommandSocket.IP);

			if(ftp.login("anonymous", "")){
				bLogin = true;
			}else{
				return null;
			}

			// This is the reply to the login just sent.
			int reply = ftp.getReplyCode();

			if(!FTPReply.isPositiveCompletion(reply)) {
				return null;
			}
			// Passive mode has the client open the data connection, and it is set before any
			// transfer starts.
			ftp.enterLocalPassiveMode();
			output = new FileOutputStream(file);
			// Binary type keeps the configuration bytes unchanged, where ASCII type could rewrite
			// line endings.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			// A refused retrieval leaves an empty local file, so it returns null too.
			if(!ftp.retrieveFile(WinySingleton.getInstance().getConfigurationName(mtype), output)) {
				return null;
			}

		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			// A transfer broken off leaves a partial file, which is not parsed.
			e.printStackTrace();
			return null;
		}
		finally {
			// This block also runs on each early return above. Closing here flushes the downloaded
			// bytes to disk before the file is parsed below.
			if (output != null) {
				try {
					output.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			// Logout is sent only when login succeeded.
			if(bLogin){
				try {
					ftp.logout();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				if(ftp.isConnected()) {
					ftp.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// When no file was created, this returns null, the same result as the returns above.
		if(file.exists()){
			config_data = nativeLoadConfig(file.getAbsolutePath());
		}
		return config_data;
	}

	/**
	 * Parses the file at the given path and returns the result as a ConfigData.
	 */
	private static native ConfigData nativeLoadConfig(String config_file_path);
	
	// Returns 0 on success, the native error when saving fails, -10 on login failure,
	// -11 on a negative reply, -12 on a socket error and -13 on other I/O errors.
	public static int saveConfigurationToFTP(ConfigData config_data, int mtype){
		String config_dat_path = WinySingleton.getInstance().getDownloadFullPath(mtype);
		String config_update_path = WinySingleton.getInstance().getUpdateFullPath(mtype);
		int ret = 0;
		// MODEL_TYPE1 uses the base writer, and every other model type uses the OEM writer.
		if(WinySingleton.getInstance().getModelType() == MyApplication.MODEL_TYPE1){
			ret = nativeSaveBaseConfig(config_data, config_dat_path, config_update_path);
		}else{
			ret = nativeSaveOemConfig(config_data, config_dat_path, config_update_path);
		}
		// A negative native result skips the whole upload, so sendFinishCmd is not called in that
		// case.
		if(ret >= 0){
			InputStream input = null;
			FTPClient ftp = new FTPClient();
			boolean bLogin = false;
			try {
				ftp.connect(CommandSocket.IP);

				if(ftp.login("anonymous", "")){
					bLogin = true;
				}else{
					return -10;
				}

				int reply = ftp.getReplyCode();

				if(!FTPReply.isPositiveCompletion(reply)) {
					return -11;
				}
				ftp.enterLocalPassiveMode();
				// The update file written by the native saver is uploaded under its own file name
				// into the session's current directory.
				File f = new File(config_update_path);
				input = new FileInputStream(f);
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				// The camera refusing the file is a negative reply too.
				if(!ftp.storeFile(f.getName(), input)) {
					return -11;
				}
				return 0;
			} catch (SocketException e) {
				// Control falls out of the try here, and once the finally block has run, the
				// method returns -12.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return -13;
			}
			finally {
				if(input != null){
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(bLogin){
					try {
						ftp.logout();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					if(ftp.isConnected()) {
						ftp.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// This runs on every exit from the upload attempt, failures included, but only
				// after the native save has succeeded.
				sendFinishCmd();
			}
			return -12;
		}else{
			return ret;
		}
	}

	/**
	 * Sends the configuration command on a new thread with a new CommandSocket, so the caller is
	 * not blocked by socket I/O. An IOException is only printed, and the caller gets no result.
	 */
	public static void sendFinishCmd(){
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				CommandSocket sock = new CommandSocket();
				try {
					sock.sendCFGCmd();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Overwrites fields with the defaults for the current model type, and any other model type
	 * leaves config_data untouched. Fields that are not named keep their current values.
	 * config_data and the cameraInfo elements it uses must be non-null.
	 */
	public static void setConfigurationDefault(ConfigData config_data) {
		int i;
		if(WinySingleton.getInstance().getModelType() == MyApplication.MODEL_TYPE1){
			config_data.statusUseEventMode = BCFG_USE_EVENT_MODE_DEFAULT;
			config_data.statusFrontCameraQuility = BCFG_FRONT_CAMERA_QUILITY_DEFAULT;
			config_data.statusBackCameraQuility = BCFG_BACK_CAMERA_QUILITY_DEFAULT;
			config_data.statusMotionSensitive = BCFG_MOTION_SENSITIVE_DEFAULT;
			config_data.statusImpactSensitiveParking = BCFG_IMPACT_SENSITIVE_PARKING_DEFAULT;
			config_data.statusImpactSensitiveDriving = BCFG_IMPACT_SENSITIVE_DRIVING_DEFAULT;
			config_data.statusSpeakerOnOff = 1;
			config_data.statusSpeakerVolume = BCFG_SPEAKER_VOLUME_DEFAULT;
			config_data.statusMic = 1;
			config_data.statusMicVolume = BCFG_MIC_VOLUME_DEFAULT;
			config_data.statusVoltage = BCFG_VOLTAGE_DEFAULT;
			config_data.statusTvOut = BCFG_TV_OUT_DEFAULT;
			config_data.statusUseLED = BCFG_USE_LED_DEFAULT;
			config_data.statusUseDualChannel = BCFG_USE_DUAL_CHANNEL_DEFAULT;
			config_data.timeZone = SCFG_TIME_ZONE_DEFAULT;
			config_data.statusIsDST = SCFG_IS_DSP_DEFAULT;
			// For the first model, only camera 0's brightness, contrast and sharpness are set,
			// each to 50.
			config_data.cameraInfo[0].brightness = SCFG_SENSOR_DEFAULT;
			config_data.cameraInfo[0].contrast = SCFG_SENSOR_DEFAULT;
			config_data.cameraInfo[0].sharpness = SCFG_SENSOR_DEFAULT;
			config_data.manualEventRatio = SCFG_SDCARD_MANUAL_EVT_RATIO_DEFAULT;
			config_data.autoEventRatio = SCFG_SDCARD_AUTO_EVT_RATIO_DEFAULT;
			config_data.parkEventRatio = SCFG_SDCARD_PARK_EVT_RATIO_DEFAULT;
		} else if(WinySingleton.getInstance().getModelType() == MyApplication.MODEL_TYPE2){
			config_data.statusUseEventMode = BCFG_USE_EVENT_MODE_DEFAULT;
			config_data.statusFrontCameraQuility = BCFG_FRONT_CAMERA_QUILITY_DEFAULT;
			config_data.statusBackCameraQuility = BCFG_BACK_CAMERA_QUILITY_DEFAULT;
			config_data.statusStoreTime = 1;
			config_data.statusMotionSensitive = BCFG_MOTION_SENSITIVE_DEFAULT;
			config_data.statusImpactSensitiveParking = BCFG_IMPACT_SENSITIVE_PARKING_DEFAULT;
			config_data.statusImpactSensitiveDriving = BCFG_IMPACT_SENSITIVE_DRIVING_DEFAULT;
			config_data.statusSpeakerOnOff = 1;
			config_data.statusSpeakerVolume = BCFG_SPEAKER_VOLUME_DEFAULT;
			config_data.statusMic = 1;
			config_data.statusMicVolume = BCFG_MIC_VOLUME_DEFAULT;
			// This model uses 5 here, where the first model uses BCFG_VOLTAGE_DEFAULT, which is 6.
			config_data.statusVoltage = 5;
			config_data.statusAutoParkingMode = 0;
			config_data.statusLcdTime = 1;
			// With the constants above, these give statusTvOut 1 - 1 = 0 and statusUseOSD 0 ^ 1 =
			// 1, the reverse of how the first model sets the TV-out value.
			config_data.statusTvOut = BCFG_TV_OUT_DEFAULT - 1;
			config_data.statusUseOSD = BCFG_USE_OSD_DEFAULT ^ 1;
			config_data.useAcc = 0;
			config_data.statusUseLED = BCFG_USE_LED_DEFAULT;
			config_data.statusUseDualChannel = BCFG_USE_DUAL_CHANNEL_DEFAULT;
			// This sets 0 directly instead of SCFG_TIME_ZONE_DEFAULT, which is 9.
			config_data.timeZone = 0;
			config_data.statusIsDST = SCFG_IS_DSP_DEFAULT;
			config_data.cameraInfo[0].brightness = SCFG_SENSOR_DEFAULT;
			config_data.cameraInfo[0].contrast = SCFG_SENSOR_DEFAULT;
			config_data.cameraInfo[0].sharpness = SCFG_SENSOR_DEFAULT;

			// These ratios total 30 + 20 + 0 = 50, while the first model's constants total 60 + 20
			// + 20 = 100.
			config_data.autoEventRatio = 30;
			config_data.parkEventRatio = 20;
			config_data.manualEventRatio = 0;

			config_data.statusParking = 0;
			config_data.statusPip = 0;
			config_data.valueCalibrationX = 0;
			config_data.valueCalibrationY = 0;
			config_data.infinityOverwrite = 1;
			config_data.autoEvtOverwrite = 1;
			config_data.manualEvtOverwrite = 0;
			config_data.parkEvtOverwrite = 1;
			config_data.accelerStat = 1;
			config_data.forceFormat = 0;
			config_data.cutoff = 0;
			config_data.lcdBrightness = 0;
			config_data.screenSaver = BCFG_SCREEN_SAVER_DEFAULT;
			config_data.tempProtect = 1;
			config_data.pmEvtDetec = 1;
			config_data.continousSec = 25;
			config_data.forceTimeSetting = 0;
			config_data.tvOut = 0;
			config_data.userSetTime = 0;

			config_data.cameraInfo[0].videoResolution = 2;
			config_data.cameraInfo[0].videoQuality = 0;
			config_data.cameraInfo[0].videoFrameRate = 30;
			config_data.cameraInfo[0].cameraRotate = 0;
			// These repeat the value 50 already set from SCFG_SENSOR_DEFAULT above.
			config_data.cameraInfo[0].brightness = 50;
			config_data.cameraInfo[0].contrast = 50;
			config_data.cameraInfo[0].sharpness = 50;
			// Clears three pad entries for this camera. The pad array must be non-null and hold at
			// least three entries, or this throws.
			for(i = 0; i < 3; i++) {
				config_data.cameraInfo[0].pad[i] = 0;
			}
			// Cameras 1 to 3 share resolution 4 and frame rate 30, and they differ only in
			// videoQuality: camera 1 uses 0, while cameras 2 and 3 use 1.
			config_data.cameraInfo[1].videoResolution = 4;
			config_data.cameraInfo[1].videoQuality = 0;
			config_data.cameraInfo[1].videoFrameRate = 30;
			config_data.cameraInfo[1].cameraRotate = 0;
			config_data.cameraInfo[1].brightness = 50;
			config_data.cameraInfo[1].contrast = 50;
			config_data.cameraInfo[1].sharpness = 50;
			for(i = 0; i < 3; i++) {
				config_data.cameraInfo[1].pad[i] = 0;
			}
			config_data.cameraInfo[2].videoResolution = 4;
			config_data.cameraInfo[2].videoQuality = 1;
			config_data.cameraInfo[2].videoFrameRate = 30;
			config_data.cameraInfo[2].cameraRotate = 0;
			config_data.cameraInfo[2].brightness = 50;
			config_data.cameraInfo[2].contrast = 50;
			config_data.cameraInfo[2].sharpness = 50;
			for(i = 0; i < 3; i++) {
				config_data.cameraInfo[2].pad[i] = 0;
			}
			config_data.cameraInfo[3].videoResolution = 4;
			config_data.cameraInfo[3].videoQuality = 1;
			config_data.cameraInfo[3].videoFrameRate = 30;
			config_data.cameraInfo[3].cameraRotate = 0;
			config_data.cameraInfo[3].brightness = 50;
			config_data.cameraInfo[3].contrast = 50;
			config_data.cameraInfo[3].sharpness = 50;
			for(i = 0; i < 3; i++) {
				config_data.cameraInfo[3].pad[i] = 0;
			}
			// The fifth record is cleared to all zeros.
			config_data.cameraInfo[4].videoResolution = 0;
			config_data.cameraInfo[4].videoQuality = 0;
			config_data.cameraInfo[4].videoFrameRate = 0;
			config_data.cameraInfo[4].cameraRotate = 0;
			config_data.cameraInfo[4].brightness = 0;
			config_data.cameraInfo[4].contrast = 0;
			config_data.cameraInfo[4].sharpness = 0;
			for(i = 0; i < 3; i++) {
				config_data.cameraInfo[4].pad[i] = 0;
			}
			// The top-level pad is cleared last, indexes 0 to 1937.
			for(i = 0; i < 1938; i++) {
				config_data.pad[i] = 0;
			}
		}
	}
}
