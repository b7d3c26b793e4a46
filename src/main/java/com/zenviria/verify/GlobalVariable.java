/*
 * Application subclass whose public fields keep credentials, IM login settings and an NFC intent
 * for the whole process.
 */
package com.zenviria.verify;

import android.app.Application;
import android.content.Intent;

public class GlobalVariable extends Application {
	
	public String USERID="";
	public String PWD="";
	public Boolean AutoLoginIM = false;
	public String IMUSERID = "demo24";
	public String IMPWD="000000";
	
	public Intent NFCintent;
}
