package com.ellevio.lib.dev.rfid.util.v2;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <code>AES128</code>
 * <p>
 * This class provides a AES-128 Symmetric Key Algorithm.
 */
public class AES128 {

	private static final String TAG = AES128.class.getSimpleName();

	/**
	 * Decrypts data with AES-128, in CBC mode when an initialization vector is given, otherwise in ECB mode.
	 * 
	 * @param data The data to be decrypted
	 * @param iv The initialization vector, or null
	 * @param key The aes 128 key
	 * @return The decrypted data, or null if the key or vector is invalid or decryption fails
	 */
	public static byte[] decrypt(byte[] data, byte[] iv, byte[] key) {

		// The key must be exactly 16 bytes. A null or other-length key returns null without
		// throwing.
		if (key == null || key.length != 16)
			return null;

		// A null vector selects ECB and a 16-byte vector selects CBC. Any other vector length
		// skips the cipher and returns null.
		if (iv == null || iv.length == 16) {
			
			try {
				
				Cipher cipher = null;
				
				if (iv != null) {
					
					final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

					// With NoPadding, the data length must be a multiple of 16, e.g. 32 bytes, not
					// 30. Otherwise doFinal throws, and the catch below turns that into a null
					// result.
					cipher = Cipher.getInstance("AES/CBC/NoPadding");
					cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
					
				} else {
					
					final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

					cipher = Cipher.getInstance("AES/ECB/NoPadding");
					cipher.init(Cipher.DECRYPT_MODE, skeySpec);					
				}
				
				return cipher.doFinal(data);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Encrypts data with AES-128, in CBC mode when an initialization vector is given, otherwise in ECB mode.
	 * 
	 * @param data The data to be encrypted
	 * @param iv The initialization vector, or null
	 * @param key The aes 128 key
	 * @return The encrypted data, or null if the key or vector is invalid or encryption fails
	 */
	public static byte[] encrypt(byte[] data, byte[] iv, byte[] key) {

		// The key must be exactly 16 bytes. A null or other-length key returns null without
		// throwing.
		if (key == null || key.length != 16)
			return null;

		// A null vector selects ECB and a 16-byte vector selects CBC. Any other vector length
		// returns null.
		if (iv == null || iv.length == 16) {

			try {
				
				Cipher cipher = null;
				
				if (iv != null) {
					
					final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

					// With NoPadding, the plaintext length must already be a multiple of 16. A
					// shorter tail makes doFinal throw, which yields null here.
					cipher = Cipher.getInstance("AES/CBC/NoPadding");
					cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
					
				} else {
					
					final SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

					cipher = Cipher.getInstance("AES/ECB/NoPadding");
					cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				}
				
				return cipher.doFinal(data);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

}
