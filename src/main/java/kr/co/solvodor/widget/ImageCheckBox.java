/*
 * A TextView that acts as a checkbox drawn with background resources. Four drawables (unchecked or
 * checked, each normal or pressed) and three text colors are read from the image_check_box
 * styleable. The drawable pair in use is held in m_resIdOnNormal and m_resIdOnPress. A touch
 * listener swaps between that pair on press and release but never changes the checked state. Only
 * setCheck changes that state, and setEnabled and setCheck choose the text color and which pair to
 * show.
 */
package kr.co.solvodor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import kr.co.cyvinia.dashcam.R;

public class ImageCheckBox extends TextView
{
	/**
	 * Text colors for each state; each defaults to the view's text color at init when its
	 * attribute is absent.
	 */
	private int m_nUncheckedTextColor;
	private int m_nCheckedTextColor;
	private int m_nDisabledTextColor;

	private int m_resIdOnUncheckedNormal;
	private int m_resIdOnUncheckedPress;
	private int m_resIdOnCheckedNormal;
	private int m_resIdOnCheckedPress;
	/**
	 * The drawable pair in use, swapped by the touch listener. setCheck points it at the checked
	 * or unchecked resources.
	 */
	private int m_resIdOnNormal;
	private int m_resIdOnPress;
	private boolean m_checked;

	public ImageCheckBox(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public ImageCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		m_checked = false;

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.image_check_box);
		// The normal ids must be set before the press ids, because each press default reads the
		// matching normal field. If only on_unchecked_normal is given, pressing shows that same
		// drawable.
		setResOnUncheckedNormal(typedArray.getResourceId(R.styleable.image_check_box_on_unchecked_normal, 0));
		setResOnUncheckedPress(typedArray.getResourceId(R.styleable.image_check_box_on_unchecked_press, m_resIdOnUncheckedNormal));
		setResOnCheckedNormal(typedArray.getResourceId(R.styleable.image_check_box_on_checked_normal, 0));
		setResOnCheckedPress(typedArray.getResourceId(R.styleable.image_check_box_on_checked_press, m_resIdOnCheckedNormal));
		setResOnUncheckedTextColor(typedArray.getColor(R.styleable.image_check_box_on_unchecked_text_color, getCurrentTextColor()));
		setResOnCheckedTextColor(typedArray.getColor(R.styleable.image_check_box_on_checked_text_color, getCurrentTextColor()));
		setResOnDisabledTextColor(typedArray.getColor(R.styleable.image_check_box_on_disabled_text_color, getCurrentTextColor()));
		typedArray.recycle();

		// Every instance starts unchecked, whatever the XML says, so the unchecked pair and color
		// are applied here.
		m_resIdOnNormal = m_resIdOnUncheckedNormal;
		m_resIdOnPress = m_resIdOnUncheckedPress;
		setTextColor(m_nUncheckedTextColor);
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

				// Returning false leaves the event unconsumed, so click handling still runs after
				// the background swap.
				return false;
			}
		});
	}

	/**
	 * When re-enabled, the color is restored from m_checked and the background from the pair in
	 * use. When disabled, the view always shows the unchecked normal drawable and the disabled
	 * color, whatever the check state.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		if (enabled)
		{
			if (m_checked)
			{
				setTextColor(m_nCheckedTextColor);
			}
			else
			{
				setTextColor(m_nUncheckedTextColor);
			}
			setBackgroundResource(m_resIdOnNormal);
		}
		else
		{
			setTextColor(m_nDisabledTextColor);
			setBackgroundResource(m_resIdOnUncheckedNormal);
		}
	}

	/**
	 * Sets the state directly rather than flipping it. Touches never call this, so the owner must
	 * call it from its own click handling.
	 */
	public void setCheck(boolean check)
	{
		m_checked = check;

		// When disabled, only m_resIdOnNormal/Press follow the check state, so a later
		// setEnabled(true) shows it.
		if (isEnabled())
		{
			if (check)
			{
				m_resIdOnNormal = m_resIdOnCheckedNormal;
				m_resIdOnPress = m_resIdOnCheckedPress;
				setTextColor(m_nCheckedTextColor);
			}
			else
			{
				m_resIdOnNormal = m_resIdOnUncheckedNormal;
				m_resIdOnPress = m_resIdOnUncheckedPress;
				setTextColor(m_nUncheckedTextColor);
			}
			setBackgroundResource(m_resIdOnNormal);
		}
		else
		{
			m_resIdOnNormal = check ? m_resIdOnCheckedNormal : m_resIdOnUncheckedNormal;
			m_resIdOnPress = check ? m_resIdOnCheckedPress : m_resIdOnUncheckedPress;
			setTextColor(m_nDisabledTextColor);
			setBackgroundResource(m_resIdOnUncheckedNormal);
		}
	}

	public boolean isChecked()
	{
		return m_checked;
	}

	/**
	 * These setters only store ids and colors. The pair in use and the background are not
	 * refreshed until setCheck or setEnabled runs again.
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

	public int getResOnUncheckedTextColor()
	{
		return m_nUncheckedTextColor;
	}

	public void setResOnUncheckedTextColor(int res)
	{
		m_nUncheckedTextColor = res;
	}

	public int getResOnCheckedTextColor()
	{
		return m_nCheckedTextColor;
	}

	public void setResOnCheckedTextColor(int res)
	{
		m_nCheckedTextColor = res;
	}

	public int getResOnDisabledTextColor()
	{
		return m_nDisabledTextColor;
	}

	public void setResOnDisabledTextColor(int res)
	{
		m_nDisabledTextColor = res;
	}
}
