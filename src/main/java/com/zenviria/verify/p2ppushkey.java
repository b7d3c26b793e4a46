package com.zenviria.verify;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;

public class p2ppushkey extends Activity {
	NfcAdapter mNfcAdapter;
	// Flag to indicate that the activity is in the resumed state
	private boolean mResumed = false;

	PendingIntent mNfcPendingIntent;
	IntentFilter[] mNdefExchangeFilters;
	IntentFilter[] mWriteTagFilters;

	String ID, LockID, SDT, EDT;
	DatabaseHelper dbHelper;
	String P2PPushData = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.p2ppushkey);

		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		// Create a PendingIntent object so the Android system can
		// populate it with the details of the tag when it is scanned.
		mNfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(
				this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		// Declare intent filters to handle the intents that the
		// Android system needs to deliver to this activity: an
		// ACTION_NDEF_DISCOVERED filter for text/plain Beam transfers,
		// and an ACTION_TAG_DISCOVERED filter for scanning NFC tags.
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			ndef.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
		}

		mNdefExchangeFilters = new IntentFilter[] { ndef };

		mWriteTagFilters = new IntentFilter[] { new IntentFilter(
				NfcAdapter.ACTION_TAG_DISCOVERED) };

		Bundle bundle = getIntent().getExtras();
		ID = bundle.getString("ID");
		LockID = bundle.getString("LockID");
		SDT = bundle.getString("SDT");
		EDT = bundle.getString("EDT");

		dbHelper = new DatabaseHelper(this);
		String[] LockKeywithKeyInfo = dbHelper.getKeyDatabyID(ID);
		dbHelper.close();
		String TriG = LockKeywithKeyInfo[1];
		String PhoneNo = LockKeywithKeyInfo[2];
		String RecordState = LockKeywithKeyInfo[3];
		String RecordNo = LockKeywithKeyInfo[4];
		String ElockName = LockKeywithKeyInfo[5];
		P2PPushData = LockID + "," + ElockName + "," + TriG + "," + PhoneNo
				+ "," + RecordState + "," + RecordNo + "," + SDT + "," + EDT;
	}

	@Override
	protected void onResume() {
		super.onResume();

		mResumed = true;

		// Check to see that the Activity started due to an Android Beam
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
			byte[] payload = getNdefMessages(getIntent())[0].getRecords()[0].getPayload();

			setKeyBody("eLock key", new String(payload));

			setIntent(new Intent()); // Consume this intent.
		}

		// Sign up for Android Beams.
		enableNdefExchangeMode();
		Log.i("onResume()", "enableNdefExchangeMode()");
	}

	@Override
	protected void onPause() {
		super.onPause();

		mResumed = false;

		// Turn off Android Beams.
		mNfcAdapter.disableForegroundNdefPush(this);
		mNfcAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			NdefMessage[] msgs = getNdefMessages(intent);
			String string = msgs[0].toString();
			Log.i("qq", string);
		}
	}

	private void setKeyBody(String lockName, String keyInfo) {
		Editable myEditable = new SpannableStringBuilder(keyInfo);
		myEditable.clear();
		myEditable.append(lockName);

	}

	/**
	 * Enables Android Beam.
	 */
	private void enableNdefExchangeMode() {
		// For Android Beam.
		mNfcAdapter.enableForegroundNdefPush(this, getNoteAsNdef());
		mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent,
				mNdefExchangeFilters, null);
	}

	/**
	 * Wraps the push data in a text/plain MIME NDEF record.
	 */
	private NdefMessage getNoteAsNdef() {
		byte[] textBytes = P2PPushData.getBytes();
		NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
				"text/plain".getBytes(), new byte[0], textBytes);
		return new NdefMessage(new NdefRecord[] { textRecord });
	}

	NdefMessage[] getNdefMessages(Intent intent) {
		// Parse the intent
		NdefMessage[] msgs = null;
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			Parcelable[] rawMsgs = intent
					.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawMsgs != null) {
				msgs = new NdefMessage[rawMsgs.length];
				for (int i = 0; i < rawMsgs.length; i++) {
					msgs[i] = (NdefMessage) rawMsgs[i];
				}
			} else {
				// Unknown tag type
				byte[] empty = new byte[] {};
				NdefRecord record = new NdefRecord(
						NdefRecord.TNF_UNKNOWN, empty, empty, empty);
				NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
				msgs = new NdefMessage[] { msg };
			}
		} else {
			Log.d("qq", "Unknown intent.");
			finish();
		}
		return msgs;
	}

}
