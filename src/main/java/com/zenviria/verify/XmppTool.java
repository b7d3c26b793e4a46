/*
 * Lazily builds a single Smack XMPPConnection to port 5222 of the host in the IMurl string, and
 * reconnects it on each getConnection if it is not connected. All three methods synchronize on the
 * class, so the shared static con is not created twice. closeConnection disconnects and clears it,
 * so the next getConnection builds a new configuration.
 */
package com.zenviria.verify;

import android.app.ActivityThread;
import android.net.Uri;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * The one XMPP connection of the app, to the host that the setting IMurl names.
 */
public class XmppTool {
	private static final int PORT = 5222;
	private static final String SERVICE = "im.example";
	private static XMPPConnection con;

	public static synchronized XMPPConnection getConnection() throws XMPPException {
		if (con == null) {
			String host = Uri.parse(ActivityThread.currentApplication().getString(R.string.IMurl)).getHost();
			ConnectionConfiguration config = new ConnectionConfiguration(host, PORT, SERVICE);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			con = new XMPPConnection(config);
		}
		if (!con.isConnected()) {
			con.connect();
		}
		return con;
	}

	public static synchronized boolean isConnected() {
		// Reports login, not only an open socket: an unauthenticated connection gives false.
		return con != null && con.isAuthenticated();
	}

	public static synchronized void closeConnection() {
		if (con != null) {
			con.disconnect();
			con = null;
		}
	}
}
