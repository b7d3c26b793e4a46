/*
 * Holds a string ID in a Serializable object so it can be passed along and read back through
 * getNFCintent.
 */
package com.zenviria.verify;

import android.content.Intent;

import java.io.Serializable;

public class NFCintent implements Serializable
{
	private String id;
	private Intent intent;
	public NFCintent(String nfcintent)
	{
		this.id=nfcintent;
	}

	public String getNFCintent()
	{
		return id;

	}

}
