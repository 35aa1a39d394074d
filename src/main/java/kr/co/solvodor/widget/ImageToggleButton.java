/*
 * An ImageButton version of the image-checkbox idea, with no text colors or enabled-state
 * handling. It reads the same image_check_box styleable attributes for four drawables: unchecked
 * or checked, each normal or pressed. A touch listener shows the pressed drawable of the pair in
 * use while the button is held. toggle(boolean) sets the state, points the pair at the checked or
 * unchecked drawables, and redraws at once.
 */
package kr.co.solvodor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import kr.co.cyvinia.dashcam.R;

public class ImageToggleButton extends ImageButton
{
	private int m_resIdOnUncheckedNormal;
	private int m_resIdOnUncheckedPress;
	private int m_resIdOnCheckedNormal;
	private int m_resIdOnCheckedPress;
	private int m_resIdOnNormal;
	private int m_resIdOnPress;
	private boolean m_checked;

	public ImageToggleButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public ImageToggleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Normal ids are set before press ids so that a missing press attribute falls back to the
	 * matching normal drawable.
	 */
	private void init(Context context, AttributeSet attrs)
	{
		m_checked = false;

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.image_check_box);
		setResOnUncheckedNormal(typedArray.getResourceId(R.styleable.image_check_box_on_unchecked_normal, 0));
		setResOnUncheckedPress(typedArray.getResourceId(R.styleable.image_check_box_on_unchecked_press,
				m_resIdOnUncheckedNormal));
		setResOnCheckedNormal(typedArray.getResourceId(R.styleable.image_check_box_on_checked_normal, 0));
		setResOnCheckedPress(typedArray.getResourceId(R.styleable.image_check_box_on_checked_press,
				m_resIdOnCheckedNormal));
		typedArray.recycle();

		// Starts unchecked, showing the unchecked normal drawable.
		m_resIdOnNormal = m_resIdOnUncheckedNormal;
		m_resIdOnPress = m_resIdOnUncheckedPress;
		setBackgroundResource(m_resIdOnNormal);

		setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();
				switch (action)
				{
				case MotionEvent.ACTION_DOWN:
					setBackgroundResource(m_resIdOnPress);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					setBackgroundResource(m_resIdOnNormal);
					break;
				}

				// Returning false lets the button's click handling still see the event.
				return false;
			}
		});
	}

	/**
	 * Sets the given state rather than inverting it. To flip, pass the opposite of
	 * getToggleState(). Touches never call this.
	 */
	public void toggle(boolean check)
	{
		m_checked = check;

		if (check)
		{
			m_resIdOnNormal = m_resIdOnCheckedNormal;
			m_resIdOnPress = m_resIdOnCheckedPress;
		}
		else
		{
			m_resIdOnNormal = m_resIdOnUncheckedNormal;
			m_resIdOnPress = m_resIdOnUncheckedPress;
		}
		setBackgroundResource(m_resIdOnNormal);
	}

	public boolean getToggleState()
	{
		return m_checked;
	}

	/**
	 * Changing ids here does not redraw. The new drawable appears only after the next toggle call
	 * or touch.
	 */
	public void setResOnUncheckedNormal(int res)
	{
		m_resIdOnUncheckedNormal = res;
	}

	public int getResOnUncheckedNormal()
	{
		return m_resIdOnUncheckedNormal;
	}

	public void setResOnUncheckedPress(int res)
	{
		m_resIdOnUncheckedPress = res;
	}

	public int getResOnUncheckedPress()
	{
		return m_resIdOnUncheckedPress;
	}

	public void setResOnCheckedNormal(int res)
	{
		m_resIdOnCheckedNormal = res;
	}

	public int getResOnCheckedNormal()
	{
		return m_resIdOnCheckedNormal;
	}

	public void setResOnCheckedPress(int res)
	{
		m_resIdOnCheckedPress = res;
	}

	public int getResOnCheckedPress()
	{
		return m_resIdOnCheckedPress;
	}
}
