/*
 * AES in CBC mode with PKCS5 padding for strings. encrypt turns text into GBK bytes, encrypts them
 * and wraps the result with the package's BASE64 encoder. decrypt undoes those steps in reverse
 * order. Both use the same fixed IV and key handling, so only text made by encrypt with the same
 * key decrypts back.
 */
package com.velvovio.linkwoflowsdk;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES加密解密
public final class AES {
	private AES() {
	}

	// 解密
	protected static String decrypt(String key, String content)
			throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] encrypted = BASE64.decode(content);
		// The IV is the 16 bytes of this ASCII string, which matches the 16-byte AES block size;
		// encrypt builds the same bytes, and CBC needs that to recover the first block.
		AlgorithmParameterSpec paramSpec = new IvParameterSpec(
				"0102030405060708".getBytes());

		// Key bytes come from the platform default charset; AES accepts only 16, 24 or 32 bytes,
		// and any other length makes init throw InvalidKeyException.
		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, paramSpec);

		byte[] decryptedData = cipher.doFinal(encrypted);
		// GBK must match the charset encrypt used, or the text comes back garbled.
		return new String(decryptedData, "GBK");
	}

	// 加密
	protected static String encrypt(String key, String content) throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		AlgorithmParameterSpec paramSpec = new IvParameterSpec(
				"0102030405060708".getBytes());
		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(),
				"AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, paramSpec);

		byte[] encrypted = cipher.doFinal(content.getBytes("GBK"));
		return BASE64.encode(encrypted);
	}

}
