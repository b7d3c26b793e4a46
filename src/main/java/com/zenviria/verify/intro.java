/*
 * Shows the introduction page. The HTML in the intro string resource has every $VERSION_NAME$
 * placeholder replaced with the installed package's versionName before it is loaded into the
 * WebView.
 */
package com.zenviria.verify;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.webkit.WebView;

public class intro extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.intro);

		try {
			PackageManager pm = getPackageManager(); 
			WebView WeBintro = (WebView) findViewById(R.id.webIntro);
			
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);  
			String  verName=pi.versionName; 
			WeBintro.loadDataWithBaseURL(null,getString(R.string.intro).replace("$VERSION_NAME$",verName), "text/html", "utf-8", null);
			
		} catch (NameNotFoundException e) {
			// If the package lookup fails, the WebView stays empty.
			e.printStackTrace();
		}

	}
}
