/*
 * Robolectric tests of the screens that pass through server pages: changing the setup password,
 * recovering a forgotten one, managing keys, and the club login, key upload, sharing and lock
 * registration. Each test drives activities with PhoneSupport's helpers and a SimulatedTag lock.
 * It checks result text, dialog messages, the next activity started, the lock's state and what the
 * server recorded in setupPwds, uploaded, registered and accounts.
 */
package com.zenviria.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

import standin.DemoTags;
import standin.SimulatedTag;

public class CloudTest extends PhoneSupport {
	/**
	 * Sixteen hex digits, the length of the setup passwords used elsewhere in these tests.
	 */
	static final String NEW = "0011223344556677";
	/**
	 * JUnit makes a new instance for each test, so each test starts with a fresh lock.
	 */
	SimulatedTag lock = DemoTags.elock();

	// the screen that cloudauthentication opens for cmd, once the tag passed the server's page
	Activity authenticated(Activity from, int button, String... answers) throws Exception {
		click(from, button);
		Activity auth = next(from);
		tap(auth, lock);
		// The extra answers come in name and value pairs, such as "newpw" followed by NEW.
		report(auth, result(loaded(auth), null, answers));
		return auth;
	}

	@Test
	public void setupPasswordChangedThroughTheCloud() throws Exception {
		ChangeSetupPWDmenu menu = start(ChangeSetupPWDmenu.class);
		// "newpw" and "checkpw" agree, so the page accepts the new password and the process screen
		// can write it.
		Activity auth = authenticated(menu, R.id.BTNgotoclud, "newpw", NEW, "checkpw", NEW);
		Activity process = next(auth);
		tap(process, lock);
		assertEquals(app().getString(R.string.tagresp4510), text(process, R.id.TVresult));
		// The change must reach both the lock and the server's record.
		assertEquals(NEW, lock.setupPwd());
		assertEquals(NEW, server.setupPwds.get(DemoTags.ELOCK));

		menu = start(ChangeSetupPWDmenu.class);
		// A fresh lock, so the second round starts from the demo setup password again.
		lock = DemoTags.elock();
		// A "checkpw" that differs from "newpw" gives alert 0211, and OK returns to the menu.
		auth = authenticated(menu, R.id.BTNgotoclud, "newpw", NEW, "checkpw", "FFFFFFFFFFFFFFFF");
		assertEquals(app().getString(R.string.AlertDialogMessage0211), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ChangeSetupPWDmenu.class.getName(), nextName(auth));

		auth = start(cloudauthentication.class, "cmd", "CSPWD");
		// A tag without NfcV ends in warning11, and the spinner must be hidden again.
		deliver(auth, otherTap());
		assertTrue(text(auth, R.id.TVresult).endsWith(app().getString(R.string.warning11)));
		assertEquals(View.GONE, auth.findViewById(R.id.circleProgressBar).getVisibility());
	}

	@Test
	public void forgottenSetupPasswordComesBack() throws Exception {
		setuppwdinput form = start(setuppwdinput.class, "cmd", "LocalSetket");
		Activity auth = authenticated(form, R.id.BTNforgetSetupPWD);
		// The authentication screen finishes with a result; handing it back to the form fills in
		// the lock's setup password and locks the field.
		Intent asked = shadowOf(form).getNextStartedActivityForResult().intent;
		assertTrue(auth.isFinishing());
		shadowOf(form).receiveResult(asked, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
		EditText setup = (EditText) form.findViewById(R.id.editTextSetupPWD);
		assertEquals(DemoTags.ELOCK_SETUP_PWD, setup.getText().toString());
		assertFalse(setup.isEnabled());
	}

	@Test
	public void keysManagedThroughTheCloud() throws Exception {
		// A key is set first so that the lock has a phone slot to list and delete.
		setKey(lock);
		keymanagement menu = start(keymanagement.class);
		Activity phones = next(authenticated(menu, R.id.BTNgotoclud));
		tap(phones, lock);
		Activity list = next(phones);
		String page = loaded(list);
		// The list page must carry the phone of the key that was set.
		assertTrue(page, page.contains("lock/use_list.jsp") && page.contains("&imei=01000000000001"));
		report(list, result(page, null, "func", "del", "imei", "1"));
		Activity delete = next(list);
		// One slot, "00", is passed on, so the delete tap shows one tagresp1910 line.
		assertEquals("00,", delete.getIntent().getStringExtra("keys"));
		tap(delete, lock);
		assertEquals(app().getString(R.string.tagresp1910) + "\n", text(delete, R.id.TVresult));

		// A "back" answer from the same page leads to config.
		report(list, result(page, null, "func", "back", "imei", ""));
		assertEquals(config.class.getName(), nextName(list));
	}

	// the club page after the login form
	Activity club(String password) throws Exception {
		Pkclogin login = start(Pkclogin.class);
		type(login, R.id.editTextID, "member01");
		type(login, R.id.editTextPWD, password);
		click(login, R.id.BTNok);
		return next(login);
	}

	@Test
	public void clubLoginErrorsReturnToTheLogin() throws Exception {
		Activity club = club("wrong");
		// A wrong password makes the club page answer with nothing, which gives alert 9903 and a
		// return to the login.
		report(club, result(loaded(club), null));
		assertEquals(app().getString(R.string.AlertDialogMessage9903), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Pkclogin.class.getName(), nextName(club));
	}

	@Test
	public void clubKeyUploadShareAndLockRegistration() throws Exception {
		Activity club = club("pass1234");
		String home = loaded(club);
		report(club, result(home, "/pc/keyupdate.jsp"));
		Activity upload = next(keyThroughSetupForms(next(club), lock, "Club lock"));
		result(loaded(upload), null);
		// The last upload holds the lock's UID first.
		String[] key = server.uploaded.get(server.uploaded.size() - 1);
		assertEquals(DemoTags.ELOCK, key[0]);

		// Sharing the uploaded key with an end date stores it locally with KeyType "03", and the
		// stored second field drops the first two characters of the shared one.
		report(club, result(home, "/pc/share.jsp", "k", key[0] + ":" + key[1], "date", "209912312359"));
		press(DialogInterface.BUTTON_POSITIVE);
		DatabaseHelper db = new DatabaseHelper(app());
		assertEquals(key[1].substring(2), db.getKeyData(DemoTags.ELOCK)[1]);
		assertEquals("03", db.getMyKeys().get(0).get("KeyType"));
		db.close();

		// A club screen opened straight from a login command registers the lock tapped on its
		// verification page.
		club = start(PkcBrowser.class, "cmd", "pkc_login", "ID", "member01", "PWD", "pass1234");
		report(club, result(home, "/pc/verification.jsp"));
		tap(club, lock);
		report(club, result(loaded(club), null));
		assertTrue(server.registered.contains(DemoTags.ELOCK));
	}

	@Test
	public void clubRemembersTheLoginRegistersAndRemindsMembers() throws Exception {
		Pkclogin login = start(Pkclogin.class);
		type(login, R.id.editTextID, "member01");
		type(login, R.id.editTextPWD, "pass1234");
		((CheckBox) login.findViewById(R.id.checkBoxRememberPKCIDPW)).setChecked(true);
		click(login, R.id.BTNok);
		login = start(Pkclogin.class);
		assertEquals("pass1234", text(login, R.id.editTextPWD));
		click(login, R.id.TVRegi);
		Activity register = next(login);
		// The registration page's answers create member02 on the server.
		report(register, result(loaded(register), null, "m", "member02", "p", "pw2"));
		assertEquals("pw2", server.accounts.get("member02"));
		login = start(Pkclogin.class);
		click(login, R.id.BTNForgetPWD);
		assertTrue(fetch(loaded(next(login))).contains("忘記會員密碼"));
	}

	@Test
	public void setupPageReportsBack() throws Exception {
		cloudbrowser page = start(cloudbrowser.class, "cmd", "setup");
		// The setup page loads over https and, once reported back, finishes with RESULT_OK.
		assertTrue(loaded(page).startsWith("https://"));
		report(page, result(loaded(page), null));
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
	}
}
