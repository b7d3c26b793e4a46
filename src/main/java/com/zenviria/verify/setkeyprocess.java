/*
 * Runs the NFC key-setup screen, which takes a lock name, setup password, password, phone number
 * and command from the launching intent and then waits for a tag tap. Each tag intent is handled
 * on a worker thread. The thread writes phone number, password and setup password to an NfcV tag
 * of type "01" with command "16", then reads the blocks back and splits them into UID, password,
 * Tri_G, phone number and record fields. Depending on cmd, that data goes to PkcBrowser or is
 * stored as a key through DatabaseHelper. The thread posts an outcome code to a main-looper
 * handler that updates the views, and the remember-password checkbox then saves or clears the
 * password for that key.
 */
package com.zenviria.verify;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class setkeyprocess extends nfctheme implements
		android.view.View.OnClickListener {

	private ProgressBar circleProgressBar;
	private ImageView IV;
	private TextView TVrusult;
	/**
	 * Chooses the branch after a successful write: "pkc_keyupdate" hands off to PkcBrowser,
	 * "LocalSetket" stores the key locally.
	 */
	private String cmd = "";
	private String ElockName = "";
	private String SetupPWD = "";
	private String Recode_no = "";
	private String Record_state = "";
	private String PhoneNo = "";
	private String Tri_G = "";
	private String PWD = "";
	/**
	 * "1" while the remember-password box is checked, "0" otherwise; onClick reads it to decide
	 * whether to store or clear the password.
	 */
	private String rpw = "0";
	/**
	 * Written by the worker thread and carried to the handler as the message object.
	 */
	private String msg = "";
	/**
	 * Set only after a successful read-back; onClick uses it as the key for the password update.
	 */
	private String UID = "";
	private CheckBox CBrpw;
	private TableLayout tlrpw;
	private int mCount = 0;
	/**
	 * The thread for the current tag, kept so onNewIntent can drop taps that arrive while it is
	 * still alive.
	 */
	private nfcprocess worker;
	DatabaseHelper dbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setkeyprocess);

		circleProgressBar = (ProgressBar) findViewById(R.id.circleProgressBar);
		circleProgressBar.setIndeterminate(false);
		circleProgressBar.setVisibility(android.view.View.GONE);
		circleProgressBar.setProgress(0);

		IV = (ImageView) this.findViewById(R.id.iVintro);
		tlrpw = (TableLayout) this.findViewById(R.id.tLrpw);
		tlrpw.setVisibility(android.view.View.GONE);
		TVrusult = (TextView) this.findViewById(R.id.TVresult);

		// The extras must include cmd, because it is compared with equals below.
		Bundle bundle = this.getIntent().getExtras();
		ElockName = bundle.getString("ElockName");
		SetupPWD = bundle.getString("SetupPWD");
		PWD = bundle.getString("PWD");
		rpw = bundle.getString("rpw");
		cmd = bundle.getString("cmd");
		PhoneNo = bundle.getString("PhoneNo");
		Log.i("setuppwdinput3", cmd);

		// A key update writes twelve 'E' characters to the tag in place of the supplied phone
		// number.
		if (cmd.equals("pkc_keyupdate")) {
			PhoneNo = "EEEEEEEEEEEE";
		}

		findViewById(R.id.BTNreturnMM).setOnClickListener(this);
		CBrpw = (CheckBox) findViewById(R.id.checkBoxRememberPW);
		CBrpw.setOnCheckedChangeListener(listener);
		CBrpw.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Created once and reused across restarts; onDestroy closes it.
		if (dbHelper == null) dbHelper = new DatabaseHelper(this);
		TVrusult.setText(R.string.prompt10);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Each tag intent starts its own worker thread; a second tap during a write is ignored.
		if (worker != null && worker.isAlive()) return;
		// The spinner stays up until the handler gets outcome 1 or 2.
		circleProgressBar.setVisibility(android.view.View.VISIBLE);
		IV.setVisibility(android.view.View.GONE);
		worker = new nfcprocess(intent);
		worker.start();
	}

	/**
	 * Handles one tag intent. Its outcome code is 1 when the key is stored, 2 on any failure, with
	 * msg holding the text, and 4 after PkcBrowser is launched.
	 */
	class nfcprocess extends Thread {
		private Intent intent;
		private EHandler mHandler;

		public nfcprocess(Intent intent) {
			this.intent = intent;
		}

		public void run() {
			// 建立handler，並給handler looper
			mHandler = new EHandler(Looper.getMainLooper());

			// Stays 0 if the intent is not ACTION_TAG_DISCOVERED or cmd matches neither branch;
			// the handler has no case for 0.
			int what = 0;
			ustag ustag1 = null;
			try {
				if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
					Tag tag = intent
							.getParcelableExtra(NfcAdapter.EXTRA_TAG);

					String techList[] = tag.getTechList();

					// binarySearch below needs a sorted array, so the tech list is sorted first.
					java.util.Arrays.sort(techList);

					msg = "";
					nfcv = NfcV.get(tag);
					if (java.util.Arrays.binarySearch(techList,
							NfcV.class.getName()) >= 0) {
						nfcv = NfcV.get(tag);

						ustag1 = new ustag(nfcv);
						String tagType = ustag1.getTagType();
						if (tagType.equals("01")) {

							byte data[];

							// The payload is the formatted phone number, "0000", PWD and SetupPWD,
							// passed through RearrangeData and then turned into bytes.
							String tmp = utility.PhoneNoFormat(PhoneNo);
							tmp += "0000";
							tmp += PWD;
							tmp += SetupPWD;
							data = utility.hexstr2byte(utility
									.RearrangeData(tmp));
							// Command "16" is sent at offset 0x12 with retries, and only the reply
							// "10" counts as success.
							String result = ustag1.cmdWithRetryFunction("16",
									0x12, data);
							msg = utility.ResponseMSG(setkeyprocess.this, "16",
									result);
							if (result.equals("10")) {
								int Page_Offset = 0x12;
								int Block_Num = 0x04;
								// Reads four blocks from 0x12. The hex string is cut at 8, 24, 36,
								// 38 and 40, so it needs at least 40 hex characters; a shorter
								// read makes substring throw, which the catch reports as
								// warning07.
								data = ustag1.RMBbyRSB(Page_Offset, Block_Num);
								result = utility.RearrangeData(
										utility.getHexString(data));

								UID = ustag1.getUID();
								// PWD is overwritten with the value read back, and that value is
								// what onClick later stores.
								PWD = result.substring(0, 8);
								Tri_G = result.substring(8, 24);
								PhoneNo = result.substring(24, 36);
								Record_state = result.substring(36, 38);
								Recode_no = result.substring(38, 40);

								if (cmd.equals("pkc_keyupdate")) {
									Bundle bundle = new Bundle();
									bundle.putString("cmd", "pkc_keyupdate");
									bundle.putString("LockID", UID);
									bundle.putString("Recode_no", Recode_no);
									bundle.putString("Tri_G", Tri_G);

									Intent myIntent = new Intent(
											setkeyprocess.this,
											PkcBrowser.class);
									myIntent.putExtras(bundle);
									startActivity(myIntent);

									what = 4;
								} else if (cmd.equals("LocalSetket")) {
									// The start is the current minute in yyyyMMddHHmm; the end is
									// the same minute 100 years later, so the key effectively
									// never expires.
									Calendar today = Calendar.getInstance();
									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyyMMddHHmm");
									String oSDate = sdf
											.format(today.getTime());

									today.add(Calendar.YEAR, 100);
									String oEDate = sdf
											.format(today.getTime());

									dbHelper.AddKey(ElockName, UID, "01", "",
											PhoneNo, Tri_G, Recode_no,
											Record_state, oSDate, oEDate);

									what = 1;
								}
							} else {
								msg = utility.ResponseMSG(setkeyprocess.this,
										"16", result);
								// Leaving here skips the vibration and sound below; the finally
								// block closes the tag.
								what = 2;
								// the finally block still reports the failure
								return;
							}
						} else {
							msg = getString(R.string.warning12);
							msg += ", Tag Type:" + tagType;
							what = 2;
						}

						ustag1.colse();
					} else {
						msg = getString(R.string.warning11);
						what = 2;
					}
				}
				// Vibration and sound also run for the warning11 and warning12 outcomes, but not
				// after an exception.
				Log.i("UID", UID);
				Vibrator vibrator = (Vibrator) getApplication()
						.getSystemService(Service.VIBRATOR_SERVICE);
				vibrator.vibrate(100);
				SoundManager.playSound(1, 1);
			} catch (Exception e) {
				e.printStackTrace();
				msg = getString(R.string.warning07);
				Log.i("Exception", e.toString());
				what = 2;
			} finally {
				if (ustag1 != null) ustag1.colse();
				android.os.Message message = mHandler.obtainMessage(what, 1,
						1, msg);
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Bound to the main looper so handleMessage can change views sent from the worker thread.
	 */
	class EHandler extends Handler {
		public EHandler(Looper L) {
			super(L);
		}

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				TVrusult.setText((String) msg.obj);
				circleProgressBar.setVisibility(android.view.View.GONE);
				// The remember-password row appears only after a key is stored, so UID and
				// Recode_no are set before the checkbox can be clicked.
				tlrpw.setVisibility(android.view.View.VISIBLE);
				break;
			case 2:
				TVrusult.setText((String) msg.obj);
				circleProgressBar.setVisibility(android.view.View.GONE);
				break;
			case 3:
				TVrusult.setText((String) msg.obj);
				break;
			case 4:
				finish();
				break;
			}
		}
	}

	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// CompoundButton toggles and fires the change listener before the click listener, so rpw
		// already holds the new state here.
		case R.id.checkBoxRememberPW:
			msg = "";
			if (rpw.equals("0")) {
				msg = getString(R.string.prompt11);
				dbHelper.updatePWD(UID, "", Recode_no);
			} else {
				msg = getString(R.string.prompt12);
				dbHelper.updatePWD(UID, PWD, Recode_no);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
					setkeyprocess.this);
			builder.setTitle(getString(R.string.AlertDialogTitle02));
			builder.setMessage(msg);
			builder.setPositiveButton(R.string.BTNok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.show();
			break;
		case R.id.BTNreturnMM:
			Intent myIntent = new Intent(setkeyprocess.this, mainmenu.class);
			// CLEAR_TOP brings an existing mainmenu to the front and removes the activities above
			// it.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);

			finish();
			break;

		}
	}

	/**
	 * Keeps rpw in step with the checkbox.
	 */
	private CheckBox.OnCheckedChangeListener listener = new CheckBox.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (CBrpw.isChecked())
				rpw = "1";
			else
				rpw = "0";
		}
	};

	/**
	 * Closes the helper opened in onStart.
	 */
	public void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}
}
