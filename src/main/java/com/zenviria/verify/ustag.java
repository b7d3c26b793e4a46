package com.zenviria.verify;

import android.nfc.tech.NfcV;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * One session with an ISO 15693 tag over NfcV. A block is 4 bytes. Block 15 holds the counter,
 * block 16 the private state and tag type, and a chip command takes its data from the block it
 * is written to (18 on) and answers with one byte.
 */
public class ustag {
	private static final byte FLAGS = 0x02; // high data rate
	private static final byte READ_SINGLE_BLOCK = 0x20;
	private static final byte WRITE_SINGLE_BLOCK = 0x21;
	private static final byte CUSTOM = (byte) 0xA0;
	private static final int RETRIES = 3;
	private NfcV nfcv;

	public ustag(NfcV nfcv) {
		this.nfcv = nfcv;
		try {
			nfcv.connect();
		} catch (IOException e) {
			Log.i("ustag", e.toString());
		}
	}

	// the UID, most significant byte first ("e0...")
	public String getUID() {
		return utility.RearrangeData(utility.getHexString(nfcv.getTag().getId()));
	}

	// private state and tag type, two hex digits each
	public String getPSTT() throws IOException {
		return utility.getHexString(RSB(16)).substring(0, 4);
	}

	// "01" is an e-lock
	public String getTagType() throws IOException {
		return getPSTT().substring(2, 4);
	}

	public String getCounter() throws IOException {
		return utility.RearrangeData(utility.getHexString(RSB(15)));
	}

	public byte[] RSB(int block) throws IOException {
		return Arrays.copyOfRange(transceive(READ_SINGLE_BLOCK, (byte) block), 1, 5);
	}

	// blocks first to first + n
	public byte[] RMBbyRSB(int first, int n) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int block = first; block <= first + n; block++) {
			out.write(RSB(block));
		}
		return out.toByteArray();
	}

	// writes data from the first block on, the last block padded with zeros
	public void WMBbyWSB(int first, byte[] data) throws IOException {
		for (int i = 0; i < data.length; i += 4) {
			byte[] params = new byte[5];
			params[0] = (byte) (first + i / 4);
			System.arraycopy(data, i, params, 1, Math.min(4, data.length - i));
			transceive(WRITE_SINGLE_BLOCK, params);
		}
	}

	// runs chip command c and returns its answer as two hex digits
	public String cmd(String c) throws IOException {
		// a custom command carries the IC manufacturer code, the UID's second byte
		byte[] id = nfcv.getTag().getId();
		byte[] answer = transceive(CUSTOM, id[id.length - 2], (byte) Integer.parseInt(c, 16));
		return String.format("%02x", answer[1] & 0xff);
	}

	public String cmdWithRetryFunction(String c, int block, byte[] data) throws IOException {
		IOException last = null;
		for (int i = 0; i < RETRIES; i++) {
			try {
				WMBbyWSB(block, data);
				return cmd(c);
			} catch (IOException e) {
				last = e;
			}
		}
		throw last;
	}

	public void colse() {
		try {
			nfcv.close();
		} catch (IOException e) {
			Log.i("ustag", e.toString());
		}
	}

	private byte[] transceive(byte command, byte... params) throws IOException {
		byte[] frame = new byte[2 + params.length];
		frame[0] = FLAGS;
		frame[1] = command;
		System.arraycopy(params, 0, frame, 2, params.length);
		return check(nfcv.transceive(frame));
	}

	// an ISO 15693 answer starts with 0, or with the error flag and an error code
	private static byte[] check(byte[] answer) throws IOException {
		if (answer.length == 0 || answer[0] != 0) {
			throw new IOException("tag error " + utility.getHexString(answer));
		}
		return answer;
	}
}
