/*
 * Stand-in for com.jnm.android.widget.ScalableLayout, a layout library that no registry serves
 * here. Written from its callers (fragment_start's ly_content): each child sits at its scale_left,
 * scale_top, scale_width and scale_height, and text at scale_textsize, all given against the
 * layout's scale_base_width and scale_base_height and scaled to the layout's real width.
 */
package com.jnm.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ScalableLayout extends ViewGroup {
	private final float mBaseWidth;
	private final float mBaseHeight;

	public ScalableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScalableLayout);
		mBaseWidth = a.getFloat(R.styleable.ScalableLayout_scale_base_width, 100f);
		mBaseHeight = a.getFloat(R.styleable.ScalableLayout_scale_base_height, 100f);
		a.recycle();
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		float left, top, width, height, textSize;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScalableLayout);
			left = a.getFloat(R.styleable.ScalableLayout_scale_left, 0f);
			top = a.getFloat(R.styleable.ScalableLayout_scale_top, 0f);
			width = a.getFloat(R.styleable.ScalableLayout_scale_width, 0f);
			height = a.getFloat(R.styleable.ScalableLayout_scale_height, 0f);
			textSize = a.getFloat(R.styleable.ScalableLayout_scale_textsize, 0f);
			a.recycle();
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	private float scale() {
		return getMeasuredWidth() / mBaseWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		float scale = width / mBaseWidth;
		setMeasuredDimension(width, Math.round(mBaseHeight * scale));
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.textSize > 0 && child instanceof TextView) {
				((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, lp.textSize * scale);
			}
			child.measure(MeasureSpec.makeMeasureSpec(Math.round(lp.width * scale), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.round(lp.height * scale), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		float scale = scale();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int left = Math.round(lp.left * scale);
			int top = Math.round(lp.top * scale);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}
}
