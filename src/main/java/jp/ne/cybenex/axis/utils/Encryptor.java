/*
 * Gives AES encryption and decryption with keys built from byte arrays of any length: getKey
 * hashes the bytes into a key, and encrypt and decrypt both pass that key to one shared helper
 * that runs the cipher once over the whole input. Data encrypted with a key from given bytes can
 * only be decrypted with a key from the same bytes.
 */
package jp.ne.cybenex.axis.utils;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AESによる暗号化と復号を行うクラスです
 * 
 */
public class Encryptor {
	
	// 暗号化の方式
	private static final String ALGORITHM = "AES";
	
	/**
	 * 任意の長さのバイト列からAESの鍵を作ります
	 * @param keyBytes 鍵の元になるバイト列
	 * @return AESの鍵
	 * @throws GeneralSecurityException 
	 */
	public static Key getKey(final byte[] keyBytes) throws GeneralSecurityException {
		// SHA-256 always yields 32 bytes, so a 3-byte or a 100-byte input both become a 256-bit
		// AES key, and equal inputs always give equal keys.
		final byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyBytes);
		return new SecretKeySpec(digest, ALGORITHM);
	}
	
	/**
	 * データを暗号化します
	 * @param data 平文
	 * @param key 鍵
	 * @return 暗号文
	 * @throws GeneralSecurityException 
	 */
	public static byte[] encrypt(final byte[] data, final Key key) throws GeneralSecurityException {
		return __doFinal(Cipher.ENCRYPT_MODE, data, key);
	}
	
	/**
	 * データを復号します
	 * @param data 暗号文
	 * @param key 鍵
	 * @return 平文
	 * @throws GeneralSecurityException 
	 */
	public static byte[] decrypt(final byte[] data, final Key key) throws GeneralSecurityException {
		return __doFinal(Cipher.DECRYPT_MODE, data, key);
	}
	
	/**
	 * 指定のモードでAESの処理を行います
	 */
	private static byte[] __doFinal(final int mode, final byte[] data, final Key key) throws GeneralSecurityException {
		// Only the algorithm name is given, so the provider's default mode and padding apply. No
		// IV is passed to init, and the same call works for both directions.
		final Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}
}
