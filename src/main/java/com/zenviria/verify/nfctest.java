/*
 * Gets every tag tapped while the screen is resumed through nfctheme's foreground dispatch and
 * lists it: the UID, one tech per line and, for NfcV, the type byte from block 16. A failed read
 * shows warning07 in place of the type, and the tag is closed either way.
 */
package com.zenviria.verify;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;

/**
 * Shows what a tapped tag is: its UID, its techs and, for NfcV, its tag type.
 */
public class nfctest extends nfctheme {
	private TextView TVrusult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfctest);
		TVrusult = (TextView) findViewById(R.id.TVresult);
	}

	@Override
	public void onNewIntent(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// getId gives the UID least significant byte first, and RearrangeData reverses it to the
		// usual order.
		String msg = "UID: " + utility.RearrangeData(utility.getHexString(tag.getId())) + "\n";
		for (String tech : tag.getTechList()) {
			msg += tech + "\n";
		}
		nfcv = NfcV.get(tag);
		if (nfcv != null) {
			ustag ut = new ustag(nfcv);
			try {
				msg += "Tag Type: " + ut.getTagType();
			} catch (IOException e) {
				msg += getString(R.string.warning07);
			}
			ut.colse();
		}
		TVrusult.setText(msg);
	}
}
