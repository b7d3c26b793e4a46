/*
 * Launcher hub tying together NFC tag handling, instant-message login and the feature menu.
 * onStart checks the network and the NFC adapter, sets the language code, and routes a launching
 * tag intent to onNewIntent. onResume logs into the XMPP server on a worker thread when
 * credentials exist. Worker results reach handler on the main thread: codes 2 and 3 report login
 * failure and success, and code 4 carries chat messages. onNewIntent sends a pushed NDEF key to a
 * save dialog and sends an NfcV tag to ocelockprocess or verify, depending on its type.
 */
package com.zenviria.verify;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class mainmenu extends nfctheme implements View.OnClickListener {
	private TextView TVrusult, TVversion;
	private String msg = "";
	private String UID = "";
	private int mCount = 0;
	private String USERID="";
	private String PWD="";
	/**
	 * Preferences file opened in onCreate. onResume reads USERID and PWD from it, so onCreate must
	 * run first.
	 */
	SharedPreferences appsettings;
	String lang;
	private String action;
	
	/**
	 * Kept as a field so the catch block in onNewIntent can close a reader whose read failed.
	 */
	private ustag tagReader;

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainmenugrid);
		
		SoundManager.getInstance();
		SoundManager.initSounds(this);
		SoundManager.loadSounds();
		
		TVrusult = (TextView) findViewById(R.id.TVresult);
		TVrusult.setText("");
		
		View ScanTag = this.findViewById(R.id.imageView1);
		ScanTag.setOnClickListener(this);

		
	    // The scan image is also the tap target for the hidden-settings counter in onClick. Its
	    // frame animation starts immediately.
	    AnimationDrawable frame = (AnimationDrawable) getResources()
		        .getDrawable(R.anim.scan_tag_anim);
	    ScanTag.setBackgroundDrawable(frame);
	    frame.start();
	    
		TVversion =(TextView) findViewById(R.id.TVversion);
	    
		try {

			// Opened inside the try but before the version lookup, so a failed lookup still leaves
			// appsettings set for onResume.
			appsettings = this.getSharedPreferences("HiddenSettings", MODE_PRIVATE);

			PackageManager pm = getPackageManager(); 
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);  
			String  verName=pi.versionName; 
			
			TVversion.setText("version:" + verName);		
			
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			TVversion.setText("");	
		}
	}


	
	public void onStart() {
		super.onStart();
		
		// Because the count resets here, the five taps must all happen while the menu stays
		// visible.
		TitleImageCount = 0;
		
		if (!utility.isOnline(getApplicationContext())) {
			TVrusult.setText(R.string.prompt03);
		}
		
		// Check for available NFC Adapter
		NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
		
		// A null adapter means the device has no NFC, and the else branch offers only an exit. An
		// adapter that exists but is switched off gets a dialog that offers the wireless settings.
		if (mAdapter!=null){
			if (!mAdapter.isEnabled()) {
				// 偵測NFC監聽是否有啟動
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.prompt20));
				builder.setMessage(getString(R.string.prompt20));

				// Ok的dialog
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// 開啟無線網路設定頁
							Intent intent = new Intent(
									Settings.ACTION_WIRELESS_SETTINGS);
							startActivity(intent);
							// Both button paths finish the menu, so after changing the setting the
							// app has to be started again.
							finish();
							break;
						case DialogInterface.BUTTON_NEUTRAL:
							finish();
							break;
						default:
							break;
						}
					}
				};

				builder.setPositiveButton(R.string.BTNsetnfc, listener);
				builder.setNeutralButton(R.string.BTNexit, listener);
				builder.show();
			}
			else{
				// 設定語言
				Configuration config = getResources().getConfiguration();
				// Language plus country: for example, zh and TW give zhTW. The value is stored
				// only when NFC is enabled.
				lang = config.locale.getLanguage() + config.locale.getCountry();
				utility.Language = lang;
				
		
				// 接收到NFC觸發的程式
				action = getIntent().getAction();

				// A tech-discovered intent that launched the activity goes through the same path
				// as one delivered later.
				if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
					onNewIntent(getIntent());
					// handled once: coming back to the menu does not open that screen again
					setIntent(new Intent());
				}
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.AlertDialogTitle02));
			builder.setMessage(getString(R.string.AlertDialogMessage0001));

			// Ok的dialog
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEUTRAL:
						finish();
						break;
					default:
						break;
					}
				}
			};

			builder.setNeutralButton(R.string.BTNexit, listener);
			builder.show();
		}
	}


	public void onResume(){
		super.onResume();

		/////登入IM//////
		//取出IMID,PWD
		USERID = appsettings.getString("USERID", "");
		PWD = appsettings.getString("PWD", "");
		
		GlobalVariable mGlobalVariable = new GlobalVariable();
		
		//檢查是否為驗證後自動登入IM
		if (mGlobalVariable.AutoLoginIM && !mGlobalVariable.IMUSERID.equals("") &&  !mGlobalVariable.IMPWD.equals("")) {
			//取IM暫存後的IMID,PWD
			USERID = mGlobalVariable.IMUSERID;
			PWD = mGlobalVariable.IMPWD;
		}
		
		Log.i("onResume()", "USERID"+USERID);
		
		if (utility.isOnline(getApplicationContext())) {
			
			Log.i("isConnected", Boolean.toString(XmppTool.isConnected()  )  );
			
			// Login is tried only when the device is online, both values are non-empty and no
			// connection exists. An existing connection just shows prompt33.
			if (!USERID.equals("") && !PWD.equals("")){

		
				if (!XmppTool.isConnected()) {
				
					// Network work runs off the main thread. Results return through handler or
					// runOnUiThread because TVrusult may only be touched on the main thread.
					new Thread(new Runnable() {
						public void run() {
							
							// The IM server is checked for reachability first, passing 1000, so an
							// unreachable server shows prompt34 instead of failing inside login.
							if (utility.isConnectedToServer(
									getString(R.string.IMurl), 1000)) {
								
								// 登入im伺服器
								handler.sendEmptyMessage(1);
								try {
									XmppTool.getConnection().login(USERID, PWD);
									// After login, presence is set to available and the chat
									// listener is registered, so later chats reach handler as code
									// 4.
									Presence presence = new Presence(
											Presence.Type.available);
									XmppTool.getConnection()
											.sendPacket(presence);
									XmppTool.getConnection()
											.getChatManager()
											.addChatListener(
													new MyChatManagerListener());

									// 登入成功
									handler.sendEmptyMessage(3);
								} catch (XMPPException e1) {
									// On failure, the connection is closed and the exception text
									// travels in obj to handler case 2.
									XmppTool.closeConnection();
									Message msg = handler
											.obtainMessage(
													2,
													1,
													1,
													e1.toString());
									handler.sendMessage(msg);
								}
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										TVrusult.setText(
												getString(R.string.prompt34));
									}
								});
							}
						}
					}).start();					
					
					// Set right away while login runs. Handler case 2 or the prompt34 runnable may
					// replace it later.
					TVrusult.setText(String.format(getString(R.string.prompt32), USERID));
					
				}
				else
				{
					TVrusult.setText(String.format(getString(R.string.prompt33), USERID));
				}
			
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BTNnfctest:
			startActivity(new Intent(this, nfctest.class));
			break;
		case R.id.BTNverify:
			startActivity(new Intent(this, verify.class));
			break;
		case R.id.BTNexit:
			// The positive button ends the whole process through System.exit. The neutral button
			// only closes the dialog.
			new AlertDialog.Builder(this)
			.setTitle(R.string.AlertDialogExitTitle)
			.setMessage(
					R.string.AlertDialogExitMessage)
			.setPositiveButton(R.string.AlertDialogExitPositiveButton,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							System.exit(0);
						}
					})
			.setNeutralButton(R.string.AlertDialogExitNeutralButton,
					null).show();
			break;

		case R.id.BTNconfig:
			startActivity(new Intent(this, config.class));
			TVrusult.setText("");
			break;
		case R.id.BTNocelock:
			startActivity(new Intent(this, ocelock.class));
			break;
		case R.id.BTNlucky7:
			Uri uri = Uri
					.parse("http://www.shop.example/tshop/working/android/test02.htm");

			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case R.id.BTNsearchproduct:
			Uri uri1 = Uri
					.parse("http://www.shop.example/tshop/working/android/test03.htm");

			Intent it1 = new Intent(Intent.ACTION_VIEW, uri1);
			startActivity(it1);
			break;
		case R.id.BTNelock:
			startActivity(new Intent(this, elockmenu.class));
			break;
		case R.id.BTNPKClub:
			startActivity(new Intent(this, Pkclogin.class));
			break;
		case R.id.BTNintro:
			startActivity(new Intent(this, intro.class));
			break;
		case R.id.imageView1:
			// 每點擊五次開啟隱藏設定
			TitleImageCount++;
			// The modulo keeps opening HiddenSettings on taps 5, 10, 15 and so on without
			// resetting the count.
			if (TitleImageCount % 5 ==0) {
				startActivity(new Intent(this, HiddenSettings.class));
			}
			Log.i("imageView1", Integer.toString(TitleImageCount));
		}
		
	}
	
	private int TitleImageCount = 0;

	public void onNewIntent(Intent intent) {
		// The application object must be a GlobalVariable for this cast to succeed. The intent is
		// stored there so it outlives this activity.
		GlobalVariable mGlobalVariable = (GlobalVariable) getApplicationContext();
		mGlobalVariable.NFCintent = intent; 

		
		try {

			// p2p配對
			action = intent.getAction();
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
				NdefMessage[] msgs = getNdefMessages(intent);
				// For an NDEF intent, getNdefMessages returns the pushed messages or a one-record
				// placeholder. Only the first message is used.
				promptForContent(msgs[0]);
				Log.i("p2pdata", msgs[0].toString());

			}
			
	
			// TAG
			if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
					|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
				
			    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			    String[] techList = tag.getTechList();  
			    // Sorted because Arrays.binarySearch needs a sorted array to find the NfcV entry
			    // reliably.
			    Arrays.sort(techList);  		    

			    msg = "";
	        	// mCount lives as long as this activity instance: for example, the third tag gives
	        	// "Discovered tag 3".
	        	msg += "Discovered tag" + " " + ++mCount + " \n";
                nfcv = NfcV.get(tag); 
				if (Arrays.binarySearch(techList, "android.nfc.tech.NfcV")>=0)
	        	{
					nfcv = NfcV.get(tag); 
					
					tagReader = new ustag(nfcv);
					// The tag stays open only long enough to read its type string. It is closed
					// before another screen starts.
					String Ttype = tagReader.getTagType();
					tagReader.colse();
		
					// Type "01" opens ocelockprocess with a fixed PWD extra. Every other type
					// opens verify with a fixed FROM extra.
					if(Ttype.equals("01"))
					{
						Bundle pwdBundle = new Bundle();
						pwdBundle.putString("PWD", "--RPWD##");
						Intent i = new Intent(this, ocelockprocess.class);
						i.putExtras(pwdBundle);
						startActivity(i);
	        		}
					else {
						Bundle pwdBundle = new Bundle();
						pwdBundle.putString("FROM", "--MM##");
						Intent i = new Intent(this, verify.class);
						i.putExtras(pwdBundle);
						startActivity(i);
					}
				}				
			}
		} catch (Exception e) {
			// reading the tag failed, as when it is moved away: it is closed and the user is told
			if (tagReader != null) tagReader.colse();
			TVrusult.setText(R.string.warning07);
		}

	}


    /**
     * Builds the message array from a tag- or NDEF-discovered intent. With no NDEF extra, it
     * returns one message holding an empty TNF_UNKNOWN record, so callers can index [0]. For other
     * actions, it finishes the activity and returns null.
     */
    NdefMessage[] getNdefMessages(Intent intent) {
        // Parse the intent
        NdefMessage[] msgs = null;
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)	|| 
        	NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                // Each element is cast on its own because a Parcelable[] cannot be cast to
                // NdefMessage[] as a whole.
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            } else {
                // Unknown tag type: wrap an empty record
                byte[] empty = new byte[0];
                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
                NdefMessage message = new NdefMessage(new NdefRecord[] { record });
                msgs = new NdefMessage[] { message };
            }
        } else {
            Log.d("qq", "Unknown intent.");
            finish();
        }
        return msgs;
    }
    
    
    /**
     * Only Yes parses the first record's payload as comma-separated fields and writes them through
     * DatabaseHelper, which is closed right after.
     */
    private void promptForContent(final NdefMessage msg) {
        String body = new String(msg.getRecords()[0].getPayload());

        new AlertDialog.Builder(this)
            .setTitle("接收到鑰匙,是否儲存?")
            .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    NdefRecord[] records = msg.getRecords();
                    String alldata  = new String(records[0].getPayload());  
                    
                    String[] setData = alldata.split(",");
                    // a key has eight fields; anything shorter is not stored
                    if (setData.length < 8) return;

                    DatabaseHelper dbHelper = new DatabaseHelper(mainmenu.this);
                    // The fields are reordered. For the payload a,b,c,d,e,f,g,h, the call is
                    // AddKey(b, a, "04", "", d, c, f, e, g, h). Fields after the eighth are
                    // ignored, and the type is always "04".
                    dbHelper.AddKey(setData[1], setData[0], "04", "", setData[3], setData[2], setData[5], setData[4], setData[6], setData[7]);
                    dbHelper.close();

                    
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
    }	

	
	// IM
	private Handler handler = new Handler() {
		// The handler is created during construction on the main thread, so this method runs there
		// and may update views. Codes other than 2, 3 and 4 are ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
	
			case 2:
				Toast.makeText(mainmenu.this, USERID + (String)msg.obj,
						Toast.LENGTH_SHORT).show();
				TVrusult.setText((String)msg.obj);
				Log.i("msg", (String)msg.obj);
				break;
			case 3:
				Toast.makeText(mainmenu.this, USERID + " Login Success!!",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				org.jivesoftware.smack.packet.Message m = (org.jivesoftware.smack.packet.Message) msg.obj;

				String[] str_array = new String[2];
				str_array[0] = m.getFrom();
				str_array[1] = m.getBody();
				// a message without a body, such as a typing notice, carries nothing to show
				if (str_array[1] == null) break;

				String[] str_array1 = str_array[1].split(";");
				// The resource is stripped before comparing, so the request is recognised from any
				// client of that account. The full body goes to RemoteVerify behind a fixed prefix
				// and a semicolon.
				if (bareAddress(str_array[0]).equals("verifier@im.example")) {
					
					Log.i("mainmenuA", mainmenu.this.toString());
					Log.i("mainmenuB", this.toString());
					

					Toast.makeText(mainmenu.this, "遠端驗證請求",
							Toast.LENGTH_SHORT).show();
					
					Bundle bundle = new Bundle();
					bundle.putString("FROM", "--RV##;"+str_array[1]);
					Log.i("msg", str_array[1]);
					Log.i("msgL", Integer.toString( str_array[1].length() ));
					Intent intent = new Intent(mainmenu.this,
							RemoteVerify.class);
					intent.putExtras(bundle);
					startActivity(intent);
	
				} else {
					Toast.makeText(mainmenu.this, "Message:" + str_array[1],
							Toast.LENGTH_SHORT).show();
				}

				Log.i("msg", str_array[0] + "--" + str_array[1]);
				break;
			}
		}
	};

	/**
	 * Strips the resource from a JID: "id@server/res" gives "id@server", and a JID without a slash
	 * comes back unchanged.
	 */
	private static String bareAddress(String jid) {
		int slash = jid.indexOf('/');
		return slash >= 0 ? jid.substring(0, slash) : jid;
	}

	/**
	 * Registered after login. Each chat, whether opened locally or remotely, gets a listener that
	 * forwards every incoming message to handler as code 4, moving it from the Smack thread to the
	 * main thread.
	 */
	class MyChatManagerListener implements ChatManagerListener {
		public void chatCreated(Chat chat, final boolean able) {
			Log.i("chat", chat.toString());
			chat.addMessageListener(new MessageListener() {
				public void processMessage(Chat chat,
						final org.jivesoftware.smack.packet.Message message) {
					Message msg = handler.obtainMessage(4, 1, 1, message);
					handler.sendMessage(msg);
				}
			});
		}
	}
}
