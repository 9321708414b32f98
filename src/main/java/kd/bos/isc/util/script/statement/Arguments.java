package kd.bos.isc.util.script.statement;

import java.util.Arrays;

/**
 * The items parsed within one block, in order; a nested block is an Arguments item.
 */
public class Arguments {

	private final Object[] items;

	public Arguments(Object[] items) {
		this.items = items;
	}

	public int length() {
		return items.length;
	}

	/** Null outside the items, so a caller may look before the first one. */
	public Object get(int i) {
		return i >= 0 && i < items.length ? items[i] : null;
	}

	@Override
	public String toString() {
		return Arrays.toString(items);
	}
}
