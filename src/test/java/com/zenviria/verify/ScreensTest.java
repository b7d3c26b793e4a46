/*
 * Checks the screens reached from the settings and lock menus, the key list and its share flow,
 * the hidden IM account settings, the key table screen, and the about, browser and test screens.
 * Keys are written straight through DatabaseHelper before a screen starts, so the screen reads
 * them when it is created. The share flow goes from mykeys through a date dialog to p2ppushkey,
 * whose push data is then checked field by field.
 */
package com.zenviria.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ScreensTest extends PhoneSupport {
	@Test
	public void menusOpenTheScreensTheyName() {
		config settings = start(config.class);
		int[] buttons = {R.id.BTNchangeSetupPWD, R.id.BTNkeymanagement, R.id.BTNoctag};
		Class<?>[] screens = {ChangeSetupPWDmenu.class, keymanagement.class, mykeys.class};
		for (int i = 0; i < buttons.length; i++) {
			click(settings, buttons[i]);
			assertEquals(screens[i].getName(), nextName(settings));
		}
		elockmenu lock = start(elockmenu.class);
		buttons = new int[] {R.id.BTNocelock, R.id.BTNsetkey, R.id.BTNdelkey, R.id.BTNverify, R.id.BTNchangeSetupPWD};
		screens = new Class<?>[] {ocelock.class, setkey.class, delkey.class, verify.class, ChangeSetupPWD.class};
		for (int i = 0; i < buttons.length; i++) {
			click(lock, buttons[i]);
			assertEquals(screens[i].getName(), nextName(lock));
		}
	}

	/**
	 * Depth-first search that returns the first DatePicker found in a view tree, or null if there
	 * is none.
	 */
	static DatePicker datePicker(View view) {
		if (view instanceof DatePicker) return (DatePicker) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			DatePicker found = datePicker(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void aKeyIsSharedForThePickedDates() throws Exception {
		DatabaseHelper db = new DatabaseHelper(app());
		db.setPKCIDPWD("member01", "pass1234");
		db.AddKey("Front door", "e033070001000003", "01", "", "000000000001", "0011223344556677", "02", "01", "202001010000", "209901010000");
		db.AddKey("Shared", "e033070001000009", "04", "", "eeeeeeeeeeee", "8899aabbccddeeff", "03", "01", "202001010000", "209901010000");
		db.close();
		mykeys keys = start(mykeys.class);
		ListView list = (ListView) keys.findViewById(R.id.lv);
		// Rows 0, 1 and 2 are checked. Only row 1 has a visible share button, and the share it
		// opens carries the Front door key.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ItemButton).getVisibility());
		assertEquals(View.INVISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.ItemButton).getVisibility());
		list.getAdapter().getView(1, null, list).findViewById(R.id.ItemButton).performClick();
		Activity setting = next(keys);
		click(setting, R.id.btnSDT);
		// DatePicker months are zero-based, so month 0 is January and the screen shows 2030/01/02.
		datePicker(dialog().getWindow().getDecorView()).updateDate(2030, 0, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(text(setting, R.id.TVSDT).startsWith("2030/01/02 "));
		// Forces NfcAdapter's static feature flag to true before the push screen starts.
		ReflectionHelpers.setStaticField(NfcAdapter.class, "sHasNfcFeature", true);
		click(setting, R.id.BTNok);
		p2ppushkey push = (p2ppushkey) next(setting);
		// The push data is comma-separated: uid, name, key data, the 12-character field, 00, and
		// the key's 02 field. Field 6 starts with the picked start date in the form 20300102.
		String[] data = push.P2PPushData.split(",");
		assertEquals("e033070001000003,Front door,0011223344556677,000000000001,00,02", String.join(",", java.util.Arrays.copyOf(data, 6)));
		assertTrue(data[6].startsWith("203001020"));
	}

	@Test
	public void hiddenSettingsKeepTheImAccountWhileAskedTo() {
		HiddenSettings settings = start(HiddenSettings.class);
		type(settings, R.id.editTextID, "demo24");
		type(settings, R.id.editTextPWD, "000000");
		((CheckBox) settings.findViewById(R.id.checkBoxRememberPKCIDPW)).setChecked(true);
		click(settings, R.id.BTNok);
		// With remember checked, both the id and the password are kept in the HiddenSettings
		// preferences.
		assertEquals("demo24", app().getSharedPreferences("HiddenSettings", 0).getString("USERID", ""));
		assertEquals("000000", app().getSharedPreferences("HiddenSettings", 0).getString("PWD", ""));

		settings = start(HiddenSettings.class);
		CheckBox remember = (CheckBox) settings.findViewById(R.id.checkBoxRememberPKCIDPW);
		// On a fresh start the box comes up checked from the saved state. Unchecking it and saving
		// stores an empty password.
		assertTrue(remember.isChecked());
		remember.setChecked(false);
		click(settings, R.id.BTNok);
		assertEquals("", app().getSharedPreferences("HiddenSettings", 0).getString("PWD", ""));
	}

	@Test
	public void keyTableIsListedAndDeletedTwice() {
		DatabaseHelper db = new DatabaseHelper(app());
		db.AddKey("Front door", "e033070001000003", "01", "", "000000000001", "0011223344556677", "02", "01", "202001010000", "209901010000");
		db.close();
		dbmanagement table = start(dbmanagement.class);
		assertEquals(1, ((GridView) table.findViewById(R.id.grid)).getAdapter().getCount());
		// Delete-all empties the grid's adapter at once. Pressing it again with no rows keeps the
		// count at zero.
		click(table, R.id.BTNDelAll);
		assertEquals(0, ((GridView) table.findViewById(R.id.grid)).getAdapter().getCount());
		click(table, R.id.BTNDelAll);
		// table.dbHelper is the screen's own helper, so its count shows the rows left the database
		// and not only the grid.
		assertEquals(0, table.dbHelper.getekeysCount());
	}

	@Test
	public void aboutBrowserAndTestScreensShowTheirContent() {
		intro about = start(intro.class);
		// The about page is loaded as data with a base URL, and the check only needs the version
		// 1.0 somewhere in it.
		assertTrue(shadowOf((WebView) about.findViewById(R.id.webIntro)).getLastLoadDataWithBaseURL().data.contains("1.0"));
		WebBrowser browser = start(WebBrowser.class, "url", "http://localhost:8088/");
		assertEquals("http://localhost:8088/", loaded(browser));
		WebView page = (WebView) browser.findViewById(R.id.WV_browser);
		// Returning false for a URL on the local server leaves the WebView to load that URL
		// itself.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost:8088/u/u.jsp"));
		// test01 only has to start and show its remember checkbox.
		assertTrue(start(test01.class).findViewById(R.id.checkBoxRememberPW) != null);
	}
}
