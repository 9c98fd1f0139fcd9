package com.lanrera.security;

import java.io.File;

public class GPKBS2 {
	public GPKBS2(String password) {
	}

	public static String generateSalt() throws Exception {
		return null;
	}

	public static String generateIv() throws Exception {
		return null;
	}

	public static int genRandIterationCount() {
		return 0;
	}

	public void setIterations(int iterations) {
	}

	public byte[] encryptData(byte[] data, String salt, String iv) throws Exception {
		return null;
	}

	public byte[] decryptData(byte[] data, String salt, String iv) throws Exception {
		return null;
	}

	public String encryptFile(File source, File target, String salt, String iv) {
		return null;
	}

	public String decryptFile(File source, File target, String salt, String iv) {
		return null;
	}
}
