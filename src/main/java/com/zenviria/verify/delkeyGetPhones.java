/*
 * Reads which phones are registered on an NFC-V tag and lets the user pick slots to delete, or in
 * the cloud flow forwards them to cloudauthentication. A tag tap arrives through onNewIntent,
 * which starts an nfcprocess thread. That thread queries up to ten slots with the password and
 * posts each hit, then a final state, to an EHandler bound to the main looper. The handler fills
 * phone[] and then either builds a checkbox list or launches the cloud step. The delete button
 * turns the checked boxes into a key list for delkeyprocess.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Arrays;

public class delkeyGetPhones extends nfctheme implements View.OnClickListener {
	private LinearLayout layout;
	
	private long ProcessTime;
	private long StartTime;
	private TextView TVrusult;
	private TextView TVtitle;
	private ImageView IV;
	
	private ProgressBar circleProgressBar;
	/**
	 * True once the phone list is on screen; onNewIntent then ignores further taps until onStart
	 * clears it.
	 */
	private boolean gotdata;
	private TableLayout tablelayout1;
	private TableLayout tablelayout2;
	
	private String cmd;
	private String SetupPWD = "";
	private String Recode_no = "";
	private String Record_state = "";
	private String PhoneNo ="";
	private String msg = "";
	private String UID= "";
	
	private int mCount = 0;
	private nfcprocess worker;
	/**
	 * One entry per tag slot 0 to 9, written by message 4 and read by message 1, both on the UI
	 * thread.
	 */
	private String[] phone = new String[10];
	private LinearLayout llprogressing;
	private long AverageTime = 0;
	private long time = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delkeygetphones);
		circleProgressBar = (ProgressBar)findViewById(R.id.circleProgressBar);
		circleProgressBar.setIndeterminate(false);
		circleProgressBar.setVisibility(View.GONE);  //不顯示runing wheel
		circleProgressBar.setProgress(0);
		
		IV=(ImageView)this.findViewById(R.id.iVintro);
		TVtitle=(TextView) this.findViewById(R.id.TVtitle);
		
		
		TVrusult=(TextView) this.findViewById(R.id.TVresult);
		TVrusult.setText(R.string.prompt10);
		
		Bundle extras = getIntent().getExtras();
		SetupPWD = extras.getString("SetupPWD");
		cmd = extras.getString("cmd");
		
		
		findViewById(R.id.BTNdelkey).setOnClickListener(this);
        findViewById(R.id.BTNcancel).setOnClickListener(this);
        
        tablelayout1=(TableLayout)findViewById(R.id.tableLayout1);
        tablelayout2=(TableLayout)findViewById(R.id.tableLayout2);
        layout = (LinearLayout) findViewById(R.id.linearLayout1);
        llprogressing = (LinearLayout) findViewById(R.id.LLprogressing);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Returning to the screen clears the shown-list state so that the next tap reads the tag
		// afresh.
		gotdata=false;
		
		phoneslayout(false);
		IV.setVisibility(View.VISIBLE);
		TVrusult.setVisibility(View.VISIBLE);
		
	}
	
	public void onNewIntent(Intent intent) {
		// A tap is dropped when a list is already shown or a read is still running, so only one
		// worker uses the tag at a time.
		if(gotdata || (worker != null && worker.isAlive())) return;
		
		circleProgressBar.setVisibility(View.VISIBLE);
		IV.setVisibility(View.GONE);
		TVrusult.setText(R.string.TVprocessing);
		
		worker=new nfcprocess(intent);
		worker.start();
	}
	
	private void phoneslayout(boolean show) {
		if(show){
			gotdata=true;
			tablelayout1.setVisibility(View.VISIBLE);
			tablelayout2.setVisibility(View.VISIBLE);
			TVtitle.setVisibility(View.VISIBLE);
		}else{
			tablelayout1.setVisibility(View.GONE);
			tablelayout2.setVisibility(View.GONE);
			TVtitle.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BTNcancel:
			finish();
			break;
		case R.id.BTNdelkey:
			CheckBox cb;
			int item;
			int state=0;
			String cbstr = "";
			// Every child of layout is a CheckBox whose id is its slot index, so the id itself
			// names the slot to delete.
			for (int i=0;i<layout.getChildCount(); i++)
			{
				item = layout.getChildAt(i).getId();
				
				cb = (CheckBox)findViewById(item);
				if (cb.isChecked())
				{
					state++;
					// Ids are padded to two digits and comma-joined: with slots 0 and 3 checked,
					// cbstr becomes "00,03,", which delkeyprocess splits back into "00" and "03".
					cbstr=cbstr + String.format("%02d", item)+",";
				}
			}
			TVrusult.setText(R.string.prompt19);
			// With nothing checked, the screen stays open and only the prompt text changes.
			if(state>0){
				Bundle bundle = new Bundle();
				bundle.putString("SetupPWD", SetupPWD);
				bundle.putString("keys", cbstr);
				Intent intent = new Intent(this, delkeyprocess.class);
				
				intent.putExtras(bundle);
		
				startActivity(intent);
				finish();
			}
			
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
			
			// Because the handler is tied to the main looper, handleMessage runs on the UI thread
			// and may touch views while this thread keeps talking to the tag.
			mHandler = new EHandler(Looper.getMainLooper());
			ustag ustag = null;
			try
			{
				if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
				{
					
					Tag tag =  intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
					String[] techList = tag.getTechList();
					Arrays.sort(techList);
					UID = utility.RearrangeData(utility.getHexString(tag.getId())); // 讀取卡片UID;
					nfcv=NfcV.get(tag);  
					
					//判斷是否為ICODE 15693 卡片
					if (Arrays.binarySearch(techList, NfcV.class.getName())>=0) 
					{
						int i,j;
						nfcv=NfcV.get(tag);
						ustag = new ustag(nfcv);
						String TagType = ustag.getTagType();
						if(TagType.equals("01")){
							// Clearing the array first means a slot that does not answer "10"
							// stays empty and is skipped when the list is built.
							for (j=0;j<10;j++){
								phone[j]="";
							}
							for(i=0;i<10;i++){
								// The data is "000000", then the slot index as two digits, then
								// the 16-character password, 24 hex characters before
								// RearrangeData. Slot 3 gives "00000003" followed by the password.
								String rp = ustag.cmdWithRetryFunction("12", 0x12, utility.hexstr2byte(utility.RearrangeData("000000"+ String.format("%02d", i)+SetupPWD)));
								// "10" means the slot accepted the password, and its record is
								// then read from block 18. Any other answer except "19" moves on
								// to the next slot.
								if (rp.equals("10"))
								{
									byte[] data = ustag.RMBbyRSB(18,1);
									String strData=utility.getHexString(data);
									strData = utility.RearrangeData(strData);
																		
									// The rearranged hex text is cut into a 12-character phone
									// field, two characters of record state and two of record
									// number.
									PhoneNo=strData.substring(0,12);
									Record_state=strData.substring(12,14); 
									Recode_no=strData.substring(14,16); //將第幾筆存入這個key
									
									if(PhoneNo.equals("eeeeeeeeeeee") && !cmd.equals("cloud")){
										PhoneNo=getString(R.string.SharedKey);
									}
									// Message 4 carries "slot,record+1  phone": slot 3 with record
									// "04" gives "3,05  " followed by the phone field. parseInt
									// reads the record as decimal, so a field such as "0a" throws
									// and the catch reports warning07.
									msg =  Integer.toString(i)+ ","+String.format("%02d", Integer.parseInt(Recode_no)+1) + "  "
									+ PhoneNo;
									state=4;
									msgg = mHandler.obtainMessage(4, 1, 1, msg);
									mHandler.sendMessage(msgg);
								}
								else if(rp.equals("19")){
									// "19" stops the scan at once. The return still passes through
									// finally, which closes the tag and posts state 2 again with
									// the same text.
									state=2;
									msg=utility.ResponseMSG(delkeyGetPhones.this, "12", rp)+rp+"i:"+Integer.toString(i);
									msg=utility.ResponseMSG(delkeyGetPhones.this, "12", rp);
									msgg = mHandler.obtainMessage(2, 1, 1, msg);
									mHandler.sendMessage(msgg);
									
									return;
								}

							}
							
							// Reached after all ten slots. finally posts this state after every
							// message 4, so the handler holds the full array by the time it
							// handles state 1.
							state=1;
							msg = "ok";
						}
						else{
							state=2;
							msg=getString(R.string.warning12);
							msg=msg+", Tag Type:"+TagType;
						}
						
						ustag.colse();
					}
					else{ //if若未成功偵測到為 ICODE 15693 卡片則顯示相關訊息
						state=2;
						msg=getString(R.string.warning11);
					}
				}
					// The vibration and sound run for each pass that ends without an exception or
					// an early return.
					Vibrator vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(100);
					SoundManager.playSound(1,1);
				}
				
			catch (Exception e) {
					e.printStackTrace();
					msg=getString(R.string.warning07);
					state=2;
					Log.i("execp.", e.toString());
				}
			finally{
					if (ustag != null) ustag.colse();
					// If the intent was not ACTION_TAG_DISCOVERED, state is still 0, and the
					// handler has no case for that value.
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
			String text ="";
			switch (msg.what)
			{			
				case 1:
					{
						// In the cloud flow the entries are stripped of spaces and joined with ";"
						// before being sent along with the tag UID and password. Entries "01  X"
						// and "02  Y" give "01X;02Y" once the trailing ";" is cut; with no
						// entries, IMEIs stays empty.
						if(cmd.equals("cloud")){
							String IMEIs = "";
							for(int k = 0; k < 10; k++){
								if (!phone[k].equals("")){
									IMEIs += phone[k].replace(" ", "") +";";
								}
							}
							if (IMEIs.lastIndexOf(";") >= 0) {
								IMEIs = IMEIs.substring(0,IMEIs.lastIndexOf(";"));
							}
							Log.i("IMEIs", IMEIs);
							
							Bundle bundle = new Bundle();
							bundle.putString("cmd", "KEYSMStep2");
							bundle.putString("IMEIs", IMEIs);
							bundle.putString("UID", UID);
							bundle.putString("SetupPWD", SetupPWD);
						
							Intent intent = new Intent(delkeyGetPhones.this, cloudauthentication.class);
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						}else{	
								phoneslayout(true);
								TVrusult.setVisibility(View.GONE); //取消訊息顯示標籤區
								CheckBox cb;
								// the boxes of an earlier read give way to this read's
								layout.removeAllViews();
								for (int k = 0; k < 10; k++){
									
									if (phone[k]!=null ){
										if (!phone[k].equals("")){
											cb = new CheckBox(delkeyGetPhones.this);
											// The checkbox id is the slot index k, which onClick
											// later turns into the slot number sent to
											// delkeyprocess.
											cb.setId(k);
											cb.setText(phone[k]);
											layout.addView(cb); //将动态CheckBox添加到layout中
											
										}
									}
								}
								circleProgressBar.setVisibility(View.GONE);  //關閉runing wheel
						}
						
						circleProgressBar.setVisibility(View.GONE);  //關閉runing wheel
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
				case 4:
					{
						
						// tmp[0] is the slot index that picks the array entry, and tmp[1] is the
						// record number and phone text later shown on the checkbox.
						String[] tmp = ((String)msg.obj).split(",");
						phone[Integer.parseInt(tmp[0])]=tmp[1];
					}
					break;
			}
		}
	}

}
