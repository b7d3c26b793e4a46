/*
 * Robolectric tests of the local lock screens against a SimulatedTag e-lock: setting keys, listing
 * and deleting them, changing the setup password, opening and closing with a remembered or typed
 * password, and the nfctest readout. Result text is compared with tagresp strings named by command
 * and answer, as utility.ResponseMSG builds them. The lock's state and the DatabaseHelper key
 * table are checked as well.
 */
package com.zenviria.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;

import standin.DemoTags;
import standin.SimulatedTag;

public class LockTest extends PhoneSupport {
	SimulatedTag lock = DemoTags.elock();

	String msg(int id) {
		return app().getString(id);
	}

	@Test
	public void aKeySetThroughTheSettingsMenuIsStoredAndRemembered() throws Exception {
		// a key table of version 2, before ElockName, KeyType, SDT and EDT
		SQLiteDatabase old = app().openOrCreateDatabase("verify.db", 0, null);
		// This old table is left in the database so that DatabaseHelper must upgrade it when
		// opened.
		old.execSQL("CREATE TABLE ekeys(ID INTEGER PRIMARY KEY AUTOINCREMENT, ElockID TEXT, RecordNo TEXT,"
				+ " RecordState TEXT, PhoneNo TEXT, TriG TEXT, PWD TEXT)");
		old.setVersion(2);
		old.close();
		config menu = start(config.class);
		click(menu, R.id.BTNsetkey);
		Activity process = keyThroughSetupForms(next(menu), lock, "Front door");
		assertEquals(msg(R.string.tagresp1610), text(process, R.id.TVresult));
		DatabaseHelper db = new DatabaseHelper(app());
		String[] key = db.getKeyData(DemoTags.ELOCK);
		// key[2] is the phone slot as twelve hex digits.
		assertEquals("000000000001", key[2]);
		// The password stays empty until the remember box is ticked.
		assertEquals("", key[0]);
		click(process, R.id.checkBoxRememberPW);
		assertEquals(PWD, db.getKeyData(DemoTags.ELOCK)[0]);
		assertEquals("Front door", db.getMyKeys().get(0).get("ItemTitle"));
		db.close();
	}

	@Test
	public void setKeyScreenSetsAKeyAndAWrongSetupPasswordIsRefused() throws Exception {
		setKey(lock);
		// A wrong setup password is answered with tagresp1619, command 16 with answer 19.
		assertEquals(msg(R.string.tagresp1619), text(setKeyWith("FFFFFFFFFFFFFFFF", lock), R.id.TVresult));
	}

	@Test
	public void keysAreListedAndEachDeletionShows() throws Exception {
		setKey(lock);
		// Two keys, so the list shows two boxes and the second starts with slot "02".
		setKey(lock);
		delkey form = start(delkey.class);
		type(form, R.id.editTextSetupPWD, lock.setupPwd());
		click(form, R.id.BTNok);
		Activity phones = next(form);
		tap(phones, lock);
		LinearLayout boxes = (LinearLayout) phones.findViewById(R.id.linearLayout1);
		assertEquals(2, boxes.getChildCount());
		assertTrue(((CheckBox) boxes.getChildAt(1)).getText().toString().startsWith("02  000000000001"));
		((CheckBox) boxes.getChildAt(0)).setChecked(true);
		((CheckBox) boxes.getChildAt(1)).setChecked(true);
		click(phones, R.id.BTNdelkey);
		Activity delete = next(phones);
		tap(delete, lock);
		// One tagresp1910 line for each deleted key.
		assertEquals(msg(R.string.tagresp1910) + "\n" + msg(R.string.tagresp1910) + "\n", text(delete, R.id.TVresult));

		// A wrong setup password already fails when the phones are read, with tagresp1219.
		phones = start(delkeyGetPhones.class, "SetupPWD", "FFFFFFFFFFFFFFFF", "cmd", "delkey");
		tap(phones, lock);
		assertEquals(msg(R.string.tagresp1219), text(phones, R.id.TVresult));
	}

	@Test
	public void setupPasswordChangedOnTheLock() throws Exception {
		ChangeSetupPWDmenu menu = start(ChangeSetupPWDmenu.class);
		click(menu, R.id.BTNno);
		Activity form = next(menu);
		type(form, R.id.editTextSetupPWD, lock.setupPwd());
		type(form, R.id.editTextNewSetupPWD, "00112233445566AA");
		type(form, R.id.editTextconfirmSetupPWD, "00112233445566AA");
		click(form, R.id.BTNok);
		Activity process = next(form);
		tap(process, lock);
		assertEquals(msg(R.string.tagresp4510), text(process, R.id.TVresult));
		// The lock keeps the new password in lowercase hex.
		assertEquals("00112233445566aa", lock.setupPwd());
		// A second tap with the old password gets an answer with no named string, so tagresp9999
		// is shown.
		tap(process, lock);
		assertEquals(msg(R.string.tagresp9999), text(process, R.id.TVresult));
	}

	@Test
	public void mismatchedConfirmationIsAlerted() {
		ChangeSetupPWD form = start(ChangeSetupPWD.class);
		type(form, R.id.editTextSetupPWD, lock.setupPwd());
		type(form, R.id.editTextNewSetupPWD, "00112233445566AA");
		type(form, R.id.editTextconfirmSetupPWD, "00112233445566AB");
		click(form, R.id.BTNok);
		assertEquals(msg(R.string.AlertDialogMessage0210), dialogMessage());
	}

	@Test
	public void aTapOnTheMainMenuOpensTheLockWithTheRememberedPassword() throws Exception {
		setKey(lock);
		mainmenu menu = start(mainmenu.class);
		// setKey leaves a remembered password, so a tap on the main menu alone opens the lock.
		tap(menu, lock);
		Activity process = next(menu);
		assertTrue(lock.lockOpen());
		assertEquals(msg(R.string.tagresp1100) + "\n" + msg(R.string.lockopen), text(process, R.id.TVresult));
		Activity remember = next(process);
		assertEquals(msg(R.string.lockopen), text(remember, R.id.tVlockstate));
		// The remember box comes up ticked when the password came from the key table.
		assertTrue(((CheckBox) remember.findViewById(R.id.checkBoxRememberPW)).isChecked());
	}

	// ocelock -> ocelockprocess with the typed password, tapped on the lock
	Activity typed(String password) throws Exception {
		ocelock form = start(ocelock.class);
		type(form, R.id.editTextPWD, password);
		click(form, R.id.BTNok);
		Activity process = next(form);
		tap(process, lock);
		return process;
	}

	@Test
	public void aTypedPasswordClosesTheLockAndAWrongOneIsRefused() throws Exception {
		setKey(lock);
		// A wrong password gets tagresp1112 and leaves the lock closed.
		Activity process = typed("87654321");
		assertEquals(msg(R.string.tagresp1112), text(process, R.id.TVresult));
		assertFalse(lock.lockOpen());

		process = typed(PWD);
		// The first tap opens the lock and this second one closes it again, so the text ends with
		// lockclosed.
		tap(process, lock);
		assertFalse(lock.lockOpen());
		assertEquals(msg(R.string.tagresp1100) + "\n" + msg(R.string.lockclosed), text(process, R.id.TVresult));
	}

	@Test
	public void withoutAKeyTheLockIsNotTouched() throws Exception {
		// No key has been set, so the command is not sent and nokey is shown.
		ocelockprocess process = start(ocelockprocess.class, "PWD", PWD);
		tap(process, lock);
		assertEquals(msg(R.string.nokey), text(process, R.id.TVresult));
	}

	@Test
	public void nfcTestShowsTheTag() throws Exception {
		nfctest screen = start(nfctest.class);
		tap(screen, lock);
		// The e-lock reports only NfcV and type 01.
		assertEquals("UID: " + DemoTags.ELOCK + "\nandroid.nfc.tech.NfcV\nTag Type: 01", text(screen, R.id.TVresult));
	}
}
