/*
 * Drives the app's start screen. On first display it checks whether the internet is reachable and,
 * if so, compares the downloaded firmware with the server's and offers to download a newer one.
 * The start button instead turns on WiFi if needed, lets the user pick a network, and sends a time
 * command over the command socket before switching to the menu screen. Network work runs on plain
 * threads or thread-pool AsyncTasks, and results return through mHandler or onPostExecute.
 * FWManager holds the shared state: it supplies local and server firmware info and receives the
 * device's version.
 */
package kr.co.cyvinia.dashcam;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jnm.android.widget.ScalableLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import kr.co.solvodor.app.SimpleDialog;
import kr.co.solvodor.widget.ProgressView;
import kr.co.solvodor.widget.SimpleToast;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Start screen of the dash-cam app
 */
public class StartFragment extends Fragment implements View.OnClickListener {
	private static final String LOG_TAG = StartFragment.class.getSimpleName();

	/**
	 * Inflated root view; sendTimeCommandAsync also uses it as the parent of its progress overlay.
	 */
	private View mRootView;

	/**
	 * Process-wide firmware manager; this class reads firmware info from it and stores the version
	 * the device reports.
	 */
	private FWManager mFWManager = FWManager.getInstance();
	private SimpleToast mToast;

	private Button mBtnStart;
	private Button mBtnFWDownload;
	private TextView mTvVersion;
	/**
	 * Set only by the start button. While it is false, each onCreateView triggers the automatic
	 * firmware check, so a return to this retained fragment after connecting skips that check.
	 */
	private boolean mStarted = false;


	/**
	 * Server-check popup created by showPopup and dismissed by mHandler once the reachability
	 * probe reports.
	 */
	private ProgressDialog mPopupDialog;
	/**
	 * Created on the first accepted connection and reused on later ones, so the same instance goes
	 * into the back stack again.
	 */
	private MenuFragment mMenuFragment;

	/**
	 * SSID chosen in the selection dialog; it is written to preferences only after the time
	 * command succeeds.
	 */
	private String mConnectedSsid;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_start, container, false);

		int labelId = getActivity().getApplicationInfo().labelRes;
		String label = getActivity().getString(labelId);
		// Builds whose label matches the no-logo app name get the background without the logo; the
		// label text is resolved from the application info.
		if(label.equals(getResources().getString(R.string.app_name_nologo))) {
			ScalableLayout linear_layout = (ScalableLayout)mRootView.findViewById(R.id.ly_content);
			linear_layout.setBackgroundResource(R.drawable.bg_winy_nologo);
		}

		mTvVersion = (TextView) mRootView.findViewById(R.id.tv_version);
		try {
			// The version name comes from the installed package info; if the lookup fails, the
			// label keeps its layout text.
			final String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName; 
			mTvVersion.setText(new StringBuilder(getResources().getString(R.string.version)).append(" : ").append(version).toString());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(); 
		} 

		mBtnStart = (Button) mRootView.findViewById(R.id.btn_start);
		mBtnStart.setOnClickListener(this);
		
		mBtnFWDownload = (Button) mRootView.findViewById(R.id.btn_fw_download);
		mBtnFWDownload.setOnClickListener(this);

		mToast = SimpleToast.getInstance(getActivity());
		// A simulated click sends the startup check through the same onClick path as a manual
		// press of the download button.
		if(!mStarted) {
			mBtnFWDownload.performClick();
		}

		return mRootView;
	}

	/**
	 * 버튼 클릭 핸들러
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View view) {
		// The start button begins the device connection flow; the download button starts the
		// reachability probe, whose result goes to mHandler.
		switch (view.getId()) {
		case R.id.btn_start: // WiFi 연결 후 '연결 요청' 버튼 클릭
			mStarted = true;
			//wifi connection test
			final WifiConnector wifiConnector = new WifiConnector(getActivity());
			// With WiFi off, the user is asked first. Only Yes turns WiFi on and continues to
			// network selection; Cancel does nothing.
			if(!wifiConnector.isWifiEnabled()) {
				final Resources r = getResources();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				final AlertDialog adlg = builder.create();
				adlg.setTitle(r.getString(R.string.wf_dlg_wifi_title));
				adlg.setMessage(r.getString(R.string.wf_dlg_enable_wifi_msg));
				adlg.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						wifiConnector.setWifiEnabled(true);
						openWifiSelectDialog();						
					}
				});
				adlg.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				adlg.show();
			} else {
				openWifiSelectDialog();
			}
				
			break;
		case R.id.btn_fw_download: // 펌웨어 다운로드 버튼 select
			isNetworkAvailable(mHandler, 2000);
			break;
		default:
			break;
		}
	}


	/**
	 * Shows the network picker. An accepted choice dismisses it, records the SSID and calls
	 * sendTimeCommandAsync, whose success callback replaces the container with the menu fragment.
	 */
	private void openWifiSelectDialog() {
		final WifiSelectionDialog dlg = new WifiSelectionDialog(getActivity());
		dlg.setOnClickBtnNext(new WifiSelectionDialog.OnClickBtnNext() {
			// A null SSID, or one without the fixed device prefix, only shows a toast and keeps
			// the dialog open so the user can choose again.
			@Override
			public void onClickBtnNext(WifiSelectionDialog dlg, String ssid) {
				// 블랙박스 연결 아니면 알림
				if(ssid == null || !ssid.startsWith("WCBB_")) {
					mToast.showToast(getResources().getString(R.string.wf_choose_wcbb_wifi));
					return;
				}

				if(mMenuFragment == null) mMenuFragment = new MenuFragment();

				dlg.dismiss();
				mConnectedSsid = ssid;

				sendTimeCommandAsync(new Runnable() {
					@Override
					public void run() {
						// Added to the back stack, so Back returns to this screen with mStarted
						// still true.
						getFragmentManager().beginTransaction().replace(R.id.container, mMenuFragment).addToBackStack(null).commit();
					}
				});
			}
		});
		dlg.show();
	}

	/**
	 * 네트워크 사용 가능 여부 확인
	 * @param handler 
	 *  0 - 네트워크 접속불가
	 *  1 - 네트워크 연결됨
	 * @param waitMiliSecond 기다릴 시간
	 */
	public void isNetworkAvailable(final Handler handler, final int waitMiliSecond) {

		// Always reports through the handler: message 1 if a request to a fixed public URL
		// completes within waitMiliSecond, otherwise message 0. The popup is shown on the calling
		// thread before any thread starts.
		showPopup();
		
		new Thread(){
			private volatile boolean responded = false;
			@Override
			public void run() {

				// The request runs on its own thread so the outer thread can give up after the
				// wait limit instead of blocking for the client's own timeout. The inner thread
				// may keep running after the result has been sent.
				new Thread(){
					public void run() {
						HttpGet requestForTest = new HttpGet("http://m.google.com");
						HttpClient client = new DefaultHttpClient();

						try {
							client.execute(requestForTest); // can last...
							// Set only when execute returns without throwing. Any response status
							// counts as reachable; an exception leaves it false.
							responded = true;
						}
						catch (Exception e) {} //긴 Time-Out 때문에 끝까지 진행되는 것을 막기 위해...
						// Shutdown runs on both paths because the catch swallows the exception.
						client.getConnectionManager().shutdown();
					};
				}.start();

				//WainForRespnse...
				int waitingTime = 0;
				try {
					// Polls in 100 ms steps. With waitMiliSecond 2000 the loop sleeps at most 20
					// times, about two seconds, and stops early as soon as responded turns true.
					while(!responded && waitingTime < waitMiliSecond){
						sleep(100); waitingTime += 100;
					}
				} catch (InterruptedException e) {

				}

				finally  {
					// The finally block sends exactly one message even if the sleep is
					// interrupted; an interruption before any response reports 0.
					if(!responded)
					{ 
						handler.sendEmptyMessage(0);
					}
					else {
						handler.sendEmptyMessage(1);
					}
				}
			}
		}.start(); 
	}

	/**
	 * Messages are handled on the looper of the thread that constructed the fragment, not on the
	 * probe threads. Message 1 starts the firmware version check; any other value is treated as a
	 * server failure.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(mPopupDialog != null)
					mPopupDialog.dismiss();

				checkFirmwareAsync();
				break;
			default: // Fail
				if(mPopupDialog != null)
					mPopupDialog.dismiss();  

				mToast.showToast(getResources().getString(R.string.fw_server_notconnect));
				break;
			}
		}

	};

	/**
	 * Shows the server check progress popup
	 */
	private void showPopup() {
		// Not cancelable, so the user can't dismiss it while the probe is pending. Each call
		// replaces the previous reference.
		mPopupDialog = new ProgressDialog(getActivity());
		mPopupDialog.setMessage(getResources().getString(R.string.fw_server_check)); 
		mPopupDialog.setCancelable(false); 
		mPopupDialog.show();
	}

	/**
	 * 펌웨어 버전 체크
	 */
	private void checkFirmwareAsync() {

		// doInBackground returns 0 when an update is needed, 1 when already up to date, 2 when
		// cancelled and -1 when server info is missing. onPostExecute turns these into a download
		// prompt or toasts.
		AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer> () {
			private ProgressDialog mProgressDialog;
			private FWInfo mServerFWInfo;
			// Written by the dialog listeners and read in doInBackground, so it is volatile.
			private volatile boolean mbCancel;

			/**
			 * UI 처리
			 */
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getResources().getString(R.string.fw_chk_ver));
				mProgressDialog.setCancelable(false);
				mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mbCancel = true;
					}
				});
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						mbCancel = true;
					}
				});   

				mProgressDialog.show();
			}

			/**
			 * 펌웨어 버전 체크
			 * @return
			 *  0 - 펌웨어 업데이트 필요
			 *  1 - 업데이트 필요 없음
			 * -1 - 펌웨어 버전 정보 가져오기 실패(서버에 접속할 수 없음)
			 *  2 - 캔슬
			 */
			@Override
			protected Integer doInBackground(Void... params) {
				// Local info may be null, which just means a download is needed. Server info is
				// requested for the current locale.
				FWInfo my_fw_info = mFWManager.getCurrentDownloadedFWInfo();
				mServerFWInfo = mFWManager.getServerFWInfo(getResources().getConfiguration().locale);

				// Missing server info, or a missing version or filename in it, counts as failure
				// before any comparison.
				if(mServerFWInfo == null || 
						mServerFWInfo.fw_ver == null || mServerFWInfo.fw_filename == null) {
					return Integer.valueOf(-1);
				}  

				if(my_fw_info != null && my_fw_info.fw_ver != null && my_fw_info.fw_filename != null) {
					int rtn = mFWManager.versionCompair(my_fw_info.fw_ver, mServerFWInfo.fw_ver); 
					// If versionCompair returns zero or less, the task ends with 1 and no prompt.
					// A greater result, or incomplete local info, falls through to 0.
					if(rtn <= 0) {
						return Integer.valueOf(1);
					}
				}

				// Cancellation is checked only after the server query returns, so Cancel cannot
				// interrupt the query itself.
				if(!mbCancel) return Integer.valueOf(0);
				else return Integer.valueOf(2);
			}

			/**
			 * UI 처리
			 */
			@Override
			protected void onPostExecute(Integer result) { 
				// When the user cancelled, nothing is dismissed or shown here.
				if(!mbCancel) {
					if(mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}

					// Yes on the prompt passes the same server info object to the download task.
					if(result.intValue() == 0) {
						SimpleDialog.showAlertDialog(getActivity(), getResources().getString(R.string.fw_dlg_download_ready_title), 
								getResources().getString(R.string.fw_dlg_download_ready_msg,  mServerFWInfo.fw_ver.toString()), 
								SimpleDialog.BtnMode.YES_NO,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								downloadFirmwareAsync(mServerFWInfo);
							}
						}, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}
								);
					} else if(result.intValue() == 1) {
						mToast.showToast(getResources().getString(R.string.fw_last_version_exist));
					} 
					else if(result.intValue() == 2) {
					} 
					else if(result.intValue() < 0) {
						mToast.showToast(getResources().getString(R.string.fw_chk_ver_fail));
					}

					super.onPostExecute(result);
				}
			} 
		}; 

		// Runs on the thread pool rather than the default serial executor, so it does not wait
		// behind other AsyncTasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 업데이트 실행
	 * @param server_fw_info 원격 서버에서 가져온 버전
	 * 작업 결과:
	 *  1 - 캔슬
	 *  0 - 성공
	 * -1 - 네트웍 오류
	 * -2 - I/O 오류
	 */
	private void downloadFirmwareAsync(final FWInfo server_fw_info) {
		// Without server info there is nothing to download, and no dialog appears.
		if(server_fw_info == null) return;

		AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer> () {

			private ProgressDialog mProgressDialog;
			private volatile boolean mbCancel;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getResources().getString(R.string.fw_chk_ver));
				mProgressDialog.setProgressNumberFormat("%1dKbyte/%2dKbyte");
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mbCancel = true;
					}
				});
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						mbCancel = true;
					}
				});

				mProgressDialog.show();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				String download_uri = server_fw_info.fw_download_uri;

				// The body is written to a temporary file first. It moves into the firmware folder
				// only after a complete, uncancelled download, so a partial file never replaces
				// the existing firmware.
				File destFileTemp = new File(MyApplication.DOWNLOAD_PATH + "/fw.tmp");
				File destDir = new File(MyApplication.DOWNLOAD_PATH);
				// The download folder is created before the output stream opens; otherwise the
				// open throws an IOException, which is reported as -2.
				if(destDir != null && !destDir.exists()) {
					destDir.mkdirs();
				}

				BufferedOutputStream filebos = null;
				int result = 0; 
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = null;

				try {
					filebos = new BufferedOutputStream(new FileOutputStream(destFileTemp));
					httpget = new HttpGet(download_uri); 

					HttpResponse httpResponse = httpclient.execute(httpget);

					// Any status other than 200 is a network error (-1), and nothing is moved.
					if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// Content length is -1 when the server does not send it. That value goes
						// to publishProgress and becomes a max of 0 after division by 1024.
						long filesize = httpResponse.getEntity().getContentLength();
						InputStream is = httpResponse.getEntity().getContent();
						BufferedInputStream httpbis = new BufferedInputStream(is);
						byte[] buf = new byte[10240];
						int len = 0;
						int readedLen = 0;
						// Reads up to 10240 bytes per pass until read returns -1. Cancellation is
						// checked between chunks and leaves result 1, so the move step is skipped.
						while((len = httpbis.read(buf)) >= 0) { 
							if(mbCancel) {
								result = 1; //Cancel
								break;
							}

							// Progress is published before the write, so the count excludes the
							// current chunk. For a 3,000,000-byte file the first update shows 0 of
							// 2929 KB.
							publishProgress(Integer.valueOf(readedLen), Integer.valueOf((int)filesize));
							filebos.write(buf, 0, len);

							readedLen += len;

							try {
								// Pauses 50 ms per chunk to throttle the download. A
								// 3,000,000-byte file needs about 293 chunks, which adds roughly
								// 15 seconds.
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						if(result == 0) {
							File fwNew = new File(MyApplication.FIRMWARE_PATH, server_fw_info.fw_filename); 
							// Rejects server filenames that resolve outside the firmware folder,
							// for example one starting with "../". The resulting IOException
							// reports -2.
							if(!isInsideFolder(new File(MyApplication.FIRMWARE_PATH), fwNew)) {
								throw new IOException("Invalid firmware file name");
							}
							// 기존 자료 삭제
							ArrayList<String> scanTargets = new ArrayList<String>();
							// delete is called on each existing file in the firmware folder before
							// the move, so only the new firmware remains. The removed paths are
							// kept for the media scan.
							File[] fwlist = new File(MyApplication.FIRMWARE_PATH).listFiles();
							for(File f : fwlist) {
								f.delete();
								scanTargets.add(f.getAbsolutePath());
							}
							// If the rename fails, the temp file stays for the finally block to
							// delete, and the result is -2.
							if(!destFileTemp.renameTo(fwNew)) {
								throw new IOException("Moving the firmware failed");
							}
							scanTargets.add(fwNew.getAbsolutePath());
							// Let the media scanner pick up the removed and new firmware files
							String[] scanfiles = new String[scanTargets.size()];
							scanfiles = scanTargets.toArray(scanfiles);
							Context context = getActivity();
							// Scanning both the removed and the new paths lets the media store
							// drop entries for the old files and index the new one.
							MediaScannerConnection.scanFile(context, scanfiles, null, null);
						} 
					} else { // Connection fail.
						result = -1;
					}
				} catch (ClientProtocolException e) {
					result = -1;
					e.printStackTrace();
				} catch (IOException e) {
					// File errors, failed moves and rejected filenames all map to -2.
					result = -2;
				} 
				finally {
					// Cleanup runs on every path: the request is aborted, the client shut down,
					// the stream closed and the temp file removed. After a successful rename the
					// temp path no longer exists, so only leftovers are deleted.
					if(httpget != null)
						httpget.abort();
					if(httpclient != null)
						httpclient.getConnectionManager().shutdown();
					if(filebos != null)
						try {
							filebos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					if(destFileTemp.exists()) { // to clear temporary firmware
						destFileTemp.delete();
					}
				}

				return Integer.valueOf(result);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// Values are in bytes. Dividing by 1024 shows kilobytes in the dialog's number
				// format, so 2,500,000 bytes becomes a max of 2441.
				if(values.length <= 2) {
					mProgressDialog.setMessage(getResources().getString(R.string.downloading));
					mProgressDialog.setMax(values[1].intValue()/1024);
					mProgressDialog.setProgress(values[0].intValue()/1024);
				}
			}

			@Override
			protected void onPostExecute(Integer result) { 
				// After a user cancel nothing is shown. Otherwise negative codes show a server
				// failure toast and 0 shows success.
				if(!mbCancel) {
					if(result.intValue() < 0) { 
						mToast.showToast(getResources().getString(R.string.fw_server_fail));
					} else if(result.intValue() == 1) { //Cancel
					} else if(result.intValue() == 0) {
						mToast.showToast(getResources().getString(R.string.fw_download_succeed)); 
					}

					if(mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}

					super.onPostExecute(result);
				}
			} 
		}; 

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
	}

	/**
	 * Shows an overlay, sends the time command on a pool thread and stores the returned device
	 * info. On success it saves the SSID and runs onOK; on IOException it offers a retry that
	 * calls this method again with the same callback.
	 */
	private void sendTimeCommandAsync(final Runnable onOK) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer> () {
			private ProgressView mProgressView;

			@Override 
			protected void onPreExecute() {
				// The overlay is attached to this fragment's root view and dismissed in
				// onPostExecute for both outcomes.
				mProgressView = new ProgressView(getActivity(), (ViewGroup)mRootView);
				mProgressView.setMessage(getResources().getString(R.string.connecting));
				mProgressView.show();
			}

			@Override
			protected Integer doInBackground(final Void... params) {
				CommandSocket socket = new CommandSocket();
				FWVersion fwver;
				try {
					fwver = socket.sendTimeCmd();
				} catch (IOException e) {
					e.printStackTrace(); 
					return Integer.valueOf(-1);
				}

				// The version and the model type are stored before returning 0. Model name and
				// project name are skipped when null, so earlier stored values remain.
				mFWManager.setBlackBoxFWVersion(fwver);
				// Remember the model of the By WiFi Connection
				putPreference("ModelType", fwver.model);
				if(fwver.modelName != null) putPreference("ModelName", fwver.modelName);
				if(fwver.projectName != null) putPreference("ProjectName", fwver.projectName);

				return Integer.valueOf(0);
			}

			@Override
			protected void onPostExecute(final Integer ret) {
				mProgressView.dismiss();
				if(ret.intValue() == 0) {
					// 연결 성공
					if(onOK != null) {
						// The SSID is saved only on success, and only when a callback was given.
						if(mConnectedSsid != null) putPreference("SSID", mConnectedSsid);
						onOK.run();
					}
				} else if(ret.intValue() < 0) {
					//연결 오류
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					final AlertDialog adlg = builder.create();
					adlg.setMessage(getResources().getString(R.string.tc_fail));
					adlg.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Yes starts a fresh attempt with the same callback. There is no retry
							// limit; each failure shows the dialog again.
							sendTimeCommandAsync(onOK);
						}
					});
					adlg.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					adlg.show();
				}
			}

		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Each call opens the same private preference file and commits synchronously, so the value is
	 * on disk when the call returns.
	 */
	private void putPreference(String name, int value) {
		SharedPreferences settings = getActivity().getBaseContext().getSharedPreferences("com.landavia.winycam", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(name, value);
		editor.commit(); 
	}

	private void putPreference(String name, String value) {
		SharedPreferences settings = getActivity().getBaseContext().getSharedPreferences("com.landavia.winycam", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		editor.commit(); 
	}

	/**
	 * Returns an empty string when the key is absent.
	 */
	private String getPreference(String name) {
		SharedPreferences settings = getActivity().getBaseContext().getSharedPreferences("com.landavia.winycam", Context.MODE_PRIVATE);
		return settings.getString(name, "");
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. A name like "../x" under
	 * "/data/fw" becomes "/data/x" and fails the prefix test.
	 */
	private static boolean isInsideFolder(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/fw2/a" from matching the base
		// "/data/fw".
		if(!base.endsWith(File.separator)) base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

}
