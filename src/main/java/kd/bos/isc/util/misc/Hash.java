/*
 * Hash texts: md5 as 32 lower-case hex digits, md5i64 as the first 8 digest bytes in a long, and
 * mur16 as the 64-bit Murmur hash of the value's UTF-8 text in 16 lower-case hex digits.
 */
package kd.bos.isc.util.misc;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.script.encoding.Murmur;

public final class Hash {

	private Hash() {
	}

	public static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw D.e(e);
		}
	}

	public static String md5(String s) {
		StringBuilder sb = new StringBuilder(32);
		for (byte b : md5(s.getBytes(D.UTF_8))) {
			sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		}
		return sb.toString();
	}

	public static long md5i64(byte[] data) {
		return ByteBuffer.wrap(md5(data)).getLong();
	}

	public static String mur16(Object value) {
		long h = Murmur.calc64(String.valueOf(value).getBytes(D.UTF_8));
		String s = Long.toHexString(h);
		return "0000000000000000".substring(s.length()) + s;
	}
}
