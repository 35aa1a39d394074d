/*
 * Plays PCM audio pulled from native code through an AudioTrack. audioInit and audioDeInit bracket
 * the native side. startAudioTrack creates a streaming track and a worker thread that keeps asking
 * nativeAudioGetData for buffers and writing them. stopAudioTrack shuts the worker down before it
 * releases the track, and flush asks the worker to flush the track.
 */
package com.landavia.winycam;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class PlayerAudioTrack {
	
	/**
	 * Worker loop that feeds the track until abort is called, sleeping 10 ms whenever native code
	 * has no data ready.
	 */
	protected class AudioThread extends Thread {
		/**
		 * Both flags are volatile because they are set from the caller's thread and polled by this
		 * worker.
		 */
		private volatile boolean mbAbort = false;
		private volatile boolean mbFlush = false;
	
		@Override
		public void run() {
			while (!mbAbort) {
				if (mAudioTrack != null) {
					byte[] buffer = nativeAudioGetData();
					if (buffer == null) {
						try {
							Thread.sleep(10);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					
					int nIndex = 0;
					int nSize = buffer.length;
					// A write may accept fewer bytes than asked, so the loop resumes at nIndex
					// until the whole buffer is consumed.
					while (nSize > 0 && mAudioTrack != null) {
						// A pending flush drops the rest of the current buffer
						if (mbFlush) {
							mAudioTrack.flush();
							mbFlush = false;
							break;
						}
						
						int nWritten = mAudioTrack.write(buffer, nIndex, nSize);
						// A negative result is an error code: the rest of the buffer is dropped.
						if (nWritten < 0) {
							break;
						}
						// Example: a 4096-byte buffer with 1024 bytes written gives nIndex 1024
						// and nSize 3072 for the next write.
						nIndex += nWritten;
						nSize = buffer.length - nIndex;
					}
				}
			}
		}
		
		public void abort() {
			mbAbort = true;
		}
		
		public void flush() {
			mbFlush = true;
		}
	}
	
	private AudioTrack	mAudioTrack;
	private AudioThread mAudioThread;
	
	public void audioInit() {
		nativeAudioInit();
	}
	
	public void audioDeInit() {
		stopAudioTrack();
		nativeAudioDeInit();
	}
	
	public void startAudioTrack(int sampleRateInHz, int channel) {
		// A second call while a track exists does nothing.
		if (mAudioTrack == null) {
			// Output is always 16-bit stereo, whatever channel is passed, and the buffer is the
			// platform minimum for that format.
			int nBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
	        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, nBufferSize, AudioTrack.MODE_STREAM);
	        mAudioTrack.play();
	        
	        mAudioThread = new AudioThread();
	        mAudioThread.start();
		}	
	}
	
	public void stopAudioTrack() {
		// The worker is joined before the track is stopped and released, so it cannot write to a
		// released track.
		if (mAudioThread != null) {
			mAudioThread.abort();
			try {
				mAudioThread.join();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			mAudioThread = null;
		}
		
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
	
	public void flush() {
		if (mAudioThread != null) {
			mAudioThread.flush();
		}
	}

	private native void nativeAudioInit();
	private native void nativeAudioDeInit();
	
	private native byte[] nativeAudioGetData();
}
