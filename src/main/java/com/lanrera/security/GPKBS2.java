/*
 * Wraps one password: every encrypt or decrypt call derives the key anew from it, the given salt
 * and the current iteration count. Decryption therefore needs the same salt, IV and iterations
 * used to encrypt, and the class keeps neither salt nor IV.
 */
package com.lanrera.security;

import com.lanrera.embedbrow.GUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption: the AES key is PBKDF2 (HmacSHA1) of the password and salt, the cipher
 * AES-CBC with PKCS5 padding. Salts and IVs are hex strings as GUtils.bytesToHex writes them.
 */
public class GPKBS2 {
	/**
	 * Key size in bits, so the derived key is 32 bytes and AES runs with a 256-bit key.
	 */
	private static final int KEY_LENGTH = 256;
	private static final SecureRandom random = new SecureRandom();
	private final String password;
	/**
	 * The default count; setIterations changes it for every later call on this object.
	 */
	private int iterations = 1000;

	public GPKBS2(String password) {
		this.password = password;
	}

	public static String generateSalt() throws Exception {
		// 16 bytes, written as 32 hex characters.
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		return GUtils.bytesToHex(salt);
	}

	public static String generateIv() throws Exception {
		// 16 bytes, the AES block size that CBC needs for its IV.
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		return GUtils.bytesToHex(iv);
	}

	public static int genRandIterationCount() {
		// nextInt(1000) gives 0 to 999, so the count runs from 1000 to 1999.
		return 1000 + random.nextInt(1000);
	}

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}

	private Cipher getCipher(int mode, String salt, String iv) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), GUtils.hexToBytes(salt), iterations, KEY_LENGTH);
		// The derivation runs on every call and costs the full iteration count each time.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(GUtils.hexToBytes(iv)));
		return cipher;
	}

	public byte[] encryptData(byte[] data, String salt, String iv) throws Exception {
		return getCipher(Cipher.ENCRYPT_MODE, salt, iv).doFinal(data);
	}

	public byte[] decryptData(byte[] data, String salt, String iv) throws Exception {
		return getCipher(Cipher.DECRYPT_MODE, salt, iv).doFinal(data);
	}

	public String encryptFile(File source, File target, String salt, String iv) {
		return cryptFile(Cipher.ENCRYPT_MODE, source, target, salt, iv);
	}

	public String decryptFile(File source, File target, String salt, String iv) {
		return cryptFile(Cipher.DECRYPT_MODE, source, target, salt, iv);
	}

	/** Returns the target's path when done, "*ERROR:..." otherwise. */
	private String cryptFile(int mode, File source, File target, String salt, String iv) {
		try {
			Cipher cipher = getCipher(mode, salt, iv);
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					// update can hold back a partial block and return null; doFinal later writes
					// the rest with its padding.
					byte[] part = cipher.update(buf, 0, n);
					if (part != null) out.write(part);
				}
				// Any exception here, such as a padding failure on decryption, returns the error
				// string; bytes already written stay in the target.
				out.write(cipher.doFinal());
			} finally {
				in.close();
				out.close();
			}
			return target.getAbsolutePath();
		} catch (Exception e) {
			return "*ERROR:" + e.toString();
		}
	}
}
