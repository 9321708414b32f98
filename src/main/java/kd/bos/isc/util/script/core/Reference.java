package kd.bos.isc.util.script.core;

/**
 * A name in the script, to be resolved when the script is evaluated.
 */
public final class Reference {

	private final String name;

	private Reference(String name) {
		this.name = name;
	}

	public static Reference create(String name) {
		return new Reference(name);
	}

	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
