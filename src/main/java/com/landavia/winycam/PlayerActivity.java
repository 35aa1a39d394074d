/*
 * Plays one or more videos, or a live camera stream, through native player methods and shows them
 * on two GL surfaces, a main one and a sub one. onCreate reads the source array and the mode from
 * the intent and wires the buttons. It then posts a runnable that works out the 1-channel and
 * 2-channel layouts, starts audio and GL, and calls nativeInit and nativePlay. Every source change
 * follows one order: store a Runnable in mOnNextVideo, then call nativeStop. nativeCbOnStop then
 * runs that runnable and keeps the player set up, or, if none is pending or the activity is
 * finishing, hides the surfaces and tears down the native, audio and GL parts. For recorded files,
 * nativeCbOnPlay starts a one-second timer that moves the timeline and advances through mstrSrc,
 * while a second timer auto-hides the menu bar.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.cyvinia.dashcam.CommandSocket;
import kr.co.cyvinia.dashcam.R;

/**
 * 비디오 재생하는 액티비티
 */
public class PlayerActivity extends Activity implements View.OnClickListener {

    /**
     * Tag built from the class name; nothing in the code shown here reads it.
     */
    private static final String LOG_TAG = PlayerActivity.class.getSimpleName();

    /**
     * Live stream URLs built from CommandSocket.IP on port 5555. changeLiveVideo(false) and
     * onResume play ch0 as the front camera, and ch1 as the rear camera.
     */
    public static final String EXTRA_SRC_LIVE_FRONT = "rtsp://" + CommandSocket.IP + ":5555/live.ch0";
    public static final String EXTRA_SRC_LIVE_REAR  = "rtsp://" + CommandSocket.IP + ":5555/live.ch1";

    /**
     * Intent extra keys: EXTRA_SRC must hold a String array of playable URLs or paths, and
     * EXTRA_MODE holds one of the EXTRA_MODE_* ints.
     */
    public static final String EXTRA_SRC = "src";
    public static final String EXTRA_MODE = "mode";

    public static final int EXTRA_MODE_LIVE     = 0;    // 라이브 재생
    public static final int EXTRA_MODE_VOD      = 1;    // 녹화 파일 재생
    public static final int EXTRA_MODE_DOWNLOAD = 2;    // 녹화 파일 다운로드 재생

    /**
     * Result codes passed to setResult just before finish, so the caller can tell which screen to
     * open next; RES_CODE_NONE comes from the back button.
     */
    public static final int RES_CODE_NONE = -1;
    public static final int RES_CODE_LIVE = 1;
    public static final int RES_CODE_VOD_LIST = 2;
    public static final int RES_CODE_DOWNLOAD_LIST = 3;

    //-UI------------------------------------------------------------------------------------------
    private ViewGroup mLyMain;
    /**
     * Player menu overlay; it starts GONE and is toggled by tapping either video surface.
     */
    private ViewGroup mLyPlayerMenu;
    /**
     * Wraps the timeline seek bar and its time labels; in live mode it is hidden because there is
     * no duration.
     */
    private ViewGroup mLyPlayerMenuSeekBar;

    private PlayerGL2SurfaceView mMainSurfaceView;   // 주 비디오 디스플레이
    private PlayerGL2SubSurfaceView mSubSurfaceView; // 부 비디오 디스플레이

    /**
     * Layout params for the 1-channel and 2-channel arrangements. They are built in the runnable
     * posted from onCreate once mLyMain has a size, and stay null until then, so setVideoLayout
     * needs that runnable to have run first.
     */
    private RelativeLayout.LayoutParams mLp1ChMainVideo;
    private RelativeLayout.LayoutParams mLp1ChSubVideo;
    private RelativeLayout.LayoutParams mLp2ChMainVideo;
    private RelativeLayout.LayoutParams mLp2ChSubVideo;

    private Button mBtnPlay;    // 재생 버튼
    private Button mBtnPause;   // 일시정지 버튼
    private Button mBtnFF;      // 다음 동영상 버튼
    private Button mBtnFR;      // 이전 동영상 버튼

    private Button mBtn1Ch;     // 1채널 버튼
    private Button mBtn2Ch;     // 2채널 버튼

    private Button mBtnFront;   // 전방 카메라 버튼
    private Button mBtnRear;    // 후방 카메라 버튼

    private Button mBtnBack;    // 이전 화면 버튼

    private Button mBtnLive;
    private Button mBtnVOD;
    private Button mBtnDownload;

    private TextView mTvTime;       // 재생 화면 시간 표시 텍스트 뷰
    private TextView mTvTotalTime;  // 재생 화면 총 재생 시간 표시 텍스트 뷰
    private SeekBar mSbTimeLine;    // 재생 화면 타임 라인 시크 바

    private ProgressDialog mProgressDialog;

    private Timer mTimerHidePlayerMenu; // 재생 화면 메뉴 숨기기 타이머
    //---------------------------------------------------------------------------------------------

    //-PLAYER--------------------------------------------------------------------------------------
    private boolean mbIsSubVideoOn;     // 부 비디오 화면 활성화 변수
    /**
     * When true, the surfaces trade layout slots, so the sub video takes the large or only slot
     * and the main video takes the small one.
     */
    private boolean mbVideoSwitched;    // 비디오 전환 되었나 표시하는 변수
    /**
     * While true, the polling timer leaves the seek bar alone so the user's drag is not
     * overwritten every second.
     */
    private boolean mbOnDragSbTimeLine; // 시크바가 드래그 상태를 저장하는 변수
    /**
     * After a seek, mbSeek keeps the seek bar from moving until the reported time passes
     * mnSeekPos. For example, after seeking to 120 a reading of 118 leaves the bar where the user
     * dropped it, and a reading of 121 moves it and clears both fields.
     */
    private boolean mbSeek;
    private int     mnSeekPos;

    /**
     * Holds one of the EXTRA_MODE_* values; it defaults to EXTRA_MODE_VOD when the intent has no
     * mode.
     */
    private int     mnMode;             // 플레이어 모드 변수
    /**
     * Both values are in seconds, as shown by convertSecToTimeFormat and nativeSeek(int sec);
     * mnTotalTime is also the seek bar's max.
     */
    private int     mnTotalTime;        // 재생하는 비디오의 총 길이
    private int     mnCurTime;          // 현재 비디오의 재생 위치
    private Timer   mTimerGetCurTime;   // 현재 재생 위치를 얻기위한 타이머

    /**
     * Play queue taken from the intent; mnPlayIdx is the index of the entry now playing and is
     * moved by the next and previous buttons and by end-of-video detection.
     */
    private String[] mstrSrc;
    private int     mnPlayIdx;
    /**
     * Pending action that nativeCbOnStop runs after a stop finishes, to open the next source
     * without a full teardown; it is null when a stop should tear everything down.
     */
    private Runnable mOnNextVideo;
    private boolean mbStoppedOnPause;   // set when onPause stopped the player

    /**
     * Audio output: the native player's audio is routed here; audioInit must come before
     * startAudioTrack, and audioDeInit happens only on full teardown.
     */
    private PlayerAudioTrack mPlayerAudioTrack = new PlayerAudioTrack();
    //---------------------------------------------------------------------------------------------

    /**
     * 오버라이드한 메소드들 (onCreate ~ onDestroy)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView, which is why it comes
        // first.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);                  // 타이틀 바 숨기기
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 항상 스크린 켜두기
        setContentView(R.layout.activity_player);

        // With a null array or a null first entry there is nothing to play, so the activity ends
        // right away and skips all setup.
        mstrSrc = getIntent().getStringArrayExtra(EXTRA_SRC);
        mnPlayIdx = 0;
        if ((mstrSrc == null) || (mstrSrc[mnPlayIdx] == null)) {
            finish();
            return;
        }
        // Any value other than the three modes matches no case in the switch below and leaves the
        // buttons in their layout defaults.
        mnMode = getIntent().getIntExtra(EXTRA_MODE, EXTRA_MODE_VOD);
        mbIsSubVideoOn  = false;
        mbVideoSwitched = false;

        mLyMain = (ViewGroup)findViewById(R.id.ly_main);

        mLyPlayerMenu = (ViewGroup)findViewById(R.id.ly_player_menu);
        // Hidden at start; the first tap on a video shows it and starts the 5-second auto-hide.
        mLyPlayerMenu.setVisibility(View.GONE);

        mLyPlayerMenuSeekBar = (ViewGroup)findViewById(R.id.ly_player_menu_seekbar);

        mMainSurfaceView = (PlayerGL2SurfaceView)findViewById(R.id.main_surface_view);
        mSubSurfaceView  = (PlayerGL2SubSurfaceView)findViewById(R.id.sub_surface_view);

        // Both surfaces stay invisible until the posted runnable has sized them and initialised
        // GL.
        mMainSurfaceView.setVisibility(View.INVISIBLE);
        mSubSurfaceView.setVisibility(View.INVISIBLE);

        // find UI and registration event handler
        mBtnPlay = (Button)findViewById(R.id.btn_play);
        // Buttons, labels and the seek bar are looked up here; every click goes through onClick,
        // and seek bar events go to mOnSeekBarChangeSbTimeLine.
        mBtnPause = (Button)findViewById(R.id.btn_pause);
        mBtnFF = (Button)findViewById(R.id.btn_ff);
        mBtnFR = (Button)findViewById(R.id.btn_fr);

        mBtn1Ch = (Button)findViewById(R.id.btn_1ch);
        mBtn2Ch = (Button)findViewById(R.id.btn_2ch);

        mBtnFront = (Button)findViewById(R.id.btn_front);
        mBtnRear = (Button)findViewById(R.id.btn_rear);

        mBtnBack = (Button)findViewById(R.id.btn_back);

        mBtnLive = (Button)findViewById(R.id.btn_live);
        mBtnVOD = (Button)findViewById(R.id.btn_vod);
        mBtnDownload = (Button)findViewById(R.id.btn_download);

        mTvTime = (TextView)findViewById(R.id.tv_time);
        mTvTotalTime = (TextView)findViewById(R.id.tv_total_time);
        mSbTimeLine = (SeekBar)findViewById(R.id.sb_time_line);

        mMainSurfaceView.setOnClickListener(this);
        mSubSurfaceView.setOnClickListener(this);

        mBtnPlay.setOnClickListener(this);
        mBtnPause.setOnClickListener(this);
        mBtnFF.setOnClickListener(this);
        mBtnFR.setOnClickListener(this);

        mBtn1Ch.setOnClickListener(this);
        mBtn2Ch.setOnClickListener(this);

        mBtnFront.setOnClickListener(this);
        mBtnRear.setOnClickListener(this);

        mBtnBack.setOnClickListener(this);

        mBtnLive.setOnClickListener(this);
        mBtnVOD.setOnClickListener(this);
        mBtnDownload.setOnClickListener(this);

        mSbTimeLine.setOnSeekBarChangeListener(mOnSeekBarChangeSbTimeLine);

        // Playback begins as soon as the source opens, so Pause is shown and Play is hidden from
        // the start.
        mBtnPlay.setVisibility(View.INVISIBLE);
        mBtnPause.setVisibility(View.VISIBLE);

        // disable UI at mode
        switch (mnMode) {
            // Live mode has no channel layout choice, no queue and no timeline, so those controls
            // are disabled or hidden, and only the VOD list button stays as a way out.
            case EXTRA_MODE_LIVE:
                // live 모드일 시 불필요한 버튼들 비활성화
                mBtn1Ch.setEnabled(false);
                mBtn2Ch.setEnabled(false);
                mBtnFF.setEnabled(false);
                mBtnFR.setEnabled(false);
                mLyPlayerMenuSeekBar.setVisibility(View.GONE);
                mBtnLive.setVisibility(View.GONE);
                mBtnVOD.setVisibility(View.VISIBLE);
                mBtnDownload.setVisibility(View.GONE);
                break;
            // Recorded-file mode keeps the timeline visible but disabled, so the position is shown
            // and cannot be dragged.
            case EXTRA_MODE_VOD:
                mBtnLive.setVisibility(View.VISIBLE);
                mBtnVOD.setVisibility(View.GONE);
                mBtnDownload.setVisibility(View.VISIBLE);
                mSbTimeLine.setEnabled(false);
                break;
            // Download-list mode is the only mode where the seek bar can be dragged to seek.
            case EXTRA_MODE_DOWNLOAD:
                mBtnLive.setVisibility(View.VISIBLE);
                mBtnVOD.setVisibility(View.VISIBLE);
                mBtnDownload.setVisibility(View.GONE);
                break;
        }

        // 비디오 전환을 위한 margin 값 계산
        mLyMain.post(new Runnable() {
            @Override
            public void run() {
                // Runs from the view's message queue, after mLyMain has been laid out, so getWidth
                // and getHeight return the real size used for the layouts.
                int main_width = mLyMain.getWidth();
                int main_height = mLyMain.getHeight();
                // Nothing is subtracted for the menu, so both videos use the full height of
                // mLyMain.
                int playermenu_height = 0;

                // In 2-channel layout the sub video takes a third of the width. For example, a
                // 1200x600 area gives the main video 800x600 and the sub video 400x600 with a left
                // margin of 800.
                int sub_width = main_width / 3;

                RelativeLayout.LayoutParams ch1_lpMainVideo = new RelativeLayout.LayoutParams(main_width, main_height - playermenu_height);
                // In 1-channel layout the hidden slot is a 1x1 view at the right edge (left margin
                // width-1), so that surface stays in the layout but shows a single pixel.
                RelativeLayout.LayoutParams ch1_lpSubVideo = new RelativeLayout.LayoutParams(1, 1);
                ch1_lpSubVideo.leftMargin = main_width - 1;

                RelativeLayout.LayoutParams ch2_lpMainVideo = new RelativeLayout.LayoutParams(main_width - sub_width, main_height - playermenu_height);
                RelativeLayout.LayoutParams ch2_lpSubVideo = new RelativeLayout.LayoutParams(sub_width, main_height - playermenu_height);
                ch2_lpSubVideo.leftMargin = main_width - sub_width;
                ch2_lpSubVideo.topMargin = 0;

                mLp1ChMainVideo = ch1_lpMainVideo;
                mLp1ChSubVideo = ch1_lpSubVideo;
                mLp2ChMainVideo = ch2_lpMainVideo;
                mLp2ChSubVideo = ch2_lpSubVideo;

                // Starts in 1-channel, unswitched layout: the main video fills the area, 2ch is
                // offered, and the rear button is the one shown.
                setVideoLayout(false, false);

                // Indeterminate, cancelable "opening" dialog; nativeCbOnPlay dismisses it.
                mProgressDialog = ProgressDialog.show(PlayerActivity.this, null, getResources().getString(R.string.pl_opening), true, true);

                // 재생 준비 초기화
                mPlayerAudioTrack.audioInit();

                // Audio and both GL surfaces are set up before nativeInit and nativePlay, so they
                // are ready when playback reports its formats.
                mMainSurfaceView.gl2Init();
                mSubSurfaceView.gl2Init();

                // In live mode only the main surface is made visible.
                if (mnMode == EXTRA_MODE_LIVE) {
                    mMainSurfaceView.setVisibility(View.VISIBLE);
                } else {
                    mMainSurfaceView.setVisibility(View.VISIBLE);
                    mSubSurfaceView.setVisibility(View.VISIBLE);
                }
                mMainSurfaceView.invalidate();
                mSubSurfaceView.invalidate();

                // The native player is initialised once here and then plays the first queue entry;
                // later sources reuse it until nativeCbOnStop tears it down.
                nativeInit();
                nativePlay(mstrSrc[mnPlayIdx]);
            }
        });
    }

    /**
     * Stops playback whenever the activity leaves the foreground. mOnNextVideo is normally null at
     * that point, so nativeCbOnStop does the full teardown, and the flag tells onResume to
     * rebuild.
     */
    @Override
    protected void onPause() {
        nativeStop();
        mbStoppedOnPause = true;
        super.onPause();
    }

    /**
     * The stop in onPause tears the player down (nativeCbOnStop), so coming back opens the current
     * source again: the file being played, or the live channel being shown.
     */
    @Override
    protected void onResume() {
        // The flag is false on the first resume after onCreate, so only a return after onPause
        // reopens the source.
        super.onResume();
        if (mbStoppedOnPause) {
            mbStoppedOnPause = false;
            mLyMain.post(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog = ProgressDialog.show(PlayerActivity.this, null, getResources().getString(R.string.pl_opening), true, true);
                    mPlayerAudioTrack.audioInit();
                    mMainSurfaceView.gl2Init();
                    mSubSurfaceView.gl2Init();
                    // This repeats the setup from onCreate without rebuilding the layout params,
                    // which were already computed.
                    mMainSurfaceView.setVisibility(View.VISIBLE);
                    if (mnMode != EXTRA_MODE_LIVE) {
                        mSubSurfaceView.setVisibility(View.VISIBLE);
                    }
                    nativeInit();
                    // In live mode the visible front button means the rear channel was being shown
                    // (changeLiveVideo(true) leaves the front button visible), so the rear stream
                    // is reopened. Otherwise the current queue entry plays again.
                    if (mnMode == EXTRA_MODE_LIVE && mBtnFront.getVisibility() == View.VISIBLE) {
                        nativePlay(EXTRA_SRC_LIVE_REAR);
                    } else {
                        nativePlay(mstrSrc[mnPlayIdx]);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //-native method-------------------------------------------------------------------------------
    //-- flow call
    private native void nativeInit();
    /**
     * The player's control methods, implemented in native code; nativeInit must come before
     * nativePlay, and nativeDeInit ends the session.
     */
    private native void nativePlay(String url);
    private native void nativePause();
    private native void nativeResume();
    private native void nativeStop();
    private native void nativeDeInit();

    /**
     * Seeks to a position in seconds, on the same scale as the seek bar.
     */
    private native void nativeSeek(int sec);

    /**
     * Stream details read after playback opens: the first video size goes to the main surface, the
     * second to the sub surface, and the audio format decides whether audio starts.
     */
    private native int nativeGetVideoWidth();
    private native int nativeGetVideoHeight();

    private native int nativeGetVideo2Width();
    private native int nativeGetVideo2Height();

    private native int nativeGetAudioSampleRate();
    private native int nativeGetAudioChannels();

    private native int nativeGetDuration();
    private native int nativeGetCurTime();

    //-callback
    private void nativeCbOnPlay() {
        // Closes the opening dialog and clears the field so that a later call skips it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // Sizes each surface to its own stream, the second video going to the sub surface.
        mMainSurfaceView.setSize(nativeGetVideoWidth(), nativeGetVideoHeight());
        mSubSurfaceView.setSize(nativeGetVideo2Width(), nativeGetVideo2Height());

        int sampleRate = nativeGetAudioSampleRate();
        int channels = nativeGetAudioChannels();
        // Audio starts only when both sample rate and channel count are positive, so a stream
        // without audio plays silently.
        if ((sampleRate > 0) && (channels > 0)) {
            mPlayerAudioTrack.startAudioTrack(sampleRate, channels);
        }

        // Live streams have no duration, so the timeline and end-of-video polling are set up only
        // for recorded files.
        if (mnMode != EXTRA_MODE_LIVE) {
            mnTotalTime = nativeGetDuration();

            // The text update is posted to the UI thread through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvTotalTime.setText(convertSecToTimeFormat(mnTotalTime));
                }
            });

            // set video duration to max time of timeline SeekBar
            mSbTimeLine.setMax(mnTotalTime);

            // Polls the native position every second, starting one second after playback opens.
            // Each tick is moved to the UI thread so the fields and views are only touched there.
            mnCurTime = 0;
            mTimerGetCurTime = new Timer("timer_get_cur_time", false);
            mTimerGetCurTime.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mnCurTime = nativeGetCurTime();

                            if(mbSeek)
                            {
                                // Strictly greater: a reading equal to the seek target still
                                // counts as not yet caught up.
                                if(mnCurTime > mnSeekPos){
                                    mSbTimeLine.setProgress(mnCurTime);
                                    mnSeekPos = 0;
                                    mbSeek = false;
                                }
                            }
                            else
                            {
                                if (!mbOnDragSbTimeLine)
                                    mSbTimeLine.setProgress(mnCurTime);
                            }
                            mTvTime.setText(convertSecToTimeFormat(mnCurTime));

                            // A video counts as ended once fewer than two seconds remain. For
                            // example, with a total of 60, a reading of 59 gives 1 and triggers
                            // this. A duration of 0 triggers it on the first tick.
                            if ((mnTotalTime - mnCurTime) <= 1) {
                                // 비디오 재생 종료
                                mnPlayIdx += 1;
                                // Another entry is queued: it is stored as the pending action and
                                // the current one is stopped, so nativeCbOnStop starts the next
                                // file. After the last entry the activity finishes.
                                if (mnPlayIdx < mstrSrc.length) {
                                    // 다음 재생 대기열에 있는 동영상이 있는 경우
                                    mOnNextVideo = new Runnable() {
                                        // The runnable reads mnPlayIdx when it runs, not when it
                                        // is created.
                                        @Override
                                        public void run() {
                                            nativePlay(mstrSrc[mnPlayIdx]);
                                        }
                                    };
                                    nativeStop();
                                } else {
                                    finish();
                                }
                            }
                        }
                    });
                }
            }, 1000, 1000);
        }
    }

    /**
     * Ends a playback session: audio output is stopped and the polling timer is cancelled, so no
     * further ticks move the timeline or advance the queue.
     */
    private void nativeCbOnStop() {

        mPlayerAudioTrack.stopAudioTrack();

        if (mTimerGetCurTime != null) {
            mTimerGetCurTime.cancel();
        }

        // With a pending source and an activity that is not finishing, the player stays
        // initialised and the pending runnable opens the next source behind a new opening dialog.
        // It is cleared afterwards so a later stop tears down.
        if (!isFinishing() && (mOnNextVideo != null)) {
            mLyMain.post(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog = ProgressDialog.show(PlayerActivity.this, null, getResources().getString(R.string.pl_opening), true, true);
                    mOnNextVideo.run();
                    mOnNextVideo = null;
                }
            });
        } else {
            // Otherwise everything is torn down on the UI thread in this order: hide the surfaces,
            // deinit the native player, then audio, then the sub and main GL surfaces.
            mLyMain.post(new Runnable() {
                @Override
                public void run() {
                    mMainSurfaceView.setVisibility(View.INVISIBLE);
                    mSubSurfaceView.setVisibility(View.INVISIBLE);

                    nativeDeInit();
                    mPlayerAudioTrack.audioDeInit();
                    mSubSurfaceView.gl2DeInit();
                    mMainSurfaceView.gl2DeInit();
                }
            });
        }
    }
    //---------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Tapping either video toggles the menu; every other button first shows the menu and then
        // acts.
        switch (v.getId()) {
            case R.id.main_surface_view:
            case R.id.sub_surface_view:
                if (mLyPlayerMenu.getVisibility() == View.GONE) {
                    showMenuBar();
                } else {
                    hideMenuBar();
                }
                break;

            case R.id.btn_1ch:
                showMenuBar();
                // Channel buttons change only the 1-channel or 2-channel arrangement and keep the
                // current front/rear swap.
                setVideoLayout(false, mbVideoSwitched);
                break;

            case R.id.btn_2ch:
                showMenuBar();
                setVideoLayout(true, mbVideoSwitched);
                break;

            case R.id.btn_front:
                showMenuBar();
                // Front and rear restart the stream on the other camera in live mode; for files
                // they only swap which surface takes the main slot and keep the channel count.
                if(mnMode == EXTRA_MODE_LIVE) {
                    changeLiveVideo(false);
                }
                else
                    setVideoLayout(mbIsSubVideoOn, false);
                break;

            case R.id.btn_rear:
                showMenuBar();
                if(mnMode == EXTRA_MODE_LIVE) {
                    changeLiveVideo(true);

                }
                else
                    setVideoLayout(mbIsSubVideoOn, true);
                break;

            case R.id.btn_back:
                // Each exit button reports a different result code so the caller knows where to
                // go; the teardown follows from onPause.
                setResult(RES_CODE_NONE);
                finish();
                break;

            case R.id.btn_live:
                setResult(RES_CODE_LIVE);
                finish();
                break;

            case R.id.btn_vod:
                setResult(RES_CODE_VOD_LIST);
                finish();
                break;

            case R.id.btn_download:
                setResult(RES_CODE_DOWNLOAD_LIST);
                finish();
                break;

            case R.id.btn_fr:
                showMenuBar();
                goToPrevVideo();
                break;

            case R.id.btn_play:
                showMenuBar();
                // Play and pause call the native resume and pause and swap which of the two
                // buttons is shown.
                nativeResume();
                mBtnPause.setVisibility(View.VISIBLE);
                mBtnPlay.setVisibility(View.INVISIBLE);
                break;

            case R.id.btn_pause:
                showMenuBar();
                nativePause();
                mBtnPause.setVisibility(View.INVISIBLE);
                mBtnPlay.setVisibility(View.VISIBLE);
                break;

            case R.id.btn_ff:
                showMenuBar();
                goToNextVideo();
                break;
        }
    }

    /**
     * Moves to the next queue entry using the stop-then-play-pending order. Past the end, the
     * index is clamped back and nothing restarts. For example, with 3 entries at index 2, the
     * index becomes 3, is reset to 2, and the current video keeps playing.
     */
    private void goToNextVideo() {
        mnPlayIdx += 1;
        if (mnPlayIdx < mstrSrc.length) {
            // 다음 재생 대기열에 있는 동영상이 있는 경우
            mOnNextVideo = new Runnable() {
                @Override
                public void run() {
                    nativePlay(mstrSrc[mnPlayIdx]);
                }
            };
            nativeStop();
        } else {
            mnPlayIdx = mstrSrc.length - 1;
            // 최종 동영상으로 그대로 남겨두기
        }
    }

    /**
     * Mirror of goToNextVideo: going before the first entry resets the index to 0 and leaves the
     * current video playing.
     */
    private void goToPrevVideo() {
        mnPlayIdx -= 1;
        if (mnPlayIdx >= 0) {
            // 이전 재생 대기열에 있는 동영상이 있는 경우
            mOnNextVideo = new Runnable() {
                @Override
                public void run() {
                    nativePlay(mstrSrc[mnPlayIdx]);
                }
            };
            nativeStop();
        } else {
            mnPlayIdx = 0;
            // 최초 동영상으로 그대로 남겨두기
        }
    }

    /**
     * 플레이어 메뉴바 관련
     */
    private void showMenuBar() {
        // Shows the menu with the 5-second auto-hide on.
        showMenuBar(true);
    }

    /**
     * Does nothing when the menu is already visible, so a tap on a menu button does not restart an
     * auto-hide countdown that is already running.
     */
    private void showMenuBar(boolean bHideMenuAutomatically) {
        if (mLyPlayerMenu.getVisibility() != View.VISIBLE) {
            mLyPlayerMenu.setVisibility(View.VISIBLE);
            if (bHideMenuAutomatically) {
                startHideMenuBarTimer();
            }
        }
    }

    /**
     * Hides the menu at once: the pending auto-hide timer is cancelled and any fade stored in the
     * view tag is stopped before the menu is set to GONE.
     */
    private void hideMenuBar() {
        if (mLyPlayerMenu.getVisibility() != View.GONE) {
            if (mTimerHidePlayerMenu != null) {
                mTimerHidePlayerMenu.cancel();
                mTimerHidePlayerMenu.purge();
                mTimerHidePlayerMenu = null;
            }

            Animation tag = (Animation)mLyPlayerMenu.getTag();
            if (tag != null) {
                tag.cancel();
            }
            mLyPlayerMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the menu after 5 seconds with a fade. The fired timer is cancelled, which ends its
     * thread, and its field cleared on the UI thread.
     */
    private void startHideMenuBarTimer() {
        // The task runs once, 5000 ms after scheduling.
        mTimerHidePlayerMenu = new Timer();
        mTimerHidePlayerMenu.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelHideMenuBarTimer();
                        Animation anim = AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.alpha_hide);
                        // keep the animation in the tag so a menu touch can cancel it and hide immediately
                        mLyPlayerMenu.setTag(anim);
                        mLyPlayerMenu.startAnimation(anim);
                        mLyPlayerMenu.setVisibility(View.GONE);
                    }
                });
            }
        }, 5000);
    }

    /**
     * Cancels and clears the auto-hide timer; it is also called from the timer's own task, which
     * ends that timer's thread.
     */
    private void cancelHideMenuBarTimer() {
        if (mTimerHidePlayerMenu != null) {
            mTimerHidePlayerMenu.cancel();
            mTimerHidePlayerMenu.purge();
            mTimerHidePlayerMenu = null;
        }
    }

    /**
     * Switches the live view between the front and rear streams by storing the new URL as the
     * pending action and stopping the current one. The button for the camera now shown is hidden
     * and the other is shown, which is how onResume tells which channel to reopen.
     */
    private void changeLiveVideo(boolean bRear) {
        if (!bRear) {
            mOnNextVideo = new Runnable() {
                @Override
                public void run() {
                    nativePlay(EXTRA_SRC_LIVE_FRONT);
                }
            };
            nativeStop();
            mBtnFront.setVisibility(View.INVISIBLE);
            mBtnRear.setVisibility(View.VISIBLE);
        } else {
            mOnNextVideo = new Runnable() {
                @Override
                public void run() {
                    nativePlay(EXTRA_SRC_LIVE_REAR);
                }
            };
            nativeStop();
            mBtnFront.setVisibility(View.VISIBLE);
            mBtnRear.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 플레이어 화면 설정 관련
     */

    private void setVideoLayout(boolean bSubVideoOn, boolean bSwitchVideo) {
        // set visibility
        if (bSubVideoOn) {
            // The visible channel button always names the layout not currently shown: in 2-channel
            // layout 1ch is offered, and in 1-channel layout 2ch is offered.
            mBtn1Ch.setVisibility(View.VISIBLE);
            mBtn2Ch.setVisibility(View.INVISIBLE);
        } else {
            mBtn1Ch.setVisibility(View.INVISIBLE);
            mBtn2Ch.setVisibility(View.VISIBLE);
        }
        mbIsSubVideoOn = bSubVideoOn;

        if (bSwitchVideo) {
            // Same idea for front and rear: when swapped, the front button is offered to swap
            // back.
            mBtnFront.setVisibility(View.VISIBLE);
            mBtnRear.setVisibility(View.INVISIBLE);
        } else {
            mBtnFront.setVisibility(View.INVISIBLE);
            mBtnRear.setVisibility(View.VISIBLE);
        }
        mbVideoSwitched = bSwitchVideo;

        // re layout 1ch or 2ch
        if (bSubVideoOn) {
            // In 2-channel layout the two surfaces trade the large left slot and the narrow right
            // slot, and both stay shown.
            if (!bSwitchVideo) {
                mMainSurfaceView.setLayoutParams(mLp2ChMainVideo);
                mSubSurfaceView.setLayoutParams(mLp2ChSubVideo);
                mMainSurfaceView.setShow(true);
                mSubSurfaceView.setShow(true);
            } else {
                mMainSurfaceView.setLayoutParams(mLp2ChSubVideo);
                mSubSurfaceView.setLayoutParams(mLp2ChMainVideo);
                mMainSurfaceView.setShow(true);
                mSubSurfaceView.setShow(true);
            }
        } else {
            if (!bSwitchVideo) {
                // In 1-channel layout one surface fills the area while the other gets the 1x1 slot
                // and setShow(false).
                mMainSurfaceView.setLayoutParams(mLp1ChMainVideo);
                mSubSurfaceView.setLayoutParams(mLp1ChSubVideo);
                mMainSurfaceView.setShow(true);
                mSubSurfaceView.setShow(false);
            } else {
                mMainSurfaceView.setLayoutParams(mLp1ChSubVideo);
                mSubSurfaceView.setLayoutParams(mLp1ChMainVideo);
                mMainSurfaceView.setShow(false);
                mSubSurfaceView.setShow(true);
            }
        }
    }

    /**
     * Splits whole seconds into hours, minutes and seconds, each padded to two digits. For
     * example, 3725 gives 1 hour with 125 left, then 2 minutes with 5 left, which prints
     * "01:02:05".
     */
    private String convertSecToTimeFormat(int playTime) {
        int hour = (playTime / 3600);
        playTime = playTime - (3600 * hour);
        int min = (playTime / 60);
        playTime = playTime - (60 * min);
        int sec = playTime;

        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    /**
     * Timeline drag handling: while dragging, the menu stays up and the polling timer leaves the
     * bar alone; on release the player seeks to the last progress value.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeSbTimeLine = new SeekBar.OnSeekBarChangeListener() {

        // Last progress value seen from any source, including the polling timer's setProgress
        // calls, so releasing without moving seeks to the last polled position.
        private int mnProgress;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // 드래그 시작
            mbOnDragSbTimeLine = true;
            // The auto-hide is cancelled and the menu is shown without one, so it cannot fade out
            // during a drag.
            cancelHideMenuBarTimer();
            showMenuBar(false);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // 드래그 끝나면 해당 포지션 시크
            mbOnDragSbTimeLine = false;

            // Buffered audio from before the seek is dropped so it does not play after the jump;
            // mbSeek then holds the bar at the target until playback passes it.
            mPlayerAudioTrack.flush();
            mbSeek = true;
            mnSeekPos = mnProgress;

            nativeSeek(mnProgress);
            startHideMenuBarTimer();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mnProgress = progress;
        }
    };
}
