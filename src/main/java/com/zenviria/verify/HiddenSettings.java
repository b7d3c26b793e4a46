/*
 * Shows an ID and password form, fills both fields from the private "HiddenSettings" preferences
 * when the screen starts, and on OK saves them only if the remember box is ticked, clearing them
 * otherwise. onCreate binds the views and opens the preferences, onStart reads the stored values
 * into the fields, and onClick writes them back and closes the screen. The appsettings reference
 * set in onCreate is shared by both later steps.
 */
package com.zenviria.verify;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class HiddenSettings extends nfctheme implements View.OnClickListener {

	private String Tag_Type,private_state;

	private static String checkpw;
	private static String IMEIs;
	private static String cmd;
	private static String at;
	private static String msg;
	private static String action;
	private static String func;
	private static String Counter;
	private static String oldpw;
	private static String newpw;
	private static String T1;
	private static String AC3;
	private static String SetupPWD;
	private static String UID;
	private ImageView IV;
	private int mCount = 0;

	private Button BTNgo;
	private ProgressBar circleProgressBar;

	private TextView TVrusult;
	private ustag ut;

	private EditText ETPWD, ETID;
	private CheckBox CBridpw;
	private String USERID="",PWD="";
	SharedPreferences appsettings;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hiddensettings);


		
		ETID = (EditText) findViewById(R.id.editTextID);	
		ETPWD = (EditText) findViewById(R.id.editTextPWD);
		CBridpw=(CheckBox) findViewById(R.id.checkBoxRememberPKCIDPW);
		
		findViewById(R.id.BTNok).setOnClickListener(this);
		findViewById(R.id.BTNcancel).setOnClickListener(this);
		
		// This must be set here, before onStart runs, because onStart reads from it.
		appsettings = getSharedPreferences("HiddenSettings", MODE_PRIVATE);
		
	}

	 @Override
	 public void onStart() {
	
	 super.onStart();

	 USERID=appsettings.getString("USERID", "");
	 PWD=appsettings.getString("PWD", "");	
	 ETID.setText(USERID);
	 ETPWD.setText(PWD);
	 // The box appears ticked only when both stored values are non-empty, so a saved ID with an
	 // empty password leaves it unticked.
	 CBridpw.setChecked(!USERID.equals("") && !PWD.equals(""));
	 }

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.BTNcancel:           

			this.finish();
			break;

		case R.id.BTNok:

			USERID=ETID.getText().toString();
			PWD=ETPWD.getText().toString();

			SharedPreferences.Editor editor = appsettings.edit();
			// Unticking overwrites both stored values with empty strings, which onStart then reads
			// as nothing remembered.
			if (!CBridpw.isChecked()) {
				USERID="";
				PWD="";
			}

			editor.putString("USERID",USERID);
			editor.putString("PWD",PWD);
			// commit writes synchronously, so the values are stored before finish closes the
			// screen.
			editor.commit();
			this.finish();
			break;

		}
	}
}
