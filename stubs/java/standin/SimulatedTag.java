package standin;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Stand-in for a device: a simulated ISO 15693 chip (the tags the app reads) behind INfcTag, the
 * interface through which NfcV.transceive reaches a tag. It keeps its memory, key slots and lock
 * between taps.
 *
 * Memory map, 28 blocks of 4 bytes:
 *   0..14  product data; offline data where the ODK is set
 *   15     counter, least significant byte first
 *   16     private state, tag type ("01" e-lock), lock state (0 closed, 1 open), 0
 *   17     0, 0, ODK least significant byte first
 *   18..22 command data: what a command reads, and what it answers with
 *   23..27 second generation: T1 + "0002" written at 23 gives answer code, AC3, counter,
 *          Verity_Type
 * Data in 18.. and 23.. is stored least significant byte first, as the app writes and reads it.
 * Private: the secret AC3 is computed with, the setup password, ten key slots.
 *
 * Frames: 02 20 b (read block b), 02 21 b d0..d3 (write block b), 02 A0 mfg c (command c).
 * Commands: 01 take T1; 02 make AC3; 11 open or close the lock (record, PWD, TriG); 12 read a key
 * slot ("000000", slot, setup password); 16 set a key (phone, "0000", PWD, setup password); 19
 * delete a slot (as 12); 45 change the setup password (new, old). Answers: 00 / 10 done, 11 no such
 * key or no room, 12 wrong PWD, 19 setup password refused, 02 no T1.
 */
public class SimulatedTag extends INfcTag.Stub {
	private static final HexFormat HEX = HexFormat.of();
	public final String uid;
	final String secret;
	String setupPwd;
	final byte[][] mem = new byte[28][4];
	// each slot: PWD 4, TriG 8, phone 6, state 1, record 1 bytes
	final byte[][] slots = new byte[10][];
	private byte[] t1;

	public SimulatedTag(String uid, String secret, String setupPwd, int tagType) {
		this.uid = uid;
		this.secret = secret;
		this.setupPwd = setupPwd;
		mem[16][1] = (byte) tagType;
	}

	public synchronized String setupPwd() {
		return setupPwd;
	}

	public synchronized boolean lockOpen() {
		return mem[16][2] != 0;
	}

	// the tag as NfcAdapter would hand it over
	public Tag tag() {
		android.os.Bundle extras = new android.os.Bundle();
		extras.putByte("respflags", (byte) 0);
		extras.putByte("dsfid", (byte) 0);
		Tag tag = new Tag(reverse(HEX.parseHex(uid)), new int[] {5}, new android.os.Bundle[] {extras}, 1, 0, this);
		tag.setConnectedTechnology(5);
		return tag;
	}

	@Override
	public synchronized TransceiveResult transceive(int handle, byte[] f, boolean raw) {
		int block = f.length > 2 ? f[2] & 0xff : 0;
		byte[] answer;
		if (f[1] == 0x20 && block < mem.length) {
			answer = new byte[5];
			System.arraycopy(mem[block], 0, answer, 1, 4);
		} else if (f[1] == 0x21 && block < mem.length && f.length == 7) {
			System.arraycopy(f, 3, mem[block], 0, 4);
			if (block == 25 && mem[23][0] == 2 && mem[23][1] == 0) {
				secondGeneration();
			}
			answer = new byte[1];
		} else if (f[1] == (byte) 0xA0 && f.length == 4) {
			answer = new byte[] {0, command(f[3])};
		} else {
			answer = new byte[] {1, 0x0F};
		}
		return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
	}

	private byte command(int c) {
		switch (c) {
		case 0x01:
			t1 = data(18, 10);
			return 0;
		case 0x02:
			if (t1 == null) return 2;
			store(18, DemoTags.ac3(secret, t1));
			t1 = null;
			count();
			return 0;
		case 0x11: {
			byte[] d = data(18, 13);
			int slot = d[0];
			if (slot < 0 || slot > 9 || slots[slot] == null
					|| !Arrays.equals(Arrays.copyOfRange(slots[slot], 4, 12), Arrays.copyOfRange(d, 5, 13))) return 0x11;
			if (!Arrays.equals(Arrays.copyOfRange(slots[slot], 0, 4), Arrays.copyOfRange(d, 1, 5))) return 0x12;
			mem[16][2] ^= 1;
			return 0;
		}
		case 0x12:
		case 0x19: {
			byte[] d = data(18, 12);
			int slot = d[3];
			if (!HEX.formatHex(d, 4, 12).equalsIgnoreCase(setupPwd)) return 0x19;
			if (slot < 0 || slot > 9 || slots[slot] == null) return 0x11;
			if (c == 0x12) store(18, Arrays.copyOfRange(slots[slot], 12, 20));
			else slots[slot] = null;
			return 0x10;
		}
		case 0x16: {
			byte[] d = data(18, 20);
			if (!HEX.formatHex(d, 12, 20).equalsIgnoreCase(setupPwd)) return 0x19;
			for (int i = 0; i < 10; i++) {
				if (slots[i] == null) {
					byte[] s = new byte[20];
					System.arraycopy(d, 8, s, 0, 4);
					byte[] trig = new byte[8];
					new SecureRandom().nextBytes(trig);
					System.arraycopy(trig, 0, s, 4, 8);
					System.arraycopy(d, 0, s, 12, 6);
					s[18] = 1;
					s[19] = (byte) i;
					slots[i] = s;
					store(18, s);
					return 0x10;
				}
			}
			return 0x11;
		}
		case 0x45: {
			byte[] d = data(18, 16);
			if (!HEX.formatHex(d, 8, 16).equalsIgnoreCase(setupPwd)) return 0x19;
			setupPwd = HEX.formatHex(d, 0, 8);
			return 0x10;
		}
		default:
			return 0x0F;
		}
	}

	private void secondGeneration() {
		byte[] written = reverse(bytes(23, 12));
		byte[] result = new byte[20];
		result[0] = 2;
		result[1] = mem[16][0];
		System.arraycopy(reverse(DemoTags.ac3(secret, Arrays.copyOf(written, 10))), 0, result, 2, 10);
		count();
		System.arraycopy(mem[15], 0, result, 12, 4);
		result[16] = mem[16][1];
		for (int i = 0; i < 5; i++) System.arraycopy(result, 4 * i, mem[23 + i], 0, 4);
	}

	private void count() {
		for (int i = 0; i < 4 && ++mem[15][i] == 0; i++);
	}

	// n bytes from block first on, in their written order
	private byte[] bytes(int first, int n) {
		byte[] out = new byte[n];
		for (int i = 0; i < n; i++) out[i] = mem[first + i / 4][i % 4];
		return out;
	}

	// command data as the app meant it, most significant byte first
	private byte[] data(int first, int n) {
		return reverse(bytes(first, n));
	}

	// stores a value least significant byte first
	private void store(int first, byte[] value) {
		byte[] r = reverse(value);
		for (int i = 0; i < r.length; i++) mem[first + i / 4][i % 4] = r[i];
	}

	static byte[] reverse(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
		return r;
	}

	@Override public int connect(int handle, int tech) { return 0; }
	@Override public int reconnect(int handle) { return 0; }
	@Override public int[] getTechList(int handle) { return new int[] {5}; }
	@Override public boolean isNdef(int handle) { return false; }
	@Override public boolean isPresent(int handle) { return true; }
	@Override public NdefMessage ndefRead(int handle) { return null; }
	@Override public int ndefWrite(int handle, NdefMessage msg) { return -1; }
	@Override public int ndefMakeReadOnly(int handle) { return -1; }
	@Override public boolean ndefIsWritable(int handle) { return false; }
	@Override public int formatNdef(int handle, byte[] key) { return -1; }
	@Override public Tag rediscover(int handle) { return null; }
	@Override public int setTimeout(int tech, int timeout) { return 0; }
	@Override public int getTimeout(int tech) { return 0; }
	@Override public void resetTimeouts() { }
	@Override public boolean canMakeReadOnly(int ndefType) { return false; }
	@Override public int getMaxTransceiveLength(int tech) { return 253; }
	@Override public boolean getExtendedLengthApdusSupported() { return false; }
	@Override public boolean isTagUpToDate(long cookie) { return true; }
}
