/*
 * Converts bytes to text and back with a Base64 scheme whose alphabet puts '.' at index 62 and '/'
 * at 63, so its output differs from standard Base64 wherever index 62 occurs. encode emits four
 * characters for every three bytes and pads a short tail with '='. decode reads four-character
 * groups through decodeChar and writes up to three bytes per group into a byte stream.
 */
package com.velvovio.linkwoflowsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class BASE64 {
	private BASE64() {
	}

	// 一组供编码的字符
	private final static char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789./"
			.toCharArray();

	// 把一个编码字符转换为对应的6位数值
	private static int decodeChar(char code) {
		int r;

		// The ranges follow the alphabet order: A-Z give 0-25, a-z give 26-51 and 0-9 give 52-61;
		// any other character except '.', '/' and '=' throws.
		if (code >= 'A' && code <= 'Z') // A..Z
			r = code - 'A';
		else if (code >= 'a' && code <= 'z') // a..z
			r = code - 'a' + 26;
		else if (code >= '0' && code <= '9') // 0..9
			r = code - '0' + 26 + 26;
		else {
			switch (code) {
			case '.': // .
				r = 62;
				break;
			case '/': // /
				r = 63;
				break;
			// Padding counts as zero bits so a padded group still forms a 24-bit value; decodeTo
			// stops before writing the bytes that padding would yield.
			case '=': // padding
				r = 0;
				break;
			default:
				throw new RuntimeException("unexpected code: " + code);
			}
		}
		return r;
	}

	// 把Base64字符串解码后写入输出流
	private static void decodeTo(String s, OutputStream out) throws IOException {

		int len = s.length();
		int pos = 0;

		for (;;) {
			// Whitespace is skipped only before a group, so each group must be four contiguous
			// characters; a trailing group shorter than four throws
			// StringIndexOutOfBoundsException.
			while (pos < len && s.charAt(pos) <= ' ')
				pos++;
			// 已到字符串末尾
			if (pos == len)
				break;

			// 组成一个24位的新对象
			int group = (decodeChar(s.charAt(pos)) << 18)
					+ (decodeChar(s.charAt(pos + 1)) << 12)
					+ (decodeChar(s.charAt(pos + 2)) << 6)
					+ decodeChar(s.charAt(pos + 3));

			// 取最高位的一个字节
			out.write((group >> 16) & 0xff);
			// A '=' in the third place means the group held one real byte, as when "TQ==" gives
			// 0x4D; the loop ends here, so any text after padding is ignored.
			if (s.charAt(pos + 2) == '=')
				break;
			// 取中间有效的一个字节
			out.write((group >> 8) & 0xFF);
			if (s.charAt(pos + 3) == '=')
				break;
			// 取最低位的一个字节
			out.write(group & 0xFF);
			pos += 4;
		}
	}

	// 解码Base64字符串
	protected static byte[] decode(String code) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			decodeTo(code, bout);
		} catch (IOException e) {
			throw new RuntimeException();
		}
		byte[] result = bout.toByteArray();
		try {
			bout.close();
		} catch (IOException e) {
			System.err.println("Error while decoding BASE64: " + e.toString());
		}
		return result;
	}

	// 编码字节数组，和字符串（byte[]）
	protected static String encode(byte[] input) {

		// 编码结尾
		int end = 0;
		int len = input.length;

		// 输出
		StringBuffer buf = new StringBuffer((len * 3) / 2);

		// 编码
		int off = 0;
		// Full three-byte groups are taken while i <= len - 3. For example, "Man" (0x4D 0x61 0x6E)
		// makes group 0x4D616E, with indices 19, 22, 5 and 46, which gives "TWFu". An empty array
		// skips both the loop and the tail and returns "".
		end = len - 3;
		int i = 0;
		int groups = 0;
		for (i = off; i <= end;) {
			// 获得当前扫描三个字节
			int group = (input[i++] & 0xff) << 16
					| (input[i++] & 0xff) << 8
					| (input[i++] & 0xff);

			// 增加第一个字节
			buf.append(alphabet[(group >> 18) & 0x3f]);
			// 增加第e二个字节
			buf.append(alphabet[(group >> 12) & 0x3f]);
			// 增加第三个字节
			buf.append(alphabet[(group >> 6) & 0x3f]);
			// 增加第四个字节
			buf.append(alphabet[group & 0x3f]);

			// 组计数，满15组归零
			if (groups >= 14)
				groups = 0;
			else
				groups++;
		}

		// 扫描剩下的字节
		if (i == off + len - 2) {
			// Two leftover bytes fill 16 bits, and the third index gets two zero bits, so 0x4D
			// 0x61 becomes "TWE=".
			int group = (input[i] & 0xff) << 16
					| (input[i + 1] & 0xff) << 8;
			buf.append(alphabet[(group >> 18) & 0x3f]);
			buf.append(alphabet[(group >> 12) & 0x3f]);
			buf.append(alphabet[(group >> 6) & 0x3f]);
			buf.append("=");
		} else if (i == off + len - 1) {
			// One leftover byte gives two characters and two pads, so 0x4D becomes "TQ==".
			int group = (input[i] & 0xff) << 16;
			buf.append(alphabet[(group >> 18) & 0x3f]);
			buf.append(alphabet[(group >> 12) & 0x3f]);
			buf.append("==");
		}
		return buf.toString();
	}

}
