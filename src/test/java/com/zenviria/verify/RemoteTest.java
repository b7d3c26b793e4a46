/*
 * Covers remote verification. RemoteVerify is started with a FROM extra holding the --RV## request
 * and shows the request's fields. It rejects a tap on a tag of another kind, shows a message for a
 * product other than the requested one, and reports a read of the requested product to the
 * server's replies. It shows prompt35 when the server is gone before it reports. Back on that
 * screen sends a NOTIME reply, and a chat message to the user logged in on the main menu makes the
 * menu start RemoteVerify.
 */
package com.zenviria.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;
import standin.DemoTags;

public class RemoteTest extends PhoneSupport {
	/**
	 * Semicolon-separated request. The screen shows its second and fifth fields and the product
	 * uid, upper-cased, as the format checks below expect.
	 */
	static final String REQUEST = "R1;shop01;" + DemoTags.PRODUCT1 + ";v1;wine";

	@Test
	public void remoteVerificationIsReportedToTheServer() throws Exception {
		RemoteVerify screen = start(RemoteVerify.class, "FROM", "--RV##;" + REQUEST);
		String upper = DemoTags.PRODUCT1.toUpperCase();
		// startsWith leaves room for any text the screen adds after prompt24.
		assertTrue(text(screen, R.id.TVresult).startsWith(String.format(app().getString(R.string.prompt24), "SHOP01", upper, "WINE")));
		deliver(screen, otherTap());
		assertEquals(app().getString(R.string.warning11), text(screen, R.id.TVresult));
		assertEquals(View.GONE, screen.findViewById(R.id.circleProgressBar).getVisibility());
		tap(screen, DemoTags.product2());
		// The other product's message names the requested product and is followed by prompt01 and
		// a newline.
		assertEquals(String.format(app().getString(R.string.prompt29) + app().getString(R.string.prompt01) + "\n", "SHOP01", "WINE", upper),
				text(screen, R.id.TVresult));
		tap(screen, DemoTags.product1());
		assertTrue(text(screen, R.id.TVresult).startsWith(String.format(app().getString(R.string.prompt28), "")));
		// A matching read sends the server a reply that begins with the product uid.
		assertTrue(server.replies.toString(), server.replies.get(server.replies.size() - 1).startsWith(DemoTags.PRODUCT1 + ";"));

		// the tag is read, then the server goes down before the result is reported
		screen = start(RemoteVerify.class, "FROM", "--RV##;" + REQUEST);
		// Called directly rather than through tap, so no settle runs yet. The loop waits for the
		// app's reading thread to end, while the result it posted stays on the main looper, so the
		// server is already down when the screen reports.
		screen.onNewIntent(DemoTags.tap(DemoTags.product1()));
		while (busy()) Thread.sleep(20);
		// The next @Before start() creates a new server, so later tests do not see this one
		// stopped.
		CloudServer.stop();
		settle();
		assertEquals(app().getString(R.string.prompt35), text(screen, R.id.TVresult));
		assertEquals(View.GONE, screen.findViewById(R.id.circleProgressBar).getVisibility());
	}

	@Test
	public void backRejectsTheRequest() {
		RemoteVerify screen = start(RemoteVerify.class, "FROM", "--RV##;" + REQUEST);
		// Back goes straight to onKeyDown, and the reply that follows carries NOTIME and the
		// request's second field upper-cased.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		assertEquals(DemoTags.PRODUCT1 + ";NOTIME;SHOP01", server.replies.get(server.replies.size() - 1));
	}

	@Test
	public void aChatFromTheVerifierOpensRemoteVerify() throws Exception {
		// Credentials saved under HiddenSettings make the main menu log in to the IM server when
		// it starts, as its toast shows.
		app().getSharedPreferences("HiddenSettings", 0).edit().putString("USERID", "demo24").putString("PWD", "000000").commit();
		mainmenu menu = start(mainmenu.class);
		XMPPConnection verifier = null;
		try {
			assertEquals("demo24 Login Success!!", ShadowToast.getTextOfLatestToast());
			// The verifier side connects without TLS to an XMPP server on the local machine at
			// port 5222, which must accept the verifier account.
			ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "im.example");
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			verifier = new XMPPConnection(config);
			verifier.connect();
			verifier.login("verifier", "verifier");
			Chat chat = verifier.getChatManager().createChat("demo24@im.example", null);
			// An empty message is sent before the request, and the request must still start the
			// screen.
			chat.sendMessage(new org.jivesoftware.smack.packet.Message());
			chat.sendMessage(REQUEST);
			Intent request = null;
			// Polls up to 250 times at 20 ms, idling the looper each round, because the message
			// arrives asynchronously.
			for (int i = 0; i < 250 && request == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
				request = shadowOf(menu).getNextStartedActivity();
			}
			assertEquals("--RV##;" + REQUEST, request.getStringExtra("FROM"));
			RemoteVerify screen = start(RemoteVerify.class, request);
			tap(screen, DemoTags.product1());
			assertTrue(text(screen, R.id.TVresult), text(screen, R.id.TVresult).startsWith(String.format(app().getString(R.string.prompt28), "")));
		} finally {
			// Closed in finally so that neither connection outlives a failed test.
			XmppTool.closeConnection();
			if (verifier != null) verifier.disconnect();
		}
	}
}
