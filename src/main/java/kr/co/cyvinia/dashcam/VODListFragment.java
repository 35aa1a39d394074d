/*
 * Shows the camera's recorded video files in a list and lets the user tick items. The ticked items
 * can be played in PlayerActivity or copied to local storage over FTP. readHttpVodList fetches
 * plain-text folder listings over HTTP on a worker thread, one request per chosen folder type,
 * then rebuilds the adapter. Each item carries an HTTP path for playback and an FTP path for
 * download. The firmware model read in onCreateView decides whether the three folder checkboxes
 * appear and which remote folders and local directories are used. Each item's check flag, toggled
 * by a tap, is the selection that vodPlay, vodPlayTemp and vodDownload read.
 */
package kr.co.cyvinia.dashcam;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.landavia.winycam.PlayerActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.ArrayList;

import kr.co.solvodor.widget.ImageCheckBox;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VODListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener 
{
	/**
	 * Shared firmware state; only its black-box version is read, once, in onCreateView.
	 */
	private FWManager mFWManager = FWManager.getInstance();

	/**
	 * Receives the view switch that PlayerActivity asks for when it returns; see onActivityResult.
	 */
	private final MenuFragment mParentFragment;
	
	/**
	 * The parent is kept so that, after playback, this fragment can hand over to the live or
	 * download view.
	 */
	public VODListFragment(MenuFragment parent)
	{
		mParentFragment = parent;
	}

	/** For the system, which recreates a fragment of the back stack through this constructor. */
	public VODListFragment()
	{
		this(null);
	}

	private ListView mLvVodList;
	private Button mBtnPlay;
	private Button mBtnDownload;
	private Button mBtnBack;
	private ImageCheckBox mCbN;
	private ImageCheckBox mCbE;
	private ImageCheckBox mCbP;
	
	/**
	 * Captured in onCreateView and read by later methods, including on worker threads, to branch
	 * on the camera model.
	 */
	private FWVersion mFWVerBlackbox;
	/**
	 * The list bound to the ListView; its items are replaced only on the UI thread, and each
	 * item's check flag marks it for play or download.
	 */
	private FileListAdapter mVodListAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_vod_list, container, false);

		mBtnPlay = (Button)rootView.findViewById(R.id.btn_play);
		mBtnDownload = (Button)rootView.findViewById(R.id.btn_download);
		
		mBtnPlay.setOnClickListener(this);
		mBtnDownload.setOnClickListener(this);
		
		mBtnBack = (Button)rootView.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		
		mCbN = (ImageCheckBox)rootView.findViewById(R.id.cb_n);
		mCbE = (ImageCheckBox)rootView.findViewById(R.id.cb_e);
		mCbP = (ImageCheckBox)rootView.findViewById(R.id.cb_p);

		// Must be set before the checkbox branch below and before readHttpVodList, since both
		// branch on its model.
		mFWVerBlackbox = mFWManager.getBlackBoxFWVersion();
		// Only MODEL_TYPE1 has separate N, E and P folders, so only there can the user filter by
		// checkbox, and N starts checked so the first load shows one folder. Other models hide the
		// boxes, and their loads always fetch N alone.
		if ( mFWVerBlackbox.model == MyApplication.MODEL_TYPE1 ) {
			mCbN.setOnClickListener(this);
			mCbE.setOnClickListener(this);
			mCbP.setOnClickListener(this);
			mCbN.setCheck(true);
		} else {
			mCbN.setVisibility(View.GONE);
			mCbE.setVisibility(View.GONE);
			mCbP.setVisibility(View.GONE);
		}
		
		mLvVodList = (ListView)rootView.findViewById(R.id.lv_vodlist);
		mVodListAdapter = new FileListAdapter(getActivity());
		mLvVodList.setAdapter(mVodListAdapter);
		mLvVodList.setOnItemClickListener(this);
		
		// First load; it clears and refills mVodListAdapter, so the adapter must already be bound.
		readHttpVodList();
		
		return rootView;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Branches on the result code, not the request code, since every player launch here uses
		// request 0. Either case removes this list from the back stack before asking the parent to
		// open the other view.
		switch (resultCode) {
		case PlayerActivity.RES_CODE_LIVE:
			getFragmentManager().popBackStack();
			mParentFragment.onClickBtnLiveView();
			break;
		case PlayerActivity.RES_CODE_DOWNLOAD_LIST:
			getFragmentManager().popBackStack();
			mParentFragment.onClickBtnDownloadView();
			break;
		}
	}
	
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.btn_play:
			vodPlay();
			break;
		case R.id.btn_download:
			vodDownload();
			break;
		case R.id.btn_back:
			getFragmentManager().popBackStack();
			break;
		case R.id.cb_n:
			// The box's state is flipped here by hand, then the whole list reloads, and ticks on
			// earlier items are lost because the reload builds new items.
			if ( mFWVerBlackbox.model == MyApplication.MODEL_TYPE1 ) {
				mCbN.setCheck(mCbN.isChecked()?false:true);
				readHttpVodList();
			}
			break;
		case R.id.cb_e:
			if ( mFWVerBlackbox.model == MyApplication.MODEL_TYPE1 ) {
				mCbE.setCheck(mCbE.isChecked()?false:true);
				readHttpVodList();
			}
			break;
		case R.id.cb_p:
			if ( mFWVerBlackbox.model == MyApplication.MODEL_TYPE1 ) {
				mCbP.setCheck(mCbP.isChecked()?false:true);
				readHttpVodList();
			}
			break;
		}		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		FileListAdapter.Item itfile;
		itfile = (FileListAdapter.Item)mVodListAdapter.getItem(position);
		// Only the flag changes; notifying redraws the row so its checkbox image follows.
		itfile.check = ! itfile.check;
		mVodListAdapter.notifyDataSetChanged();
	}	

	/**
	 * Reloads the whole list on a worker thread behind a modal, non-cancelable progress dialog.
	 * The worker fills a list of its own, which replaces the adapter's items on the UI thread.
	 */
	public void readHttpVodList()
	{
		// Emptied at once so stale rows cannot be ticked while the worker runs.
		mVodListAdapter.clear();
		mVodListAdapter.notifyDataSetChanged();
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog mProgressDialog;
			// A separate adapter filled off the UI thread, so the one bound to the ListView is
			// never touched by the worker.
			private final FileListAdapter mList = new FileListAdapter(getActivity());
			
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getResources().getString(R.string.loading));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
			
			@Override
			protected Boolean doInBackground(Void... arg0)
			{
				// Any folder that could not be fetched makes the load-error toast below show.
				boolean result = true;
				// Checkbox states are read here on the worker thread, and each checked folder
				// appends to mList. With N and E checked, mList ends up holding both folders'
				// files.
				if ( mFWVerBlackbox.model == MyApplication.MODEL_TYPE1 ) {
					if ( mCbN.isChecked() )
						result &= readHttpURLVodList(FileListAdapter.Item.Type.N, mList);
					if ( mCbE.isChecked() )
						result &= readHttpURLVodList(FileListAdapter.Item.Type.E, mList);
					if ( mCbP.isChecked() )
						result &= readHttpURLVodList(FileListAdapter.Item.Type.P, mList);
				} else {
					result &= readHttpURLVodList(FileListAdapter.Item.Type.N, mList);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result)
			{
				// Folders from an earlier load never mix with this one.
				mVodListAdapter.clear();
				for (int i = 0; i < mList.getCount(); i++)
					mVodListAdapter.add((FileListAdapter.Item) mList.getItem(i));
				mVodListAdapter.notifyDataSetChanged();
				if (result == false) {
					Toast.makeText(getActivity(), getResources().getString(R.string.vod_load_err), Toast.LENGTH_SHORT).show();
				}
				getView().post(new Runnable() {
					@Override
					public void run()
					{
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				});
				
				super.onPostExecute(result);
			};
		};
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Fetches one folder's listing and appends one item per file name to listAdapter. It returns
	 * false on an unknown type or any HTTP or I/O failure.
	 */
	private boolean readHttpURLVodList(FileListAdapter.Item.Type type, FileListAdapter listAdapter)
	{
		String url = null;
		String play_path = null;
		String ftp_path = null;
		// Each type maps to a listing query, an HTTP base for playback and an FTP folder for
		// download. On models 2 and 3, N points at the mmc root.
		switch (type) {
		case N:
			if ( mFWVerBlackbox.model == MyApplication.MODEL_TYPE1 ) {
				url = MyApplication.VOD_LIST_N_URL;
				play_path = MyApplication.VOD_PLAY_N_URL;
				ftp_path = MyApplication.VOD_DOWNLOAD_N_FTP_PATH;
			} else if ( mFWVerBlackbox.model == MyApplication.MODEL_TYPE3 ){
				url = MyApplication.VOD_LIST_M_URL;
				play_path = MyApplication.VOD_PLAY_M_URL;
				ftp_path = MyApplication.VOD_DOWNLOAD_M_FTP_PATH;
			} else if ( mFWVerBlackbox.model == MyApplication.MODEL_TYPE2 ) {
				url = MyApplication.VOD_LIST_M_URL;
				play_path = MyApplication.VOD_PLAY_M_URL;
				ftp_path = MyApplication.VOD_DOWNLOAD_M_FTP_PATH;
			}
			break;
		case E:
			url = MyApplication.VOD_LIST_E_URL;
			play_path = MyApplication.VOD_PLAY_E_URL;
			ftp_path = MyApplication.VOD_DOWNLOAD_E_FTP_PATH;
			break;
		case P:
			url = MyApplication.VOD_LIST_P_URL;
			play_path = MyApplication.VOD_PLAY_P_URL;
			ftp_path = MyApplication.VOD_DOWNLOAD_P_FTP_PATH;
			break;
		default:
			return false;
		}
		
		// A new client per folder; its connection manager is shut down in finally whether or not
		// the read succeeded.
		HttpClient httpclient = new DefaultHttpClient();
		BufferedReader reader = null;
		try {
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			InputStream instream = response.getEntity().getContent();
			reader = new BufferedReader(new InputStreamReader(instream));

			while (true) {
				String line = reader.readLine();
				if (line == null)
					break;
				// For a response line "  clip01.avi<br>", trimming gives "clip01.avi<br>" and the
				// replace gives "clip01.avi". With playback base B, the item path is then
				// B/clip01.avi.
				line = line.trim();
				// skip blank lines, markup and dot entries
				if (line.length() == 0 || line.charAt(0) == '<' || line.charAt(0) == '.')
					continue;
				line = line.replace("<br>", "");
				
				FileListAdapter.Item item = new FileListAdapter.Item();
				item.name = line;
				item.path = play_path + "/" + line;
				item.ftp_path = ftp_path + "/" + line; 
				item.type = type;

				listAdapter.add(item);
			}
		} catch (ClientProtocolException e) {
			// A failure mid-read returns false but leaves the items already added in listAdapter,
			// so they are still shown along with the error toast.
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			httpclient.getConnectionManager().shutdown();
		}

		// Runs after each folder on the shared list, so the whole accumulated list is re-sorted,
		// not just this folder's items.
		listAdapter.sortDESC();
		
		return true;
	}

	
	/**
	 * Plays the ticked items by their HTTP paths. With an empty list nothing happens at all; with
	 * rows but none ticked, a toast asks for a selection.
	 */
	private void vodPlay()
	{
		FileListAdapter.Item itfile;
		String url;
		int count;
		count = mVodListAdapter.getCount();
		if ( count > 0 ) {
			ArrayList<String> arrUrl = new ArrayList<String>();
			for ( int i = 0; i < count; i ++) {
				itfile = (FileListAdapter.Item)mVodListAdapter.getItem(i);
				if ( itfile.check ) {
					url = itfile.path;
					// Items with no playback path are dropped, so the array may be shorter than
					// the number ticked.
					if ( url != null )
						arrUrl.add(url);
				}
			}
			int selected_count = arrUrl.size();
			if ( selected_count > 0 ) {
				String[] strarrUrl = new String[selected_count];
				strarrUrl = arrUrl.toArray(strarrUrl);

				// Paths go in list order as the "src" string array; the player's result code comes
				// back to onActivityResult.
				Intent intent = new Intent(getActivity(), PlayerActivity.class);
				intent.putExtra("src", strarrUrl);
				intent.putExtra("mode", PlayerActivity.EXTRA_MODE_VOD);
				startActivityForResult(intent, 0);
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
			}
		}		
	}

	/**
	 * Downloads each ticked item over FTP to DOWNLOAD_T_PATH/temp<i>.avi, where i is its index
	 * among the ticked items. It then passes those local paths to the player instead of HTTP ones.
	 * The names depend only on i, so each run overwrites the previous run's files.
	 */
	private void vodPlayTemp()
	{
		AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
			private boolean mbAbort;
			private ProgressDialog mProgressDialog;
			private Object mAsyncTaskThis = this;
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				mProgressDialog = ProgressDialog.show(getView().getContext(), null, getResources().getString(R.string.pl_opening), true, true);
			}
			@Override
			protected Integer doInBackground(Void... arg0)
			{
				ArrayList<FileListAdapter.Item> selectedItemList = new ArrayList<FileListAdapter.Item>();
				
				int count = mVodListAdapter.getCount();
				for ( int i = 0; i < count; i ++) {
					FileListAdapter.Item itfile = (FileListAdapter.Item) mVodListAdapter.getItem(i);
					if ( itfile.check )
						selectedItemList.add(itfile);
				}
				int selected_count = selectedItemList.size();
				if ( selected_count > 0 ) {
					ArrayList<String> arrUrl = new ArrayList<String>();
					for ( int i = 0; i < selected_count; i ++) {
						publishProgress(i+1, selected_count);
						final FileListAdapter.Item item = selectedItemList.get(i);
						String ftp_path = item.ftp_path;
						// The third ticked item goes to temp2.avi, whatever its real name.
						String dest_path = MyApplication.DOWNLOAD_T_PATH + "/temp" + i + ".avi";
						Log.e("VODListFragment", "dest_path="+dest_path);
						
						String url = dest_path;
	
						if ( url != null )
							arrUrl.add(url);

						if (dest_path != null) {
							File destFile = new File(dest_path);
							
							if ( mbAbort )
								return 1;
							
							File destDir = destFile.getParentFile();
							Log.e("VODListFragment", "destDir="+destDir);
							if (destDir != null && !destDir.exists())
								destDir.mkdirs();
							
							BufferedOutputStream fileOut = null;
							FTPClient ftpclient = new FTPClient();
							boolean bFTPloggedIn = false;
							try {
								int bufsize = 128 * 1024;
								int len = 0;
								byte[] buf = new byte[bufsize];
								int readed_len = 0;
								long fsize;
							
								ftpclient.connect(CommandSocket.IP);
								// Uses the same negative return codes as vodDownload, which
								// onPostExecute turns into the failure toast.
								boolean loggedin = ftpclient.login("anonymous", "");
								if (loggedin == false)
									return -11;
								int reply = ftpclient.getReplyCode();
								if (!FTPReply.isPositiveCompletion(reply))
									return -12;
								else
									bFTPloggedIn = true;
								
								ftpclient.enterLocalPassiveMode();
								FTPFile[] files = ftpclient.listFiles(ftp_path);
								// The listing is used only to learn the file size for progress.
								if ( files.length == 1 && files[0].isFile() ) {
									fsize = files[0].getSize();
								} else {
									return -13;
								}
								
								fileOut = new BufferedOutputStream(new FileOutputStream(destFile));
								ftpclient.setFileType(FTP.BINARY_FILE_TYPE);
								InputStream ftpIn = ftpclient.retrieveFileStream(ftp_path);

								while (true) { 
							        len = ftpIn.read(buf);
									if (len < 0) // end of stream
										break;
									if ( mbAbort )
										return 1;

									publishProgress(i + 1, selected_count, readed_len, (int)fsize);
									
									fileOut.write(buf, 0, len);
	
									readed_len += len;
									
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

								}
								
							} catch (SocketException e) {
								e.printStackTrace();
								return -1;
							} catch (IOException e) {
								e.printStackTrace();
								return -2;
							} finally {
								if (fileOut != null) {
									try {
										fileOut.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							
								if (bFTPloggedIn)
									try {
										ftpclient.logout();
									} catch (IOException e) {
										e.printStackTrace();
									}
								try {
									if (ftpclient.isConnected()) {
										ftpclient.disconnect();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}						
					}		
		
					String[] strarrUrl = new String[selected_count];
					strarrUrl = arrUrl.toArray(strarrUrl);

					Intent intent = new Intent(getActivity(), PlayerActivity.class);
					Log.e("VODListFragment", "strarrUrl="+strarrUrl);
					intent.putExtra("src", strarrUrl);
					intent.putExtra("mode", PlayerActivity.EXTRA_MODE_VOD);
					startActivityForResult(intent, 0);
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
					return 0;
				}
					
				
				return 0;
			}
						
			@Override
			protected void onProgressUpdate(Integer... values)
			{
				super.onProgressUpdate(values);
			}
						
			@Override
			protected void onPostExecute(Integer result)
			{
				// Same result handling as in vodDownload's onPostExecute.
				mVodListAdapter.notifyDataSetChanged();
				if ( result < 0 ) {
					Toast.makeText(getActivity(), getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
				} else if (result == 1) {
					Toast.makeText(getActivity(), getResources().getString(R.string.download_canceled), Toast.LENGTH_SHORT).show();
				}
				if ( mProgressDialog != null && mProgressDialog.isShowing() ) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				super.onPostExecute(result);
			};
		};


		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	
	}

	/**
	 * Copies every ticked item over FTP from the camera into a local folder chosen by item type,
	 * one file at a time, behind a progress dialog with a cancel button. An error or cancel stops
	 * the whole batch, and files already finished are kept. A destination that already exists
	 * triggers an overwrite prompt before it is replaced.
	 */
	private void vodDownload()
	{
		AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
			// Set from dialog callbacks on the UI thread and polled by the worker, hence volatile.
			private volatile boolean mbAbort;
			private ProgressDialog mProgressDialog;
			// The task object itself, used as the monitor that the overwrite prompt notifies and
			// the worker waits on.
			private Object mAsyncTaskThis = this;
			// Lets the prompt, built on the UI thread, show the name of the file in question.
			private File mDstFile;
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getResources().getString(R.string.downloading));
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				// The button only sets the flag; the worker sees it after its next read, so the
				// current chunk still completes.
				mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						mbAbort = true;
					}
				});
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						mbAbort = true;
					}
				});
				mProgressDialog.show();
			}
			@Override
			protected Integer doInBackground(Void... arg0)
			{
				ArrayList<FileListAdapter.Item> selectedItemList = new ArrayList<FileListAdapter.Item>();
				
				// The ticks are read once, on the worker thread; ticks changed after this snapshot
				// do not affect this batch.
				int count = mVodListAdapter.getCount();
				for ( int i = 0; i < count; i ++) {
					FileListAdapter.Item itfile = (FileListAdapter.Item) mVodListAdapter.getItem(i);
					if ( itfile.check )
						selectedItemList.add(itfile);
				}
				int selected_count = selectedItemList.size();
				
				for ( int i = 0; i < selected_count; i ++) {
					// Two values mean "preparing file i of n"; see onProgressUpdate.
					publishProgress(i+1, selected_count);
					FileListAdapter.Item item = selectedItemList.get(i);
					String ftp_path = item.ftp_path;
					String dest_path = null;
					String dest_dir = null;
					// MODEL_TYPE1 files go to the local folder for their type; every other model
					// puts everything in the M folder.
					if ( mFWVerBlackbox.model == MyApplication.MODEL_TYPE1 ) {
						switch (item.type) {
						case N:
							if ( mFWVerBlackbox.model == MyApplication.MODEL_TYPE1 )
								dest_dir = MyApplication.DOWNLOAD_N_PATH;
							else
								dest_dir = MyApplication.DOWNLOAD_M_PATH;
							break;
						case E:
							dest_dir = MyApplication.DOWNLOAD_E_PATH;
							break;
						case P:
							dest_dir = MyApplication.DOWNLOAD_P_PATH;
							break;
						}
					} else {
						dest_dir = MyApplication.DOWNLOAD_M_PATH;
					}
					if (dest_dir != null)
						dest_path = dest_dir + "/" + item.name;
					// Skips any item whose name would resolve outside its folder, such as
					// "../x.avi". The loop goes on to the next item, so the batch still ends with
					// 0.
					if (dest_path != null && !isInsideDir(new File(dest_dir), new File(dest_path)))
						continue;
					if (dest_path != null) {
						File destFile = new File(dest_path);
						mDstFile = destFile;
						if ( destFile.exists() ) {
							// show overwrite dialog
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

									builder.setTitle(getResources().getString(R.string.vod_dlg_overwrite_title));
									String msg = mDstFile.getName();
									builder.setMessage(getResources().getString(R.string.vod_dlg_overwrite_msg, msg));

									builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which)
										{
											mbAbort = false;
											synchronized (mAsyncTaskThis) {
												mAsyncTaskThis.notify();
											}
										}
									});
									builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which)
										{
											mbAbort = true;
											synchronized (mAsyncTaskThis) {
												mAsyncTaskThis.notify();
											}
										}
									});
									builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog)
										{
											mbAbort = true;
											synchronized (mAsyncTaskThis) {
												mAsyncTaskThis.notify();
											}
										}
									});

									builder.show();
								}
							});
							synchronized (mAsyncTaskThis) {
								try {
									// The wait is on this task, which is the same object as
									// mAsyncTaskThis, so the lock held here is the one it
									// requires.
									wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						
						// Also reached when no prompt was shown, so a cancel pressed during the
						// previous file ends the batch here.
						if ( mbAbort )
							return 1;
						
						File destDir = destFile.getParentFile();
						if (destDir != null && !destDir.exists())
							destDir.mkdirs();
						
						BufferedOutputStream fileOut = null;
						InputStream ftpIn = null;
						FTPClient ftpclient = new FTPClient();
						boolean bFTPloggedIn = false;
						try {
							int bufsize = 128 * 1024;
							int len = 0;
							byte[] buf = new byte[bufsize];
							int readed_len = 0;
							long fsize;
						
							// Return codes are -11 for a refused login, -12 for a reply that is
							// not a positive completion, -13 when the path does not list as
							// exactly one file, -1 for a socket error, -2 for other I/O errors, 1
							// for an abort and 0 when done.
							ftpclient.connect(CommandSocket.IP);
							boolean loggedin = ftpclient.login("anonymous", "");
							if (loggedin == false)
								return -11;
							int reply = ftpclient.getReplyCode();
							if (!FTPReply.isPositiveCompletion(reply))
								return -12;
							else
								bFTPloggedIn = true;
							
							ftpclient.enterLocalPassiveMode();
							// Listing first gives the total size for the progress bar; a folder or
							// a missing file both give -13.
							FTPFile[] files = ftpclient.listFiles(ftp_path);
							if ( files.length == 1 && files[0].isFile() ) {
								fsize = files[0].getSize();
							} else {
								return -13;
							}
							
							// Opened only after the size check, so a failed check leaves any
							// existing local file untouched.
							fileOut = new BufferedOutputStream(new FileOutputStream(destFile));
							ftpclient.setFileType(FTP.BINARY_FILE_TYPE);
							ftpIn = ftpclient.retrieveFileStream(ftp_path);

							while (true) { 
						        len = ftpIn.read(buf);
								if (len < 0) // end of stream
									break;
								if ( mbAbort )
									return 1;

								// readed_len counts bytes before this chunk. After two 128 KiB
								// chunks of a 1 MiB file, the bar shows 256 of 1024 KB while the
								// third chunk is written.
								publishProgress(i + 1, selected_count, readed_len, (int)fsize);
								
								fileOut.write(buf, 0, len);

								readed_len += len;
								
								try {
									// A 10 ms pause per chunk; with 128 KiB chunks, this alone
									// caps the rate near 12.5 MiB per second.
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

							}
							// The closed stream ends the transfer, and the camera's reply tells
							// whether the whole file came.
							ftpIn.close();
							if (!ftpclient.completePendingCommand())
								return -2;
							
						} catch (SocketException e) {
							e.printStackTrace();
							return -1;
						} catch (IOException e) {
							e.printStackTrace();
							return -2;
						} finally {
							// Closes again for the paths where a return or exception skipped the
							// close above.
							if (ftpIn != null) {
								try {
									ftpIn.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (fileOut != null) {
								try {
									fileOut.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						
							// Logout happens only after a successful login, while disconnect runs
							// whenever a socket is still open, including after a refused login.
							if (bFTPloggedIn)
								try {
									ftpclient.logout();
								} catch (IOException e) {
									e.printStackTrace();
								}
							try {
								if (ftpclient.isConnected()) {
									ftpclient.disconnect();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						// notify media scanner to discovery this file
						getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+destFile.getAbsolutePath())));
					}
				} 	
				return 0;
			}
			@Override
			protected void onProgressUpdate(Integer... values)
			{
				super.onProgressUpdate(values);
				
				// Two values come from the per-file call made before connecting, and four come
				// from the copy loop; no call passes three.
				if (values.length <= 2) {
					Resources r = getResources();
					mProgressDialog.setMessage(r.getString(R.string.downloading) + " (" + values[0] +"/" + values[1] + ")");
					mProgressDialog.setProgressNumberFormat(r.getString(R.string.vod_prepare_downloading));
				} else if (values.length >= 4) {
					Resources r = getResources();
					mProgressDialog.setMessage(r.getString(R.string.downloading) + " (" + values[0] +"/" + values[1] + ")");
					mProgressDialog.setProgressNumberFormat("%1dKbyte/%2dKbyte");
					// Both bounds are whole KB by integer division, so a file under 1024 bytes
					// shows a maximum of 0.
					mProgressDialog.setMax(values[3] / 1024);
					mProgressDialog.setProgress(values[2] / 1024);
				}
			}
			@Override
			protected void onPostExecute(Integer result)
			{
				mVodListAdapter.notifyDataSetChanged();
				// Negative codes show the failure toast and 1 shows the cancel toast; 0 shows
				// neither, even when some items were skipped.
				if ( result < 0 ) {
					Toast.makeText(getActivity(), getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
				} else if (result == 1) {
					Toast.makeText(getActivity(), getResources().getString(R.string.download_canceled), Toast.LENGTH_SHORT).show();
				}
				if ( mProgressDialog != null && mProgressDialog.isShowing() ) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				super.onPostExecute(result);
			};
		};


		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	
	}

	/**
	 * Resolves both paths canonically, which removes ".." parts and follows symbolic links, then
	 * checks for a prefix. The added separator keeps "/data/dl" from matching "/data/dl2/x.avi".
	 * Any I/O error counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file)
	{
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return target.startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
}
