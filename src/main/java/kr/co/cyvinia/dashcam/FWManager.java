/*
 * Handles the dashcam firmware. It keeps the version reported by the device and reads versions out
 * of firmware file names. It lists the firmware files in the local firmware folder newest first,
 * asks the download server for the latest file name, and sends a file to the device over FTP.
 * getInstance hands out one shared instance, so the device version stored by setBlackBoxFWVersion
 * is seen by every caller. Which names count as firmware depends on the model type read from
 * WinySingleton at each call, and getFWVersion, readFWs and getCurrentDownloadedFWInfo all go
 * through that check.
 */
package kr.co.cyvinia.dashcam;

import android.util.Log;

import com.landavia.winycam.WinySingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FWManager
{

	private static final String LOG_TAG = FWManager.class.getSimpleName();

	/**
	 * The one instance, created on the first getInstance call and kept for the life of the
	 * process.
	 */
	private static FWManager mFWManager; 

	/**
	 * Version reported by the device; stays null until setBlackBoxFWVersion is called.
	 */
	private FWVersion mFWVBB;

	private FWManager()
	{
	}

	public static FWManager getInstance()
	{
		if (mFWManager == null)
			mFWManager = new FWManager();
		return mFWManager;
	}

	/**
	 * blackboxV 버전 설정
	 */
	public void setBlackBoxFWVersion(FWVersion ver)
	{
		mFWVBB = ver;
	}

	/**
	 * blackboxV 버전 반환
	 */
	public FWVersion getBlackBoxFWVersion()
	{

		return mFWVBB;
	}

	/**
	 * 펌웨어 파일이름으로부터 버전 정보 반환
	 */
	public FWVersion getFWVersion(String filename)
	{
		// <prefix>_<major>.<minor>.<build_date>.<ext>

		FWVersion fwver = null;

		// A name that isFWFile rejects gives null without being parsed.
		if (isFWFile(filename))
		{
			// Takes the text after the last underscore and drops the last four characters, which
			// for ".tar" or ".bin" is the dot and extension. For example, "tcc_fw_1.10.7.tar"
			// gives "1.10.7", which splits into major 1, minor 10 and build_date 7.
			final int idx = filename.lastIndexOf('_') + 1;
			final String[] version_detail = filename.substring(idx, filename.length() - 4).split("\\.");
			// Fewer than three parts gives null. A part that is not a number makes
			// Integer.parseInt throw NumberFormatException, which is not caught here.
			if (version_detail.length >= 3)
			{
				fwver = new FWVersion();
				fwver.major = Integer.parseInt(version_detail[0]);
				fwver.minor = Integer.parseInt(version_detail[1]);
				fwver.build_date = Integer.parseInt(version_detail[2]);
			}
		}

		return fwver;
	}

	/**
	 * 최신 펌웨어 정보 반환
	 */
	public FWInfo getCurrentDownloadedFWInfo()
	{
		FWInfo fw_info = null;
		final File[] fws = readFWs();
		if (fws != null && fws.length != 0)
		{
			// readFWs sorts newest first, so index 0 is the newest parsable firmware in the
			// folder.
			final String fname = fws[0].getName();
			final FWVersion fw_ver = getFWVersion(fname);
			if (fw_ver != null)
			{
				fw_info = new FWInfo();
				fw_info.fw_filename = fname;
				fw_info.fw_ver = fw_ver;
			}
		}

		return fw_info;
	}

	/**
	 * 서버로부터 최신 펌웨어 정보 가져오기
	 */
	public FWInfo getServerFWInfo(Locale locale)
	{
		// A null locale returns null before any request is sent.
		if (locale == null)
			return null;

		final String languageCode = locale.getLanguage();

		FWInfo fw_info = null;

		HttpClient httpclient = new DefaultHttpClient();
		BufferedReader in = null;
		try {

			String fw_download_uri_prefix = WinySingleton.getInstance().getDownloadURI();
			String fw_latest_version_check_uri = fw_download_uri_prefix + "last_fw_info.html";

			Log.d(LOG_TAG, "fw_latest_version_check_uri = " + fw_latest_version_check_uri);

			HttpResponse httpResponse = httpclient.execute(new HttpGet(fw_latest_version_check_uri));
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			// On a non-200 status there is one retry after 500 ms, unless the language is "en",
			// which returns null at once.
			if (responseCode != HttpStatus.SC_OK)
			{
				Log.d(LOG_TAG,"http response error = " + responseCode);

				// 영어 로케일이면 재시도하지 않음
				if (languageCode.equals("en"))
				{
					return null;
				}

				Thread.sleep(500);

				// The prefix is read again, so the retry and the download URI built below use
				// whatever the singleton returns now.
				fw_download_uri_prefix = WinySingleton.getInstance().getDownloadURI();
				fw_latest_version_check_uri = fw_download_uri_prefix + "last_fw_info.html";

				Log.d(LOG_TAG, "fw_latest_version_check_uri = " + fw_latest_version_check_uri);

				httpResponse = httpclient.execute(new HttpGet(fw_latest_version_check_uri));
				responseCode = httpResponse.getStatusLine().getStatusCode();
				if (responseCode != HttpStatus.SC_OK)
				{
					Log.d(LOG_TAG,"http response error = " + responseCode);
					return null;
				}
			}

			InputStream data = httpResponse.getEntity().getContent();

			in = new BufferedReader(new InputStreamReader(data));

			String line = null;
			int line_cout = 0;
			// The file name is taken from the fourth line of the page (index 3), with surrounding
			// spaces and any "<br>" removed. A page with fewer than four lines leaves fw_info
			// null. fw_ver can also be null if the name does not parse.
			while ((line = in.readLine()) != null)
			{
				if (line_cout == 3)
				{
					line = line.trim();// 앞 뒤 공백 제거
					line = line.replace("<br>", "");
					fw_info = new FWInfo();
					fw_info.fw_filename = line;
					fw_info.fw_ver = getFWVersion(line);
					fw_info.fw_download_uri = fw_download_uri_prefix + line;

					Log.d(LOG_TAG, "fw_info.fw_download_uri = " + fw_info.fw_download_uri);

					break;
				}
				line_cout++;
			}

		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally
		{
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The client is shut down on every path, including the early returns above.
			httpclient.getConnectionManager().shutdown();
		}

		return fw_info;
	}

	/**
	 * 펌웨어 목록 읽음
	 */
	public File[] readFWs()
	{
		// listFiles gives null if the folder is missing or cannot be read, and that null is
		// returned as is.
		final File fpath = new File(MyApplication.FIRMWARE_PATH);
		final File[] arrFiles = fpath.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname)
			{
				boolean fwFile = false;
				if (pathname.isFile())
				{
					final String filename = pathname.getName();
					fwFile = isFWFile(filename);
				}
				return fwFile;
			}
		});

		// Newest version first, by number (1.10 is newer than 1.9); a name without a version last.
		if (arrFiles != null)
			Arrays.sort(arrFiles, new Comparator<File>() {

				@Override
				public int compare(File f1, File f2)
				{
					final FWVersion v1 = getFWVersion(f1.getName());
					final FWVersion v2 = getFWVersion(f2.getName());
					if (v1 == null || v2 == null)
						return (v1 == null ? 1 : 0) - (v2 == null ? 1 : 0);
					return versionCompair(v1, v2);
				}
			});

		return arrFiles;
	}

	public boolean isFWFile(final String filename)
	{
		boolean result = false;

		// A name with no dot, or one ending in a dot, is rejected.
		final int pnt = filename.lastIndexOf('.');
		if (pnt >= 0 && pnt != filename.length() - 1)
		{
			final String ext = filename.substring(pnt + 1, filename.length());
			// Model type 1 needs a "tar" extension and the "tcc_fw_" prefix, model type 2 needs
			// "bin" and "bb-wbf20_", and any other model accepts every name with an extension. All
			// checks are case-sensitive.
			if (WinySingleton.getInstance().getModelType() == MyApplication.MODEL_TYPE1)
			{
				result = ext.equals("tar") && filename.startsWith("tcc_fw_");
			}
			else if (WinySingleton.getInstance().getModelType() == MyApplication.MODEL_TYPE2)
			{
				result = ext.equals("bin") && filename.startsWith("bb-wbf20_");
			}
			else
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * Returns -1 when fw1 is newer, 1 when fw2 is newer and 0 when equal, comparing major, then
	 * minor, then build_date. For example, 1.10.x against 1.9.x gives -1 because 10 > 9. A null
	 * argument throws NullPointerException.
	 */
	public int versionCompair(final FWVersion fw1, final FWVersion fw2)
	{
		int i = 0;
		if (fw1.major > fw2.major)
			i = -1;
		else if (fw1.major < fw2.major)
			i = 1;
		else
		{
			if (fw1.minor > fw2.minor)
				i = -1;
			else if (fw1.minor < fw2.minor)
				i = 1;
			else
			{
				if (fw1.build_date > fw2.build_date)
					i = -1;
				else if (fw1.build_date < fw2.build_date)
					i = 1;
			}
		}

		return i;
	}

	public boolean uploadFirmware(final File fw)
	{
		// A null file returns false without connecting and without sending the finish command.
		if(fw==null)
			return false;


		boolean uploaded = false;
		FTPClient ftp = new FTPClient();  
		boolean bLogin = false;
		InputStream fwStream = null;

		try 
		{
			// Connects to the device at CommandSocket.IP on the default FTP port.
			ftp.connect(CommandSocket.IP);

			// Anonymous login with an empty password. Returning here still runs the finally block,
			// including sendFinishCmd.
			if (!ftp.login("anonymous",""))
				return false;

			bLogin = true;

			int reply = ftp.getReplyCode();

			if(!FTPReply.isPositiveCompletion(reply))
				return false;

			// Passive mode is set before the transfer, and binary type keeps the file bytes
			// unchanged.
			ftp.enterLocalPassiveMode();
			fwStream = new FileInputStream(fw);
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			// The file is stored under its own name in the server's current directory. Only this
			// result can make the method return true.
			uploaded = ftp.storeFile(fw.getName(), fwStream);
		} 
		catch (SocketException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			//firmware file
			if(fwStream!=null)
			{
				try {
					fwStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}

			//login
			if (bLogin)
			{
				try {
					ftp.logout();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			//connect
			try
			{
				if (ftp.isConnected())
				{
					ftp.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			//send update finish msg
			sendFinishCmd();
		}

		return uploaded;
	}

	public static void sendFinishCmd() {
		// Runs on a new thread, so the method returns at once and the caller never learns whether
		// the command got through. An IOException is only printed.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				CommandSocket sock = new CommandSocket();
				try {
					sock.sendFWCmd();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

}
