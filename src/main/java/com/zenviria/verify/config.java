/*
 * Menu screen whose onCreate registers itself as the click listener for four buttons; onClick maps
 * the clicked view id to the screen it starts. Its empty onNewIntent takes in intents delivered to
 * it, such as NFC tag taps, and does nothing with them.
 */
package com.zenviria.verify;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class config extends nfctheme implements View.OnClickListener {

    private TextView TVrusult;
    private String msg = "";
    private String UID = "";
    private int mCount = 0;

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        setContentView(R.layout.config);
        TVrusult=(TextView)findViewById(R.id.TVresult);
        TVrusult.setText("");
        findViewById(R.id.BTNsetkey).setOnClickListener(this);
        findViewById(R.id.BTNchangeSetupPWD).setOnClickListener(this);
		findViewById(R.id.BTNkeymanagement).setOnClickListener(this);
		findViewById(R.id.BTNoctag).setOnClickListener(this);
    }
 

	/**
	 * Left empty so that tag intents arriving while this menu is on top cause no action.
	 */
	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onClick(View v) {
	  switch (v.getId()) {				
		// The local setup path opens setuppwdinput with cmd "LocalSetket".
		case R.id.BTNsetkey: //local set
			Bundle myBundle=new Bundle();
			myBundle.putString("cmd","LocalSetket");
			Intent i = new Intent(this,
					setuppwdinput.class); 
			i.putExtras(myBundle);
			startActivity(i);
			break;
		case R.id.BTNoctag:
			Intent i1 = new Intent(config.this,
					mykeys.class); 
			startActivity(i1);
			break;
		case R.id.BTNchangeSetupPWD:
			Intent i2 = new Intent(this,
					ChangeSetupPWDmenu.class); 
			startActivity(i2);
			break;
		case R.id.BTNkeymanagement: //鑰匙管理
			Intent i3 = new Intent(this,
					keymanagement.class); 
			startActivity(i3);
			break;
		case R.id.BTNdelkey: //刪除鑰匙
			Intent i4 = new Intent(this,
					delkey.class); 
			startActivity(i4);
			break;
		case R.id.BTNocelock:
			Intent i5 = new Intent(this,
					ocelock.class); 
			startActivity(i5);
			break;
		case R.id.BTNverify:
			Intent i6 = new Intent(this,
					verify.class); 
			startActivity(i6);
			break;				
		default: break;}

	}
	
	/**
	 * Shows a dialog with a title and a message and no buttons.
	 */
	private void showAlert(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
         alert.setTitle(title);
          alert.setMessage(message);
          alert.show();
      }

}
