package kd.bos.isc.util.script.core;

/**
 * Turns a bare name into the parsed value; startsWithAt tells that the name was written with a
 * leading '@', which is not part of name.
 */
public interface ReferenceBuilder {

	Object create(String name, boolean startsWithAt);
}
