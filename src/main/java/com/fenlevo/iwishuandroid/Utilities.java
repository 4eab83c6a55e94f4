/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lowercase hex characters; the
 * input is encoded with the platform's default charset.
 */
package com.fenlevo.iwishuandroid;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utilities {

	public static String md5(String in) {
	    MessageDigest digest;
	    String toRet = null;
	    
	    try {
	        digest = MessageDigest.getInstance("MD5");
	        digest.reset();
	        digest.update(in.getBytes());
	        byte[] a = digest.digest();
	        int len = a.length;
	        StringBuilder sb = new StringBuilder(len << 1);
	        for (int i = 0; i < len; i++) {
	            // High nibble first: byte 0xA3 gives 10 then 3, appended as "a3". The masks keep
	            // negative bytes from producing out-of-range digits.
	            sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
	            sb.append(Character.forDigit(a[i] & 0x0f, 16));
	        }
	        toRet = sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }    
	    // Null when no MD5 implementation is available.
	    return toRet;
	}
}
