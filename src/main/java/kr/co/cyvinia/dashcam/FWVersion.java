package kr.co.cyvinia.dashcam;

/**
 * A firmware version as the camera reports it (CommandSocket.sendTimeCmd) or as a firmware file
 * name writes it (FWManager.getFWVersion).
 */
public class FWVersion {
	public int major;
	public int minor;
	/**
	 * Printed as a plain int, so major 2, minor 1 and build_date 20260101 read as 2.1.20260101.
	 */
	public int build_date;
	/** The camera's model byte. */
	public int model;
	public String modelName;
	public String projectName;

	/**
	 * The version as firmware file names write it: major.minor.build_date.
	 */
	@Override
	public String toString() {
		return major + "." + minor + "." + build_date;
	}
}
