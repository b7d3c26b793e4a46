/*
 * Menu for the electronic-lock features. onCreate shows a prompt and registers this activity as
 * the click listener for six buttons. onClick maps each button id to the screen it starts.
 */
package com.zenviria.verify;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class elockmenu extends nfctheme implements View.OnClickListener {
	private TextView TVrusult;
	private String msg = "";
	private String UID = "";
	private int mCount = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.elockmenu);

		TVrusult = (TextView) findViewById(R.id.TVresult);
		this.TVrusult.setText("請將手機離開防偽晶片\n並選擇要執行的功能。");

		// All six buttons share the activity as their listener. A button added to the layout needs
		// both a registration here and a case in onClick.
		this.findViewById(R.id.BTNocelock).setOnClickListener(this);
		this.findViewById(R.id.BTNsetkey).setOnClickListener(this);
		this.findViewById(R.id.BTNdelkey).setOnClickListener(this);
		this.findViewById(R.id.BTNverify).setOnClickListener(this);
		this.findViewById(R.id.BTNchangeSetupPWD).setOnClickListener(this);
		this.findViewById(R.id.BTNkeymanagement).setOnClickListener(this);
	}

	public void onClick(View v) {
		// Ids that are not listed do nothing. This menu is never finished, so Back from any
		// started screen returns here.
		switch (v.getId()) {
		case R.id.BTNocelock:
			startActivity(new Intent(this, ocelock.class));
			break;
		case R.id.BTNsetkey:
			startActivity(new Intent(this, setkey.class));
			break;
		case R.id.BTNdelkey:
			startActivity(new Intent(this, delkey.class));
			break;
		case R.id.BTNverify:
			startActivity(new Intent(this, verify.class));
			break;
		case R.id.BTNchangeSetupPWD:
			startActivity(new Intent(this, ChangeSetupPWD.class));
			break;
		case R.id.BTNkeymanagement:
			startActivity(new Intent(this, keymanagement.class));
			break;
		}
	}

	private void showAlert(String titile, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titile);
		builder.setMessage(msg);
		builder.show();
	}

	/**
	 * Left empty, so an intent delivered while this menu is on top starts nothing.
	 */
	public void onNewIntent(Intent intent) {

	}
}
