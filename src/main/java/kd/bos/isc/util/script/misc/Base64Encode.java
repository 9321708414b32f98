package kd.bos.isc.util.script.misc;

import java.util.Base64;

import kd.bos.isc.util.script.core.Feature;

/**
 * Base64Encode(bytes): the bytes as Base64 text; null gives null.
 */
public class Base64Encode implements Feature {

	@Override
	public String name() {
		return "Base64Encode";
	}

	@Override
	public Object call(Object[] args) {
		return args[0] == null ? null : Base64.getEncoder().encodeToString((byte[]) args[0]);
	}
}
