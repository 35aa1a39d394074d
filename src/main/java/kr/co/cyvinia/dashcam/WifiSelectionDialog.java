/*
 * Dialog that scans for nearby networks whose SSID starts with WCBB_, lists them, connects to one,
 * and passes the connected SSID to an OnClickBtnNext listener. onCreate registers the scan
 * receiver and starts a thread that requests a scan every three seconds. The first non-null result
 * set fills the list, stops the thread and registers the state receiver; with no matches the
 * dialog closes with a failure toast. A saved SSID match, or a single match, connects at once;
 * otherwise the list and Next button are shown. State broadcasts update row status and, on
 * CONNECTED, call the listener.
 */
package kr.co.cyvinia.dashcam;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import kr.co.solvodor.widget.SimpleToast;

public class WifiSelectionDialog extends Dialog implements
	WifiScanner.OnScanComplete,
	AdapterView.OnItemClickListener,
	WifiStateReceiver.OnReceiveWifiState,
	View.OnClickListener
{
	private static final String WIFI_PASSWORD = "00000000";

	private Context mContext;
	private Resources mResources;
	
	private WifiScanStartThread mWifiScanStartThread;
	private WifiScanner mWifiScanner;
	private WifiConnector mWifiConnector;
	private WifiStateReceiver mWifiStateReceiver;
	
	/**
	 * The network to connect to automatically: the match for the saved "SSID" preference, or the
	 * only listed network.
	 */
	private ScanResult mScanResult;
	
	private ListView mLvWifi;
	private WifiListAdapter mLvWifiAdapter;
	
	private TextView mTxtTry;
	private Button mBtnNext;
	
	private SimpleToast mToast;

	private OnClickBtnNext mOnClickBtnNext;

	public WifiSelectionDialog(Context context) {
		super(context);
		
		mContext = context;
		mResources = context.getResources();
		
		mWifiScanner = new WifiScanner(mContext);
		mWifiConnector = new WifiConnector(mContext);
		mWifiStateReceiver = new WifiStateReceiver(mContext);
		
		mToast = SimpleToast.getInstance(mContext);
		
		setTitle(mResources.getString(R.string.wf_dlg_wifi_title));
	}

	public void setOnClickBtnNext(OnClickBtnNext onClickBtnNext) {
		mOnClickBtnNext = onClickBtnNext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_wifi_list);
		
		mLvWifi = (ListView)findViewById(R.id.lv_wifi);
		mLvWifi.setOnItemClickListener(this);
		// The list and Next button stay hidden while scanning, with mTxtTry shown, until
		// onScanComplete decides whether a choice is needed.
		mLvWifi.setVisibility(View.INVISIBLE);
		
		mLvWifiAdapter = new WifiListAdapter(mContext);
		mLvWifi.setAdapter(mLvWifiAdapter);

		mBtnNext = (Button)findViewById(R.id.btn_next);
		mBtnNext.setOnClickListener(this);
		mBtnNext.setVisibility(View.INVISIBLE);
		
		mTxtTry = (TextView)findViewById(R.id.txt_try);
		
		float fDensity = mContext.getResources().getDisplayMetrics().density;
		// A 400 by 300 dp size converted to pixels; at density 2.0 the window is 800 by 600 px.
		getWindow().setLayout((int)(400 * fDensity), (int)(300 * fDensity));
		
		// The receiver is registered before the scan thread starts so that results from the first
		// scan are delivered.
		mWifiScanner.setOnScanComplete(this);
		mWifiScanner.registerReceiver();
		
		// Main 쓰레드에서 실행시 ANR 발생 가능
		mWifiScanStartThread = new WifiScanStartThread();
		mWifiScanStartThread.start();
		
		// Only the listener is set here; the state receiver itself is registered in
		// onScanComplete.
		mWifiStateReceiver.setOnReceiveWifiState(this);
	}

	@Override
	public void dismiss() {
		if (mWifiScanStartThread.isAlive()) {
			// quit sets the loop flag and interrupts the sleep so the thread stops without waiting
			// out its interval.
			mWifiScanStartThread.quit();
		}
		
		mWifiScanner.unregisterReceiver();
		
		// The state receiver ignores this call when it was never registered, which covers
		// dismissal before any scan result arrived.
		mWifiStateReceiver.unregisterReceiver();
		mWifiStateReceiver.setOnReceiveWifiState(null);
		super.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			if (mOnClickBtnNext != null) {
				ConnectivityManager connManager = (ConnectivityManager)
				mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
				// A connected active network of any type takes this path, and the SSID passed is
				// whatever the Wi-Fi connection info reports.
				NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
				if (activeNetwork != null) {
					if (activeNetwork.isConnected()) {
						WifiInfo wifiInfo = mWifiConnector.getConnectionInfo();
						String ssid = mWifiConnector.getConnectionSSID(wifiInfo);

						mOnClickBtnNext.onClickBtnNext(this, ssid);
						return;
					}
				}

				// Falls back to the Wi-Fi network's own state when there is no active network or
				// it is not connected.
				if (mWifi != null) {
					if (mWifi.isConnected()) {
						WifiInfo wifiInfo = mWifiConnector.getConnectionInfo();
						String ssid = mWifiConnector.getConnectionSSID(wifiInfo);

						mOnClickBtnNext.onClickBtnNext(this, ssid);
						return;
					}
				}

				// The listener gets null when neither check finds a connection.
				mOnClickBtnNext.onClickBtnNext(this, null);
			}
			break;
		}
	}
	
	@Override
	public void onScanComplete(List<ScanResult> scanResults) {
		// Returns without stopping the thread, so scanning continues and a later broadcast can
		// still fill the list.
		if (scanResults == null) {
			mToast.showToast(mResources.getString(R.string.wf_load_err));
    		return;
		}
		
		// Once the list is filled, later broadcasts only stop the thread, so the list shows the
		// first result set.
		if (mLvWifiAdapter.getCount() > 0) {
			mWifiScanStartThread.quit();
			return;
		}

		mLvWifiAdapter.clear();

		for (ScanResult sr : scanResults) {
			// ScanResult.SSID carries no quotes, so a plain prefix test is enough.
			if (!sr.SSID.startsWith("WCBB_"))
				continue;

			WifiListAdapter.Item item = new WifiListAdapter.Item(sr.SSID, sr);
			mLvWifiAdapter.add(item);

			// When several results share the saved SSID, the last one seen is kept.
			if (sr.SSID.equals(getPreference("SSID"))) {
				mScanResult = sr;
			}
		}

		mWifiScanStartThread.quit();
		mLvWifiAdapter.notifyDataSetChanged();
		
		// Registered only now so that status updates have rows to mark; repeated registration is
		// ignored by the receiver.
		mWifiStateReceiver.registerReceiver();
		
		// With zero matches the dialog closes; with one, that network is used even if it differs
		// from the saved SSID; with two or more, only a saved-SSID match connects automatically.
		if (mLvWifiAdapter.getCount() == 0) {
			dismiss();

			mToast.showToast(mResources.getString(R.string.wf_connect_fail));
			return;
		} else if (mLvWifiAdapter.getCount() == 1) {
			WifiListAdapter.Item item = mLvWifiAdapter.getItem(0);
			mScanResult = item.mScanResult;
		}

		if (mScanResult != null) {
			// The result is ignored; success or failure shows up later through onReceiveWifiState.
			mWifiConnector.tryConnect(mScanResult, "00000000");
		} else {
			mTxtTry.setVisibility(View.INVISIBLE);
			mLvWifi.setVisibility(View.VISIBLE);
			mBtnNext.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		WifiListAdapter.Item item = mLvWifiAdapter.getItem(position);
		
		mWifiConnector.tryConnect(item.mScanResult, "00000000");
	}
	
	@Override
	public void onReceiveWifiState(String ssid, NetworkInfo networkInfo) {
		if ((networkInfo == null) || (ssid == null))
			return;

		NetworkInfo.State state = networkInfo.getState();
		
		int count = mLvWifiAdapter.getCount();
		
		for (int i=0; i<count; i++) {
			WifiListAdapter.Item item = mLvWifiAdapter.getItem(i);
			
			// Rows are matched by unquoted SSID, the same form the state receiver passes.
			if (item.mScanResult.SSID.equals(ssid)) {
				switch (state) {
				case CONNECTED:
					item.mDescription = mResources.getString(R.string.wf_status_connected);
					
					break;
				case CONNECTING:
					item.mDescription = mResources.getString(R.string.wf_status_connecting);
					break;
				case DISCONNECTED:
					item.mDescription = mResources.getString(R.string.wf_status_disconnected);
					break;
				case DISCONNECTING:
					item.mDescription = mResources.getString(R.string.wf_status_disconnecting);
					break;
				case SUSPENDED:
					item.mDescription = mResources.getString(R.string.wf_status_suspended);
					break;
				case UNKNOWN:
					item.mDescription = mResources.getString(R.string.wf_status_unknown);
					break;
				default:
					break;
				}
			// 연결된 SSID 가 아닌 경우, 상태 삭제
			} else {
				// When another network connects, status text is cleared from the other rows; for
				// other states those rows keep their text.
				if (state == NetworkInfo.State.CONNECTED) {
					item.mDescription = "";
				}
			}
		}
		
		mLvWifiAdapter.notifyDataSetChanged();
		
		switch (state) {
		case CONNECTED:
			mToast.showToast(mResources.getString(R.string.wf_connected, ssid));
			// Runs on every CONNECTED broadcast, so the listener can be called more than once for
			// the same network.
			mOnClickBtnNext.onClickBtnNext(this, ssid);
			break;
		case CONNECTING:
			mToast.showToast(mResources.getString(R.string.wf_connecting, ssid));
			break;
		case DISCONNECTED:
			mToast.showToast(mResources.getString(R.string.wf_disconnected, ssid));
			break;
		default:
			break;
		}
	}
	
	private class WifiScanStartThread extends Thread {
		/**
		 * Checked once per loop pass; quit sets it and then interrupts any sleep in progress.
		 */
		boolean quit = false;
		
		@Override
		public void run() {
			while (!quit) {
				mWifiScanner.startScan();
				
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					// An interrupt from quit lands here, after which the loop re-checks the flag
					// and ends.
					e.printStackTrace();
				}
			}
		}
		
		public void quit() {
			quit = true;
			interrupt();
		}
	}
	
	public interface OnClickBtnNext {
		public void onClickBtnNext(WifiSelectionDialog dialog, String connectedSSID);
	}

	private String getPreference(String key) {
		// Reads from a named private preferences file rather than the default one, so the value
		// must have been written under the same name.
		SharedPreferences prefs = mContext.getSharedPreferences("com.landavia.winycam", Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}

}
