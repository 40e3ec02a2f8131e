package com.jalvetix.jalvetix.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints the coupon PDF that DetalleCupon downloaded: the file's URI is the intent data and the
 * coupon title the "title" extra. The PDF goes to Android's print service as it is, and the
 * screen closes when the print dialog is done.
 */
public class PrintDialogActivity extends Activity {

	private Uri pdfUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The print service exists from Android 4.4 on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			finish();
			return;
		}

		pdfUri = getIntent().getData();
		String title = getIntent().getStringExtra("title");

		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		PrintJob printJob = printManager.print(title, new PdfDocumentAdapter(), null);
		// No job when the device has no print service; there is nothing to wait for then.
		if (printJob == null) {
			finish();
		}
	}

	/**
	 * Hands the downloaded file to the print service page for page, without rendering it again.
	 */
	private class PdfDocumentAdapter extends PrintDocumentAdapter {

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
							 LayoutResultCallback callback, Bundle extras) {
			if (cancellationSignal.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}
			// The file name ("vale_<code>.pdf") names the document, e.g. when saved as PDF.
			PrintDocumentInfo info = new PrintDocumentInfo.Builder(pdfUri.getLastPathSegment())
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
					.build();
			callback.onLayoutFinished(info, true);
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
							WriteResultCallback callback) {
			InputStream input = null;
			OutputStream output = null;
			try {
				input = getContentResolver().openInputStream(pdfUri);
				output = new FileOutputStream(destination.getFileDescriptor());

				byte[] data = new byte[1024];
				int count;
				while ((count = input.read(data)) != -1) {
					if (cancellationSignal.isCanceled()) {
						callback.onWriteCancelled();
						return;
					}
					output.write(data, 0, count);
				}
				callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
			} catch (IOException e) {
				callback.onWriteFailed(e.getMessage());
			} finally {
				try {
					if (input != null) input.close();
					if (output != null) output.close();
				} catch (IOException e) {
				}
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			finish();
		}
	}
}
