/*
 * An Android screen that waits for an NFC tag, reads an NfcV tag on a background thread and shows
 * the outcome. onCreate builds the views and the foreground-dispatch filters, onResume and onPause
 * switch dispatch on and off, and onStart and onNewIntent take a tag intent and start nfcprocess.
 * The worker reads optional offline data and fetches T1 from the server for the tag's UID. It then
 * runs one of two tag flows, chosen by UID prefix, to get AC3 and a counter, and posts progress
 * and a final result code to EHandler on the main looper. The worker writes fields such as msg,
 * AC3, GotAC3 and GotOLD; the handler and the button listeners read them to open the verification
 * page or to return to mainmenu.
 */
package com.zenviria.verify;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class verify extends Activity {
	private ProgressBar circleProgressBar;
	private ustag ut;
	/**
	 * Tag_Type and private_state are set by the worker and sent as the k and de query parameters;
	 * a private_state of "0808" makes the handler show the yellow warning instead of the AC3
	 * result.
	 */
	private String Tag_Type, Verity_Type, ODK;
	private String OLD;
	private List<Map<String, String>> value;
	private	ListView OLL;
	private LinearLayout OffLineDataLL;
	private NfcAdapter mAdapter;
	private PendingIntent mPendingIntent;
	private IntentFilter[] mFilters;
	private String[][] mTechLists;

	private ImageView IV;
	private TextView TVrusult, TVinfo;
	private Button BTNgo;
	private String action;
	private String from;
	private NfcV nfcv = null;
	private byte[] tagid = null;
	private String msg = "";
	String UID = "",T1 = "",AC3 = "", Counter="";
	private long StartTime, ProcessTime;
	private long AverageTime=0,time=0;
	private int mCount = 0; 
	private String private_state;
	/**
	 * GotOLD marks that offline data was read, so every handler message fills the offline list;
	 * GotAC3 marks a held AC3 result and makes onNewIntent ignore new tags.
	 */
	private boolean GotOLD = false, GotAC3 = false;
	/**
	 * The thread of the current read, checked with isAlive so that only one read runs at a time.
	 */
	private nfcprocess worker;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify);
		
		circleProgressBar = (ProgressBar) findViewById(R.id.circleProgressBar);
		circleProgressBar.setIndeterminate(false);
		circleProgressBar.setVisibility(View.GONE);
		circleProgressBar.setProgress(0);
		
		IV = (ImageView)findViewById(R.id.iVintro);
		TVrusult = (TextView)findViewById(R.id.TVresult);
		TVrusult.setText(R.string.prompt01);
		TVinfo = (TextView)findViewById(R.id.TVinfo);
		BTNgo = (Button)findViewById(R.id.BTNgo);
		BTNgo.setVisibility(View.GONE);
		
		OffLineDataLL = (LinearLayout)findViewById(R.id.OffLineDataLayout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        OffLineDataLL.addView(inflater.inflate(R.layout.offlinedatalayout, OffLineDataLL, false));
        OLL =(ListView)findViewById(R.id.listView1);
        OLL.setDivider(null);
        
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // FLAG_ACTIVITY_SINGLE_TOP lets dispatched tags reach this running instance through
        // onNewIntent instead of starting a new copy.
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
        		getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
        	ndef.addDataType("*/*");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new RuntimeException("fail", e);
				}
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        try {
        	tech.addDataType("*/*");
        	} catch (IntentFilter.MalformedMimeTypeException e) {
        		throw new RuntimeException("fail", e);
        		}
        IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        try {
        	tech.addDataType("*/*");
        	} catch (IntentFilter.MalformedMimeTypeException e) {
        		throw new RuntimeException("fail", e);
        		}
        mFilters = new IntentFilter[] {ndef, tech, tag,};
        mTechLists = new String[][] {
            new String[] { NfcF.class.getName() },
        };
    }
	@Override
	public void onStart() {
		super.onStart();
		GotOLD = false;
		GotAC3 = false;
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null){
			from = bundle.getString("FROM");
			// When the FROM extra equals this marker, the tag intent stored in the application's
			// GlobalVariable is handled as if it had just been delivered.
			if ("--MM##".equals(from)){
				GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
				Intent intent = globalVariable.NFCintent;
				
				onNewIntent(intent);
			}
		}
        Intent intent = getIntent();
        action = intent.getAction();
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
        	onNewIntent(getIntent());
        }
        // the launch is handled once: a later start does not read that tag again
        setIntent(new Intent());
        // The offline data panel starts hidden on each start; the handler shows it only after
        // offline data has been read.
        OffLineDataLL.setVisibility(View.GONE);
        if (utility.isOnline(getApplicationContext())){
			TVinfo.setVisibility(View.GONE);
		} else {
			TVinfo.setVisibility(View.VISIBLE);
			TVinfo.setText(R.string.prompt03);
		}
	}
   	@Override
	public void onResume() {
		super.onResume();

		// Foreground dispatch gives this activity first claim on tag intents while it is visible;
		// onPause turns it off, as Android requires before the activity leaves the foreground.
		mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
	}
	@Override
	public void onPause() {
		super.onPause();

		mAdapter.disableForegroundDispatch(this);
	}	
	@Override
	public void onNewIntent(Intent intent) {
		// While an AC3 result is still held or a tag is still read, further tag intents are
		// ignored; EHandler clears GotAC3 on results 1 and 2.
		if (GotAC3 || (worker != null && worker.isAlive())){
			return;
		}
		GotAC3 = false;
		GotOLD = false;
		BTNgo.setVisibility(View.GONE);
		// The spinner turns on and the intro image turns off while a tag is handled; the handler
		// turns the spinner off again for results 4, 2 and 1.
		circleProgressBar.setVisibility(View.VISIBLE);
		IV.setVisibility(View.GONE);
        TVrusult.setText(R.string.prompt07);
        action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
        	Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			String[] techList = tag.getTechList();
			// binarySearch needs a sorted array; on an unsorted one its result is undefined.
			Arrays.sort(techList);
			msg = "";
			nfcv = NfcV.get(tag);  
  
			if (Arrays.binarySearch(techList, "android.nfc.tech.NfcV")>=0) {
				nfcv = NfcV.get(tag); 
				// ut wraps this tag for every read and write the worker makes; the worker's
				// finally block closes it.
				ut = new ustag(nfcv);         			    
				worker = new nfcprocess();
				worker.start();
		          } else{
		        	 // A tag without NfcV ends here with warning11 and a return button, and no
		        	 // worker is started.
		        	 msg = msg + getString(R.string.warning11);
		        	 circleProgressBar.setVisibility(View.GONE);
		        	 TVrusult.setText(msg);
		        	 BTNgo.setVisibility(View.VISIBLE);
			        	BTNgo.setText(R.string.BTNreturnMM);
			        	BTNgo.setOnClickListener(returnMM);
		        }          
         } else {
       	 msg = action;  
      } 
	// In the NfcV branch msg is still empty here, so the result text stays blank until the
	// worker's first progress message; for any other action the action string itself is shown.
	TVrusult.setText(msg);
	}
	class nfcprocess extends Thread{
		private EHandler mHandler;
		@Override
		public void run() {
            // Bound to the main looper, the handler runs handleMessage on the UI thread, where
            // views may be changed; the worker itself never touches views.
            mHandler = new EHandler(Looper.getMainLooper());
            // message sent when done: 1 = AC3 read, 2 = error, 3 = aborted by an Error, 4 = finished
            int what = 3;
            try {
				msg = "離線資料讀取中...";
				Message m = mHandler.obtainMessage(3, 1, 1, msg);
				mHandler.sendMessage(m);
				// ODK comes from block 17: after hex conversion the first 4 chars are dropped and
				// the next 4 kept (chars 4 to 8), then passed to RearrangeData. Only "0001" or
				// "0002" cause the 14 blocks from block 0 to be read as offline data.
				ODK = utility.RearrangeData(utility.getHexString(ut.RSB(17)).substring(4).substring(0, 4));
				Log.i("ODK", ODK);
				if (ODK.equals("0001")||ODK.equals("0002")){
					OLD = utility.getHexString(ut.RMBbyRSB(0, 14));
					GotOLD = true;
				}
				UID = ut.getUID();
				Log.i("UID", UID);
				if (utility.isOnline(getApplicationContext())){
					msg = getString(R.string.prompt04);
					m = mHandler.obtainMessage(3, 1, 1, msg);
					mHandler.sendMessage(m);
					if (utility.isConnectedToServer(getString(R.string.CAurl), 1000)){
						T1 = utility.getT1(getString(R.string.CAurl), UID);
						// A T1 is accepted only with exactly 20 chars; any other reply is treated
						// as an error code, with "110" giving warning09 and anything else appended
						// to warning10.
						if(T1.length() == 20){
							msg = getString(R.string.prompt05);
							m = mHandler.obtainMessage(3, 1, 1, msg);
							mHandler.sendMessage(m);
							if ((UID.indexOf("e033050004")==0)||(UID.indexOf("e033050000")==0)){
								Log.i("v","1st");
								StartTime = System.currentTimeMillis();
								// In the first flow, command 01 sends T1 with 18, and command 02
								// follows only if 01 answered "00". AC3 then comes from the first
								// 20 hex chars of the two blocks read from block 18.
								String answer01 = ut.cmdWithRetryFunction("01", 18, utility.hexstr2byte(utility.RearrangeData(T1)));
								
								if(answer01.equals("00")){
									String answer02 = ut.cmd("02");
									if(answer02.equals("00")){
										AC3 = utility.getHexString(ut.RMBbyRSB(18, 2));
										ProcessTime = System.currentTimeMillis() - StartTime;
										Log.i("1st ProcessTime", Long.toString(ProcessTime));
										AC3 = utility.RearrangeData(AC3.substring(0, 20));
										// An AC3 holding "00000000" is refused, as the second
										// flow refuses one holding "0000".
										if((AC3.length() == 20) && (AC3.indexOf("00000000")<0)){
											String PSTT = ut.getPSTT();
											// PSTT is split by position: chars 0-2 give
											// private_state and chars 2-4 give Tag_Type, so
											// "0100…" gives "01" and "00".
											private_state = PSTT.substring(0,2);
											Tag_Type = PSTT.substring(2,4);
											Log.i("PSTT", PSTT);
											Log.i("Tag_Type",Tag_Type);
									   		Log.i("private_state", private_state);
									   		msg="\n"+getString(R.string.prompt08)+"\n\n"+AC3+"\n";
											Counter = ut.getCounter();
											GotAC3 = true;
											what = 1;
											} else {
												msg = getString(R.string.warning08); 
												what = 2;
											}														
									} else {	
										msg = utility.ResponseMSG(verify.this, "02", answer02); 
										what = 2;
									}
								} else{
									msg = utility.ResponseMSG(verify.this, "01", answer01)+":"+ answer01; 
									what = 2;
								}	
							} else if(UID.indexOf("e033060004")==0){
								Log.i("v","2nd");
								StartTime = System.currentTimeMillis();
								// The second flow writes T1 with "0002" appended (24 hex chars)
								// from block 23, then reads four blocks back from 23 to get the
								// reply.
								ut.WMBbyWSB(23, utility.hexstr2byte(utility.RearrangeData(T1+"0002")));
								String Blocks = utility.getHexString(ut.RMBbyRSB(23, 4));
								ProcessTime = System.currentTimeMillis() - StartTime;
								Log.i("2nd ProcessTime", Long.toString(ProcessTime));
								Log.i("Blocks", Blocks);
								// The reply is sliced by hex position: chars 2-4 are the response
								// code, 4-24 are AC3 (20 chars), 24-32 are the counter and 32-34
								// are the verify type.
								String ResCode = Blocks.substring(2,4);
								AC3 = utility.RearrangeData(Blocks.substring(4,4+16+4));
								Counter = utility.RearrangeData(Blocks.substring(4+16+4,4+16+4+8));
								Tag_Type = "00";
								Verity_Type = utility.RearrangeData(Blocks.substring(32,34));
								// Response code "08" gives private_state "0808", which the handler
								// shows as warning16; otherwise verify type "01" with code "00",
								// for example, gives "0100".
								if (ResCode.equals("08")){
									private_state = "08"+ResCode;
								}else{
									private_state = Verity_Type+ResCode;
								}
								
								if((AC3.length() == 20) && (AC3.indexOf("0000")<0)){
									msg  = "Tag UID:"+UID+"\n\n"+"Block Data:"+Blocks+"\n\n"+"ResCod: "+ResCode+"\n"+"Counter: "+Counter+"\n"+"T1: "+T1+"\n"+"Tag_Type: "+Tag_Type+"\n"+"AC3: "+AC3+"\n\n";
									Log.i("2st RFIC", msg);
							   		msg = "\n"+getString(R.string.prompt08)+"\n\n"+AC3+"\n";
									GotAC3 = true;
									what = 1;
								} else {
									Log.i("AC3check", AC3);
									msg = getString(R.string.warning08); 
									what = 2;
								}
							} else {
								msg = getString(R.string.warning11); 
								// Result 4 ends the read with only a return button; it is used for
								// an unknown UID prefix, an unreachable server and no network.
								what = 4;
							}
						} else {
							if (T1.equals("110")){
								msg = getString(R.string.warning09); 
								what = 2;
								} else {
								msg = getString(R.string.warning10)+T1; 
								what = 2;
								}
						}
					} else {
						msg = getString(R.string.prompt35); 
						what = 4;
					    }
				} else {
					msg = getString(R.string.prompt21); 
					what = 4;
					}
			} catch (Exception e) {
				 e.printStackTrace();
	             msg = getString(R.string.warning07); 
	             Log.i("Exception", e.toString());
	             what = 2;
				} finally {
				// The finally block closes the tag, vibrates for 100 ms and plays a sound, then
				// posts the final result code with msg.
				ut.colse();
				Vibrator vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
	    		vibrator.vibrate(100);
				SoundManager.playSound(1, 1);
				Message m = mHandler.obtainMessage(what, 1, 1, msg);
				mHandler.sendMessage(m);
			}
		}		     
}
	class  EHandler extends Handler{
		public EHandler (Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            	 Log.i("hM1", (String) msg.obj);
            	 Log.i("hM2", Integer.toString(msg.what));
            	 // While GotOLD holds, every message, progress ones included, rebuilds the offline
            	 // list from ODK and OLD and clears the result text before the switch sets it
            	 // again; failures in building the list are only printed.
            	 if(GotOLD){
            		try {
            			if (OLD!=null){
            			OffLineDataLL.setVisibility(View.VISIBLE); 
						value = OffLineData.getAL(ODK,OLD);
						String[] from = {"Title","Content"};
				        int[] to = {R.id.textView1,R.id.textView2};
					    SimpleAdapter adapter = new SimpleAdapter(verify.this,value,R.layout.offlinedata,from,to);  
					    OLL.setAdapter(adapter);  
            			}
					} catch (Exception e) {
						e.printStackTrace();
						}
						TVrusult.setText("");
				}
            	switch(msg.what){
                case 4://Finish         
                	circleProgressBar.setVisibility(View.GONE);
                	TVrusult.setText( (String) msg.obj);
                	BTNgo.setVisibility(View.VISIBLE);
                	BTNgo.setText(R.string.BTNreturnMM);
                	BTNgo.setOnClickListener(returnMM);
                	break;
                case 3://process
                	TVrusult.setText( (String) msg.obj);                	
                	break;
                case 2://error
                	// Clearing GotAC3 lets onNewIntent accept the next tag.
                	GotAC3 = false;
                	BTNgo.setVisibility(View.GONE);
                	circleProgressBar.setVisibility(View.GONE);
                	TVrusult.setText( (String) msg.obj);    
                	break;
                case 1://AC3 read
                	circleProgressBar.setVisibility(View.GONE);
                	IV.setVisibility(View.GONE);
                	if (GotAC3){

                    	if(private_state.equals("0808")){
                    		TVrusult.setText(getString(R.string.warning16));
                    		IV.setVisibility(View.VISIBLE);
                			IV.setImageResource(R.drawable.yellow);
                			BTNgo.setVisibility(View.VISIBLE);
                			BTNgo.setText(R.string.BTNreturnMM);
                			BTNgo.setOnClickListener(returnMM);
                    	} else {
                    	TVrusult.setText( (String) msg.obj);  
                    	BTNgo.setVisibility(View.VISIBLE);
                    	BTNgo.setText(R.string.BTNreturnMM);
                    	BTNgo.setOnClickListener(returnMM);
                	    // These replace the text and listener set just above, so in this branch
                	    // the button reads prompt06 and opens the verification page.
                	    BTNgo.setText(R.string.prompt06);
                	    BTNgo.setOnClickListener(goverify);
                    	}
                	} else {
                		BTNgo.setVisibility(View.VISIBLE);
                    	BTNgo.setText(R.string.BTNreturnMM);
                    	BTNgo.setOnClickListener(returnMM);
                		}
                	// Clearing GotAC3 here lets a new tag be read, while UID, AC3, Counter,
                	// Tag_Type and private_state stay set for goverify.
                	GotAC3 = false;
                	}
            }
        };
	private View.OnClickListener goverify = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		Configuration c = getResources().getConfiguration();  
		// Language "zh" with country "TW", for example, gives "zhTW" for the lan parameter.
		String lang = c.locale.getLanguage()+c.locale.getCountry();
		// The URL carries the values of the last successful read (UID, counter, AC3, tag type and
		// private state), while f and so are fixed.
		String url = getString(R.string.CAurl)+"u/u.jsp?uid="+UID+"&c="+Counter+"&ac3="+AC3+"&lan="+lang+"&k="+Tag_Type+"&de="+private_state+"&f=00&so=m";
		Log.i("url", url);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
		TVrusult.setText(R.string.prompt01);
		BTNgo.setVisibility(View.INVISIBLE);
		// Finishing after handing the URL to a viewer means going back from that viewer does not
		// return to this screen.
		finish();}};
	private View.OnClickListener returnMM = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(verify.this, mainmenu.class);
		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing mainmenu by removing the activities above
		// it, this one included, instead of stacking a new menu.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent); // 切換到指定的Activity
		finish();}};		
	}
