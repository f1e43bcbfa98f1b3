/*
 * A standard-alphabet Base64 decoder and encoder written by hand. decode reads groups of four
 * characters, skips whitespace between groups, and stops after the first group that holds '='.
 * encode writes full three-byte groups, then pads a one- or two-byte tail with "==" or "=".
 */
package com.velvovio.linkwoflowsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NetNumBASE64 {
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();
	/**
	 * '=' maps to 0 so padded groups still decode; any other character outside the alphabet throws
	 * RuntimeException.
	 */
	private static int decodeChar(char c) {
		if (c >= 'A' && c <= 'Z')
			return (c - 'A');
		if (c >= 'a' && c <= 'z')
			return (c - 'a' + 26);
		if (c >= '0' && c <= '9')
			return (c - '0' + 26 + 26);
		switch (c) {
		case '+':
			return 62;
		case '/':
			return 63;
		case '=':
			return 0;
		default:
			throw new RuntimeException("unexpected code: " + c);
		}
	}

	private static void decodeInto(String base64String, OutputStream out)
			throws IOException {

		int len = base64String.length();
		int i = 0;
		int group;

		while (true) {
			// Whitespace is skipped only before a group; inside a group it reaches decodeChar and
			// throws. A final group shorter than four characters makes charAt throw
			// StringIndexOutOfBoundsException.
			while (i < len && base64String.charAt(i) <= ' ')
				i++;
			if (i == len)
				break;

			group = decodeChar(base64String.charAt(i)) << 18;
			group = group +  (decodeChar(base64String.charAt(i + 1)) << 12);
			group = group + (decodeChar(base64String.charAt(i + 2)) << 6) ;
			group = group + (decodeChar(base64String.charAt(i + 3)));

			// Example "TWE=": 19<<18 + 22<<12 + 4<<6 = 5071104, whose bytes are 77 and 97 ("Ma");
			// the '=' in the fourth place then stops before a third byte.
			out.write((group >> 16) & 255);

			if (base64String.charAt(i + 2) == '=')
				break;
		
			out.write((group >> 8) & 255);
			
			if (base64String.charAt(i + 3) == '=')
				break;
		
			out.write((group) & 255);
			
			i += 4;
			
		}
	}

	public static byte[] decode(String base64String) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			decodeInto(base64String, out);
		} catch (IOException e) {
			// The IOException is rethrown as a RuntimeException with no message.
			throw new RuntimeException();
		}
		byte[] result = out.toByteArray();
		try {
			out.close();
		} catch (IOException ex) {
			System.err.println("Error while decoding BASE64: " + ex.toString());
		}
		return result;
	}

	public static String encode(byte[] b) {

		int len = b.length;
		StringBuffer buf = new StringBuffer((int) (b.length * 1.5));

		int group;
		// Example length 5: the loop encodes bytes 0 to 2, leaves i at 3 (len-2), and the two-byte
		// branch adds three characters and one "=".
		int limit = len - 3;
		int i = 0;
		int count = 0;

		while (i <= limit) {
			group = ((b[i] & 0xff) << 16) | ((b[i + 1] & 0xFF) << 8)
					| (b[i + 2] & 0xFF);

			buf.append(ALPHABET[(group >> 18) & 0x3f]);
			buf.append(ALPHABET[(group >> 12) & 0x3f]);
			buf.append(ALPHABET[(group >> 6) & 0x3f]);
			buf.append(ALPHABET[group & 0x3f]);

			i += 3;
			if (count++ >= 14)
				count = 0;
		}

		// An empty array skips the loop and both tail branches (i=0 is neither -2 nor -1), giving
		// "".
		if (i == b.length - 2) {

			group = ((b[i] & 0xFF) << 16) | ((b[i + 1] & 0xFF) << 8);

			buf.append(ALPHABET[(group >> 18) & 0x3f]);
			buf.append(ALPHABET[(group >> 12) & 0x3f]);
			buf.append(ALPHABET[(group >> 6) & 0x3f]);
			buf.append("=");

		} else if (i == b.length - 1) {

			group = ((b[i] & 0xFF) << 16);

			buf.append(ALPHABET[(group >> 18) & 0x3f]);
			buf.append(ALPHABET[(group >> 12) & 0x3f]);
			buf.append("==");
		}

		return buf.toString();
	}
}
