package standin;

import android.content.Intent;
import android.nfc.NfcAdapter;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in data: the demo tags that both the simulated chips and the cloud server stand-in know
 * (UIDs, secrets, setup passwords), the AC3 both compute, and the tap intent.
 */
public class DemoTags {
	// first generation product tag with offline data (ODK 0001)
	public static final String PRODUCT1 = "e033050004000001";
	// second generation product tag
	public static final String PRODUCT2 = "e033060004000002";
	// e-lock
	public static final String ELOCK = "e033070001000003";
	public static final String ELOCK_SETUP_PWD = "0123456789ABCDEF";

	// uid -> { secret, setup password }
	public static final Map<String, String[]> KNOWN = new LinkedHashMap<>();
	static {
		KNOWN.put(PRODUCT1, new String[] {"5ec7e7a10001", ""});
		KNOWN.put(PRODUCT2, new String[] {"5ec7e7a10002", ""});
		KNOWN.put(ELOCK, new String[] {"5ec7e7a10003", ELOCK_SETUP_PWD});
	}

	public static SimulatedTag product1() {
		SimulatedTag chip = chip(PRODUCT1, 0);
		String name = "高粱酒       ";
		byte[] data = HexFormat.of().parseHex("00".repeat(28) + HexFormat.of().formatHex(name.getBytes(StandardCharsets.UTF_8))
				+ "0750" + "58" + "2024" + "05" + "01" + "10" + "00".repeat(8));
		for (int i = 0; i < data.length; i++) chip.mem[i / 4][i % 4] = data[i];
		chip.mem[17][2] = 1;
		return chip;
	}

	public static SimulatedTag product2() {
		return chip(PRODUCT2, 0);
	}

	public static SimulatedTag elock() {
		return chip(ELOCK, 1);
	}

	private static SimulatedTag chip(String uid, int type) {
		return new SimulatedTag(uid, KNOWN.get(uid)[0], KNOWN.get(uid)[1], type);
	}

	// AC3: the first 10 bytes of HMAC-SHA256 over T1 with the tag's secret
	public static byte[] ac3(String secret, byte[] t1) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] full = mac.doFinal(t1);
			return java.util.Arrays.copyOf(full, 10);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// a tap of the chip, as NfcAdapter delivers it
	public static Intent tap(SimulatedTag chip, String action) {
		return new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, chip.tag());
	}

	public static Intent tap(SimulatedTag chip) {
		return tap(chip, NfcAdapter.ACTION_TAG_DISCOVERED);
	}
}
