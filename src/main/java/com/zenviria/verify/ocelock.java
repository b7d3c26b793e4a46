/*
 * Checks the typed lock password and starts ocelockprocess with it under the extra "PWD". An empty
 * field and a wrong length get different alerts, and the form stays open for another try.
 */
package com.zenviria.verify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the lock password (the key's PWD) and passes it to ocelockprocess.
 */
public class ocelock extends nfctheme implements View.OnClickListener {
	private EditText ETPWD;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ocelock);
		ETPWD = (EditText) findViewById(R.id.editTextPWD);
		findViewById(R.id.BTNok).setOnClickListener(this);
		findViewById(R.id.BTNcancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BTNok:
			if (ETPWD.getText().toString().equals("")) {
				utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0201));
			} else if (ETPWD.getText().toString().length() != 8) {
				utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0202));
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("PWD", ETPWD.getText().toString());
				Intent intent = new Intent(this, ocelockprocess.class);
				intent.putExtras(bundle);
				startActivity(intent);
				// Finishing the form keeps it off the back stack, so Back from the process screen
				// does not return to it.
				finish();
			}
			break;
		case R.id.BTNcancel:
			finish();
			break;
		}
	}
}
