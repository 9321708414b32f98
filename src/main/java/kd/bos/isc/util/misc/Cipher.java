/*
 * Symmetric encryption of short texts kept in shared caches: AES/CBC with a random IV in front,
 * Base64 encoded. The key is the SHA-256 of the setting isc.cipher.secret, which defaults to the
 * cluster name so every node of a cluster reads what another wrote.
 */
package kd.bos.isc.util.misc;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.instance.Instance;
import kd.bos.isc.util.dt.D;

public final class Cipher {

	private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

	private Cipher() {
	}

	public static String encrypt(String text) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			byte[] data = init(javax.crypto.Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(D.UTF_8));
			byte[] out = Arrays.copyOf(iv, 16 + data.length);
			System.arraycopy(data, 0, out, 16, data.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw D.e(e);
		}
	}

	public static String decrypt(String text) {
		try {
			byte[] in = Base64.getDecoder().decode(text);
			javax.crypto.Cipher c = init(javax.crypto.Cipher.DECRYPT_MODE, Arrays.copyOf(in, 16));
			return new String(c.doFinal(in, 16, in.length - 16), D.UTF_8);
		} catch (GeneralSecurityException e) {
			throw D.e(e);
		}
	}

	private static javax.crypto.Cipher init(int mode, byte[] iv) throws GeneralSecurityException {
		String secret = System.getProperty("isc.cipher.secret", Instance.getClusterName());
		byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(D.UTF_8));
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(ALGORITHM);
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
