/*
 * A full-size overlay with a message line, inflated once and added to or removed from a given
 * parent on demand. mbShow keeps show and dismiss idempotent, so the view is never added twice or
 * removed when absent.
 */
package kr.co.solvodor.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.co.cyvinia.dashcam.R;

public class ProgressView
{
	private ViewGroup	mViewMy;
	private ViewGroup	mViewParent;
	private TextView	mTvMsg;
	private boolean		mbShow;

	public ProgressView(Context context, ViewGroup parent)
	{
		// 자신 객체 만들기.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false, so the view gets the parent's layout params but is added only in
		// show().
		mViewMy	= (ViewGroup) inflater.inflate(R.layout.fragment_ing, parent, false);
		// Consuming every touch blocks the views beneath while the overlay is shown.
		mViewMy.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				return true; // 모든 터치 이벤트 잡아먹음.
			}
		});
		mViewMy.setBackgroundColor(0xCF000000);

		mTvMsg = (TextView)mViewMy.findViewById(R.id.tv_msg);
		mViewParent = parent;
	}

	public void setMessage(String msg)
	{
		mTvMsg.setText(msg);
	}

	public void show()
	{
		if (mbShow) return;
		mViewParent.addView(mViewMy);
		mbShow = true;
	}

	public void dismiss()
	{
		if (!mbShow) return;
		mViewParent.removeView(mViewMy);
		mbShow = false;
	}
}
