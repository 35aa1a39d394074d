/*
 * Builds and immediately shows an AlertDialog with the caller's title and message, choosing its
 * buttons from a BtnMode value. Each mode sets a positive label, a negative label, or both, read
 * from string resources. Only labels that were set get a button, so a listener is attached only
 * when its button exists.
 */
package kr.co.solvodor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kr.co.cyvinia.dashcam.R;

public class SimpleDialog
{
	/**
	 * Each constant picks which of the two button slots get a label; it never attaches a listener
	 * itself.
	 */
	public enum BtnMode
	{
		YES,		// YES만
		CANCEL,		// CANCEL만
		YES_NO,		// YES와 NO
		YES_CANCEL	// YES와 CANCEL
	}

	public static void showAlertDialog(Context							context,
									   String							title,
									   String							msg,
									   BtnMode							btnMode,
									   DialogInterface.OnClickListener	onPositive,
									   DialogInterface.OnClickListener	onNegative)
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		AlertDialog adlg = ab.create();

		adlg.setTitle(title);
		adlg.setMessage(msg);
		String nameOfPositiveBtn = null;
		String nameOfNegativeBtn = null;

		switch (btnMode)
		{
		case YES:		// YES만
			nameOfPositiveBtn = context.getResources().getString(R.string.yes);
			break;
		case CANCEL:	// CANCEL만
			nameOfNegativeBtn = context.getResources().getString(R.string.cancel);
			break;
		case YES_NO:	// YES와 NO
			nameOfPositiveBtn = context.getResources().getString(R.string.yes);
			nameOfNegativeBtn = context.getResources().getString(R.string.no);
			break;
		case YES_CANCEL:// YES와 CANCEL
			nameOfPositiveBtn = context.getResources().getString(R.string.yes);
			nameOfNegativeBtn = context.getResources().getString(R.string.cancel);
			break;
		}

		// A null label means the mode has no such button, so its listener is ignored; for example,
		// CANCEL shows only the negative button and never uses onPositive.
		if (nameOfPositiveBtn != null) {
			adlg.setButton(DialogInterface.BUTTON_POSITIVE, nameOfPositiveBtn, onPositive);
		}

		if (nameOfNegativeBtn != null) {
			adlg.setButton(DialogInterface.BUTTON_NEGATIVE, nameOfNegativeBtn, onNegative);
		}

		adlg.show();
	}
}
