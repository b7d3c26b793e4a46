/*
 * Handles a remote verification request passed in the FROM extra. onStart splits the request into
 * fields and shows a prompt. Each NFC-V tap in onNewIntent starts an nfcprocess thread, which
 * checks the tag UID against the request, gets T1 from a server, runs the command sequence for the
 * tag's UID prefix to obtain AC3 and a counter, and posts a result code to an EHandler on the main
 * looper. Code 1 sends the results to the server on another thread, then code 5 shows success and
 * sets Done. Leaving before Done sends a rejection instead.
 */
package com.zenviria.verify;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;

public class RemoteVerify extends nfctheme
{
	/**
	 * Holds the text for the next handler message; onNewIntent and the worker thread write it, and
	 * the worker passes it as the message object.
	 */
	private String msg = "";
	/**
	 * Filled from the tag and server during a tap, then sent as query parameters in the code-1
	 * report.
	 */
	private String UID = "", T1 = "", AC3 = "", Counter = "", Verity_Type, Tag_Type, private_state, from = "", lang;
	private ustag ut;
	private TextView TVrusult, TVinfo;
	private Button BTNgo;
	private ImageView IV;
	private ProgressBar circleProgressBar;
	/**
	 * The FROM extra upper-cased and split on ';'. Index 1 is the request type R1, R2 or R3, and
	 * index 3 is the expected UID. Indexes 2 and 4 are sent as w and v, and 5 is a format
	 * argument.
	 */
	private String[] RemoteVerifyParas;
	/**
	 * GotAC3 is set when a tap yields AC3 and cleared by code 2. Done turns true only after the
	 * report succeeds; it then blocks further taps and the rejection on exit.
	 */
	private boolean GotAC3 = false, Done = false;
	/**
	 * onNewIntent checks whether this thread is alive, so taps are ignored while one is still
	 * being processed.
	 */
	private nfcprocess worker;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
  		setContentView(R.layout.verify);
		circleProgressBar = (ProgressBar) findViewById(R.id.circleProgressBar);  
		circleProgressBar.setIndeterminate(false);
		// Hidden until a tap starts processing.
		circleProgressBar.setVisibility(View.GONE);
		circleProgressBar.setProgress(0);
		IV = (ImageView) findViewById(R.id.iVintro);
		TVrusult = (TextView)findViewById(R.id.TVresult); 
		TVrusult.setText(R.string.prompt01);
		TVinfo = (TextView)findViewById(R.id.TVinfo); 
		TVinfo.setText("");
		BTNgo = (Button) this.findViewById(R.id.BTNgo); 
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// Cleared on every start, so a restarted activity accepts taps again.
		Done = false;
        Configuration config = getResources().getConfiguration();
        // Language plus country with no separator, so English in the US gives enUS.
        lang = config.locale.getLanguage() + config.locale.getCountry();
		Bundle myBundle = this.getIntent().getExtras(); 
		if (myBundle != null) {
			from = myBundle.getString("FROM");
			// Only a value starting with --RV## is treated as a remote request; any other value
			// keeps the prompt set in onCreate.
			if (from.indexOf("--RV##")==0) {
				Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(100);
					// The tone is best-effort: any failure to fetch or play it is swallowed.
					try {
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
						r.play();
					} catch (Exception e) { }
					// For example, --RV##;r1;a;b;c;d becomes [--RV##, R1, A, B, C, D].
					RemoteVerifyParas = from.toUpperCase().split(";");
					String warning ="";
					
					// Each type formats its own string: R2 passes fields 2 and 5, while R1 and R3
					// pass 2, 3 and 5. An unknown type leaves the text empty.
					if (RemoteVerifyParas[1].equals("R2")) {
						warning = getString(R.string.prompt23)+getString(R.string.prompt01)+"\n";
						warning = String.format(warning, 
											RemoteVerifyParas[2], 
											RemoteVerifyParas[5]);
					}
					else if (RemoteVerifyParas[1].equals("R1")){
						warning = getString(R.string.prompt24)+getString(R.string.prompt01);
						warning = String.format(warning, 
											RemoteVerifyParas[2],
											RemoteVerifyParas[3],
											RemoteVerifyParas[5]);
					}
					else if (RemoteVerifyParas[1].equals("R3")){
						warning = getString(R.string.prompt25);
						warning = String.format(warning,
											RemoteVerifyParas[2],
											RemoteVerifyParas[3],
											RemoteVerifyParas[5]);
					}
					TVrusult.setText(warning);
					BTNgo.setVisibility(View.VISIBLE);
					BTNgo.setText(getString(R.string.prompt26));
					BTNgo.setOnClickListener(returnMM);
				}
			}
	}

	@Override
	public void onNewIntent(Intent intent) {   		
		// Allows only one tag exchange at a time and none after a successful report.
		if (Done || (worker != null && worker.isAlive())) return;
		Done=false;
		Tag tagFromIntent;
		String[] techList;
		BTNgo.setVisibility(View.GONE);
		circleProgressBar.setVisibility(View.VISIBLE);
		IV.setVisibility(View.GONE);
		TVrusult.setText(R.string.prompt07);
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			techList = tagFromIntent.getTechList();
			// Sorted so that binarySearch can look for the NfcV technology.
			java.util.Arrays.sort(techList);
			msg = "";
			nfcv = NfcV.get(tagFromIntent);
				if(java.util.Arrays.binarySearch(techList, "android.nfc.tech.NfcV") >= 0){
					nfcv = NfcV.get(tagFromIntent);
      			    ut = new ustag(nfcv);
      			    worker = new nfcprocess();
      			    worker.start();
      			}else{  
      			    // A tag without NfcV ends the tap here with a warning, and no worker is
      			    // started.
      			    msg = this.getString(R.string.warning11);         	
      			    TVrusult.setText(msg);
      			    circleProgressBar.setVisibility(View.GONE);
	          		return;
        		}	
		}	
	}

	/**
	 * Back before Done sends a rejection; back then returns true, and any other key is left to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		super.onKeyDown(keyCode, event);
		if(event.getAction() != KeyEvent.ACTION_DOWN) return super.onKeyDown(keyCode, event);
		switch(keyCode)
		{  
			case KeyEvent.KEYCODE_BACK:
			if (!Done) {
				reject();
				}
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;		
	}

  	/**
  	 * Sends a rejection if the request is not done, then returns to the main menu, clearing the
  	 * activities above it.
  	 */
  	private View.OnClickListener returnMM = new View.OnClickListener(){
		public void onClick(View view) {
		if (!Done) {
			reject();
		}	
		Intent intent = new Intent(RemoteVerify.this, mainmenu.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		}		
	};

/**
 * Reports a declined request with ac3=NOTIME and the expected UID from field 3, off the main
 * thread; the response is only logged, and errors are ignored.
 */
private void reject()
{
	new Thread(new Runnable()
	{
		public void run()
		{
			try 
			{
			String response = utility.RVreturn(getString(R.string.IMurl)+"sale/return_mess.jsp?uid="+
											    RemoteVerifyParas[3]+"&ac3=NOTIME&lan="+
											    lang+"&w="+RemoteVerifyParas[2]+"&v="+
											    RemoteVerifyParas[4]
											    ,RemoteVerifyParas[3]);	
	        Log.i("qq", response);
													
			} catch (Exception e) { }
			}
	   }).start();  
}

    class nfcprocess extends Thread 
	{
		private EHandler mHandler;
		public nfcprocess() { } 
		public void run() 
		{
			String k = "";
			// handler message type sent once processing ends
			int what = 0;
			// Bound to the main looper, so the messages update views on the UI thread.
			mHandler = new EHandler(Looper.getMainLooper());		
			try 
			{   
				UID = ut.getUID().toUpperCase();
				Log.i("UID",UID+"-"+RemoteVerifyParas[3]);
				Log.i("TF",Integer.toString(RemoteVerifyParas[3].indexOf(UID)));
				// R1 needs an exact match with field 3, while R3 only needs field 3 to contain the
				// UID; a mismatch ends with code 2.
				if (RemoteVerifyParas[1].equals("R1") && !UID.equals(RemoteVerifyParas[3])) {
					msg = String.format(getString(R.string.prompt29)+getString(R.string.prompt01)+"\n", 
										RemoteVerifyParas[2],
										RemoteVerifyParas[5],
										RemoteVerifyParas[3]);
					what = 2;
				}
				else if (RemoteVerifyParas[1].equals("R3") && RemoteVerifyParas[3].indexOf(UID) < 0){
					msg = String.format(getString(R.string.prompt30),
										RemoteVerifyParas[2],
										RemoteVerifyParas[5],
										RemoteVerifyParas[3]);
					what = 2;
				}
				else if (utility.isOnline(getApplicationContext()))
				{
					what = 3;
					msg = getString(R.string.prompt04);
					// Interim code-3 messages only change the result text while work continues.
					Message message = mHandler.obtainMessage(3, 1, 1, msg);
					mHandler.sendMessage(message);
					// Reads from block 0, passes the hex through RearrangeData and drops the first
					// four characters; the rest is sent with the UID to fetch T1.
					String CmdBlockNo = utility.RearrangeData(utility.getHexString(ut.RMBbyRSB(0, 2))).substring(4);
					T1 = utility.getT1(getString(R.string.CAurl),UID, CmdBlockNo);
					// Only a 20-character T1 proceeds to the tag; 110, 120 and any other reply
					// each map to an error text.
					if(T1.length() == 20)
					{
						msg = getString(R.string.prompt05);
						Message message1 = mHandler.obtainMessage(3, 1, 1, msg);
						mHandler.sendMessage(message1);
						// first tag generation: authenticate with commands 01/02
						if (UID.indexOf("E033050004") == 0 || UID.indexOf("E033050000") == 0)
						{								
							// Command 01 carries the reordered T1 bytes, and then 02 is sent; both
							// must answer 00 before AC3 is read as the first 20 hex characters
							// from block 18.
							k = ut.cmdWithRetryFunction("01", 18, utility.hexstr2byte(utility.RearrangeData(T1)));								
							if(k.equals("00"))
							{									
								k = ut.cmd("02");
								if(k.equals("00"))
								{
									AC3 = utility.getHexString(ut.RMBbyRSB(18, 2));
									AC3 = utility.RearrangeData(AC3.substring(0, 20)).toUpperCase();
									if(AC3.length() == 20)
									{
										String PSTT = ut.getPSTT();
										// The first two characters of PSTT give private_state and
										// the next two give Tag_Type.
										private_state = PSTT.substring(0, 2);	 						
										Tag_Type = PSTT.substring(2, 4);
										Log.i("PSTT",PSTT);
										Log.i("Tag_Type",Tag_Type);
										Log.i("private_state",private_state);
										msg = "\n"+getString(R.string.prompt08)+"\n\n"+AC3+"\n";
										Counter = ut.getCounter();
										GotAC3 = true;
										what = 1;
									}
									else
									{
										msg = getString(R.string.warning08);
										what = 2;
									}
								}
								else
								{
									msg = utility.ResponseMSG(RemoteVerify.this,"02",k);
									what = 2;
								}
							}
							else
							{
								msg = utility.ResponseMSG(RemoteVerify.this,"01",k)+":"+k;
								what = 2;
							}
						}
						// second tag generation: write T1 and read the result blocks
						else if (UID.indexOf("E033060004") == 0)
						{
							Log.i("v","2nd");
							// Writes T1 followed by 0002 to block 23 and reads four blocks back.
							// The hex is sliced by position: 2-4 result code, 4-24 AC3, 24-32
							// counter, 32-34 verify type.
							ut.WMBbyWSB(23,utility.hexstr2byte(utility.RearrangeData(T1 + "0002")));
							String Block = utility.getHexString(ut.RMBbyRSB(23,4));
							Log.i("Blocks",Block);
							String ResCode = Block.substring(2, 4);
							AC3 = utility.RearrangeData(Block.substring(4, 24));
							Counter = utility.RearrangeData(Block.substring(24, 32));
							Tag_Type = "00";
							Verity_Type = utility.RearrangeData(Block.substring(32, 34));
							// Result code 08 gives private_state 0808; any other code is prefixed
							// with the verify type, so 01 and 00 give 0100.
							if(ResCode.equals("08")){
								private_state = "08"+ResCode;
							}
							else{
								private_state = Verity_Type + ResCode;
							}
							msg = "Tag UID:"+UID+"\n\n"+"Block Data:"+Block+"\n\n"+"ResCod: "+
								  ResCode+"\nCounter: "+Counter+"\nT1: "+T1+"\nTag_Type: "+Tag_Type+"\nAC3: "+AC3+"\n\n";
							Log.i("2st RFIC",msg);
							msg = "\n"+getString(R.string.prompt08)+"\n\n"+AC3+"\n";
							GotAC3 = true;
							what = 1;
						}
						else
						{
							// Any other UID prefix ends with code 4 and a return button.
							msg = "Test Tag";
							what = 4;
						}
					}
					else if(T1.equals("110"))
					{
						msg = getString(R.string.warning09);
						what = 2;
					}
					else if(T1.equals("120"))
					{
						msg = getString(R.string.prompt31);	
						what = 2;
					}
					else
					{
						msg = getString(R.string.warning10)+T1;
						what = 2;
					}
				}
				else
				{
					// With no connection, code 4 offers a return to the menu.
					msg = getString(R.string.prompt21);
					what = 4;
				}
			}
		    catch (Exception e)
			  { 
				e.printStackTrace();				
				msg = getString(R.string.warning07);	
				Log.i("Exception",e.toString());
				what = 2;
			  }   
			finally
			{ 
					// Runs on every path: it closes the tag, gives feedback and posts the final
					// code chosen above.
					ut.colse();
	       			Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
	       			vibrator.vibrate(100);
	       			SoundManager.playSound(1,1.0f);
					Message message = mHandler.obtainMessage(what, 1, 1, msg);
					mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Applies results on the main thread by code: 1 reports to the server, 2 shows an error, 3
	 * updates the text, 4 shows a message with a return button, and 5 shows success.
	 */
	class EHandler extends Handler 
	{
        public EHandler(Looper looper) 
		{
            super(looper);
        }
        public void handleMessage(Message msg) 
		{
        	switch(msg.what)
        	{
        		case 1: 
        			// Only remote requests are reported; otherwise code 1 changes nothing on
        			// screen.
        			if (from.indexOf("--RV##")==0) {
        			new Thread(new Runnable()
	    			{
	    			public void run()
	    			{
	    				try 
	    				{
	    				// Network work runs on this background thread with the tag values and
	    				// request fields; the handler thread only starts it.
	    				String response = utility.RVreturn(getString(R.string.IMurl)+"sale/return_mess.jsp?uid="+
	    												    UID+"&c="+Counter+"&ac3="+AC3+"&lan="+
	    												    lang+"&k="+Tag_Type+"&de="+private_state+"&f=00&so="+
	    												    RemoteVerifyParas[1]+"&w="+RemoteVerifyParas[2]+"&v="+
	    												    RemoteVerifyParas[4]
	    												    ,RemoteVerifyParas[3]);	
		 				
		 				// Rebuilds the same URL for logging only.
		 				String uu = getString(R.string.IMurl)+"sale/return_mess.jsp?uid="+
			    				UID+"&c="+Counter+"&ac3="+AC3+"&lan="+
			    			    lang+"&k="+Tag_Type+"&de="+private_state+"&f=00&so="+
			    			    RemoteVerifyParas[1]+"&w="+RemoteVerifyParas[2]+"&v="+
			    			    RemoteVerifyParas[4];	
		    			       	Log.i("qq", response);
		    			       	Log.i("url", uu);
								EHandler mHandler = new EHandler(Looper.getMainLooper());
								// Set after the report returns and before code 5 shows success, so
								// later taps and exits send nothing more.
								Done = true;
								Message msg1 = mHandler.obtainMessage(5, 1, 1,getString(R.string.prompt27));
								mHandler.sendMessage(msg1);
	    				}
	    				catch(Exception e)
	    				{
	    					// the report did not reach the server: shown as an error, and a new tap
	    					// tries again
	    					new EHandler(Looper.getMainLooper()).obtainMessage(2, 1, 1,
	    							getString(R.string.prompt35)).sendToTarget();
	    				}
	    			}
	    			}).start();
        		}
       			break;
        		case 2: 
        		// Hides the button and progress, leaving only the error text.
        		GotAC3 = false;
		 			BTNgo.setVisibility(View.GONE);
		 			circleProgressBar.setVisibility(View.GONE);
		 			TVrusult.setText((String)msg.obj); 		
    			break;
        		case 3:  
		 			TVrusult.setText((String)msg.obj); 		
    			break;
        		case 4:  
    			circleProgressBar.setVisibility(View.GONE);
	 			TVrusult.setText((String)msg.obj); 
	 			BTNgo.setVisibility(View.VISIBLE);
	 			BTNgo.setText(R.string.BTNreturnMM);
	 			BTNgo.setOnClickListener(returnMM);
        		break;
        		case 5:  
        			circleProgressBar.setVisibility(View.GONE);
    	 			// The success text is formatted with the AC3 read from the tag.
    	 			TVrusult.setText(String.format(getString(R.string.prompt28),AC3)); 		
	    			BTNgo.setVisibility(View.VISIBLE);
		 			BTNgo.setText(R.string.BTNreturnMM);
		 			BTNgo.setOnClickListener(returnMM);
            break;
        	}
        }
    }

}
