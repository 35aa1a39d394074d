/*
 * Lists downloaded .avi files on the device and lets the user mark rows, play the marked files in
 * PlayerActivity, or delete them and rescan the media store. For MODEL_TYPE1 devices, three
 * checkboxes choose which of the N, E and P download folders are listed; for any other model only
 * the M folder is read. readDownloadList clears the adapter, reads the folders on a background
 * thread and refills the adapter on the UI thread, and each filter toggle or finished deletion
 * calls it again. Live-view and VOD-list results from the player are passed back to the parent
 * MenuFragment.
 */
package kr.co.cyvinia.dashcam;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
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

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import kr.co.solvodor.widget.ImageCheckBox;

public class DownloadListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String LOG_TAG = DownloadListFragment.class.getSimpleName();
	
	private ListView mLvDownloadList;
	private Button mBtnPlay;
	private Button mBtnDelete;
	private Button mBtnBack;
	private ImageCheckBox mCbN;
	private ImageCheckBox mCbE;
	private ImageCheckBox mCbP;
	
	private FileListAdapter mDownloadListAdapter;
	/**
	 * Null when created through the no-argument constructor; it is used only in onActivityResult,
	 * to open the live or VOD view.
	 */
	private final MenuFragment mParentFragment;
	
	private FWVersion mFWVerBlackbox;
	/**
	 * The black box version read from this singleton in onCreateView decides which folders are
	 * listed.
	 */
	private FWManager mFWManager = FWManager.getInstance();	
	
	/** For the system, which recreates a fragment of the back stack through this constructor. */
	public DownloadListFragment() {
		this(null);
	}

	public DownloadListFragment(MenuFragment parent) {
		mParentFragment = parent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {				
		View rootView = inflater.inflate(R.layout.fragment_download_list, container, false);

		mBtnPlay = (Button)rootView.findViewById(R.id.btn_play);
		mBtnDelete = (Button)rootView.findViewById(R.id.btn_delete);
		mBtnBack = (Button)rootView.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mBtnPlay.setOnClickListener(this);
		mBtnDelete.setOnClickListener(this);
		
		mCbN = (ImageCheckBox)rootView.findViewById(R.id.cb_n);
		mCbE = (ImageCheckBox)rootView.findViewById(R.id.cb_e);
		mCbP = (ImageCheckBox)rootView.findViewById(R.id.cb_p);
		
		mFWVerBlackbox = mFWManager.getBlackBoxFWVersion();
		// Only this model wires the three filter boxes, and N starts checked so the first load
		// lists the N folder. For other models the boxes are hidden.
		if(mFWVerBlackbox.model == MyApplication.MODEL_TYPE1) {
			mCbN.setOnClickListener(this);
			mCbE.setOnClickListener(this);
			mCbP.setOnClickListener(this);			
			mCbN.setCheck(true);
		}
		else {
			mCbN.setVisibility(View.GONE);
			mCbE.setVisibility(View.GONE);
			mCbP.setVisibility(View.GONE);
		}
				
        mLvDownloadList = (ListView)rootView.findViewById(R.id.lv_downloadlist);
        mDownloadListAdapter = new FileListAdapter(getActivity());
        mLvDownloadList.setAdapter(mDownloadListAdapter);
        mLvDownloadList.setOnItemClickListener(this);
        
        // Runs after the adapter is attached, so the results of the background load have a list to
        // fill.
        readDownloadList();
		
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Chooses on resultCode, not requestCode. This screen is popped before the parent opens
		// the requested view, and any other code is ignored.
		switch(resultCode) {
		case PlayerActivity.RES_CODE_LIVE:
			getFragmentManager().popBackStack();
			mParentFragment.onClickBtnLiveView();
			break;
		case PlayerActivity.RES_CODE_VOD_LIST:
			getFragmentManager().popBackStack();
			mParentFragment.onClickBtnVODView();
			break;
		}
	}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_back:
			getFragmentManager().popBackStack();
			break;
		case R.id.btn_play:
			{
				// Collects the checked paths in list order and skips null paths. If the list has
				// rows but none are checked, the user gets a not-selected toast.
				int count = mDownloadListAdapter.getCount();
				if(count > 0) {
					ArrayList<String> arrUrl = new ArrayList<String>();
					for(int i = 0; i < count; i++) {
						FileListAdapter.Item item = (FileListAdapter.Item) mDownloadListAdapter.getItem(i);
						if(item.check) {
							String path = item.path;
							if(path != null) {
								arrUrl.add(path);
							}
						}
					}
					int selected_count = arrUrl.size();
					if(selected_count <= 0) {
						Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
					}
					else {
						String[] strarrUrl = new String[selected_count];
						strarrUrl = arrUrl.toArray(strarrUrl);
				    	Intent intent = new Intent(getActivity(), PlayerActivity.class);
				    	// The player receives the selected paths as the "src" string array,
				    	// together with the download mode.
				    	intent.putExtra("src", strarrUrl);
				    	intent.putExtra("mode", PlayerActivity.EXTRA_MODE_DOWNLOAD);
				    	startActivityForResult(intent, 0);
					}
				}
			}	
			break;
		case R.id.btn_delete:
			{								
				int count = mDownloadListAdapter.getCount();
				ArrayList<String> arr_delete_files = new ArrayList<String>();
				for(int i = 0; i < count; i++) {
					FileListAdapter.Item item = (FileListAdapter.Item) mDownloadListAdapter.getItem(i);
					if(item.check) {
						String path = item.path;						
						if(path != null) {
							File file = new File(path);
							// Only a file that was deleted is counted and rescanned.
							if(file.delete()) {
								String delete_path = "file://" + file.getAbsolutePath();
								arr_delete_files.add(delete_path);
							}
						}
					}
				}
								
				// Final so the scan listener can compare its callback count against it.
				final int delete_count = arr_delete_files.size();
				if(delete_count <= 0) {
					Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
				}
				else {
					// The toast reports the number actually deleted, which can be lower than the
					// number checked.
					Toast.makeText(getActivity(), getResources().getString(R.string.dl_num_files_deleted, delete_count), Toast.LENGTH_SHORT).show();		
					
					String[] delete_files = new String[delete_count];
					delete_files = arr_delete_files.toArray(delete_files);									
					// Indeterminate and not cancelable, so the list can't be used until every scan
					// has reported back.
					final ProgressDialog progress_dialog = ProgressDialog.show(getActivity(), null, 
							getResources().getString(R.string.dl_scanning_files), true, false);														
					
					// Rescan the deleted files so the media store drops them, then reload the list
					MediaScannerConnection.scanFile(getActivity(), delete_files, null, 							
							new MediaScannerConnection.OnScanCompletedListener() {
								// Counts scan callbacks. With 3 deleted files, the third callback
								// dismisses the dialog and reloads the list, and runOnUiThread
								// moves that work onto the UI thread.
								int scan_count = 0;
								@Override
								public void onScanCompleted(String path, Uri uri) {
									Log.d(LOG_TAG, "Deleted file onScanComplete : " + path);
									scan_count++;
									if(delete_count == scan_count) {
										getActivity().runOnUiThread(new Runnable() {											
											@Override
											public void run() {
												progress_dialog.dismiss();
												readDownloadList();
											}
										});									
									}
								}
							});
				}
								
			}
			break;
		case R.id.cb_n:
			// Toggles the folder filter and reloads the list, so unchecking all three boxes leaves
			// it empty.
			if(mFWVerBlackbox.model == MyApplication.MODEL_TYPE1) {
				mCbN.setCheck(!mCbN.isChecked());
				readDownloadList();
			}
			break;
		case R.id.cb_e:
			if(mFWVerBlackbox.model == MyApplication.MODEL_TYPE1) {
				mCbE.setCheck(!mCbE.isChecked());
				readDownloadList();
			}
			break;
		case R.id.cb_p:
			if(mFWVerBlackbox.model == MyApplication.MODEL_TYPE1) {
				mCbP.setCheck(!mCbP.isChecked());
				readDownloadList();
			}
			break;
		} 
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap flips only the row's mark; play and delete act on the marked rows.
		FileListAdapter.Item item = (FileListAdapter.Item) mDownloadListAdapter.getItem(position);
		item.check = !item.check;
		mDownloadListAdapter.notifyDataSetChanged();
	}

	public void readDownloadList() {						
		// Cleared on the calling thread before the background task reads the folders; the task
		// collects the files in a list of its own, which fills the adapter on the UI thread.
		mDownloadListAdapter.clear();
		mDownloadListAdapter.notifyDataSetChanged();
		
		// Each call creates a new task with its own item list. Two quick toggles can therefore run
		// overlapping loads, and whichever finishes last fills the list.
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog mProgressDialog;
			private final ArrayList<FileListAdapter.Item> mItems = new ArrayList<FileListAdapter.Item>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Shown on the UI thread before the folders are read, then dismissed in
				// onPostExecute.
				mProgressDialog = new ProgressDialog(getActivity());
		        mProgressDialog.setMessage(getResources().getString(R.string.loading));
		        mProgressDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Reads the checkbox states on the background thread, as they are at the moment
				// the task runs.
				if(mFWVerBlackbox.model == MyApplication.MODEL_TYPE1) {
					if(mCbN.isChecked()) {
						File fpath = new File(MyApplication.DOWNLOAD_N_PATH);
						// A missing folder adds nothing. A folder whose listing returns null is
						// logged and skipped.
						if(fpath.exists()) {
							File[] arr_n_files = readDir(fpath);						
							if(arr_n_files != null) {
								for(int i = 0; i < arr_n_files.length; i++) {
									FileListAdapter.Item item = new FileListAdapter.Item();
									item.name = arr_n_files[i].getName();
									item.path = arr_n_files[i].getAbsolutePath();
									mItems.add(item);
								}
							}
							else {
								Log.d(LOG_TAG, "N list is null.");
							}
						}		
					}										
					
					if(mCbE.isChecked()) {
						File fpath = new File(MyApplication.DOWNLOAD_E_PATH);
						if(fpath.exists()) {
							File[] arr_e_files = readDir(fpath);
							if(arr_e_files != null) {
								for(int i = 0; i < arr_e_files.length; i++) {
									FileListAdapter.Item item = new FileListAdapter.Item();
									item.name = arr_e_files[i].getName();
									item.path = arr_e_files[i].getAbsolutePath();
									mItems.add(item);
								}
							}
							else {
								Log.d(LOG_TAG, "E list is null.");
							}
						}
					}
					
					if(mCbP.isChecked()) {
						File fpath = new File(MyApplication.DOWNLOAD_P_PATH);
						if(fpath.exists()) {
							File[] arr_p_files = readDir(fpath);
							if(arr_p_files != null) {
								for(int i = 0; i < arr_p_files.length; i++) {
									FileListAdapter.Item item = new FileListAdapter.Item();
									item.name = arr_p_files[i].getName();
									item.path = arr_p_files[i].getAbsolutePath();
									mItems.add(item);
								}
							}
							else {
								Log.d(LOG_TAG, "P list is null.");
							}
						}
					}				
				}
				else {
					File fpath = new File(MyApplication.DOWNLOAD_M_PATH);		
					if(fpath.exists()) {
						File[] arr_n_files = readDir(fpath);						
						if(arr_n_files != null) {
							for(int i = 0; i < arr_n_files.length; i++) {
								FileListAdapter.Item item = new FileListAdapter.Item();
								item.name = arr_n_files[i].getName();
								item.path = arr_n_files[i].getAbsolutePath();
								mItems.add(item);
							}
						}
						else {
							Log.d(LOG_TAG, "M list is null.");
						}
					}		
				}
				
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// A cancelled task leaves the adapter empty, as the caller cleared it.
				if(!isCancelled()) {
					// A later load replaces, not adds to, what an earlier one showed.
					mDownloadListAdapter.clear();
					for(FileListAdapter.Item item : mItems) {
						mDownloadListAdapter.add(item);
					}
					mDownloadListAdapter.notifyDataSetChanged();
					if(!result) {
						Toast.makeText(getActivity(), getResources().getString(R.string.dl_load_err), Toast.LENGTH_SHORT).show();					
					}
					
			        // Dismissal is posted to the view's message queue, after the list refresh is
			        // queued.
			        getView().post(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.dismiss();
					        mProgressDialog = null;
						}
					});							
					
					super.onPostExecute(result);
				}
			}				
		};
		
		// On the thread pool, loads can run in parallel instead of waiting on a single serial
		// executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Keeps regular files whose text after the last dot is exactly "avi", case-sensitive: "a.avi"
	 * passes, while "a.AVI", "a." and "avi" don't. The files are sorted in reverse path order, so
	 * "b.avi" comes before "a.avi". Returns null if the folder can't be listed.
	 */
	private File[] readDir(File fpath) {						
		File[] arrFiles = fpath.listFiles(new FileFilter() {									
			@Override
			public boolean accept(File pathname) {
				boolean result = false;		
				
				if(pathname.isFile() && pathname.exists()) {
					String filename = pathname.getName();
					
					int pnt = filename.lastIndexOf('.');					
					if(pnt >= 0 && pnt != (filename.length() - 1)) {
						if(filename.substring(pnt + 1, filename.length()).equals("avi")) {
							result = true;
						}
					}					
				}
				
				return result;
			}
		});
		if(arrFiles != null) {
			Arrays.sort(arrFiles, Collections.reverseOrder());
		}
		
		return arrFiles;
	}
}
