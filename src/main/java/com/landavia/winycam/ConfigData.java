/*
 * Holds one camera configuration as plain public fields, along with nested device and per-camera
 * records. ConfigManager fills it through its native loader, resets it to defaults and hands it to
 * the native savers. No field is checked or set in this class, so every value comes from those
 * callers.
 */
package com.landavia.winycam;

public class ConfigData {
    public static class ConfigDeviceInfo {
		public long language;
	    public byte[] modelName;
	    public long versionMinor1;
	    public long versionMinor2;
	    public long versionMajor;
		public long[] pad;
	}
	public static class ConfigCameraInfo {
	    public long videoResolution;
	    public long videoFrameRate;
	    public long videoQuality;
	    public long cameraRotate;
		public int brightness;
		public int contrast;
		public int sharpness;
		/**
		 * For the second model type, setConfigurationDefault clears indexes 0 to 2 of this array
		 * in each of the five camera records, so each array needs at least three entries.
		 */
		public long[] pad;
	}
	public long statusUseEventMode;
	public long statusFrontCameraQuility;
	public long statusBackCameraQuility;
	public long statusUseDualChannel;
	public long statusStoreTime;
	public long statusMotionSensitive;
	public long statusImpactSensitiveParking;
	public long statusImpactSensitiveDriving;
	public long statusSpeakerVolume;
	public long statusSpeakerOnOff;
	public long statusMicVolume;
	public long statusMic;
	public long statusVoltage;
	public long statusAutoParkingMode;
	public long statusLcdTime;
	public long statusUseOSD;
	public long statusTvOut;
	public long statusUseLED;
	public long useAcc;
	public long statusParking;
	public long statusPip;
	public int valueCalibrationX;
	public int valueCalibrationY;
	public long infinityOverwrite;
	public long autoEvtOverwrite;
	public long manualEvtOverwrite;
	public long parkEvtOverwrite;
	public long accelerStat;
	public long forceFormat;
	public long cutoff;
	public long lcdBrightness;
	public long screenSaver;
	public long tempProtect;
	public long pmEvtDetec;
	public long tvOut;
	public long continousSec;
	public long forceTimeSetting;
	public int timeZone;
	public long statusIsDST;
	public long manualEventRatio;
	public long autoEventRatio;
	public long parkEventRatio;
	public long checksumValue;
	public long userSetTime;
	/**
	 * For the second model type, the default setter clears indexes 0 to 1937, so this array must
	 * hold at least 1938 entries or that loop throws.
	 */
	public long[] pad;
	public ConfigDeviceInfo devInfo;
	/**
	 * The first-model defaults touch only index 0, but the second-model defaults write indexes 0
	 * to 4, so five non-null entries are needed there.
	 */
	public ConfigCameraInfo[] cameraInfo;
}
