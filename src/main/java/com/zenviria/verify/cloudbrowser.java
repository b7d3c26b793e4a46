/*
 * Loads a fixed remote page in a WebView and, after each page load, passes the page's "result"
 * element to showHTML through the HTMLOUT bridge. When the returned state is "close", the screen
 * finishes with RESULT_OK and a "phonenumber" extra.
 */
package com.zenviria.verify;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class cloudbrowser extends Activity {
	String cmd;
	String AC3;
	String UID;
	String Counter;
	String lang;
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.cloudbrowser);
	    final WebView browser = (WebView) findViewById(R.id.WV_browser);
	    Bundle myBundle =this.getIntent().getExtras();
		// All five extras are read into fields, but the page address below is fixed and includes
		// none of them.
		cmd=myBundle.getString("cmd");
		AC3=myBundle.getString("AC3");
		UID=myBundle.getString("UID");
		Counter=myBundle.getString("Counter");
		lang=myBundle.getString("lang");
		browser.getSettings().setJavaScriptEnabled(true);
		browser.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		browser.setWebViewClient(new WebViewClient()
		{
		  public void onPageFinished(WebView view, String url)
		  {
			//取网页中 item id "result" 的内容,交由 window.HTMLOUT.showHTML
			browser.loadUrl("javascript:window.HTMLOUT.showHTML(document.getElementById('result').innerHTML);");
		  }
		});		 
		browser.loadUrl("https://www.vendor.example/tshop/working/android/setuppw1.htm");	
		
	}
		  
	class MyJavaScriptInterface
	{
	  @SuppressWarnings("unused")
	@JavascriptInterface
	public void showHTML(String html)
	  {
		  //读取网页传回的值
		  Uri uri = Uri.parse("http://www.vendor.example?"+html.replaceAll(";", "&"));
		  String tk = uri.getQueryParameter("tk");
		  String state = uri.getQueryParameter("state");
		  // A missing state makes equals throw; any state other than close only reaches the log.
		  if (state.equals("close")){
			  Intent myIntent=new Intent();
			  Bundle myBundle=new Bundle();
			  // The returned phone number is this constant, not a value taken from the page.
			  String phonenumber= "123456789";
			  myBundle.putString("phonenumber",phonenumber);
			  myIntent.putExtras(myBundle);
			  cloudbrowser.this.setResult(RESULT_OK, myIntent);
			  Log.i("RESULT_OK", Integer.toString(RESULT_OK));
			  cloudbrowser.this.finish();
		  }
		  
		 Log.i("state", state);
		
		  
	  }
	}
}
