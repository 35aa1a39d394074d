/*
 * Holds a firmware download URI, its file name and its FWVersion as public fields.
 */
package kr.co.cyvinia.dashcam;

public class FWInfo {
	public String fw_download_uri;
	public String fw_filename;
	public FWVersion fw_ver;
}
