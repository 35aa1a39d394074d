package kr.co.solvodor.widget;

import android.content.Context;
import android.widget.Toast;

/*
 *	안드로이드 폰에서 토스트 메시지를 제어하는 기본 클래스.
 */

public class SimpleToast
{
	/**
	 * Holds one shared Toast, so a new message replaces the current one instead of queuing.
	 */
	private static SimpleToast mSimpleToast;
	private Toast mToast;

	protected SimpleToast(Context context)
	{
		if (mToast == null)
			mToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
	}

	public static SimpleToast getInstance(Context context)
	{
		// Only the first caller's context is kept. Later contexts are ignored, so passing an
		// application context avoids holding an Activity.
		if (mSimpleToast == null)
		{
			mSimpleToast = new SimpleToast(context);
		}
		return mSimpleToast;
	}

	/*
	 * Toast 메시지를 보여줍니다.
	 * 
	 * @param String msg : 보여질 메시지입니다.
	 */
	public void showToast(String msg)
	{
		mToast.setText(msg);
		mToast.show();
	}
}
