/*
 * Base for the app's Robolectric tests. Before each test it brings up the local cloud server with
 * the demo lock's setup password, enables the NFC feature and adapter, and gives the phone a fixed
 * device id. Screens are started through Robolectric controllers. Every helper that clicks, taps,
 * delivers an intent or presses a dialog button then calls settle, which idles the main looper
 * until the app's own threads have ended, so the assertions that follow see a finished result. The
 * web helpers fetch server pages directly and hand a result to a screen's HTMLOUT hook, as the
 * page's script would.
 */
package com.zenviria.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import standin.CloudServer;
import standin.DemoTags;
import standin.SimulatedTag;

/**
 * A phone with NFC on and the cloud server stand-in up; screens are started, tapped and clicked as
 * their users do, and cloud pages are fetched and answered as the page's script would report them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneSupport {
	/**
	 * Key password that the setup helpers type into each form.
	 */
	static final String PWD = "12345678";
	/**
	 * Shared by all tests. CloudServer.start returns the instance already running if there is one,
	 * so its maps (setupPwds, replies and the rest) carry over between tests until the server is
	 * stopped.
	 */
	static CloudServer server;

	@Before
	public void phoneWithNfc() throws Exception {
		server = CloudServer.start();
		// Puts back the demo lock's setup password, because a reused server may still hold one
		// that an earlier test changed.
		server.setupPwds.put(DemoTags.ELOCK, DemoTags.ELOCK_SETUP_PWD);
		// The hardware flag, the system feature and the enabled default adapter are each set, so
		// the screens find NFC present and on.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(true);
		// Screens that read the device id are allowed to and get this fixed value.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("355000000000001");
	}

	// setuppwdinput -> pwdinput -> setkeyprocess, tapped on the lock
	static Activity keyThroughSetupForms(Activity setup, SimulatedTag lock, String name) throws Exception {
		// Each next() starts the screen that the previous click launched, so the forms must be
		// filled in this order, and the lock is tapped on the last screen.
		type(setup, R.id.editTextElockName, name);
		type(setup, R.id.editTextSetupPWD, lock.setupPwd());
		click(setup, R.id.BTNnext);
		Activity pwd = next(setup);
		type(pwd, R.id.editTextPWD, PWD);
		click(pwd, R.id.BTNok);
		Activity process = next(pwd);
		tap(process, lock);
		return process;
	}

	// setkey -> setkeyprocess with the given setup password, tapped on the lock
	static Activity setKeyWith(String setupPwd, SimulatedTag lock) throws Exception {
		setkey form = start(setkey.class);
		type(form, R.id.editTextSetupPWD, setupPwd);
		type(form, R.id.editTextPWD, PWD);
		click(form, R.id.BTNok);
		Activity process = next(form);
		tap(process, lock);
		return process;
	}

	// a key set with the lock's setup password, the key's password remembered
	static void setKey(SimulatedTag lock) throws Exception {
		Activity process = setKeyWith(lock.setupPwd(), lock);
		assertEquals(app().getString(R.string.tagresp1610), text(process, R.id.TVresult));
		click(process, R.id.checkBoxRememberPW);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Extras come as name/value pairs, so start(cls, "FROM", "x") puts FROM=x. The count must be
	 * even, or the last name reads past the array.
	 */
	static <T extends Activity> T start(Class<T> screen, String... extras) {
		Intent intent = new Intent(app(), screen);
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		return start(screen, intent);
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() runs create, start, post-create, resume and visible, and settle then lets any
		// work those steps began finish.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	// the screen that this one started last, running
	static Activity next(Activity from) throws ClassNotFoundException {
		// Takes the oldest unread started intent and runs its component with that same intent, so
		// the extras the screen put on it reach the new screen. A screen that started nothing
		// gives null here, and the call fails with a NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/**
	 * This also consumes the intent, so a later next() or nextName sees the one after it.
	 */
	static String nextName(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * DemoTags.tap builds the NFC intent for the simulated chip, which is delivered as a new
	 * intent to the screen already in front.
	 */
	static void tap(Activity screen, SimulatedTag chip) throws Exception {
		deliver(screen, DemoTags.tap(chip));
	}

	// a tap of a tag that is not ISO 15693 (an NfcA one)
	static Intent otherTap() {
		Tag tag = new Tag(new byte[] {4, 3, 2, 1}, new int[] {1}, new Bundle[] {new Bundle()}, 1, 0, null);
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	// a demo chip that counts the frames it answers and, while held, answers none
	static class HeldTag extends SimulatedTag {
		/**
		 * Counts the frames that got past the latch, which restarted() compares before and after a
		 * restart.
		 */
		final AtomicInteger frames = new AtomicInteger();
		/**
		 * A count of one holds every frame until the test counts it down. A count of zero lets
		 * frames through at once.
		 */
		final CountDownLatch go;

		HeldTag(String uid, int type, boolean held) {
			// The uid must be in DemoTags.KNOWN. Its two stored strings are the same secret and
			// setup password that CloudServer loads for that uid.
			super(uid, DemoTags.KNOWN.get(uid)[0], DemoTags.KNOWN.get(uid)[1], type);
			go = new CountDownLatch(held ? 1 : 0);
		}

		@Override
		public TransceiveResult transceive(int handle, byte[] frame, boolean raw) {
			try {
				// The wait lasts at most ten seconds and its result is ignored, so a latch that is
				// never counted down delays each frame rather than blocking it for good.
				go.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			frames.incrementAndGet();
			return super.transceive(handle, frame, raw);
		}
	}

	static void deliver(Activity screen, Intent intent) throws Exception {
		// onNewIntent is protected on Activity, so it is called by reflection. invoke dispatches
		// virtually, so the screen's own override runs.
		Method onNewIntent = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
		onNewIntent.setAccessible(true);
		onNewIntent.invoke(screen, intent);
		settle();
	}

	// runs the main looper until no worker of the app is left and nothing is posted, twice in a row
	static void settle() {
		try {
			// Up to 500 rounds with a 20 ms sleep each, about ten seconds, before the test fails.
			for (int i = 0, quiet = 0; i < 500; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				// A round is quiet only when no app thread is running and the looper has nothing
				// due. Two quiet rounds in a row are needed, so that a result a worker posted just
				// before ending is still run.
				quiet = busy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
				if (quiet == 2) return;
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		fail("the app's workers did not end");
	}

	static boolean busy() {
		// Every live thread except the caller is scanned. A thread counts as the app's if its
		// class or any frame on its stack is in the app's package, which covers both the app's
		// Thread subclasses and plain threads running its code.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread()) continue;
			if (t.getKey().getClass().getName().startsWith("com.zenviria.verify.")) return true;
			for (StackTraceElement frame : t.getValue()) {
				if (frame.getClassName().startsWith("com.zenviria.verify.")) return true;
			}
		}
		return false;
	}

	static AlertDialog dialog() {
		// This is the latest dialog shown by any screen, so a test must press it before another
		// dialog appears.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		settle();
	}

	static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static String loaded(Activity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.WV_browser)).getLastLoadedUrl();
	}

	// hands a page's result to the screen's HTMLOUT hook, as the page's script does
	static void report(Activity screen, String result) throws Exception {
		// Finds the object the screen registered under HTMLOUT and calls its showHTML.
		// setAccessible lets the call through even when that object's class is not public.
		Object hook = shadowOf((WebView) screen.findViewById(R.id.WV_browser)).getJavascriptInterface("HTMLOUT");
		Method showHTML = hook.getClass().getMethod("showHTML", String.class);
		showHTML.setAccessible(true);
		showHTML.invoke(hook, result);
		settle();
	}

	// the result of the page at url; a page that asks is answered through its form whose action
	// is given (null: the first), with the given name/value pairs
	static String result(String url, String action, String... answers) throws Exception {
		// A page with a result div gives its text at once, for example state=close;tk=...
		String page = fetch(url);
		Matcher result = Pattern.compile("<div id=\"result\">(.*?)</div>").matcher(page);
		if (result.find()) return result.group(1);
		// Forms are tried in page order. With action null the first form is taken; otherwise forms
		// with a different action are skipped.
		Matcher form = Pattern.compile("<form action=\"([^\"]*)\"[^>]*>(.*?)</form>").matcher(page);
		while (form.find()) {
			if (action != null && !form.group(1).equals(action)) continue;
			Map<String, String> fields = new LinkedHashMap<>();
			// Hidden fields go in first, then the answers are put over them, so an answer that has
			// a hidden field's name replaces its value. LinkedHashMap keeps that order in the
			// query.
			Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form.group(2));
			while (hidden.find()) fields.put(hidden.group(1), hidden.group(2));
			for (int i = 0; i < answers.length; i += 2) fields.put(answers[i], answers[i + 1]);
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> f : fields.entrySet()) {
				query.append(query.length() == 0 ? "?" : "&").append(f.getKey()).append('=').append(URLEncoder.encode(f.getValue(), "UTF-8"));
			}
			// The action is resolved against the page's URL, and the answer page is read the same
			// way, with action null, until a result div appears. A page with neither a result nor
			// a form ends in the AssertionError below.
			return result(new URL(new URL(url), form.group(1) + query).toString(), null);
		}
		throw new AssertionError("no result and no form in " + page);
	}

	static String fetch(String url) throws Exception {
		// Page URLs on the vendor host are pointed at CAurl from the app's strings, so links in
		// pages are fetched from the local server. Other URLs are opened as given.
		try (InputStream in = new URL(url.replaceFirst("^https?://www\\.vendor\\.example/", app().getString(R.string.CAurl))).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
