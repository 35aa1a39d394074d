/*
 * Firmware update screen. It shows the device's firmware version next to the version of the newest
 * firmware file found locally, both taken from the shared FWManager. The upload button goes ahead
 * only when the file is strictly newer; after the user confirms, the upload runs on a background
 * task behind a progress dialog. A success closes the screen through the back stack, while a
 * failure keeps it open so the user can try again.
 */
package kr.co.cyvinia.dashcam;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import kr.co.solvodor.app.SimpleDialog;

public class FWUpdateFragment extends Fragment implements View.OnClickListener {

	private TextView mTvBlackboxVersion;
	private TextView mTvNewFWVersion;
	private Button mBtnUpload;
	private Button mBtnBack;

	private FWManager mFWManager;
	private FWVersion mFWVerBlackbox;
	/**
	 * Version parsed from mFileLatestFirmware; null when no file exists or its name does not
	 * parse.
	 */
	private FWVersion mFWVerLatest;
	
	/**
	 * Newest firmware file from readFWs, kept even when its version does not parse.
	 */
	private File mFileLatestFirmware;

	public FWUpdateFragment() {
		// Uses the shared instance, so it sees the device version stored elsewhere through
		// setBlackBoxFWVersion.
		mFWManager = FWManager.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_fwupdate, container, false);

		mTvBlackboxVersion = (TextView)rootView.findViewById(R.id.tv_blackbox_version);
		mTvNewFWVersion = (TextView)rootView.findViewById(R.id.tv_new_fw_version);
		mBtnUpload = (Button)rootView.findViewById(R.id.btn_upload);
		mBtnUpload.setOnClickListener(FWUpdateFragment.this);
		mBtnBack = (Button)rootView.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(FWUpdateFragment.this);

		mFWVerBlackbox = mFWManager.getBlackBoxFWVersion();
		// toString is called on the stored device version, so a null version throws
		// NullPointerException here.
		mTvBlackboxVersion.setText(mFWVerBlackbox.toString());

		final File[] filesDownloadedFW = mFWManager.readFWs();
		if((filesDownloadedFW!=null)&&(filesDownloadedFW.length>0)){

			// Index 0 is the newest, since readFWs sorts newest first.
			mFileLatestFirmware = filesDownloadedFW[0];
			final String fileNameOfDownloadedFirmware = filesDownloadedFW[0].getName();
			mFWVerLatest = mFWManager.getFWVersion(fileNameOfDownloadedFirmware);


			if (mFWVerLatest != null){
				mTvNewFWVersion.setText(mFWVerLatest.toString());
			}
			else{
				mTvNewFWVersion.setText(getResources().getString(R.string.fw_not_exist));
			}
		}
		else{
			mFileLatestFirmware = null;
			mTvNewFWVersion.setText(getResources().getString(R.string.fw_not_exist));
		}

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			getFragmentManager().popBackStack();
			break;

		case R.id.btn_upload:
			onClickBtnUpload();
			break;
		}
	}

	private void onClickBtnUpload() {
		if(mFileLatestFirmware == null || mFWVerLatest == null)
		{
			Toast.makeText(getActivity(), getResources().getString(R.string.fw_not_exist), Toast.LENGTH_SHORT).show();
			return ;
		}

		// A result of 0 or less means the device is as new or newer. For example, device 1.2.5
		// against file 1.2.7 ties on major and minor, and 5 < 7 gives 1, so the dialog is shown.
		if(mFWManager.versionCompair(mFWVerBlackbox, mFWVerLatest) <= 0)
		{
			Toast.makeText(getActivity(), getResources().getString(R.string.fw_already_last_version), Toast.LENGTH_SHORT).show();
			return ;
		}
		else
		{
			SimpleDialog.showAlertDialog(getActivity(),
					getResources().getString( R.string.fw_update_title),
					getResources().getString( R.string.fw_upload_confirm),
					SimpleDialog.BtnMode.YES_NO,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Yes starts the upload; the No listener below does nothing.
							uploadFirmwareAsync();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
	}

	@SuppressWarnings("deprecation")
	private void uploadFirmwareAsync() 
	{
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			private ProgressDialog mProgressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getResources().getString(R.string.fw_uploading));
				// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Runs on a worker thread because uploadFirmware blocks on the FTP transfer.
				return mFWManager.uploadFirmware(mFileLatestFirmware);
			}

			@Override
			protected void onPostExecute(Boolean result) {

				// Queued on the view's message queue, so it runs after the toast and back-stack
				// pops below.
				getView().post(new Runnable() {
					@Override
					public void run() {
						// A failed upload can be tried again.
						mBtnUpload.setEnabled(!result);
						mProgressDialog.dismiss();
					}
				});

				if (!result) {
					Toast.makeText(getActivity(), getResources().getString(R.string.fw_upload_failed), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.fw_upload_succeed), Toast.LENGTH_SHORT).show();
					// Two back-stack entries are popped, one more than the Back button pops.
					getFragmentManager().popBackStack();
					getFragmentManager().popBackStack();
				}

				super.onPostExecute(result);
			}
		};

		// The thread pool lets this task run alongside other AsyncTasks instead of waiting on the
		// default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
