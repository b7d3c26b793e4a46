/*
 * Asks for an eight-character password and passes it to setkeyprocess along with the setup
 * password, lock name and command received from the caller and the device ID. onCreate reads those
 * extras and the device ID, and onStart hides the help row. OK validates the input, starts
 * setkeyprocess and closes this screen.
 */
package com.zenviria.verify;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;

public class pwdinput extends nfctheme implements View.OnClickListener {
	private EditText ETSetupPWD, ETPWD, ETPhoneNo;
	private TableRow TRhelp;

	private String cmd = "";
	private String ElockName = "";
	private String SetupPWD = "";
	private String Recode_no = "";
	private String Record_state = "";
	private String PhoneNo = "";
	private String Tri_G = "";
	private String PWD = "";
	private String IMEI = "";
	private String rpw = "0";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwdinput);

		Bundle bundle = getIntent().getExtras();
		SetupPWD = bundle.getString("SetupPWD");
		ElockName = bundle.getString("ElockName");
		cmd = bundle.getString("cmd");

		ETPWD = (EditText) findViewById(R.id.editTextPWD);
		TRhelp = (TableRow) findViewById(R.id.tRhelp);

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		/*
		 * getDeviceId() returns the unique device ID. For example,the IMEI for
		 * GSM and the MEID or ESN for CDMA phones
		 */
		IMEI = tm.getDeviceId();

		findViewById(R.id.BTNok).setOnClickListener(this);
		findViewById(R.id.BTNcancel).setOnClickListener(this);
		findViewById(R.id.BTNhelp).setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Running this in onStart hides the help row again each time the screen returns to view.
		TRhelp.setVisibility(View.GONE);
		// cmd must be non-null here, because Log.i rejects a null message.
		Log.i("setuppwdinput2", cmd);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BTNok:
			// The empty check runs before the length check, so blank input gets its own message
			// rather than the length message.
			if (ETPWD.getText().toString().equals("")) {
				utility.alert(this, getString(R.string.AlertDialogTitle02),
						getString(R.string.AlertDialogMessage0201));
			} else if (ETPWD.getText().toString().length() != 8) {
				utility.alert(this, getString(R.string.AlertDialogTitle02),
						getString(R.string.AlertDialogMessage0202));
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("ElockName", ElockName);
				bundle.putString("SetupPWD", SetupPWD);
				bundle.putString("PWD", ETPWD.getText().toString());
				// The device ID is sent under the "PhoneNo" key.
				bundle.putString("PhoneNo", IMEI);
				// rpw stays "0" here, since nothing in this class changes it.
				bundle.putString("rpw", rpw);
				bundle.putString("cmd", cmd);

				Intent intent = new Intent(this, setkeyprocess.class);
				intent.putExtras(bundle);

				this.startActivity(intent);
				// Finishing here means Back from setkeyprocess skips this form.
				this.finish();
			}

			break;
		case R.id.BTNcancel:
			this.finish();
			break;
		case R.id.BTNhelp:
			TRhelp.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

}
