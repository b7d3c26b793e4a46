/*
 * Hosts a WebView session with the server named by the CAurl resource and, when a served page asks
 * for it, reads an NFC-V tag and reports the result back to that server. onCreate picks the first
 * page from the cmd extra, and after every page load the WebView client passes the inner HTML of
 * the element with id result to MyJavaScriptInterface.showHTML. The state value in that result
 * decides the next step. The verification state switches cmd to LockReg and shows the tag screen,
 * so the next tag delivered to onNewIntent starts an nfcprocess thread. That thread fills the
 * static UID, Counter, AC3, Tag_Type and private_state fields and posts messages to EHandler on
 * the main looper, which reloads the browser with those values so the cycle continues.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class PkcBrowser extends nfctheme
{
	DatabaseHelper dbHelper; 
	/**
	 * Chooses the page and flow: set from the intent in onCreate and changed to LockReg by
	 * showHTML; onNewIntent and EHandler both branch on it.
	 */
	private String cmd = "";
	private String ID = "";
	private String PWD = "";
	private String Record_state = "";
	private String Recode_no = "";
	private String PhoneNo = "";
	private String Tri_G = "";
	private String LockID = "";
	private WebView browser;
	private ProgressBar circleProgressBar;
	private ImageView IV;
	private TextView TVrusult;
	private Button BTNgo;
	private int mCount = 0;
	private nfcprocess worker;
	// NFC variable----------------------------------------------------------------------------			
	private static String action;
	/**
	 * Static, so these tag values are shared by all instances of the activity; nfcprocess writes
	 * them on its worker thread and EHandler reads them on the main thread when it builds the
	 * verification URL.
	 */
	private static String UID;
	private static String SetupPWD;	
	private static String checkpw;
	private static String func;
	private static String Counter;
	private static String T1;	
	private static String at;	
	private static String AC3;
	private static String IMEIs;
	private static String oldpw;
	private static String newpw;
	private static String msg;
	//-----------------------------------	
	private ustag ut;
	private String Tag_Type;	
	private String private_state;	
	// ----------------------------------------------------------------------------------------
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);			
		setContentView(R.layout.cloudbrowser);				
		// The cmd extra must be present, since it is compared with equals right away; extras not
		// used by the chosen flow may stay null.
		Bundle extras = getIntent().getExtras();
		cmd = extras.getString("cmd");	
		ID = extras.getString("ID");
		PWD = extras.getString("PWD");
		LockID = extras.getString("LockID");
		Recode_no = extras.getString("Recode_no");
		Tri_G = extras.getString("Tri_G");
		
		browser = (WebView) findViewById(R.id.WV_browser);		
		// LOAD_NO_CACHE makes every page, including the result pages, come from the server rather
		// than the cache.
		browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		browser.getSettings().setJavaScriptEnabled(true);		
		// Exposes MyJavaScriptInterface to page script as window.HTMLOUT; only its
		// @JavascriptInterface method showHTML is callable from the page.
		browser.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		browser.requestFocus();		 				
	    browser.setWebViewClient(new WebViewClient() 
	    {       	  
	          @Override
			public void onPageFinished(WebView view, String url) 
	          {
	        	    // Runs after each load; on a page without an element whose id is result, the
	        	    // script throws on null and showHTML is not called.
	        	    browser.loadUrl("javascript:window.HTMLOUT.showHTML(document.getElementById('result').innerHTML);");
	          }
	    });	    
	    
	    
	    String url = "";
	    // ID and PWD are percent-encoded, while the key update URL appends LockID and then
	    // Recode_no followed by Tri_G as one key, the same 2 plus 16 character layout that
	    // showHTML's share branch splits; an unknown cmd leaves url empty.
	    if (cmd.equals("pkc_login")) url = getString(R.string.CAurl) + "pc/phonekeyclub.jsp?m=" + Uri.encode(ID) + "&p=" + Uri.encode(PWD) + "&lan=" + utility.Language;    	
	    else if (cmd.equals("pkc_keyupdate")) url = getString(R.string.CAurl) + "pc/key_upload.jsp?uid=" + LockID + "&key=" + Recode_no + Tri_G;
	    else if (cmd.equals("pkc_FPWD")) url = getString(R.string.CAurl) + "pc/forget_pw.jsp?lan=" + utility.Language;
	    else if (cmd.equals("pkc_Regi")) url = getString(R.string.CAurl) + "pc/register.jsp?lan=" + utility.Language;
	    // the login url carries the password, so it is not logged
	    if (!cmd.equals("pkc_login")) Log.i("url",url);
	    browser.loadUrl(url); 
    }
     
    @Override
    public void onStart()
    {
        super.onStart();  
        // Created lazily so a restart after onStop reuses the helper; showHTML's share branch
        // writes through it.
        if (dbHelper == null) dbHelper = new DatabaseHelper(this);  
    }  
	@Override 
    public void onNewIntent(Intent intent)
    {
    	// a tap while the last one is still read is ignored
    	if (cmd.equals("LockReg") && !(worker != null && worker.isAlive()))
    	{
    		// These views exist only after showHTML's verification branch has swapped in the
    		// authentication layout, which is also where cmd becomes LockReg.
    		circleProgressBar.setVisibility(View.VISIBLE);	
        	IV.setVisibility(View.GONE);  	
        	worker = new nfcprocess(intent);
        	worker.start();
    	}    	    	    	
    }
    @Override 
    public void onDestroy()
    {
    	super.onDestroy();
    	dbHelper.close();
    }  
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {	    
	    // 是 Key Down 事件又是 BACK 按键, 并且可以后退时, 执行后退动作
	    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
	        if (browser.canGoBack()) {
	        	browser.goBack();
	        } else {
	        	finish();
	        }
	        
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	class MyJavaScriptInterface
    {		
		@JavascriptInterface
		public void showHTML(String html)
        	{  
	    	String state, key, uid, date;
	    	// the page result is a ';'-separated list of key=value pairs, parsed as a query string
	    	html = "http://www.app.example?" + html.replaceAll(";", "&");	    	
	    	Uri uri = Uri.parse(html);
	    	// A missing key gives null; state is used right away, so every result element must
	    	// contain a state pair, for example state=share;uid=...;key=...;date=... .
	    	String tk = uri.getQueryParameter("tk");
        	state = uri.getQueryParameter("state");
        	key = uri.getQueryParameter("key");
        	uid = uri.getQueryParameter("uid");
        	date = uri.getQueryParameter("date");
        	Log.i("state",state);	 
        	if (state.equals("close"))
        		Log.i("key",key);
        	else if (state.equals("verification"))
        	{        		
        		cmd = "LockReg";
	    		// Methods called through addJavascriptInterface run on a WebView background
	    		// thread, so the view swap is posted to the UI thread.
	    		runOnUiThread(new Runnable() {

	    			@Override
	    			public void run() 
	    			{	    				
	    				// After this the WebView is off screen; the progress bar, image and result
	    				// text that onNewIntent and EHandler use come from this layout.
	    				setContentView(R.layout.cloudauthentication);
	    				circleProgressBar = (ProgressBar) findViewById(R.id.circleProgressBar);
	    				circleProgressBar.setIndeterminate(false);
	    				circleProgressBar.setVisibility(View.GONE);
	    				circleProgressBar.setProgress(0);
	    				IV = (ImageView) findViewById(R.id.iVintro);
	    				TVrusult = (TextView) findViewById(R.id.TVresult);
	    				TVrusult.setText(R.string.prompt22);
	    				BTNgo = (Button) findViewById(R.id.BTNgo);
	    				BTNgo.setVisibility(View.INVISIBLE);
	    			}
	    		});
        	}        	
        	else if (state.equals("key"))
        	{		
        		Bundle bundle = new Bundle();
				bundle.putString("cmd", "pkc_keyupdate");				
				// The key update flow continues in setuppwdinput with cmd pkc_keyupdate, and this
				// activity closes.
				Intent intent = new Intent(PkcBrowser.this, setuppwdinput.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();	
        		                		
        	}
        	else if (state.equals("share"))
        	{		
        		// insert key to DB
        		Log.i("LockID",uid);
        		Log.i("key",key);
        		// key must hold at least 18 characters: the first two become Recode_no and the
        		// next sixteen Tri_G, so abcdefghijklmnopqr gives ab and cdefghijklmnopqr.
        		Recode_no = key.substring(0, 2);   
        		Tri_G = key.substring(2, 18);
        		Record_state = date;
        		PhoneNo = "EEEEEEEEEEEE";	
        		Log.i("Recode_no",Recode_no);   
        		Log.i("Tri_G",Tri_G);       		
        		// 開始插入資料  
        		Calendar c = Calendar.getInstance(); 
        		// Twelve digits, year down to minute, recorded as the local time of the insert.
        		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");        		
        		// The server's date is stored both as Record_state and as the last argument, next
        		// to the local insert time.
        		dbHelper.AddKey("From Phonekey Club", uid, "03", "", PhoneNo, Tri_G, Recode_no, Record_state, formatter.format(c.getTime()), date);  
        		AlertDialog.Builder dlgsaveok = new AlertDialog.Builder(PkcBrowser.this);
    			dlgsaveok.setTitle(getString(R.string.AlertDialogTitle02));
    			dlgsaveok.setMessage(getString(R.string.AlertDialogMessage9901));
    			dlgsaveok.setPositiveButton(R.string.BTNok, new DialogInterface.OnClickListener()
    	        {
    	            public void onClick(DialogInterface dialog, int whichButton)
    	            {         
    	            	finish();        	            
    	            }
    	        });
    			dlgsaveok.show();
        	}
        	else if (state.indexOf("loginerror") >= 0)
        	{        		
        		// Any state containing loginerror shows this dialog; codes other than loginerror01
        		// and loginerror02 show an empty message.
        		String msg = "";
        		if (state.equals("loginerror01")) msg = getString(R.string.AlertDialogMessage9902);
        		else if (state.equals("loginerror02")) msg = getString(R.string.AlertDialogMessage9903);        		
        		AlertDialog.Builder dlgsaveok = new AlertDialog.Builder(PkcBrowser.this);
    			dlgsaveok.setTitle(getString(R.string.AlertDialogTitle02));
    			dlgsaveok.setMessage(msg);
    			dlgsaveok.setPositiveButton(R.string.BTNok, new DialogInterface.OnClickListener()
    	        {
    	            public void onClick(DialogInterface dialog, int whichButton)
    	            {    	            	
    	            	// Returns to the login form, whose onStart refills any saved ID and
    	            	// password.
    	            	Intent intent = new Intent(PkcBrowser.this, Pkclogin.class);
	    				startActivity(intent);
	    				finish();        	            
    	            }
    	        });
    			dlgsaveok.show();
        	}
	    }	    
    }
	/**
	 * Built on the main looper, so handleMessage runs on the UI thread and may touch views;
	 * msg.what is the code chosen by nfcprocess and msg.obj the text to show.
	 */
	class EHandler extends Handler 
    {
		public EHandler(Looper looper) 
        {
            super(looper);
        }            
        @Override
        public void handleMessage(Message msg) 
        {        	
    	   // process incoming messages here
        	Log.i("msg",(String)msg.obj);
    	   switch (msg.what) 
    	   {
    	   case 1:
 				TVrusult.setText((String)msg.obj);
 				circleProgressBar.setVisibility(View.GONE);
 				// The browser layout comes back with the same result hook as onCreate, so the
 				// verification page's answer again goes through showHTML.
 				setContentView(R.layout.cloudbrowser);				 				
				WebView browser = (WebView) findViewById(R.id.WV_browser);
				browser.getSettings().setJavaScriptEnabled(true);		
				browser.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
				browser.requestFocus();		 				
			    final WebView wv = browser;
			    wv.setWebViewClient(new WebViewClient() 
			    {       	  
			          @Override
					public void onPageFinished(WebView view, String url) 
			          {
			        	    wv.loadUrl("javascript:window.HTMLOUT.showHTML(document.getElementById('result').innerHTML);");
			          }
			    });	
	    		String urlbrowser = getString(R.string.CAurl) + "u/u.jsp";      		
	    		// Sends the UID, counter, AC3, tag type and private state read by nfcprocess; f
	    		// marks the flow (re for LockReg, 01 for CSPWD, 02 for KEYSMStep1), and any other
	    		// cmd loads u/u.jsp without parameters.
	    		if (cmd.equals("LockReg")) urlbrowser = getString(R.string.CAurl) + "u/u.jsp?uid=" + UID + "&c=" + Counter + "&ac3=" + AC3 + "&lan=" + utility.Language + "&k=" + Tag_Type + "&de=" + private_state + "&f=re&so=m"; 	    	
	    		else if (cmd.equals("CSPWD")) urlbrowser = getString(R.string.CAurl) + "u/u.jsp?uid=" + UID + "&c=" + Counter + "&ac3=" + AC3 + "&lan=" + utility.Language + "&k=" + Tag_Type + "&de=" + private_state + "&f=01&so=m";
	    		else if (cmd.equals("KEYSMStep1")) urlbrowser = getString(R.string.CAurl) + "u/u.jsp?uid=" + UID + "&c=" + Counter + "&ac3=" + AC3 + "&lan=" + utility.Language + "&k=" + Tag_Type + "&de=" + private_state + "&f=02&so=m";		    		
	    		browser.loadUrl(urlbrowser); 
	    		Log.i("url",urlbrowser);
	    		break;  
    	   case 2:
  	    		// Failure: nfcprocess put the warning or error text in obj.
  	    		TVrusult.setText((String)msg.obj);	
  	    		circleProgressBar.setVisibility(View.GONE);	 				
	    		break;
    	   case 3:
    		   // Progress step only; the spinner keeps running.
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
	 * Reads one tag on a worker thread so tag transfers and server calls stay off the main thread;
	 * it reaches the UI only through messages to EHandler.
	 */
	class nfcprocess extends Thread 
    {
		private Intent intent;
		private EHandler mHandler;
		
		public nfcprocess(Intent intent)
		{
			this.intent = intent;
		}
    	@Override
    	public void run() 
    	{       		
    		// message code sent to EHandler: 0 nothing to show, 1 tag verified, 2 failed
    		int result = 0;
            // Created before the try so the finally block can always post the final message.
            mHandler = new EHandler(Looper.getMainLooper());
            try
    		{	    		     		
    			// Any other intent action skips the block, leaving result 0, for which EHandler
    			// has no case.
    			action = intent.getAction();   			
	    		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
	    		{ 
	    			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	    			String[] techList = tag.getTechList();
	    			// Arrays.binarySearch below needs the tech list sorted.
	    			java.util.Arrays.sort(techList);  	
	    			msg = "";
	    			msg += "Discovered tag " + (++mCount) + " \n";
				    nfcv = NfcV.get(tag); 
				    if (((Arrays.binarySearch(techList, NfcV.class.getName())>=0)))
				    {					    
				    	nfcv = NfcV.get(tag); 
				    	ut = new ustag(nfcv);
				    	ut.getTagType();
				    	UID = ut.getUID();
				    	Log.i("UID",UID);
				    	msg = getString(R.string.prompt04);
						// Code 3 only updates the status text while the tag is still being read.
						Message msgtemp00 = mHandler.obtainMessage(3, 1 , 1, msg);
						mHandler.sendMessage(msgtemp00);			    	
		        		//0 get T1 from server
		        		T1 = utility.getT1(getString(R.string.CAurl), UID);
				  		// Exactly 20 characters counts as a valid T1; anything else is treated as
				  		// an error code, with 110 mapped to warning11 and every other value to
				  		// warning10.
				  		if (T1.length() == 20)
				  		{
				  			msg = getString(R.string.prompt05);
				  			Message msgtemp01 = mHandler.obtainMessage(3, 1 , 1, msg);
				  			mHandler.sendMessage(msgtemp01);
				  			T1 = utility.RearrangeData(T1);
			        		// The rearranged hex T1 is written as bytes with command 01 and 0x12
			        		// through ustag's retry path; a reply of 00 means success.
			        		msg = ut.cmdWithRetryFunction("01", 0x12, utility.hexstr2byte(T1));
			        		if (msg.equals("00"))
			        		{
			        			//3 get AC3
			        			msg = ut.cmd("02"); 
			        			if (msg.equals("00")) //ok
			        			{ 	
			        				// read msb AC3
			        				AC3 = utility.getHexString(ut.RMBbyRSB(0x12,2));					        								
			        				// Keeps the first 20 hex characters, 10 bytes, of the read and
			        				// rearranges them; the read must return at least that much.
			        				AC3 = utility.RearrangeData(AC3.substring(0,20));
			        				if (AC3.length() == 20)
			        				{
			        					String PSTT = ut.getPSTT();
			        					// PSTT needs at least four characters: characters 0-1 give
			        					// private_state and 2-3 Tag_Type, so 0A1B yields 0A and
			        					// 1B.
			        					private_state = PSTT.substring(0, 2); // private_state
				        		    	Tag_Type = PSTT.substring(2, 4); // Tag_Type
				        		    	Log.i("PSTT", PSTT);
				        		    	Log.i("Tag_Type", Tag_Type);
				        		    	Log.i("private_state", private_state);
			        				
				        		    	// read counter
										msg = getString(R.string.prompt08) + "\n\n" + AC3 + "\n\n";
										Counter = ut.getCounter();
										// Closes the tag after the counter, the last tag access on
										// this path.
										ut.colse();	
										result = 1;
			        				}
			        				else
			        				{						        					
			        					msg = getString(R.string.warning08);
			        					result = 2;
			        				}				                            				                        								                                			        			
			        			}
			        			else
			        			{
			        				// ResponseMSG turns the tag's reply to the given command into
			        				// display text.
			        				msg = utility.ResponseMSG(PkcBrowser.this, "02", msg);
			        				result = 2;
				        		}
			        			
				        	}
				    		else // error
				    		{
				    			msg = utility.ResponseMSG(PkcBrowser.this, "01", msg);
				    			result = 2;
				    		}			        				
				  		}
				  		else
				  		{
				  			if (T1.equals("110")) msg = getString(R.string.warning11);					  			
					  		else msg = getString(R.string.warning10);
					  		result = 2;
				  		}
				    }
				    else
				    {
				    	// += keeps the Discovered tag header in front of the warning when the tag
				    	// lacks NfcV.
				    	msg += getString(R.string.warning11);
				    	result = 2;
				    }
				    // no feedback when the tag verification failed
				    if (result != 2)
				    {
				    	// Reached only with result 1, since every branch above sets 1 or 2.
				    	Vibrator vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
				    	vibrator.vibrate(100);
				    	SoundManager.playSound(1, 1); 
				    }
		    	} 
			}
		    catch (Exception e) 
			{  
				// Any exception, such as a failed tag transfer or server call, ends as result 2
				// with warning07.
				e.printStackTrace();  
				Log.i("Exception", e.toString());
				msg = getString(R.string.warning07);
				result = 2;
			} 
			finally
			{
				// Removes pending code 0 messages before posting the final one; code 3 status
				// messages already queued are handled first.
				mHandler.removeMessages(0);
				Message msgUI = mHandler.obtainMessage(result, 1, 1, msg);
				mHandler.sendMessage(msgUI);
			}
        }
	}
		
}
