/*
 * Key-management choice screen with three buttons. One starts cloudauthentication with the cmd
 * extra KEYSMStep1, one opens delkey, and one reveals a help row that starts hidden.
 */
package com.zenviria.verify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

public class keymanagement extends nfctheme implements View.OnClickListener {
	private Button BTNgotoclud, BTNno;
	private TextView TVhelp;
	private TableRow TRhelp;
	 

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keymanagement);

		TRhelp = (TableRow) this.findViewById(R.id.tRhelp);
		TVhelp = (TextView) this.findViewById(R.id.TVhelp);
		// The help text is filled once here; after that, only the row's visibility changes.
		TVhelp.setText(getString(R.string.help02));
	    this.findViewById(R.id.BTNgotoclud).setOnClickListener(this); 
	    this.findViewById(R.id.BTNno).setOnClickListener(this);
	    this.findViewById(R.id.BTNhelp).setOnClickListener(this);
	}
	
	public void onStart() {
		super.onStart();
		
		// Runs on every onStart, so the help row collapses again when the user comes back from
		// another screen, even after BTNhelp showed it.
		TRhelp.setVisibility(View.GONE) ;
	}

    public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.BTNgotoclud:
        	Bundle bundle = new Bundle();
            bundle.putString("cmd", "KEYSMStep1");   
            Intent caintent = new Intent();   
            caintent.setClass(this, cloudauthentication.class);   
            caintent.putExtras(bundle); 
			startActivity(caintent);  
			break;
		case R.id.BTNno:
			startActivity(new Intent(this, delkey.class));
			break;	
		case R.id.BTNhelp:
			TRhelp.setVisibility(View.VISIBLE) ;
			break;	
		}
	}

    
}
