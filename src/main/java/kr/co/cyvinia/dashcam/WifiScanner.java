/*
 * Requests Wi-Fi scans and passes the latest results to a single listener each time the system
 * broadcasts that scan results are available. The receiver is created once in the constructor and
 * shared by registerReceiver and unregisterReceiver, which must be called in pairs. Results only
 * arrive while the receiver is registered, so register before calling startScan.
 */
package kr.co.cyvinia.dashcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiScanner {
	private Context mContext;
	private WifiManager mWifiManager;
	private BroadcastReceiver mWifiScanReceiver;
	private OnScanComplete mOnScanComplete;

	public WifiScanner(Context context) {
		mContext = context;
		mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		mWifiScanReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The list stays null when the manager is missing, so the listener receives null
				// rather than an empty list.
				List<ScanResult> scanResults = null;

				if (mWifiManager != null) {
					scanResults = mWifiManager.getScanResults();
				}
				
				if (mOnScanComplete != null)
					mOnScanComplete.onScanComplete(scanResults);
			}
		};
	}
	
	public void setOnScanComplete(OnScanComplete onScanComplete) {
		mOnScanComplete = onScanComplete;
	}
	
	public void registerReceiver() {
		mContext.registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}
	
	public void unregisterReceiver() {
		mContext.unregisterReceiver(mWifiScanReceiver);
	}
	
	/**
	 * Wifi Scan 실행
	 */
	public boolean startScan() {
		if (mWifiManager == null)
			return false;
		
		// A true result means only that a scan was requested; results arrive later through the
		// registered receiver.
		return mWifiManager.startScan();
	}
	
	public interface OnScanComplete {
		public void onScanComplete(List<ScanResult> scanResults);
	}
	
}
