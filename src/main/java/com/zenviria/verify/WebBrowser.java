/*
 * Opens the address given in the url extra in a full WebView with JavaScript enabled; every link
 * stays inside the view and is logged.
 */
package com.zenviria.verify;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebBrowser extends nfctheme {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webbrowser);

		String url = getIntent().getExtras().getString("url");
		Log.i("myURL", url);

		WebView myWV = (WebView) findViewById(R.id.WV_browser);
		WebSettings webSettings = myWV.getSettings();
		webSettings.setJavaScriptEnabled(true);
		myWV.setWebViewClient(new WebViewClient());
		// Replaces the plain client set on the line before; returning false lets the WebView load
		// each link itself.
		myWV.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("WebViewurl", url);
				return false;
			}
		});

		myWV.loadUrl(url);
	}
}
