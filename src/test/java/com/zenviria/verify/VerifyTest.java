package com.zenviria.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;

import standin.DemoTags;
import standin.SimulatedTag;

public class VerifyTest extends JobSupport {
	// the tag's AC3 is shown and its button opens the server's page, which finds the tag genuine
	private void verifiedAsGenuine(SimulatedTag chip) throws Exception {
		verify screen = start(verify.class);
		tap(screen, chip);
		assertTrue(text(screen, R.id.TVresult), text(screen, R.id.TVresult).contains(app().getString(R.string.prompt08)));
		click(screen, R.id.BTNgo);
		Intent page = shadowOf(screen).getNextStartedActivity();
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
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("高粱酒", ((Map<?, ?>) list.getAdapter().getItem(0)).get("Content").toString().trim());
		assertEquals("0750 ml", ((Map<?, ?>) list.getAdapter().getItem(1)).get("Content"));
	}

	@Test
	public void secondGenerationTag() throws Exception {
		verifiedAsGenuine(DemoTags.product2());
	}

	@Test
	public void unknownTagAndNoNetworkAreShown() throws Exception {
		verify screen = start(verify.class);
		tap(screen, new SimulatedTag("e033050004999999", "unknown", "", 0));
		assertEquals(app().getString(R.string.warning09), text(screen, R.id.TVresult));
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(screen, DemoTags.product1());
		assertEquals(app().getString(R.string.prompt21), text(screen, R.id.TVresult));
	}

	@Test
	public void tagTypeCheckShowsTheType() throws Exception {
		Intent scan = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setPackage(app().getPackageName());
		assertTrue(app().getPackageManager().queryIntentActivities(scan, 0).stream()
				.anyMatch(r -> r.activityInfo.name.equals(verify01.class.getName())));
		verify01 screen = start(verify01.class, DemoTags.tap(DemoTags.elock(), NfcAdapter.ACTION_TECH_DISCOVERED));
		assertEquals("01", text(screen, R.id.TVresult));
	}
}
