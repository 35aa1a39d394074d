/*
 * Wraps the system WifiManager to read the current connection, switch Wi-Fi on and off, and add,
 * enable, disable or remove saved network configurations. Most methods return false or null when
 * the system service could not be obtained. tryConnect builds a configuration from a scan result
 * and a password, adds it, and stores the id the platform assigns in mLatestNetworkId. The
 * prefix-based methods walk the configured network list and act on each entry whose stored SSID
 * starts with the given text.
 */
package kr.co.cyvinia.dashcam;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiConnector {
	private WifiManager mWifiManager;
	
	/**
	 * Starts at -1 and is then set to the id returned by addNetwork in tryConnect, which is also
	 * -1 when adding fails.
	 */
	private int mLatestNetworkId;

	public WifiConnector(Context context) {
		mLatestNetworkId = -1;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}
	
	public WifiInfo getConnectionInfo() {
		if (mWifiManager == null)
			return null;
		
		return mWifiManager.getConnectionInfo();
	}
	
	public String getConnectionSSID(WifiInfo wifiInfo) {
		if (wifiInfo == null)
			return null;
		
		String sSSID = wifiInfo.getSSID();
		// The platform wraps SSIDs that decode as UTF-8 in double quotes, so "\"WCBB_01\"" becomes
		// WCBB_01; replace removes every quote, not only the outer pair.
		if (sSSID.startsWith("\"")) {
			sSSID = sSSID.replace("\"", "");
		}
		
		return sSSID;
	}
	
	public boolean isWifiEnabled() {
		if (mWifiManager == null)
			return false;
		
		return mWifiManager.isWifiEnabled();
	}
	
	public boolean setWifiEnabled(boolean enabled) {
		if (mWifiManager == null)
			return false;
		
		return mWifiManager.setWifiEnabled(enabled);
	}

	public boolean resetWifi() {
		if (mWifiManager == null)
			return false;

		// The result of switching off is ignored, so the value returned reflects only the request
		// to switch back on.
		mWifiManager.setWifiEnabled(false);
		return mWifiManager.setWifiEnabled(true);
	}

	public boolean tryConnect(ScanResult targetResult, String password) {
		if (mWifiManager == null)
			return false;

		// The security type is chosen by substring of the capability string, checked as WEP first,
		// then WPA (which also matches WPA2), else open; for example "[WPA2-PSK-CCMP][ESS]" takes
		// the WPA branch.
		WifiConfiguration wfc = new WifiConfiguration();

		// Configuration SSIDs must be quoted to be read as text rather than hex.
		wfc.SSID = "\"" + targetResult.SSID + "\"";
		wfc.status = WifiConfiguration.Status.DISABLED;
		wfc.priority = 40;

		// WEP
		if (targetResult.capabilities.contains("WEP")) {
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

			// The quoted key is read as an ASCII key rather than hex digits, and it goes in key
			// slot 0.
			wfc.wepKeys[0] = "\"" + password + "\"";
		}
		// WPA
		else if (targetResult.capabilities.contains("WPA")) {
			wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

			// Quoting marks the pre-shared key as a passphrase rather than a raw hex key.
			wfc.preSharedKey = "\"" + password + "\"";
		}
		// Open
		else {
			wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}

		// addNetwork returns the new id, or -1 on failure; the field keeps the value either way.
		mLatestNetworkId = mWifiManager.addNetwork(wfc);

		if (mLatestNetworkId != -1) {
			mWifiManager.saveConfiguration();

			// Passing true also disables every other configured network so that only this one is
			// tried. A true result means only that the request was accepted, and the actual
			// connection is reported later through network state broadcasts.
			boolean bOK = mWifiManager.enableNetwork(mLatestNetworkId, true);
			if (bOK) {
				return true;
			}
		}

		return false;
	}
	
	public boolean disconnect() {
		if (mWifiManager == null)
			return false;
		
		return mWifiManager.disconnect();
	}

	public boolean disableNetwork(int networkId) {
		return mWifiManager.disableNetwork(networkId);
	}

	public boolean disableNetworkStartsWith(String targetSSID) {
		if (mWifiManager == null)
			return false;

		List<WifiConfiguration> wifiConfigs = mWifiManager.getConfiguredNetworks();
		// A null list gives false; otherwise the method returns true even if no SSID matched.
		if (wifiConfigs == null)
			return false;

		for (WifiConfiguration wifiConfig : wifiConfigs) {
			if (wifiConfig.SSID == null)
				continue;

			// Stored SSIDs are normally kept in quotes, so targetSSID is compared against the
			// quoted form and needs a leading quote to match a quoted entry.
			if (wifiConfig.SSID.startsWith(targetSSID)) {
				mWifiManager.disableNetwork(wifiConfig.networkId);
			}
		}

		return true;
	}

	public boolean removeNetworkStartsWith(String targetSSID) {
		if (mWifiManager == null)
			return false;

		List<WifiConfiguration> wifiConfigs = mWifiManager.getConfiguredNetworks();
		if (wifiConfigs == null)
			return false;

		for (WifiConfiguration wifiConfig : wifiConfigs) {
			if (wifiConfig.SSID == null)
				continue;

			if (wifiConfig.SSID.startsWith(targetSSID)) {
				mWifiManager.disableNetwork(wifiConfig.networkId);
				// Each match is disabled before it is removed, and saveConfiguration after the
				// loop persists all removals at once.
				mWifiManager.removeNetwork(wifiConfig.networkId);
			}
		}

		mWifiManager.saveConfiguration();
		
		return true;
	}

	public interface OnConnectResult {
		public void onConnectResult(boolean result, WifiInfo wifiInfo);
	}

}
