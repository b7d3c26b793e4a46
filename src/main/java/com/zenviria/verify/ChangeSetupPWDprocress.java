/*
 * Writes a new setup password to an NFC tag and reports the result. onStart reads the old and new
 * passwords and an access token from the extras. Each tag intent reaching onNewIntent starts an
 * nfcprocess thread. The thread checks that the tag supports NfcV and that ustag reports type
 * "01", then sends command "45" with both passwords and turns the response into a message. With a
 * non-empty token it also calls the server's pw_sure.jsp. The outcome is posted to an EHandler on
 * the main looper, which switches the views between the intro, progress and result states.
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

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ChangeSetupPWDprocress extends nfctheme implements View.OnClickListener {
    private ProgressBar circleProgressBar;
    private ImageView IV;
    private TextView TVrusult;
    private View returnMMButton;
    private String SetupPWD = "";
    private String NewSetupPWD = "";
    private String accessToken="";
    private String ConfirmSetupPWD = "";
    private String msg= "";
    private String UID = "";
    private int mCount = 0;
    /**
     * Holds the latest nfcprocess, so onNewIntent can ignore taps while it is still alive.
     */
    private nfcprocess worker;
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changesetuppwdprocress);
        
        circleProgressBar = (ProgressBar) findViewById(R.id.circleProgressBar);
        circleProgressBar.setIndeterminate(false);       
        circleProgressBar.setVisibility(View.GONE);
        circleProgressBar.setProgress(0);
        IV = (ImageView) findViewById(R.id.iVintro);  
        TVrusult = (TextView) findViewById(R.id.TVresult);   
        
        
        returnMMButton = findViewById(R.id.BTNreturnMM);
        returnMMButton.setOnClickListener(this);
    }
    
    public void onStart() { 
        super.onStart(); 
        // The helper is created once per instance and closed in onDestroy. Its constructor opens a
        // writable database straight away.
        if (dbHelper == null) dbHelper = new DatabaseHelper(this);
                
        TVrusult.setText(R.string.prompt10);
        IV.setVisibility(View.VISIBLE);
        returnMMButton.setVisibility(View.GONE);
        	       
        // This expects extras to be present, as ChangeSetupPWD always supplies them. Without them,
        // getExtras returns null and the next line throws.
        Bundle bRecd = this.getIntent().getExtras();       
        SetupPWD = bRecd.getString("SetupPWD"); 
        NewSetupPWD = bRecd.getString("NewSetupPWD");
    	ConfirmSetupPWD = bRecd.getString("ConfirmSetupPWD");
    	accessToken=bRecd.getString("at"); 
    }
  
    public void onNewIntent(Intent intent) {
    	// The UI switches to the progress state before the thread starts, so the view changes
    	// happen on the UI thread. A tap while the last one is still read is ignored.
    	if (worker != null && worker.isAlive()) return;
    	circleProgressBar.setVisibility(View.VISIBLE);
    	IV.setVisibility(View.GONE);
        returnMMButton.setVisibility(View.GONE);
    	worker = new nfcprocess(intent);
    	worker.start();
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		 switch (id) {
	     // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing mainmenu. Finishing
	     // then removes this screen as well.
	     case R.id.BTNreturnMM:	    
	    	 Intent intent = new Intent(this, mainmenu.class);
	    	 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	 startActivity(intent); 
	    	 this.finish();
		 }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}

	DatabaseHelper dbHelper;
    
	/**
	 * Because it is bound to the main looper, handleMessage runs on the UI thread even though
	 * messages come from nfcprocess. what 1 shows the result with the return button. what 2 shows
	 * the error and brings back the intro image so another tap can be tried. arg1 and arg2 are not
	 * read.
	 */
	class EHandler extends Handler {
		public EHandler(Looper looper) { 
	        super(looper); 
	    } 
	    
	    public void handleMessage(Message msg) {
	    	switch(msg.what) { 
	            case 1:   
	            		TVrusult.setText((String) msg.obj); 
	            		circleProgressBar.setVisibility(View.GONE);  
	            		returnMMButton.setVisibility(View.VISIBLE);
	            break;
	            case 2:     
        				TVrusult.setText((String) msg.obj);  
        				circleProgressBar.setVisibility(View.GONE);     
        				IV.setVisibility(View.VISIBLE);
	            break; 
	            case 3:     
	            		TVrusult.setText((String) msg.obj);         	        		
	            break;
    		}
	    }
	}
	
	class nfcprocess extends Thread {	
		private EHandler mHandler;
		private Intent intent;
		
		public nfcprocess(Intent intent) {		
			this.intent = intent;
		}
		
		public void run() { 
			// The handler is created on the worker thread but attached to the main looper, so
			// posting to it from here is valid.
			mHandler= new EHandler(Looper.getMainLooper());
			
			// 1 = done, 2 = failed, 0 = aborted by an error
			int what = 0;
			ustag UStag = null;
			try {
				// For any other action this block is skipped, yet the code below still vibrates,
				// plays a sound and posts what 1 with whatever msg last held.
				if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
					Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
					String[] techList = tag.getTechList();
					// Arrays.binarySearch is only defined on a sorted array, so the tech list must
					// be sorted first.
					Arrays.sort(techList);
					msg = ""; 					
					
					nfcv = NfcV.get(tag);
					if ((Arrays.binarySearch(techList, "android.nfc.tech.NfcV") >=0)) {						
						nfcv = NfcV.get(tag);
						UStag = new ustag(nfcv);
						UID = utility.RearrangeData(utility.getHexString(tag.getId()));
						if ((UStag.getTagType().equals("01"))) {
							// The new password comes first. With two 16-character inputs, the
							// string holds 32 characters before RearrangeData.
							String Rcmd = utility.RearrangeData(NewSetupPWD + SetupPWD);
				    		String nfcdata = UStag.cmdWithRetryFunction("45",18, utility.hexstr2byte(Rcmd));							
				    						
							msg = utility.ResponseMSG(ChangeSetupPWDprocress.this, "45", nfcdata);
							// The server is called only when a token was passed. msg is already
							// set from the tag response, so a non-200 status or a network error
							// only reaches the log.
							if (!(accessToken.equals(""))) {
								String uri = getString(R.string.CAurl)+"lock/pw_sure.jsp?uid="+UID+"&tk="+utility.TK+"&at="+accessToken;
								// This log line leaves out the tk and at parameters.
								Log.i("uri", getString(R.string.CAurl)+"lock/pw_sure.jsp?uid="+UID);	      
								HttpGet httpGet = new HttpGet(uri);      
								HttpResponse httpResponse;
								DefaultHttpClient client = new DefaultHttpClient();
								try {
									httpResponse = client.execute(httpGet);
									if (httpResponse.getStatusLine().getStatusCode() == 200)
									{
										String strResult = EntityUtils.toString(httpResponse.getEntity()).trim();
										Log.i("pw_sure", strResult);
									} 
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									// releases the connection, also when the answer was not read
									client.getConnectionManager().shutdown();
								}
							}
						} else {
							msg = "非電子鎖!!";	
						}
						 
						UStag.colse();
					} else {
						msg = "非艾克美晶片!!";							
					}		            		    
				}

				Log.i("UID", UID);
				Vibrator vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);     
				vibrator.vibrate(100);
				SoundManager.playSound(1, 1);		
				// This is also reached for the "not an electronic lock" and "not NfcV" messages,
				// so they are shown like a success, with the return button.
				what = 1;
			} catch (Exception e) {     
				e.printStackTrace();	
				// Any exception from tag access, the command or the response parsing ends here.
				// what 2 leaves the return button hidden and lets the user tap again.
				msg = "發生錯誤!!\n"+"請將手機移離開晶片，\n再重新靠近晶片。";			
				what = 2;
			} finally {
				// This closes the tag even when an exception skipped the earlier close.
				if (UStag != null) UStag.colse();
				Message message = mHandler.obtainMessage(what, 1, 1, msg);
				mHandler.sendMessage(message);
			}
		}
	}
}
