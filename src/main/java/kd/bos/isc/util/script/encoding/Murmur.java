/*
 * Murmur hashes: calc32 is MurmurHash3 (x86, 32 bit) over the values' text, calc64 is
 * MurmurHash64A over bytes. Seeds are 0.
 */
package kd.bos.isc.util.script.encoding;

import java.nio.charset.StandardCharsets;

/**
 * Static helpers only; the private constructor stops instantiation.
 */
public final class Murmur {

	private Murmur() {
	}

	/**
	 * The values' texts (null as "null") are joined with a 0 character between them.
	 */
	public static int calc32(Object[] values) {
		// Joining before hashing makes ["ab"] and ["a","b"] hash different texts, because the
		// separator is included; the joined text is hashed as UTF-8 bytes.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append('\0');
			}
			sb.append(values[i]);
		}
		return calc32(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static int calc32(byte[] data) {
		final int c1 = 0xcc9e2d51, c2 = 0x1b873593;
		// end is the length rounded down to a multiple of 4; for n = 7, end = 4 and three tail
		// bytes remain.
		int h = 0, n = data.length, end = n & ~3;
		for (int i = 0; i < end; i += 4) {
			// Little-endian; the top byte is not masked because shifting it by 24 discards any
			// sign-extension bits.
			int k = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | data[i + 3] << 24;
			k = Integer.rotateLeft(k * c1, 15) * c2;
			h = Integer.rotateLeft(h ^ k, 13) * 5 + 0xe6546b64;
		}
		int k = 0;
		// The cases fall through on purpose: a 3-byte tail builds all three bytes into k, and a
		// zero tail skips the mix.
		switch (n & 3) {
		case 3:
			k = (data[end + 2] & 0xff) << 16;
		case 2:
			k |= (data[end + 1] & 0xff) << 8;
		case 1:
			k |= data[end] & 0xff;
			h ^= Integer.rotateLeft(k * c1, 15) * c2;
		default:
		}
		h ^= n;
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		return h ^ (h >>> 16);
	}

	public static long calc64(byte[] data) {
		final long m = 0xc6a4a7935bd1e995L;
		final int r = 47;
		int n = data.length, end = n & ~7;
		// n is promoted to long before the multiply, so the seed term cannot overflow int.
		long h = n * m;
		for (int i = 0; i < end; i += 8) {
			long k = 0;
			// Reads the eight bytes little-endian by shifting in from the highest index down.
			for (int j = 7; j >= 0; j--) {
				k = k << 8 | (data[i + j] & 0xff);
			}
			k *= m;
			k ^= k >>> r;
			k *= m;
			h ^= k;
			h *= m;
		}
		if ((n & 7) != 0) {
			// A tail of 1 to 7 bytes is folded in at its byte positions, then multiplied once.
			for (int j = (n & 7) - 1; j >= 0; j--) {
				h ^= (long) (data[end + j] & 0xff) << (8 * j);
			}
			h *= m;
		}
		h ^= h >>> r;
		h *= m;
		return h ^ (h >>> r);
	}
}
