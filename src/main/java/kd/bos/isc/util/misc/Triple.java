/*
 * An immutable triple; usable as a map key.
 */
package kd.bos.isc.util.misc;

import java.util.Objects;

public class Triple<A, B, C> {
	private final A a;
	private final B b;
	private final C c;

	public Triple(A a, B b, C c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	public C getC() {
		return c;
	}

	@Override
	public int hashCode() {
		// The hash is built from all three parts in order, matching equals, so a Triple with null
		// parts still works as a map key.
		return Objects.hash(a, b, c);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Triple)) {
			return false;
		}
		Triple<?, ?, ?> o = (Triple<?, ?, ?>) obj;
		// Parts are compared by position with Objects.equals, so (x, y, z) equals (y, x, z) only
		// when x equals y.
		return Objects.equals(a, o.a) && Objects.equals(b, o.b) && Objects.equals(c, o.c);
	}
}
