/*
 * Deletes the chosen key slots from an NFC-V tag, using the setup password and slot list passed in
 * from delkeyGetPhones. Each tap through onNewIntent starts an nfcprocess thread, which sends
 * command "19" for every slot and gathers the response texts. The thread then posts one state
 * message to an EHandler on the main looper, which shows the result and reveals the button back to
 * mainmenu.
 */
package com.zenviria.verify;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;

public class delkeyprocess extends nfctheme implements View.OnClickListener {
	
	private TextView TVrusult;
	private ImageView IV;
	
	private ProgressBar circleProgressBar;
	private View returnMMButton;
	
	private String SetupPWD = "";
	private String keys = "";
	
	String[] RecordNo;
	String msg = "";
	String UID= "";
	
	private int mCount = 0;
	private nfcprocess worker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delkeyprocess);
		circleProgressBar = (ProgressBar)findViewById(R.id.circleProgressBar);
		circleProgressBar.setIndeterminate(false);
		circleProgressBar.setVisibility(View.GONE);  //不顯示runing wheel
		circleProgressBar.setProgress(0);
		
		IV=(ImageView)this.findViewById(R.id.iVintro);
		
		TVrusult=(TextView) this.findViewById(R.id.TVresult);
		
		Bundle extras = getIntent().getExtras();
		SetupPWD = extras.getString("SetupPWD");
		keys = extras.getString("keys");
		// String.split drops trailing empty strings, so "00,03," becomes exactly the two slots
		// "00" and "03".
		RecordNo = keys.split(",");
		
		returnMMButton = findViewById(R.id.BTNreturnMM);
		returnMMButton.setOnClickListener(this);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Each time the screen returns, the tap prompt is shown again, and the return button stays
		// hidden until a tap completes.
		TVrusult.setText(R.string.prompt10);
		
		IV.setVisibility(View.VISIBLE);
		returnMMButton.setVisibility(View.GONE);
	}
	
	public void onNewIntent(Intent intent) {
		// a tap while the last one is still read is ignored
		if (worker != null && worker.isAlive()) return;
		circleProgressBar.setVisibility(View.VISIBLE);
		IV.setVisibility(View.GONE);
		returnMMButton.setVisibility(View.GONE);
		
		worker=new nfcprocess(intent);
		worker.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BTNreturnMM:
			Intent intent=new Intent(this,mainmenu.class);
			// CLEAR_TOP finishes the activities stacked above an existing mainmenu in this task
			// before that screen is shown.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		}
	}
	
	class nfcprocess extends Thread{
		
		private Intent intent;
		private EHandler mHandler;
		
		public nfcprocess(Intent in){
			intent=in;
		}
		
		@Override
		public void run() {
			Message msgg;
			int state = 0;
			
			// Binding to the main looper makes handleMessage run on the UI thread, where the views
			// may be changed.
			mHandler = new EHandler(Looper.getMainLooper());
			ustag ustag = null;
			try
			{
				if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
				{
					
					Tag tag =  intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
					String[] techList = tag.getTechList();
					Arrays.sort(techList);
					
					msg="";
					msg += "Discovered tag " + ++mCount + " \n";
					msg = "";			
					
					nfcv=NfcV.get(tag);  
					
					//判斷是否為ICODE 15693 卡片
					if (Arrays.binarySearch(techList, NfcV.class.getName())>=0) 
					{
						int i;
						nfcv=NfcV.get(tag);
						ustag = new ustag(nfcv);
						
						// Only tag type "01" receives the delete commands; any other type replaces
						// the text with warning12.
						if(ustag.getTagType().equals("01")){
						
							for(i=0;i<RecordNo.length;i++){
									// The data is "000000", then the two-digit slot from the key
									// list, then the password, the same layout delkeyGetPhones
									// used to read that slot, so slot "03" gives "00000003"
									// followed by the password.
									String rp = ustag.cmdWithRetryFunction("19", 0x12, utility.hexstr2byte(utility.RearrangeData("000000"+ RecordNo[i]+SetupPWD)));
									// each slot's response is shown on a line of its own
									msg += utility.ResponseMSG(delkeyprocess.this, "19", rp) + "\n";
								}
						}else{
							msg=getString(R.string.warning12);
						}
							
						ustag.colse();
						
						UID = utility.RearrangeData(utility.getHexString(tag.getId())); // 讀取卡片UID
					}
					else{ //if若未成功偵測到為 ICODE 15693 卡片則顯示相關訊息
						msg=getString(R.string.warning11);
					}
				}
					Vibrator vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(100);
					SoundManager.playSound(1,1);
					// State 1 is set after any pass without an exception, including a non-NFC-V
					// tag or a wrong tag type, so the handler shows whatever text msg holds.
					state=1;
				}
				
			catch (Exception e) {
					e.printStackTrace();
					msg=getString(R.string.warning07);
					state=2;
					Log.i("Exception", e.toString());
				}
			finally{
					// Runs even after an exception, so the tag is closed and the progress wheel is
					// always hidden.
					if (ustag != null) ustag.colse();
					msgg = mHandler.obtainMessage(state, 1, 1, msg);
					mHandler.sendMessage(msgg);
					}						
		
		}

	}
	class EHandler extends Handler {
		public EHandler(Looper looper)
		{
			super(looper);
		}
		@Override
		public void handleMessage(Message msg)
		{
			String text;
			switch (msg.what)
			{			
				case 1:
					{
						// State 1 shows the collected text and offers the return button. State 2,
						// set only by the catch, shows warning07 and the tap image so the user can
						// try again.
						text = (String)msg.obj;
						TVrusult.setText(text);
						
						circleProgressBar.setVisibility(View.GONE);  //關閉runing wheel
						returnMMButton.setVisibility(View.VISIBLE);
					}
					break;
					
				case 2:
					{
						text = (String)msg.obj;
						TVrusult.setText(text);
						circleProgressBar.setVisibility(View.GONE);  //關閉runing wheel
						IV.setVisibility(View.VISIBLE);
					}
					break;
				case 3:
					{
						text = (String)msg.obj;
						TVrusult.setText(text);
					}
					break;
			}
		}
	}
	
}
