package kd.bos.isc.util.script.util;

import kd.bos.isc.util.script.core.Identifier;

/**
 * An inert marker: the parser yields this very instance where its name is written.
 */
public class DummyIdentifier implements Identifier {

	private final String name;

	public DummyIdentifier(String name) {
		this.name = name;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
