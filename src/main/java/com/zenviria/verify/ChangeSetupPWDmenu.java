/*
 * Offers two ways to change the setup password, plus a help text. The help row is hidden whenever
 * the screen starts and shown by the help button. BTNno opens the local ChangeSetupPWD form.
 * BTNgotoclud opens cloudauthentication with the command "CSPWD" and closes this menu.
 */
package com.zenviria.verify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

public class ChangeSetupPWDmenu extends nfctheme implements View.OnClickListener {
    private Button BTNgotoclud;
    private Button BTNno;
    private TableRow TRhelp;
    private TextView TVhelp;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changesetuppwdmenu);
        TRhelp = (TableRow) findViewById(R.id.tRhelp);        
        TVhelp = (TextView) findViewById(R.id.TVhelp); 
        
        TVhelp.setText(getString(R.string.help02));       
        
        findViewById(R.id.BTNgotoclud).setOnClickListener(this);
        findViewById(R.id.BTNno).setOnClickListener(this);
        findViewById(R.id.BTNhelp).setOnClickListener(this);
    }
    
    /**
     * Hiding the help here, rather than in onCreate, collapses it again each time the screen
     * returns to the foreground.
     */
    public void onStart() { 
        super.onStart(); 
        TRhelp.setVisibility(View.GONE);
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
	        case R.id.BTNno:
	        	// The intent has no extras, so ChangeSetupPWD's onStart finds no bundle and its
	        	// fields start empty.
	        	Intent intentChangeSetupPWD = new Intent(this, ChangeSetupPWD.class);
	        	startActivity(intentChangeSetupPWD);
	        break;
	        case R.id.BTNgotoclud:    
	        	// The "cmd" string is the only extra passed. Finishing afterwards takes this menu
	        	// off the back stack, unlike the BTNno path.
	        	Bundle bCMD = new Bundle();
				bCMD.putString("cmd", "CSPWD");				
				Intent intentcloudauthentication= new Intent(this, cloudauthentication.class);
				intentcloudauthentication.putExtras(bCMD);	
				startActivity(intentcloudauthentication);
				this.finish();
	        break;	        
	        case R.id.BTNhelp:    	        		
	        	TRhelp.setVisibility(View.VISIBLE);	       	
	        break;
		}
	}
}
