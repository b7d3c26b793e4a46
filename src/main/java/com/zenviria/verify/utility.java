package com.zenviria.verify;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Hex helpers, alerts, chip answers and the calls to the vendor's server that the screens share.
 */
public class utility {
	// token the server handed to the last cloud page
	public static String TK = "";
	// language and country joined, e.g. "zhTW"
	public static String Language = "";

	// lowercase hex, two digits a byte
	public static String getHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	// hex digits of either case to bytes
	public static byte[] hexstr2byte(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	// reverses the byte order of a hex string: "a1b2c3" gives "c3b2a1"
	public static String RearrangeData(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = hex.length() - 2; i >= 0; i -= 2) {
			sb.append(hex, i, i + 2);
		}
		return sb.toString();
	}

	public static boolean HexValidator(String s) {
		return s.matches("[0-9a-fA-F]+");
	}

	// the phone as the 12 hex digits of a key slot: its last 12 digits, padded with zeros
	public static String PhoneNoFormat(String PhoneNo) {
		String digits = "000000000000" + (PhoneNo == null ? "" : PhoneNo.replaceAll("[^0-9a-fA-F]", ""));
		return digits.substring(digits.length() - 12);
	}

	public static void alert(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.BTNok, null).show();
	}

	// the text of string tagresp<cmd><answer>, or tagresp9999 for an answer it does not name
	public static String ResponseMSG(Context context, String cmd, String answer) {
		int id = context.getResources().getIdentifier("tagresp" + cmd + answer, "string", context.getPackageName());
		return context.getString(id != 0 ? id : R.string.tagresp9999);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isConnectedToServer(String url, int timeout) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.getResponseCode();
			con.disconnect();
			return true;
		} catch (IOException e) {
			Log.i("isConnectedToServer", e.toString());
			return false;
		}
	}

	// T1 (20 hex digits) for the tag, or the server's error code such as "110" for an unknown tag
	public static String getT1(String url, String uid) {
		return getT1(url, uid, "");
	}

	public static String getT1(String url, String uid, String blocks) {
		try {
			return get(url + "u/t1.jsp?uid=" + uid + "&b=" + blocks);
		} catch (IOException e) {
			Log.i("getT1", e.toString());
			return "";
		}
	}

	// reports a remote verification's result; the server answers with its receipt
	public static String RVreturn(String url, String uid) throws IOException {
		Log.i("RVreturn", uid);
		return get(url);
	}

	private static String get(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(5000);
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8").trim();
		} finally {
			con.disconnect();
		}
	}
}
