/*
 * Formats byte arrays as upper-case hex for logs and parses hex text, using two shared HexFormat
 * instances, one plain and one space-separated.
 */
package org.evdevia.login.pgp.helper;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;

public abstract class HexHelper {
	public static final HexFormat HEX_FORMAT = HexFormat.of().withUpperCase();
	public static final HexFormat HEX_FORMAT_SPC = HEX_FORMAT.withDelimiter(" ");

	public static final String formatHex(byte[] data, int from, int to) {
		if (data == null) {
			return "null";
		}
		return HEX_FORMAT.formatHex(data, from, to);
	}

	public static final String formatHex(byte[] data) {
		if (data == null) {
			return "null";
		}
		return HEX_FORMAT.formatHex(data);
	}

	public static final String formatHexLimit(byte[] data, int limit) {
		if (data == null) {
			return "null";
		}
		if (data.length > limit) {
			// Longer data shows its first limit-3 bytes, then "..." and the last 3 bytes. With
			// limit 10 and 20 bytes that is bytes 0 to 6, then 17 to 19, then "(20bytes)".
			return HEX_FORMAT.formatHex(data, 0, limit - 3) + "..." + HEX_FORMAT.formatHex(data, data.length - 3, data.length) + "(" + data.length + "bytes)";
		} else {
			return HEX_FORMAT.formatHex(data) + "(" + data.length + "bytes)";
		}
	}

	public static final byte[] parseHex(CharSequence hex) {
		return HEX_FORMAT.parseHex(hex);
	}

	/**
	 * Builds a dump with one line per 16 bytes: a four-digit hex offset, the hex bytes in two
	 * groups of eight, and a 17-char text column with a gap after the eighth char.
	 */
	public static final String formatHexBlock(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		char[] plain = new char[17];
		Arrays.fill(plain, ' ');
		for (int pos = 0; pos < data.length; pos += 16) {
			sb.append("\n  ");
			int i = 0;
			for (int j = pos; j < pos + 16 && j < data.length; ++j) {
				byte c = data[j];
				// Control and non-ASCII bytes print as '.'.
				if (c < 32 || c >= 128) {
					plain[i++] = '.';
				} else {
					plain[i++] = (char) c;
				}
				if (i == 8)
					plain[i++] = ' ';
			}
			while (i < 17)
				plain[i++] = ' ';
			String hex = HEX_FORMAT_SPC.formatHex(data, pos, Math.min(pos + 16, data.length));
			// substring(0, 24) ends with the delimiter after byte eight, so rows over eight bytes
			// get a double space between halves. Shorter rows are padded to the full 49-char width
			// so the text columns line up.
			if (hex.length() > 24) {
				sb.append(String.format(Locale.ENGLISH, "%04X: %s %-24s  %s", pos, hex.substring(0, 24), hex.substring(24), String.valueOf(plain)));
			} else {
				sb.append(String.format(Locale.ENGLISH, "%04X: %-49s  %s", pos, hex, String.valueOf(plain)));
			}
		}
		return sb.toString();
	}
}
