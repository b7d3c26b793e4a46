/*
 * Reads an NfcV tag on a worker thread, fetches a T1 value from the server for the tag's UID,
 * writes T1 to the tag and reads back AC3, counter and the PSTT state bytes. It then opens a
 * WebView on a server page whose query carries those values. The page's "result" element comes
 * back through a JavaScript bridge, and the "cmd" extra set in onStart decides which screen opens
 * next. The worker thread, the main-looper handler and the bridge share static fields, and cmd
 * must be set before onNewIntent runs. For cmd KEYSMStep2 the page opens straight from onStart and
 * no tag is read.
 */
package com.zenviria.verify;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;

/**
 * 透過NFC tag與雲端取得T1、AC3後,再由雲端網頁執行指令
 */
public class cloudauthentication extends nfctheme {
	private ImageView IV;
	/**
	 * These static fields belong to the class, not to one screen instance, so values from an
	 * earlier read stay in them for later instances in the same process.
	 */
	private static String UID;
	private static String T1;
	private static String AC3;
	private static String Counter;
	private static String msg;
	private ProgressBar circleProgressBar;
	private TextView TVrusult;
	private static final int FSPWD = 1;
	private ustag ut;
	private static String cmd;
	private static String oldpw;
	private static String newpw;
	private static String checkpw;
	private static String func;  //指令
	private static String SetupPWD; //設定密碼
	private static String IMEIs;
	private static String accessToken; //accessToken
	private static String action;
	/**
	 * Counts tag discoveries for this instance and goes into the first message line; every later
	 * branch replaces msg or appends to it.
	 */
	private int mCount = 0;
	/**
	 * The current read thread; onNewIntent checks it so that only one read runs at a time.
	 */
	private nfcprocess worker;
	private Button BTNgo;
	/**
	 * Set from the first four characters of PSTT on a successful read and sent as "k";
	 * private_state is sent as "de".
	 */
	private String Tag_Type;
	private String private_state;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	        
	    setContentView(R.layout.cloudauthentication);
	    
	    circleProgressBar = (ProgressBar)findViewById(R.id.circleProgressBar);
	    // Kept hidden until a tag tap starts a read in onNewIntent.
	    circleProgressBar.setIndeterminate(false);
	    circleProgressBar.setVisibility(View.GONE);
		circleProgressBar.setProgress(0);
	    IV=(ImageView) findViewById(R.id.iVintro);
	    
	    TVrusult=(TextView)findViewById(R.id.TVresult);
	    BTNgo=(Button)findViewById(R.id.BTNgo);
	    BTNgo.setVisibility(View.INVISIBLE);
	}
	
	public void onStart() {
	    super.onStart();
	    IV.setVisibility(View.VISIBLE);
	    
	    Bundle myBundle =this.getIntent().getExtras();
		// cmd must be present, because this method, onNewIntent, the handler and the bridge all
		// call equals on it.
		cmd=myBundle.getString("cmd"); //網頁類別 : FSPWD , CSPWD : 更換密碼, KEYSMStep1 , KEYSMStep2
		IMEIs=myBundle.getString("IMEIs");
		UID=myBundle.getString("UID");
		SetupPWD=myBundle.getString("SetupPWD");
		//KEYSMStep2 直接開啟網頁,不需nfc讀取
		if (cmd.equals("KEYSMStep2")){
			// On this path no tag is read, so Counter and AC3 hold whatever an earlier read in the
			// process left in the static fields; Tag_Type and private_state are instance fields
			// that no code in this instance has set.
			setContentView(R.layout.cloudbrowser);
	    	WebView browser = (WebView) findViewById(R.id.WV_browser);
	    	browser.getSettings().setJavaScriptEnabled(true);
	    	browser.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
	    	browser.requestFocus();
	    	browser.setWebViewClient(new WebViewClient()
	    	{
	    	  // Runs after each page load and calls showHTML with the innerHTML of the element
	    	  // whose id is "result".
	    	  public void onPageFinished(WebView view, String url)
	    	  {
	    		//取網頁中 item id "result" 的內容,交由 window.HTMLOUT.showHTML
	    		browser.loadUrl("javascript:window.HTMLOUT.showHTML(document.getElementById('result').innerHTML);");
	    	  }
	    	});
			
	    	//組出遠端網頁網址
			String urlText = getString(R.string.CAurl) + "lock/use_list.jsp?uid="+ UID +"&c=" + Counter + "&ac3=" + AC3 + "&tk=" + utility.TK +"&lan=" + utility.Language + "&k=" + Tag_Type + "&de="+ private_state +"&f=03&imei=" + IMEIs + "&so=m";
			browser.loadUrl(urlText);
	    }
		
          TVrusult.setText(R.string.prompt10);
	    // When offline, the dialog's two buttons both finish this screen; the positive button
	    // first opens the wireless settings.
	    if (!utility.isOnline(getApplicationContext())){
	    	 AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		 alert.setTitle(R.string.AlertDialogTitle01);
    		 alert.setMessage(R.string.AlertDialogMessage01);
    		 DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int whichButton) {	
					Log.i("dialog",Integer.toString(whichButton));			
					if (whichButton == DialogInterface.BUTTON_POSITIVE) {
						Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(i);
						finish();
					}else if (whichButton == DialogInterface.BUTTON_NEUTRAL){
						finish();
					}				            
				}
	    	  };			     	  
	    	  alert.setPositiveButton(R.string.BTNsetnetwork,listener);
	    	  alert.setNeutralButton(R.string.BTNcancel,listener);
	    	  alert.show(); 
	    }
	 
	   }
    // NFC Tag Discovery
    public void onNewIntent(Intent intent) {
    	// a tap while the last one is still read is ignored
    	if (!cmd.equals("KEYSMStep2") && !(worker != null && worker.isAlive())){
    		circleProgressBar.setVisibility(View.VISIBLE);
    		IV.setVisibility(View.GONE); 
    		worker = new nfcprocess(intent);
    		worker.start();
    	}
    }
    
    //NFC tag 內部處理
    class nfcprocess extends Thread {
    	private EHandler mHandler; 
    	Intent intent;
    	public nfcprocess(Intent MyIntent){
    		intent=MyIntent;    		
    	}
    	public void run() {
 		    // The handler is bound to the main looper, so handleMessage updates the views on the
 		    // UI thread even though it is sent from here.
 		    mHandler = new EHandler(Looper.getMainLooper());
 		   // Flag 1 means success and opens the page, 2 means error and 3 is a progress prompt;
 		   // the flag stays 0 only when the action is not ACTION_TAG_DISCOVERED, and the handler
 		   // has no case for 0.
 		   int flag = 0;
    		try {  
    		   	action = intent.getAction();
    		   	if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
    		   		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);                   
    		   		String[] techList = tag.getTechList();
    		   		// The tech list is sorted because binarySearch requires sorted input.
    		   		Arrays.sort(techList);
    		   		msg = "";
    		   		msg += "Discovered tag" + " " + (++mCount) + " \n";
    		   		nfcv = NfcV.get(tag);
    		   		if (Arrays.binarySearch(techList, "android.nfc.tech.NfcV") >= 0){    		   			
    		   			nfcv = NfcV.get(tag); 
    		   			ut=new ustag(nfcv);
    		   			if (ut.getTagType().equals("01")) {
    		   				UID=ut.getUID();   
    		   				Log.i("UID", UID);
    		   				flag=3;
        		   			msg=getString(R.string.prompt04);
        		   			Message smsg = mHandler.obtainMessage(3, 1, 1,msg);
        		   			 mHandler.sendMessage(smsg);
        			   		// This network call runs on the worker thread. A valid T1 has exactly
        			   		// 20 characters; a reply of "110" selects warning11 and any other bad
        			   		// reply selects warning10.
        			   		T1=utility.getT1(getString(R.string.CAurl),UID);    
        			   		
        			   		//T1 is failed
        			   		if (T1.length() !=20){
        			   			if (T1.equals("110")){
        			   				msg=getString(R.string.warning11);
        			   			}else{        			   					
        			   				msg=getString(R.string.warning10); 
        			   			}
        			   			flag=2;
        			   		}else{
        			   			msg=getString(R.string.prompt05);
        			   			smsg = mHandler.obtainMessage(3, 1, 1,msg);
           		   			    mHandler.sendMessage(smsg);
           		   			    //寫入T1
                				String result = ut.cmdWithRetryFunction("01", 0x12,
                						utility.hexstr2byte(utility
                								.RearrangeData(T1)));
                				if (!result.equals("00")) {
                					msg = (utility.ResponseMSG(cloudauthentication.this,
                							"01", result));
                					flag=2;
                				} else {
                					//讀Tag的AC3
                				    result = ut.cmd("02");
                					if (!result.equals("00")) {
                						msg = (utility.ResponseMSG(cloudauthentication.this,
                								"02", result));
                						flag=2;
                					} else { //解析AC3
                						// Reads two blocks from 0x12 as hex and keeps the first 20
                						// characters. A shorter string makes substring throw, and
                						// the catch below turns that into warning07.
                						AC3 = utility.getHexString(ut
                								.RMBbyRSB(0x12, 2)); 
                						AC3=utility.RearrangeData(AC3.substring(0, 20));   
                						
                						if (AC3.length()!=20){
                							msg=getString(R.string.warning08);
                							flag=2;
                						}else{	
                							// The first two PSTT characters are the private state
                							// and the next two are the tag type.
                							String PSTT=ut.getPSTT();
                							private_state = PSTT.substring(0, 2);
                							Tag_Type = PSTT.substring(2, 4);
                							Log.i("PSTT",PSTT);
                							Log.i("Tag_Type",Tag_Type);
                							Log.i("private_state",private_state);
                							msg = getString(R.string.prompt08) + "\n\n" + AC3 + "\n\n" ;   								
                							Counter=ut.getCounter();                								
                							flag=1;   
                							ut.colse();
                						}
                					}
                				}	
        			   		}
    				   	}else{						//else of getTagType()="01"
    				   		msg=getString(R.string.warning12);
    				   		flag=2;
    				   	}
    		   		}else{  						//else of NfcV
    		   			msg+=getString(R.string.warning11);
    		   			flag=2;
    		   		}	 
    		   		//讀取完成時震動並播放音效
    		   		if (flag!=2){
    		   			((Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
    		   			SoundManager.playSound(1, 1);
    		   		}
    		}
    	}catch(Exception e) {  //for rest of try...
    		// Any exception, such as a null tag or a short response string, ends as warning07 with
    		// flag 2.
    		e.printStackTrace();    		
    		msg=getString(R.string.warning07);
    		Log.i("Exception",e.toString());
    		flag=2;
    	}finally {
    		// The finally block always runs, so exactly one final message carries the flag to the
    		// handler. Progress messages use "what" 3, so removeMessages(0) leaves them queued
    		// ahead of the final one.
    		if (ut != null) ut.colse();
    		mHandler.removeMessages(0);
    		mHandler.sendMessage(mHandler.obtainMessage(flag, 1, 1, msg));
              
		}  
    		   		
    }
    	
    }
    class EHandler  extends Handler{
		 public EHandler( Looper looper ){
			  super(looper);
		 }
		 public void handleMessage(Message msg){					
			    Log.i("msg", (String)msg.obj);
				switch (msg.what){
				   // On success the layout is replaced by the browser. FSPWD and KEYSMStep1 send
				   // f=02 and CSPWD sends f=01; any other cmd loads u.jsp with no query.
				   case 1:	
					    TVrusult.setText((String)msg.obj);	
					    circleProgressBar.setVisibility(View.GONE); 
						
					    setContentView(R.layout.cloudbrowser);
		    			WebView browser = (WebView) findViewById(R.id.WV_browser);
		    			browser.getSettings().setJavaScriptEnabled(true);
		    			browser.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		    			browser.requestFocus();
		    			browser.setWebViewClient(new WebViewClient()
		    			{
		    			  public void onPageFinished(WebView view, String url)
		    			  {
		    				//取網頁中 item id "result" 的內容,交由 window.HTMLOUT.showHTML
		    				browser.loadUrl("javascript:window.HTMLOUT.showHTML(document.getElementById('result').innerHTML);");
		    			  }
		    			});
		    			//組出遠端網頁網址
		    			String urlText = getString(R.string.CAurl) + "u/u.jsp";	
		    			if (cmd.equals("FSPWD")){
		    				urlText = getString(R.string.CAurl) + "u/u.jsp?uid="+ UID +"&c=" + Counter
		    						+ "&ac3=" + AC3 + "&lan=" + utility.Language + "&k=" + Tag_Type + "&de="+ private_state + "&f=02&so=m";
		    				
		    			}else if (cmd.equals("CSPWD")){
		    				urlText = getString(R.string.CAurl) + "u/u.jsp?uid="+ UID +"&c=" + Counter
		    						+ "&ac3=" + AC3 + "&lan=" + utility.Language + "&k=" + Tag_Type + "&de="+ private_state + "&f=01&so=m"; //f=01
		    			}else if (cmd.equals("KEYSMStep1")){
		    				urlText = getString(R.string.CAurl) + "u/u.jsp?uid="+ UID +"&c=" + Counter
		    						+ "&ac3=" + AC3 + "&lan=" + utility.Language + "&k=" + Tag_Type + "&de="+ private_state + "&f=02&so=m";
		    			}
		    			browser.loadUrl(urlText);
		    			Log.i("url", urlText);
				       break;
				   case 2://error				
					   TVrusult.setText((String)msg.obj);					
					   circleProgressBar.setVisibility(View.GONE);
					 
				       break;
				   case 3://prompt
					   TVrusult.setText((String)msg.obj);						   						  			 
					break;
				   case 4:
					   TVrusult.setText(R.string.prompt02); 
			               circleProgressBar.setVisibility(View.GONE);
						   break;
				   
				}
			 }
		}
    /**
     * Bridge exposed to the page as HTMLOUT; showHTML is called from the injected script after
     * each page load.
     */
    class MyJavaScriptInterface
	{
	  @SuppressWarnings("unused")
	@JavascriptInterface
	public void showHTML(String html)
	  {
		  //讀取網頁傳回的值
		  Uri uri = Uri.parse("http://www.vendor.example?"+html.replaceAll(";", "&"));
		  String tk = uri.getQueryParameter("tk");
		  String state = uri.getQueryParameter("state");
		  newpw=uri.getQueryParameter("newpw");
		  oldpw=uri.getQueryParameter("oldpw");		  
		  func=uri.getQueryParameter("func");			  
		  accessToken=uri.getQueryParameter("at");
		  IMEIs=uri.getQueryParameter("imei");
		  checkpw=uri.getQueryParameter("checkpw");
		  // The page's tk replaces the shared utility.TK, which the KEYSMStep2 URL sends as "tk";
		  // a missing tk sets it to null.
		  utility.TK = tk;
		  Log.i("cmd", cmd);
		  Log.i("ReceivedData", "state=" + state + ",func=" + func + ",IMEIs=" + IMEIs);
		  // The page must return "state", because equals is called on it; a state other than
		  // close, mainmenu or config does nothing.
		  if (state.equals("close")){
			  // FSPWD returns only oldpw to the calling screen, as the result extra "oldpw".
			  if (cmd.equals("FSPWD")){
				  Intent myIntent=new Intent();
				  Bundle myBundle=new Bundle();
				  myBundle.putString("oldpw",oldpw);
				  myIntent.putExtras(myBundle);
					cloudauthentication.this.setResult(RESULT_OK, myIntent);
			  		cloudauthentication.this.finish();
			  }else if (cmd.equals("CSPWD")){	
				  // CSPWD goes on only when the confirmation matches the new password; otherwise
				  // the dialog sends the user back to ChangeSetupPWDmenu with cmd CSPWD.
				  if(checkpw.equals(newpw)){
				  Intent i = new Intent(cloudauthentication.this, ChangeSetupPWDprocress.class);
		    	  Bundle myBundle =new Bundle();  
		    	  myBundle.putString("SetupPWD",oldpw);
		    	  myBundle.putString("NewSetupPWD",newpw);
		    	  myBundle.putString("ConfirmSetupPWD",checkpw);
		    	  myBundle.putString("at",accessToken);
		    	  i.putExtras(myBundle);
		          startActivity(i);
		          finish();
		          }else{
						 AlertDialog.Builder alert = new AlertDialog.Builder(cloudauthentication.this);
                         alert.setTitle(R.string.AlertDialogTitle01);
		    	  		 alert.setMessage(R.string.AlertDialogMessage0211);
  		    	  		 alert.setPositiveButton(R.string.BTNok,new DialogInterface.OnClickListener(){
					    	      	 public void onClick(DialogInterface dialog, int whichButton){	
						    	      		 Log.i("dialog",Integer.toString(whichButton));
						            	     if (whichButton == DialogInterface.BUTTON_POSITIVE) {
						            	      Bundle myBundle=new Bundle();
						            	      myBundle.putString("cmd","CSPWD");		
						            	      Intent i = new Intent(cloudauthentication.this,
						            	    		  ChangeSetupPWDmenu.class); 
						            	      i.putExtras(myBundle);
						                      startActivity(i);
						                      finish();
						                     }				            
				            
					         }
					});
  		    		alert.show();
		          }
			  }else if (cmd.equals("KEYSMStep1")){
				    // KEYSMStep1 passes the page's oldpw on as SetupPWD, together with cmd
				    // "cloud".
				    Bundle myBundle=new Bundle();
				    myBundle.putString("SetupPWD",oldpw);
				    myBundle.putString("cmd","cloud");
				    Intent i = new Intent(cloudauthentication.this,
				    		delkeyGetPhones.class); 
				    i.putExtras(myBundle);
				    startActivity(i);
				    finish();
			  }else if (cmd.equals("KEYSMStep2")){		
				  if (func.equals("del")){
					  // Each listed number is lowered by one and zero-padded to two digits, with a
					  // trailing comma; for example "1,12" becomes "00,11,". A non-numeric entry
					  // throws NumberFormatException.
					  String[] keysMoblie = IMEIs.split(",");
					  String keys="";
					  for (int i = 0; i < keysMoblie.length; i++) {
						  keys=keys +  String.format("%02d", Integer.parseInt(keysMoblie[i])-1) + ",";
					  }
					  Bundle myBundle=new Bundle();
					  // Unlike the other branches, SetupPWD here comes from the launching intent's
					  // extras, not from the page.
					  myBundle.putString("SetupPWD",SetupPWD);
					  myBundle.putString("keys",keys);
					  Intent i = new Intent(cloudauthentication.this,delkeyprocess.class); 
					  i.putExtras(myBundle);
					  startActivity(i);
					  finish(); 
				  }else{
					  Intent i = new Intent(cloudauthentication.this,config.class); 					  
					  startActivity(i);
					  finish(); 
				  }
			  }
		  }else if (state.equals("mainmenu")){
			  Intent i = new Intent(cloudauthentication.this,mainmenu.class); 
			   startActivity(i);
			   finish();
		  }else if (state.equals("config")){
			   Intent i = new Intent(cloudauthentication.this,config.class); 
			   startActivity(i);
			   finish();
		  }
	  }
	}
}
