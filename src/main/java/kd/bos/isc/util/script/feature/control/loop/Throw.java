/*
 * A script feature whose call always fails, throwing IllegalArgumentException with the first
 * argument's text, "null" for null.
 */
package kd.bos.isc.util.script.feature.control.loop;

import kd.bos.isc.util.script.core.Feature;

/**
 * Throw(message): fails with that message.
 */
public class Throw implements Feature {

	@Override
	public String name() {
		return "Throw";
	}

	@Override
	public Object call(Object[] args) {
		throw new IllegalArgumentException(String.valueOf(args[0]));
	}
}
