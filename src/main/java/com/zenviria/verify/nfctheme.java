package com.zenviria.verify;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;

/**
 * Base of the NFC screens: while a screen is resumed, every tag tapped is delivered to its
 * onNewIntent.
 */
public class nfctheme extends Activity {
	protected NfcV nfcv;
	private NfcAdapter mAdapter;

	@Override
	protected void onResume() {
		super.onResume();
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mAdapter != null) {
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			mAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAdapter != null) {
			mAdapter.disableForegroundDispatch(this);
		}
	}
}
