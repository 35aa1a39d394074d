/*
 * Main menu screen that routes each of its five buttons either to PlayerActivity for live view or
 * to a list, config or firmware fragment. Each fragment is created once, cached in a field, and
 * swapped into R.id.container on the back stack so Back returns here. PlayerActivity can send the
 * user straight to the VOD list through its result code. When the menu itself is removed with
 * nothing left on the back stack, the dashcam Wi-Fi networks are disabled.
 */
package kr.co.cyvinia.dashcam;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.landavia.winycam.PlayerActivity;

public class MenuFragment extends Fragment implements View.OnClickListener
{
    private static final String LOG_TAG = MenuFragment.class.getSimpleName();
    private Button mBtnLiveView;
    private Button mBtnVODView;
    private Button mBtnDownloadView;
    private Button mBtnConfig;
    private Button mBtnFWUpdate;
    private VODListFragment mVodListFragment;
    private DownloadListFragment mDownloadListFragment;
    private ConfigFragment mConfigFragment;
    private FWUpdateFragment mFWUpdateFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        mBtnLiveView = (Button)rootView.findViewById(R.id.btn_live_view);
        mBtnVODView = (Button)rootView.findViewById(R.id.btn_vod_view);
        mBtnDownloadView = (Button)rootView.findViewById(R.id.btn_download_view);
        mBtnConfig = (Button)rootView.findViewById(R.id.btn_config_view);
        mBtnFWUpdate = (Button)rootView.findViewById(R.id.btn_fw_update);
        mBtnLiveView.setOnClickListener(this);
        mBtnVODView.setOnClickListener(this);
        mBtnDownloadView.setOnClickListener(this);
        mBtnConfig.setOnClickListener(this);
        mBtnFWUpdate.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onPause()
    {
        // Both checks are needed: isRemoving excludes a plain pause, and the empty back stack
        // confirms this menu was the last screen, not one being replaced.
        if (isRemoving() && getFragmentManager().getBackStackEntryCount() == 0)
        {
            WifiConnector wifiConnector = new WifiConnector(getActivity());
            wifiConnector.disableNetworkStartsWith("\"WCBB_");
        }

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Switches on resultCode rather than requestCode, so any activity started from here can
        // trigger the VOD list. The only launch shown uses request code 0.
        switch (resultCode)
        {
        case PlayerActivity.RES_CODE_VOD_LIST: // VOD button pressed in the player
            onClickBtnVODView();
            break;
        }
    }

    @Override
    public void onClick(View v)
    {
        // IDs with no matching case are ignored.
        switch (v.getId())
        {
        case R.id.btn_live_view:
            onClickBtnLiveView();
            break;
        case R.id.btn_vod_view:
            onClickBtnVODView();
            break;
        case R.id.btn_download_view:
            onClickBtnDownloadView();
            break;
        case R.id.btn_config_view:
            onClickBtnConfigView();
            break;
        case R.id.btn_fw_update:
            onClickBtnFWUpdate();
            break;
        }
    }

    /**
     * Sends a one-element source array with the front live stream constant, together with live
     * mode, and waits for a result so that onActivityResult can react.
     */
    public void onClickBtnLiveView()
    {
        String[] urls =
        { PlayerActivity.EXTRA_SRC_LIVE_FRONT };
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.putExtra("src", urls);
        intent.putExtra("mode", PlayerActivity.EXTRA_MODE_LIVE); // live mode
        startActivityForResult(intent, 0);
    }

    /**
     * The VOD and download lists receive this fragment, and both are public, so they can also be
     * called from onActivityResult.
     */
    public void onClickBtnVODView()
    {
        if (mVodListFragment == null)
        {
            mVodListFragment = new VODListFragment(this);
        }

        // replace plus addToBackStack(null) means Back pops to this menu, and the cached instance
        // is reused on every later tap.
        getFragmentManager().beginTransaction().replace(R.id.container, mVodListFragment).addToBackStack(null).commit();
    }

    public void onClickBtnDownloadView()
    {
        if (mDownloadListFragment == null)
        {
            mDownloadListFragment = new DownloadListFragment(this);
        }

        getFragmentManager().beginTransaction().replace(R.id.container, mDownloadListFragment).addToBackStack(null).commit();
    }

    private void onClickBtnConfigView()
    {
        if (mConfigFragment == null)
        {
            mConfigFragment = new ConfigFragment();
        }

        getFragmentManager().beginTransaction().replace(R.id.container, mConfigFragment).addToBackStack(null).commit();
    }

    private void onClickBtnFWUpdate()
    {
        if (mFWUpdateFragment == null)
        {
            mFWUpdateFragment = new FWUpdateFragment();
        }

        getFragmentManager().beginTransaction().replace(R.id.container, mFWUpdateFragment).addToBackStack(null).commit();
    }

}
