/*
 * Shows the rememberpwd layout and does nothing else.
 */
package com.zenviria.verify;

import android.app.Activity;
import android.os.Bundle;

public class test01 extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rememberpwd);
	}
}
