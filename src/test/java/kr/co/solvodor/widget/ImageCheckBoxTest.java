/*
 * Checks that ImageCheckBox keeps a check that was set while it was disabled: once it is enabled
 * again it shows the checked background and white text.
 */
package kr.co.solvodor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.LayoutInflater;

import kr.co.cyvinia.dashcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCheckBoxTest {
	@Test
	public void aCheckSetWhileDisabledShowsOnceEnabled() {
		Context context = RuntimeEnvironment.getApplication();
		ImageCheckBox box = (ImageCheckBox) LayoutInflater.from(context).inflate(R.layout.item_config_list, null);
		box.setEnabled(false);
		box.setCheck(true);
		box.setEnabled(true);
		// Drawables loaded from the same resource share one constant state, so comparing the
		// constant states tells which drawable the box shows.
		assertSame(context.getDrawable(R.drawable.checkbox_checked).getConstantState(), box.getBackground().getConstantState());
		assertEquals(0xFFFFFFFF, box.getCurrentTextColor());
	}
}
