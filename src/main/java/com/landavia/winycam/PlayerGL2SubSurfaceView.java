/*
 * An OpenGL ES 2.0 view whose drawing is done entirely in native code. The renderer forwards
 * surface creation, size changes and each frame to native calls, and the view redraws
 * continuously. gl2Init and gl2DeInit are separate native setup and teardown entry points for the
 * host to call.
 */
package com.landavia.winycam;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PlayerGL2SubSurfaceView extends GLSurfaceView {
	
	/**
	 * GLSurfaceView invokes these callbacks on its own GL thread, so the native calls run there
	 * with the GL context current.
	 */
	private class PlayerRenderer2 implements Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			nativeGL2SubViewCreate();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			nativeGL2SubViewSize(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			nativeGL2SubViewDraw();
		}
	}
	
	private static String TAG = PlayerGL2SubSurfaceView.class.getSimpleName();
	
	private boolean mbShow = true;
	
	private int mnWidth;
	private int mnHeight;
	
	private PlayerRenderer2 mRenderer2;

	public PlayerGL2SubSurfaceView(Context context) {
		super(context);
		
		init(context);
	}
	
	public PlayerGL2SubSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	private void init(Context context) {
		// The client version must be set before setRenderer for the ES 2.0 context to be
		// requested.
		setEGLContextClientVersion(2);
		
		mRenderer2 = new PlayerRenderer2();
		setRenderer(mRenderer2);
		// In continuous mode onDrawFrame runs repeatedly without any requestRender call.
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}
	
	/**
	 * GLSurfaceView needs onResume and onPause forwarded from the owning activity to resume and
	 * pause its GL thread.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	public void gl2Init() {
		nativeGL2SubViewInit();
	}
	
	public void gl2DeInit() {
		nativeGL2SubViewDeInit();
	}
	
	/**
	 * Only stores the size; the GL viewport size comes from onSurfaceChanged.
	 */
	public void setSize(int w, int h) {
		mnWidth = w;
		mnHeight = h;
	}

	public void setShow(boolean b) {
		mbShow = b;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
	}
	
	public native void nativeGL2SubViewInit();
	public native void nativeGL2SubViewDeInit();
	
	public native void nativeGL2SubViewCreate();
	public native void nativeGL2SubViewSize(int width, int height);
	public native void nativeGL2SubViewDraw();
}
