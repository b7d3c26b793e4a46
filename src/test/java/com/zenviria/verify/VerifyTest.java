/*
 * Taps demo product tags on the verify screen and checks what it shows. A read tag shows prompt08,
 * the go button opens the server page, and the server's answer calls the tag genuine. A
 * first-generation tag also lists offline data, an unknown tag shows warning09, and a tap with no
 * network shows prompt21. HeldTag slows a tag's frames so that a second tap arrives in the middle
 * of a read. It also counts frames, so a screen launched by a tag can be shown not to read that
 * tag again after a stop and restart.
 */
package com.zenviria.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.DemoTags;
import standin.SimulatedTag;

public class VerifyTest extends PhoneSupport {
	// the tag's AC3 is shown and its button opens the server's page, which finds the tag genuine
	private void verifiedAsGenuine(SimulatedTag chip) throws Exception {
		verify screen = start(verify.class);
		tap(screen, chip);
		assertTrue(text(screen, R.id.TVresult), text(screen, R.id.TVresult).contains(app().getString(R.string.prompt08)));
		click(screen, R.id.BTNgo);
		Intent page = shadowOf(screen).getNextStartedActivity();
		// The page URL must carry f=00. CloudServer's u.jsp treats any f other than 01, 02 and re
		// as plain verification, and the answer page is read through fetch.
		assertTrue(page.getDataString(), page.getDataString().contains("&f=00"));
		assertTrue(fetch(page.getDataString()).contains("正品"));
	}

	@Test
	public void firstGenerationTagWithItsOfflineData() throws Exception {
		verifiedAsGenuine(DemoTags.product1());
		verify screen = start(verify.class);
		tap(screen, DemoTags.product1());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.OffLineDataLayout).getVisibility());
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		// Six offline rows are expected. Each row is a map whose Content holds the value, and the
		// first value is trimmed before the comparison.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("高粱酒", ((Map<?, ?>) list.getAdapter().getItem(0)).get("Content").toString().trim());
		assertEquals("0750 ml", ((Map<?, ?>) list.getAdapter().getItem(1)).get("Content"));
	}

	@Test
	public void secondGenerationTag() throws Exception {
		verifiedAsGenuine(DemoTags.product2());
	}

	@Test
	public void aTapWhileATagIsReadIsIgnored() throws Exception {
		verify screen = start(verify.class);
		// Held, so its frames wait on the latch and the first read is still running when the
		// second tap arrives.
		HeldTag first = new HeldTag(DemoTags.PRODUCT2, 0, true);
		// Both taps go to onNewIntent directly, with no settle between them, so both reach the
		// screen before either read ends.
		screen.onNewIntent(DemoTags.tap(first));
		screen.onNewIntent(DemoTags.tap(DemoTags.product1()));
		// Releasing the latch lets the first read finish. UID stays the first tag's, so the second
		// tap was dropped rather than queued.
		first.go.countDown();
		settle();
		assertEquals(DemoTags.PRODUCT2, screen.UID);
		assertTrue(text(screen, R.id.TVresult), text(screen, R.id.TVresult).contains(app().getString(R.string.prompt08)));
	}

	// the screen that a tap of the chip launched, once stopped and started again: the tag that
	// launched it is not read a second time
	private Activity restarted(Class<? extends Activity> screen, HeldTag chip) {
		// The tech-discovered tap is the launch intent, as when the tag itself starts the screen.
		ActivityController<? extends Activity> launched = Robolectric.buildActivity(screen,
				DemoTags.tap(chip, NfcAdapter.ACTION_TECH_DISCOVERED)).setup();
		settle();
		// The frames counted so far cover the launch read. The count must not grow across pause,
		// stop, restart, start and resume.
		int frames = chip.frames.get();
		launched.pause().stop().restart().start().resume();
		settle();
		assertEquals(frames, chip.frames.get());
		return launched.get();
	}

	@Test
	public void aTagLaunchIsVerifiedOnce() throws Exception {
		// Not held, so the launch read completes during the first settle.
		Activity screen = restarted(verify.class, new HeldTag(DemoTags.PRODUCT2, 0, false));
		assertTrue(text(screen, R.id.TVresult), text(screen, R.id.TVresult).contains(app().getString(R.string.prompt08)));
	}

	@Test
	public void unknownTagAndNoNetworkAreShown() throws Exception {
		verify screen = start(verify.class);
		// The server knows no secret for this uid, so its t1 page answers 110, and the screen is
		// expected to show warning09.
		tap(screen, new SimulatedTag("e033050004999999", "unknown", "", 0));
		assertEquals(app().getString(R.string.warning09), text(screen, R.id.TVresult));
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next tap shows prompt21 instead of a result.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(screen, DemoTags.product1());
		assertEquals(app().getString(R.string.prompt21), text(screen, R.id.TVresult));
	}

	@Test
	public void tagTypeCheckShowsTheType() throws Exception {
		// The manifest must route tech-discovered intents for this package to verify01.
		Intent scan = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setPackage(app().getPackageName());
		assertTrue(app().getPackageManager().queryIntentActivities(scan, 0).stream()
				.anyMatch(r -> r.activityInfo.name.equals(verify01.class.getName())));
		// The chip is built with type 1, and the screen shows its type as 01.
		Activity screen = restarted(verify01.class, new HeldTag(DemoTags.ELOCK, 1, false));
		assertEquals("01", text(screen, R.id.TVresult));
	}
}
