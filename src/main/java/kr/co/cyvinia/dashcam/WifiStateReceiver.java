/*
 * Listens for Wi-Fi on/off and network state broadcasts and forwards Wi-Fi network state changes,
 * with the current SSID, to one listener. registerReceiver creates and registers a receiver only
 * when none exists, and unregisterReceiver clears it, so repeated calls to either are ignored.
 * On/off changes are only logged. A network change reaches the listener only when it is of Wi-Fi
 * type, a listener is set, and the connection info gives a non-empty SSID other than the
 * platform's unknown placeholder.
 */
package kr.co.cyvinia.dashcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiStateReceiver {
	private static final String LOG_TAG = WifiStateReceiver.class.getSimpleName();
	
	private final Context mContext;
	private WifiManager mWifiManager;
	private BroadcastReceiver mWifiStateChangedReceiver;

	private OnReceiveWifiState mOnReceiveWifiState;
	
	public WifiStateReceiver(Context context) {
		mContext = context;
		mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}

	public void registerReceiver() {
		// The field doubles as the registered flag, which keeps the same receiver from being
		// registered twice.
		if (mWifiStateChangedReceiver != null)
			return;
		
		mWifiStateChangedReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String strAction = intent.getAction();
				if (strAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					// Only logged; 0 is used if the extra is absent.
					int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
					Log.d(LOG_TAG, "Wifi State : " + state);
				} else if (strAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					NetworkInfo info = (NetworkInfo) intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);
					
					int networkType = info.getType();
					if (networkType == ConnectivityManager.TYPE_WIFI) {
						NetworkInfo.State nState = info.getState();
						NetworkInfo.DetailedState dState = info.getDetailedState();
						
						Log.d(LOG_TAG, "Network State : [" + info.getExtraInfo() + "] " + nState.toString() +  " " + dState.name());
						
						if (mOnReceiveWifiState != null) {
							String ssid = null;
							// The SSID comes from the manager's current connection info, not from
							// the broadcast itself.
							WifiInfo connectedWifiInfo = mWifiManager.getConnectionInfo();
							if (connectedWifiInfo != null) {
								ssid = connectedWifiInfo.getSSID();
								if (ssid != null) {
									// Quotes are stripped the same way as in
									// WifiConnector.getConnectionSSID, so listeners can compare
									// the SSID with ScanResult.SSID directly.
									if (ssid.startsWith("\"")) {
										ssid = ssid.replace("\"", "");
									}
								}
							}

							// The platform reports "<unknown ssid>" when no network is associated,
							// so such broadcasts never reach the listener.
							if ((ssid != null) && (ssid.length() != 0) && (!ssid.equals("<unknown ssid>")))
								mOnReceiveWifiState.onReceiveWifiState(ssid, info);
						}
					}
				}
			}
		};
		
		IntentFilter receiverFilter = new IntentFilter();
		
		receiverFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		receiverFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		mContext.registerReceiver(mWifiStateChangedReceiver, receiverFilter);
	}
	
	public void unregisterReceiver() {
		if (mWifiStateChangedReceiver == null)
			return;
		
		mContext.unregisterReceiver(mWifiStateChangedReceiver);
		// Clearing the field allows registerReceiver to register a new receiver later.
		mWifiStateChangedReceiver = null;
	}
	
	public void setOnReceiveWifiState(OnReceiveWifiState onReciveWifiState) {
		mOnReceiveWifiState = onReciveWifiState;
	}

	public interface OnReceiveWifiState {
		public void onReceiveWifiState(String ssid, NetworkInfo info);
	}

}
