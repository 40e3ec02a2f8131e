/*
 * Dialog with the NewDialog style that serves as a spinner host. The show overloads build and show
 * a fresh MyProgressDialog holding a ProgressBar and remember it in d, and amaga dismisses that
 * remembered dialog. The host instance itself is never shown by these methods, so mostra and amaga
 * must be called on the same instance.
 */
package com.jalvetix.jalvetix.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.jalvetix.jalvetix.R;

public class MyProgressDialog extends Dialog {

	MyProgressDialog d;
	/**
	 * False by default, so back presses are swallowed until a caller sets it to true.
	 */
	public boolean cancel=false;
	Context ctx=null;
	public MyProgressDialog(Context context) {
		super(context,R.style.NewDialog);
		ctx=context;
	}

	public MyProgressDialog(Context context, boolean cancelable) {
		super(context,R.style.NewDialog);

		setCancelable(cancelable);
		cancel=false;

		ctx=context;
	}

	public MyProgressDialog show(Context context,
			CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	@Override
	public void onBackPressed() {
		if(cancel){
			super.onBackPressed();
		}
	}

	public MyProgressDialog show(Context context,
			CharSequence title, CharSequence message, boolean indeterminate) {
		// These setCancelable(false) calls affect the host instance, not the dialog that is
		// created and shown.
		setCancelable(false);
		return show(context, title, message, indeterminate, true, null);
	}

	public MyProgressDialog show(Context context,
			CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable) {
		setCancelable(false);
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public MyProgressDialog show(Context context,
			CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		setCancelable(false);
		// The new dialog uses the constructor's context, and the context argument only builds the
		// ProgressBar. The new dialog's own cancel flag is false, so back never closes it,
		// whatever cancelable value is passed.
		MyProgressDialog dialog = new MyProgressDialog(ctx);
		d=dialog;
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		dialog.show();

		return dialog;
	}

	/**
	 * Returns null after a dismiss. If nothing was shown, d is null and the NullPointerException
	 * is caught and printed.
	 */
	public MyProgressDialog amaga(){
		try {
			d.dismiss();
			d=null;
		} catch (Exception eio) {
			eio.printStackTrace();
			
		}
		return d;
	}
	
	/**
	 * Shows a spinner with an empty title and message, through the four-argument show with
	 * cancelable true.
	 */
	public void mostra(){
		setCancelable(false);
		show(ctx, "", "");
	}

}
