/*
 * Collects the current setup password, a new one and a confirmation, checks them, and hands the
 * two passwords plus an access token to ChangeSetupPWDprocress. onCreate wires the three fields
 * and the OK and Cancel buttons. onStart fills the fields from intent extras when there are any.
 * onClick validates on OK and starts the next screen, while Cancel finishes this one.
 */
package com.zenviria.verify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class ChangeSetupPWD extends nfctheme implements View.OnClickListener {
	/**
	 * These copies come from the launching intent's extras. Bundle.getString returns null for an
	 * absent key, so they can be null after onStart.
	 */
	private String SetupPWD = "";
	private String NewSetupPWD = "";
	private String accessToken="";
	private String ConfirmSetupPWD = "";
	private EditText ETSetupPWD;	
	private EditText ETNewSetupPWD;
	private EditText ETConfirmSetupPWD;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changesetuppwd);
        
        ETSetupPWD = (EditText) findViewById(R.id.editTextSetupPWD);
        ETNewSetupPWD = (EditText) findViewById(R.id.editTextNewSetupPWD);
        ETConfirmSetupPWD = (EditText) findViewById(R.id.editTextconfirmSetupPWD);        

        findViewById(R.id.BTNok).setOnClickListener(this);
        findViewById(R.id.BTNcancel).setOnClickListener(this);
    }	
    
    /**
     * This runs on every start, not only the first, so coming back from the process screen
     * re-applies the extras and replaces whatever was typed. When launched without extras (as from
     * ChangeSetupPWDmenu), getExtras is null and the fields keep their text.
     */
    public void onStart() { 
        super.onStart(); 
        Bundle bRecd = this.getIntent().getExtras();
        if (bRecd != null)
        {        	
        	SetupPWD = bRecd.getString("SetupPWD"); 
        	NewSetupPWD = bRecd.getString("NewSetupPWD");  
        	ConfirmSetupPWD = bRecd.getString("ConfirmSetupPWD");
        	accessToken=bRecd.getString("at");        	
        	ETSetupPWD.setText(SetupPWD);
        	ETNewSetupPWD.setText(NewSetupPWD);
        	ETConfirmSetupPWD.setText(ConfirmSetupPWD);
        }       
    }
    
	@Override
	public void onClick(View v) {
		// The checks run in a fixed order, and each failure shows one alert and breaks out, so
		// only the first problem is reported. Example: a 4-character old password with new and
		// confirm filled fails the length check (0205) before the hex check is reached.
		switch(v.getId()) {
	        case R.id.BTNcancel:
        		this.finish();
	          break;	
	        case R.id.BTNok:     
	        	if (ETSetupPWD.getText().toString().equals("")) {
					utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0204));
					break;
				}
				
				if (ETNewSetupPWD.getText().toString().equals("")) {
					utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0207));
					break;
				} 
				
				if (ETConfirmSetupPWD.getText().toString().equals("")) {
					utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0208));
					break;
				} 
					
				// The confirmation has no length check of its own. It must equal the new password,
				// so a 15-character confirmation against a 16-character new one fails at the
				// equality test.
				if (ETSetupPWD.getText().toString().length()!=16) {
					utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0205));
					break;
				}
				
				if (ETNewSetupPWD.getText().toString().length()!=16) {
					utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0209));
					break;
				}
				
				if (!(utility.HexValidator(ETSetupPWD.getText().toString()))) {
					utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0206));
					break;
				}
				
				if (!(utility.HexValidator(ETNewSetupPWD.getText().toString()))) {
					utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0206));
					break;
				}
				
				// String.equals is case-sensitive, so a confirmation that differs from the new
				// password only in letter case is rejected.
				if (!(ETConfirmSetupPWD.getText().toString().equals(ETNewSetupPWD.getText().toString()))) {
					utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0210));
					break;
				}
					
				// Only the old and new passwords and the token are forwarded. This activity is not
				// finished, so Back from the process screen returns here.
				Bundle bundle = new Bundle();
		
				bundle.putString("SetupPWD", ETSetupPWD.getText().toString());
				bundle.putString("NewSetupPWD", ETNewSetupPWD.getText().toString());
				bundle.putString("at", accessToken); 
				Intent intent = new Intent(ChangeSetupPWD.this, ChangeSetupPWDprocress.class);
				intent.putExtras(bundle);    
				startActivity(intent);
	        break; 	
		}
	}
}
