/*
 * Sends the lock command for each tapped tag on a worker thread and shows the result on the main
 * thread. onNewIntent starts an nfcprocess that reads the tag, looks up the stored key for its
 * UID, writes record number, password and TriG from block 0x12 on and runs chip command 11. It
 * then posts 1, 2 or 3 to an EHandler on the main looper. The worker sets UID, PWD, Recode_no,
 * lockstate and msg, and the handler reads them to open rememberPWD or to return to ocelock.
 */
package com.zenviria.verify;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Opens or closes the tapped lock with this phone's key for it (command 11 with the key's record,
 * PWD and TriG). PWD "--RPWD##" means the password remembered in the key table.
 */
public class ocelockprocess extends nfctheme implements View.OnClickListener {
	private ProgressBar circleProgressBar;
	private ImageView IV;
	private TextView TVrusult;
	private View returnMMButton;
	private String PWD = "";
	private String UID = "";
	private String Recode_no = "";
	private String lockstate = "";
	private String msg = "";
	private nfcprocess worker;
	DatabaseHelper dbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ocelockprocess);
		circleProgressBar = (ProgressBar) findViewById(R.id.circleProgressBar);
		circleProgressBar.setVisibility(View.GONE);
		IV = (ImageView) findViewById(R.id.iVintro);
		TVrusult = (TextView) findViewById(R.id.TVresult);
		returnMMButton = findViewById(R.id.BTNreturnMM);
		returnMMButton.setOnClickListener(this);
		PWD = getIntent().getExtras().getString("PWD");
		dbHelper = new DatabaseHelper(this);
		TVrusult.setText(R.string.prompt10);
		returnMMButton.setVisibility(View.GONE);
		// started by a tap on the main menu: that tap is kept in GlobalVariable
		Intent tap = ((GlobalVariable) getApplicationContext()).NFCintent;
		// Only the remembered-password marker replays the main menu's tap; a typed password waits
		// for a new tap.
		if ("--RPWD##".equals(PWD) && tap != null) {
			onNewIntent(tap);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// a tap while the last one is still read is ignored
		if (worker != null && worker.isAlive()) return;
		circleProgressBar.setVisibility(View.VISIBLE);
		IV.setVisibility(View.GONE);
		// Each tap gets a new thread, and the one that has finished is dropped.
		worker = new nfcprocess(intent);
		worker.start();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, mainmenu.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the key table that the worker reads through dbHelper.
		dbHelper.close();
	}

	class nfcprocess extends Thread {
		private Intent intent;

		public nfcprocess(Intent intent) {
			this.intent = intent;
		}

		public void run() {
			// 1 = lock moved, 2 = failed, 3 = no password to send
			int what = 2;
			try {
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				nfcv = NfcV.get(tag);
				if (nfcv == null) {
					msg = getString(R.string.warning11);
				} else {
					ustag ut = new ustag(nfcv);
					UID = ut.getUID();
					// As used below, key[0] is the remembered password, key[1] is "NoData" when no
					// key is stored, and key[4] is the record number.
					String[] key = dbHelper.getKeyData(UID);
					// "01" marks an e-lock; any other type is refused before the key is used.
					if (!ut.getTagType().equals("01")) {
						msg = getString(R.string.warning12);
					} else if (key[1].equals("NoData")) {
						msg = getString(R.string.nokey);
					} else {
						// The marker takes the remembered password; an empty one ends in case 3 so
						// ocelock can ask for it.
						String pwd = PWD.equals("--RPWD##") ? key[0] : PWD;
						if (pwd == null || pwd.equals("")) {
							what = 3;
						} else {
							Recode_no = key[4];
							// The hex record, password and TriG are joined, then their byte order
							// is reversed; for example, "01" + "12345678" + "aabbccdd" gives
							// "ddccbbaa7856341201", nine bytes written to blocks 0x12 to 0x14 with
							// the last block padded.
							String answer = ut.cmdWithRetryFunction("11", 0x12,
									utility.hexstr2byte(utility.RearrangeData(Recode_no + pwd + key[1])));
							msg = utility.ResponseMSG(ocelockprocess.this, "11", answer);
							// "00" is the chip's success answer, whose text ResponseMSG looks up
							// as tagresp1100.
							if (answer.equals("00")) {
								// Stores the real password in place of the marker so that
								// rememberPWD gets a usable value.
								PWD = pwd;
								// A nonzero third byte of block 16 means the lock is now open.
								lockstate = getString(ut.RSB(16)[2] != 0 ? R.string.lockopen : R.string.lockclosed);
								msg += "\n" + lockstate;
								what = 1;
							}
						}
					}
					ut.colse();
				}
			} catch (Exception e) {
				Log.i("Exception", e.toString());
				msg = getString(R.string.warning07);
			} finally {
				// Runs whatever the outcome, including a non-NfcV tag, so the sound plays and the
				// spinner is hidden after every tap.
				SoundManager.playSound(1, 1);
				// A handler on the main looper makes handleMessage run on the UI thread, where the
				// views may be changed.
				Handler handler = new EHandler(Looper.getMainLooper());
				handler.sendMessage(handler.obtainMessage(what, msg));
			}
		}
	}

	class EHandler extends Handler {
		public EHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			// Hidden first, since every case ends the current read.
			circleProgressBar.setVisibility(View.GONE);
			switch (message.what) {
			// Success keeps this screen with the return button and opens rememberPWD on top with
			// the fields the worker set.
			case 1:
				TVrusult.setText((String) message.obj);
				returnMMButton.setVisibility(View.VISIBLE);
				Bundle bundle = new Bundle();
				bundle.putString("UID", UID);
				bundle.putString("PWD", PWD);
				bundle.putString("Recode_no", Recode_no);
				bundle.putString("lockstate", lockstate);
				Intent intent = new Intent(ocelockprocess.this, rememberPWD.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 2:
				TVrusult.setText((String) message.obj);
				// The intro image comes back so the user can tap again.
				IV.setVisibility(View.VISIBLE);
				break;
			case 3:
				// No password to send, so the user is asked for one and this screen closes.
				startActivity(new Intent(ocelockprocess.this, ocelock.class));
				finish();
				break;
			}
		}
	}
}
