/*
 * Shows the lock state after an operation and lets the user choose whether the password for lock
 * UID stays stored. onStart opens the database helper, starts an eight-second timer that closes
 * the screen unless a click cleared autofinish, reads the extras, and ticks the checkbox when the
 * stored key data's first field is non-empty. The checked-change listener mirrors the box into
 * rpw, and the click handler then writes PWD or an empty string through updatePWD. onDestroy
 * closes the helper.
 */
package com.zenviria.verify;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class rememberPWD extends nfctheme implements View.OnClickListener {
	private CheckBox CBrpw;
	private String UID = "";
	private String PWD = "";
	private String Recode_no = "";
	private String rpw = "0"; // "1"-remember PWD, "0" don't remember.
	TextView tVlockstate;
	private String msg = "";
	DatabaseHelper dbHelper;
	private String lockstate= "";
	private boolean autofinish;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rememberpwd);

		// Register Listener
		CBrpw = (CheckBox) findViewById(R.id.checkBoxRememberPW);
		CBrpw.setOnCheckedChangeListener(listener);
		// CompoundButton toggles its state, firing the change listener, before it calls onClick,
		// so rpw is already updated when the click handler reads it.
		CBrpw.setOnClickListener(this);

		tVlockstate = (TextView) findViewById(R.id.tVlockstate);
		findViewById(R.id.BTNreturnMM).setOnClickListener(this);

	}

	@Override
	public void onStart() {
		super.onStart();
		// The helper is created only once, so later onStart calls reuse it until onDestroy closes
		// it.
		if (dbHelper == null) dbHelper = new DatabaseHelper(this);
		// Auto Finish in 8000ms
		autofinish = true;
		Log.i("autofinish onStart", Boolean.toString(autofinish));
		// The timer ticks each second. For example, 7999 ms remaining logs as 7.
		new CountDownTimer(8000, 1000) {
			public void onFinish() {
				Log.i("autofinish", Boolean.toString(autofinish));
				if (autofinish) {
					rememberPWD.this.finish();
				}
			}

			public void onTick(long millisUntilFinished) {
				Log.i("CountDown", Long.toString(millisUntilFinished / 1000));
			}
		}.start();

		Bundle bundle = getIntent().getExtras();
		UID = bundle.getString("UID");
		PWD = bundle.getString("PWD");
		Recode_no = bundle.getString("Recode_no");
		lockstate= bundle.getString("lockstate");

		tVlockstate.setText(lockstate);
		// An empty first field leaves the box unchecked, which keeps rpw at "0".
		String[] LockKeymsg = dbHelper.getKeyData(UID);
		if (LockKeymsg[0].equals("")) {
			CBrpw.setChecked(false);
		}else{
			CBrpw.setChecked(true);
		}

	}

	private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (CBrpw.isChecked() == true) {
				rpw = "1";
			} else {
				rpw = "0";
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Any click, including on the checkbox, cancels the automatic close.
		autofinish = false;
		switch (v.getId()) {
		case R.id.BTNreturnMM:
			Intent intent = new Intent(this, mainmenu.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			break;
		case R.id.checkBoxRememberPW:
			String message;
			if (rpw.equals("0")) {
				message = getString(R.string.prompt11);
				// Storing an empty string is how the saved password is forgotten.
				dbHelper.updatePWD(UID, "", Recode_no);
			} else {
				message = getString(R.string.prompt12);
				dbHelper.updatePWD(UID, PWD, Recode_no);
			}
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle(getString(R.string.AlertDialogTitle02));
			alertbox.setMessage(message);
			// set the "OK" button
			alertbox.setPositiveButton(R.string.BTNok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
			alertbox.show();

			break;
		default:
			break;
		}

	}
	@Override
	public void onDestroy() {
		//Close SQLite
		super.onDestroy();
		dbHelper.close();
		
	}
}
