/*
 * Collects the setup password, checks it, and passes it on with the command "delkey" to
 * delkeyGetPhones, finishing itself so the form is not left on the back stack.
 */
package com.zenviria.verify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class delkey extends nfctheme implements View.OnClickListener {
	EditText ETSetupPWD;
	private String PWD= "";
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delkey);
		
		ETSetupPWD = (EditText)findViewById(R.id.editTextSetupPWD);
		
		findViewById(R.id.BTNok).setOnClickListener(this);
        findViewById(R.id.BTNcancel).setOnClickListener(this);	
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BTNcancel:
			finish();
			break;
		case R.id.BTNok:
			// The checks run in order, so an empty field gets its own message before the length
			// and hex tests, and each failed check shows an alert and keeps the form open.
			if(ETSetupPWD.getText().toString().equals("")){
				utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0204));
				return;
			}
			// Exactly 16 characters are required because delkeyGetPhones appends this text to a
			// six-zero prefix and a two-digit slot number when it builds each tag command.
			if(!(ETSetupPWD.getText().toString().length()==16)){
				utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0205));
				return;
			}
			if(!utility.HexValidator(ETSetupPWD.getText().toString())){
				utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0206));
				return;
			}
			
			//Go next
			Bundle bundle = new Bundle();
			bundle.putString("SetupPWD", ETSetupPWD.getText().toString());
			bundle.putString("cmd", "delkey");
			
			Intent intent=new Intent(this,delkeyGetPhones.class);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			
			break;
		}
	}
	
}
