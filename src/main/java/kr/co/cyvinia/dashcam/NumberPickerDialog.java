/*
 * Builds and shows an OK dialog holding a NumberPicker from dlg_number_picker, preset to a range
 * and value. Callers keep the returned dialog and read the picked number through getNumberPicker,
 * usually inside the onOK listener.
 */
package kr.co.cyvinia.dashcam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

public class NumberPickerDialog
{
	public static AlertDialog show(final Context context, final ViewGroup dlgRoot, String title, int min, int max, int val, String[] dispValues, final DialogInterface.OnClickListener onOK)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);

		dialog.setTitle(title);
		dialog.setPositiveButton(context.getResources().getString(R.string.ok), onOK);
		AlertDialog adlg = dialog.create();
		View dlgView = adlg.getLayoutInflater().inflate(R.layout.dlg_number_picker, dlgRoot, false);
		adlg.setView(dlgView);
		adlg.show();
		float density = context.getResources().getDisplayMetrics().density;
		// Sized after show(), since the dialog sets its own window size when shown; with density
		// 2.0 this is 600 by 600 pixels.
		adlg.getWindow().setLayout((int)(300 * density), (int)(300 * density));
		NumberPicker np = getNumberPicker(adlg);
		np.setMinValue(min);
		np.setMaxValue(max);
		np.setValue(val);
		// When given, entry i of dispValues is shown in place of the number min + i.
		if (dispValues != null)
		{
			np.setDisplayedValues(dispValues);
		}

		return adlg;
	}

	/**
	 * Finds the picker in the dialog's inflated view, so it only works on a dialog created by
	 * show().
	 */
	public static NumberPicker getNumberPicker(final AlertDialog dlg)
	{
		return (NumberPicker)dlg.findViewById(R.id.np_number_picker);
	}
}
