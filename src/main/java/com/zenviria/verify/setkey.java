/*
 * Form for setting up a key locally, taking a setup password, a password, a phone number field
 * prefilled with the device ID, and a remember checkbox. OK checks the input in a fixed order and
 * starts setkeyprocess with cmd "LocalSetket", while cancel finishes. The checkbox listener keeps
 * rpw in step with the box.
 */
package com.zenviria.verify;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;

public class setkey extends nfctheme implements View.OnClickListener {
	private EditText ETSetupPWD, ETPWD, ETPhoneNo;
	private CheckBox CBrpw;
	private TableRow TBIMEI;
	private String SetupPWD = "";
	private String Recode_no = "";
	private String Record_state = "";
	private String PhoneNo = "";
	private String Tri_G = "";
	private String PWD = "";
	private String IMEI = "";
	private String rpw = "0";// "1"-remember the pwd, "0" not remember.

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setkey);

		ETSetupPWD = (EditText) findViewById(R.id.editTextSetupPWD);
		ETPWD = (EditText) findViewById(R.id.editTextPWD);
		ETPhoneNo = (EditText) findViewById(R.id.editTextPhoneNo);
		CBrpw = (CheckBox) findViewById(R.id.checkBoxRememberPW);
		CBrpw.setOnCheckedChangeListener(listener);
		TBIMEI = (TableRow) findViewById(R.id.tableRowIMEI);
		
		// INVISIBLE keeps the row's space in the layout, and the hidden field is still filled and
		// sent.
		TBIMEI.setVisibility(View.INVISIBLE);

		TelephonyManager tm = (TelephonyManager) this 
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		/*		
		 * getDeviceId() returns the unique device ID. 
		 * For example,the IMEI for GSM and the MEID or ESN for CDMA phones
        */	
		IMEI = tm.getDeviceId();
		// The value sent as PhoneNo is whatever the field holds at OK time, which starts as the
		// device ID.
		ETPhoneNo.setText(IMEI);

		findViewById(R.id.BTNok).setOnClickListener(this);
		findViewById(R.id.BTNcancel).setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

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
		switch (v.getId()) {
		case R.id.BTNok:
			// Checks run in this order: both fields non-empty, setup password length 16, password
			// length 8, then utility.HexValidator on the setup password. For example,
			// "0123456789ABCDEF" with "12345678" gets past all the length checks. Only the first
			// failing check shows its alert.
			if (ETSetupPWD.getText().toString().equals("")) {
				utility.alert(this, getString(R.string.AlertDialogTitle02),
						getString(R.string.AlertDialogMessage0204));
			} else if (ETPWD.getText().toString().equals("")) {
				utility.alert(this, getString(R.string.AlertDialogTitle02),
						getString(R.string.AlertDialogMessage0201));
			} else if (ETSetupPWD.getText().toString().length() != 16) {
				utility.alert(this, getString(R.string.AlertDialogTitle02),
						getString(R.string.AlertDialogMessage0205));
			} else if (ETPWD.getText().toString().length() != 8) {
				utility.alert(this, getString(R.string.AlertDialogTitle02),
						getString(R.string.AlertDialogMessage0202));
			}else if (!utility.HexValidator(ETSetupPWD.getText().toString())) {
				utility.alert(this, getString(R.string.AlertDialogTitle02),
						getString(R.string.AlertDialogMessage0206));
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("SetupPWD", ETSetupPWD.getText().toString());
				bundle.putString("PWD", ETPWD.getText().toString());
				bundle.putString("PhoneNo", ETPhoneNo.getText().toString());
				bundle.putString("rpw", rpw);
				// setkeyprocess receives this exact command string.
				bundle.putString("cmd", "LocalSetket");

				Intent intent = new Intent(this, setkeyprocess.class);
				intent.putExtras(bundle);
				// This screen is not finished, so Back returns to the filled-in form.
				this.startActivity(intent);
			}

			break;
		case R.id.BTNcancel:
			this.finish();

			break;

		default:
			break;
		}

	}

}
