/*
 * Collects a lock name and a setup password, validates them, and forwards them with the incoming
 * cmd to pwdinput. The forget button opens cloudauthentication with cmd "FSPWD". A RESULT_OK reply
 * carrying "oldpw" fills in the setup password and disables the field and that button.
 */
package com.zenviria.verify;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class setuppwdinput extends nfctheme implements
		android.view.View.OnClickListener
{

	private EditText ETSetupPWD, ElockName;
	private String cmd = "", SetupPWD = "";
	/**
	 * Request code that matches the forgot-password launch to its result.
	 */
	private static final int FSPWD = 1;
	private View cancelButton, nextButton, forgetlButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setuppwdinput);
		ETSetupPWD = (EditText) findViewById(R.id.editTextSetupPWD);
		ElockName = (EditText) findViewById(R.id.editTextElockName);

		nextButton = findViewById(R.id.BTNnext);
		nextButton.setOnClickListener(this);
		cancelButton = findViewById(R.id.BTNcancel);
		cancelButton.setOnClickListener(this);
		forgetlButton = findViewById(R.id.BTNforgetSetupPWD);
		forgetlButton.setOnClickListener(this);
		
		Bundle bundle = this.getIntent().getExtras();
		// cmd is not used here except for logging and is passed on unchanged to pwdinput.
		cmd = bundle.getString("cmd");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.i("setuppwdinput", cmd);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Log.i("requestCode", Integer.toString(requestCode));
		Log.i("resultCode", Integer.toString(resultCode));
		Log.i("RESULT_OK", Integer.toString(RESULT_OK));
		// Only an OK result from the forgot-password request is handled; a reply with no extras
		// leaves the field editable.
		if (requestCode == FSPWD && resultCode == RESULT_OK)
		{
			Bundle bundle = data.getExtras();

			if (bundle != null)
			{
				ETSetupPWD.setText(bundle.getString("oldpw"));
				ETSetupPWD.setEnabled(false);
				forgetlButton.setEnabled(false);
			}
		}
	}

	public void onClick(View arg0)
	{
		Bundle bundle = new Bundle();
		switch (arg0.getId())
		{
		case R.id.BTNforgetSetupPWD:
			bundle.putString("cmd", "FSPWD");

			Intent FSPWDIntent = new Intent(setuppwdinput.this,
					cloudauthentication.class);
			FSPWDIntent.putExtras(bundle);
			startActivityForResult(FSPWDIntent, FSPWD);
			break;
		// Checks run in order and stop at the first failure with an alert: name present, password
		// present, exactly 16 characters, then hex only. A 15-character entry fails the length
		// check before the hex check.
		case R.id.BTNnext:
			if (ElockName.getText().toString().equals("")) 
			{
				utility.alert(this, getString(R.string.AlertDialogTitle02),
				getString(R.string.AlertDialogMessage0212)); return;
			}
			
			if(ETSetupPWD.getText().toString().equals(""))
			{
				utility.alert(this, getString(R.string.AlertDialogTitle02),
				getString(R.string.AlertDialogMessage0204)); return;
			}

			if (ETSetupPWD.getText().toString().length() != 16)
			{
				utility.alert(this, getString(R.string.AlertDialogTitle02),
				getString(R.string.AlertDialogMessage0205)); 
				return;
			}
			
			if (!utility.HexValidator(ETSetupPWD.getText().toString()))
			{
				utility.alert(this, getString(R.string.AlertDialogTitle02),
				getString(R.string.AlertDialogMessage0206)); 
				return;
			}
			
			// The password is masked only after it passes every check.
			ETSetupPWD.setTransformationMethod(PasswordTransformationMethod.getInstance());
			
			bundle.putString("SetupPWD",ETSetupPWD.getText().toString());
			bundle.putString("ElockName", ElockName.getText().toString());
			bundle.putString("cmd", cmd);
			Intent nextIntent = new Intent(setuppwdinput.this, pwdinput.class);
			nextIntent.putExtras(bundle);
			startActivity(nextIntent);

			// Finishing removes this screen, so going back from pwdinput skips it.
			finish();
			break;
		case R.id.BTNcancel:
			finish();
			break;
		}
	}
}
