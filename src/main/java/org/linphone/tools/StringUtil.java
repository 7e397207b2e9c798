package org.linphone.tools;

import android.content.Context;
import android.text.TextUtils;

import java.security.MessageDigest;

/**
 * String helpers of the door and phone-book screens.
 */
public class StringUtil {
	/** Door locks advertise themselves as "SY" or "SY_" followed by their serial. */
	private static final String LOCK_PREFIX = "SY";

	public static String getNoNull(String s) {
		return s == null ? "" : s;
	}

	/** The digits of a phone number, without spaces, dashes or a +86 / 0086 country prefix. */
	public static String getNormalNumber(String number) {
		// Only digits and '+' are kept before the prefix check. For example, "+86 138-0000-1111"
		// becomes "+8613800001111" and then "13800001111".
		String n = getNoNull(number).replaceAll("[^0-9+]", "");
		if (n.startsWith("+86"))
			n = n.substring(3);
		else if (n.startsWith("0086"))
			n = n.substring(4);
		// Any '+' left after the prefix check is dropped, so other country codes stay as plain
		// digits.
		return n.replace("+", "");
	}

	/** The serial of a lock's bluetooth name: "SY_0A1B2C" gives "0A1B2C"; other names stay as they are. */
	public static String splitBluetoothName(String bluetoothName) {
		String name = getNoNull(bluetoothName).trim();
		// The "SY_" form is checked first; otherwise "SY_0A" would keep its underscore as "_0A".
		if (name.startsWith(LOCK_PREFIX + "_"))
			return name.substring(LOCK_PREFIX.length() + 1);
		if (name.startsWith(LOCK_PREFIX))
			return name.substring(LOCK_PREFIX.length());
		return name;
	}

	/** The name shown for a door lock, or "" when the device is not a lock. */
	public static String getLockName(Context context, String bluetoothName) {
		// The prefix check is case-sensitive, so a name starting "sy" is not a lock.
		if (TextUtils.isEmpty(bluetoothName) || !bluetoothName.startsWith(LOCK_PREFIX))
			return "";
		return "门禁" + splitBluetoothName(bluetoothName);
	}

	/**
	 * The open-door message sent to a lock: serial, user and time, signed with the user's key as
	 * the MD5 of those fields and the key.
	 */
	public static String getSendMsg(long openTime, String lockSerial, String userName, String encodeKey) {
		// The signature covers these fields plus the key, joined by commas. Changing the order or
		// the separator changes every signature.
		String body = getNoNull(lockSerial) + "," + getNoNull(userName) + "," + openTime;
		return body + "," + md5(body + "," + getNoNull(encodeKey));
	}

	private static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			// Every Java platform must provide MD5 and UTF-8, so this is not expected to throw.
			throw new IllegalStateException(e);
		}
	}
}
