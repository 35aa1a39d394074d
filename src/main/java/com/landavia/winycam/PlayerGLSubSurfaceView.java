/*
 * A GLSurfaceView with the default OpenGL ES 1.x context whose renderer forwards only size changes
 * and frame drawing to native code. Surface creation needs no work here. glInit and glDeInit are
 * the native setup and teardown entry points for the host to call. The default render mode is
 * continuous.
 */
package com.landavia.winycam;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PlayerGLSubSurfaceView extends GLSurfaceView {
	
	/**
	 * The callbacks run on GLSurfaceView's GL thread.
	 */
	public class PlayerRenderer implements Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			nativeGLSubViewSize(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			nativeGLSubViewDraw();
		}
	}
	
	private static String TAG = PlayerGLSubSurfaceView.class.getSimpleName();
	
	private PlayerRenderer mRenderer;

	public PlayerGLSubSurfaceView(Context context) {
		super(context);
		
		init();
	}
	
	public PlayerGLSubSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	/**
	 * No client version is set, so GLSurfaceView creates its default ES 1.x context.
	 */
	private void init() {
		mRenderer = new PlayerRenderer();
		setRenderer(mRenderer);
	}
	
	/**
	 * Setup is not tied to surface creation; the host calls it separately.
	 */
	public void glInit() {
		nativeGLSubViewInit();
	}
	
	public void glDeInit() {
		nativeGLSubViewDeInit();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
	}
	
	public native void nativeGLSubViewInit();
	public native void nativeGLSubViewDeInit();
	
	public native void nativeGLSubViewSize(int width, int height);
	public native void nativeGLSubViewDraw();
}
