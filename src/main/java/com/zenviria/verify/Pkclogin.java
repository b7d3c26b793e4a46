/*
 * Login form for the server account: it restores a saved ID and password from the UserData
 * preferences, checks that both fields are filled and hands them to PkcBrowser with cmd pkc_login.
 * The forget-password and register links open PkcBrowser with their own cmd, and each path that
 * opens PkcBrowser, as well as cancel, finishes this activity.
 */
package com.zenviria.verify;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Pkclogin extends nfctheme implements View.OnClickListener
{
   //NFC -----------------------------------------------------
    private ustag ut;
	private int mCount = 0;
	private static String UID;
	private static String SetupPWD;	
	private static String checkpw;
	private static String func;
	private static String Counter;
	private static String T1;	
	private static String at;	
	private static String AC3;
	private static String IMEIs;
	private static String oldpw;
	private static String newpw;
	private static String msg;
	// variable------------------------------------------------
	private static String action;
	private static String cmd;
	private String Tag_Type;	
	private String private_state;	
    private EditText ETID, ETPWD;
    private CheckBox CBridpw;
    SharedPreferences appsettings;
    private String USERID = "";
    private String PWD = "";
    private Boolean AutoLogin = false;
    private ProgressBar circleProgressBar;
	private ImageView IV;
	private TextView TVrusult;
	private Button BTNgo; 	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);			
		setContentView(R.layout.pkclogin);			
		ETID = (EditText) findViewById(R.id.editTextID);
		ETPWD = (EditText) findViewById(R.id.editTextPWD);
		CBridpw = (CheckBox) findViewById(R.id.checkBoxRememberPKCIDPW);
		findViewById(R.id.BTNok).setOnClickListener(this);
		findViewById(R.id.BTNcancel).setOnClickListener(this);
		findViewById(R.id.BTNForgetPWD).setOnClickListener(this);
		findViewById(R.id.TVRegi).setOnClickListener(this);		
		// Read in onStart and written on login; MODE_PRIVATE limits the file to this app.
		appsettings = getSharedPreferences("UserData", MODE_PRIVATE);
    }
    @Override
    public void onStart()
    {
    	super.onStart();
    	// Runs on every start, so the form shows the last saved choice even when returning to this
    	// activity.
    	USERID = appsettings.getString("USERID", "");
	    PWD = appsettings.getString("PWD", "");	    
	    AutoLogin = appsettings.getBoolean("AutoLogin", false);	 
	    // The box is checked only when both ID and password were saved; if either is empty, both
	    // fields are cleared.
	    if (USERID.equals("") || PWD.equals("")) 
	    {
	    	CBridpw.setChecked(false);
	    	ETID.setText("");
	 	    ETPWD.setText("");	    	
	    }
	    else 
	    {	    	
	    	CBridpw.setChecked(true);
	        ETID.setText(USERID);
	 	    ETPWD.setText(PWD);  	
	    }
    }	    
    
    @Override
    public void onClick(View view)
    {
    	Bundle bundle;
    	switch (view.getId())
    	{    	
    	case R.id.BTNok:
    		// Both empty checks show the same message and stop before anything is saved.
    		if (ETID.getText().toString().equals(""))
    		{
    			utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0204));
	    		return;
    		}	
    		if (ETPWD.getText().toString().equals(""))
    		{
    			utility.alert(this, getString(R.string.AlertDialogTitle02), getString(R.string.AlertDialogMessage0204));
	    		return;
    		}	
    		// check phonekey server
    		USERID = ETID.getText().toString();
        	PWD = ETPWD.getText().toString();        	
	        SharedPreferences.Editor edit = appsettings.edit();
	        // Unchecking the box overwrites any saved pair with empty strings, so onStart shows an
	        // empty form next time.
	        if (CBridpw.isChecked())
	        {
	            edit.putString("USERID", USERID);
	            edit.putString("PWD", PWD);	          	            
	        }      
	        else
	        {
	            edit.putString("USERID", "");
	            edit.putString("PWD", "");
	        }
	        // commit writes synchronously, so the saved values are stored before PkcBrowser
	        // starts.
	        edit.commit(); 
	        bundle = new Bundle();
			// PkcBrowser's onCreate reads cmd, ID and PWD and percent-encodes the last two into
			// the login URL.
			bundle.putString("cmd", "pkc_login");
			bundle.putString("ID", USERID);
			bundle.putString("PWD", PWD);				
			Intent intent = new Intent(this, PkcBrowser.class);
			intent.putExtras(bundle);
			startActivity(intent);
			// Finishing removes the form from the back stack; PkcBrowser's login error dialog
			// starts a new Pkclogin.
			finish();	 
	        break;
	    case R.id.BTNcancel:
    		finish();   
	        break;	    
    	case R.id.BTNForgetPWD:
    		bundle = new Bundle();
			// pkc_FPWD and pkc_Regi only choose a page in PkcBrowser; no credentials are passed.
			bundle.putString("cmd", "pkc_FPWD");				
			Intent forgetIntent = new Intent(this, PkcBrowser.class);
			forgetIntent.putExtras(bundle);
			startActivity(forgetIntent);
			finish();    		
	        break;
	    case R.id.TVRegi:
	    	bundle = new Bundle();
			bundle.putString("cmd", "pkc_Regi");				
			Intent registerIntent = new Intent(this, PkcBrowser.class);
			registerIntent.putExtras(bundle);
			startActivity(registerIntent);
			finish();    	    	
	        break;    		
	    }
    }  
}
