/*
 * Reads an NFC tag when a tag-discovered intent reaches the activity, does the tag work on a
 * background thread, and shows the outcome on screen. onStart and onNewIntent pass the intent to a
 * new nfcprocess thread, which builds the result text in the shared field msg. For NfcV tags this
 * text is the type that ustag reports. The thread then posts the text to an EHandler on the main
 * looper, which shows it and updates the views.
 */
package com.zenviria.verify;

import android.app.Service;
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class verify01 extends nfctheme
{

	String UID = "", msg;
	private TextView TVrusult;
	private Button BTNgo;
	private ProgressBar circleProgressBar;

	String action;
	/**
	 * Keeps the last started read thread, so onNewIntent can tell whether a read is still running.
	 */
	private nfcprocess worker;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.verify);
		circleProgressBar = (ProgressBar) findViewById(R.id.circleProgressBar);
		circleProgressBar.setIndeterminate(false);
		// The progress bar stays hidden until onNewIntent starts a read, and results 1 and 2 hide
		// it again.
		circleProgressBar.setVisibility(View.GONE);
		circleProgressBar.setProgress(0);

		TVrusult = (TextView) findViewById(R.id.TVresult);
		TVrusult.setText("請將手機靠近防偽晶片...");
		BTNgo = (Button) findViewById(R.id.BTNgo);
		BTNgo.setVisibility(android.view.View.INVISIBLE);

	}

	public void onStart()
	{
		super.onStart();
		action = getIntent().getAction();
		// Only a launch intent from a tag scan is processed here, and only once; other launches
		// just wait for onNewIntent.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) onNewIntent(getIntent());
		// Replacing the stored intent means a later onStart sees no tag action and does not read
		// the same tag again.
		setIntent(new Intent());
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// a tap while the last one is still read is ignored
		if (worker != null && worker.isAlive()) return;
		circleProgressBar.setVisibility(View.VISIBLE);
		worker = new nfcprocess(intent);
		worker.start();
	}

	class nfcprocess extends Thread
	{
		private EHandler mHandler;
		private Intent intent;

		public nfcprocess(Intent intent)
		{
			this.intent = intent;
		}

		public void run()
		{
			// Bound to the main looper so handleMessage runs on the UI thread, where the views may
			// be changed.
			mHandler = new EHandler(Looper.getMainLooper());
			// 1 = done, 2 = failed, 0 = aborted by an error
			int what = 0;
			try
			{
				if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
				{
					Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
					String[] techList = tagFromIntent.getTechList();

					// Sorting is needed because binarySearch below only works on a sorted array.
					java.util.Arrays.sort(techList);
					msg = "";
					nfcv = NfcV.get(tagFromIntent);

					UID = utility.RearrangeData(utility.getHexString(tagFromIntent.getId()));

					Log.i("UID", UID);
					msg = "11";
					if (java.util.Arrays.binarySearch(techList, "android.nfc.tech.NfcV") >= 0)
					{
						nfcv = NfcV.get(tagFromIntent);
						ustag ustagobj = new ustag(nfcv);
						msg = ustagobj.getTagType();
						ustagobj.colse();
					}
					else
						msg += "非示範科技晶片!!";
				}

				// Vibration and sound run and what becomes 1 whenever no exception was thrown,
				// even if the tag was not NfcV.
				Vibrator vibe = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
				vibe.vibrate(100);
				SoundManager.playSound(1, 1f);
				what = 1;

			}
			catch (Exception e)
			{
				e.printStackTrace();
				msg = "發生錯誤!!\n請將手機移離開晶片，\n再重新靠近晶片。";
				Log.i("Exception", e.toString());
				what = 2;
			}
			finally
			{
				// Runs on every path, so the handler always gets a message carrying the current
				// msg text.
				Message message = mHandler.obtainMessage(what, 1, 1, msg);
				mHandler.sendMessage(message);
			}

		}
	}

	class EHandler extends Handler
	{
		public EHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message message)
		{
			// The alert shows for every code, but code 0 matches no case, so the text and progress
			// bar stay as they are.
			utility.alert(verify01.this, "msg", (String) message.obj);
			switch (message.what)
			{

				case 2:
					TVrusult.setText((String) message.obj);
					circleProgressBar.setVisibility(View.GONE);

					break;
				case 3:
					TVrusult.setText((String) message.obj);
					break;

				case 1:
					TVrusult.setText((String) message.obj);
					circleProgressBar.setVisibility(View.GONE);
					break;

			}
		}
	};
}
