/*
 * Starts the app: loads the native media and config libraries once per process, registers this
 * Activity with WinySingleton, and shows StartFragment in R.id.container on a fresh launch. A
 * recreated instance closes itself instead of restoring. When the Activity finishes, it asks
 * WifiConnector to disable networks whose names start with the dashcam prefix.
 */
package kr.co.cyvinia.dashcam;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.landavia.winycam.WinySingleton;

public class MainActivity extends Activity
{
	private StartFragment mStartFragment;

	static
	{
		// FFmpeg's avutil is loaded first because avcodec and avformat, loaded later, link against
		// it.
		System.loadLibrary("avutil-54");
		System.loadLibrary("swresample-1");
		System.loadLibrary("avcodec-56");
		System.loadLibrary("avformat-56");
		System.loadLibrary("swscale-3");
		System.loadLibrary("gplayer");
		System.loadLibrary("configdat");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// hand this Activity to WinySingleton as its context
		WinySingleton.getInstance().setContext(this);
		setContentView(R.layout.activity_main);

		// On a fresh start the fragment is added; a restored instance finishes instead of
		// rebuilding its screens.
		if (savedInstanceState == null)
		{
			mStartFragment = new StartFragment();
			getFragmentManager().beginTransaction().add(R.id.container, mStartFragment).commit();
		}
		else
		{
			finish();
		}
	}

	@Override
	protected void onPause()
	{
		// Only a real exit drops the dashcam networks, not a pause to another app.
		if (isFinishing())
		{
			WifiConnector wifiConnector = new WifiConnector(this);
			wifiConnector.disableNetworkStartsWith("\"WCBB_");
		}

		super.onPause();
	}
}
