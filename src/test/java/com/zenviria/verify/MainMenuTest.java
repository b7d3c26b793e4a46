/*
 * Drives the main menu as its user would. Each button click is checked against the screen class or
 * view intent it starts, NFC taps and beams are delivered through the PhoneSupport helpers, and a
 * beamed key is read back from DatabaseHelper. Started intents are read one at a time from the
 * shadow activity, so the check after each click sees the intent that click started.
 */
package com.zenviria.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import org.junit.Test;

import standin.DemoTags;

public class MainMenuTest extends PhoneSupport {
	@Test
	public void showsVersionAndOpensWhatItsButtonsName() {
		mainmenu menu = start(mainmenu.class);
		assertEquals("version:1.0", text(menu, R.id.TVversion));
		int[] buttons = {R.id.BTNverify, R.id.BTNconfig, R.id.BTNocelock, R.id.BTNnfctest,
				R.id.BTNelock, R.id.BTNPKClub, R.id.BTNintro};
		Class<?>[] screens = {verify.class, config.class, ocelock.class, nfctest.class,
				elockmenu.class, Pkclogin.class, intro.class};
		// The two arrays are paired by index. nextName takes the oldest intent not yet read, so
		// each click's intent is checked before the next click.
		for (int i = 0; i < buttons.length; i++) {
			click(menu, buttons[i]);
			assertEquals(screens[i].getName(), nextName(menu));
		}
		click(menu, R.id.BTNlucky7);
		Intent shop = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("www.shop.example", shop.getData().getHost());
		// The check for HiddenSettings is made only after the fifth click on the image.
		for (int i = 0; i < 5; i++) click(menu, R.id.imageView1);
		assertEquals(HiddenSettings.class.getName(), nextName(menu));
		click(menu, R.id.BTNexit);
		assertEquals(app().getString(R.string.AlertDialogExitMessage), dialogMessage());
	}

	@Test
	public void aTappedLockOpensTheLockScreenAndAProductTagIsVerified() throws Exception {
		mainmenu menu = start(mainmenu.class);
		// The lock tag opens ocelockprocess directly, carrying the fixed PWD extra that is checked
		// below.
		tap(menu, DemoTags.elock());
		Intent lock = shadowOf(menu).getNextStartedActivity();
		assertEquals(ocelockprocess.class.getName(), lock.getComponent().getClassName());
		assertEquals("--RPWD##", lock.getStringExtra("PWD"));

		tap(menu, DemoTags.product1());
		Activity check = next(menu);
		assertTrue(text(check, R.id.TVresult), text(check, R.id.TVresult).contains(app().getString(R.string.prompt08)));
	}

	@Test
	public void aBeamedKeyIsStoredOnYes() throws Exception {
		mainmenu menu = start(mainmenu.class);
		// The first beam carries no NDEF messages. Answering yes to it must add no row, as the
		// single stored key counted below shows.
		deliver(menu, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));
		press(DialogInterface.BUTTON_POSITIVE);
		// The beamed record is comma-separated with the uid first. Its third field comes back as
		// element 1 of getKeyData, and the app is expected to store the key with KeyType 04.
		String key = "a1b2c3d4e5f60708,Front door,0011223344556677,eeeeeeeeeeee,00,03,202001010000,209901010000";
		NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[0], key.getBytes());
		deliver(menu, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {new NdefMessage(record)}));
		press(DialogInterface.BUTTON_POSITIVE);
		DatabaseHelper db = new DatabaseHelper(app());
		assertEquals("0011223344556677", db.getKeyData("a1b2c3d4e5f60708")[1]);
		assertEquals("04", db.getMyKeys().get(0).get("KeyType"));
		assertEquals(1, db.getekeysCount());
		db.close();
	}
}
