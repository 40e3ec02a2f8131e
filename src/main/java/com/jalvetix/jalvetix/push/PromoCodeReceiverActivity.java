/*
 * Reads the PromoCode from the "promocode" extra, turns its code, expiry date and discount into
 * string entries, sends them to A4S as device info, and closes without showing a screen.
 */
package com.jalvetix.jalvetix.push;

import android.os.Bundle;
import android.util.Log;

import com.ad4screen.sdk.A4S;
import com.jalvetix.jalvetix.util.model.PromoCode;
import com.jalvetix.jalvetix.utils.MyFragmentActivityExtended;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PromoCodeReceiverActivity extends MyFragmentActivityExtended {

	public PromoCodeReceiverActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle box = getIntent().getExtras();
		PromoCode pc = (PromoCode) box.get("promocode");

		Bundle replyBundle = new Bundle();
		replyBundle.putString("last_promocode_code", pc.getIdname());

		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		replyBundle.putString("last_promocode_expdate", sf.format(pc.getToDate()));

		// The English month name followed by the day of the month gives a readable expiry text
		// beside the formatted date.
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTime(pc.getToDate());
		try {
			// If this step throws, the text key is left out and the rest of the bundle is still
			// sent.
			replyBundle.putString("last_promocode_expdate_text", cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " " + cal.get(Calendar.DAY_OF_MONTH));
		} catch (Exception e) {
		}

		replyBundle.putString("last_promocode_value", pc.getDiscount().toString());

		Log.d("grp", "Bundle promocode: " + replyBundle.toString());

		// Send data to A4S
		A4S.get(this).updateDeviceInfo(replyBundle);

		// The activity only forwards data, so it closes as soon as the update has been handed to
		// A4S.
		finish();
	}
}
